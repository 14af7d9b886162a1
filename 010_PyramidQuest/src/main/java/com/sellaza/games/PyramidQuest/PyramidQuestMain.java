/*
 * Hosts the application: startApp creates the GameCanvas only once and keeps a static instance for
 * quitApp, and destroyApp saves the game settings.
 */
package com.sellaza.games.PyramidQuest;

import javax.microedition.midlet.MIDlet;

public class PyramidQuestMain extends MIDlet {
	GameCanvas game;
	static PyramidQuestMain instance;

	public void startApp() {
		instance = this;
		if (game == null) game = new GameCanvas(this);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {		
		if (game != null) game.saveSettings();
	}

	public static void quitApp() {
		instance.destroyApp(false);
		instance.notifyDestroyed();
	}
}
