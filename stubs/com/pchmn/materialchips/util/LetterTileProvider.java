// Stand-in for the unserved MaterialChipsInput library (com.pchmn.materialchips): draws a round
// avatar tile holding the first letter of a name on a colour picked from the name. Written from
// the app's calls only.
package com.pchmn.materialchips.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Locale;

public class LetterTileProvider {
    private static final int[] COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6, 0xFF4FC3F7,
            0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFF8A65, 0xFFA1887F, 0xFF90A4AE};

    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LetterTileProvider(Context context) {
        size = Math.max(1, Math.round(40 * context.getResources().getDisplayMetrics().density));
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * 0.5f);
    }

    /** A size x size bitmap: a coloured circle with the name's first letter (none for an empty name). */
    public Bitmap getLetterTile(String displayName) {
        String name = displayName == null ? "" : displayName.trim();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(COLORS[Math.abs(name.hashCode() % COLORS.length)]);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, background);
        if (!name.isEmpty()) {
            String letter = name.substring(0, 1).toUpperCase(Locale.getDefault());
            Rect bounds = new Rect();
            paint.getTextBounds(letter, 0, 1, bounds);
            canvas.drawText(letter, size / 2f, size / 2f + bounds.height() / 2f, paint);
        }
        return bitmap;
    }
}
