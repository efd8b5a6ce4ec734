/*
 * Walks the front end in name order on one running game: the title, the main menu's help pages and
 * its settings. Each test returns to state 104 for the next.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Title, main menu, help and settings, in one MIDlet run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest extends GameHarness {

    @BeforeClass
    public static void startGame() {
        start();
    }

    @Test
    public void a_anyKeyOnTheTitleOpensTheMainMenu() {
        // Any key leaves the title; '7' is sent as its character code.
        press('7');
        waitState(104);
        assertArrayEquals(GameScreen.mainMenuItems, screen().mainMenu.labels);
    }

    @Test
    public void b_helpShowsScrollingTextKeyPictureAndAbout() {
        mainMenu(1);
        waitState(41);
        press(FIRE);
        waitState(102);
        ImageGrid text = screen().helpTextView;
        // The help text has more rows than fit, and scrollRow rising without any key shows that it
        // scrolls on its own.
        assertTrue(text.labels.length > text.visibleRows);
        waitFor("the help text to scroll", () -> text.scrollRow > 0);
        press(RIGHT_SOFT);
        waitState(41);
        press(DOWN, FIRE);
        waitState(39);
        assertNotNull(screen().helpImage);
        press(RIGHT_SOFT);
        waitState(41);
        press(DOWN, FIRE);
        waitState(102);
        assertTrue(String.join("", screen().helpTextView.labels).contains("1.0.0"));
        press(RIGHT_SOFT, RIGHT_SOFT);
        waitState(104);
    }

    @Test
    public void c_settingsSwitchAndAreStored() throws Exception {
        mainMenu(2);
        waitState(48);
        assertEquals("\u97f3\u4e50\u97f3\u6548\u5f00", screen().settingsMenu.labels[0]);
        press(FIRE);
        // Each FIRE flips the focused setting, and turning music off also changes label 0.
        waitFor("music off", () -> GameScreen.optionFlags[0] == 0);
        assertEquals("\u97f3\u4e50\u97f3\u6548\u5173", screen().settingsMenu.labels[0]);
        press(DOWN, FIRE);
        waitFor("light effects off", () -> !GameScreen.lightEffectsOn);
        press(DOWN, FIRE);
        waitFor("hints off", () -> GameScreen.optionFlags[2] == 0);
        RecordStore st = RecordStore.openRecordStore("ST", false);
        byte[] stored = st.getRecord(1);
        st.closeRecordStore();
        // The ST record is read right after the toggles, so each change must already be stored.
        assertArrayEquals(new byte[] {0, 0, 0, 1}, stored);
        press(UP, FIRE);
        // Turning light effects back on also sets optionFlags[1] to 1, in step with
        // lightEffectsOn.
        waitFor("light effects on", () -> GameScreen.lightEffectsOn && GameScreen.optionFlags[1] == 1);
        press(RIGHT_SOFT);
        waitState(104);
    }
}
