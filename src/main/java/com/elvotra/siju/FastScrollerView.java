/*
 * Keeps a drag handle and a list in step in both directions. The list's scroll listener moves the
 * handle to the matching height, except while the handle is selected during a drag. Touches on the
 * handle move it, scroll the list to the item at the same proportion, and show the bubble with
 * that item's section title. setViewsToUse and setRecyclerView must both be called before touches
 * do anything. Both scroll directions use the view height stored by onSizeChanged.
 */
package com.elvotra.siju;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A handle at the side of a list that can be dragged to scroll it fast; while dragging, a bubble
 * shows the section title of the row reached (when the adapter is a SectionTitleProvider). The
 * handle follows the list's own scrolling.
 */
public class FastScrollerView extends LinearLayout {

    /**
     * An adapter may implement this to supply the bubble text for an adapter position.
     */
    public interface SectionTitleProvider {
        String getSectionTitle(int position);
    }

    private RecyclerView recyclerView;
    private boolean showBubble;
    private TextView bubble;
    private View handle;
    /**
     * Height of this view in pixels, from onSizeChanged; while it is zero, scrollListTo does
     * nothing.
     */
    private int height;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // A selected handle means a drag is under way, so list scrolling must not pull the
            // handle away from the finger.
            if (handle == null || handle.isSelected()) {
                return;
            }
            int offset = rv.computeVerticalScrollOffset();
            // Scroll offset is mapped onto the view height; e.g. offset 500, range 2000 minus
            // extent 1000, height 800 gives 400.
            int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
            setPosition(range > 0 ? height * offset / (float) range : 0f);
        }
    };

    public FastScrollerView(Context context) {
        super(context);
        init();
    }

    public FastScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FastScrollerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setClipChildren(false);
    }

    /**
     * @param showBubble whether the section bubble is shown while the handle is dragged
     */
    public void setRecyclerView(RecyclerView recyclerView, boolean showBubble) {
        // Detaches from the previous list so it no longer moves this handle.
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        this.showBubble = showBubble;
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Inflates the layout holding the bubble (a TextView) and the handle into this view.
     */
    public void setViewsToUse(int layoutId, int bubbleId, int handleId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);
        bubble = (TextView) findViewById(bubbleId);
        if (bubble != null) {
            bubble.setVisibility(INVISIBLE);
        }
        handle = findViewById(handleId);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handle == null || recyclerView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down left of the handle means this view gets no further
                // events of that gesture.
                if (event.getX() < handle.getX()) {
                    return false;
                }
                // Falls through so the first touch also moves the handle and scrolls the list at
                // once.
                handle.setSelected(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                setPosition(y);
                if (showBubble && bubble != null && bubble.getVisibility() != VISIBLE) {
                    bubble.setVisibility(VISIBLE);
                }
                scrollListTo(y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                if (bubble != null) {
                    bubble.setVisibility(INVISIBLE);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollListTo(float y) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0 || height == 0) {
            return;
        }
        int count = adapter.getItemCount();
        // Handle top at 0 picks the first item, and its bottom within one pixel of the view's end
        // picks the last; otherwise y is a fraction of the height. E.g. y 300, height 1000, 50
        // items gives 0.3 and position 15, while 1.0 gives 50, clamped to 49.
        float proportion = handle.getY() == 0 ? 0f : (handle.getY() + handle.getHeight() >= height - 1 ? 1f : y / height);
        int position = Math.max(0, Math.min(count - 1, (int) (proportion * count)));
        recyclerView.scrollToPosition(position);
        if (bubble != null && adapter instanceof SectionTitleProvider) {
            bubble.setText(((SectionTitleProvider) adapter).getSectionTitle(position));
        }
    }

    private void setPosition(float y) {
        if (handle == null) {
            return;
        }
        float handleHeight = handle.getHeight();
        // Centres the handle on y, kept inside the view.
        handle.setY(clamp(y - handleHeight / 2, 0, height - handleHeight));
        if (bubble != null) {
            float bubbleHeight = bubble.getHeight();
            // Puts the bubble's bottom at y, kept above the lower half of the handle.
            bubble.setY(clamp(y - bubbleHeight, 0, height - bubbleHeight - handleHeight / 2));
        }
    }

    private static float clamp(float value, float min, float max) {
        // If max is below min, as when the view is shorter than the handle, the result is min.
        return Math.max(min, Math.min(value, Math.max(min, max)));
    }
}
