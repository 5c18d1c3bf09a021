package com;

import static com.GameDriver.*;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 5: character attributes (state 3). With no coins an upgrade is refused ("not enough coins", dialog 2); the
 *  coins won in a story race (shortened to its last lap) pay for one, and the upgrade is saved. */
public class AttributesTest {
    @Test
    public void upgradeIsPaidWithCoinsAndRefusedWithout() throws Exception {
        toMainMenu(false);
        menuReady();
        press(FIRE);                 // Start -> mode menu, with the tutorial offer
        press(SOFT_RIGHT);           // no tutorial
        press(FIRE);                 // Attributes
        assertEquals(3, getInt("RaceGameScreen", "screenState"));
        press(FIRE);                 // edit the stats
        press(RIGHT);                // speed +5 costs 500: refused
        assertEquals(2, getInt("SceneManager", "currentMenu"));
        // The refused upgrade leaves speed at 50.
        assertEquals(50, stats()[0][0]);
        press(FIRE);
        press(SOFT_RIGHT);           // stop editing
        press(SOFT_RIGHT);           // back
        // Waits up to 3 s for state 7 before the story race.
        waitFor("RaceGameScreen", "screenState", 7, 3000);
        winStoryStage();
        assertEquals(11, getInt("RaceGameScreen", "screenState"));
        int coins = getInt("RaceGameScreen", "coinCount");
        press(DOWN);
        press(FIRE);                 // Attributes
        assertEquals(3, getInt("RaceGameScreen", "screenState"));
        press(FIRE);
        press(DOWN);
        press(DOWN);                 // stat 2 (15): +5 costs 150
        press(RIGHT);
        press(FIRE);                 // pay
        assertEquals(20, stats()[0][2]);
        // Exactly 150 coins are taken.
        assertEquals(coins - 150, getInt("RaceGameScreen", "coinCount"));
        // Reads the stored record itself, so the test checks what saveData wrote and not only the
        // values in memory.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                (byte[]) call("unnamed.GameUtil", "readRecord", new Object[] {"sheep"})));
        // These offsets follow the save layout. Any change to the fields written before them moves
        // them.
        in.skipBytes(177);           // tutorialSeen, unlockCounts, speedClassUnlocks, characterProgress
        assertEquals(coins - 150, in.readInt());
        in.skipBytes(16);            // characterStats: lengths, [0][0], [0][1]
        assertEquals(20, in.readInt());
    }

    private static int[][] stats() throws Exception {
        return (int[][]) get("RaceGameScreen", "characterStats");
    }
}
