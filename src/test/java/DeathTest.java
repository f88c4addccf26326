/*
 * Kills the player on level 2 twice. The right soft key on the game-over screen retries with one
 * death counted, full health and the player back at column 4. The left soft key quits to main menu
 * 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 2 has spikes at column 10 that hurt 20 each time they come out. */
public class DeathTest {
    /**
     * With health set to 20, one spike hit is enough. The helper waits up to 8 s for gameOverState
     * 1, then expects player state 9.
     */
    static void dieOnTheSpikes() throws Exception {
        Midlet.setNum(Midlet.get("GameView", "player"), "health", 20);
        Midlet.walkTo(10);
        assertTrue(Midlet.waitFor(() -> Midlet.num("gameOverState") == 1, 8000));
        assertEquals(9, Midlet.player("state"));
    }

    @Test
    public void gameOverRetriesFromTheCheckpointCountingDeathsOrQuits() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        Midlet.newGame(2);
        dieOnTheSpikes();
        Midlet.press(Midlet.RIGHT_SOFT);            // retry
        assertEquals(1, Midlet.num("deaths"));
        assertEquals(0, Midlet.num("gameOverState"));
        assertEquals(100, Midlet.player("health"));
        assertEquals(4, Midlet.column());
        dieOnTheSpikes();
        Midlet.press(Midlet.LEFT_SOFT);             // quit
        assertTrue(Midlet.waitFor(() -> Midlet.num("gameState") == 6 && Midlet.num("menuId") == 1, 5000));
        assertNull(Midlet.error());
    }
}
