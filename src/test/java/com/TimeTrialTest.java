package com;

import static com.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 10: time trial, 150cc, character 0, track 0, three whole laps steered with the arrow keys (about 45 s). */
public class TimeTrialTest {
    @Test
    public void threeLapsGiveLapTimesRecordsAndRank() throws Exception {
        toMainMenu(false);
        menuReady();
        press(FIRE);                 // Start -> mode menu, tutorial offered
        press(SOFT_RIGHT);           // no
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);                 // Time trial -> speed class
        Object menu = get("RaceGameScreen", "subWidget");
        // DOWN is pressed only once the speed menu shows its first entry, so it moves from 50cc.
        for (long end = System.currentTimeMillis() + 5000; (Short) get(menu, "sequenceIndex") != 13
                && System.currentTimeMillis() < end;) {
            Thread.sleep(20);        // the speed menu opens: 13 = 50cc
        }
        press(DOWN);                 // 150cc
        press(FIRE);
        waitFor("RaceGameScreen", "screenState", 2, 5000);
        press(FIRE);                 // character 0
        waitFor("RaceGameScreen", "screenState", 10, 5000);
        press(FIRE);                 // track 0
        waitFor("RaceGameScreen", "screenState", 11, 5000);
        press(FIRE);                 // start
        drive(150000);
        // Lap 4 means three laps are complete.
        assertEquals(4, get(get("RaceWorld", "player"), "lap"));
        // State -1 is the result screen.
        if (getInt("RaceGameScreen", "screenState") == -1) {
            press(FIRE);             // leave the result screen (a steering key held at the line may have done it)
        }
        waitFor("RaceGameScreen", "screenState", 10, 5000);
        long[] t = (long[]) get("RaceGameScreen", "lapTimes");
        assertTrue(t[0] > 0 && t[1] > 0 && t[2] > 0);
        assertEquals(t[0] + t[1] + t[2], t[3]);
        int fast = getInt("RaceWorld", "tierCount"); // laps under the target lap time
        // Indexed by speed class (1 = 150cc) and track 0; × 1000 brings it to the unit of
        // lapTimes.
        int total = ((int[][][]) get("GameConstants", "targetTimes"))[1][0][1] * 1000;
        // Rank 4 when all three laps beat the target, 3 when the total does, 2 when one lap does,
        // else 1; e.g. fast = 1 with the total over target gives 2.
        int rank = fast >= 3 ? 4 : t[3] < total ? 3 : fast > 0 ? 2 : 1;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                (byte[]) call("unnamed.GameUtil", "readRecord", new Object[] {"sheep"})));
        in.skipBytes(509 + 4 + 388 + 8); // to lapRecords[1][0] (RaceGameScreen.saveData; [0] = 4 + 6 x 64 bytes)
        int[] saved = new int[15];
        for (int i = 0; i < 15; i++) {
            saved[i] = in.readInt();
        }
        assertEquals(Math.min(t[0], Math.min(t[1], t[2])), saved[1]); // best lap
        assertEquals(t[3], saved[8]);                                  // best total
        assertEquals(rank, saved[14]);
    }
}
