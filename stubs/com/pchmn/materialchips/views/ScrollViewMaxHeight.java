// Stand-in for the unserved MaterialChipsInput library (com.pchmn.materialchips): a ScrollView
// that grows with its content up to a maximum height and scrolls beyond it. Written from the
// app's calls only.
package com.pchmn.materialchips.views;

import android.content.Context;
import android.widget.ScrollView;

public class ScrollViewMaxHeight extends ScrollView {
    private int maxHeight = -1;

    public ScrollViewMaxHeight(Context context) {
        super(context);
    }

    /** The largest height in pixels; a negative value means no limit. */
    public void setMaxHeight(int height) {
        maxHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight >= 0) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int size = MeasureSpec.getSize(heightMeasureSpec);
            int limit = mode == MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
