package com.sellaza.games.XBikeStunts;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main MIDlet class for the XBikeStunts game.
 * Handles resource loading, caching, and overall application lifecycle.
 */
public class XBikeStunts extends MIDlet {

	/**
	 * Singleton instance of the MIDlet.
	 */
	static XBikeStunts instance;

	/** Set once all cities are passed: opens STUNT AWARDS in the menu (the game has no sound). */
	boolean soundEnabled = false;

	boolean running = true;

	/** Flag indicating if vibration feedback is enabled. */
	boolean vibraEnabled;

	/** Top 10 player names for high score table. */
	String[] playerNames;

	/** Top 10 player scores corresponding to names. */
	int[] playerScores;

	/** Initials for current player entry (A-Z). */
	char[] initials = {'A', 'A', 'A'};

	/** RMS record store for settings and high scores. */
	RecordStore recordStore;

	/** MIDlet display reference. */
	Display display;

	/** Millisecond timer start time. */
	private long then;

	/** Reference to GameCanvas instance. */
	GameCanvas gameCanvas;

	/** Table data loaded from /tabN.dat resources. */
	public byte[][] sinTable;

	/** Sprite dimensions table [width, height] indexed by frame ID. */
	public static final short[][] spriteSizes = {
		{100, 22}, {100, 22}, {100, 22}, {100, 22}, {100, 22},
		{48, 129}, {48, 180}, {48, 195},
		{9, 9},
		{88, 34}, {96, 32}, {96, 7},
		{24, 184}, {24, 138},
		{40, 128}, {40, 114}, {24, 168}, {40, 138}, {32, 138}, {40, 138}, {40, 138},
		{32, 62}, {24, 92},
		{16, 15}, {16, 11}, {32, 7}, {16, 11},
		{22, 45}, {32, 55}, {6, 351},
		{63, 26}, {71, 26},
		{96, 45}
	};

	/** Transparency flags for each sprite frame. */
	public static final boolean[] spriteMasked = {
		false, false, false, false, false,
		false, true,  true,
		true,
		false, true,  true,
		true,  true,
		true,  true,  true,  true,  true,  true,  true,
		true,  true,
		true,  true,  true,  true,
		true,  true,  true,
		true,  true,
		true
	};

	/** RGB444 pixels of sprite 11. */
	short[] menuPixels;

	/** RGB444 pixels of sprite 32. */
	short[] splashPixels;

	/** Cached sprite pixel data indexed by frame ID. */
	private short[][] spritePixels = new short[32][];

	/** Reusable sprite rendering buffer (32x55 max). */
	private short[] drawBuffer = new short[32 * 55];

	/** Group-to-frame mapping for sprite preloading by game state. */
	private static final int[][] spriteGroups = new int[][]{
		new int[]{9, 10, 0, 5},
		new int[]{3, 5, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 28},
		new int[]{2, 5, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 26},
		new int[]{7, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22},
		new int[]{1, 5, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 27},
		new int[]{4, 6, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 28},
		new int[]{0, 5, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 26}
	};

	/** Last cached sprite ID (optimization to avoid resizing every frame). */
	int cachedSprite = -1;
	int cachedHeight;
	int cachedWidth;

	/** Indexed color palette for tile decoding (16 colors). */
	short[] palette;

	/** Per-frame indexed pixel data for tile/background sprites. */
	byte[][] imageData = new byte[11][];

	/** Render buffer for tile drawing (row stride 40). */
	short[] tileBuffer = new short[7360];

	/** Current language index (0 for English). */
	private static int currentLanguage = 0;

