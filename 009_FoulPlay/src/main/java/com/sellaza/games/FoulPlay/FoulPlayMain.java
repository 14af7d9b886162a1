/*
 * Starts the game on the first startApp by creating the game screen, starting its loop and showing
 * it; later startApp calls and pauseApp pass the current time to handlePause. destroyApp saves
 * settings and stops music and sounds before dropping the references.
 */
package com.sellaza.games.FoulPlay;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FoulPlayMain extends MIDlet {
	FoulPlayGame screen; 
	static FoulPlayMain instance;
	static Display display;
	
	protected void startApp() throws MIDletStateChangeException {
		if (screen == null) {
			instance = this;
			display = Display.getDisplay(this);
			screen = new FoulPlayGame(this);
			screen.startLoop();
			display.setCurrent(screen);
		} else {
			if (screen != null) {
				screen.handlePause(System.currentTimeMillis());
			}
		}
	}

	protected void pauseApp() {
		if (screen != null) {
			screen.handlePause(System.currentTimeMillis());
		}
	}

	protected void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		if (screen != null) {
			screen.saveSettings();
			screen.stopMusic();
			screen.stopSounds();
		}
		screen = null;
		instance = null;
	}

}
