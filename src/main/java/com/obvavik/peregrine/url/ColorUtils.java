/*
 * Small colour helpers: replace a colour's alpha, pick an opacity for light or dark content in the
 * enabled or disabled state, test brightness, and darken a colour.
 */
package com.obvavik.peregrine.url;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {}

    public final int withAlpha(int alpha, int color) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Opacity table: light and enabled 255, light and disabled 128, dark and enabled 222, dark and
     * disabled 97.
     */
    public final int alphaFor(boolean light, boolean disabled) {
        if(light && disabled)
            return 128;
        else if(!light && !disabled)
            return 222;
        else if(!light && disabled)
            return 97;

        return 255;
    }

    /**
     * Uses weighted luma. A darkness of 0.25 or more means luma is at most 191.25, so white gives
     * 0 and counts as light, while grey 128 gives about 0.5 and counts as dark.
     */
    public final boolean isDark(int color) {
        double darkness = 1.0D - (0.299D * (double)Color.red(color)
                + 0.587D * (double)Color.green(color)
                + 0.114D * (double)Color.blue(color))/255.0D;

        return darkness >= 0.25D;
    }

    public final int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales the HSV value by 0.7325, so a value of 1.0 becomes 0.7325; hue and saturation are
        // unchanged.
        hsv[2] *= 0.7325F;
        return Color.HSVToColor(hsv);
    }

    public static final ColorUtils instance = new ColorUtils();
}
