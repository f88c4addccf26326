/*
 * Follows Play then New game: loading level 0 in state 15, two briefing pages in state 23, then
 * play in state 16. During play both HUD bars are drawn at their full value, 92, and all three
 * slot icons are 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLoadsShowsTheBriefingAndPlaysWithTheHud() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        Midlet.choose(1);
        Midlet.choose(1);
        assertEquals(15, Midlet.num("gameState"));
        // This is the same stateStep wait that Midlet.newGame uses before pressing FIRE during
        // loading.
        assertTrue(Midlet.waitFor(() -> Midlet.num("stateStep") > 2, 5000));
        assertEquals(0, Midlet.num("loadedLevel"));
        Midlet.press(Midlet.FIRE);
        assertEquals(23, Midlet.num("gameState"));
        assertEquals(0, Midlet.num("briefingPage"));
        Midlet.press(Midlet.FIRE);
        assertEquals(1, Midlet.num("briefingPage"));
        Midlet.press(Midlet.FIRE);
        assertEquals(16, Midlet.num("gameState"));
        Midlet.frames(3);
        assertEquals(92, Midlet.num("lastBarA"));   // health bar, full
        assertEquals(92, Midlet.num("lastBarB"));   // energy bar, full
        assertArrayEquals(new int[] {0, 0, 0}, (int[]) Midlet.get("GameView", "slotIcons"));
        assertNull(Midlet.error());
    }
}
