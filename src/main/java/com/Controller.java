/*
 * Runs the game as a canvas whose thread repaints about every 80 ms and updates sound until exit
 * stops the loop. The key callbacks latch a key into the shared static keyCode, and paint consumes
 * it. Each paint first advances the current screen's widget loading, then routes the key to an
 * open dialog, the game screens or the race world by inputMode and screen state, and then draws.
 * setMode(1) builds and starts a fresh RaceWorld, while any other mode keeps the current world so
 * the next paint releases it.
 */
package com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.GameUtil;

public class Controller extends Canvas implements Runnable {
    public static final long frameMillis = 80L;
    public static final int playerLink = 5;
    public static RaceWorld world = null;
    public static RaceGameScreen game = null;
    /**
     * The latched key index, or -1 when there is none; consumeKey clears it, and so does the end
     * of a paint once the key is released.
     */
    public static int keyCode = -1;
    public static int soundIndex = 0;
    public static int inputMode = 0;
    public static int loadProgress = 0;
    public static int tipIndex = 0;
    public static boolean hideScreen = false;
    public static boolean paused = false;
    private static boolean keyHeld = false;
    private static Listener screen = null;
    private RaceWorld oldWorld = null;
    private MIDlet midlet;
    private boolean running = true;

    public Controller(MIDlet midlet) {
        this.midlet = midlet;
    }

    public static void consumeKey() {
        keyCode = -1;
    }

    public static boolean keyPressed() {
        return keyCode != -1;
    }

    public static void setScreen(Listener listener) {
        screen = listener;
        loadProgress = 0;
    }

    public final void setMode(int mode) {
        if (mode == inputMode) {
            return;
        }
        inputMode = mode;
        if (mode == 1) {
            RaceGameScreen.screenState = -1;
            game.resetGame();
            // Gives values 1 to 3 for a non-negative level, so level 4 gives 1 + 4 % 3 = 2.
            soundIndex = 1 + RaceGameScreen.currentLevel % 3;
            world = new RaceWorld();
            world.start();
        } else {
            this.oldWorld = world;
        }
    }

    public final void exit() {
        this.running = false;
        GameUtil.stopSound();
        this.midlet.notifyDestroyed();
    }

    public final void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            GameUtil.updateSound();
            // Sleeps for what is left of the 80 ms frame, with at least 1 ms: a 30 ms frame sleeps
            // 50 ms, while a 100 ms frame gives -20 and sleeps 1 ms.
            long wait = frameMillis - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void keyPressed(int code) {
        keyCode = GameUtil.keyToIndex(code);
        keyHeld = true;
    }

    protected void keyReleased(int code) {
        keyHeld = false;
    }

    protected void hideNotify() {
        paused = hideScreen = true;
    }

    protected void showNotify() {
        paused = hideScreen = false;
    }

    protected void paint(Graphics g) {
        int first = keyCode;
        int key = first;
        // At most five loading steps run per frame, passing 0 to 100, so a screen set by setScreen
        // finishes loading in 21 frames.
        for (int i = 0; i < 5 && screen != null && loadProgress <= 100; i++) {
            screen.loadWidgets(loadProgress++);
        }
        // An open dialog that accepts input takes the key first, and the key is consumed so
        // nothing below sees it.
        if (key != -1 && SceneManager.dialog != null && SceneManager.acceptInput) {
            SceneManager.dialog.handleKey(key);
            consumeKey();
            key = -1;
        }
        int state = RaceGameScreen.screenState;
        // In these states the game screen is drawn over the race and takes the keys instead of the
        // world.
        boolean overlay = state == 14 || state == 15 || state == 1 || state == 4;
        if (inputMode == 0) {
            if (key != -1) {
                if (RaceGameScreen.endingShown) {
                    this.exit();
                    return;
                }
                game.handleKeyEvent(key);
            }
        } else if (RaceGameScreen.messageShown) {
            if (overlay) {
                if (key != -1) {
                    game.handleKeyEvent(key);
                }
            } else if (key == 6) {
                RaceGameScreen.startTime = System.currentTimeMillis();
                // Key 6 starts the race: race types 0 and 2 go to state 15, and the others go to
                // 14.
                game.changeState((byte) (RaceGameScreen.raceType != 2 && RaceGameScreen.raceType != 0 ? 14 : 15));
                consumeKey();
            } else {
                world.handleKey(key);
                if (inputMode == 1) {
                    if (RaceGameScreen.timerRunning && RaceGameScreen.resultReady) {
                        // Race type 4 counts down: 13000 ms elapsed, after paused time is taken
                        // off, from a 60000 ms bonus leaves 47000. Other types show the elapsed
                        // time.
                        long elapsed = System.currentTimeMillis() - RaceGameScreen.lapStart - RaceGameScreen.pausedTime;
                        RaceGameScreen.remainingTime = RaceGameScreen.raceType == 4 ? RaceGameScreen.elapsedBonus - elapsed : elapsed;
                    }
                    world.update();
                    if (RaceGameScreen.raceType == 0) {
                        game.updateTutorial(key);
                    }
                }
            }
        }
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (inputMode == 0) {
            game.drawScreen(g);
        } else if (!RaceGameScreen.messageShown) {
            RaceGameScreen.drawCredits(g);
        } else {
            world.draw(g);
            world.paint(g);
            state = RaceGameScreen.screenState;
            if (state == 14 || state == 15 || state == 1 || state == 4) {
                game.drawScreen(g);
            }
        }
        if (SceneManager.dialog != null) {
            SceneManager.dialog.draw(g);
        }
        if (this.oldWorld != null) {
            this.oldWorld.release();
            this.oldWorld = null;
        }
        // Clears the key only if it was released and no new key arrived during this paint, so a
        // held key repeats every frame and a key pressed mid-frame is kept.
        if (!keyHeld && keyCode == first) {
            keyCode = -1;
        }
    }
}
