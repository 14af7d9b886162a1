package com.sellaza.games.FoulPlay;

import javax.microedition.lcdui.Graphics;

/**
 * Text that rises from its start point and switches itself off after one second.
 */
public class FloatingText{
	long startTime;
	private int x, baseY, riseOffset;
	private String text;
	boolean active = false;
	/**
	 * FloatingText constructor
	 * @param tx The absolute x coordinate of the text's starting position
	 * @param y The y coordinate of the text's starting position
	 * @param string Contains the text
	 * @param startTime Sets the time when the show action occurs
	 * @param hLine Holds the Y co-ordinate of the starting point of the 'rise'
	 */
	FloatingText(int tx, int y, String string, long startTime, int hLine){
		show(tx, y, string, startTime, hLine);
	}

	/**
	 * Prepares a text bubble for display (or movement)
	 * @param tx The x coordinate of the text's starting position
	 * @param y The y coordinate of the text's starting position
	 * @param string Contains the text
	 * @param startTime Sets the time when the show action occurs
	 * @param hLine Holds the Y co-ordinate of the starting point of the 'rise'
	 */
	void show(int tx, int y, String string, long startTime, int hLine){
		// A startTime of -1 marks the text inactive and skips the edge check.
		if (startTime != -1){
			ResourceCanvas rc = (ResourceCanvas) FoulPlayGame.current;
			int glyphWidth = rc.font.getGlyphWidth();
			int cameraX = FoulPlayGame.current.match.cameraX;
		  	// Moves the text left so it ends at the right screen edge. With width 176, cameraX 50
		  	// and 5 glyphs of 8, tx 200 becomes 186, which is screen x 136.
		  	if (tx + (string.length() * glyphWidth) - cameraX > ResourceCanvas.virtualWidth){
		  		tx = ResourceCanvas.virtualWidth - ((string.length() * glyphWidth) - cameraX);
		  	}
		}
		this.x = tx;
		this.baseY = y;
		this.riseOffset = hLine;
		this.text = string;
		this.startTime = startTime;
		if (startTime == -1) this.active = false; else this.active = true;
	}

	/**
	 * Positions the Floating Text at the current rise Y coordinate
	 * Also updates the rise Y coordinate
	 * When more than 1000 ms have passed since the start time, the floating text is disabled.
	 * @param now The current time
	 * @return True if the floating text is still active, false if not
	 */
	boolean update(long now){
		if (now - startTime > 1000){
			active = false;
			return false;
		}
		// Subtracts the whole tenths of a second since start on every call, so the rise speeds up.
		// At 300 ms each update moves it 3 pixels.
		riseOffset = (int)(riseOffset - ((now - startTime))/ (long)100);
		return true;
	}

	/**
	 * Draw the text
	 * @param g The graphics object to draw on
	 */
	void draw(Graphics g){
		if (!this.active) return;
		ResourceCanvas rc = (ResourceCanvas) FoulPlayGame.current;
		rc.font.drawText(g, text, x, baseY + riseOffset);
	}
}