	/**
	 * MIDlet lifecycle: Called when app starts.
	 * Initializes resources, loads settings, and creates the game canvas.
	 */
	public void startApp() {
		if (gameCanvas != null) return;
		playerNames = new String[10];
		playerScores = new int[10];
		// The palette is loaded first so that indexed tile data can be decoded on the first draw.
		loadPalette("/res00.pal");
		loadRecords();
		instance = this;
		// Only table 0 fits in this array, so loadTab may only be called with 0 here.
		sinTable = new byte[1][];
		loadTab(0);
		
		// The first two ids get dedicated fields. spritePixels has only 32 slots (0 to 31), so
		// sprite 32 cannot be stored there.
		int[] imagesToLoad = {32, 11, 8, 29, 30, 31, 23, 24, 25};
		for (int i = 0; i < imagesToLoad.length; ++i)
			if (i == 0)
				splashPixels = loadSprite(imagesToLoad[i]);
			else if (i == 1)
				menuPixels = loadSprite(imagesToLoad[i]);
			else {
				spritePixels[imagesToLoad[i]] = loadSprite(imagesToLoad[i]);
			}
			
		display = Display.getDisplay(this);
		gameCanvas = new GameCanvas(this);
		gameCanvas.start();
	}

	/** MIDlet lifecycle: Called when app is paused (e.g., phone call). */
	public void pauseApp() {
	}

	/** MIDlet lifecycle: Called when app should terminate. */
	public void destroyApp(boolean unconditional) {
		// Destroying the MIDlet always persists settings and scores.
		saveRecords();
	}

	/** Gracefully exits the MIDlet and clears static instance. */
	public static void quit() {
		if (instance != null) {
			instance.destroyApp(false);
			instance.notifyDestroyed();
			// Clearing the instance makes a second quit() do nothing.
			instance = null;
		}
	}

	/** Utility sleep method that handles InterruptedException. */
	public static void sleep(long ms) {
		try {
			// Non-positive durations return at once, and an interruption just ends the sleep
			// early.
			if (ms > 0) {
				Thread.sleep(ms);
			}
		} catch (InterruptedException ie) {
		}
	}

	/** Resets the millisecond timer to system time. */
	public void resetTimer() {
		then = System.currentTimeMillis();
	}

	/** Returns elapsed time since last resetTimer() call. */
	public long elapsedMillis() {
		return System.currentTimeMillis() - then;
	}

	/**
	 * Starts device vibration with the given duration and level.
	 * Only works if vibraEnabled flag is true and DeviceControl is available.
	 */
	public void vibrate(int duration, int level) {
		if (vibraEnabled) {
			try {
				// Failures from the device call are ignored, so vibration is best effort.
				DeviceControl.startVibra(duration, level);
			} catch (Exception e) {
			}
		}
	}

	/** Sets device light 0 to level 99 (if supported by DeviceControl). */
	public void flashLights() {
		try {
			DeviceControl.setLights(0, 99);
		} catch (IllegalArgumentException e) {
		}
	}

