/*
 * Runs a single modal dialog through static state. createDialog fills the one registered instance
 * and publishes it as dialog. draw frames its wrapped lines and optional confirm and cancel
 * labels. handleKey closes it and acts on the menu id. The constructor must run before
 * createDialog, because createDialog reuses the instance the constructor registered.
 */
package com;

import javax.microedition.lcdui.Graphics;

import unnamed.GameUtil;

public class SceneManager {
    /**
     * Non-null while a dialog is showing; hideDialog clears it.
     */
    public static SceneManager dialog = null;
    public static boolean acceptInput = true;
    public static int currentMenu = -1;
    public static boolean ready = false;
    private static SceneManager manager = null;
    private RaceGameScreen screen;
    private Controller host;
    private String[] lines = null;
    private int width = 0;
    private boolean yesNo = false;

    public SceneManager(RaceGameScreen screen, Controller host) {
        this.screen = screen;
        this.host = host;
        manager = this;
    }

    public static SceneManager createDialog(String text, int width, boolean yesNo, int id) {
        // The text is wrapped with '|' as the break character to a width 16 less than the dialog,
        // so width 200 wraps at 184.
        manager.lines = GameUtil.wrapText(text, '|', width - 16);
        manager.width = width;
        manager.yesNo = yesNo;
        currentMenu = id;
        acceptInput = true;
        ready = false;
        dialog = manager;
        return manager;
    }

    public static void refreshMenu() {
        ready = false;
    }

    public static void hideDialog() {
        dialog = null;
        currentMenu = -1;
    }

    public final void handleKey(int key) {
        // Only keys 4, 5 and 6 act, and any other key is ignored.
        if (key != 4 && key != 5 && key != 6) {
            return;
        }
        int id = currentMenu;
        // A key does not close menu 4. Instead it sets ready and turns input off while the dialog
        // stays shown.
        if (id == 4) {
            ready = true;
            acceptInput = false;
            return;
        }
        hideDialog();
        // Key 6 closes the dialog without running its action, while keys 4 and 5 close it and run
        // it.
        if (key == 6) {
            return;
        }
        switch (id) {
            case 0:
                RaceGameScreen.endingShown = true;
                break;
            case 1:
                this.screen.changeState(RaceGameScreen.raceState);
                RaceGameScreen.subSelect = 0;
                RaceGameScreen.rematchMode = false;
                break;
            case 3:
                RaceGameScreen.currentLevel = 0;
                RaceGameScreen.raceType = 0;
                RaceGameScreen.raceState = 7;
                RaceGameScreen.colorTheme = 1;
                RaceGameScreen.rightSpinnerWidget.setSequence(4);
                this.host.setMode(1);
                break;
            case 5:
                // Opens a web page and then exits.
                GameUtil.openUrl("http://wap.games.example");
                this.host.exit();
                break;
            default:
                break;
        }
    }

    public final void draw(Graphics g) {
        // Each line takes fontHeight plus 2, plus 16 of padding, plus a button row of fontHeight
        // plus 4 when yesNo is set. Three lines at font 12 with buttons come to 42+16+16=74.
        int h = this.lines.length * (GameUtil.fontHeight + 2) + 16 + (this.yesNo ? GameUtil.fontHeight + 4 : 0);
        int x = (GameUtil.viewWidth - this.width) / 2;
        // Menu 4 is pinned 40 pixels from the top, and every other menu is centred vertically.
        int y = currentMenu == 4 ? 40 : (GameUtil.viewHeight - h) / 2;
        RaceGameScreen.drawFrame(g, x, y, this.width, h, false, true);
        g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
        for (int i = 0; i < this.lines.length; i++) {
            GameUtil.drawText(g, this.lines[i], GameUtil.viewWidth / 2, y + 8 + i * (GameUtil.fontHeight + 2), 0, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.yesNo) {
            GameUtil.drawText(g, "确定", x + 10, y + h - 6, 0, Graphics.BOTTOM | Graphics.LEFT);
            GameUtil.drawText(g, "取消", x + this.width - 10, y + h - 6, 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Once input is off, the next draw sets ready, so ready turns true only after the dialog
        // has been painted.
        if (!acceptInput) {
            ready = true;
        }
    }
}
