/*
 * Unlocks a move the way a cleared level 0 does, by setting bit 0x20 of GameActor.abilityFlags,
 * then performs that move in level 0. It drives GameView's key handlers directly so that press and
 * release can be timed against the player's state. It checks that one bonus is counted and hint 4
 * is selected.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BonusMoveTest {
    @Test
    public void aMoveThatAClearedLevelUnlocksAwardsABonusWithItsHint() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        Midlet.newGame(0);
        Midlet.set("GameActor", "abilityFlags", 0x20); // as after level 0
        Midlet.press(Midlet.FIRE);                     // into a fight stance
        assertEquals(0x80000, Midlet.player("flags") & 0x80000);
        Midlet.waitFor(() -> Midlet.player("animation") == 49, 3000);
        Object view = Midlet.get("GameView", "instance");
        // Unlike Midlet.press, which holds a key for three frames, these calls let the test
        // release DOWN as soon as state 40 shows, then strike with FIRE held for only two frames.
        Midlet.call("GameView", "keyPressed", view, Midlet.DOWN);     // duck
        assertTrue(Midlet.waitFor(() -> Midlet.player("state") == 40, 2000));
        Midlet.call("GameView", "keyReleased", view, Midlet.DOWN);
        Midlet.call("GameView", "keyPressed", view, Midlet.FIRE);     // and strike at once: move 61
        Midlet.frames(2);
        Midlet.call("GameView", "keyReleased", view, Midlet.FIRE);
        assertTrue(Midlet.waitFor(() -> Midlet.player("animation") == 61, 2000));
        assertEquals(1, Midlet.num("bonuses"));
        assertEquals(4, Midlet.num("hintId"));          // text 46 + 4 at the top
        assertNull(Midlet.error());
    }
}