	/** Loads persistent game data from RMS record store with fallback defaults. */
	public void loadRecords() {

		String defaultNames[] = {"CST", "AME", "MDF", "JAR", "JAD", "AMI", "AAA", "GOA", "MP3", "DUP"};
		int defaultScores[] = {
			10000, 9000, 8000, 7000, 6000,
			5000, 4000, 3000, 2000, 1000
		};
		try {
			recordStore = RecordStore.openRecordStore("BMXRacer", true);
			if (recordStore.getNumRecords() != 0) {
				// Records 1 to 4 are assumed to hold control flags, names, scores and initials;
				// any record present implies all four.
				byte controlBuf[] = recordStore.getRecord(1);
				byte nameBuf[] = recordStore.getRecord(2);
				byte scoreBuf[] = recordStore.getRecord(3);
				byte initialBuf[] = recordStore.getRecord(4);
				initials[0] = (char) initialBuf[0];
				initials[1] = (char) initialBuf[1];
				initials[2] = (char) initialBuf[2];
				vibraEnabled = (controlBuf[0] == 1);
				soundEnabled = (controlBuf[1] == 1);
				int nameOffset = 0;
				int scoreOffset = 0;
				for (int i = 0; i < 10; ++i) {
					// Scores are 4 big-endian bytes each, and names are 3 bytes each.
					int s = ((scoreBuf[scoreOffset + 0] << 24) & 0xFF000000)
									| ((scoreBuf[scoreOffset + 1] << 16) & 0x00FF0000)
									| ((scoreBuf[scoreOffset + 2] << 8) & 0x0000FF00)
									| (scoreBuf[scoreOffset + 3] & 0x000000FF);

					playerScores[i] = s;
					playerNames[i] = new String(nameBuf, nameOffset, 3);
					scoreOffset += 4;
					nameOffset += 3;
				}
			} else {
				// The defaults stay in memory only; they reach the store at the next saveRecords.
				vibraEnabled = true;
				soundEnabled = false;
				for (int i = 0; i < defaultNames.length; i++) {
					playerNames[i] = defaultNames[i];
					playerScores[i] = defaultScores[i];
				}
				byte
								nameBuf[] = null,
								scoreBuf[] = null;
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			for (int i = 0; i < defaultNames.length; i++) {
				playerNames[i] = defaultNames[i];
				playerScores[i] = defaultScores[i];
			}
		}
	}

	/** Serializes all settings and high scores to persistent RMS storage. */
	public void saveRecords() {
		byte[] nameBuf;
		nameBuf = new byte[10 * 3];
		byte[] scoreBuf;
		scoreBuf = new byte[10 * 4];
		byte[] controlBuf;
		controlBuf = new byte[2];
		byte[] initialBuf;
		initialBuf = new byte[3];

		initialBuf[0] = (byte) initials[0];
		initialBuf[1] = (byte) initials[1];
		initialBuf[2] = (byte) initials[2];
		controlBuf[0] = (byte) (vibraEnabled ? 1 : 0);
		controlBuf[1] = (byte) (soundEnabled ? 1 : 0);

		int nameOffset = 0;
		int scoreOffset = 0;
		for (int i = 0; i < 10; ++i) {
			// Every name must have at least 3 characters. Only the low byte of each char is kept.
			nameBuf[nameOffset + 0] = (byte) playerNames[i].charAt(0);
			nameBuf[nameOffset + 1] = (byte) playerNames[i].charAt(1);
			nameBuf[nameOffset + 2] = (byte) playerNames[i].charAt(2);

			int s = playerScores[i];
			// Big-endian, matching loadRecords. For example, 10000 (0x2710) is stored as 00 00 27
			// 10.
			scoreBuf[scoreOffset + 0] = (byte) ((s & 0xFF000000) >> 24);
			scoreBuf[scoreOffset + 1] = (byte) ((s & 0x00FF0000) >> 16);
			scoreBuf[scoreOffset + 2] = (byte) ((s & 0x0000FF00) >> 8);
			scoreBuf[scoreOffset + 3] = (byte) ((s & 0x000000FF));

			nameOffset += 3;
			scoreOffset += 4;
		}

		try {
			recordStore = RecordStore.openRecordStore("BMXRacer", true);
			if (recordStore.getNumRecords() == 0) {
				// In an empty store, record ids start at 1, so this order gives controls, names,
				// scores and initials ids 1 to 4 as read back by loadRecords.
				recordStore.addRecord(controlBuf, 0, controlBuf.length);
				recordStore.addRecord(nameBuf, 0, nameBuf.length);
				recordStore.addRecord(scoreBuf, 0, scoreBuf.length);
				recordStore.addRecord(initialBuf, 0, initialBuf.length);
			} else {
				recordStore.setRecord(1, controlBuf, 0, controlBuf.length);
				recordStore.setRecord(2, nameBuf, 0, nameBuf.length);
				recordStore.setRecord(3, scoreBuf, 0, scoreBuf.length);
				recordStore.setRecord(4, initialBuf, 0, initialBuf.length);
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException re) {
			re.printStackTrace();
		}
	}

	/** Loads 64 bytes of table data from /tabN.dat, skipping a two-byte header. */
	public void loadTab(int i) {
		InputStream is;
		int code;
		try {
			String s;
			s = new String("/tab" + i + ".dat");
			is = getClass().getResourceAsStream(s);
			// The two header bytes are read only to skip them.
			code = (((byte) is.read() & 0xFF) << 8) | ((byte) is.read() & 0xFF);
			sinTable[i] = new byte[64];
			// A single read may return fewer than 64 bytes, which leaves the rest zero.
			is.read(sinTable[i], 0, sinTable[i].length);
			s = null;
			is.close();
			is = null;
		} // end of try block
		catch (IOException ioex) {
			throw new RuntimeException(ioex.getMessage());
		}
	}

	/** Loads the sprites of the given group from spriteGroups table. */
	public void loadSpriteGroup(int currentState) {
		int tabCount = spriteGroups[currentState].length;
		int tabIndex;
		
		for (int i = 0; i < tabCount; ++i) {
			tabIndex = spriteGroups[currentState][i];
			spritePixels[tabIndex] = loadSprite(tabIndex);
		}
	}

	/** Releases the sprites of the given group to free memory. */
	public void unloadSpriteGroup(int currentState) {
		int tabIndex;
		int tabCount = spriteGroups[currentState].length;
		for (int i = 0; i < tabCount; ++i) {
			// Groups share frames such as 5 and 12 to 22, so unloading one group also clears
			// frames listed in another. imageData is left untouched.
			tabIndex = spriteGroups[currentState][i];
			spritePixels[tabIndex] = null;
			System.gc();
		}
		System.gc();
	}

	/** Loads a single sprite frame from JAR resources. */
	public short[] loadSprite(int index) {
		// Special case: background tiles use indexed color
		if (index >= 12 && index <= 22) {
			loadImageData("/res" + index + ".dat", index);
			return null;
		}

		short p[] = null;
		InputStream is = null;
		String s;
		short w, h;
		int size;
		
		w = spriteSizes[index][0];
		h = spriteSizes[index][1];
		// Ids below 10 are zero-padded, for example "/res05.dat", while higher ids are not, for
		// example "/res23.dat".
		s = index < 10 ? new String("/res0" + index) : new String("/res" + index);
		s = s + ".dat";
		try {
			is = getClass().getResourceAsStream(s);
			size = w * h;
			p = new short[size];
			
			for (int i = 0; i < size; ++i) {
				// Each pixel is two big-endian bytes. Sprite 8 (9x9) reads 162 bytes.
				p[i] = (short) ((((byte) is.read() & 0xFF) << 8) | ((byte) is.read() & 0xFF));
			}
			is.close();
			is = null;
			s = null;
			System.gc();
		} // end of try block
		catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}

	/** Scales a sprite into a cached buffer and draws it; rescales only when sprite or size changes. */
	void drawCachedSprite(DirectGraphics dg, int sprite, int w, int h, int x, int y) {
		// Only the last scaled sprite is kept. Switching between two sprites or sizes every frame
		// rescales on every call.
		if (sprite != cachedSprite || cachedHeight != h || cachedWidth != w) {
			cachedSprite = sprite;
			cachedHeight = h;
			cachedWidth = w;

			int tempW = spriteSizes[sprite][0];
			int tempH = spriteSizes[sprite][1];
			int scrRow = toFixed(tempW);
			int toW = toFixed(w);
			int srcCol = toFixed(tempH);
			int toH = toFixed(h);

			// Both operands are 16.16, so the step is a 16.16 ratio of source size to target size.
			// For example, 32 source columns over 16 target columns gives 0x20000.
			int incX = divideFixed(scrRow, toW);
			int incY = divideFixed(srcCol, toH);
			int iy = 0;
			int col;

			for (int j = 0; j < h; j++) {
				col = 0;
				for (int i = 0; i < w; i++) {
					// drawBuffer rows have a stride of 32 (j << 5), so w must not exceed 32 and h
					// must not exceed 55 (32 * 55 buffer). Source indices come from the integer
					// part of the 16.16 positions: for the 32x55 sprite 28 drawn at w = 16, incX
					// is 2.0 (0x20000), so every second source column is taken.
					drawBuffer[i + (j << 5)] = spritePixels[sprite][(col >> 16) + (iy >> 16) * tempW];
					col += incX;
				}
				iy += incY;
			}
		}

		dg.drawPixels(drawBuffer, true, 0, 32, x, y, w, h, 0, 4444);
	}

	/** Loads a background image in 4-bit color indexed format. */
	void loadImageData(String filename, int index) {
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream(filename);
			// The buffer holds width * height bytes, filled by a single read call.
			imageData[index - 12] = new byte[spriteWidth(index) * spriteHeight(index)];
			is.read(imageData[index - 12]);
			is.close();
			is = null;
		} // end of try block
		catch (Exception e) {
			e.printStackTrace();
			System.out.println("exception during loading pallete image : " + filename + " id : " + index);
		}
	}

	/** Loads a 32-byte RGB444 palette for indexed color decoding. */
	void loadPalette(String filename) {
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream(filename);
			byte pal[] = new byte[32];
			is.read(pal);
			palette = decodePalette(pal);
			is.close();
			is = null;
		} // end of try block
		catch (Exception e) {
			e.printStackTrace();
			System.out.println("exception during loading pallete");
		}
	}

