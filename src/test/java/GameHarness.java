/*
 * Gives the tests one MicroEmulator-hosted MainMidlet and ways to drive it. start launches it
 * once, press sends key presses and releases, and waitFor and waitState poll the game's static
 * state. The menu helpers combine these to reach the character list or play. Each wait fails after
 * 15 seconds.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.junit.Assert;

/**
 * Starts MainMidlet in MicroEmulator's Headless host (record stores in memory) once per test JVM
 * and sends keys to the current screen as the phone would.
 */
abstract class GameHarness {

    /**
     * Raw key codes passed unchanged to keyPressed; digits, * and # are sent as their char values,
     * which press accepts as ints.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * This flag is static, so test classes in one JVM share a single running MIDlet and its
     * records. A later start only waits for state 101, which must then be showing.
     */
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "device/device.xml", "MainMidlet"});
            started = true;
        }
        waitState(101);
    }

    static GameScreen screen() {
        return MainMidlet.screen;
    }

    static void press(int... keys) {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            // The 100 ms hold and the 60 ms gap give the game's loop time to see each press and
            // each release.
            pause(100);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            pause(60);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void waitState(int state) {
        // The message is built when the wait begins, so its "now" value is the state at the start,
        // not at the timeout.
        waitFor("state " + state + " (now " + GameScreen.screenState + ")", () -> GameScreen.screenState == state);
    }

    /** From the title, the main menu's entry at index. */
    static void mainMenu(int index) {
        if (GameScreen.screenState == 101) {
            press(FIRE);
        }
        waitState(104);
        // At most five DOWN presses; if the index is not reached, FIRE is still pressed on the
        // focused entry.
        for (int i = 0; i < 5 && screen().mainMenu.getSelectedIndex() != index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** A new character, entered from the title; play starts on the key help while hints are on. */
    static void enterNewGame(String name) {
        mainMenu(0);
        waitState(38);
        screen().characterMenu.reset();
        press(FIRE);
        waitFor("the name form", () -> MainMidlet.display.getCurrent() instanceof javax.microedition.lcdui.Form);
        screen().nameField.setString(name);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(screen().okCommand, MainMidlet.display.getCurrent());
        waitFor("the list", () -> MainMidlet.display.getCurrent() == screen());
        enterGame(name);
    }

    static void enterGame(String name) {
        if (GameScreen.screenState != 38) {
            mainMenu(0);
            waitState(38);
        }
        screen().characterMenu.reset();
        // Matches the label's first space-separated word, so a listed name can carry more text
        // after it; gives up after ten DOWN presses.
        for (int i = 0; !name.equals(screen().characterMenu.labels[screen().characterMenu.getSelectedIndex()].split(" ")[0]); i++) {
            Assert.assertTrue(name + " is listed", i < 10);
            press(DOWN);
        }
        press(FIRE);
        waitState(50);
        screen().entryMenu.reset();
        press(FIRE);
        waitFor("play", () -> GameScreen.screenState == 11 || GameScreen.screenState == 39);
        pause(300);
    }

    /** Invokes a private method of the game screen, as the game's own code calls it. */
    static Object call(String method, Object... args) {
        for (java.lang.reflect.Method m : GameScreen.class.getDeclaredMethods()) {
            // Takes the first declared method with this name and argument count, without checking
            // types; failures come back as RuntimeException.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(screen(), args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(method);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static int records(String store) throws Exception {
        // Opening with create true makes a missing store count as 0 and leaves an empty store
        // behind.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }
}
