/*
 * Static helpers that each start an ObjectAnimator on one View property (alpha, translationX or
 * rotation) for the given duration and return it, already started, so the caller can cancel it or
 * listen to it. Only the fade helper changes visibility, and it does so itself; the other two take
 * an optional listener.
 */
package com.elvotra.siju;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimatorHelper {


	public static ObjectAnimator fadeAnimate(final View v, float from, final float to,
	                                         int duration) {
		// The exact comparison with 0 means only a fade that starts from fully transparent makes
		// the view visible first, so the fade-in can be seen.
		if (from == 0) {
			v.setVisibility(View.VISIBLE);
		}


		ObjectAnimator objectAnimator = ObjectAnimator
				.ofFloat(v, "alpha", from, to);
		objectAnimator.setDuration(duration);
		objectAnimator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// A fade ending at 0 hides the view with GONE, so it stops taking layout space.
				// Animator calls onAnimationEnd after a cancel too, so a cancelled fade-out still
				// ends with GONE.
				if (to == 0.0f)
					v.setVisibility(View.GONE);
			}
		});

		objectAnimator.start();

		return objectAnimator;
	}
	public static ObjectAnimator translateAnimate(final View v, float from, final float to,
	                                              int duration, AnimatorListenerAdapter listener) {

		ObjectAnimator objectAnimator = ObjectAnimator
				.ofFloat(v, "translationX", from, to);
		objectAnimator.setDuration(duration);
		// The listener is optional; with null the animation runs without callbacks.
		if (listener != null)
			objectAnimator.addListener(listener);

		objectAnimator.start();

		return objectAnimator;
	}
	public static ObjectAnimator rotateAnimate(final View v, float from, final float to,
	                                           int duration, AnimatorListenerAdapter listener) {

		ObjectAnimator objectAnimator = ObjectAnimator
				.ofFloat(v, "rotation", from, to);
		objectAnimator.setDuration(duration);
		if (listener != null)
			objectAnimator.addListener(listener);

		objectAnimator.start();

		return objectAnimator;
	}

}
