/*
 * A ViewPager whose swiping can be switched off. While swipeLocked is true, both touch methods
 * return false without calling the superclass, so the user cannot drag pages.
 */
package com.elvotra.siju;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockableViewPager extends ViewPager {

    private Boolean swipeLocked = false;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null makes both touch methods throw when the Boolean is unboxed.
     */
    public void setSwipeLocked(Boolean swipeLocked) {
        this.swipeLocked = swipeLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !swipeLocked && super.onInterceptTouchEvent(ev);

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        return !swipeLocked && super.onTouchEvent(ev);

    }
}
