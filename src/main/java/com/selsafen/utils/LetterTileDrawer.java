/*
 * Draws a bitmap of the given size with one bold white letter centred on a background colour. The
 * colour is chosen from a fixed ten-entry table by hashing a key, so the same key always gets the
 * same colour.
 */
package com.selsafen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * Draws a contact's placeholder picture: the name's first letter on a colour picked by a key.
 */
public final class LetterTileDrawer {

    private static final int[] TILE_COLORS = {0xFFDB4437, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
            0xFF039BE5, 0xFF009688, 0xFF0F9D58, 0xFFEF6C00, 0xFF795548, 0xFF607D8B};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LetterTileDrawer(Context context) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public Bitmap drawLetterTile(String displayName, String key, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A null key becomes the string "null" before hashing. The absolute hash taken modulo 10
        // picks the table entry, so equal keys share a colour.
        canvas.drawColor(TILE_COLORS[Math.abs(String.valueOf(key).hashCode()) % TILE_COLORS.length]);
        // A null or empty name, or one whose first character is not a letter, shows "#". Otherwise
        // the first character is upper-cased, so "alice" gives "A".
        String letter = displayName == null || displayName.isEmpty() || !Character.isLetter(displayName.charAt(0))
                ? "#" : displayName.substring(0, 1).toUpperCase();
        paint.setTextSize(height * 0.6f);
        Rect bounds = new Rect();
        paint.getTextBounds(letter, 0, 1, bounds);
        // drawText places the baseline, so half the glyph height is added to the vertical centre
        // to make the letter sit in the middle.
        canvas.drawText(letter, width / 2f, height / 2f + bounds.height() / 2f, paint);
        return bitmap;
    }
}
