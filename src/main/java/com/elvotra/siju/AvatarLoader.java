/*
 * Fills an AvatarView for a recipient token. It first tries the contact photo at the token's
 * content URI. If that is absent, unreadable or undecodable, it draws a square tile with the
 * name's initial on the colour FriendStore keeps for the address. Any failure while reading the
 * photo ends in the tile, so the view is never left without a bitmap.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.InputStream;

/**
 * Puts the avatar of a recipient into an AvatarView: the contact's photo when there is one,
 * otherwise the first letter of the name on the address's colour.
 */
public class AvatarLoader {

    /**
     * Side of the square tile in pixels; the letter is drawn at half of it, 48.
     */
    private static final int LETTER_TILE_SIZE = 96;

    public static void loadAvatar(Context context, AvatarView view, RecipientTokenView.RecipientToken token) {
        if (token.photoUri != null) {
            try {
                // A URI that cannot be opened throws here and is caught below, so the tile is
                // drawn instead.
                InputStream stream = context.getContentResolver().openInputStream(token.photoUri);
                if (stream != null) {
                    try {
                        Bitmap photo = android.graphics.BitmapFactory.decodeStream(stream);
                        if (photo != null) {
                            view.setImageBitmap(photo);
                            // Returns only once a decoded photo is set; a stream that decodes to
                            // null falls through to the tile, and the finally block still closes
                            // the stream.
                            return;
                        }
                    } finally {
                        stream.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String name = token.getDisplayName(context);
        // A colour of 0 from the store is replaced by brandCyan inside letterTile.
        int color = FriendStore.newInstance(context).getColorForAddress(token.address.getAddress());
        view.setImageBitmap(letterTile(name, color));
    }

    private static Bitmap letterTile(String name, int color) {
        Bitmap bitmap = Bitmap.createBitmap(LETTER_TILE_SIZE, LETTER_TILE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color != 0 ? color : ColorPalette.brandCyan);
        // A null or empty name gives "?"; otherwise only the first character is taken and
        // upper-cased, so "ana" draws "A".
        String letter = name == null || name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ColorPalette.white);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(LETTER_TILE_SIZE / 2f);
        Rect bounds = new Rect();
        paint.getTextBounds(letter, 0, letter.length(), bounds);
        // Centres the ink box of the glyph, not its baseline, by subtracting the measured left and
        // bottom offsets. For example, a glyph 30 wide with left 2 is drawn at x = (96 - 30) / 2 -
        // 2 = 31.
        canvas.drawText(letter, (LETTER_TILE_SIZE - bounds.width()) / 2f - bounds.left,
                (LETTER_TILE_SIZE + bounds.height()) / 2f - bounds.bottom, paint);
        return bitmap;
    }
}
