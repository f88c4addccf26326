/*
 * Starts a game on level 2 and walks the player column by column over its actors. On the way it
 * checks damage, refills, the bottom hint, the crusher's state changes and its push-back, using
 * reflection helpers to read actor fields. A single test runs the steps in order, and each step
 * depends on where the previous one left the player.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 2: pickup (col 2), sign (col 6), spike trap (col 10), trigger (col 16), crusher (col 21). */
public class TrapsTest {
    /**
     * Searches only the first actorCount entries of GameView's actors array and returns the first
     * one whose type matches, or null when none does.
     */
    static Object trap(int type) throws Exception {
        Object[] actors = (Object[]) Midlet.get("GameView", "actors");
        for (int i = 0; i < Midlet.num("actorCount"); i++) {
            if (Midlet.num(actors[i], "type") == type) {
                return actors[i];
            }
        }
        return null;
    }

    @Test
    public void spikesHurtASignHintsATriggerRaisesTheCrusherWhichPushesAndAPickupRefills() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        Midlet.newGame(2);
        Object spikes = trap(6);
        Object crusher = trap(131080);
        Midlet.walkTo(6);
        assertEquals(0, Midlet.num("bottomHintId"));

        Midlet.walkTo(10);                                             // onto the spikes
        assertTrue(Midlet.waitFor(() -> Midlet.player("health") == 80, 5000));
        int[] energy = (int[]) Midlet.field(Midlet.get("GameView", "player"), "stateData");
        // The pickup assertions below rely on the player keeping this same array, since energy is
        // read again after the walk without being fetched anew.
        energy[5] = 0;
        Midlet.walkTo(2);                                              // back to the pickup
        assertEquals(100, Midlet.player("health"));
        assertEquals(100, energy[5]);
        Midlet.walkTo(8);
        // The result of this wait is not asserted, so the test goes on after 5 seconds whether or
        // not the spikes reach state 1.
        Midlet.waitFor(() -> Midlet.num(spikes, "state") == 1, 5000);    // just in
        Midlet.walkTo(13);
        assertEquals(-1, Midlet.num("bottomHintId"));

        assertEquals(0, Midlet.num(crusher, "state"));
        Midlet.walkTo(16);
        assertTrue(Midlet.waitFor(() -> Midlet.num(crusher, "state") == 2, 3000));
        Midlet.walkTo(19);
        assertTrue(Midlet.waitFor(() -> Midlet.num(crusher, "state") == 0, 5000));
        Midlet.hold(Midlet.RIGHT, 1);                                  // a step into the crusher
        assertEquals(2, Midlet.player("state"));
        Midlet.idle();
        assertEquals(19, Midlet.column());                             // pushed back

        // Health is still at the refilled 100, so neither the crusher push nor the later walking
        // took any.
        assertEquals(100, Midlet.player("health"));
        assertNull(Midlet.error());
    }
}
