/*
 * With three levels unlocked, opens level select through Play entry 2 (state 12). DOWN and UP move
 * through levels 0 to 2 and wrap both ways, and FIRE starts loading the chosen level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelSelectTest {
    @Test
    public void levelSelectStartsAnyUnlockedLevel() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        Midlet.set("GameView", "unlockedLevels", 3);
        Midlet.choose(1);
        Midlet.choose(2);
        assertEquals(12, Midlet.num("gameState"));
        assertEquals(0, Midlet.num("level"));
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.DOWN);
        assertEquals(2, Midlet.num("level"));
        Midlet.press(Midlet.DOWN);                  // levels 3..6 are locked: back to the first
        assertEquals(0, Midlet.num("level"));
        // UP from level 0 wraps to 2, the last unlocked level, not to 6.
        Midlet.press(Midlet.UP);
        assertEquals(2, Midlet.num("level"));
        Midlet.press(Midlet.FIRE);
        assertEquals(15, Midlet.num("gameState"));
        // loadedLevel changes only some time after state 15 begins, hence the wait.
        assertTrue(Midlet.waitFor(() -> Midlet.num("loadedLevel") == 2, 5000));
        assertNull(Midlet.error());
    }
}