	/** Parses raw palette bytes into 16 short-color entries. */
	private short[] decodePalette(byte[] data) {
		// Every two big-endian bytes make one color, so 32 bytes give 16 entries.
		short[] pal = new short[data.length / 2];
		int offset = 0;
		
		for (int i = 0, len = pal.length; i < len; i++) {
			pal[i] = (short) (((((short) data[offset + 0]) & 0xFF) << 8) & 0xFF00
							| (((short) data[offset + 1]) & 0xFF));
			offset += 2;
		}
		return pal;
	}

	/** Decodes and renders indexed-color background tiles (2 pixels per byte). */
	void drawTiles(DirectGraphics dg, int index, int baseY, int w, int h, int startX, int startY) {
		// Decoded rows use a stride of 40 pixels in the render buffer
		int packIdx = 0;
		int rowOffset = 0;
		byte col;

		// Each byte packs two 4-bit palette indices, high nibble first, so w becomes bytes per
		// row.
		w /= 2;
		for (int j = 0; j < h; j++) {
			// baseY selects the starting row, which lets drawSpriteFrame pick a frame by row
			// offset within one tile sheet.
			rowOffset = (j + baseY) * w;
			
			for (int i = 0; i < w; i++) {
				col = imageData[index - 12][i + rowOffset];
				tileBuffer[packIdx] = palette[(col >> 4) & 0xf];
				++packIdx;
				tileBuffer[packIdx] = palette[col & 0xf];
				++packIdx;
			}
			packIdx = (j + 1) * 40;
		}
		
		// Draw the decoded rows in one call
		dg.drawPixels(tileBuffer, true, 0, 40, startX, startY, w * 2, h, 0, 4444);
	}

