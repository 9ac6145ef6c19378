package com.dorrenix.minifc.miniawt;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.FrameList;
import unnamed.SceneCanvas;

/**
 * The screen: a full-screen canvas that queues the host's key and pointer events, hands them to
 * the current window from its own frame loop, and paints the windows into an off-screen image.
 */
public final class Desktop extends Canvas implements Runnable {

    public static int width, height;
    /** Which of the X1, X2, X3 art variants the screen takes. */
    public static int variantLevel = 1;
    /** Screen units per template unit, 16.16 fixed point. */
    public static int scaleFactor = 65536;
    public static boolean overlay;
    public static Font font;

    /**
     * A queued event is an int[4] of kind, type (1 press, 0 release, 3 drag), then the key code or
     * x and y.
     */
    private static final int KEY_EVENT = 0, POINTER_EVENT = 1;

    private Image buffer;
    private Graphics graphics;
    private FrameList windows = new FrameList(4, "Desktop.windows");
    private Vector events = new Vector();
    private VirtualTPad virtualTPad;
    /**
     * Read in the order setColors takes them: button, pressed, border, text, handle.
     */
    int[] padColors = { 0x808080, 0xff0000, 0, 0, 0x00ffff };
    boolean running;

    public Desktop() {
        // Full-screen mode comes first so the sizes read below are those of the whole screen.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        ScreenInfo.update(width, height);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        buffer = Image.createImage(width, height);
        graphics = buffer.getGraphics();
    }

    /**
     * Creates the on-screen pad, with every button kind, where the screen takes pointer events.
     */
    void createVirtualTPad() {
        if (hasPointerEvents()) {
            virtualTPad = new VirtualTPad(0, 0, 0, 0, 63, -1);
        }
    }

    public static int scale(int value) {
        // The long product keeps value times factor from overflowing int: with 98304 (1.5), 20
        // scales to 30.
        return (int) ((long) value * scaleFactor >> 16);
    }

    public static int unscale(int value) {
        // Inverse of scale: 30 with 98304 gives 20; scaleFactor must not be 0.
        return (int) (((long) value << 16) / scaleFactor);
    }

    public Graphics getGraphics() {
        return graphics;
    }

    public VirtualTPad getVirtualTPad() {
        return virtualTPad;
    }

    public void setColors(int button, int pressed, int border, int text, int handle) {
        padColors = new int[] { button, pressed, border, text, handle };
    }

    public void addWindow(SceneCanvas window) {
        // A window already listed is not added twice; it keeps its place in the painting order but
        // still becomes current.
        if (windows.indexOf(window) == -1) {
            windows.add(window);
        }
        window.visible = true;
        Widget.currentCanvas = window;
        window.setActive(true);
        redraw(false);
    }

    /**
     * Queues a key press (type 1) or release (type 0) as if the host had sent it.
     */
    public void fireAction(int type, int keyCode) {
        post(KEY_EVENT, type, keyCode, 0);
    }

    /**
     * Hands a key press (type 1) or release (type 0) to the current window at once.
     */
    public void sendKey(int type, int keyCode) {
        Widget window = Widget.currentCanvas;
        if (window == null) {
            return;
        }
        // Only presses reach onButtonPressed, and before handleKey; releases go to handleKey
        // alone.
        if (type == 1) {
            window.onButtonPressed(window, 0, keyCode);
        }
        window.handleKey(type, keyCode);
    }

    /**
     * Drops the queued input and lets go of every key the pad holds.
     */
    public void release() {
        clearEvents();
        if (virtualTPad != null) {
            virtualTPad.activate(false);
        }
    }

    /**
     * Paints every visible window, then the pad, and shows it; immediate waits until it is on
     * the screen.
     */
    public void redraw(boolean immediate) {
        paintWindows(false);
        repaint();
        if (immediate) {
            serviceRepaints();
        }
    }

    private void paintWindows(boolean animate) {
        // The clip is reset before each window and again after the loop, since a window's drawing
        // may narrow it.
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        for (int i = 0; i < windows.size; i++) {
            SceneCanvas window = (SceneCanvas) windows.get(i);
            if (!window.visible) {
                continue;
            }
            window.repaintPending = true;
            window.setVisible(true);
            graphics.setClip(0, 0, width, height);
            // Only the current window animates, and only while not paused; every other visible
            // window takes drawProgressBar.
            if (animate && window == Widget.currentCanvas && !window.paused) {
                window.startTransition();
            } else {
                window.drawProgressBar();
            }
            window.repaintPending = false;
        }
        graphics.setClip(0, 0, width, height);
        // The pad is painted last so it lies over every window.
        if (virtualTPad != null) {
            virtualTPad.drawButtons();
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The frame loop: hands on the queued input, then paints an animation frame of the current
     * window; its frame timer keeps the pace.
     */
    public void run() {
        while (running) {
            int[] event;
            // The whole queue is handed on before a frame is painted; testing running lets a
            // destroy stop mid-queue.
            while (running && (event = nextEvent()) != null) {
                if (event[0] == KEY_EVENT) {
                    sendKey(event[1], event[2]);
                } else {
                    dispatchPointer(event[1], event[2], event[3]);
                }
            }
            Widget window = Widget.currentCanvas;
            if (running && window != null && window.visible) {
                paintWindows(true);
                repaint();
                serviceRepaints();
            } else {
                // With nothing to paint the loop sleeps 30 ms instead of spinning.
                Application.sleep(30);
            }
        }
    }

    private void dispatchPointer(int type, int x, int y) {
        // The pad sees pointer events first; one it takes never reaches the window.
        if (virtualTPad != null && virtualTPad.handlePointer(type, x, y)) {
            return;
        }
        SceneCanvas window = (SceneCanvas) Widget.currentCanvas;
        if (window == null || !window.visible) {
            return;
        }
        // Windows get coordinates relative to their own origin.
        x -= window.screenX;
        y -= window.screenY;
        window.handlePointer(type, x, y);
        if (type == 1 && window instanceof PointerListener) {
            ((PointerListener) window).onPointerPressed(window, x, y);
        }
        if (window.buttonListener != null) {
            window.buttonListener.onButtonClicked(window, type, x, y);
        }
        window.handleAction(type);
    }

    /**
     * Host callbacks post on the host's event thread while run takes events on the loop thread, so
     * both sides lock the desktop.
     */
    private synchronized void post(int kind, int type, int a, int b) {
        events.addElement(new int[] { kind, type, a, b });
    }

    private synchronized int[] nextEvent() {
        if (events.size() == 0) {
            return null;
        }
        int[] event = (int[]) events.elementAt(0);
        // Events leave in the order they were posted.
        events.removeElementAt(0);
        return event;
    }

    synchronized void clearEvents() {
        events.removeAllElements();
    }

    protected void keyPressed(int keyCode) {
        post(KEY_EVENT, 1, keyCode, 0);
    }

    protected void keyRepeated(int keyCode) {
        // A repeat is queued as another press.
        post(KEY_EVENT, 1, keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        post(KEY_EVENT, 0, keyCode, 0);
    }

    protected void pointerPressed(int x, int y) {
        post(POINTER_EVENT, 1, x, y);
    }

    protected void pointerDragged(int x, int y) {
        post(POINTER_EVENT, 3, x, y);
    }

    protected void pointerReleased(int x, int y) {
        post(POINTER_EVENT, 0, x, y);
    }
}
