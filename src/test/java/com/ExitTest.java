/*
 * Checks two ways out of the main menu. Exit, once confirmed, shows an ending screen, and the next
 * key destroys the MIDlet. The entry one step down, once confirmed, destroys the MIDlet after the
 * platform reports a URL request.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Job 4: exit -> confirm (dialog 0) -> ending screen -> a key ends the MIDlet;
 *  "more games" -> confirm (dialog 5) -> the platform opens the URL and the MIDlet ends. */
public class ExitTest {
    @Test
    public void exitShowsEndingAndMoreGamesOpensUrl() throws Exception {
        // Collects the text of every platform message, where the URL request is expected to
        // appear.
        final Vector<String> requests = new Vector<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.add(text);
            }
        });
        GameDriver.toMainMenu(false);
        GameDriver.menuReady();
        GameDriver.press(GameDriver.UP); // wraps to the last entry, Exit
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.getInt("SceneManager", "currentMenu"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue((Boolean) GameDriver.get("RaceGameScreen", "endingShown"));
        // The ending screen waits for a key before Controller.exit ends the MIDlet.
        assertFalse(GameDriver.destroyed());
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.destroyed());

        GameDriver.restart();
        GameDriver.toMainMenu(false);
        GameDriver.menuReady();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, GameDriver.getInt("SceneManager", "currentMenu"));
        assertTrue(requests.isEmpty());
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.destroyed());
        // Gives the message time to arrive after the MIDlet ends.
        Thread.sleep(200);
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).endsWith("http://wap.games.example"));
    }
}
