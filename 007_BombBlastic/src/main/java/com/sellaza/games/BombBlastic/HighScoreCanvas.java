/*
 * Shows the high-score table on the menu background in two modes: mode 0 lets the player spell a
 * name on a 7-column letter grid, and mode 1 scrolls the table upward. insertScore picks the mode
 * from a new score and opens a slot in the MenuCanvas arrays. The name is written into that slot
 * only when soft key 1 confirms it. Scrolling runs as a loop: paintScroll asks the display to call
 * run after each paint, and run moves scrollOffset and repaints.
 */
package com.sellaza.games.BombBlastic;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class HighScoreCanvas extends FullCanvas implements Runnable {
	MenuCanvas game;
	int rowHeight;
	int cursor;
	char[] nameChars = new char[6];
	int nameLength;

	int width;
	int height;
	int colWidth = 10;
	int columns = 7;
	/**
	 * Integer division gives 3, so rows 0 to 3 hold exactly 28 cells: 26 letters, the underscore
	 * and backspace.
	 */
	int lastRow = 26 / columns;
	String[] playerNames = new String[10];
	String[] scoreTexts = new String[10];

	Thread scroller;
	int scrollOffset;

	int mode = -1;
	/**
	 * One-character buffer reused by paintLetter for every grid cell.
	 */
	StringBuffer charBuf = new StringBuffer(" ");

	long lastTime;
	int insertIndex = -1;
	int newScore;

	HighScoreCanvas(MenuCanvas game) {
		this.game = game;
		rowHeight = 8;
		for (int i = 0; i < nameChars.length; i++)
			nameChars[i] = '_';

		width = getWidth();
		height = getHeight();
	}

	void startScrolling() {
		for (int i = 0; i < playerNames.length; i++) {
			playerNames[i] = game.highscoreNames[i];
			scoreTexts[i] = String.valueOf(game.highscoreScores[i]);
		}

		mode = 1;
		scrollOffset = 0;
		lastTime = System.currentTimeMillis();
		scroller = new Thread(this);
		// run is called directly, so the first scroll step happens on this thread; later steps
		// come from callSerially in paintScroll.
		scroller.run();
		repaint();
	}

	// checks for high score, asks for name if so
	void insertScore(int score) {
		boolean highScore = false;
		newScore = score;
		insertIndex = -1;
		// Finds the first rank the score strictly beats, so a tie leaves the old entry above.
		// Setting i to the length ends the loop.
		for (int i = 0; i < game.highscoreScores.length; i++)
			if (score > game.highscoreScores[i]) {
				insertIndex = i;
				i = game.highscoreScores.length;
				highScore = true;
			}
		if (highScore) {
			// Shifts ranks from insertIndex down by one and drops the last. Example: scores 50,
			// 40, 30 and a new 45 give insertIndex 1, so 40 moves to rank 2 and 30 to rank 3; rank
			// 1 keeps its old value until soft key 1 writes the name.
			for (int i = game.highscoreScores.length - 2; i >= insertIndex; i--) {
				// bump everyone down
				game.highscoreScores[i + 1] = game.highscoreScores[i];
				game.highscoreNames[i + 1] = game.highscoreNames[i];
			}
			mode = 0;
			repaint();
		} else
			startScrolling();
	}

	protected void paint(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);

		// Subtraction binds tighter than the shift, so this is (width - imageWidth) / 2, which
		// centres the image.
		int backX = width - game.menuBackground.getWidth() >> 1;
		int backY = height - game.menuBackground.getHeight() >> 1;
		g.drawImage(game.menuBackground, backX, backY, 0x0);

		switch (mode) {
		case 0:
			paintEntry(g);
			break;
		case 1:
			paintScroll(g);
			break;
		}
	}

	void paintScroll(Graphics g) {
		int x = (width - game.menuBackground.getWidth() >> 1) + 5;
		int y = (height - game.menuBackground.getHeight() >> 1) + 5;
		int w = game.menuBackground.getWidth() - 10;
		int h = game.menuBackground.getHeight() - 10;

		g.clipRect(x, y, w, h);
		g.translate(1, 0);

		// At offset 0 the title sits just below the clip box, and lines move up as run makes
		// scrollOffset more negative. A line is drawn only while its top lies between one row
		// above the box and the box's bottom edge.
		int drawY = scrollOffset + y + h;
		if (drawY < y + h && drawY >= y - rowHeight)
			MenuCanvas.drawText(g, "HIGHSCORE", drawY, 0, 0, false);

		drawY = drawY + 8;
		if (drawY < y + h && drawY >= y - rowHeight) {
			MenuCanvas.drawText(g, "NAME", drawY, 1, x, false);
			MenuCanvas.drawText(g, "POINTS", drawY, 2, x + w, false);
		}

		for (int i = 0; i < playerNames.length; i++) {
			// Entries start 24 pixels below the title and are 9 pixels apart, which is the
			// rowHeight + 1 that run uses for its wrap length.
			drawY = i * 9 + scrollOffset + 24 + y + h;
			if (drawY < y + h && drawY >= y - rowHeight) {
				MenuCanvas.drawText(g, playerNames[i], drawY, 1, x, false);
				MenuCanvas.drawText(g, scoreTexts[i], drawY, 2, x + w, false);
			}
		}

		g.translate(-1, 0);
		g.setClip(0, 0, width, height);
		// Schedules run after this paint, which keeps the scroll going while mode stays 1.
		game.display.callSerially(this);
	}

	void paintEntry(Graphics g) {
		// Centres the grid of 7 by 4 cells, each 10 by 8 pixels, and shifts it down by one row.
		int x = (width - colWidth * columns >> 1) + 1;
		int y = (height - (lastRow + 1) * rowHeight >> 1) + rowHeight;
		g.translate(x, y);
		for (int i = 0; i < 26 + 2; i++)
			paintLetter(g, i, cursor == i);
		g.translate(-x, -y);
		MenuCanvas
				.drawText(g, new String(nameChars), rowHeight + 4, 0, 0, false);
	}

	// 0 - 25 are A to Z, 26 is underscore, 27 is backspace '<'
	void paintLetter(Graphics g, int letter, boolean highlight) {
		char c = 'A';
		if (letter < 26)
			c += letter;
		if (letter == 26)
			c = '_';
		if (letter == 27)
			c = '<';
		charBuf.setCharAt(0, c);

		if (highlight) {
			// With colWidth 10 this is 1, so the 8-pixel red box starts one pixel left of the
			// glyph, which is drawn at x 2 in the cell.
			int offsetX = (colWidth - 6 >> 1) - 1;
			g.setColor(192, 0, 0);
			g.fillRect(offsetX + letter % columns * colWidth, letter / columns
					* rowHeight, 8, rowHeight - 1);
			g.setColor(255, 255, 255);
		}

		// ratio holds the cell's top y and y holds its x inside the translated grid.
		int ratio = letter / columns * rowHeight;
		int y = (colWidth - 6 >> 1) + letter % columns * colWidth;
		MenuCanvas.drawText(g, charBuf.toString(), ratio, 1, y, false);
	}

	protected void keyPressed(int keyCode) {
		switch (mode) {
		case 0:
			int col = cursor % columns;
			int row = cursor / columns;
			// Moves wrap around: up from row 0 goes to lastRow, and left from column 0 goes to the
			// last column. cursor is rebuilt from row and col after the switch.
			switch (keyCode) {
			case Canvas.KEY_NUM2:
				if (row > 0)
					row--;
				else if (row == 0)
					row = lastRow;
				break;
			case Canvas.KEY_NUM8:
				if (row < lastRow)
					row++;
				else if (row == lastRow)
					row = 0;
				break;
			case Canvas.KEY_NUM4:
				if (col > 0)
					col--;
				else if (col == 0)
					col = columns - 1;
				break;
			case Canvas.KEY_NUM6:
				if (col < columns - 1)
					col++;
				else if (col == columns - 1)
					col = 0;
				break;
			case Canvas.KEY_NUM5:
				// Letters and the underscore cell append only while fewer than six characters are
				// entered, and cell 26 stores a space. Backspace is checked separately, so it
				// still works when the name is full.
				if (nameLength < nameChars.length) {
					if (cursor < 26)
						nameChars[nameLength++] = (char) ('A' + (char) cursor);
					if (cursor == 26)
						nameChars[nameLength++] = ' ';
				}
				if (nameLength > 0) {
					if (cursor == 27)
						nameChars[--nameLength] = '_';
				}
				break;
			case FullCanvas.KEY_SOFTKEY1:
				// Unused slots still hold '_', which become spaces in the stored name.
				String res = new String(nameChars);
				res = res.replace('_', ' ');
				game.highscoreNames[insertIndex] = res;
				game.highscoreScores[insertIndex] = newScore;
				startScrolling();
				return;
			case FullCanvas.KEY_SOFTKEY2:
				if (nameLength > 0)
					nameChars[--nameLength] = '_';
				break;
			}
			cursor = row * columns + col;
			repaint();
			break;
		case 1:
			if (keyCode == FullCanvas.KEY_SOFTKEY1 || keyCode == FullCanvas.KEY_SOFTKEY2) {
				// Either soft key hands the display back to the menu canvas with state 2 and
				// cursor 2.
				game.state = 2;
				game.mainCursor = 2;
				game.display.setCurrent(game);
				scroller = null;
				System.gc();
			}
			break;
		}
	}

	public void run() {
		long now = System.currentTimeMillis();
		// keep the backlight on when option 1 is set
		if (game.optionValues[1])
			DeviceControl.setLights(0, 100);

		// Aims for one step every 75 ms: if called early it sleeps for the rest of the interval
		// and moves 1 pixel; if called late it moves 2 pixels to catch up.
		if (now - lastTime <= 75) {
			try {
				Thread.sleep(75 - (now - lastTime));
			} catch (Exception e) {
			}
			scrollOffset--;
		} else if (now - lastTime > 75)
			scrollOffset -= 2;
		lastTime = System.currentTimeMillis();
		// Wraps once the whole table has passed the top: 10 rows of 9 pixels, 16 for the title and
		// header, plus the background height. With a 100-pixel image that is 206.
		if (-scrollOffset > playerNames.length * (rowHeight + 1) + rowHeight * 2
				+ game.menuBackground.getHeight())
			scrollOffset = 0;
		repaint();
	}
}
