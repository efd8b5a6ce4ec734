/*
 * Runs the score screen against a local GameCentre on port 18765, reached through the gamecenter
 * system property. The tests share one game and the server's submissions in name order; the last
 * one parses a reply written straight into scoreDownload, so it uses no network.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The score screen, the upload to the game centre stand-in, the rankings and the failure screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreBoardTest extends GameHarness {

    static GameCentre centre;

    @BeforeClass
    public static void startGame() throws Exception {
        centre = new GameCentre().start(18765);
        System.setProperty("gamecenter", "127.0.0.1:18765");
        start();
        enterNewGame("sam");
        press(RIGHT_SOFT);
        waitState(11);
        GameScreen.player.exp = 42;
        GameScreen.player.gold = 300;
        press(RIGHT_SOFT, '0');
        waitState(40);
    }

    @AfterClass
    public static void stopCentre() {
        centre.stop();
    }

    @Test
    public void a_theScoreScreenShowsExperienceLevelAndGold() {
        assertArrayEquals(new int[] {42, 0, 300}, GameScreen.counters);
    }

    @Test
    public void b_uploadShowsThreeRankingsWithThePlayersPlace() {
        // The seeded entry 100,3,50, named null, beats the player's 42 and 0 in the first two
        // tables and loses to 300 gold in the third, giving places 2, 2 and 1; page 2 then lists
        // 300 and 50 with a blank third row.
        centre.answer("val1=100&val2=3&val3=50");
        press(FIRE);
        waitState(44);
        assertArrayEquals(GameScreen.statNames, screen().rankingMenu.labels);
        screen().rankingMenu.focusIndex = 2;
        press(FIRE);
        waitState(51);
        assertEquals(2, GameScreen.currentPage);
        assertArrayEquals(new String[] {"2", "2", "1"}, screen().playerRanks);
        assertArrayEquals(new String[] {"***", "***", "***"}, java.util.Arrays.copyOf(screen().nameRows[2], 3));
        assertArrayEquals(new String[] {"300", "50", "0"}, java.util.Arrays.copyOf(screen().scoreRows[2], 3));
        press(RIGHT_SOFT);
        waitState(44);
        press(RIGHT_SOFT);
        waitState(16);
    }

    @Test
    public void c_withoutTheGameCentreTheFailureScreenShows() {
        // With the server stopped the upload fails, showing state 46 until the right soft key
        // returns to the score screen.
        centre.stop();
        press('0');
        waitState(40);
        press(FIRE);
        waitState(46);
        press(RIGHT_SOFT);
        waitState(40);
    }

    @Test
    public void d_repliesKeepBlanksHideNullNamesAndCutLongTables() throws Exception {
        StringBuilder eleven = new StringBuilder("11");
        for (int i = 0; i < 11; i++) {
            eleven.append(",p").append(i).append(',').append(100 - i);
        }
        // Three tables then the places: a null name shows as ***, rows past a table's count stay
        // *** with score 0, the eleven-entry table keeps p9 in its tenth row, and a count of 0
        // leaves every row blank.
        GameScreen.scoreDownload.data = ("1;2,null,9,bo,8;" + eleven + ";0;4,1,7;").getBytes();
        screen().onDownloadStatus(1);
        assertEquals("***", screen().nameRows[0][0]);
        assertEquals("bo", screen().nameRows[0][1]);
        assertEquals("***", screen().nameRows[0][2]);
        assertEquals("0", screen().scoreRows[0][2]);
        assertEquals("p9", screen().nameRows[1][9]);
        assertEquals("***", screen().nameRows[2][0]);
        assertArrayEquals(new String[] {"4", "1", "7"}, screen().playerRanks);
    }
}
