// Stand-in for the unserved ImageLetterIcon library (com.github.akashandroid90): MaterialLetterIcon,
// an ImageView that can draw a coloured shape with a letter (or initials) over its image. Written
// from the app's calls (AvatarBuilder, ChatAdapter, ChatListAdapter, LayoutBuilder). Shape type 0
// is a circle, 1 a rectangle; setOval(true) clips the whole view (image included) to an oval.
package com.github.akashandroid90.imageletter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class MaterialLetterIcon extends ImageView {

    private int shapeType;
    private boolean oval;
    private String letter;
    private boolean initials;
    private int initialsNumber = 1;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final Rect textBounds = new Rect();

    public MaterialLetterIcon(Context context) {
        this(context, null);
    }

    public MaterialLetterIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        shapePaint.setColor(Color.TRANSPARENT);
        letterPaint.setColor(Color.WHITE);
        letterPaint.setTextAlign(Paint.Align.CENTER);
        setLetterSize(26);
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidate();
    }

    public void setShapeColor(int color) {
        shapePaint.setColor(color);
        invalidate();
    }

    public void setLetter(String letter) {
        this.letter = letter;
        invalidate();
    }

    public void setLetterColor(int color) {
        letterPaint.setColor(color);
        invalidate();
    }

    /** Whether the text shown is the initials of the letter string's words (else its first letter). */
    public void setInitials(boolean initials) {
        this.initials = initials;
        invalidate();
    }

    /** How many initials are shown. */
    public void setInitialsNumber(int initialsNumber) {
        this.initialsNumber = initialsNumber;
        invalidate();
    }

    /** Letter size in sp. */
    public void setLetterSize(int size) {
        letterPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.save();
        if (oval) {
            clipPath.reset();
            clipPath.addOval(0, 0, width, height, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        if (Color.alpha(shapePaint.getColor()) != 0) {
            if (shapeType == 0)
                canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, shapePaint);
            else
                canvas.drawRect(0, 0, width, height, shapePaint);
        }
        super.onDraw(canvas);
        String text = displayText();
        if (!text.isEmpty()) {
            letterPaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, width / 2f, height / 2f + textBounds.height() / 2f - textBounds.bottom, letterPaint);
        }
        canvas.restore();
    }

    private String displayText() {
        if (letter == null || letter.trim().isEmpty())
            return "";
        String trimmed = letter.trim();
        if (!initials)
            return trimmed.substring(0, 1).toUpperCase();
        StringBuilder sb = new StringBuilder();
        for (String word : trimmed.split("\\s+")) {
            if (sb.length() >= initialsNumber)
                break;
            sb.append(Character.toUpperCase(word.charAt(0)));
        }
        return sb.toString();
    }
}
