package com.dorrenix.minifc.miniawt;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.Buffer;
import unnamed.IntBuffer;
import unnamed.MemoryBlock;
import unnamed.SettingsTable;
import unnamed.SoundSettings;
import unnamed.TextBuffer;

/**
 * The MIDlet: creates the desktop, runs onCreate and the desktop's frame loop on a thread of its
 * own, and offers the host's services to the rest of the program.
 */
public abstract class Application extends MIDlet {

    public static Application instance;
    public static Desktop desktop;
    public static SettingsTable languageTable;
    public static SoundSettings speaker = new SoundSettings();

    private Thread loop;

    public Application() {
        instance = this;
        desktop = new Desktop();
        desktop.createVirtualTPad();
    }

    public void onCreate() {
    }

    public void onTerminate() {
    }

    protected void startApp() {
        // The host may call startApp again after pauseApp; without this guard a second frame loop
        // would start on the same desktop.
        if (loop != null) {
            return;
        }
        Display.getDisplay(this).setCurrent(desktop);
        // running is set before the thread starts so the first test in Desktop.run already sees
        // it.
        desktop.running = true;
        loop = new Thread() {
            public void run() {
                onCreate();
                desktop.run();
            }
        };
        loop.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Exit and a host destroy both come here; the running test keeps onTerminate from running
        // twice.
        if (desktop.running) {
            desktop.running = false;
            onTerminate();
        }
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * The MIDlet-Name property: the folder of the game's own resources and the name it shows.
     */
    public static String getApplicationName() {
        return instance.getAppProperty("MIDlet-Name");
    }

    /**
     * The arguments the host hands the MIDlet, as its Command-Line property.
     */
    public static String getCommandLineArguments() {
        return instance.getAppProperty("Command-Line");
    }

    /**
     * Loads the language table where the file exists; leaves it null where it does not.
     */
    public static void setLanguageTable(String base, String file) {
        TextBuffer text = readResource(base, file);
        // The text is recycled only after the table has been built from it.
        languageTable = text == null ? null : new SettingsTable(text, ',', ':');
        if (text != null) {
            text.recycle();
        }
    }

    public static String LT_TEXT(String key, String defaultText) {
        TextBuffer text = languageTable == null ? null : languageTable.getText(key);
        return text == null ? defaultText : text.toString();
    }

    public static InputStream openResource(String base, String file) {
        String path = base + file;
        // A leading slash makes the name absolute in the jar instead of relative to this class's
        // package: base "fonts/" and file "a.txt" give "/fonts/a.txt".
        return instance.getClass().getResourceAsStream(path.startsWith("/") ? path : "/" + path);
    }

    public static boolean checkResourceExistence(String base, String file) {
        InputStream in = openResource(base, file);
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        return true;
    }

    /**
     * Reads a UTF-8 text resource, or gives null where it does not exist.
     */
    public static TextBuffer readResource(String base, String file) {
        InputStream in = openResource(base, file);
        if (in == null) {
            return null;
        }
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // read gives -1 at the end of the stream; the loop also stops on a read of 0 bytes.
            while ((n = in.read(chunk)) > 0) {
                bytes.write(chunk, 0, n);
            }
            in.close();
            return TextBuffer.of(new String(bytes.toByteArray(), "UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static void gc() {
        System.gc();
    }

    public static void println(String s) {
        System.out.println(s);
    }

    public static void clearAllEvents() {
        desktop.clearEvents();
    }

    /**
     * Clears the desktop's off-screen image.
     */
    public static void _clearXBuffer() {
        Graphics g = desktop.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, Desktop.width, Desktop.height);
    }

    /**
     * Gives a buffer of type 2 an int array of the size, keeping its old content if asked.
     */
    public static void _allocBlock(Buffer block, int size, boolean keep) {
        // Buffers of any other type are left unchanged.
        if (block.getType() != 2) {
            return;
        }
        int[] data = new int[size];
        int[] old = (int[]) block.getData();
        if (keep && old != null) {
            // Only the first min(old.length, size) ints survive: old 10 and size 4 keep 4; growing
            // to 16 leaves the last 6 at zero.
            System.arraycopy(old, 0, data, 0, Math.min(old.length, size));
        }
        block.setData(data);
        if (block instanceof IntBuffer) {
            ((IntBuffer) block).setCapacity(size);
            ((IntBuffer) block).setOffset(0);
        }
    }

    public static void _freeBlock(MemoryBlock block) {
        block.setData(null);
    }
}
