/*
 * Runs the game's intro sequence and its main, start, options, help and pause menus on one
 * full-screen canvas, and keeps settings, saved progress and high scores in the "bombblastic"
 * record store. Key presses change the state and cursor fields, and paint draws from those fields.
 * The run method handles one timed tick per call and queues itself again with callSerially until
 * an intro or exit state ends. Record 1 holds the two option flags, records 2-5 hold
 * savedGameData, records 6-15 hold the high score names and records 16-25 hold the scores.
 */
package com.sellaza.games.BombBlastic;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Referenced classes of package com.sellaza.games.BombBlastic:
//            BombBlasticMain, HighScoreCanvas, BombBlasticCanvas
public class MenuCanvas extends FullCanvas implements Runnable
{

	BombBlasticMain midlet;
	Display display;
	/**
	 * Three intro frames drawn centred in states 1, 10 and 100; run swaps entries 0 and 1 to make
	 * them flash, then nulls the entries and the array once the intro ends.
	 */
	Image introImages[] = new Image[3];
	Image menuBackground;
	/**
	 * Static so that the static drawText can draw the glyph strip and the selection markers.
	 */
	static Image selectImage;
	static Image fontImage;
	// 1, 10, 100: intro screens; 2: main menu; 3: options; 4: help; 5: pause menu;
	// 6: start menu; 7: start menu with continue; 1000: exiting
	int state;
	/**
	 * Index into menuItemList, 0-4, wrapping at both ends.
	 */
	int mainCursor;
	private static final String yesNoList[] = {
			"YES", "NO"
	};
	private static final String menuItemList[] = {
			"START", "OPTIONS", "HIGHSCORE", "HELP", "QUIT"
	};
	private static final String startItemList[] = {
			"NEW GAME", "BACK"
	};
	private static final String startMenuItemList2[] = {
			"NEW GAME", "CONTINUE", "BACK"
	};
	private static final String optionItemList[] = {
			"VIBRA", "LIGHT"
	};
	private static final String pauseMenuItemList[] = {
			"RESUME", "RESTART", "OPTIONS", "EXIT"
	};
	private int optionsCursor;
	private int startCursor;
	private int pauseCursor;
	/**
	 * Entry 0 gates the vibration in the intro and entry 1 drives the backlight; both are stored
	 * as record 1.
	 */
	boolean optionValues[] = {
			true, true
	};
	/**
	 * The state to return to when the options screen closes, either the main menu (2) or the pause
	 * menu (5).
	 */
	private int previousState;
	private Thread thread;
	/**
	 * Static copies set in the constructor, read by drawText for centring.
	 */
	static int screenWidth;
	static int screenHeight;
	/**
	 * Set by run to stop the callSerially loop at the end of the intro or on exit.
	 */
	private boolean finished;
	private long lastFrameTime;
	private long stateStartTime;
	BombBlasticCanvas controller;
	/**
	 * Makes controller.loadImages run once, during the last intro screen.
	 */
	private static boolean controllerStarted = false;
	private static String helpText[] = {
			"TERRORISTS", "OCCUPIED", "AND CONTROL", "MAJOR PARTS", "OF THE TOWN", "THIS IS YOUR", "CASE", "YOU ARE THE", "GOVERNMENTS", "BEST SPECIAL", "AGENT", "THE PROPER", "EQUIPMENT IS", "BEING SUPPLIED", "BOMBS WITH", "TIME FUSE", "WILL BE OF", "INVALUABLE",
			"HELP IN YOUR", "MISSION.", "", "", "USE KEYS 2", "OR 8 AND 4", "OR 6 TO MOVE", "UP OR DOWN", "AND LEFT OR", "RIGHT", "KEY 5 SETS", "A BOMB MINE", "AND TIME FUSE", "AVOID BEING", "CLOSE TO A", "DETONATION", "KEY 0 IS",
			"PAUSE MODE"
	};
	/**
	 * Index of the first help line shown; it ranges from 0 to helpText.length minus the number of
	 * lines that fit.
	 */
	private int helpScroll;
	/**
	 * Counts frame swaps in state 10; when it reaches 8 the intro moves on to state 100.
	 */
	static int flashCount = 0;
	/**
	 * Default table, replaced by loadHighscores only when the store holds the full set of 25
	 * records.
	 */
	String highscoreNames[] = {
			"AMA", "IHAA", "KAKA", "KLU", "OPE", "ONN", "UWA", "R A", "OAM", "ADAF"
	};
	int highscoreScores[] = {
			10, 9, 8, 7, 6, 5, 4, 3, 2, 1
	};
	/**
	 * [0] is 1 when progress is saved, [1] is statusBar.state, [2] is lives minus justBeenPoints,
	 * [3] is bombCount; each is stored as decimal text in records 2-5.
	 */
	int savedGameData[] = {
			0, 1, 1, 3
	};

