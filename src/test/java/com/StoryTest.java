package com;

import static com.GameDriver.*;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

/** Job 8: story mode, character 0. Shortened: each race is cut to one lap (laps added by reflection; in the lost
 *  race the rivals get laps ahead) and stages 1-4 are skipped. Places, results, coins, dialogue, unlocks, the star
 *  and the saved record are the game's. */
public class StoryTest {
    @Test
    public void stagesPassFailUnlockAndStar() throws Exception {
        toMainMenu(false);
        menuReady();
        press(FIRE);                 // Start -> mode menu, tutorial offered
        press(SOFT_RIGHT);           // no
        press(DOWN);
        press(FIRE);                 // Story -> character select (13)
        // Rivals get five laps ahead, so the player finishes last.
        race(0, 5, 0);               // stage 0 needs 4th or better: 6th, lost
        // subState 3 is the lost result, 2 the won one.
        assertEquals(3, getInt("RaceWorld", "subState"));
        assertEquals(169, getInt("Controller", "tipIndex")); // the "lost" text
        press(FIRE);
        assertEquals(13, getInt("RaceGameScreen", "screenState"));
        assertEquals(0, saved()[1]);
        race(2, 0, 0);               // stage 0 again: 1st
        assertEquals(2, getInt("RaceWorld", "subState"));
        press(FIRE);                 // coin count-up
        press(FIRE);                 // skip it: 600 for 1st, + stars and laps
        assertEquals(600 + getInt("RaceGameScreen", "pendingScore") + getInt("RaceGameScreen", "prevScore"),
                getInt("RaceGameScreen", "coinCount"));
        press(FIRE);
        assertEquals(11, getInt("RaceGameScreen", "screenState"));
        assertEquals(1, saved()[1]);
        ((int[][]) get("RaceGameScreen", "characterProgress"))[0][1] = 5; // skip stages 1-4
        // The override makes this stage 5, so rankBonus[5] sets the place needed.
        race(2, 0, 107);             // last stage, needs 1st
        press(FIRE);
        press(FIRE);
        press(FIRE);                 // odd stage: dialogue after the race
        assertEquals(1, getInt("RaceWorld", "subState"));
        press(SOFT_LEFT);            // skip it: story done
        assertEquals(13, getInt("RaceGameScreen", "screenState"));
        waitFor("RaceGameScreen", "blinkTimer", -1, 5000); // the star blinks, then is saved
        int[] s = saved();
        assertEquals(1, s[6 * 3]);   // character 6 unlocked
        assertEquals(1, s[2]);       // star of character 0
        assertEquals(0, s[1]);       // its story starts again
    }

    /** From state 13 or 11: a race whose dialogue starts at text t; then the laps of player/rivals grow by p/a. */
    private static void race(int p, int a, int t) throws Exception {
        // After a loss the game is back at character select; one FIRE picks character 0 and
        // reaches state 11.
        if (getInt("RaceGameScreen", "screenState") == 13) {
            press(FIRE);
        }
        press(FIRE);                 // "Race"; stage 0 first shows the story intro (16)
        if (getInt("RaceGameScreen", "screenState") == 16) {
            press(FIRE);             // skip it
        }
        until("messageShown", true);
        assertEquals(t, getInt("Controller", "tipIndex"));
        press(FIRE);                 // next text
        assertEquals(t + 1, getInt("Controller", "tipIndex"));
        press(SOFT_LEFT);            // skip the dialogue
        until("timerRunning", true);
        // Place needed for the current stage, e.g. 4 for stage 0; the start message must name it.
        int need = ((int[]) get("RaceWorld", "rankBonus"))[((int[][]) get("RaceGameScreen", "characterProgress"))[0][1]];
        assertEquals("要获得第" + need + "名才能过关！", get("RoadRacer", "message"));
        frames(25);                  // past the start line
        Object player = get("RaceWorld", "player");
        Vector cars = (Vector) get("RaceWorld", "aiCars");
        // aiCars also holds the player, which gets p extra laps while every other car gets a.
        for (int i = 0; i < cars.size(); i++) {
            set(cars.elementAt(i), "lap", (Integer) get(cars.elementAt(i), "lap") + (cars.elementAt(i) == player ? p : a));
        }
        until("resultReady", false); // the player's finish
    }

    private static void until(String field, boolean value) throws Exception {
        // Waits at most 120 s and returns without failing; the assertions that follow catch a
        // timeout.
        for (long end = System.currentTimeMillis() + 120000; (Boolean) get("RaceGameScreen", field) != value
                && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
    }

    /** characterProgress {unlocked, stage, star} x 8 as saved in the record store. */
    private static int[] saved() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                (byte[]) call("unnamed.GameUtil", "readRecord", new Object[] {"sheep"})));
        // Record layout: one byte, then two int arrays each led by its length, then the row count
        // of characterProgress.
        in.readByte();
        in.skipBytes(in.readInt() * 4);
        in.skipBytes(in.readInt() * 4);
        int[] u = new int[in.readInt() * 3];
        for (int i = 0; i < u.length; i += 3) {
            // Each row is read as exactly three ints; a row of any other length would shift every
            // later read.
            in.readInt();            // row length
            u[i] = in.readInt();
            u[i + 1] = in.readInt();
            u[i + 2] = in.readInt();
        }
        return u;
    }
}
