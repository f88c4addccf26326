import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Level 5: the switch at column 6 starts script 0, in which the hero walks to column 8. Level 1:
 * the exit switch at column 36 starts the final scene.
 */
public class SceneTest {
    /** Walks up to a switch and into it. */
    static void startScene(int column) throws Exception {
        Midlet.walkTo(column - 1);
        Midlet.hold(Midlet.RIGHT, 1);
        assertTrue(Midlet.waitFor(() -> Midlet.num("inTask") == 1, 3000));
        assertTrue(Midlet.waitFor(() -> Midlet.task(0) != null, 3000));
    }

    @Test
    public void aSwitchStartsAScriptedSceneThatEndsOrIsSkippedBackToThePlayer() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        Midlet.set("GameView", "unlockedLevels", 7);
        Midlet.newGame(5);
        startScene(6);
        assertEquals(0, Midlet.num("scriptCameraX"));
        assertEquals(-(50 * 8 / 5 << 8), Midlet.num("scriptCameraY"));
        Midlet.frames(2);
        assertEquals(0, Midlet.num(Midlet.get("GameView", "camera"), "posX")); // the view is the script's camera
        assertTrue(Midlet.waitFor(() -> Midlet.num("taskHintId") == 1, 5000));
        assertTrue(Midlet.waitFor(() -> Midlet.num("inTask") == 0, 8000));
        assertEquals(8, Midlet.column());           // where the task actor stopped
        assertEquals(13, Midlet.row());
        Midlet.hold(Midlet.RIGHT, 1);               // the player moves again
        Midlet.idle();
        assertEquals(9, Midlet.column());

        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.choose(4);                           // restart: the switch is back
        Midlet.idle();
        startScene(6);
        Midlet.press(Midlet.RIGHT_SOFT);            // skip
        assertEquals(0, Midlet.num("inTask"));
        assertEquals(16, Midlet.num("gameState"));

        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.choose(5);                           // quit, and play level 1 up to its exit
        Midlet.waitFor(() -> Midlet.num("gameState") == 6 && Midlet.num("menuId") == 1, 5000);
        Midlet.newGame(1);
        Midlet.setNum(Midlet.get("GameView", "player"), "posX", 33 << 12);
        startScene(36);
        Midlet.press(Midlet.RIGHT_SOFT);            // skipping the final scene completes the level
        assertEquals(0, Midlet.num("inTask"));
        assertEquals(18, Midlet.num("gameState"));
        assertEquals(1, (Integer) Midlet.get("GameActor", "abilityFlags") & 1);
        assertNull(Midlet.error());
    }
}
