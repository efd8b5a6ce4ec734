/*
 * Drives the character list through the harness. It creates characters through the name form and
 * its commands, checks which names are kept and in what order, then enters one character and
 * deletes it from the entry menu.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The character list: new character form, its checks, newest first, delete. */
public class CharactersTest extends GameHarness {

    static void newCharacter(String name, Command command) {
        // The reset focuses the first entry before FIRE; the wait confirms that the name form
        // opened.
        screen().characterMenu.reset();
        press(FIRE);
        waitFor("the name form", () -> MainMidlet.display.getCurrent() instanceof Form);
        screen().nameField.setString(name);
        // Sends the command to the form as if its soft key had been chosen.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, MainMidlet.display.getCurrent());
    }

    @Test
    public void charactersAreCreatedListedNewestFirstAndDeleted() throws Exception {
        start();
        mainMenu(0);
        waitState(38);
        assertArrayEquals(new String[] {"\u65b0\u5efa\u89d2\u8272"}, screen().characterMenu.labels);
        // A name of spaces only is refused and leaves the form up, so the next line fills in the
        // same form.
        newCharacter("   ", screen().okCommand);
        assertTrue("a blank name keeps the form", MainMidlet.display.getCurrent() instanceof Form);
        screen().nameField.setString("hero");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(screen().okCommand, MainMidlet.display.getCurrent());
        waitFor("the list", () -> MainMidlet.display.getCurrent() == screen());
        newCharacter("ann", screen().okCommand);
        newCharacter("hero", screen().okCommand);
        // The back command drops bob, and the second hero adds no record either, so the store ends
        // with two.
        newCharacter("bob", screen().backCommand);
        waitFor("the list", () -> MainMidlet.display.getCurrent() == screen());
        assertEquals(2, records("RLS"));
        // Newest first: ann, made after hero, comes right after the creation entry.
        assertArrayEquals(new String[] {"\u65b0\u5efa\u89d2\u8272", "ann", "hero"}, screen().characterMenu.labels);

        press(DOWN, DOWN, FIRE);
        waitState(50);
        assertArrayEquals(GameScreen.entryMenuLabels, screen().entryMenu.labels);
        assertEquals("hero", screen().playerName);
        // The entry menu's second item sends the list back to state 38 without hero and removes
        // hero's ROLE record store.
        press(DOWN, FIRE);
        waitState(38);
        assertArrayEquals(new String[] {"\u65b0\u5efa\u89d2\u8272", "ann"}, screen().characterMenu.labels);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("ROLEhero"));
    }
}
