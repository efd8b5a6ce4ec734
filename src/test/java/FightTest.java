/*
 * Plays one character through fights in a fixed order. Methods run by name on one game started
 * once for the class, so each test begins from the state the previous one left. Tests move
 * fighters, set their stats and fill the bag directly, then press keys and wait for the game to
 * react.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Skills, monsters, drops, level-up, potions and death, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest extends GameHarness {

    static Fighter player() {
        return GameScreen.player;
    }

    static String said() {
        // Only the first message line is compared; when no message is shown the result is the
        // empty string.
        return player().isMessageShown() ? player().messageLines[0] : "";
    }

    @BeforeClass
    public static void startGame() {
        start();
        enterNewGame("ace");
        press(RIGHT_SOFT);
        waitState(11);
    }

    @Test
    public void a_skillsNeedLearningManaAndAFightingArea() {
        String[][] keysAndWords = {{"3", "\u8fd9\u8fb9\u4e0d\u884c"}, {"2", "\u6b64\u9b54\u6cd5\u672a\u4e60\u5f97!"},
            {"1", "\u751f\u547d\u503c\u5df2\u6ee1"}};
        for (String[] keyAndWords : keysAndWords) {
            // Each key's message is awaited only after the previous one has gone, so an old
            // message cannot pass the check.
            waitFor("the last message to end", () -> !player().isMessageShown());
            press(keyAndWords[0].charAt(0));
            waitFor(keyAndWords[1], () -> said().equals(keyAndWords[1]));
        }
        player().hp = 50;
        int mana = player().mana;
        press('1');
        // Healing from 50 must land on exactly 80 and cost mana; the next wait shows the mana
        // coming back.
        waitFor("healing for mana", () -> player().hp == 80 && player().mana < mana);
        int spent = player().mana;
        waitFor("mana coming back", () -> player().mana > spent);
    }

    @Test
    public void b_aKilledMonsterDropsGivesExperienceLevelsUpAndRespawns() throws Exception {
        // Moving right from this spot leads to the floor whose map script is /2.s.
        player().x = 350;
        player().y = 210;
        press(RIGHT);
        waitFor("floor 2", () -> "/2.s".equals(screen().mapScript) && GameScreen.screenState == 11);
        int monsters = GameScreen.activeSprites.size();
        // Index 1 is taken as a monster. It is frozen with 1 hp, 32 pixels right of the player and
        // 22 lower, so that a shot fired to the right can meet it in the player's lane.
        Fighter monster = (Fighter) GameScreen.activeSprites.elementAt(1);
        monster.moveStep = 0;
        monster.hp = 1;
        monster.x = 200;
        monster.y = 100 + 22;
        player().x = 168;
        player().y = 100;
        // exp 99 makes this kill level the player up, which is checked below as level 1, maxHp 103
        // and exp back at 0.
        player().exp = 99;
        player().hitChance = 100;
        int gold = player().gold;
        for (int shots = 0; GameScreen.activeSprites.contains(monster); shots++) {
            assertTrue("the monster outlived 30 shots", shots < 30);
            player().setDirection(4);
            press('3');
            pause(300);
        }
        waitState(14);
        assertEquals("\u5347\u7ea7\u81f3:1", screen().dialogBox.labels[0]);
        assertEquals(1, player().level);
        assertEquals(103, player().maxHp);
        assertEquals(0, player().exp);
        // The kill must add gold, drop an item into slot 0, or leave the hint text empty.
        assertTrue(player().gold > gold || GameScreen.bagItems[0] >= 0 || screen().hintText.isEmpty());
        waitFor("the death script's new monster", () -> GameScreen.activeSprites.size() == monsters);
        javax.microedition.rms.RecordStore role = javax.microedition.rms.RecordStore.openRecordStore("ROLEace", false);
        java.io.DataInputStream saved = new java.io.DataInputStream(new java.io.ByteArrayInputStream(role.getRecord(1)));
        role.closeRecordStore();
        // After the leading count n is read, the level short sits at offset 4n + 6: with n 3 the
        // skip is 16 bytes and the level is read at offset 18.
        saved.skipBytes(2 + 4 * saved.readShort() - 2 + 4);
        assertEquals("the level-up was saved", 1, saved.readShort());
    }

    @Test
    public void c_monstersTurnChaseAndHit() {
        waitState(11);
        Fighter monster = (Fighter) GameScreen.activeSprites.elementAt(1);
        player().x = 100;
        player().y = 100;
        monster.x = 160;
        monster.y = 122;
        // Given a moving step, the monster must turn towards the player (direction 2), close below
        // x 150, and then hit.
        monster.moveStep = 2;
        waitFor("the monster to turn", () -> monster.direction == 2);
        waitFor("the monster to close in", () -> monster.x < 150);
        int hp = player().hp;
        waitFor("a hit", () -> player().hp < hp);
    }

    @Test
    public void ca_theStrongMonstersSkillHitsFromAfar() {
        Fighter caster = null;
        for (int i = 0; i < GameScreen.activeSprites.size(); i++) {
            Fighter sprite = (Fighter) GameScreen.activeSprites.elementAt(i);
            // Only the type 6 fighter stays visible besides the player. It cannot move, so the
            // drop in hp must come from its skill 50 pixels away.
            if (sprite.type == 6) {
                caster = sprite;
            } else if (sprite != player()) {
                sprite.visible = false;
            }
        }
        caster.moveStep = 0;
        caster.x = 150;
        caster.y = 122;
        player().x = 100;
        player().y = 100;
        player().hp = player().maxHp;
        waitFor("a skill's hit", () -> player().hp < player().maxHp);
    }

    @Test
    public void d_starAndHashUseTheFirstLifeAndManaPotions() {
        player().hp = 10;
        player().mana = 0;
        java.util.Arrays.fill(GameScreen.bagItems, (byte) -1);
        // Slots 3 and 4 hold items 0 and 2. refreshSlots is called so that * and # use them, and
        // each slot ends empty.
        GameScreen.bagItems[3] = 0;
        GameScreen.bagItems[4] = 2;
        call("refreshSlots");
        press('*');
        waitFor("life", () -> player().hp >= 60);
        assertEquals(-1, GameScreen.bagItems[3]);
        press('#');
        waitFor("mana", () -> player().mana >= 40);
        assertEquals(-1, GameScreen.bagItems[4]);
    }

    @Test
    public void e_deathOffersRevivalThatBillingRefuses() {
        for (int paid = 0; paid < 2; paid++) {
            // The first pass refuses billing and the second pays; both times DOWN then FIRE picks
            // the second revival option.
            SmsGateway.paid = paid == 1;
            player().gold = 90;
            player().hp = -1;
            screen().checkGameOver();
            waitState(15);
            press(FIRE);
            waitState(108);
            assertArrayEquals(GameScreen.reviveOptions, screen().reviveMenu.labels);
            press(DOWN, FIRE);
            if (paid == 1) {
                // the stand-in shows no billing screen, so setting the canvas current again hides
                // and shows it, which pauses the game
                waitState(52);
                press(RIGHT_SOFT);
                waitState(11);
                assertEquals(player().maxHp, player().hp);
                assertEquals(90, player().gold);
            } else {
                waitFor("the end script in town", () -> "/1.s".equals(screen().mapScript) && GameScreen.screenState == 11);
                // When billing is refused, the player is sent back to town and loses 30 of the 90
                // gold; when it is paid, hp is full and the gold is untouched.
                assertEquals(60, player().gold);
            }
        }
        SmsGateway.paid = false;
        player().hp = -1;
        screen().checkGameOver();
        waitState(15);
        press(FIRE, FIRE);
        waitFor("the end script", () -> GameScreen.screenState == 13);
    }
}
