/*
 * Plays level 1 until its first enemy, which starts with 40 health, reaches state 3 and wounds the
 * player. The test then taps FIRE until the player gets flag 0x80000 and keeps striking until one
 * kill is counted.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 1 starts with an enemy of kind 1 a few tiles ahead. */
public class FightTest {
    @Test
    public void anEnemyInReachFightsHurtsThePlayerAndIsKilled() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        Midlet.newGame(1);
        Object enemy = ((Object[]) Midlet.get("GameView", "enemies"))[0];
        assertEquals(40, Midlet.num(enemy, "health"));
        assertTrue(Midlet.waitFor(() -> Midlet.num(enemy, "state") == 3, 10000)); // it comes to fight
        assertTrue(Midlet.waitFor(() -> Midlet.player("health") < 100, 20000));  // and hits
        // Each of at most ten tries first waits for the player to stand with input unlocked, then
        // taps FIRE for one frame.
        for (int i = 0; i < 10 && (Midlet.player("flags") & 0x80000) == 0; i++) {
            Midlet.idle();
            Midlet.hold(Midlet.FIRE, 1);
        }
        assertEquals(0x80000, Midlet.player("flags") & 0x80000);              // fighting
        // Strikes with at most 40 one-frame FIRE taps, stopping as soon as kills becomes 1.
        for (int i = 0; i < 40 && Midlet.num("kills") == 0; i++) {
            Midlet.hold(Midlet.FIRE, 1);
        }
        assertEquals(1, Midlet.num("kills"));
        assertEquals(1, Midlet.num("enemyCount"));
        assertNull(Midlet.error());
    }
}
