/*
 * ScrollView that keeps a list of every WebView in its descendant tree and lets touches over a
 * visible one reach it while the scroll view still follows the drag. onFinishInflate registers a
 * hierarchy listener that walks the existing children and attaches itself to each nested
 * ViewGroup, so WebViews added or removed later keep the list current. onInterceptTouchEvent
 * hit-tests against that list, and interceptingTouch carries the gesture state from event to
 * event.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class WebViewScrollContainer extends ScrollView {

        /**
         * True once the scroll view's own logic has claimed a gesture that began over a WebView;
         * cleared on ACTION_UP.
         */
        private boolean interceptingTouch = false;
        private final List<View> webViews = new ArrayList<>();
        /**
         * Lets requestChildFocus special-case a MessageWebView only once per container.
         */
        private boolean focusable = true;
        /**
         * Reused by each hit test instead of a new Rect per event.
         */
        private final Rect hitRect = new Rect();

        public WebViewScrollContainer(Context context) {
            super(context);
        }

        public WebViewScrollContainer(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public WebViewScrollContainer(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        private int getActionMasked(MotionEvent event) {
            // Strips the pointer index bits: a second-pointer ACTION_POINTER_UP of 0x0106 masks to
            // 6.
            return event.getAction() & MotionEvent.ACTION_MASK;
        }

        private void registerListener() {
            OnHierarchyChangeListener hierarchyChangeListener = new WebViewHierarchyListener();
            setOnHierarchyChangeListener(hierarchyChangeListener);

            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                // Children inflated before the listener was set never triggered onChildViewAdded,
                // so they are replayed by hand.
                hierarchyChangeListener.onChildViewAdded(this, getChildAt(i));
            }
        }

        private boolean hitsWebView(MotionEvent event, List<View> webViews) {
            int index = event.getActionIndex();
            // Adding the scroll offset moves the touch into content coordinates: with scrollY 300,
            // a touch at y 100 is tested at y 400.
            float x = event.getX(index) + getScrollX();
            float y = event.getY(index) + getScrollY();

            for (View webView : webViews) {
                if (!isVisibleOrAnimating(webView)) {
                    continue;
                }
                webView.getHitRect(hitRect);
                if (hitRect.contains((int) x, (int) y)) {
                    return true;
                }
            }

            return false;
        }

        private static boolean isVisibleOrAnimating(View webView) {
            // A WebView that is not visible still counts while it has an animation running.
            return webView.getVisibility() == View.VISIBLE || webView.getAnimation() != null;
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();

            registerListener();
        }

        // Touches over a tracked WebView are not intercepted; the scroll view only
        // follows them through onTouchEvent while the WebView keeps receiving them.
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            boolean isActionUp = getActionMasked(ev) == MotionEvent.ACTION_UP;

            // End of a claimed gesture: reset the flag, feed the final event to onTouchEvent and
            // intercept it.
            if (isActionUp && interceptingTouch) {
                interceptingTouch = false;
                onTouchEvent(ev);
                return true;
            } else if (interceptingTouch || hitsWebView(ev, webViews)) {
                interceptingTouch = super.onInterceptTouchEvent(ev);
                if (interceptingTouch) {
                    onTouchEvent(ev);
                }
                return false;
            } else {
                return super.onInterceptTouchEvent(ev);
            }
        }

        @Override
        public void requestChildFocus(View child, View focused) {
            // First focus on a MessageWebView with some part on screen: the scroll view handles it
            // as if its direct child were focused, passes the real view to the parent, and clears
            // focusable so later requests take the default path.
            if (focusable && focused instanceof MessageWebView && focused.getGlobalVisibleRect(new Rect())) {
                focusable = false;
                super.requestChildFocus(child, child);

                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestChildFocus(this, focused);
                }
            } else {
                super.requestChildFocus(child, focused);
            }
        }

        /**
         * A listener to add and remove WebViews.
         */
        class WebViewHierarchyListener implements ViewGroup.OnHierarchyChangeListener {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Nested groups get this same listener, replacing any hierarchy listener they had,
                // and are searched recursively so WebViews at any depth are tracked.
                if (child instanceof WebView) {
                    webViews.add(child);
                } else if (child instanceof ViewGroup) {
                    final ViewGroup childAsViewParent = (ViewGroup) child;
                    childAsViewParent.setOnHierarchyChangeListener(this);

                    int childCount = childAsViewParent.getChildCount();
                    for (int i = 0; i < childCount; ++i) {
                        onChildViewAdded(childAsViewParent, childAsViewParent.getChildAt(i));
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (child instanceof WebView) {
                    webViews.remove(child);
                } else if (child instanceof ViewGroup) {
                    ViewGroup childAsViewParent = (ViewGroup) child;

                    int childCount = childAsViewParent.getChildCount();
                    for (int i = 0; i < childCount; ++i) {
                        onChildViewRemoved(childAsViewParent, childAsViewParent.getChildAt(i));
                    }

                    // WebViews inside are dropped from the list first, then the group's listener
                    // is detached.
                    childAsViewParent.setOnHierarchyChangeListener(null);
                }
            }
        }
}
