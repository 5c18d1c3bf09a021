package com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: sound prompt -> splash -> loading -> main menu; "yes" turns the sound on. */
public class StartupTest {
    @Test
    public void soundPromptLeadsToMainMenu() throws Exception {
        // true answers "yes" to the sound prompt; state 6 is the main menu.
        GameDriver.toMainMenu(true);
        assertEquals(6, GameDriver.getInt("RaceGameScreen", "screenState"));
        assertEquals(3, GameDriver.getInt("RaceGameScreen", "volumeLevel"));
        assertEquals(0, GameDriver.getInt("Controller", "soundIndex"));
    }
}
