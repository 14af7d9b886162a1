/*
 * Builds one RallyCanvas on the first start and shows it. When the platform pauses the app, the
 * game is paused with the current time. On destruction, music is stopped, settings are saved and
 * the references are dropped.
 */
package com.sellaza.games.Bang_the_Corner;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Bang_the_CornerMain extends MIDlet {
	static Bang_the_CornerMain instance;
    RallyCanvas gameScreen;
    Display display;

    public Bang_the_CornerMain() {  
  }

    protected void startApp() throws MIDletStateChangeException {
        // The static instance guard means a resume after pauseApp keeps the existing canvas
        // instead of building a new game.
        if (instance == null) {
        	instance = this;
            gameScreen = new RallyCanvas(this);
            gameScreen.initGame();
            display = Display.getDisplay(this);
            display.setCurrent(gameScreen);
        }
    }

    protected void pauseApp() {
        if (gameScreen != null) {
            gameScreen.pauseGame(System.currentTimeMillis());
        }
    }

    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        if (gameScreen != null) {
            if (gameScreen.musicEnabled) {
                gameScreen.stopMusic();
            }
            gameScreen.saveSettings();
        }
        gameScreen = null;
        instance = null;
      }

}
