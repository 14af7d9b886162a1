/*
 * Starts the rally game once: the first startApp builds the canvas, initialises it and shows it,
 * and later calls find instance set and do nothing. destroyApp stops the music, saves the times
 * and clears both references.
 */
package com.sellaza.games.XRally;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class XRallyMain extends MIDlet {
	static XRallyMain instance;
	XRallyCanvas gameScreen;

	protected void startApp() {
		if (instance == null) {
			instance = this;
			gameScreen = new XRallyCanvas(this);
			gameScreen.initGame();
			Display.getDisplay(this).setCurrent(gameScreen);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (gameScreen != null) {
			gameScreen.stopMusic();
			gameScreen.saveTimes();
		}
		gameScreen = null;
		instance = null;
	}
}
