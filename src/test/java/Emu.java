import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts KART7 in MicroEmulator's headless runner, with the game's classes and resources loaded
 * by the emulator's MIDlet class loader as in the window, and drives it with key and pointer events
 * through the emulator's display, as its window does. Game's static fields are read and written by reflection, since the game's
 * classes live in the MIDlet class loader.
 */
final class Emu {

    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, ZERO = 48, LSK = -6, RSK = -7;

    static Class<?> game;
    static MIDlet midlet;
    static Displayable canvas;
    /** The emulator's own entry for key and pointer events, as its window delivers them. */
    static DisplayAccess display;

    /** What the game and the emulator printed of exceptions since the game started. */
    static final StringBuffer errors = new StringBuffer();

    static {
        System.setOut(watch(System.out));
        System.setErr(watch(System.err));
    }

    /**
     * Passes the output on and keeps each line that tells of an exception. A machine without sound
     * output cannot open MIDI, which the emulator reports; that is not the game's.
     */
    private static PrintStream watch(final PrintStream out) {
        return new PrintStream(new OutputStream() {
            private final StringBuffer line = new StringBuffer();

            public void write(int b) {
                out.write(b);
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                String text = line.toString();
                line.setLength(0);
                if ((text.contains("Exception") || text.contains("Error")) && !text.contains("MidiUnavailable")
                        && !text.contains("No line matching")) {
                    errors.append(text).append('\n');
                }
            }
        }, true);
    }

    /** Starts a new game; its classes and so its state are fresh. rms is "memory" or "file". */
    static void start(String rms) throws Exception {
        errors.setLength(0);
        Headless.main(new String[]{"--rms", rms, "--appclasspath", "target/classes", "--resizableDevice", "240", "320", "KART7"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
        game = Class.forName("Game", true, midlet.getClass().getClassLoader());
        while ((canvas = Display.getDisplay(midlet).getCurrent()) == null) {
            Thread.sleep(20);
        }
    }

    static void start() throws Exception {
        start("memory");
    }

    /**
     * Ends the game through its own quit request and waits until it is gone, then fails on any
     * exception seen while it ran. A game left running would paint into the next one's display.
     */
    static void quit() throws Throwable {
        String seen = errors.toString();
        invoke("exitGame");
        awaitDestroyed();
        Assert.assertEquals("", seen);
    }

    /**
     * Waits up to ten seconds until the emulator has destroyed the game's MIDlet and no thread of
     * it can paint any more; true if so.
     */
    static boolean awaitDestroyed() throws Exception {
        for (int i = 0; i < 500 && (MIDletBridge.getMIDletContext(midlet) != null || threadsLeft()); i++) {
            Thread.sleep(20);
        }
        return MIDletBridge.getMIDletContext(midlet) == null && !threadsLeft();
    }

    /**
     * True while a game's frame thread runs, or a display's event thread has events queued: both
     * paint through the emulator's one device, and the next game's display takes its size from the
     * first paint. An event thread with nothing queued waits with no timeout.
     */
    private static boolean threadsLeft() {
        String dispatcher = "org.microemu.device.ui.EventDispatcher";
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            boolean idle = stack.length > 2 && stack[1].getMethodName().equals("wait") && stack[2].getClassName().equals(dispatcher);
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("Game") || frame.getClassName().equals(dispatcher) && !idle) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A call or another screen takes the display for a moment, then the game comes back. */
    static void interrupt() throws Exception {
        Display.getDisplay(midlet).setCurrent(new Form(""));
        Thread.sleep(500);
        Display.getDisplay(midlet).setCurrent(canvas);
        Thread.sleep(500);
    }

    /** Calls a static Game method that takes no arguments. */
    static Object invoke(String method) throws Throwable {
        return MethodHandles.privateLookupIn(game, MethodHandles.lookup())
                .findStatic(game, method, MethodType.methodType(game.getDeclaredMethod(method).getReturnType())).invoke();
    }

    /** Calls a static Game method that takes one argument of the given type. */
    static Object invoke(String method, Class<?> type, Object arg) throws Throwable {
        return MethodHandles.privateLookupIn(game, MethodHandles.lookup())
                .findStatic(game, method, MethodType.methodType(game.getDeclaredMethod(method, type).getReturnType(), type)).invoke(arg);
    }

    static Object get(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** An element of a static array field, e.g. at("menuCursors", 10). */
    static int at(String name, int... index) throws Exception {
        Object a = get(name);
        for (int i = 0; i < index.length - 1; i++) {
            a = Array.get(a, index[i]);
        }
        return ((Number) Array.get(a, index[index.length - 1])).intValue();
    }

    /** A field of an Actor held in a static Game field. */
    static Object actor(String name, String field) throws Exception {
        Object actor = get(name);
        Field f = actor.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(actor);
    }

    /** Sets a field of an Actor: Game.actors[i] for a rival, or the player for -1. */
    static void setActor(int i, String field, Object value) throws Exception {
        Object actor = i < 0 ? get("playerSprite") : Array.get(get("actors"), i);
        Field f = actor.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(actor, value);
    }

    static int state() throws Exception {
        return (Integer) get("screenState");
    }

    static void press(int key) throws Exception {
        display.keyPressed(key);
        Thread.sleep(150);
    }

    static void release(int key) throws Exception {
        display.keyReleased(key);
        Thread.sleep(150);
    }

    static void tap(int key) throws Exception {
        press(key);
        release(key);
    }

    static void touch(int x, int y) throws Exception {
        display.pointerPressed(x, y);
        Thread.sleep(150);
        display.pointerReleased(x, y);
        Thread.sleep(150);
    }

    static void toMainMenu() throws Exception {
        toMainMenu("memory");
    }

    /** Starts a new game and goes through the sound question and the title to the main menu. */
    static void toMainMenu(String rms) throws Exception {
        start(rms);
        await(10, 30);
        tap(FIRE);
        await(11, 5);
        tap(FIRE);
        await(12, 30);
    }

    /** Picks main menu entry n (0 battle, 1 speed, 2 sound, 3 help, 4 about, 5 exit). */
    static void menu(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** From the main menu, past the tutorial, to team select of entry 0 (battle) or 1 (speed). */
    static void toTeamSelect(int entry) throws Exception {
        set("tutorialMode", false);
        menu(entry);
        await(5, 5);
        tap(FIRE);
        await(34, 5);
        tap(FIRE);
        await(44, 5);
    }

    /**
     * From the main menu of a game past its tutorial, sets up a race of the given entry (0 battle, 1
     * speed) on difficulty 0, stage 0, led by hero 0 with heroes 1 and 2, and waits for the race.
     */
    static void toRace(int entry) throws Exception {
        toTeamSelect(entry);
        pickTeamAndRace(entry);
    }

    /** From team select (44 or 55), picks the team of toRace and waits for the race. */
    static void pickTeamAndRace(int entry) throws Exception {
        tap(FIRE);
        await(53, 5);
        if (entry == 0) {
            tap(FIRE);
            await(44, 5);
            tap(DOWN);
            tap(FIRE);
            tap(DOWN);
            tap(FIRE);
            await(53, 5);
        }
        tap(LSK);
        await(38, 30);
        Thread.sleep(2000);
        tap(FIRE);
        await(35, 30);
    }

    /** The bytes of the game's saved record in the store KART7. */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("KART7", false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        byte[] data = store.getRecord(records.nextRecordId());
        store.closeRecordStore();
        return data;
    }

    /** Waits up to seconds for the game to reach state; true if it did. */
    static boolean await(int target, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (state() == target) {
                return true;
            }
        }
        return false;
    }
}
