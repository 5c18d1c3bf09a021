package com;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator (in-process, headless, 240x320, record stores in memory),
 * sends keys through the emulator's display and reads the game's state by reflection
 * (the game's classes live in the emulator's class loader).
 */
public final class GameDriver {
    /**
     * Negative device key codes, sent as they are to the display's keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    private static ClassLoader loader;
    private static MIDlet midlet;

    private GameDriver() {
    }

    /** Starts the MIDlet once per JVM and waits for its first screen (the sound prompt, state 0). */
    public static void start() throws Exception {
        // The MIDlet is started once per JVM. A later call only waits for state 0 again, which
        // fails after 20 s unless the game is back at the sound prompt.
        if (midlet == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "com.GameMIDlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
            // Game classes must be looked up through this loader. restart() replaces it.
            loader = midlet.getClass().getClassLoader();
        }
        waitFor("RaceGameScreen", "screenState", 0, 20000);
        // State 0 alone is not enough: the prompt ignores keys until its sprite has played.
        lastFrame("soundPrompt");
    }

    /** Starts the game and goes through the sound prompt, splash and loading to the main menu (state 6, phase 1). */
    public static void toMainMenu(boolean sound) throws Exception {
        start();
        // FIRE answers yes to sound, SOFT_RIGHT no.
        press(sound ? FIRE : SOFT_RIGHT);
        // Splash and loading can take long, hence 60 s. The state check after it only confirms the
        // menu.
        waitFor("RaceGameScreen", "phase", 1, 60000);
        waitFor("RaceGameScreen", "screenState", 6, 1000);
        frames(5);
    }

    public static Class type(String name) throws Exception {
        // A name without a dot means com.<name>; a dotted name is used as it is. Static
        // initialisers run on first lookup.
        return Class.forName(name.indexOf('.') > 0 ? name : "com." + name, true, loader);
    }

    public static Object get(String cls, String field) throws Exception {
        return field(type(cls), field).get(null);
    }

    public static Object get(Object obj, String field) throws Exception {
        return field(obj.getClass(), field).get(obj);
    }