	public MenuCanvas(BombBlasticMain par1BombBlasticMain)
	{
		midlet = par1BombBlasticMain;
		display = Display.getDisplay(par1BombBlasticMain);
		// The size must be known before init, because the intro paint and drawText centre on it.
		screenWidth = getWidth();
		screenHeight = getHeight();
		init();
	}

	/**
	 * Loads images, then settings and scores, applies the backlight flag and starts the intro in
	 * state 1. Any image load error is ignored.
	 */
	private void init()
	{
		finished = false;
		try
		{
			introImages[0] = Image.createImage("/Intro_1.jpg");
			introImages[1] = Image.createImage("/Intro_2.jpg");
			introImages[2] = Image.createImage("/Intro_3.jpg");
			menuBackground = Image.createImage("/menu.jpg");
			fontImage = Image.createImage("/fonts.png");
			selectImage = Image.createImage("/select.png");
		}
		catch(Exception e) { }
		System.gc();
		mainCursor = 0;
		optionsCursor = 0;
		// The game canvas is created before loadSettings, so it exists before any menu can start,
		// resume or restore a game.
		controller = new BombBlasticCanvas(display, this);
		loadSettings();
		loadHighscores();
		DeviceControl.setLights(0, optionValues[1] ? 100 : 0);
		stateStartTime = System.currentTimeMillis();
		state = 1;
		// The thread runs only the first tick; every later tick is queued by run through
		// display.callSerially.
		thread = new Thread(this);
		thread.start();
		display.setCurrent(this);
		repaint();
	}

	/**
	 * Shows this canvas again in the pause state, with the cursor on RESUME.
	 */
	void showPauseMenu() {
		state = 5;
		pauseCursor = 0;
		display.setCurrent(this);
		repaint();
	}

	void startGame(int score) {
		// Clears the saved-progress flag, so START offers only NEW GAME, then passes the score to
		// the high score canvas.
		savedGameData[0] = 0;
		final HighScoreCanvas highScoreCanvas = new HighScoreCanvas(this);
		highScoreCanvas.insertScore(score);
		display.setCurrent(highScoreCanvas);
	}

	protected void paint(final Graphics graphics) {
		// Centres the 96x65 intro frames; subtraction binds tighter than >>, so on a 128x128
		// screen x=(128-96)/2=16 and y=(128-65)/2=31.
		int x = screenWidth - 96 >> 1;
		int y = screenHeight - 65 >> 1;
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.drawImage(menuBackground, screenWidth - menuBackground.getWidth() >> 1, screenHeight - menuBackground.getHeight() >> 1, 0);
		switch (state) {
		case 1:
			graphics.drawImage(introImages[0], x, y, 0);
			break;
		case 10:
			graphics.drawImage(introImages[1], x, y, 0);
			break;
		case 100:
			graphics.drawImage(introImages[2], x, y, 0);
			break;
		case 2:
		case 3:
			paintMenu(graphics);
			break;
		case 4:
			paintHelp(graphics);
			break;
		case 5:
		case 6:
		case 7:
			paintMenu(graphics);
			break;
		case 1000:
			// Centres one 8-pixel text row vertically.
			drawText(graphics, "EXITING", screenHeight - 6 >> 1, 0, 0, false);
			break;
		}
	}

