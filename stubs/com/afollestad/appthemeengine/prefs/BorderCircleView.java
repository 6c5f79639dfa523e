// Stand-in for the unserved app-theme-engine library (afollestad): BorderCircleView, the round
// colour swatch of a colour preference. Written from the app's calls (ProfileActivity paints it
// with setBackgroundColor); it draws a filled circle with a thin border.
package com.afollestad.appthemeengine.prefs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BorderCircleView extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BorderCircleView(Context context) {
        this(context, null);
    }

    public BorderCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.DKGRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.WHITE);
    }

    /** The colour fills the circle, not the view's square background. */
    @Override
    public void setBackgroundColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = borderPaint.getStrokeWidth();
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        if (radius <= 0)
            return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius, fillPaint);
        canvas.drawCircle(cx, cy, radius, borderPaint);
    }
}
