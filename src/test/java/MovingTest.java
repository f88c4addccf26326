import static org.junit.Assert.*;

import org.junit.Test;

/** Level 0 holds a step, a wall with a ledge, an edge, a rope and a deep pit, in that order. */
public class MovingTest {
    @Test
    public void walksRunsTurnsCrouchesHopsClimbsDropsGrabsARopeAndFalls() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(false);
        Midlet.newGame(0);
        assertEquals(4, Midlet.column());
        Midlet.hold(Midlet.RIGHT, 2);
        Midlet.idle();
        assertEquals(5, Midlet.column());
        Midlet.hold(Midlet.RIGHT, 20);
        Midlet.idle();
        assertEquals(9, Midlet.column());           // ran up to the step
        Midlet.hold(Midlet.LEFT, 1);
        Midlet.idle();
        assertEquals(1, Midlet.player("flags") & 1); // turned round in place
        Midlet.hold(Midlet.LEFT, 20);
        Midlet.idle();
        assertTrue(Midlet.column() < 9);
        Midlet.walkTo(9);
        Midlet.press(Midlet.DOWN);
        assertEquals(0x20000, Midlet.player("flags") & 0x20000);
        Midlet.press(Midlet.UP);
        Midlet.idle();
        assertEquals(0, Midlet.player("flags") & 0x20000);

        Midlet.press(Midlet.UP);                    // hop up the step
        Midlet.idle();
        assertEquals(8, Midlet.row());
        assertEquals(11, Midlet.column());
        Midlet.walkTo(13);
        Midlet.press(Midlet.UP);                    // jump to the ledge of the wall
        assertTrue(Midlet.waitFor(() -> Midlet.player("state") == 10, 3000));
        Midlet.press(Midlet.UP);                    // and climb up
        Midlet.idle();
        assertEquals(4, Midlet.row());
        assertEquals(15, Midlet.column());

        Midlet.walkTo(17);
        Midlet.hold(Midlet.LEFT, 1);
        Midlet.idle();
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.DOWN);                  // lower yourself over the edge behind
        assertTrue(Midlet.waitFor(() -> Midlet.player("state") == 10, 3000));
        assertEquals(19, Midlet.column());
        short[] map = (short[]) Midlet.get("GameView", "mapTiles");
        int cell = 17 + 2 * Midlet.num("mapWidth");
        short air = map[cell];
        map[cell] = map[0];                         // a low ceiling over the top of the wall
        Midlet.press(Midlet.UP);                    // climbing up toward lower x lands crouched under it
        Midlet.idle();
        assertEquals(4, Midlet.row());
        assertEquals(0x20000, Midlet.player("flags") & 0x20000);
        map[cell] = air;
        Midlet.press(Midlet.UP);
        Midlet.idle();
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.DOWN);                  // and over the edge again
        assertTrue(Midlet.waitFor(() -> Midlet.player("state") == 10, 3000));
        Midlet.press(Midlet.DOWN);                  // let go
        Midlet.idle();
        assertEquals(9, Midlet.row());
        assertEquals(100, Midlet.player("health"));

        Midlet.walkTo(22);
        Midlet.press(Midlet.UP);                    // jump onto the rope
        assertTrue(Midlet.waitFor(() -> (Midlet.player("flags") & 0x40000) != 0, 3000));
        int y = Midlet.player("posY");
        Midlet.press(Midlet.UP);
        Midlet.frames(6);
        assertTrue(Midlet.player("posY") < y);
        for (int i = 0; i < 10 && (Midlet.player("flags") & 0x40000) != 0; i++) {
            Midlet.press(Midlet.DOWN);
        }
        Midlet.idle();
        assertEquals(0, Midlet.player("flags") & 0x40000);

        Midlet.walkTo(32);
        Midlet.hold(Midlet.RIGHT, 1);               // over the edge of the pit: a nine tile fall
        assertTrue(Midlet.waitFor(() -> Midlet.row() == 18 && Midlet.player("state") == 1, 5000));
        assertEquals(100 - (8 - 5) * 16, Midlet.player("health")); // eight whole tiles below the stumble
        assertNull(Midlet.error());
    }
}
