/*
 * Clears level 0 by placing the player near its exit switch and walking in, then pages through the
 * ending in state 18 to the results in state 19. It checks the record flag, the stored score and
 * the new unlock count. A first clear shows a page in state 8 before level 1 loads, while a second
 * clear of the same level goes straight to loading. A restart then shows that the unlock bit and
 * the score were kept.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FinishTest {
    /** Puts the player past the level's obstacles and walks into the exit switch. */
    static void reachTheExit(int level, int from, int exit) throws Exception {
        Midlet.newGame(level);
        // Positions use 12 fraction bits, so from << 12 is the left edge of that tile column; for
        // example 41 << 12 = 167936.
        Midlet.setNum(Midlet.get("GameView", "player"), "posX", from << 12);
        Midlet.walkTo(exit);
        assertTrue(Midlet.waitFor(() -> Midlet.num("gameState") == 18, 5000));
    }

    /**
     * Expects endingPage to count from 0 to pages - 1, one FIRE per page, and the last press to
     * land in state 19.
     */
    static void readTheEnding(int pages) throws Exception {
        for (int page = 0; page < pages; page++) {
            assertEquals(18, Midlet.num("gameState"));
            assertEquals(page, Midlet.num("endingPage"));
            Midlet.press(Midlet.FIRE);
        }
        assertEquals(19, Midlet.num("gameState"));
    }

    @Test
    public void clearingALevelShowsEndingResultsRecordAndBonusPageThenTheNextLevel() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        reachTheExit(0, 41, 44);
        // Bit 32 of abilityFlags is already set when the exit is reached, before any ending page
        // is read.
        assertEquals(32, (Integer) Midlet.get("GameActor", "abilityFlags") & 32);
        readTheEnding(3);
        assertEquals(1, Midlet.num("newRecord"));
        int score = Midlet.num("levelScore");
        assertEquals(score, ((int[]) Midlet.get("GameView", "levelScores"))[0]);
        assertEquals(2, Midlet.num("unlockedLevels"));
        Midlet.press(Midlet.FIRE);                     // first clear: the bonus page
        assertEquals(8, Midlet.num("gameState"));
        assertEquals(9, Midlet.num("menuMin"));
        assertEquals(9, Midlet.num("menuMax"));
        assertEquals(32, Midlet.num("unlockBits"));
        Midlet.press(Midlet.RIGHT_SOFT);               // then the next level
        assertEquals(15, Midlet.num("gameState"));
        assertEquals(1, Midlet.num("level"));

        // Repeats the loading steps of Midlet.newGame. The right soft key then opens the pause
        // menu, whose entry 5 quits.
        Midlet.waitFor(() -> Midlet.num("stateStep") > 2, 5000);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor(() -> Midlet.num("gameState") == 16, 5000);
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.choose(5);                              // quit, and clear level 0 again
        Midlet.waitFor(() -> Midlet.num("gameState") == 6 && Midlet.num("menuId") == 1, 5000);
        reachTheExit(0, 41, 44);
        readTheEnding(3);
        Midlet.press(Midlet.FIRE);                     // a later clear goes straight on
        assertEquals(15, Midlet.num("gameState"));
        assertEquals(1, Midlet.num("level"));

        Midlet.restart();                              // the cleared level and the record were saved
        Midlet.toMainMenu(false);
        assertEquals(32, (Integer) Midlet.get("GameActor", "abilityFlags") & 32);
        // The second clear may have stored a higher score than the first, hence >= rather than
        // equality.
        assertTrue(((int[]) Midlet.get("GameView", "levelScores"))[0] >= score);
        assertNull(Midlet.error());
    }
}
