/*
 * Answers yes at the sound prompt, then in options menu 3 toggles music off, vibration off, hints
 * off and music back on. It checks that turning music off sets playingSound to -1. After a restart
 * the three settings come back as left, and answering no at the prompt turns music off again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundPromptAndToggledOptionsComeBackOnTheNextStart() throws Exception {
        Midlet.start();
        Midlet.toMainMenu(true);
        assertEquals(1, Midlet.num("musicOn"));
        assertEquals(0, Midlet.num("playingSound"));
        // With sound chosen, slot 0 of players is filled.
        assertNotNull(((Object[]) Midlet.get("GameView", "players"))[0]);
        Midlet.choose(2);
        assertEquals(3, Midlet.num("menuId"));
        Midlet.choose(1);
        assertEquals(0, Midlet.num("musicOn"));
        assertEquals(-1, Midlet.num("playingSound"));
        Midlet.choose(2);
        assertEquals(0, Midlet.num("vibrate"));
        Midlet.choose(3);
        assertEquals(0, Midlet.num("showHints"));
        Midlet.choose(1);
        assertEquals(1, Midlet.num("musicOn"));
        assertNull(Midlet.error());

        Midlet.restart();
        Midlet.waitFor(() -> Midlet.num("gameState") == 24, 30000);
        assertEquals(1, Midlet.num("musicOn"));
        assertEquals(0, Midlet.num("vibrate"));
        assertEquals(0, Midlet.num("showHints"));
        // DOWN then FIRE is the no answer, as in Midlet.toMainMenu(false).
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        assertEquals(0, Midlet.num("musicOn"));
    }
}
