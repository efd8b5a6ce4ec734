/*
 * Plays one game from its first screen through tests that share the running MIDlet, its statics
 * and its record store, each test starting where the last one left the player. Name order fixes
 * the sequence: f_ sorts before fa_ because '_' precedes 'a', so the return scroll is tried after
 * the pause and before saving.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Entering the game, walking, talking, trigger cells, floors, saving and loading, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {

    static Fighter player() {
        return GameScreen.player;
    }

    /**
     * Writes the position with no walkability check and no camera update, so callers that need a
     * known view reset cameraX and cameraY themselves.
     */
    static void placePlayer(int x, int y) {
        player().x = x;
        player().y = y;
    }

    @BeforeClass
    public static void startGame() {
        start();
    }

    @Test
    public void a_newGameStartsInTownWithTheKeyHelpWhileHintsAreOn() {
        enterNewGame("hero");
        waitState(39);
        assertNotNull(screen().helpImage);
        press(RIGHT_SOFT);
        waitState(11);
        assertEquals(0, GameScreen.optionFlags[2]);
        assertEquals("/1.s", screen().mapScript);
        assertEquals(24, screen().mapCols);
        assertEquals(2, GameScreen.activeSprites.size());
        assertNotNull(screen().currentSkillIcon);
        assertEquals(100, player().maxHp);
    }

    @Test
    public void b_arrowsWalkTheCameraFollowsAndWallsBlock() {
        placePlayer(48, 150);
        int x = player().x;
        press(RIGHT, RIGHT);
        assertTrue(player().x > x);
        for (int i = 0; i < 12; i++) {
            press(RIGHT);
        }
        assertTrue("the camera follows", screen().cameraX < 0);
        // From y 200 the wall must be reached within eight steps up, so top is the blocked
        // position and one more step leaves y unchanged.
        placePlayer(100, 200);
        for (int i = 0; i < 8; i++) {
            press(UP);
        }
        int top = player().y;
        assertTrue(top > 170);
        press(UP);
        assertEquals("the wall blocks", top, player().y);
    }

    @Test
    public void c_theNpcTalksThenSellsThenOffersTheFloors() {
        placePlayer(112, 84);
        screen().cameraX = 0;
        screen().cameraY = 0;
        player().setDirection(4);
        press(FIRE);
        waitState(14);
        assertEquals("\u6b22\u8fce\u6765\u5230\u6cd5\u5e08\u8425\u5730\uff01", screen().dialogBox.labels[0]);
        waitState(24);
        assertNotNull(screen().buyPanel);
        press(RIGHT_SOFT);
        waitState(11);
        // A second talk with the same NPC opens the floor menu in state 43, which lists a single
        // floor so far.
        player().setDirection(4);
        press(FIRE);
        waitState(43);
        assertArrayEquals(new String[] {"\u6cd5\u5e08\u8425\u5730"}, screen().floorMenu.labels);
        press(RIGHT_SOFT);
        waitState(11);
    }

    @Test
    public void d_aTriggerCellLeadsToFloorTwoAndUnlocksIt() throws Exception {
        placePlayer(350, 210);
        press(RIGHT);
        waitFor("floor 2", () -> "/2.s".equals(screen().mapScript) && GameScreen.screenState == 11);
        assertEquals(30, screen().mapCols);
        // With createIfNecessary false, openRecordStore throws if the game has not written this
        // player's store, so reading the record also proves the store exists.
        RecordStore scene = RecordStore.openRecordStore("SCENEhero", false);
        byte[] floors = scene.getRecord(1);
        scene.closeRecordStore();
        assertEquals(1, floors[0]);
        assertEquals(1, floors[1]);
    }

    @Test
    public void e_theFloorMenuListsUnlockedFloorsAndLoadsOne() {
        placePlayer(10, 210);
        press(LEFT);
        waitFor("the town", () -> "/1.s".equals(screen().mapScript) && GameScreen.screenState == 11);
        // Each pass talks to the NPC and closes the shop if it opens; after two passes the floor
        // menu, now with two entries, must be showing.
        for (int i = 0; i < 2; i++) {
            waitState(11);
            placePlayer(112, 84);
            player().setDirection(4);
            press(FIRE);
            waitFor("the NPC", () -> GameScreen.screenState == 24 || GameScreen.screenState == 43);
            if (GameScreen.screenState == 24) {
                press(RIGHT_SOFT);
            }
        }
        waitState(43);
        assertArrayEquals(new String[] {"\u6cd5\u5e08\u8425\u5730", "\u8352\u829c\u5927\u5730"}, screen().floorMenu.labels);
        press(DOWN, FIRE);
        waitFor("floor 2", () -> "/2.s".equals(screen().mapScript) && GameScreen.screenState == 11);
    }

    @Test
    public void f_minimapNeedsTheMapItemAndPauseWaitsForTheRightSoftKey() {
        press('0');
        waitState(14);
        assertEquals("\u7f29\u7565\u5730\u56fe\u672a\u5f00\u542f\uff01", screen().dialogBox.labels[0]);
        waitState(11);
        // Another Displayable made current hides the canvas and the game pauses in state 52;
        // showing the canvas again does not resume it, and FIRE is ignored until the right soft
        // key.
        MainMidlet.display.setCurrent(new Form("call"));
        waitState(52);
        MainMidlet.display.setCurrent(screen());
        press(FIRE);
        assertEquals(52, GameScreen.screenState);
        press(RIGHT_SOFT);
        waitState(11);
    }

    @Test
    public void fa_theReturnScrollLeadsToTownAndItsPortalBackToTheSameCell() {
        int x = player().x, y = player().y;
        assertTrue("the camera has scrolled", screen().cameraY < 0);
        MenusTest.bag(5);
        MenusTest.tab(1);
        waitState(24);
        MenusTest.useBagSlot(0, 0);
        waitFor("the town", () -> "/1.s".equals(screen().mapScript) && screen().phase == 2 && GameScreen.screenState == 11);
        // The loop stops once phase leaves 2, so LEFT is pressed at most five times to reach the
        // town portal.
        for (int i = 0; i < 5 && screen().phase == 2; i++) {
            press(LEFT);
        }
        waitFor("floor 2 again", () -> "/2.s".equals(screen().mapScript) && screen().phase == -1 && GameScreen.screenState == 11);
        assertEquals(x, player().x);
        assertEquals(y, player().y);
    }

    @Test
    public void g_saveAndExitThenEnterRestoresTheGame() throws Exception {
        placePlayer(64, 100);
        player().gold = 77;
        GameScreen.bagItems[0] = 1;
        press(LEFT_SOFT);
        waitState(18);
        // Four DOWNs and FIRE pick the fifth entry of the state-18 menu, which saves and leaves
        // for state 101.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitState(101);
        // These are overwritten after saving, so the asserts below pass only if entering the game
        // reloads them from the save.
        player().gold = 0;
        GameScreen.bagItems[0] = -1;
        enterGame("hero");
        waitState(11);
        assertEquals("/2.s", screen().mapScript);
        assertEquals(64, player().x);
        assertEquals(100, player().y);
        assertEquals(77, player().gold);
        assertEquals(1, GameScreen.bagItems[0]);
    }
}