	/** Draws a single sprite using simple linear blit. */
	public void drawSprite(DirectGraphics dg, int sprite, boolean masked, int x, int y, int t) {
		// A sprite is drawn with transparency only if the caller asks for it and the sprite's flag
		// in spriteMasked is set.
		final boolean nohash = masked ? spriteMasked[sprite] : false;
		
		try {
			// Exceptions, for example from a sprite slot that is null, are swallowed and nothing
			// is drawn.
			dg.drawPixels(spritePixels[sprite], nohash, 0, spriteWidth(sprite), x, y, spriteWidth(sprite), spriteHeight(sprite), t, 4444);
		} // end of try block
		catch (Exception e) {
		} // end of catch
	}

	/** Draws a specific animation frame of a sprite sheet. */
	public void drawSpriteFrame(DirectGraphics dg, int sprite, boolean masked, int frame, int maxFrames, int x, int y, int t) {
		// Frames are stacked vertically. h is one frame's height, and w is the pixel count of one
		// frame, used as the offset into the pixel array.
		final int h = spriteSizes[sprite][1] / maxFrames;
		final int w = spriteSizes[sprite][0] * h;
		
		// Negative frames are clamped to 0, and frames past the end wrap around.
		if (frame < 0) frame = 0;
		if (frame >= maxFrames) frame %= maxFrames;
		
		try {
			// Sprites 12 to 22 have no RGB444 pixels; they are drawn from the indexed imageData.
			if (sprite >= 12 && sprite <= 22) {
				drawTiles(dg, sprite, h * frame, spriteWidth(sprite), h, x, y);
			} // end of if
			else {
				dg.drawPixels(spritePixels[sprite], masked, w * frame, spriteWidth(sprite), x, y, spriteWidth(sprite), h, t, 4444);
			}
		} // end of try block
		catch (Exception e) {
		} // end of catch
	}

