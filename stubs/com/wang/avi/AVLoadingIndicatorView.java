// Stand-in for the unserved AVLoadingIndicatorView library (com.wang.avi): a loading indicator.
// Written from the app's calls (show(), hide(), and inflation from layouts): it draws three
// dots while shown (not animated).
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Layout attributes such as the indicator colour and style are ignored here and the dots
        // are always grey, unlike the library, which reads them from XML.
        paint.setColor(Color.GRAY);
    }

    public void show() {
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * 2 + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width / 6f, height / 2f);
        if (radius <= 0)
            return;
        float cy = getPaddingTop() + height / 2f;
        for (int i = 0; i < 3; i++) {
            float cx = getPaddingLeft() + width * (2 * i + 1) / 6f;
            canvas.drawCircle(cx, cy, radius * 0.7f, paint);
        }
    }
}
