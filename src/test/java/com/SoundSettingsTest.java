package com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: main menu -> sound screen, right/left change the volume level (0..5), back saves it in "sheep". */
public class SoundSettingsTest {
    @Test
    public void volumeLevelChangesAndIsSaved() throws Exception {
        GameDriver.toMainMenu(true);
        GameDriver.menuReady();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.getInt("RaceGameScreen", "screenState"));
        // The level starts at 3 after "yes", so the third press shows that it stops at 5.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals(5, GameDriver.getInt("RaceGameScreen", "volumeLevel"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(4, GameDriver.getInt("RaceGameScreen", "volumeLevel"));
        assertEquals(80, GameDriver.getInt("unnamed.GameUtil", "volume"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(6, GameDriver.getInt("RaceGameScreen", "screenState"));
        byte[] rec = (byte[]) GameDriver.call("unnamed.GameUtil", "readRecord", new Object[] {"sheep"});
        // The level is the int just before the last byte, stored high byte first; any level from 0
        // to 5 fits in its low byte.
        int n = rec.length;
        // the record ends with the volume level (int) and the debug flag (1 byte)
        assertEquals(4, (rec[n - 5] << 24) | (rec[n - 4] << 16) | (rec[n - 3] << 8) | (rec[n - 2] & 0xff));
    }
}
