package com;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Kart rules in a time trial on track 0: the lap counter, state changes (boost, brake, stun) and the shield item. */
public class KartRulesTest {
    private static Object kart;

    @BeforeClass
    public static void toRace() throws Exception {
        GameDriver.toMainMenu(false);
        // A fixed wait for the title animation, instead of menuReady().
        GameDriver.frames(30); // the title animation
        GameDriver.press(GameDriver.FIRE); // Start
        GameDriver.press(GameDriver.SOFT_RIGHT); // no tutorial
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        for (int i = 0; i < 5; i++) { // time trial, speed class, character, track, race
            GameDriver.press(GameDriver.FIRE);
            // 20 frames (about 1.6 s) for each screen change.
            GameDriver.frames(20);
        }
        // Waits up to 30 s for the race clock, without failing if it never starts.
        for (int i = 0; i < 300 && !((Boolean) GameDriver.get("RaceGameScreen", "timerRunning")).booleanValue(); i++) {
            Thread.sleep(100);
        }
        kart = GameDriver.get("RaceWorld", "player");
    }

    private static int kart(String field) throws Exception {
        return ((Number) GameDriver.get(kart, field)).intValue();
    }

    /** Waits (up to 3 s) until the kart's field has the value. */
    private static void until(String field, int value) throws Exception {
        for (int i = 0; i < 150 && kart(field) != value; i++) {
            Thread.sleep(20);
        }
        assertEquals(field, value, kart(field));
    }

    private static void put(int x, int y, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            // Set again every frame, because the game moves the kart in between. Cell 10 gives
            // 43008.
            GameDriver.set(kart, "posX", (x << 12) + 2048);
            GameDriver.set(kart, "posY", (y << 12) + 2048);
            GameDriver.frames(1);
        }
    }

    /** Crossing the start line (cell 10,32) backward takes a lap back, crossing it forward adds it again, once. */
    @Test
    public void lapCounter() throws Exception {
        put(10, 28, 10); // on the first stretch after the line (coming from the last stretch this counts a lap)
        int lap = kart("lap");
        put(10, 37, 10); // back behind the line
        assertEquals(lap - 1, kart("lap"));
        put(10, 28, 10); // over it again, and staying there
        assertEquals(lap, kart("lap"));
    }

    private static void hit(int state, int frames) throws Exception {
        GameDriver.set(kart, "effectTimer", frames); // as an item hit does
        GameDriver.invoke(kart, "setState", new Object[] {state});
    }

    /** Boost (Up, with 10 s of energy) and brake (Down) keys, and a stun (state 10), change the top speed until the
     *  energy or their timers run out; the shield clears a slowdown and takes the next stun. */
    @Test
    public void statesAndShield() throws Exception {
        int max = kart("maxSpeed");
        // Waits up to 200 frames for 160 energy, which Up needs to boost.
        for (int i = 0; i < 200 && kart("energy") < 160; i++) { // energy fills 1 per frame
            GameDriver.frames(1);
        }
        GameDriver.press(GameDriver.UP);
        // Joined into one string so a failure shows both values. Boost top speed with max 100 is
        // 100 × 6 / 5 = 120, integer division.
        assertEquals("1 " + max * 6 / 5, kart("state") + " " + kart("topSpeed"));
        until("state", 0); // energy used up
        assertEquals(max, kart("topSpeed"));
        GameDriver.press(GameDriver.DOWN);
        // Brake top speed with max 100 is 100 × 3 / 5 = 60.
        assertEquals("8 " + max * 3 / 5, kart("state") + " " + kart("topSpeed"));
        until("state", 0);
        // A stun of 12 frames holds top speed at 0.
        hit(10, 12);
        assertEquals(0, kart("topSpeed"));
        until("state", 0);
        assertEquals(max, kart("topSpeed"));
        hit(7, 1000); // hit by item 6: slowed for a long while
        // A shield item (id 38) is built with the screen's data file and put at the queue's head,
        // so the next FIRE uses it.
        Object shield = GameDriver.type("Item").getConstructor(GameDriver.type("unnamed.GameContext"), short.class)
                .newInstance(GameDriver.get("RaceGameScreen", "dataFile"), (short) 38);
        ((Vector) GameDriver.get(kart, "queue")).insertElementAt(shield, 0); // as a bought item
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(2);
        // Using the shield clears state 7 and gives back the full top speed.
        assertEquals("true 0 " + max, GameDriver.get(kart, "shielded") + " " + kart("state") + " " + kart("topSpeed"));
        hit(10, 12); // taken by the shield
        // While shielded, a stun leaves state 0 and the speed unchanged.
        assertEquals("0 " + max, kart("state") + " " + kart("topSpeed"));
    }
}
