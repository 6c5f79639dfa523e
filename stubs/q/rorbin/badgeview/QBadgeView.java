// Stand-in for the unserved BadgeView library (q.rorbin): QBadgeView, a number badge drawn over
// the top end corner of a target view. Written from the app's calls (EmailListFragment: number,
// colour, text size, offset, bindTarget, drag listener, hide). The badge is drawn in the target's
// overlay, so the target's layout is left as it is; dragging the badge is not provided.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

public class QBadgeView extends View implements Badge {

    private int badgeNumber;
    private boolean hidden = true;
    private float offsetX;
    private float offsetY;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View target;
    private OnDragStateChangedListener dragStateChangedListener;

    private final Drawable overlayDrawable = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            drawBadge(canvas, getBounds());
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    };

    public QBadgeView(Context context) {
        super(context);
        backgroundPaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        offsetX = offsetY = dp(1);
    }

    @Override
    public Badge setBadgeNumber(int badgeNum) {
        badgeNumber = badgeNum;
        // Every number is shown in full here, 0 and negatives included, whereas QBadgeView hides
        // the badge for 0, draws a plain dot for a negative number and shows 99+ above 99 unless
        // exact mode is on.
        hidden = false;
        refresh();
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        refresh();
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        textPaint.setTextSize(isSpValue ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()) : size);
        refresh();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = isDpValue ? dp(offsetX) : offsetX;
        this.offsetY = isDpValue ? dp(offsetY) : offsetY;
        refresh();
        return this;
    }

    /** Shows the badge over view's top end corner, in view's overlay. */
    @Override
    public Badge bindTarget(final View view) {
        if (target != null)
            target.getOverlay().remove(overlayDrawable);
        target = view;
        if (view == null)
            return this;
        overlayDrawable.setBounds(0, 0, view.getWidth(), view.getHeight());
        view.getOverlay().add(overlayDrawable);
        view.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v == target)
                    overlayDrawable.setBounds(0, 0, right - left, bottom - top);
            }
        });
        return this;
    }

    @Override
    public Badge setOnDragStateChangedListener(OnDragStateChangedListener l) {
        dragStateChangedListener = l;
        return this;
    }

    @Override
    public void hide(boolean animate) {
        // The animate flag is ignored here and the badge simply stops drawing, whereas QBadgeView
        // plays its dismiss animation when the flag is true.
        hidden = true;
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBadge(canvas, new Rect(0, 0, getWidth(), getHeight()));
    }

    private void drawBadge(Canvas canvas, Rect bounds) {
        if (hidden || bounds.width() <= 0)
            return;
        String text = String.valueOf(badgeNumber);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        float padding = dp(2);
        float height = textHeight + padding * 2;
        float width = Math.max(height, textPaint.measureText(text) + padding * 4);
        float right = bounds.right - offsetX;
        float top = bounds.top + offsetY;
        canvas.drawRoundRect(right - width, top, right, top + height, height / 2, height / 2, backgroundPaint);
        canvas.drawText(text, right - width / 2, top + padding - fm.ascent, textPaint);
    }

    private void refresh() {
        overlayDrawable.invalidateSelf();
        invalidate();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