    public static int getInt(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    public static void set(String cls, String field, Object value) throws Exception {
        field(type(cls), field).set(null, value);
    }

    public static void set(Object obj, String field, Object value) throws Exception {
        field(obj.getClass(), field).set(obj, value);
    }

    /**
     * Walks up the superclasses, because getDeclaredField sees only the class's own fields,
     * including private ones.
     */
    private static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a static method of com.<cls> (or of unnamed.<cls> when cls has a dot) with int/boolean/Object arguments. */
    public static Object call(String cls, String method, Object[] args) throws Exception {
        Class c = cls.indexOf('.') > 0 ? Class.forName(cls, true, loader) : type(cls);
        // The first method with this name and argument count wins. Overloads with the same count
        // are not told apart, and argument types are not checked.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** One key press and release, then waits until a frame has taken it. */
    public static void press(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        // Gives the game time to handle the key before the caller reads its state.
        frames(3);
    }

    /** Holds a key down for the given number of frames. */
    public static void hold(int code, int count) throws Exception {
        display().keyPressed(code);
        frames(count);
        display().keyReleased(code);
    }

    public static void frames(int count) throws InterruptedException {
        // One frame is taken as 80 ms, plus 20 ms margin. For example, frames(3) sleeps 260 ms.
        // This is not synced to the game loop.
        Thread.sleep(count * 80L + 20);
    }

    public static void waitFor(String cls, String field, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms. The field must hold a Number.
        while (getInt(cls, field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls + "." + field + " stayed " + get(cls, field) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    /** Calls an instance method (any access, found by name and argument count) of a game object, through a method
     *  handle: after 15 calls Method.invoke builds an accessor class that the MIDlet class loader cannot load. */
    public static Object invoke(Object obj, String method, Object[] args) throws Exception {
        for (Class c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        // bindTo supplies the receiver. invokeWithArguments unboxes the wrapped
                        // arguments to the parameter types.
                        return MethodHandles.lookup().unreflect(m).bindTo(obj).invokeWithArguments(args);
                    } catch (Exception | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Drives the player's kart with the arrow keys, as a user steers: holds LEFT or RIGHT while its heading (24
     *  steps of 15 degrees) points away from the next point of its road, until the race ends or ms pass. */
    public static void drive(long ms) throws Exception {
        waitTrue("RaceGameScreen", "timerRunning", 30000);
        int held = 0;
        // Steers while RaceGameScreen.resultReady stays true and time is left, checking every 40
        // ms.
        for (long end = System.currentTimeMillis() + ms; (Boolean) get("RaceGameScreen", "resultReady")
                && System.currentTimeMillis() < end; Thread.sleep(40)) {
            Object car = get("RaceWorld", "player");
            // Element 2 of pathPoints is taken as the next point. Without it, no key is wanted.
            Object next = ((Object[]) get(car, "pathPoints"))[2];
            int key = 0;
            if (next != null) {
                // Cell to position units: cell << 12, plus 2048 for the cell centre. For example,
                // cell 10 gives 40960 + 2048 = 43008.
                double dx = (((Short) get(next, "x")) << 12) + 2048 - (Integer) get(car, "posX");
                double dy = (((Short) get(next, "y")) << 12) + 2048 - (Integer) get(car, "posY");
                // Screen y grows downward, so atan2(dx, -dy) is the angle clockwise from up.
                // Divided by 15 it gives a heading step, from which the kart's own step is
                // subtracted.
                int turn = (int) Math.round(Math.toDegrees(Math.atan2(dx, -dy)) / 15) - (Short) get(car, "sequenceIndex");
                // Wraps the difference into -12..11. For example, 20 steps right becomes (20 + 36)
                // % 24 - 12 = -4, i.e. 4 steps left.
                turn = (turn % 24 + 36) % 24 - 12;
                key = turn > 0 ? RIGHT : turn < 0 ? LEFT : 0;
            }
            // Press or release is sent only when the wanted key changes, so a held key stays down
            // across polls.
            if (key != held) {
                if (held != 0) {
                    display().keyReleased(held);
                }
                if (key != 0) {
                    display().keyPressed(key);
                }
                held = key;
            }
        }
        // Releases the key so it does not stay down into the next screen.
        if (held != 0) {
            display().keyReleased(held);
        }
        frames(3);
    }

    public static boolean destroyed() {
        // Taken as destroyed once the bridge has no context for the MIDlet.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Waits until the main/mode menu's title animation has ended: before that the menus ignore keys. */
    public static void menuReady() throws Exception {
        lastFrame("menuTitleWidget");
    }

    /** Waits until a sprite of RaceGameScreen shows its last frame (screens ignore keys while it plays). */
    private static void lastFrame(String widget) throws Exception {
        // Gives up after 20 s without failing, so the next check is what fails.
        long end = System.currentTimeMillis() + 20000;
        // The sprite field is null until the screen has made it.
        while ((get("RaceGameScreen", widget) == null
                || !(Boolean) invoke(get("RaceGameScreen", widget), "isAtLastFrame", new Object[0]))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** After the game has exited: the emulator starts the MIDlet again (new class loader, so fresh statics;
     *  the record stores are kept, as on a phone), then waits for the sound prompt. */
    public static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Classes and objects reflected before this belong to the old loader. Look them up again.
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        start();
    }

    /** Waits until a static boolean field of the game is true. */
    public static void waitTrue(String cls, String field, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!(Boolean) get(cls, field)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls + "." + field + " stayed false");
            }
            Thread.sleep(20);
        }
    }

    /** Shortens the race that is starting (only to save time): once its clock runs and the player has crossed the
     *  start line, puts the player on the last of its 3 laps. Returns the player's car. */
    public static Object lastLap() throws Exception {
        waitTrue("RaceGameScreen", "timerRunning", 30000);
        // About 2 s (25 × 80 + 20 ms) for the kart to cross the start line before the lap is set.
        frames(25);
        Object player = get("RaceWorld", "player");
        set(player, "lap", 3);
        return player;
    }

    /** From the mode menu: wins stage 0 of character 0's story (the race shortened by lastLap) and comes back to
     *  the pre-race menu with the coins the game pays. Returns the player's car of that race. */
    public static Object winStoryStage() throws Exception {
        press(DOWN);
        press(FIRE);                 // Story
        press(FIRE);                 // character 0 -> pre-race menu
        press(FIRE);                 // Race -> story intro
        press(FIRE);                 // skip it
        // The dialogue must be up before SOFT_LEFT, or the key is lost.
        waitTrue("RaceGameScreen", "messageShown", 30000);
        press(SOFT_LEFT);            // skip the dialogue
        Object player = lastLap();
        // subState 2 is taken as won. The last lap gets up to 60 s.
        waitFor("RaceWorld", "subState", 2, 60000); // won
        press(FIRE);
        press(FIRE);                 // coins counted
        press(FIRE);
        return player;
    }
}