	/** Renders font text using sprite-based bitmap font for menu display.
	 * 
	 * @param g: Graphics context
	 * @param r: Text to draw
	 * @param y: Vertical position
	 * @param alignMode: 0=center, 1=left, 2=right
	 * @param fromX: X offset for alignment
	 * @param selected: Show selection arrows if true
	 */
	void drawText(Graphics g, String r, int y, int alignMode, int fromX, boolean selected) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int toX = 0;
		int l = r.length();
		int fontFrame = -1;
		char c;

		switch (alignMode) {
			case 0 :
				// Centering assumes a 96-pixel-wide screen and 6-pixel glyphs. For example,
				// "OPTIONS" is 42 pixels wide, giving toX = 27.
				toX = 96 - (l * 6);
				toX >>= 1;
				break;
			case 1 :
				toX = fromX;
				break;
			case 2 :
				toX = fromX - (l * 6);
				break;
		}
		
		// Render each character of string
		for (int i = 0; i < l; i++) {
			fontFrame = -1;
			c = r.charAt(i);
			
			// Map ASCII to font frame
			if (c >= 'A' && c <= 'Z') {
				fontFrame = (c - 'A') << 3;
			}
			if (c >= '0' && c <= '9') {
				fontFrame = ((c - '0') + 26) << 3;
			}
			if (c == '!') fontFrame = 36 << 3;
			if (c == '_') fontFrame = 37 << 3;
			if (c == '#') fontFrame = 38 << 3;
			if (c == '-') fontFrame = 39 << 3;
			if (c == '.') fontFrame = 40 << 3;
			if (c == '?') fontFrame = 41 << 3;
			if (c == '/') fontFrame = 42 << 3;
			if (c == ':') fontFrame = 43 << 3;

			// Unmapped characters draw nothing but still take up a 6-pixel slot, because x comes
			// from i.
			if (fontFrame != -1) {
				// Each glyph takes 8 rows of the 6-pixel-wide sheet (index << 3 rows, times 6
				// pixels per row) but is drawn 7 tall. The last glyph, 43, starts at row 344 and
				// ends at row 350 of the 351-row sprite 29.
				dg.drawPixels(spritePixels[29], true, fontFrame * 6, 6, toX + (i * 6), y, 6, 7, 0, 4444);
			} // end of if
		}

