package unnamed;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.BufferedReader;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * The game as a phone runs it: the built JAD started in MicroEmulator without a window, keys sent
 * to its canvas, and its state read through the MIDlet's class loader, where the game's classes
 * live.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    public final MIDlet midlet;
    public final ClassLoader loader;
    public final Object screen;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
        this.screen = loader.loadClass("unnamed.MidletHolder").getField("screen").get(null);
    }

    /** Starts the game with the record stores in memory and the built JAD's properties. */
    public static Phone start(String... properties) throws Exception {
        return startWith("memory", properties);
    }

    /** Starts the game as {@link #startWith(String, int, String...)} does, picking English. */
    public static Phone startWith(String rms, String... properties) throws Exception {
        return startWith(rms, 0, properties);
    }

    /**
     * Starts the game with the record stores in memory or in files (which outlive the game), from
     * a copy of the built JAD with the given "Name: value" properties added. The language list
     * that a first start shows is answered with the given row (0 English, 1 French); with -1 it
     * must not show.
     */
    public static Phone startWith(String rms, int language, String... properties) throws Exception {
        File jad = new File("target/greenchallenge.jad");
        File copy = new File("target/test.jad");
        BufferedReader in = new BufferedReader(new FileReader(jad));
        FileWriter out = new FileWriter(copy);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            out.write(line + "\n");
        }
        in.close();
        for (int i = 0; i < properties.length; i++) {
            out.write(properties[i] + "\n");
        }
        out.close();
        Object old = MIDletBridge.getCurrentMIDlet();
        org.microemu.app.Headless.main(new String[] {"--rms", rms, copy.getPath()});
        for (int i = 0; i < 100; i++) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != old) {
                Phone phone = new Phone((MIDlet) m);
                phone.waitFor("the first frame", new Check() {
                    public boolean ok(Phone p) throws Exception {
                        return p.phase() != 0;
                    }
                }, 10000);
                phone.waitFor("the language list or the sound question", new Check() {
                    public boolean ok(Phone p) throws Exception {
                        return p.screenId() <= 1 && (p.phase() == 5 || p.phase() == 6 || p.phase() == 7);
                    }
                }, 15000);
                if (phone.screenId() == 0) {
                    phone.nextFrame();
                    phone.choose(language);
                }
                return phone;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("the MIDlet did not start");
    }

    /** Ends the game as the phone does when it closes it. */
    public void stop() throws Exception {
        Method destroy = MIDlet.class.getDeclaredMethod("destroyApp", boolean.class);
        destroy.setAccessible(true);
        destroy.invoke(midlet, Boolean.TRUE);
        Thread.sleep(300);
        midlet.notifyDestroyed();
    }

    public interface Check {
        boolean ok(Phone phone) throws Exception;
    }

    public void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok(this)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (phase " + phase()
                        + ", screen " + screenId() + ")");
            }
            Thread.sleep(50);
        }
    }

    /** Waits for a menu screen, then for a frame more: keys held while a screen opens are not read. */
    public void waitForScreen(final int id) throws Exception {
        waitFor("screen " + id, new Check() {
            public boolean ok(Phone p) throws Exception {
                return p.screenId() == id && (p.phase() == 5 || p.phase() == 6 || p.phase() == 7);
            }
        }, 15000);
        nextFrame();
    }

    public void waitForPhase(final int phase) throws Exception {
        waitFor("phase " + phase, new Check() {
            public boolean ok(Phone p) throws Exception {
                return p.phase() == phase;
            }
        }, 20000);
    }

    /**
     * A key press and release, each seen by a frame of the game's loop of its own (a frame is
     * 75 ms, and 1 s on the sound question), so that keys pressed one after another are read
     * one after another.
     */
    public void press(int keyCode) throws Exception {
        screen.getClass().getMethod("keyPressed", int.class).invoke(screen, new Integer(keyCode));
        nextFrame();
        screen.getClass().getMethod("keyReleased", int.class).invoke(screen, new Integer(keyCode));
        nextFrame();
    }

    /** A tap quicker than a frame: the level reads the key in one frame only. */
    public void tap(int keyCode) throws Exception {
        screen.getClass().getMethod("keyPressed", int.class).invoke(screen, new Integer(keyCode));
        screen.getClass().getMethod("keyReleased", int.class).invoke(screen, new Integer(keyCode));
        nextFrame();
    }

    /** Waits until the game's loop has run a frame from now, or has ended. */
    public void nextFrame() throws Exception {
        final int frame = ((Integer) engine("saveVersion")).intValue();
        waitFor("a frame", new Check() {
            public boolean ok(Phone p) throws Exception {
                return ((Integer) p.engine("saveVersion")).intValue() > frame + 1
                        || !((Boolean) p.engine("running")).booleanValue();
            }
        }, 5000);
    }

    /** Presses each key of a string of '0'-'9', '*' and '#'. */
    public void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Moves the selection of the menu on screen to the item with the given id and picks it. */
    public void choose(int itemId) throws Exception {
        for (int i = 0; i < 20 && selectedItem() != itemId; i++) {
            press(DOWN);
        }
        if (selectedItem() != itemId) {
            throw new AssertionError("no item " + itemId + " on screen " + screenId());
        }
        press(FIRE);
    }

    public int selectedItem() throws Exception {
        Object menu = get(screen, "GameScreen2", "currentMenu");
        return ((Integer) menu.getClass().getMethod("getCurrent").invoke(menu)).intValue();
    }

    /** The text of the menu on screen: its title and item lines, one line each. */
    public String menuText() throws Exception {
        Object menu = engine("currentMenu");
        StringBuffer text = new StringBuffer();
        char[][] title = (char[][]) menu.getClass().getMethod("getNames").invoke(menu);
        for (int i = 0; title != null && i < title.length; i++) {
            text.append(title[i]).append('\n');
        }
        char[][][] items = (char[][][]) menu.getClass().getMethod("getLevels").invoke(menu);
        for (int i = 0; items != null && i < items.length; i++) {
            for (int j = 0; items[i] != null && j < items[i].length; j++) {
                text.append(items[i][j]).append('\n');
            }
        }
        return text.toString();
    }

    public int phase() throws Exception {
        Method m = loader.loadClass("unnamed.GameScreen2").getDeclaredMethod("getPhase");
        m.setAccessible(true);
        return ((Integer) m.invoke(screen)).intValue();
    }

    public int screenId() throws Exception {
        return ((Integer) get(screen, "GameScreen2", "screenId")).intValue();
    }

    /** A static field of one of the game's classes. */
    public Object get(String cls, String name) throws Exception {
        return get(null, cls, name);
    }

    public Object get(Object target, String cls, String name) throws Exception {
        Field f = loader.loadClass("unnamed." + cls).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** A field of the engine canvas, GameScreen2. */
    public Object engine(String name) throws Exception {
        return get(screen, "GameScreen2", name);
    }

    public int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    /** From the start to the main menu: the sound question answered, the splash passed. */
    public static Phone toMainMenu(String... properties) throws Exception {
        return toMainMenu(start(properties));
    }

    /** From the sound question to the main menu: sound left off, the splash passed. */
    public static Phone toMainMenu(Phone phone) throws Exception {
        phone.waitForScreen(1);
        phone.press('5');
        phone.waitForScreen(5);
        phone.press('5');
        phone.waitForScreen(6);
        return phone;
    }

    static void deleteTree(File f) throws IOException {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteTree(files[i]);
        }
        f.delete();
    }
}
