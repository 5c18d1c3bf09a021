package com;

import static com.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 11: challenge on track 0. The stars are collected steering with the arrow keys within the real time limit;
 *  the second race, driven by nobody, is shortened: its time limit is cut to 3 s once its clock runs. */
public class ChallengeTest {
    @Test
    public void starsInTimeSucceedTimeOutFails() throws Exception {
        toMainMenu(false);
        menuReady();
        press(FIRE);                 // Start -> mode menu, tutorial offered
        press(SOFT_RIGHT);           // no
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);                 // Challenge -> track menu
        // The track menu takes a few frames to open.
        waitFor("RaceGameScreen", "screenState", 10, 5000);
        press(FIRE);                 // track 0
        int[] setting = ((int[][]) get("GameConstants", "levelSettings"))[0]; // character, stars, seconds
        assertEquals(setting[0], getInt("RaceGameScreen", "selectedCharacter"));
        waitFor("RaceGameScreen", "screenState", 11, 5000);
        press(FIRE);                 // start
        // Allows the whole time limit plus 10 s for the result to appear.
        drive(setting[2] * 1000 + 10000);
        assertEquals(0, getInt("RaceGameScreen", "resultView"));
        assertTrue(getInt("RaceGameScreen", "starCount") >= setting[1]);
        long left = (Long) get("RaceGameScreen", "remainingTime");
        // The time left counts down from the limit, so it must be positive and below it.
        assertTrue(left > 0 && left < setting[2] * 1000);
        if (getInt("RaceGameScreen", "screenState") == -1) {
            press(FIRE);             // leave the result screen (a steering key held at the end may have done it)
        }
        waitFor("RaceGameScreen", "screenState", 10, 5000);
        int[] rec = saved();
        assertEquals(left, rec[1]);  // the record: time left
        assertEquals(4, rec[7]);     // rank S: the time left is the record itself

        press(FIRE);                 // track 0 again
        waitFor("RaceGameScreen", "screenState", 11, 5000);
        press(FIRE);
        waitTrue("RaceGameScreen", "timerRunning", 30000);
        set("RaceGameScreen", "elapsedBonus", 3000L);
        waitFor("RaceGameScreen", "resultView", 1, 10000);
        assertTrue(getInt("RaceGameScreen", "starCount") < setting[1]);
        press(FIRE);
        waitFor("RaceGameScreen", "screenState", 10, 5000);
        // A failed challenge leaves the saved record unchanged.
        assertEquals(rec[1], saved()[1]);
    }

    /** records[0] (8 ints) from the record "sheep" as RaceGameScreen.saveData wrote it. */
    private static int[] saved() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                (byte[]) call("unnamed.GameUtil", "readRecord", new Object[] {"sheep"})));
        // Fixed byte offsets from saveData's layout. A field added or moved before records breaks
        // this read.
        in.skipBytes(509 + 1556 + 8); // tables before records, lapRecords, then the lengths of records and [0]
        int[] r = new int[8];
        for (int i = 0; i < 8; i++) {
            r[i] = in.readInt();
        }
        return r;
    }
}
