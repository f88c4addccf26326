/*
 * With one level unlocked, DOWN in Play menu 2 leaves the cursor on entry 1. Once unlockedLevels
 * is 2, DOWN reaches entry 2, and FIRE there opens level select (state 12).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayMenuTest {
    @Test
    public void cursorSkipsLevelSelectUntilASecondLevelIsUnlocked() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        Midlet.choose(1);
        assertEquals(2, Midlet.num("menuId"));
        assertEquals(1, Midlet.num("menuSelection"));
        Midlet.press(Midlet.DOWN);
        assertEquals(1, Midlet.num("menuSelection"));
        // Backing out to the main menu lets choose(1) reopen the Play menu after the unlock count
        // changes.
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.set("GameView", "unlockedLevels", 2);
        Midlet.choose(1);
        Midlet.press(Midlet.DOWN);
        assertEquals(2, Midlet.num("menuSelection"));
        Midlet.press(Midlet.FIRE);
        assertEquals(12, Midlet.num("gameState"));
    }
}
