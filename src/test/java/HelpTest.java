/*
 * Walks the help menu under main entry 4. Entry 1 shows move demos in state 8, where task 0 is an
 * animated actor that moves right. Entry 2 opens the same screen at page 7, whose demo needs
 * abilityFlags bit 256. Entry 3 pages the instructions in state 9. The left soft key returns from
 * each screen to menu 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
    @Test
    public void movesDemosBonusPagesAndInstructionsPageAndReturn() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        Midlet.choose(4);
        assertEquals(4, Midlet.num("menuId"));
        Midlet.choose(1);
        assertEquals(8, Midlet.num("gameState"));
        assertEquals(0, Midlet.num("menuIndex"));
        Object walker = Midlet.task(0);
        assertEquals(4, Midlet.num(walker, "animation"));
        int x = Midlet.num(walker, "posX");
        Midlet.frames(12);
        assertTrue(Midlet.num(walker, "posX") > x);
        Midlet.press(Midlet.RIGHT);
        assertEquals(1, Midlet.num("menuIndex"));
        assertEquals(6, Midlet.num(Midlet.task(0), "animation"));
        // From page 1, two LEFT presses wrap past page 0 to page 6.
        Midlet.press(Midlet.LEFT);
        Midlet.press(Midlet.LEFT);
        assertEquals(6, Midlet.num("menuIndex"));
        Midlet.press(Midlet.LEFT_SOFT);
        assertEquals(4, Midlet.num("menuId"));
        // Leaving the demo screen clears inTask.
        assertEquals(0, Midlet.num("inTask"));

        // Entry 2 starts at page 7, and without bit 256 of abilityFlags demoUnlocked stays 0.
        Midlet.choose(2);
        assertEquals(7, Midlet.num("menuIndex"));
        Midlet.frames(2);
        assertEquals(0, Midlet.num("demoUnlocked"));
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.set("GameActor", "abilityFlags", 256);
        Midlet.choose(2);
        Midlet.frames(2);
        assertEquals(1, Midlet.num("demoUnlocked"));
        // Once bit 256 is set, the unlocked demo's actor plays animation 59.
        assertEquals(59, Midlet.num(Midlet.task(0), "animation"));
        Midlet.press(Midlet.LEFT_SOFT);

        Midlet.choose(3);
        assertEquals(9, Midlet.num("gameState"));
        // The instructions have three pages, so the third RIGHT press wraps from 2 back to 0.
        for (int page : new int[] {1, 2, 0}) {
            Midlet.press(Midlet.RIGHT);
            assertEquals(page, Midlet.num("menuIndex"));
        }
        Midlet.press(Midlet.LEFT_SOFT);
        assertEquals(6, Midlet.num("gameState"));
        assertEquals(4, Midlet.num("menuId"));
        assertNull(Midlet.error());
    }
}
