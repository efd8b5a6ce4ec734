/*
 * Plays one new character through the in-game menus in method-name order. The helpers set menu
 * focus and bag contents directly rather than steering there with keys, then press FIRE and wait
 * for the game to react. The last test builds ImageGrid objects on their own to check wrapping and
 * painting.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tab bar (stats, equipment, skills, help), the game menu and the shops, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends GameHarness {

    static Fighter player() {
        return GameScreen.player;
    }

    /** Opens the tab bar and picks one of its four tabs. */
    static void tab(int index) {
        waitState(11);
        press(RIGHT_SOFT);
        waitState(16);
        // Setting the focus directly means FIRE opens the tab at this index without any key
        // navigation.
        screen().tabBar.focusIndex = index;
        press(FIRE);
    }

    /** Picks the bag slot and the entry of the action menu it opens. */
    static void useBagSlot(int slot, int action) {
        screen().bagMenu.activate();
        screen().bagMenu.focusIndex = slot;
        press(FIRE);
        // The action menu is non-null only while it is open: after FIRE it appears, and once the
        // action is done it is null again.
        waitFor("the action menu", () -> screen().actionMenu != null);
        screen().actionMenu.focusIndex = action;
        press(FIRE);
        waitFor("the action", () -> screen().actionMenu == null);
    }

    static void bag(int... ids) {
        // Every slot is emptied to -1 first, so bag() with no ids leaves the bag empty.
        Arrays.fill(GameScreen.bagItems, (byte) -1);
        for (int i = 0; i < ids.length; i++) {
            GameScreen.bagItems[i] = (byte) ids[i];
        }
    }

    @BeforeClass
    public static void startGame() {
        start();
        enterNewGame("ann");
        press(RIGHT_SOFT);
        waitState(11);
    }

    @Test
    public void a_statsShowAndAttributePointsRaiseTheirStat() {
        tab(0);
        waitState(17);
        assertEquals("\u751f\u547d:100/100", screen().statsPanel.labels[3]);
        press(LEFT_SOFT);
        int points = player().attributePoints;
        int attack = player().attack;
        // LEFT_SOFT then FIRE spends one attribute point on strength, taking it from 0 to 1.
        press(FIRE);
        assertEquals(points - 1, player().attributePoints);
        assertEquals(1, player().strength);
        assertTrue(player().attack >= attack);
        // Two DOWN presses reach vitality, where one more point raises maxHp from 100 to 108.
        press(DOWN, DOWN, FIRE);
        assertEquals(108, player().maxHp);
        assertEquals(301, player().vitality);
        assertEquals(points - 2, player().attributePoints);
        press(RIGHT_SOFT);
        waitState(16);
        press(RIGHT_SOFT);
    }

    @Test
    public void b_equipmentIsUsedEquippedSwappedRefusedDroppedAndSorted() {
        // Slot 0 stays empty; ids 0, 13, 14, 16 and 4 fill slots 1 to 5.
        bag(-1, 0, 13, 14, 16, 4);
        player().hp = 10;
        tab(1);
        waitState(24);
        // Item 0 restores 50 hp, taking it from 10 to 60, and is used up.
        useBagSlot(1, 0);
        assertEquals(60, player().hp);
        assertEquals(-1, GameScreen.bagItems[1]);
        int attack = player().attack;
        useBagSlot(2, 0);
        assertEquals(13, GameScreen.equippedIds[0]);
        assertEquals(attack + 5, player().attack);
        // Item 14 is first refused with a dialog at state 14. At level 4 it replaces 13, which
        // moves to bag slot 3, and gives 10 attack over the base.
        useBagSlot(3, 0);
        waitState(14);
        assertEquals("\u7b49\u7ea7\u672a\u8fbe\u5230", screen().dialogBox.labels[0]);
        waitState(24);
        player().level = 4;
        useBagSlot(3, 0);
        assertEquals(14, GameScreen.equippedIds[0]);
        assertEquals(13, GameScreen.bagItems[3]);
        assertEquals(attack + 10, player().attack);
        useBagSlot(5, 1);
        assertEquals(-1, GameScreen.bagItems[5]);
        screen().equipMenu.activate();
        screen().equipMenu.focusIndex = 0;
        press(FIRE);
        waitFor("the action menu", () -> screen().actionMenu != null);
        // Equipment opens the shared equipActions labels; FIRE on the first entry takes the item
        // off along with its bonus.
        assertSame(GameScreen.equipActions, screen().actionMenu.labels);
        press(FIRE);
        waitFor("unequipped", () -> GameScreen.equippedIds[0] == -1);
        assertEquals(attack, player().attack);
        screen().bagMenu.activate();
        // # in the bag packs the items to the front, here 13, 14, 16, followed by empty slots.
        press('#');
        assertEquals(13, GameScreen.bagItems[0]);
        assertEquals(14, GameScreen.bagItems[1]);
        assertEquals(16, GameScreen.bagItems[2]);
        assertEquals(-1, GameScreen.bagItems[3]);
        useBagSlot(0, 0);
        assertEquals(attack + 5, player().attack);
        screen().equipMenu.activate();
        screen().equipMenu.focusIndex = 0;
        press(FIRE);
        waitFor("the action menu", () -> screen().actionMenu != null);
        screen().actionMenu.focusIndex = 1;
        press(FIRE);
        waitFor("discarded", () -> GameScreen.equippedIds[0] == -1);
        assertEquals("the discarded item's bonus is gone", attack, player().attack);
        // Item 6 unlocks the minimap with a dialog. Item 5 returns the player to town (phase 2),
        // where three sprites are active and the minimap shows.
        bag(6, 5);
        useBagSlot(0, 0);
        waitState(14);
        assertEquals("\u7f29\u7565\u5730\u56fe\u5f00\u542f\uff01", screen().dialogBox.labels[0]);
        assertTrue(screen().minimapUnlocked);
        waitState(24);
        useBagSlot(1, 0);
        waitFor("the return to town", () -> screen().phase == 2 && GameScreen.screenState == 11);
        assertEquals(3, GameScreen.activeSprites.size());
        assertTrue("the map item shows the minimap", screen().minimapShown);
        // '0' toggles the minimap off and then on again.
        press('0');
        assertFalse(screen().minimapShown);
        press('0');
        assertTrue(screen().minimapShown);
    }

    @Test
    public void c_skillsUpgradeWithSkillPoints() {
        player().level = 5;
        player().skillPoints = 1;
        tab(2);
        waitState(28);
        assertEquals(0, screen().skillMenu.getSelectedIndex());
        // '6' moves the selection from 0 to 3, and '4' moves it back to 0.
        press('6');
        assertEquals(3, screen().skillMenu.getSelectedIndex());
        press('4');
        assertEquals(0, screen().skillMenu.getSelectedIndex());
        press(FIRE);
        waitFor("the skill's info", () -> screen().skillInfoMenu != null);
        assertEquals(GameScreen.upgradeMessages[0], screen().skillInfoMenu.labels[0]);
        assertTrue(screen().skillInfoMenu.captions[1].contains("1"));
        // FIRE on the info raises levels[0] from 1 to 2 and spends the only skill point.
        press(FIRE);
        assertEquals(2, GameScreen.levels[0]);
        assertEquals(0, player().skillPoints);
        press(RIGHT_SOFT, RIGHT_SOFT);
        waitState(16);
        screen().tabBar.focusIndex = 3;
        press(FIRE);
        waitState(39);
        press(RIGHT_SOFT);
        waitState(16);
        press(RIGHT_SOFT);
        waitState(11);
    }

    @Test
    public void d_theGameMenuOffersSmsShopHelpSettingsAndReturn() {
        press(LEFT_SOFT);
        waitState(18);
        assertArrayEquals(GameScreen.gameMenuItems, screen().gameMenu.labels);
        press(FIRE);
        waitState(55);
        assertArrayEquals(GameScreen.smsItems, screen().shopMenu.labels);
        int mana = player().maxMana;
        press(DOWN, DOWN, FIRE);
        // Two purchases are tried; billing refuses both, so maxMana and autoBattle stay unchanged.
        press(UP, FIRE);
        assertEquals("billing refuses", mana, player().maxMana);
        assertFalse(screen().autoBattle);
        press(RIGHT_SOFT);
        waitState(18);
        // The third and second items lead to states 39 and 49, and focus index 1 returns to play.
        press(DOWN, DOWN, FIRE);
        waitState(39);
        press(RIGHT_SOFT);
        waitState(18);
        press(DOWN, FIRE);
        waitState(49);
        press(RIGHT_SOFT);
        waitState(18);
        screen().gameMenu.focusIndex = 1;
        press(FIRE);
        waitState(11);
    }

    @Test
    public void e_theGoldShopSellsForGoldAndBuysBackAtHalf() {
        bag();
        player().gold = 30;
        GameScreen.player.x = 112;
        GameScreen.player.y = 84;
        // Facing right from this spot, FIRE opens the shop at state 24.
        player().setDirection(4);
        press(FIRE);
        waitState(24);
        // Each pair of FIREs buys item 0 for 20 gold: 30 leaves 10, and the second try with 10 is
        // refused with a dialog.
        press(FIRE, FIRE);
        waitFor("a potion bought", () -> GameScreen.bagItems[0] == 0);
        assertEquals(10, player().gold);
        press(FIRE, FIRE);
        waitState(14);
        assertEquals("\u91d1\u94b1\u4e0d\u8db3\uff01", screen().dialogBox.labels[0]);
        waitState(24);
        // Selling returns half the price, 10 gold, which brings the player back to 20 and empties
        // the slot.
        useBagSlot(0, 0);
        assertEquals(20, player().gold);
        assertEquals(-1, GameScreen.bagItems[0]);
        // With the bag full of item 7, the purchase fails with a dialog and no gold is taken.
        Arrays.fill(GameScreen.bagItems, (byte) 7);
        screen().buyPanel.activate();
        press(FIRE, FIRE);
        waitState(14);
        assertEquals("\u7269\u54c1\u7bb1\u5df2\u6ee1", screen().dialogBox.labels[0]);
        assertEquals(20, player().gold);
        waitState(24);
        press(RIGHT_SOFT);
        waitState(11);
    }

    @Test
    public void f_nineOpensTheSmsShopAndBillingRefuses() {
        bag();
        press('9');
        waitState(24);
        // '9' opens the shop view with selectedIndex 2; with billing refused, the bag stays empty.
        assertEquals(2, GameScreen.selectedIndex);
        press(FIRE, FIRE);
        pause(300);
        assertEquals(-1, GameScreen.bagItems[0]);
        press(RIGHT_SOFT);
        waitState(11);
    }

    @Test
    public void g_gridsWrapToCellsTheyHoldAndPaintThem() {
        ImageGrid active = ImageGrid.activeGrid;
        ImageGrid labels = new ImageGrid(null, new String[] {"a", "b", "c", "d", "e", "f", "g"}, 0, 0, 4, 3, 35);
        labels.labelAlign = 1;
        labels.showBackground = false;
        labels.handleKey(UP);
        // With seven labels the last row starts at cell 6, so UP from cell 0 wraps there; LEFT
        // from cell 0 wraps to the last cell, which is also 6.
        assertEquals("up wraps to the last row's first cell", 6, labels.focusIndex);
        assertEquals(0, labels.scrollRow);
        // Painting onto an off-screen 240 by 320 image needs no display.
        labels.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        labels.focusIndex = 0;
        labels.handleKey(LEFT);
        assertEquals(6, labels.focusIndex);
        assertEquals(0, labels.scrollRow);
        ImageGrid images = new ImageGrid(new javax.microedition.lcdui.Image[4], 0, 0, 3, 2);
        images.reset();
        // With four images, this grid's last row starts at cell 2, so UP from 0 lands there.
        images.handleKey(UP);
        assertEquals(2, images.focusIndex);
        assertEquals(0, images.scrollRow);
        // Puts back the game's active grid, which was saved at the start of the test.
        ImageGrid.activeGrid = active;
    }
}
