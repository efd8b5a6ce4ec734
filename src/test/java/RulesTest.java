/*
 * Checks the rule methods one at a time on a game that setup leaves paused on floor two, reaching
 * some of them by name through call. The tests run in name order and share the player, so values
 * one test sets, such as level or attack, carry into the next.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules under the jobs, checked on a game paused on floor 2 (no monster moves meanwhile). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest extends GameHarness {

    static Fighter player() {
        return GameScreen.player;
    }

    @BeforeClass
    public static void startGame() {
        start();
        enterNewGame("rule");
        press(RIGHT_SOFT);
        waitState(11);
        player().x = 350;
        player().y = 210;
        press(RIGHT);
        waitFor("floor 2", () -> "/2.s".equals(screen().mapScript) && GameScreen.screenState == 11);
        // A Form made current hides the canvas, and the game stays paused in state 52 for the
        // whole class.
        MainMidlet.display.setCurrent(new Form("pause"));
        waitState(52);
    }

    /** A monster of record 1 standing right of the player and facing it. */
    static Fighter monsterBesidePlayer() {
        Fighter monster = (Fighter) GameScreen.activeSprites.elementAt(1);
        player().x = 100;
        player().y = 100;
        player().setDirection(4);
        monster.x = 116;
        monster.y = 122;
        monster.setDirection(2);
        // Hit points of 1000 let damage be read as a difference, and focusId makes this monster
        // the player's target.
        monster.hp = 1000;
        screen().focusId = monster.id;
        return monster;
    }

    @Test
    public void a_scriptArgumentsAndConditions() {
        // In "4 hello,1000,true" argument 1 is the text after the space up to the first comma, 2
        // parses as an int and 3 as a boolean; " true" with its leading space reads false.
        assertEquals("hello", call("getArgument", "4 hello,1000,true", 1));
        assertEquals(1000, call("getIntArgument", "4 hello,1000,true", 2));
        assertEquals(true, call("getBooleanArgument", "4 hello,1000,true", 3));
        assertEquals(false, call("getBooleanArgument", "O 5, true", 2));
        assertEquals(3, call("parseDirection", "up"));
        assertEquals(true, call("evaluateCondition", "floor=2"));
        assertEquals(true, call("evaluateCondition", "floor>1"));
        assertEquals(false, call("evaluateCondition", "floor<2"));
        assertEquals(false, call("evaluateCondition", "floor!2"));
        // On floor 2, a name such as nothing compares as 0, and a condition without an operator is
        // false.
        assertEquals(true, call("evaluateCondition", "nothing=0"));
        assertEquals(false, call("evaluateCondition", "floor"));
    }

    @Test
    public void b_walkableCells() {
        byte[] map = screen().mapData;
        // Cell 62 is row 2, column 2 of the 30-column map; byte 62*2+5 = 129 is what the test
        // treats as its layer-1 object, and it is set back to 0 so later tests see the same map.
        int floor = 2 * 30 + 2;
        assertEquals(false, call("isWalkable", 0));
        assertEquals(true, call("isWalkable", floor));
        assertEquals(false, call("isWalkable", 100000));
        map[floor * 2 + 5] = -1;
        assertEquals("a blocking object on layer 1", false, call("isWalkable", floor));
        map[floor * 2 + 5] = 0;
    }

    @Test
    public void c_damageAndHitChance() {
        Fighter monster = monsterBesidePlayer();
        monster.attack = 30;
        for (int defense : new int[] {25, 40}) {
            player().defense = defense;
            player().hp = 100;
            // Hits are left to chance, so up to 50 attacks are tried and the loop stops at the
            // first; attack 30 must take 5 hp against defense 25 and 10 against defense 40.
            for (int i = 0; i < 50 && player().hp == 100; i++) {
                screen().resolveAttack(monster);
            }
            assertEquals(defense == 25 ? 95 : 90, player().hp);
        }
        Fighter shot = new Fighter(player());
        player().hitChance = 0;
        for (int i = 0; i < 20; i++) {
            screen().resolveAttack(shot);
        }
        assertEquals("hit rate 0 never hits", 1000, monster.hp);
        player().hitChance = 100;
        player().attack = 12;
        screen().focusId = monster.id;
        screen().resolveAttack(shot);
        assertEquals(988, monster.hp);
    }

    @Test
    public void d_dropTiersFollowTheMonsterAndThePlayersLevel() {
        Set<Integer> strong = new HashSet<>();
        Set<Integer> common = new HashSet<>();
        for (int i = 0; i < 60; i++) {
            for (int column : new int[] {13, 1}) {
                java.util.Arrays.fill(GameScreen.bagItems, (byte) -1);
                Fighter monster = new Fighter(1, 900 + i);
                monster.type = column;
                monster.deathScript = null;
                GameScreen.activeSprites.addElement(monster);
                int experience = player().exp;
                // Each kill must add exactly 20 experience and remove the monster from the active
                // sprites; the bag was cleared to -1 so slot 0 shows only this kill's drop.
                screen().dropRewards(monster, monster.id);
                assertEquals(experience + 20, player().exp);
                assertFalse(GameScreen.activeSprites.contains(monster));
                if (GameScreen.bagItems[0] >= 0) {
                    (column == 13 ? strong : common).add((int) GameScreen.bagItems[0]);
                }
                player().exp = 0;
            }
        }
        // Drops are random, so only membership is checked: in 60 kills column 13 must drop at
        // least once and only items 18 or 28.
        assertTrue(strong.size() > 0 && Set.of(18, 28).containsAll(strong));
        Set<Integer> tables = new HashSet<>(Set.of(0, 1, 2, 3, 4, 5, 18, 28, 11, 14, 24, 33));
        for (byte id : screen().commonDrops) {
            tables.add((int) id);
        }
        assertTrue(common + " within the potions and drop tables", tables.containsAll(common));
    }

    @Test
    public void e_experienceThresholdsAndLevelUpGains() {
        player().level = 0;
        assertEquals(100, call("calcExpNeeded"));
        player().level = 2;
        assertEquals(1000, call("calcExpNeeded"));
        screen().expNeeded = 1000;
        player().level = 3;
        // The threshold for level 3 also depends on the stored expNeeded: with 1000 stored it is
        // 1904.
        assertEquals(1904, call("calcExpNeeded"));
        player().maxHp = 200;
        player().maxMana = 100;
        player().maxStamina = 100;
        int points = player().attributePoints;
        // From level 3 with maxima 200, 100 and 100, levelUp gives level 4, maxHp 206 with hp
        // refilled to it, mana 110, stamina 105 and five more attribute points.
        call("levelUp");
        assertEquals(4, player().level);
        assertEquals(206, player().maxHp);
        assertEquals(206, player().hp);
        assertEquals(110, player().mana);
        assertEquals(105, player().stamina);
        assertEquals(points + 5, player().attributePoints);
    }

    @Test
    public void f_itemBonusesAndTheirLevels() {
        int attack = player().attack;
        GameScreen.bagLevels[0] = 3;
        // At bag level 3 item 15's 15 attack is scaled to 130%, 19.5, kept as 19; removal with -1
        // reads equippedLevels instead, so that is set to 3 to take the same 19 back.
        call("applyItemBonus", 15, 1, 0);
        assertEquals("15 gives 15 attack, 130% at level 3", attack + 19, player().attack);
        GameScreen.equippedLevels[0] = 3;
        call("applyItemBonus", 15, -1, 0);
        assertEquals(attack, player().attack);
        assertEquals(20, call("readItemValue", 0, 2, 0));
        assertEquals(30, call("readItemValue", 0, 2, 4));
    }

    @Test
    public void g_skillUpgradeCostsAndRefusals() {
        GameScreen.levels[2] = 3;
        assertEquals(12, screen().getSkillPower(2));
        player().level = 0;
        assertEquals(GameScreen.upgradeMessages[2], call("getUpgradeText", 3));
        player().level = 20;
        GameScreen.levels[2] = 0;
        assertEquals("its prerequisite is not learned", GameScreen.upgradeMessages[2], call("getUpgradeText", 3));
        GameScreen.levels[2] = 10;
        assertEquals(GameScreen.upgradeMessages[1], call("getUpgradeText", 2));
        assertEquals(GameScreen.upgradeMessages[0], call("getUpgradeText", 3));
    }
}
