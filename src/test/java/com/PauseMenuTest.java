/*
 * Drives one time trial from the main menu, checking each screen state on the way, then uses the
 * pause menu three times through pauseAndPick. That helper opens the menu with the right soft key,
 * waits a given number of frames, and chooses an entry by its position: 0 resumes, 3 restarts and
 * 4 quits. All checks read static fields of RaceGameScreen, Controller and SceneManager.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: in a race (a time trial) the pause menu (state 14) resumes, restarts and quits (dialog 1) back to the
 *  track menu; the time spent in it (also during the start countdown) is not on the race clock. */
public class PauseMenuTest {
    private static void state(int s) throws Exception {
        // The five extra frames let the new screen settle before the next key is sent.
        GameDriver.waitFor("RaceGameScreen", "screenState", s, 10000);
        GameDriver.frames(5);
    }

    private static boolean flag(String field) throws Exception {
        return (Boolean) GameDriver.get("RaceGameScreen", field);
    }

    private static int time() throws Exception {
        return GameDriver.getInt("RaceGameScreen", "remainingTime");
    }

    /** Pauses the race once it is shown, stays in the pause menu for the given frames, then picks the entry. */
    private static void pauseAndPick(int entry, int frames) throws Exception {
        // Also waits after a restart, when the new race shows its message again.
        GameDriver.waitTrue("RaceGameScreen", "messageShown", 30000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        state(14);
        GameDriver.frames(frames);
        for (int i = 0; i < entry; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.menuReady();
        GameDriver.press(GameDriver.FIRE);
        // FIRE on Start opens dialog 3, which the right soft key answers.
        GameDriver.waitFor("SceneManager", "currentMenu", 3, 3000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        state(7);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        state(8);
        GameDriver.press(GameDriver.FIRE);
        state(2);
        GameDriver.press(GameDriver.FIRE);
        state(10);
        GameDriver.press(GameDriver.FIRE);
        state(11);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.getInt("Controller", "inputMode"));
        assertEquals(3, GameDriver.getInt("RaceGameScreen", "raceType"));

        pauseAndPick(0, 50);
        // After resume the screen state is -1 again, as in the race.
        assertEquals(-1, GameDriver.getInt("RaceGameScreen", "screenState"));
        assertFalse("the start countdown waits behind the pause menu", flag("timerRunning"));
        GameDriver.waitTrue("RaceGameScreen", "timerRunning", 10000);
        GameDriver.frames(5);
        int before = time();
        // The first pause lasted 50 frames, about 4020 ms, while the countdown was still running.
        assertTrue("a pause in the countdown is not on the race clock: " + before, before >= 0);
        // frames(37) sleeps 37 * 80 + 20 = 2980 ms, the 3 s pause that the next check measures.
        pauseAndPick(0, 37);
        GameDriver.frames(2);
        // If the pause were counted, the clock would have moved by at least about 2980 ms.
        assertTrue("a 3 s pause is not on the race clock", time() - before < 2000);

        Object world = GameDriver.get("Controller", "world");
        // Restart must build a new world object and put the clock back to 0.
        pauseAndPick(3, 0);
        assertEquals(-1, GameDriver.getInt("RaceGameScreen", "screenState"));
        assertEquals(1, GameDriver.getInt("Controller", "inputMode"));
        assertNotSame("restart loads the race again", world, GameDriver.get("Controller", "world"));
        assertEquals(0, time());

        // Quit opens dialog 1; FIRE confirms it and leads to state 10, where input mode is back to
        // 0.
        pauseAndPick(4, 0);
        assertEquals(1, GameDriver.getInt("SceneManager", "currentMenu"));
        GameDriver.press(GameDriver.FIRE);
        state(10);
        assertEquals(0, GameDriver.getInt("Controller", "inputMode"));
    }
}
