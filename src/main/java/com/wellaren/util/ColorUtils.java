/*
 * Picks black or white text for a background colour by that colour's weighted brightness.
 */
package com.wellaren.util;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /** Black on a light colour, white on a dark one, by the colour's perceived brightness. */
    public static int getContrastColor(int color) {
        // The weights 0.299, 0.587 and 0.114 are kept as integer thousandths: pure red (255,0,0)
        // gives 76245/1000 = 76, which is under 128, so white is returned.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }
}
