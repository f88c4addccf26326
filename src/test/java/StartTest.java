import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void constructsTheMidletAndStartsTheGameThread() throws Exception {
        assertNotNull(Midlet.start());
        assertNotNull(Midlet.get("cMIDlet", "midlet"));
        assertNotNull(Midlet.get("GameView", "instance"));
    }
}
