/*
 * On its first start only, sets up the controller, initialises the shared utilities, creates the
 * race screen and loads its data. It then shows the controller and runs it on its own thread.
 */
package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameUtil;

public class GameMIDlet extends MIDlet {
    private Controller controller = null;

    protected void startApp() {
        // The null check stops a resume after a pause from building a second controller and
        // starting a second thread.
        if (this.controller == null) {
            this.controller = new Controller(this);
            GameUtil.init(this, this.controller, true);
            Controller.game = new RaceGameScreen(this.controller);
            RaceGameScreen.loadData();
            Display.getDisplay(this).setCurrent(this.controller);
            new Thread(this.controller).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
