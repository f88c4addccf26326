/*
 * Runs level 1 and uses the pause menu, opened with the right soft key (state 17, menu 5). It
 * resumes play, visits options and instructions and returns from each, restarts the level,
 * declines the exit confirmation, then quits to main menu 1. It also checks that hiding and
 * showing the canvas during play leaves the game paused.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayPauseTest {
    @Test
    public void pauseMenuResumesOpensOptionsAndInstructionsRestartsQuitsAndAsksBeforeExit() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        Midlet.newGame(1);
        Midlet.press(Midlet.RIGHT_SOFT);
        assertEquals(17, Midlet.num("gameState"));
        assertEquals(5, Midlet.num("menuId"));
        Midlet.choose(1);                           // resume
        assertEquals(16, Midlet.num("gameState"));

        // Calling hideNotify during play opens the pause menu, and the showNotify that follows
        // does not resume play.
        Midlet.call("GameView", "hideNotify", Midlet.get("GameView", "instance"));
        Midlet.call("GameView", "showNotify", Midlet.get("GameView", "instance"));
        assertEquals(17, Midlet.num("gameState"));
        Midlet.choose(2);                           // options
        assertEquals(3, Midlet.num("menuId"));
        Midlet.press(Midlet.LEFT_SOFT);
        assertEquals(5, Midlet.num("menuId"));
        Midlet.choose(3);                           // instructions
        assertEquals(9, Midlet.num("gameState"));
        Midlet.press(Midlet.LEFT_SOFT);
        assertEquals(17, Midlet.num("gameState"));

        Midlet.choose(1);                           // resume
        assertEquals(16, Midlet.num("gameState"));
        // Walking first to column 6 lets the restart below show that the player is put back at
        // column 4.
        Midlet.walkTo(6);
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.choose(4);                           // restart level
        assertEquals(16, Midlet.num("gameState"));
        // Waits for the player to stand with input unlocked before the column is read.
        Midlet.idle();
        assertEquals(4, Midlet.column());

        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.choose(6);                           // exit asks first
        assertEquals(6, Midlet.num("menuId"));
        // FIRE on the confirmation's starting selection answers no and returns to pause menu 5,
        // unlike ExitTest's main-menu case, which returns to menu 1.
        Midlet.press(Midlet.FIRE);                  // no
        assertEquals(5, Midlet.num("menuId"));
        Midlet.choose(5);                           // quit to the main menu
        assertTrue(Midlet.waitFor(() -> Midlet.num("gameState") == 6 && Midlet.num("menuId") == 1, 5000));
        assertNull(Midlet.error());
    }
}
