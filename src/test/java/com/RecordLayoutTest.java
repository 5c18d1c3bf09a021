/*
 * Checks the saved record byte by byte. Marked values go into several static fields of
 * RaceGameScreen and RaceWorld, then a save is checked for its length and for big-endian ints at
 * fixed offsets. All those fields are then cleared and the record is loaded and saved again. The
 * second save can only equal the first if loadData puts every value back.
 */
package com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

/** Rule: the "sheep" record has the layout loadData reads (2342 bytes, RaceGameScreen.md 1.9) and
 *  saveData -> loadData -> saveData gives back the same bytes, every field read back in its place. */
public class RecordLayoutTest {
    /**
     * Array fields that are cleared before loading, each given as Class.field and split at the
     * dot.
     */
    private static final String[] FIELDS = {"RaceGameScreen.unlockCounts", "RaceGameScreen.speedClassUnlocks",
        "RaceGameScreen.characterProgress", "RaceGameScreen.characterStats", "RaceWorld.cupResults", "RaceWorld.lapRecords",
        "RaceWorld.records", "RaceGameScreen.garageItemIds", "RaceGameScreen.garageSlotIds"};

    @Test
    public void recordLayoutRoundTrip() throws Exception {
        GameDriver.start();
        GameDriver.set("RaceGameScreen", "tutorialSeen", true);
        GameDriver.set("RaceGameScreen", "coinCount", 1234);
        GameDriver.set("RaceGameScreen", "garageCount", 4);
        GameDriver.set("RaceGameScreen", "volumeLevel", 2);
        ((int[][]) GameDriver.get("RaceGameScreen", "characterProgress"))[7][2] = 1;
        ((int[][][]) GameDriver.get("RaceWorld", "lapRecords"))[3][5][14] = 777;
        ((int[][]) GameDriver.get("RaceWorld", "records"))[5][7] = 99;
        ((int[]) GameDriver.get("RaceGameScreen", "garageSlotIds"))[4] = 40;
        byte[] saved = save();
        assertEquals(2342, saved.length);
        assertEquals(1, saved[0]);
        // Pairs with values: coinCount at 177, lapRecords[3][5][14] at 2061, records[5][7] at
        // 2281, garageCount at 2285, garageSlotIds[4] at 2333, volumeLevel at 2337. 2337 + 4 =
        // 2341 leaves one last byte.
        int[] offsets = {177, 2061, 2281, 2285, 2333, 2337};
        int[] values = {1234, 777, 99, 4, 40, 2};
        for (int i = 0; i < offsets.length; i++) {
            assertEquals(values[i], new DataInputStream(new ByteArrayInputStream(saved, offsets[i], 4)).readInt());
        }
        GameDriver.set("RaceGameScreen", "tutorialSeen", false);
        GameDriver.set("RaceGameScreen", "coinCount", 0);
        GameDriver.set("RaceGameScreen", "garageCount", 0);
        GameDriver.set("RaceGameScreen", "volumeLevel", 0);
        for (String f : FIELDS) {
            zero(GameDriver.get(f.substring(0, f.indexOf('.')), f.substring(f.indexOf('.') + 1)));
        }
        GameDriver.call("RaceGameScreen", "loadData", new Object[0]);
        assertArrayEquals(saved, save());
    }

    private static byte[] save() throws Exception {
        GameDriver.call("RaceGameScreen", "saveData", new Object[0]);
        // Reads back the bytes that saveData has just written to the "sheep" record store.
        return (byte[]) GameDriver.call("unnamed.GameUtil", "readRecord", new Object[] {"sheep"});
    }

    /**
     * Recurses through nested arrays down to int[] rows and fills each with 0, so int[][] and
     * int[][][] fields are cleared in place.
     */
    private static void zero(Object a) {
        if (a instanceof int[]) {
            java.util.Arrays.fill((int[]) a, 0);
        } else {
            for (Object b : (Object[]) a) {
                zero(b);
            }
        }
    }
}
