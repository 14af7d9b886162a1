/*
 * Entry point of the MIDlet. The first start sets the key labels, creates the single SkiRaceCanvas
 * and starts the game, and later starts only resume that canvas. The static instance and
 * gameCanvas fields let quit and runGame work without a reference to the MIDlet.
 */
package com.sellaza.games.HeadSkiCup2005;

import com.sellaza.games.common.BaseCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HCMain extends MIDlet {

    static HCMain instance;
    static SkiRaceCanvas gameCanvas;
    Display display;

    String version;

    public final void startApp() {
        try {
            // A null canvas means a fresh start, either the first launch or after an unconditional
            // destroy cleared it.
            if (gameCanvas == null) {
                display = Display.getDisplay(this);
                instance = this;

                version = this.getAppProperty("MIDlet-Version");

                // Key labels shown in the texts.
                SkiRaceCanvas.versionText = "5";
                SkiRaceCanvas.copyrightText = "4";
                SkiRaceCanvas.creditsText = "6";
                SkiRaceCanvas.helpText = "2";
                SkiRaceCanvas.aboutText = "8";

                gameCanvas = new SkiRaceCanvas(this);

                runGame();
            } else {
                gameCanvas.hideNotify();
                display.setCurrent(gameCanvas);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public final void pauseApp() {
        gameCanvas.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        gameCanvas.saveData();
        if (unconditional) {
            // Clearing the canvas makes the next startApp build a new one instead of resuming.
            gameCanvas = null;
        } else {
            BaseCanvas.sleep(1000);
        }
    }

    public static final void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public static final void runGame() {
        gameCanvas.startGame();
    }

}