	private void paintMenu(final Graphics graphics) {
		int height = screenHeight;
		switch (state) {
		case 2:
			// Rows are 8 pixels apart and the block is centred; 5 items on a 128-pixel screen
			// start at (128-40)/2=44.
			final int mainTop = (screenHeight - 8 * menuItemList.length) / 2;
			for (int i = 0; i < menuItemList.length; ++i) {
				drawText(graphics, menuItemList[i], mainTop + 8 * i, 0, 0, mainCursor == i);
			}
			break;
		case 3:
			final int optionsTop = (screenHeight - 8 * optionItemList.length) / 2;
			for (int j = 0; j < optionItemList.length; ++j) {
				drawText(graphics, new StringBuffer().append(optionItemList[j]).append(" ").append(optionValues[j] ? yesNoList[0] : yesNoList[1]).toString(), optionsTop + 8 * j, 0, 0, optionsCursor == j);
			}
			// BACK is an extra row; it is selected when optionsCursor equals
			// optionItemList.length.
			drawText(graphics, "BACK", optionsTop + optionItemList.length * 8, 0, 0, optionsCursor == optionItemList.length);
			break;
		case 5:
			final int pauseTop = (screenHeight - 8 * pauseMenuItemList.length) / 2;
			for (int k = 0; k < pauseMenuItemList.length; ++k) {
				drawText(graphics, pauseMenuItemList[k], pauseTop + 8 * k, 0, 0, pauseCursor == k);
			}
			break;
		case 6:
			final int startTop = (screenHeight - 8 * startItemList.length) / 2;
			for (int l = 0; l < startItemList.length; ++l) {
				drawText(graphics, startItemList[l], startTop + 8 * l, 0, 0, startCursor == l);
			}
			break;
		case 7:
			final int continueTop = (screenHeight - 8 * startMenuItemList2.length) / 2;
			for (int index = 0; index < startMenuItemList2.length; ++index) {
				drawText(graphics, startMenuItemList2[index], continueTop + 8 * index, 0, 0, startCursor == index);
			}
			break;
		}
	}

