package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: what was saved is loaded on the next start. The first "Start" saves tutorialSeen and offers the
 *  tutorial (dialog 3); after exiting and starting the MIDlet again the offer does not come back. */
public class ProgressTest {
    @Test
    public void savedProgressIsLoadedOnNextStart() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.menuReady();
        GameDriver.press(GameDriver.FIRE);
        // On the first Start tutorialSeen is not saved yet, so the offer shows.
        assertEquals(3, GameDriver.getInt("SceneManager", "currentMenu"));
        GameDriver.press(GameDriver.SOFT_RIGHT); // "no" to the tutorial
        GameDriver.press(GameDriver.SOFT_RIGHT); // mode menu -> main menu
        GameDriver.menuReady();
        // UP from the first entry reaches Exit.
        GameDriver.press(GameDriver.UP); // Exit
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.destroyed());

        // The record stores outlive the MIDlet, but statics are fresh. So the lack of an offer can
        // only come from the saved record.
        GameDriver.restart();
        GameDriver.toMainMenu(false);
        GameDriver.menuReady();
        GameDriver.press(GameDriver.FIRE);
        // No dialog this time: straight to the mode menu, state 7.
        assertEquals(7, GameDriver.getInt("RaceGameScreen", "screenState"));
        assertEquals(-1, GameDriver.getInt("SceneManager", "currentMenu"));
    }
}
