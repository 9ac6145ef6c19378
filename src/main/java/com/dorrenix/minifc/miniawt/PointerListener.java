package com.dorrenix.minifc.miniawt;

/**
 * Told of every pointer press on a window.
 */
public interface PointerListener {

    /**
     * Called after the window's handlePointer, with window-relative coordinates.
     */
    public abstract void onPointerPressed(Widget widget, int x, int y);
}
