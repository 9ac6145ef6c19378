package com.dorrenix.minifc.miniawt;

/**
 * Something the desktop paints; repaintPending is set while a repaint is asked for and not yet
 * done.
 */
public abstract class DisplaySurface {

    /**
     * Desktop.paintWindows clears it once it has painted the window.
     */
    public boolean repaintPending;
}
