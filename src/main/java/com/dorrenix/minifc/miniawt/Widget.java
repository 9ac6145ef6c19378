package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Graphics;

import unnamed.CommandListener;
import unnamed.FrameTimer;

/**
 * A window on the desktop: its place on the screen, its flags and listeners.
 */
public class Widget extends DisplaySurface {

    /** The window that gets the input. */
    public static Widget currentCanvas;

    public int screenX, screenY, screenWidth, screenHeight;
    public boolean dirty, locked, visible, busy, initialized;
    public String windowName;

    public ButtonListener buttonListener;
    public CommandListener commandListener, messageListener;
    public FrameTimer frameTimer = new FrameTimer();

    public Widget() {
        // Sizes come from the Desktop statics, so a Widget must be built after the Desktop
        // constructor has run.
        screenWidth = Desktop.width;
        screenHeight = Desktop.height;
        // A subclass that implements ButtonListener becomes its own listener and is then told of
        // every pointer event by Desktop.dispatchPointer.
        if (this instanceof ButtonListener) {
            buttonListener = (ButtonListener) this;
        }
    }

    public void setWindowName(String name) {
        windowName = name;
    }

    public void setup() {
        initialized = true;
    }

    /**
     * Shows what is drawn now for a moment, then ends the program.
     */
    public void quit() {
        refresh();
        // The pause keeps the last frame on the screen for a second before exit.
        Application.sleep(1000);
        Application.exit();
    }

    /**
     * Repaints the desktop now.
     */
    public static void refresh() {
        // The null test lets refresh be called before the Application constructor has built the
        // desktop.
        if (Application.desktop != null) {
            Application.desktop.redraw(true);
        }
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public void handleKey(int eventType, int keyCode) {
    }

    /**
     * Told of every key press (code 0) before the key is handled.
     */
    public void onButtonPressed(Widget widget, int code, int keyCode) {
    }

    public Graphics getGraphics() {
        return Application.desktop.getGraphics();
    }
}
