package com.dorrenix.minifc.miniawt;

/**
 * Screen orientation (0 portrait, 2 landscape) and whether the screen is wide (1).
 */
public final class ScreenInfo {

    public static int orientation;
    public static int wideScreen;

    static void update(int width, int height) {
        orientation = width > height ? 2 : 0;
        // Wide when the long side exceeds 5/3 of the short: 800x480 is exactly 5:3 and not wide;
        // 854x480 is.
        wideScreen = Math.max(width, height) * 3 > Math.min(width, height) * 5 ? 1 : 0;
    }
}
