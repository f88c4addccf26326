/*
 * Pauses and resumes the MIDlet through the emulator's own host calls. It checks that hidden
 * follows them and that stateStep stands still for five frames while paused, then moves again.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void drawingStopsWhileTheHostPausesAndComesBack() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        // Midlet.start returns the MIDlet already running, without starting a new one.
        MIDletBridge.getMIDletAccess(Midlet.start()).pauseApp();
        assertEquals(1, Midlet.num("hidden"));
        int step = Midlet.num("stateStep");
        Midlet.frames(5);
        assertEquals(step, Midlet.num("stateStep"));
        MIDletBridge.getMIDletAccess(Midlet.start()).startApp();
        assertEquals(0, Midlet.num("hidden"));
        Midlet.frames(5);
        assertTrue(Midlet.num("stateStep") > step);
        assertNull(Midlet.error());
    }
}