		// Draw selection arrows
		if (selected) {
			dg.drawPixels(spritePixels[8], true, 0, 9, toX - 12, y - 1, 9, 9, 0, 4444);
			// Transform 8192 is the horizontal flip, so the same arrow sprite points the other way
			// on the right side.
			dg.drawPixels(spritePixels[8], true, 0, 9, toX + 3 + (l * 6), y - 1, 9, 9, 8192, 4444);
		}
	}

	/** Returns width of specified sprite frame from spriteSizes table. */
	public int spriteWidth(int f) {
		try {
			// Out-of-range ids give 0 instead of throwing.
			return spriteSizes[f][0];
		} catch (Exception is) {
			return 0;
		}
	}

	/** Returns height of specified sprite frame from spriteSizes table. */
	public int spriteHeight(int f) {
		try {
			return spriteSizes[f][1];
		} catch (Exception is) {
			return 0;
		}
	}

	/** Fixed-point conversion: int to 16.16 fixed-point. */
	public static int toFixed(int number) {
		return number << 16;
	}

	/** Fixed-point conversion: 16.16 fixed-point to int. */
	public static int toInt(int number) {
		return number >> 16;
	}

	/** Fixed-point addition. */
	public static int addFixed(int left, int right) {
		return left + right;
	}

	/** Fixed-point subtraction. */
	public static int subtractFixed(int left, int right) {
		return left - right;
	}

	/** Fixed-point multiplication (scales down by 65536). */
	public static int multiplyFixed(int left, int right) {
		// The product is taken in long so the 32.32 intermediate does not overflow before scaling
		// back. For example, toFixed(3) * toFixed(2) gives 6 << 16.
		return (int) ((((long) left) * ((long) right)) >> 16);
	}

	/** Fixed-point division (scales up by 65536). */
	public static int divideFixed(int left, int right) {
		int result;

		result = 0;
		if (right != 0) {
			// Shifting the dividend by 32 and the quotient back by 16 keeps a 16.16 result. For
			// example, toFixed(32) / toFixed(16) gives 2 << 16. A zero divisor yields 0 instead of
			// throwing.
			result = (int) (((((long) left) << 32) / ((long) right)) >> 16);
		}

		return result;
	}

	/** Localized string tables indexed by [language][stringIndex]. */
	private static final String menuStrings[][] =
	{
		{
			"TRACK RACE", "OPTIONS", "HELP", "HIGHSCORE", "QUIT", "VIBRA", "YES", "NO", "BACK", "RESUME", "END GAME", "NEW GAME", "MAIN MENU", "STUNT AWARDS", "BEST PLAYERS"
		}
	};

	private static final String helpStrings[][] =
	{
		{
			"EACH YEAR THE", "X-BIKE STUNT", "WORLDCUP TAKES", "PLACE.", "THIS TIME", "IN USA.", "THE WORLDS BEST",
			"X-BIKERS MEET", "AND COMPETE.", "WILL YOU BE", "ONE OF THEM?", "TAKE YOUR", "X-BIKE AND RIDE", "IN 6 CITIES.",
			"PERFORM VARIOUS", "STUNTS OVER", "OBSTACLES.", "PRESS KEYS FAST", "OR FALL DOWN!", "", "CONTROLS", " ",
			"2 - ACCELERATE", "8 - JUMP", "4 - LEFT", "6 - RIGHT", "0 OR RIGHT", "SOFTKEY - PAUSE", "", "STUNTS",
			" ", "8 - BUNNYHOP", "8,2 - TOBOGGAN", "8,4,6 - NO FOOT", "8,6,4 - NO HAND", "8,6,2 - TABLETOP", "8,6,6 - CAN-CAN",
			"8,2,6,6 -", "NO FOOT CAN-CAN", "8,4,6,2 -", "NO HAND NO FOOT", "", "X-BIKE STUNTS", "IS COPYRIGHT BY", "BRIGHTSOFT", ""
		}
	};

	private static String awardStrings[][] =
	{
		{
			"CONGRATULATIONS!", "", "YOU MADE", "", "SCORE AND", "", "PLACE!",
		}
	};

	private static final String rankNames[][] =
	{
		{
			"DISQUALIFIED", "STUPID ROOKY", "POOR GUY", "BEGINNER", "LOCAL LEAGUE", "BUNNY HOPPER", "TRICKY KID", "COUNTRY LEAGUE", "MEDIUM CLASS", "PROFESSIONAL", "EXPERT SKILL", "ADVANCED SKILL", "X-BIKE MASTER", "CHAMPION", "TRICK GURU", "WORLD CLASS", "X-BIKE GENIUS", "STUNT JESUS", "GOD LIKE"
		}
	};

	private static final String levelStrings[][] =
	{
		{
			"SCORE", "RATING", "PREPARE FOR", "NEXT LEVEL", "STAGE", "GET", "TO COMPLETE", "THE TRACK", "GET READY!",
			"HOP UNTIL", "YOU DROP", "YOU MANAGED", "TO MASTER", "ALL TRACKS!", "NOW TRY TO GET", "STUNT AWARDS!"
		}
	};

	// Localized string accessors
	public static String getMenuString(int index) {
		// Indices must be within the table for the current language; only language 0 exists.
		return menuStrings[currentLanguage][index];
	}

	public static String[] getAwardStrings() {
		return awardStrings[currentLanguage];
	}

	public static String[] getHelpStrings() {
		return helpStrings[currentLanguage];
	}

	public static String getRankName(int level) {
		return rankNames[currentLanguage][level];
	}

	public static String getLevelString(int index) {
		return levelStrings[currentLanguage][index];
	}
}
