/*
 * Checks that exit menu 6 opens on selection 2 and that FIRE there returns to main menu 1. UP then
 * FIRE sets state 0 and the MIDlet is destroyed, and a hint setting changed beforehand is still
 * off after a restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksFirstThenEndsTheLoopSavesAndDestroysTheMidlet() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        Midlet.choose(6);
        assertEquals(6, Midlet.num("menuId"));
        assertEquals(2, Midlet.num("menuSelection"));
        Midlet.press(Midlet.FIRE);
        assertEquals(1, Midlet.num("menuId"));
        assertEquals(6, Midlet.num("gameState"));

        // Hints are turned off first so that the restart below can show the setting was written
        // out on exit.
        Midlet.set("GameView", "showHints", false);
        Midlet.choose(6);
        Midlet.press(Midlet.UP);
        Midlet.press(Midlet.FIRE);
        assertEquals(0, Midlet.num("gameState"));
        assertTrue(Midlet.waitFor(Midlet::destroyed, 5000));

        Midlet.restart();
        Midlet.waitFor(() -> Midlet.num("gameState") == 24, 30000);
        assertEquals(0, Midlet.num("showHints"));
    }
}
