/*
 * Extends ViewAnimator so that, only in a layout editor preview, the first skipCount children
 * added are dropped. The count is read from the SkipViewAnimator styleable attribute. At runtime
 * skipCount stays -1 and addView behaves normally.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.elvotra.siju.nauta.R;

public class SkipViewAnimator extends ViewAnimator {

	// In edit mode, the number of child views to skip when they are added
	private int skipCount = -1;
	
	public SkipViewAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SkipViewAnimator);
			// Index 0 is the styleable's first attribute; if it is absent, -1 is kept and no child
			// is skipped.
			skipCount = attributes.getInt(0, -1);
			attributes.recycle();
		}
	}

	public SkipViewAnimator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        if (isInEditMode()) {
			final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SkipViewAnimator, defStyle, 0);
			skipCount = attributes.getInt(0, -1);
			attributes.recycle();
        }
    }

	public SkipViewAnimator(Context context) {
		super(context);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// The post-decrement compares the old value, so a count of 2 drops the first two children
		// and adds the third, while -1 drops none.
		if (isInEditMode() && skipCount-->0) return;
		super.addView(child, index, params);
	}
	
	@Override
	public void setDisplayedChild(int whichChild) {
		// Calling this again with the already displayed index does nothing.
		if (whichChild != getDisplayedChild()) super.setDisplayedChild(whichChild);
	}
}
