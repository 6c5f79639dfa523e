// Stand-in for the unserved TextDrawable library (com.amulyakhare): a drawable of a coloured
// shape with a text on it. Written from the app's calls (ProfileActivity, ContactDetailFragment:
// TextDrawable.builder().beginConfig().width(230).height(230).endConfig().buildRound(text, color)).
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;

public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final int width;
    private final int height;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder builder, Shape shape, String text, int color) {
        super(shape);
        this.text = text;
        this.width = builder.width;
        this.height = builder.height;
        getPaint().setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        if (text == null || text.isEmpty() || r.isEmpty())
            return;
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, r.exactCenterX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /** Builds a TextDrawable: beginConfig() ... endConfig(), then a build call. */
    public static class Builder {

        private int width = -1;
        private int height = -1;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        /** A round drawable (an oval over the bounds) with text drawn on it. */
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, new OvalShape(), text, color);
        }
    }
}
