package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 7: the tutorial (offered at the first start by dialog 3) goes step by step on the keys its tips ask for
 *  (OK first acknowledges a tip), then returns to the mode menu. */
public class TutorialTest {
    private static final int F = GameDriver.FIRE;
    /** Key each step asks for; 0 = drive over a speed pad (step 7) or pick up an item bag (step 9). */
    private static final int[] KEYS = {F, GameDriver.LEFT, GameDriver.DOWN, F, F, F, GameDriver.UP, 0, F, 0, F, F};

    private static int rgs(String field) throws Exception {
        return GameDriver.getInt("RaceGameScreen", field);
    }

    /** Steers as a user does toward the nearest shown speed pad (kind 2) or item bag (kind 1) ahead. */
    private static void steer(String layer, int kind) throws Exception {
        Object car = GameDriver.get("RaceWorld", "player");
        int h = num(car, "heading"), x = num(car, "posX"), y = num(car, "posY"), best = Integer.MAX_VALUE, turn = 0;
        for (Object o : (Vector) GameDriver.get(GameDriver.get("Controller", "world"), layer)) {
            if (o.getClass().getSimpleName().equals("Item") && num(o, "kind") == kind && (Boolean) GameDriver.get(o, "active")) {
                int dx = num(o, "posX") - x, dy = num(o, "posY") - y;
                // Heading counts 15° steps, 24 per turn; atan2(dx, -dy) is the bearing clockwise
                // from north with y down, and + 48 keeps the % from going negative for headings
                // 0..23. E.g. bearing 90° gives 6; at heading 3 the diff is 3, a right turn.
                int diff = ((int) Math.round(Math.toDegrees(Math.atan2(dx, -dy)) / 15) - h + 48) % 24;
                // Only targets within 90° of the heading count; the nearest by |dx| + |dy| wins.
                if ((diff <= 6 || diff >= 18) && Math.abs(dx) + Math.abs(dy) < best) {
                    best = Math.abs(dx) + Math.abs(dy);
                    turn = diff == 0 ? 0 : diff < 12 ? GameDriver.RIGHT : GameDriver.LEFT;
                }
            }
        }
        if (turn != 0) {
            GameDriver.press(turn);
        } else {
            // Nothing to turn toward: let two frames pass so the car moves on.
            GameDriver.frames(2);
        }
    }

    private static int num(Object o, String field) throws Exception {
        return ((Number) GameDriver.get(o, field)).intValue();
    }

    @Test
    public void stepsAdvanceOnAskedKeysThenBackToModeMenu() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.menuReady();
        GameDriver.press(F);
        GameDriver.waitFor("SceneManager", "currentMenu", 3, 3000);
        GameDriver.press(F);
        assertEquals(0, rgs("raceType"));
        assertEquals(1, GameDriver.getInt("Controller", "inputMode"));
        GameDriver.waitTrue("RaceGameScreen", "messageShown", 30000);
        for (int step = 0; step < KEYS.length; step++) {
            GameDriver.waitFor("RaceGameScreen", "stepIndex", step, 15000);
            // cooldown stays -1 while a step waits for its key; the loop below presses until it
            // leaves -1 or the tutorial ends (inputMode 0).
            GameDriver.waitFor("RaceGameScreen", "cooldown", -1, 2000);
            // A shown tip needs OK before the step's key counts.
            if ((Boolean) GameDriver.get("SceneManager", "acceptInput")) {
                GameDriver.press(F);
            }
            if (step == 1) {
                GameDriver.press(GameDriver.DOWN);
                assertEquals("a key the tip does not ask for", -1, rgs("cooldown"));
            }
            for (long end = System.currentTimeMillis() + 40000; rgs("cooldown") < 0 && GameDriver.getInt("Controller", "inputMode") == 1; ) {
                assertTrue("step " + step + " did not advance", System.currentTimeMillis() < end);
                if (KEYS[step] != 0) {
                    GameDriver.press(KEYS[step]);
                } else {
                    steer(step == 7 ? "layer1Data" : "layer0Data", step == 7 ? 2 : 1);
                }
            }
        }
        GameDriver.waitFor("RaceGameScreen", "screenState", 7, 2000);
        assertEquals(0, GameDriver.getInt("Controller", "inputMode"));
    }
}
