package com.elvotra.siju;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ResizeAwareWebView extends WebView
{

	private static final boolean LOLLIPOP_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	public ResizeAwareWebView(Context context) {
		super(context);
	}

	public ResizeAwareWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizeAwareWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	// Before Lollipop, a size change that arrives within 200 ms of the last one
	// is not passed on at once; a timer delivers it later with the size the
	// view has at that time.

	/**
	 * Runs onResizeSettled() once the scheduled delay has passed.
	 */
	private final BackoffTimer delayedResizer = new BackoffTimer(getClass().getName(), new Runnable() {
		@Override
		public void run() {
			onResizeSettled();
		}
	}, TextWrapper.getInstance(), 200, 300);

	private boolean resizePending;
	private long lastSizeChangeTime = -1;
	private int previousWidth;
	private int previousHeight;


	/**
	 * Called by the timer; reports the size the view currently has.
	 */
	private void onResizeSettled() {
		resizePending = true;
		notifySizeChanged(getWidth(), getHeight());
	}

	private void notifySizeChanged(int oldW, int oldH) {
		// The stored newest size goes out as the new size and the given values as the old size.
		super.onSizeChanged(previousWidth, previousHeight, oldW, oldH);
		lastSizeChangeTime = System.currentTimeMillis();
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {

		if (LOLLIPOP_OR_LATER) {
			super.onSizeChanged(w, h, ow, oh);
			return;
		}

		// Kept so that a later delivery reports this newest size.
		previousWidth = w;
		previousHeight = h;

		// lastSizeChangeTime starts at -1, so the first change is never counted as a storm and is
		// always passed on at once.
		final boolean sizeChangeStorm = System.currentTimeMillis() - lastSizeChangeTime < 200L;

		// A change inside the window just after the timer has reported is dropped, because that
		// report already carried the current size.
		if (resizePending) {
			resizePending = false;
			if (sizeChangeStorm) return;
		}

		if (sizeChangeStorm) {
			delayedResizer.schedule();
		} else {
			notifySizeChanged(ow, oh);
		}
	}
}
