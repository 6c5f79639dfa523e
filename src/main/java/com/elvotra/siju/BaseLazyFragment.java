package com.elvotra.siju;

import android.support.v4.app.Fragment;

/**
 * Base fragment that forwards {@link Fragment#setUserVisibleHint} to
 * {@link #onUserVisible(boolean)} once the fragment is attached to an activity.
 * <p/>
 * Derived class should override {@link #onUserVisible(boolean)}
 * to render data when the fragment becomes visible.
 */
abstract public class BaseLazyFragment extends Fragment
{

    private boolean hasLoaded = false;

    protected void onUserVisible(boolean visibleToUser)
    {
        // The default throws, and setUserVisibleHint swallows it, so subclasses that don't
        // override simply get nothing.
        throw new UnsupportedOperationException("method not overridden");
    }

    /**
     * Mark this fragment as loaded.  This is done by this Base class in
     * {@link Fragment#setUserVisibleHint} before calling onUserVisible().
     */
    protected void markLoaded()
    {
        hasLoaded = true;
    }

    /**
     * Marks the fragment as loaded on the first call and passes the visibility on to
     * onUserVisible(). Does nothing while the fragment has no activity.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible)
    {
        super.setUserVisibleHint(isVisible);
        // Hints that arrive before attachment are dropped, not replayed later.
        if (getActivity() == null) {
            return;
        }

        if (!hasLoaded) {
            markLoaded();
        }

        try {
            onUserVisible(isVisible);
        } catch (UnsupportedOperationException e) {
            // Potential to add on onUserInvisible if needed here as well.
        }
    }

}
