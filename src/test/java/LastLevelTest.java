/*
 * With all seven levels unlocked, clears level 6 by walking from column 33 to its exit at 36 and
 * reads the ending. The next FIRE shows state 21 instead of loading a level, and one more returns
 * to main menu 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LastLevelTest {
    @Test
    public void clearingTheLastLevelShowsTheCompletionMessageAndReturnsToTheMainMenu() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        Midlet.set("GameView", "unlockedLevels", 7);
        FinishTest.reachTheExit(6, 33, 36);
        FinishTest.readTheEnding(3);
        Midlet.press(Midlet.FIRE);
        assertEquals(21, Midlet.num("gameState"));     // the completion message box
        Midlet.press(Midlet.FIRE);
        assertEquals(6, Midlet.num("gameState"));
        assertEquals(1, Midlet.num("menuId"));
        assertNull(Midlet.error());
    }
}
