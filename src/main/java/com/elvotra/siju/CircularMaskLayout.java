/*
 * Clips a LinearLayout's drawing to a circle. draw renders the children into an offscreen bitmap,
 * erases everything outside a circle held in a cached mask, and then copies the result to the real
 * canvas. The radius is set in init to half of a dimension attribute, falling back to
 * profile_picture_size, and the circle touches the top and left edges.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elvotra.siju.nauta.R;

public class CircularMaskLayout extends LinearLayout {
    private float radius;

    private Paint bitmapPaint, clearPaint;
    private Bitmap maskBitmap;

    public CircularMaskLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init(context, attrs, 0);
        }
    }

    public CircularMaskLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            init(context, attrs, defStyle);
        }

    }


    private Bitmap createMask(final int width, final int height) {
        final Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        final Canvas canvas = new Canvas(mask);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0XFFFFFFFF);
        canvas.drawRect(0.f, 0.f, width, height, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // The circle is centred at (radius, radius), so a 96 px size gives radius 48 and a circle
        // filling the top-left 96 by 96 square. That area is cleared to transparent while the rest
        // stays opaque.
        canvas.drawCircle(radius, radius, radius, paint);

        return mask;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG + Paint.FILTER_BITMAP_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if (attrs != null) {
            final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R
                    .styleable.CircularMaskLayout, defStyle, 0);

            try {
                // Reads the first attribute of the styleable and halves it, turning a diameter
                // into a radius.
                radius = a.getDimension(0, getResources().getDimension(R.dimen
                        .profile_picture_size)) / +2.f;
            } finally {
                a.recycle();
            }
        }

        // LinearLayout skips its own drawing by default; clearing this flag makes the framework
        // call the draw override.
        setWillNotDraw(false);
    }

    @Override
    public void draw(final Canvas canvas) {
        // A new full-size bitmap is allocated on every draw, while the mask is kept between
        // frames.
        final Bitmap offscreenBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas offscreenCanvas = new Canvas(offscreenBitmap);

        super.draw(offscreenCanvas);

        // The mask is rebuilt whenever the canvas size differs from the mask's size.
        if (maskBitmap == null || maskBitmap.getWidth() != canvas.getWidth()
                || maskBitmap.getHeight() != canvas.getHeight()) {
            maskBitmap = createMask(canvas.getWidth(), canvas.getHeight());
        }
        // The mask is opaque where the children must disappear, and the CLEAR paint erases those
        // pixels from the offscreen result.
        offscreenCanvas.drawBitmap(maskBitmap, 0.f, 0.f, clearPaint);
        canvas.drawBitmap(offscreenBitmap, 0.f, 0.f, bitmapPaint);
    }
}
