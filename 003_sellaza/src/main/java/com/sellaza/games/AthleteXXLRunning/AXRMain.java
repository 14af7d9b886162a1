/*
 * Starts the game: it picks an input mode from the device platform string, assigns the matching
 * key labels to the race canvas, then creates and starts one shared canvas, which destroyApp saves
 * and, on unconditional destruction, releases.
 */
package com.sellaza.games.AthleteXXLRunning;

import com.sellaza.common.GameBaseCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AXRMain extends MIDlet {

	static AXRMain instance;
	Display display;
	String version;
	String platform = new String(System.getProperty("microedition.platform"));
	static RaceCanvas game;

	public void startApp() {
		try {
			
			// -------------------------------- //
			// Set up platform flag and input type
			// -------------------------------- //	
			display = display.getDisplay(this);	
			instance = this;
			version = getAppProperty("MIDlet-Version");
			GameBaseCanvas.ready = false;
			GameBaseCanvas.inputMode = 0;						
			
			// The checks run in order, so the first matching substring wins; with no match, mode 0
			// and ready false remain from the defaults set above.
			try {
				if (platform.indexOf("3660") != -1) {
					GameBaseCanvas.ready = true;
					GameBaseCanvas.inputMode = 2;					
				}
				else if (platform.indexOf("3650") != -1) {
					GameBaseCanvas.ready = true;
					GameBaseCanvas.inputMode = 1;					
				} else if (platform.indexOf("7650") != -1) {
					GameBaseCanvas.inputMode = 3;						
				}
			} catch (Exception e) {
			}

			// Mode 1 gets its own key labels, while modes 0, 2 and 3 share the digit layout.
			if (GameBaseCanvas.inputMode == 1) {
				RaceCanvas.upKeyName = "#";
				RaceCanvas.leftKeyName = "2";
				RaceCanvas.rightKeyName = "*";
				RaceCanvas.firstKeyName = "1";
				RaceCanvas.lastKeyName = "3";
			} else if (GameBaseCanvas.inputMode == 0
					|| GameBaseCanvas.inputMode == 3) {
				RaceCanvas.upKeyName = "5";
				RaceCanvas.leftKeyName = "4";
				RaceCanvas.rightKeyName = "6";
				RaceCanvas.firstKeyName = "2";
				RaceCanvas.lastKeyName = "8";
			} else if (GameBaseCanvas.inputMode == 2) {
				RaceCanvas.upKeyName = "5";
				RaceCanvas.leftKeyName = "4";
				RaceCanvas.rightKeyName = "6";
				RaceCanvas.firstKeyName = "2";
				RaceCanvas.lastKeyName = "8";
			}
			

			// The null check stops a later startApp call from building a second canvas or
			// restarting the game.
			if (game == null) {
				game = new RaceCanvas(this);
			
				runGame();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void pauseApp() {
	}

	public void destroyApp(boolean b) {
		game.saveData();
		// True drops the canvas so the next startApp builds a new one; otherwise it waits one
		// second after saving.
		if (b)
			game = null;
		else
			GameBaseCanvas.sleepMillis(1000);
	}
	
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}	


	public static void runGame() {
		game.startGame();
	}

}
