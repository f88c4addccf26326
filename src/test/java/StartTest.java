/*
 * Runs the start-up sequence and polls gameState and menuIndex every 5 ms for up to 30 seconds,
 * until gameState reaches 24. It records the order of state/menu pairs and the highest
 * loadProgress, then checks both, then checks the menu reached before and after toMainMenu.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void showsTitleSplashLoadingSoundPromptPressStartAndMainMenu() throws Exception {
        Midlet.start();
        List<String> seen = new ArrayList<>();
        int maxProgress = 0;
        long end = System.currentTimeMillis() + 30000;
        // A timeout only ends the loop and does not fail the test by itself, so the assertions
        // below report the recorded path.
        while (Midlet.num("gameState") != 24 && System.currentTimeMillis() < end) {
            String step = Midlet.num("gameState") + "/" + Midlet.num("menuIndex");
            // A pair is added only when it differs from the last one, so polls of 1/0, 1/0, 2/0
            // are kept as [1/0, 2/0].
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(step)) {
                seen.add(step);
            }
            maxProgress = Math.max(maxProgress, Midlet.num("loadProgress"));
            Thread.sleep(5);
        }
        assertTrue(seen.toString(), seen.contains("1/0"));
        assertTrue(seen.toString(), seen.contains("2/0"));
        assertTrue(seen.toString(), seen.contains("2/1"));
        assertEquals(34, maxProgress);
        assertEquals(8, Midlet.num("menuId"));
        Midlet.toMainMenu(false);
        assertEquals(1, Midlet.num("menuId"));
        assertNull(Midlet.error());
    }
}
