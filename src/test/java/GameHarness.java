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

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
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
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            pause(120);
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
        waitFor("state " + state + " (now " + GameScreen.screenState + ")", () -> GameScreen.screenState == state);
    }

    /** From the title, the main menu's entry at index. */
    static void mainMenu(int index) {
        if (GameScreen.screenState == 101) {
            press(FIRE);
        }
        waitState(104);
        for (int i = 0; i < 5 && screen().cancelButton.getSelectedIndex() != index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static int records(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }
}
