import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet jar in MicroEmulator without a window and reaches the running game by
 * reflection through the MIDlet's own class loader (the classes on the test class path are other
 * copies).
 */
public class Midlet {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static MIDlet midlet;

    public static synchronized MIDlet start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {System.getProperty("midlet.jar", "target/cmidlet-1.0.0.jar")});
            long end = System.currentTimeMillis() + 20000;
            while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        return midlet;
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, start().getClass().getClassLoader());
    }

    public static Object get(String cls, String field) throws Exception {
        return field(cls, field).get(null);
    }

    public static int num(String field) throws Exception {
        Object v = get("GameView", field);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** A field of an object of the game's classes, such as an actor's animation. */
    public static int num(Object target, String field) throws Exception {
        return ((Number) field(target, field)).intValue();
    }

    public static Object field(Object target, String field) throws Exception {
        return declared(target, field).get(target);
    }

    public static void setNum(Object target, String field, int value) throws Exception {
        declared(target, field).set(target, value);
    }

    private static Field declared(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object task(int slot) throws Exception {
        Object[] tasks = (Object[]) get("GameView", "taskArray");
        return tasks == null ? null : tasks[slot];
    }

    public static void set(String cls, String field, Object value) throws Exception {
        field(cls, field).set(null, value);
    }

    private static Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object call(String cls, String method, Object target, Object... args) throws Exception {
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /**
     * Ends the game loop the way the exit menu does, if it still runs, then starts the next MIDlet
     * in the same emulator, so the record store carries over.
     */
    public static MIDlet restart() throws Exception {
        if (!destroyed()) {
            set("GameView", "gameState", 0);
            waitFor(Midlet::destroyed, 10000);
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMIDlet"), 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Answers the sound prompt (yes: the fire key on its first entry) and passes the press-start screen. */
    public static void toMainMenu(boolean sound) throws Exception {
        waitFor(() -> num("gameState") == 24, 30000);
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(() -> num("gameState") == 5, 5000);
        press(FIRE);
        waitFor(() -> num("gameState") == 6 && num("menuId") == 1, 5000);
    }

    /** Moves the cursor down to a menu entry and runs it. */
    public static void choose(int entry) throws Exception {
        while (num("menuSelection") != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu: sets the level, runs Play / New game, and passes loading and briefing. */
    public static void newGame(int level) throws Exception {
        set("GameView", "level", level);
        choose(1);
        choose(1);
        waitFor(() -> num("gameState") == 15 && num("stateStep") > 2, 10000);
        press(FIRE);
        while (num("gameState") == 23) {
            press(FIRE);
        }
        waitFor(() -> num("gameState") == 16 && num("inputLockTimer") == 0, 5000);
    }

    /** A field of the player actor. */
    public static int player(String field) throws Exception {
        return num(get("GameView", "player"), field);
    }

    /** The player's tile column (of its right half) and the row of its feet. */
    public static int column() throws Exception {
        return (player("posX") + 0x800) >> 12;
    }

    public static int row() throws Exception {
        return player("posY") >> 12;
    }

    /** Holds a key down for a number of frames, then releases it. */
    public static void hold(int keyCode, int n) throws Exception {
        waitFor(() -> num("inputLockTimer") == 0, 3000);
        Object view = get("GameView", "instance");
        call("GameView", "keyPressed", view, keyCode);
        frames(n);
        call("GameView", "keyReleased", view, keyCode);
        frames(2);
    }

    /** Waits until the player stands again (state 1) with input unlocked. */
    public static boolean idle() throws Exception {
        frames(2);
        return waitFor(() -> player("state") == 1 && num("inputLockTimer") == 0, 4000);
    }

    /** Taps left or right once for each column until the player reaches a column. */
    public static void walkTo(int column) throws Exception {
        for (int i = 0; i < 40 && column() != column; i++) {
            hold(column() < column ? RIGHT : LEFT, 1);
            idle();
        }
    }

    public static Object error() throws Exception {
        return get("ErrorOverlay", "error");
    }

    /** Presses and releases a key on the game canvas, then lets a few frames pass. */
    public static void press(int keyCode) throws Exception {
        waitFor(() -> num("inputLockTimer") == 0, 3000);
        Object view = get("GameView", "instance");
        call("GameView", "keyPressed", view, keyCode);
        frames(3);
        call("GameView", "keyReleased", view, keyCode);
        frames(2);
    }

    public static void frames(int n) throws Exception {
        int end = num("frameCounter") + n;
        long limit = System.currentTimeMillis() + 200L * n + 2000;
        while (num("frameCounter") < end && System.currentTimeMillis() < limit) {
            Thread.sleep(10);
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static boolean waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(20);
        }
        return check.ok();
    }
}
