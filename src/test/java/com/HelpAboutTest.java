/*
 * Walks from the main menu into the help pages (state 4) and the about screen (state 5) and checks
 * that each leads back to the main menu (state 6), reading the page index from the mainWidget
 * sprite and the scroll offset from the Controller's game object.
 */
package com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: help (9 pages, right/left) and about (up/down scroll) open from the main menu and go back to it. */
public class HelpAboutTest {
    @Test
    public void helpPagesAndAboutScrollThenBack() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.menuReady();
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, GameDriver.getInt("RaceGameScreen", "screenState"));
        Object pages = GameDriver.get("RaceGameScreen", "mainWidget");
        // Nine RIGHT presses from page 0 end on page 8, so the pages stop at the last one instead
        // of wrapping.
        for (int i = 0; i < 9; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals(8, ((Number) GameDriver.get(pages, "sequenceIndex")).intValue());
        GameDriver.press(GameDriver.LEFT);
        assertEquals(7, ((Number) GameDriver.get(pages, "sequenceIndex")).intValue());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, GameDriver.getInt("RaceGameScreen", "screenState"));

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, GameDriver.getInt("RaceGameScreen", "screenState"));
        Object screen = GameDriver.get("Controller", "game");
        // The first UP at offset 0 does nothing: 0, 1, 2, 1 gives the expected 1.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.UP);
        assertEquals(1, ((Number) GameDriver.get(screen, "creditScroll")).intValue());
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(6, GameDriver.getInt("RaceGameScreen", "screenState"));
    }
}
