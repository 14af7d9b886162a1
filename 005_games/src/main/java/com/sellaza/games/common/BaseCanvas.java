/*
 * Shared base for a full-screen game canvas. It loads numbered image and binary resources into
 * indexed arrays, draws whole images or single frames of vertical strips, maps key codes to five
 * held-key states, paces frames by wall-clock time and wraps record-store access. Subclasses must
 * call allocate before any image load and initTables before loadTable, and must set graphics
 * before drawing. Each record operation opens and closes the store named by setStoreName, so that
 * name must be set first unless createStore gets an explicit key.
 */
package com.sellaza.games.common;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class BaseCanvas extends GameCanvas {

    public Graphics graphics;

	// Image data.
	public Image[] images;
	/**
	 * Set after each image load. Since loadImages repaints before each load, every repaint sees
	 * the count of images loaded so far.
	 */
	public static int loadProgress; // Number of currently loaded images.
	// Keypresses.
	public boolean[] keyStates;

    // Sizes of binary resources [bytes].
    private static final int resourceSizes[] = { 30247 };

    private InputStream resourceStream;
	public byte[][] tables;
	public static int tablesLoaded;

	// Sound.
	public static boolean sfxEnabled;
	public static boolean musicEnabled;

	// Timer.
	private long startTime, currentTime;
	private long frameDuration;
	private long lastFrameTime, prevFrameTime;

	// RMS.
	private RecordStore recordStore;
	private String storeName;


    // ### GRAPHICS ###

    protected BaseCanvas() {
		super(false);
		setFullScreenMode(true);
    }

	// Allocates memory for the image array and key array.
	public final void allocate() {
		// Indices as set by updateKey: 0 fire, 1 up, 2 down, 3 left, 4 right.
		keyStates = new boolean[5];// n keys / each key 0 = OFF and 1 = ON;
		images = new Image[52];// n = Number of Images
	}

    // Load only one image.
    public final void loadImageWithRepaint(int index, boolean repaint) {
		if (repaint) { repaint(); serviceRepaints(); }
			loadImage(index);
			// Progress is set to 1 whatever the index, as for a one-image batch.
			loadProgress = 1;
    }

	public final void loadImages(int[] indices, boolean repaint) {
		int l = indices.length;
		for (int i = 0; i < l; i++) {
			if (repaint) { repaint(); serviceRepaints(); }
			loadImage(indices[i]);
			loadProgress = (short) (i + 1);
		}
	}

	public final void unloadImages(int[] indices) {
		int l = indices.length;
		for (int i = 0; i < l; i++) unloadImage(indices[i]);
	}

	public final void loadImage(int index) {
		try {
			// Names are zero-padded to two digits: index 3 loads /Resource/Res03.dat, and index 12
			// loads /Resource/Res12.dat.
			String path = (index < 10) ? "/Resource/Res0" + index + ".dat"
                : "/Resource/Res" + index + ".dat";
            System.out.println("I: " + path + " M: " + Runtime.getRuntime().freeMemory() + " L: " + images.length);
			images[index] = Image.createImage(path);
            System.gc();
		}
		catch (NullPointerException exc) {
			exc.printStackTrace();
			// Every failure, including a missing resource, surfaces as an unchecked
			// RuntimeException carrying only the message.
			throw new RuntimeException(exc.getMessage());
		}
		catch (Exception exc) {
			throw new RuntimeException(exc.getMessage());
		}
	}

	public final void unloadImage(int index) {
		images[index] = null;
        System.gc();
	}

	public final void drawImage(int n, int x, int y) {
		// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so x and y give the top-left corner.
		graphics.drawImage(images[n], x, y, 20);
	}

	public final void drawFrame(int n, int frame,
                                int width, int height, int x, int y) {
		// Frames are stacked vertically in one image, and the image is drawn shifted up by frame ×
		// height under a one-frame clip. Example: frame 2 of 16-pixel frames draws the image at y
		// − 32, so only its rows 32 to 47 show.
		int offsetY = -(frame * height);
		int cx = graphics.getClipX();
		int cy = graphics.getClipY();
		int cw = graphics.getClipWidth();
		int ch = graphics.getClipHeight();
		graphics.setClip(x, y, width, height);
		graphics.drawImage(images[n], x, y + offsetY, 20);
		// Restores the caller's clip so later drawing is not confined to this frame.
		graphics.setClip(cx, cy, cw, ch);
	}

	public final int getImageWidth(int n) {
		return images[n].getWidth();
	}

	public final int getImageHeight(int n) {
		return (images[n].getHeight());
	}

	// ### Keyboard ###

	public final boolean isLeft(int key) {
		boolean flag = false;
		if (getGameAction(key) == LEFT || key == KEY_NUM4) flag = true;
		return flag;
	}

	public final boolean isRight(int key) {
		boolean flag = false;
		if (getGameAction(key) == RIGHT || key == KEY_NUM6) flag = true;
		return flag;
	}

	public final boolean isUp(int key) {
		boolean flag = false;
		if (getGameAction(key) == UP || key == KEY_NUM2) flag = true;
		return flag;
	}

	public final boolean isDown(int key) {
		boolean flag = false;
		if (getGameAction(key) == DOWN || key == KEY_NUM8) flag = true;
		return flag;
	}

	public final boolean isFire(int key) {
		boolean flag = false;
		if (getGameAction(key) == FIRE || key == KEY_NUM5 ||
            key == 20) flag = true;
		return flag;
	}

    public final boolean isMenu(int key) {
		boolean flag = false;
		// Menu has no game action, so only key 0 or raw code 22 match.
		if (key == KEY_NUM0 || key == 22) flag = true;
		return flag;
	}

	private final void setKeyState(int key, boolean state) {
		// A press makes this key the only one held and clears all others, while a release clears
		// just this key.
		if (state) {
			for (int i = 0; i < keyStates.length; i++) {
				if (i == key) keyStates[i] = true;
				else keyStates[i] = false;
			}
		} else keyStates[key] = state;
	}

	public final void updateKey(int n, boolean state) {
		// Fire is tested first, so a code that maps to both fire and a direction counts only as
		// fire.
		if (isFire(n)) setKeyState(0, state);
		else if (isLeft(n)) setKeyState(3, state);
		else if (isRight(n)) setKeyState(4, state);
		else if (isDown(n)) setKeyState(2, state);
		else if (isUp(n)) setKeyState(1, state);
	}


	public final void initTables() {
		// Room for one table, so loadTable accepts only index 0, matching the single size in
		// resourceSizes.
		tables = new byte[1][];
		tablesLoaded = 0;
	}

	// Loads binary resources.
	public final void loadTable(int index) {
		try {
			String path = (index < 10) ? "/Data/tab0" + index + ".bin"
                : "/Data/tab" + index + ".bin";

            resourceStream = getClass().getResourceAsStream(path);

            // Reads bytes.
			int pos = 0;
            // The buffer is sized from resourceSizes, not from the stream. The loop repeats reads
            // because one read may return fewer bytes than asked, and it stops at end of stream or
            // when the buffer is full.
            int commitSize = resourceSizes[index];
			tables[index] = new byte[commitSize];
			int readBytes;
            do {
				readBytes = resourceStream.read(tables[index], pos,
                tables[index].length - pos);
				pos += readBytes;
			} while (readBytes != -1 && pos < tables[index].length);

			resourceStream.close(); resourceStream = null;
			tablesLoaded = index + 1;
		}
		catch (IOException exc) {
			exc.printStackTrace();
			throw new RuntimeException(exc.getMessage());
		}
		catch (NullPointerException exc) {
			exc.printStackTrace();
			// A missing resource yields a null stream, and the resulting NullPointerException is
			// rethrown as a RuntimeException.
			throw new RuntimeException(exc.getMessage());
		}
	}

	// ### TIMER ###

	public static final void sleep(int time) {
		// An interruption just ends the sleep early.
		try { Thread.sleep(time); }
		catch (InterruptedException exc) {}
	}

	// Sleeps for the rest of the frame to hold the given frame rate.
	public final void limitFrameRate(int fps) {
		// The gap is measured from the clock reading of the previous call. Example: at 25 fps a
		// frame lasts 40 ms, so if 15 ms passed, it sleeps 25 ms. A zero or negative gap is
		// treated as 10 ms.
		prevFrameTime = lastFrameTime;
		lastFrameTime = System.currentTimeMillis();
		long diff = lastFrameTime - prevFrameTime;
		long dur = 1000 / fps;
		if (diff <= 0) diff = 10;
        if (diff < dur) sleep((int)(dur - diff));
	}

	// A set of functions for calculating frame number.

	public final void startFrameTimer(int fps) {
		startTime = System.currentTimeMillis();
		currentTime = 0;
		// Integer division: 30 fps gives 33 ms per frame. getElapsedFrames divides by this value,
		// so calling it before this method divides by zero.
		frameDuration = 1000 / fps;
	}

	public final int getElapsedFrames() {
		int frames = 0;
		currentTime = System.currentTimeMillis();
		long duration = currentTime - startTime;
		// Counts whole frames since startFrameTimer. Example: 1230 ms at 20 fps gives 24.
		frames = (int)(duration / frameDuration);
		return frames;
	}

	// ### RMS ###

	public final void setStoreName(String name) {
		storeName = new String(name);
	}

	public final void createStore(String key) {
		try {
			String store;
			// A non-null key opens that store, and null falls back to storeName. Opening with
			// create set to true makes sure the store exists, and it is closed at once.
			if (key != null) store = new String(key);
			else store = storeName;

			recordStore = RecordStore.openRecordStore(store, true);
			recordStore.closeRecordStore();
		} catch (RecordStoreException exc) {
			throw new RuntimeException(exc.getMessage());
		}
	}

	// Reads a record of the store.

	public final byte[] readRecord(int id) {
		byte[] data = null;
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			// An empty store yields null without reading. Otherwise id must be an existing record
			// ID, or getRecord throws and the store is closed before the exception is rethrown
			// unchecked.
			if (recordStore.getNumRecords() != 0) data = recordStore.getRecord(id);
			recordStore.closeRecordStore();
		} catch (RecordStoreException exc) {
			closeStoreQuietly();
			throw new RuntimeException(exc.getMessage());
		}
		return data;
	}

	private void closeStoreQuietly() {
		if (recordStore == null) return;
		try { recordStore.closeRecordStore(); }
		catch (RecordStoreException ignored) {}
	}

	public final int writeRecord(byte[] data, int id) {
		int index = -1;
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			int numRecords = recordStore.getNumRecords();
			// A store holding fewer records than id gets a new record, and its assigned ID is
			// returned. Otherwise record id is overwritten and -1 is returned. Example: on an
			// empty store, id 1 adds the first record, which RMS numbers 1, and a later write with
			// id 1 overwrites it.
			if (numRecords < id) index = recordStore.addRecord(data, 0, data.length);
			else recordStore.setRecord(id, data, 0, data.length);
			recordStore.closeRecordStore();
		} catch (RecordStoreException exc) {
			closeStoreQuietly();
			throw new RuntimeException(exc.getMessage());
		}
		return index;
	}

}
