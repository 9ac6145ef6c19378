/*
 * Starts the ChineseCheckers MIDlet inside MicroEmulator's Headless host on a daemon thread and
 * blocks until its SceneCanvas is visible and done loading. Each input helper drives the shared
 * Application.desktop directly and then calls settle. settle waits for the desktop's event queue
 * to drain, then a fixed pause, then the end of any load, so a test can check state as soon as a
 * call returns. waitFor underlies every wait, polling every 20 ms and failing with an
 * AssertionError after 20 seconds. Reflection reads private fields, including the desktop's event
 * queue.
 */
package com.dorrenix.minifc.miniawt;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import unnamed.Frame;
import unnamed.Scene;
import unnamed.SceneCanvas;

/**
 * Runs App on MicroEmulator's headless host in this JVM (each test class gets its own JVM), over a
 * record store of its own, and feeds it keys and taps as the host would.
 */
public final class TestHost {

    public static SceneCanvas start(String commandLine) throws Exception {
        File home = new File("target/test-home").getAbsoluteFile();
        // Setting the test.keepStore system property keeps the folder, and with it the records of
        // an earlier run; otherwise every start begins empty.
        if (System.getProperty("test.keepStore") == null) {
            deleteAll(home);
        }
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        File jad = new File(home, "test.jad");
        FileWriter out = new FileWriter(jad);
        // The Command-Line attribute is written only when a command line is given.
        out.write("MIDlet-Name: ChineseCheckers\nMIDlet-Version: 1.0\nMIDlet-Vendor: test\n"
                + "MIDlet-1: ChineseCheckers, , com.dorrenix.smartbunny2.chinesecheckers.App\n"
                + (commandLine == null ? "" : "Command-Line: " + commandLine + "\n"));
        out.close();
        final String[] args = { "--usesystemclassloader", "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getPath(), "com.dorrenix.smartbunny2.chinesecheckers.App" };
        // Headless.main does not return while the host runs, so it gets its own thread. As a
        // daemon thread it does not keep the JVM alive after the tests.
        Thread host = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        host.setDaemon(true);
        host.start();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return canvas() != null && canvas().visible && !canvas().loading;
            }
        });
        settle();
        return canvas();
    }

    public static SceneCanvas canvas() {
        return (SceneCanvas) Widget.currentCanvas;
    }

    /** Reads a field the test has no other way to see. */
    public static Object field(Object owner, String name) throws Exception {
        Class type = owner.getClass();
        while (true) {
            try {
                // getDeclaredField sees only the fields declared on that one class, so the loop
                // walks up the superclasses. Past Object it rethrows the NoSuchFieldException.
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    public static boolean running() {
        return Application.desktop.running;
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Application.sleep(20);
        }
    }

    /** Waits until the desktop's loop has taken the queued input and painted a frame after it. */
    public static void settle() {
        try {
            Field field = Desktop.class.getDeclaredField("events");
            field.setAccessible(true);
            final Vector events = (Vector) field.get(Application.desktop);
            waitFor(new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return events.isEmpty();
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // An empty queue only means the events were taken; the pause gives the loop time to act on
        // them and paint. The last wait also passes when no canvas is current.
        Application.sleep(300);
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return canvas() == null || !canvas().loading;
            }
        });
    }

    public static void press(int gameAction) {
        int code = Application.desktop.getKeyCode(gameAction);
        Application.desktop.keyPressed(code);
        Application.desktop.keyReleased(code);
        settle();
    }

    public static void tap(int x, int y) {
        Application.desktop.pointerPressed(x, y);
        Application.desktop.pointerReleased(x, y);
        settle();
    }

    /** Taps the middle of the sprite of that name. */
    public static void tap(String sprite) {
        tap(canvas().getSprite(sprite));
    }

    public static void tap(Frame frame) {
        int[] at = centre(frame);
        tap(at[0], at[1]);
    }

    /** The middle of the sprite on the screen. */
    public static int[] centre(Frame frame) {
        Scene scene = (Scene) frame.parent;
        // The screen position is the canvas origin plus the scene offset plus the sprite's place
        // and half its size: a canvas at 0, scene offsetX 10, sprite x 20 and width 40 give x 50.
        return new int[] { canvas().screenX + scene.offsetX + frame.x + frame.width / 2,
                canvas().screenY + scene.offsetY + frame.y + frame.height / 2 };
    }

    /** Presses, moves in four steps and lets go. */
    public static void drag(int fromX, int fromY, int toX, int toY) {
        Application.desktop.pointerPressed(fromX, fromY);
        for (int step = 1; step <= 4; step++) {
            // From (0,0) to (100,40) the moves go through (25,10), (50,20), (75,30) and (100,40).
            Application.desktop.pointerDragged(fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4);
        }
        Application.desktop.pointerReleased(toX, toY);
        settle();
    }

    public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT,
            RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            // Children are deleted first because File.delete fails on a folder that still holds
            // files. listFiles gives null for a plain file or a missing path, which ends the
            // recursion.
            deleteAll(children[i]);
        }
        file.delete();
    }
}
