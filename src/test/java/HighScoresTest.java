/*
 * Writes seven level scores, saves them with syncSettings and restarts to check they load back
 * unchanged. It then opens the high score screen (main entry 3, state 7) and leaves it with the
 * left soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HighScoresTest {
    @Test
    public void showsEachLevelsBestScoreFromTheRecordStore() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        int[] scores = {100, 200, 3000, 0, 5000, 6000, 9999};
        Midlet.set("GameView", "levelScores", scores.clone());
        // syncSettings is static, hence the null target. A copy of the scores was stored so the
        // original array can serve as the expected value.
        Midlet.call("GameView", "syncSettings", null, true);
        Midlet.restart();
        Midlet.toMainMenu(false);
        assertArrayEquals(scores, (int[]) Midlet.get("GameView", "levelScores"));
        Midlet.choose(3);
        assertEquals(7, Midlet.num("gameState"));
        Midlet.frames(3);
        assertEquals(0, Midlet.num("redrawFlags"));
        Midlet.press(Midlet.LEFT_SOFT);
        assertEquals(6, Midlet.num("gameState"));
        assertEquals(1, Midlet.num("menuId"));
        assertNull(Midlet.error());
    }
}
