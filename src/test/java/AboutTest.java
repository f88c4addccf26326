/*
 * Starts the emulated MIDlet and checks the jar's declared version. It then opens main-menu entry
 * 5, pages right through its screens and checks that one press past the last page returns to main
 * menu 1.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class AboutTest {
    @Test
    public void pagesThroughAboutWithTheJarsVersionFirst() throws Exception {
        MIDlet midlet = Midlet.start();
        Midlet.toMainMenu(false);
        assertEquals("1.0.0", midlet.getAppProperty("MIDlet-Version"));
        Midlet.choose(5);
        assertEquals(10, Midlet.num("gameState"));
        assertEquals(0, Midlet.num("menuIndex"));
        // Five presses step menuIndex from 0 to 5, so the screen has six pages, and the next press
        // leaves state 10.
        for (int page = 1; page <= 5; page++) {
            Midlet.press(Midlet.RIGHT);
            assertEquals(page, Midlet.num("menuIndex"));
        }
        Midlet.press(Midlet.RIGHT);
        assertEquals(6, Midlet.num("gameState"));
        assertEquals(1, Midlet.num("menuId"));
        assertNull(Midlet.error());
    }
}