	// align: 0 = centered on screen, 1 = left edge at anchorX, 2 = right edge at anchorX
	static void drawText(final Graphics graphics, final String text, final int y, final int align, final int anchorX, final boolean selected) {
		// The old clip is saved so that it can be put back after each glyph, because clipRect only
		// narrows the current clip.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int startX = 0;
		// Each glyph cell is 6x8; with align 0, "START" on a 128-pixel screen starts at
		// (128-30)>>1=49.
		if (align == 0) {
			startX = screenWidth - text.length() * 6 >> 1;
		}
		if (align == 1) {
			startX = anchorX;
		}
		if (align == 2) {
			startX = anchorX - text.length() * 6;
		}
		int glyphOffset = -1;
		for (int j = 0; j < text.length(); ++j) {
			glyphOffset = -1;
			final char ch = text.charAt(j);
			// fontImage is a vertical strip of 8-pixel rows: A-Z in rows 0-25 and digits in rows
			// 26-35, so 'C' gives (67-65)<<3=16 and '7' gives (7+26)<<3=264.
			if (ch >= 'A' && ch <= 'Z') {
				glyphOffset = ch - 65 << 3;
			}
			if (ch >= '0' && ch <= '9') {
				glyphOffset = ch - 48 + 26 << 3;
			}
			if (ch == '!') {
				// '!', '_' and '<' sit in rows 36, 37 and 38.
				glyphOffset = 288;
			}
			if (ch == '_') {
				glyphOffset = 296;
			}
			if (ch == '<') {
				glyphOffset = 304;
			}
			// Any other character, such as a space, '.' or a lowercase letter, draws nothing but
			// still takes a 6-pixel column.
			if (glyphOffset != -1) {
				final int charX = startX + j * 6;
				graphics.clipRect(charX, y, 6, 8);
				// Shifting the strip up by the offset and clipping to the cell shows only the one
				// glyph.
				graphics.drawImage(fontImage, charX, y - glyphOffset, 0);
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
		if (selected) {
			// Selection markers go 12 pixels left of the text and 3 pixels past its right end.
			graphics.drawImage(selectImage, startX - 12, y, 0);
			graphics.drawImage(selectImage, startX + 3 + text.length() * 6, y, 0);
		}
	}

	private void paintHelp(final Graphics graphics) {
		final int top = screenHeight - menuBackground.getHeight() >> 1;
		// As many 8-pixel lines as fit in the background height are drawn, starting at
		// helpText[helpScroll].
		final int lines = menuBackground.getHeight() >> 3;
		for (int i = 0; i < lines; ++i) {
			drawText(graphics, MenuCanvas.helpText[i + helpScroll], i * 8 + top + 5, 0, 0, false);
		}
	}

	public void run() {
		// Paces ticks to at least 100 ms apart by sleeping out the rest of the interval since the
		// last tick.
		final long currentTimeMillis = System.currentTimeMillis();
		final long elapsed = currentTimeMillis - lastFrameTime;
		if (elapsed < 100L) {
			try {
				Thread.sleep(100L - elapsed);
			}
			catch (InterruptedException ex) { }
		}
		switch (state) {
		case 1:
			// The first intro frame stays on screen for 2 seconds.
			if (currentTimeMillis - stateStartTime > 2000L) {
				stateStartTime = currentTimeMillis;
				state = 10;
				break;
			}
			break;
		case 10:
			if (flashCount == 8) {
				state = 100;
				stateStartTime = currentTimeMillis;
				introImages[0] = null;
				introImages[1] = null;
				System.gc();
				break;
			}
			// Every 110 ms or more the two frames swap and the phone vibrates if option 0 is on;
			// after 8 swaps the first two frames are released.
			if (currentTimeMillis - stateStartTime > 110L) {
				try {
					if (optionValues[0]) {
						DeviceControl.startVibra(50, 100L);
					}
				}
				catch (Exception ex2) { }
				stateStartTime = currentTimeMillis;
				final Image swap = introImages[0];
				introImages[0] = introImages[1];
				introImages[1] = swap;
				++flashCount;
			}
			break;
		case 100:
			// The third frame stays for 3 seconds, and on the first tick the game images load.
			if (currentTimeMillis - stateStartTime > 3000L) {
				finished = true;
				introImages[2] = null;
				introImages = null;
				System.gc();
				break;
			}
			if (!controllerStarted) {
				controllerStarted = true;
				controller.loadImages();
				break;
			}
			break;
		// Reached from QUIT; the 300 ms pause leaves time for "EXITING" to be painted before the
		// MIDlet is destroyed.
		case 1000:
			try {
				Thread.sleep(300L);
			}
			catch (Exception ex3) { }
			finished = true;
			break;
		}
		if (finished) {
			finished = false;
			thread = null;
			if (state == 1000) {
				try {
					midlet.destroyApp(false);
					midlet.notifyDestroyed();
				}
				catch (Exception ex) { }
			}
			else {
				// The intro loop ends here; after this, repaints come from key handling.
				repaint();
				state = 2;
				System.gc();
			}
		}
		else {
			lastFrameTime = currentTimeMillis;
			repaint();
			// callSerially queues the next tick on the event thread, after pending repaints.
			display.callSerially(this);
		}
	}

	protected void keyPressed(final int keyCode) {
		final int gameAction = getGameAction(keyCode);
		// -6 (the left soft key on a Nokia FullCanvas) or '5' selects.
		if (keyCode == -6 || keyCode == 53) {
			if (state == 2) {
				switch (mainCursor) {
				case 0:
					// START opens state 7, which has CONTINUE, only when the flag from a paused
					// exit is set.
					if (savedGameData[0] == 1) {
						state = 7;
						startCursor = 0;
					}
					else {
						state = 6;
						startCursor = 0;
					}
					break;
				case 1:
					previousState = state;
					state = 3;
					break;
				case 2:
					final HighScoreCanvas highScoreCanvas = new HighScoreCanvas(this);
					highScoreCanvas.startScrolling();
					display.setCurrent(highScoreCanvas);
					// Returns early because the high score canvas replaces this one.
					return;
				case 3:
					state = 4;
					helpScroll = 0;
					break;
				case 4:
					// A fresh thread runs the exit tick, since the callSerially loop ended after
					// the intro.
					state = 1000;
					thread = new Thread(this);
					thread.start();
					repaint();
					break;
				}
				repaint();
			}
			else if (state == 4) {
				state = 2;
			}
			else if (state == 3) {
				if (optionsCursor == optionItemList.length) {
					state = previousState;
					optionsCursor = 0;
				}
				else {
					toggleOption();
				}
			}
			else if (state == 5) {
				// OPTIONS records state 5 so that BACK returns to the pause menu.
				if (pauseCursor == 2) {
					previousState = state;
					state = 3;
				}
				else {
					if (pauseCursor == 0) {
						controller.resumeGame();
						return;
					}
					if (pauseCursor == 3) {
						// Progress is kept only when past the first value of statusBar.state with lives
						// left (bombCount holds the lives). Flag 1 makes START open the menu with CONTINUE.
						if (controller.statusBar.state > 1 && controller.statusBar.bombCount > 0) {
							savedGameData[0] = 1;
							savedGameData[1] = controller.statusBar.state;
							savedGameData[2] = controller.statusBar.lives - controller.justBeenPoints;
							savedGameData[3] = controller.statusBar.bombCount;
						}
						else {
							savedGameData[0] = 0;
						}
						// Cleared after it has been subtracted from the saved lives value.
						controller.justBeenPoints = 0;
						state = 2;
						startCursor = 0;
					}
					else if (pauseCursor == 1) {
						controller.retryLevel();
						return;
					}
				}
			}
			else if (state == 7) {
				if (startCursor == 0) {
					controller.startNewGame();
					return;
				}
				if (startCursor == 1) {
					controller.restoreSavedGame(savedGameData);
					return;
				}
				if (startCursor == 2) {
					state = 2;
				}
			}
			else if (state == 6) {
				if (startCursor == 0) {
					controller.startNewGame();
					return;
				}
				if (startCursor == 1) {
					state = 2;
				}
			}
			repaint();
		}
		// -7 (the right soft key) goes back from options, the start menus and help.
		if (keyCode == -7) {
			if (state == 3) {
				state = previousState;
				optionsCursor = 0;
			}
			else if (state == 7 || state == 6) {
				state = 2;
			}
			else if (state == 4) {
				state = 2;
			}
			repaint();
		}
		if (gameAction == 1 || keyCode == 50) {
			if (state == 2) {
				if (mainCursor > 0) {
					--mainCursor;
				}
				else {
					// Moving up from the first item wraps to QUIT.
					mainCursor = 4;
				}
			}
			else if (state == 3) {
				if (optionsCursor > 0) {
					--optionsCursor;
				}
				else {
					// Wraps to the BACK row, one past the last option.
					optionsCursor = optionItemList.length;
				}
			}
			else if (state == 5) {
				if (pauseCursor > 0) {
					--pauseCursor;
				}
				else {
					pauseCursor = pauseMenuItemList.length - 1;
				}
			}
			else if (state == 7 || state == 6) {
				if (startCursor > 0) {
					--startCursor;
				}
				else if (state == 6) {
					startCursor = 1;
				}
				else if (state == 7) {
					startCursor = 2;
				}
			}
			else if (state == 4 && helpScroll > 0) {
				--helpScroll;
			}
			repaint();
		}
		if (gameAction == 6 || keyCode == 56) {
			if (state == 2) {
				if (mainCursor < 4) {
					++mainCursor;
				}
				else {
					mainCursor = 0;
				}
			}
			else if (state == 3) {
				if (optionsCursor < optionItemList.length) {
					++optionsCursor;
				}
				else {
					optionsCursor = 0;
				}
			}
			else if (state == 5) {
				if (pauseCursor < pauseMenuItemList.length - 1) {
					++pauseCursor;
				}
				else {
					pauseCursor = 0;
				}
			}
			else if (state == 6) {
				if (startCursor == 0) {
					++startCursor;
				}
				else {
					startCursor = 0;
				}
			}
			else if (state == 7) {
				if (startCursor < 2) {
					++startCursor;
				}
				else {
					startCursor = 0;
				}
			}
			else if (state == 4 && helpScroll < MenuCanvas.helpText.length - menuBackground.getHeight() / 8) {
				++helpScroll;
			}
			repaint();
		}
		// '4' and '6' flip the highlighted option as well.
		if (keyCode == 52 || keyCode == 54) {
			if (state == 3) {
				toggleOption();
			}
			repaint();
		}
	}

	private void toggleOption() {
		// Flips only when the cursor is on an option row, not on BACK; the light setting applies
		// at once, while vibration is read later in run.
		if (optionsCursor >= 0 && optionsCursor < optionValues.length) {
			optionValues[optionsCursor] = !optionValues[optionsCursor];
		}
		if (optionsCursor == 1) {
			DeviceControl.setLights(0, optionValues[1] ? 100 : 0);
		}
	}

	void saveHighscores() {
		try {
			final RecordStore recordStore = RecordStore.openRecordStore("bombblastic", true);
			if (recordStore == null) {
				return;
			}
			for (int i = 0; i < highscoreNames.length; ++i) {
				try {
					final byte[] bytes = highscoreNames[i].getBytes();
					// A record is added only when its target id is the next free id, otherwise it
					// is overwritten; names go to ids 6-15.
					if (recordStore.getNextRecordID() == i + 2 + savedGameData.length) {
						recordStore.addRecord(bytes, 0, bytes.length);
					}
					else {
						recordStore.setRecord(i + 2 + savedGameData.length, bytes, 0, bytes.length);
					}
				}
				catch (Exception ex) { }
				System.gc();
			}
			for (int j = 0; j < highscoreScores.length; ++j) {
				try {
					final byte[] bytes2 = String.valueOf(highscoreScores[j]).getBytes();
					// Scores are stored as decimal text in ids 16-25.
					if (recordStore.getNextRecordID() == j + 2 + savedGameData.length + highscoreNames.length) {
						recordStore.addRecord(bytes2, 0, bytes2.length);
					}
					else {
						recordStore.setRecord(j + 2 + savedGameData.length + highscoreNames.length, bytes2, 0, bytes2.length);
					}
				}
				catch (Exception ex2) { }
				System.gc();
			}
			recordStore.closeRecordStore();
			final RecordStore recordStore2 = null;
		}
		catch (Exception ex3) { }
	}

	void loadHighscores() {
		try {
			final RecordStore recordStore = RecordStore.openRecordStore("bombblastic", true);
			// The table is read only when the store holds exactly 1+4+10+10=25 records; otherwise
			// the defaults stay.
			if (recordStore.getNumRecords() == 1 + savedGameData.length + highscoreNames.length + highscoreScores.length) {
				for (int i = 0; i < highscoreNames.length; ++i) {
					try {
						final byte[] record = recordStore.getRecord(2 + savedGameData.length + i);
						highscoreNames[i] = new String(record);
					}
					catch (Exception ex) {
						highscoreNames[i] = "";
					}
					System.gc();
				}
				for (int j = 0; j < highscoreScores.length; ++j) {
					try {
						final byte[] record2 = recordStore.getRecord(2 + savedGameData.length + highscoreNames.length + j);
						// An unreadable name becomes "" and an unparsable score becomes 0.
						highscoreScores[j] = Integer.parseInt(new String(record2));
					}
					catch (Exception ex2) {
						highscoreScores[j] = 0;
					}
					System.gc();
				}
			}
			recordStore.closeRecordStore();
			final RecordStore recordStore2 = null;
		}
		catch (Exception ex3) { }
		System.gc();
	}

	void loadSettings() {
		try {
			final RecordStore recordStore = RecordStore.openRecordStore("bombblastic", true);
			try {
				final byte[] record = recordStore.getRecord(1);
				// Record 1 must hold exactly one byte per option, where 1 means on.
				if (record != null && record.length == optionValues.length) {
					for (int i = 0; i < optionValues.length; ++i) {
						optionValues[i] = (record[i] == 1);
					}
				}
			}
			catch (Exception ex) { }
			for (int j = 0; j < savedGameData.length; ++j) {
				try {
					final byte[] record2 = recordStore.getRecord(j + 2);
					if (record2 != null) {
						savedGameData[j] = Integer.parseInt(new String(record2));
					}
				}
				catch (Exception ex2) {
					// A missing or non-numeric record becomes 0, so a fresh store leaves no saved
					// progress.
					savedGameData[j] = 0;
				}
			}
			recordStore.closeRecordStore();
			final RecordStore recordStore2 = null;
			System.gc();
		}
		catch (Exception ex3) { }
		System.gc();
	}

	void saveSettings() {
		try {
			final RecordStore recordStore = RecordStore.openRecordStore("bombblastic", true);
			if (recordStore == null) {
				return;
			}
			final byte[] array = new byte[optionValues.length];
			for (int i = 0; i < optionValues.length; ++i) {
				array[i] = (optionValues[i] ? (byte)1 : 0);
			}
			try {
				// On an empty store the next id is 1, so the options record is created as id 1.
				if (recordStore.getNextRecordID() == 1) {
					recordStore.addRecord(array, 0, array.length);
				}
				else {
					recordStore.setRecord(1, array, 0, array.length);
				}
			}
			catch (Exception ex) { }
			final RecordStore recordStore2 = null;
			for (int j = 0; j < savedGameData.length; ++j) {
				final byte[] bytes = String.valueOf(savedGameData[j]).getBytes();
				try {
					// Records 2-5 are written in order, each as a decimal string of
					// savedGameData[j].
					if (recordStore.getNextRecordID() == j + 2) {
						recordStore.addRecord(bytes, 0, bytes.length);
					}
					else {
						recordStore.setRecord(j + 2, bytes, 0, bytes.length);
					}
				}
				catch (Exception ex2) { }
			}
			recordStore.closeRecordStore();
			final RecordStore recordStore3 = null;
		}
		catch (Exception ex3) { }
	}
}
