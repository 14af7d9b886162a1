/*
 * Starts the game as a MIDlet: the first startApp builds the display, the name-and-version string
 * and the game, and destroyApp saves the game's settings; exitApp reaches these through the
 * instance the constructor stores.
 */
package com.sellaza.games.Adventure;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AdvMain extends MIDlet {
    private static AdvMain instance;

    public Display display;

    /** Name and version, shown on the error form */
    public String info;

    private AdventureGame game;

    public AdvMain() {
        instance = this;
    }

    protected final void startApp() {
        // startApp runs again on each resume after a pause, so the game is built only once.
        if (game == null) {
            display = Display.getDisplay(this);
            info = new StringBuffer().append(getAppProperty("MIDlet-Name")).append(" ")
                    .append(getAppProperty("MIDlet-Version")).toString();
            game = new AdventureGame(this);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        if (game != null) {
            game.saveSettings();
        }
    }

    public static final void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
