/*
 * Supplies a full-screen canvas base for subclasses. It draws from an indexed image array, reads
 * fixed-size binary tables and small records, maps raw key codes to directions and paces frames.
 * detectPlatform must run before any image load, since it creates the 36-slot images array that
 * loadImageResource fills; likewise initTables creates the 13-slot array that loadTable fills. The
 * graphics and directGraphics fields are not assigned in this class, so they must hold the current
 * context before any draw call. The load methods clear busy while loading, optionally repainting
 * between steps, and set it again when done; loadProgress and tablesLoaded report progress.
 */
package com.sellaza.common;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas base with image, table, key, timing and record store helpers. Image resources
 * come in /Resource/ResNN.dat, table data in /Data/tabNN.bin.
 */
public abstract class BaseCanvas extends FullCanvas {

    public Graphics graphics;
    public DirectGraphics directGraphics;

    /**
     * Cleared at the start of each load method and set again once it finishes, so a paint
     * triggered during loading sees false.
     */
    public boolean busy;

    // loaded images
    public Image[] images;
    /**
     * Counts the images done in the current loadImages call, from 1 up to to - from; loadImage
     * sets it to 1.
     */
    public static int loadProgress;  // number of images loaded by the last load call

    // platform and key layout
    public boolean is3660;
    /**
     * 0 by default and 1 when the platform string contains 3650; with 1, the up, down and fire
     * tests accept only game actions and not the keypad digits.
     */
    public short keyLayout;
    public boolean is7650;
    /**
     * Default to '4', '5' and '6', and become '2', '#' and '*' for layout 1; the key tests in this
     * class do not read them.
     */
    public char keyLeft;
    public char keyFire;
    public char keyRight;
    /**
     * Filled by saveClip and read back by restoreClip; there is only one slot, so a second save
     * overwrites the first.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;

    private InputStream resourceStream;
    public static int spriteTable = 5;

    // preloaded tables, from tabNN.bin
    public boolean dataLoaded;
    /**
     * Indexed by table number 0..12; an entry stays null until loadTable reads that file.
     */
    public byte[][] tables;
    /**
     * Each entry is the exact byte count that loadTable allocates and reads for the table with the
     * same index, e.g. tab05.bin gets 58800 bytes.
     */
    private static final int[] tableSizes = {
            4320, 60, 100, 16, 110, 58800, 53550, 51030, 76626, 77376, 12450,
            20282, 20106};  // file sizes
    public static int tablesLoaded;

    public boolean soundOn;
    public boolean vibraOn, lightOn;
    public boolean paused;
    public boolean gameOver;

    public static final int[] noteFrequencies = {
            440, 466, 494, 523, 554, 587, 622, 659,
            698, 740, 784, 831, 880, 932, 988,
            1047, 1109, 1175, 1245, 1319, 1397, 1480,
            1568, 1661, 1760, 1865, 1976,
            2093, 2217, 2349, 2489, 2637, 2794, 2960,
            3136, 3322, 3520, 3729, 3951
    };

    // framerate
    private long startTime;
    private long now;
    private long framePeriod;
    /**
     * Timestamp of the previous limitFrameRate call. It is zero before the first call, so that
     * call sees a very large gap and does not sleep.
     */
    protected long lastFrameTime;
    private long prevFrameTime;
    public long elapsedTime;

    // record store
    private RecordStore recordStore;
    private String recordName;

    /**
     * Resets the images array and the default keys, then reads microedition.platform. A missing
     * property makes new String(null) throw, and the empty catch swallows this, leaving the
     * defaults in place.
     */
    public void detectPlatform() {
        // Replaces any images already loaded, so calling this after loading discards them.
        images = new Image[36];
        is3660 = false;
        keyLeft = '4';
        keyFire = '5';
        keyRight = '6';
        keyLayout = 0;
        try {
            String platform = new String(System.getProperty("microedition.platform"));
            if (platform.indexOf("3660") != -1) {
                this.is3660 = true;
            }
            if (platform.indexOf("7650") != -1) {
                this.is7650 = true;
            }
            // Checked last, so it overrides the default keys whatever the earlier checks found.
            if (platform.indexOf("3650") != -1) {
                keyLayout = 1;
                keyLeft = '2';
                keyFire = '#';
                keyRight = '*';
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the images from index from up to to - 1, since to is exclusive; e.g. from 4 and to 7
     * loads 4, 5 and 6 and leaves loadProgress at 3. With repaint true, the screen is painted
     * synchronously before each image, so a progress display can show the count.
     */
    public void loadImages(int from, int to, boolean repaint) {
        int count = to - from;
        busy = false;
        for (int i = 0; i < count; i++) {
            if (repaint) {
                repaint();
                serviceRepaints();
            }
            loadImageResource(i + from);
            loadProgress = i + 1;
        }
        busy = true;
    }

    public void loadImage(int index, boolean repaint) {
        busy = false;
        if (repaint) {
            repaint();
            serviceRepaints();
        }
        loadImageResource(index);
        loadProgress = 1;
        busy = true;
    }

    /**
     * Builds a two-digit name for indices under 10, e.g. 3 gives /Resource/Res03.dat and 12 gives
     * /Resource/Res12.dat. Any failure is rethrown as a RuntimeException that carries only the
     * message, including an index outside the 36-slot array.
     */
    public void loadImageResource(int index) {
        try {
            String path;
            if (index < 10) {
                path = new StringBuffer().append("/Resource/Res0").append(index).append(".dat").toString();
            } else {
                path = new StringBuffer().append("/Resource/Res").append(index).append(".dat").toString();
            }
            images[index] = Image.createImage(path);
            System.gc();
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public void drawImage(int index, int x, int y) {
        // Draws the given image in the given position
        graphics.drawImage(images[index], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a width x height block of 16-bit ARGB 4444 pixels with a scan length equal to width,
     * so pixels must hold at least width * height entries row by row. Transparency is on, and
     * manipulation is passed through as the DirectGraphics flip and rotate flags.
     */
    public void drawPixels(short[] pixels, int x, int y, int width, int height,
                           int manipulation) {
        directGraphics.drawPixels(pixels, true, 0, width, x, y, width, height, manipulation,
                DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Treats the image as a vertical strip of equal frames. The clip is set to one frame's box at
     * (x, y) and the image is shifted up by frame * height; e.g. frame 2 of 16-pixel frames shifts
     * it 32 pixels, so rows 32..47 show. The clip stays set to that box afterwards.
     */
    public void drawImageClipped(int index, int frame, int width, int height, int x, int y) {
        // Draws the given image in the given position
        // frame = move to this frame before drawing
        // width = width of one frame. height = height of one frame
        int offsetY = -(frame * height);
        graphics.setClip(x, y, width, height);
        graphics.drawImage(images[index], x, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Selects the frame the same way as drawImageClipped, but reads the previous clip first and
     * puts it back after drawing.
     */
    public void drawImageClippedRestore(int index, int frame, int width, int height, int x, int y) {
        // Draws the given image in the given position while preserving clipping window
        int offsetY = -(frame * height);
        int clipX, clipY, clipWidth, clipHeight;
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();

        graphics.setClip(x, y, width, height);
        graphics.drawImage(images[index], x, y + offsetY, Graphics.TOP | Graphics.LEFT);

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Shows the image region starting at (offsetX, offsetY) at position (x, y). The clip is width
     * - offsetX by height - offsetY, so width and height mark the far edge in image coordinates
     * rather than a size; e.g. offsetX 10 and width 30 shows image columns 10..29 as 20 pixels.
     */
    public void drawImageFrame(int index, int x, int y, int offsetX, int offsetY, int width, int height) {
        // Draws the part of the given image from (offsetX, offsetY) up to (width, height)
        // in the given position, preserving the clipping window
        int clipX, clipY, clipWidth, clipHeight;
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();

        graphics.setClip(x, y, width - offsetX, height - offsetY);
        graphics.drawImage(images[index], x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void saveClip() {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    public void restoreClip() {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public int getImageWidth(int index) {
        return images[index].getWidth();
    }

    public int getImageHeight(int index) {
        return images[index].getHeight();
    }

    /**
     * On the 3660 path, only KEY_NUM4 or the raw code -3 count and getGameAction is not consulted;
     * other devices accept KEY_NUM4 or the LEFT game action.
     */
    public boolean isLeftPressed(int keyCode) {
        boolean pressed = false;
        if (is3660) {
            if (keyCode == Canvas.KEY_NUM4 || keyCode == -3) pressed = true;
        } else {
            if (keyCode == Canvas.KEY_NUM4 || getGameAction(keyCode) == Canvas.LEFT) pressed = true;
        }
        return pressed;
    }

    public boolean isRightPressed(int keyCode) {
        boolean pressed = false;
        if (is3660) {
            if (keyCode == Canvas.KEY_NUM6 || keyCode == -4) pressed = true;
        } else {
            if (keyCode == Canvas.KEY_NUM6 || getGameAction(keyCode) == Canvas.RIGHT) pressed = true;
        }
        return pressed;
    }

    /**
     * With layout 1, where keyLeft is '2', KEY_NUM2 is not accepted and only the UP game action
     * counts.
     */
    public boolean isUpPressed(int keyCode) {
        boolean pressed = false;
        if (is3660) {
            if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) pressed = true;
        } else {
            if (keyLayout == 1) {
                if (getGameAction(keyCode) == Canvas.UP) pressed = true;
            } else {
                if (keyCode == Canvas.KEY_NUM2 || getGameAction(keyCode) == Canvas.UP) pressed = true;
            }
        }
        return pressed;
    }

    public boolean isDownPressed(int keyCode) {
        boolean pressed = false;
        if (is3660) {
            if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) pressed = true;
        } else {
            if (keyLayout == 1) {
                if (getGameAction(keyCode) == Canvas.DOWN) pressed = true;
            } else {
                if (keyCode == Canvas.KEY_NUM8 || getGameAction(keyCode) == Canvas.DOWN) pressed = true;
            }
        }
        return pressed;
    }

    /**
     * On the 3660 path, the FIRE game action counts unless it comes from KEY_POUND. Layout 1
     * accepts only the FIRE action, and other devices also accept KEY_NUM5 and the raw code -6.
     */
    public boolean isFirePressed(int keyCode) {
        boolean pressed = false;
        if (is3660) {
            if (keyCode == Canvas.KEY_NUM5) pressed = true;
            if (getGameAction(keyCode) == Canvas.FIRE && keyCode != Canvas.KEY_POUND) pressed = true;
        } else {
            if (keyLayout == 1) {
                if (getGameAction(keyCode) == Canvas.FIRE) pressed = true;
            } else {
                if (getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == -6)
                    pressed = true;
            }
        }
        return pressed;
    }

    /**
     * True for KEY_NUM0 or the raw code -7 on every platform.
     */
    public boolean isKey0Pressed(int keyCode) {
        boolean pressed = false;
        if (keyCode == Canvas.KEY_NUM0 || keyCode == -7) pressed = true;
        return pressed;
    }

    /**
     * Must run before loadTable, which writes into the 13-slot array created here; calling it
     * again drops every loaded table.
     */
    public void initTables() {
        dataLoaded = false;
        tables = new byte[13][];
        tablesLoaded = 0;
    }

    /**
     * Loads the tables from up to to - 1 in order, then sleeps 100 ms before setting busy again;
     * progress comes from loadTable through tablesLoaded.
     */
    public void loadTables(int from, int to, boolean repaint) {
        int count = to - from;
        busy = false;
        for (int i = from; i < from + count; i++) {
            if (repaint) {
                repaint();
                serviceRepaints();
            }
            loadTable(i);
        }
        sleep(100);
        busy = true;
    }

    public void loadTable(int index) {
        // Load tabNN.bin file into byte[] tables[index].
        try {
            String path;
            if (index < 10) {
                path = new StringBuffer().append("/Data/tab0").append(index).append(".bin").toString();
            } else {
                path = new StringBuffer().append("/Data/tab").append(index).append(".bin").toString();
            }
            System.out.println(new StringBuffer().append("T: ").append(path).toString());
            resourceStream = getClass().getResourceAsStream(path);
            // The buffer size comes from tableSizes and not from the stream, so a file longer than
            // its entry is cut at that size.
            int size = tableSizes[index];
            tables[index] = new byte[size];
            int totalBytesRead = 0;
            int bytesRead;
            // read may return fewer bytes than requested, so reading repeats until the buffer is
            // full or the stream ends.
            do {
                bytesRead = resourceStream.read(tables[index], totalBytesRead, tables[index].length - totalBytesRead);
                totalBytesRead += bytesRead;

            } while (bytesRead != -1 && totalBytesRead < tables[index].length);
            resourceStream.close();
            resourceStream = null;
            // Set to index + 1, so it reflects the last table loaded rather than a count when
            // tables load out of order.
            tablesLoaded = index + 1;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sleeps for the rest of a 1000 / fps ms frame, measured from the previous call's timestamp;
     * e.g. at 20 fps a 30 ms gap sleeps 20 ms. A zero or negative gap counts as 10 ms. The
     * timestamp is taken before sleeping, so the sleep falls into the next gap. fps must not be 0.
     */
    public void limitFrameRate(int fps) {
        prevFrameTime = lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        long elapsed = lastFrameTime - prevFrameTime;
        long frameMs = 1000 / fps;
        if (elapsed <= 0L) elapsed = 10L;
        if (elapsed < frameMs) sleep((int) (frameMs - elapsed));
    }

    /**
     * Must be called before getElapsedFrames, which divides by framePeriod; fps above 1000 gives a
     * period of 0.
     */
    public void startFrameTimer(int fps) {
        startTime = System.currentTimeMillis();
        now = 0L;
        framePeriod = 1000 / fps;
    }

    /**
     * Returns the whole frames since startFrameTimer; e.g. 25 fps gives a 40 ms period, and 130 ms
     * elapsed gives 3.
     */
    public int getElapsedFrames() {
        now = System.currentTimeMillis();
        return (int) ((now - startTime) / framePeriod);
    }

    /**
     * Record store helpers: read and write records of the named store.
     */


    public void setRecordName(String name) {
        // This name is used by readRecord and writeRecord, and by initRecordStore when it is given
        // null.
        recordName = new String(name);
    }

    /**
     * Opens the store with create set to true and closes it at once, which only makes sure the
     * store exists.
     */
    public void initRecordStore(String name) {
        try {
            String storeName;
            if (name != null) storeName = new String(name);
            else storeName = recordName;
            recordStore = RecordStore.openRecordStore(storeName, true);
            recordStore.closeRecordStore();
        } catch (RecordStoreException rse) {
            throw new RuntimeException(rse.getMessage());
        }
    }

    /**
     * Returns null when the store is empty; otherwise it calls getRecord(id), and failures such as
     * an unknown id come back as RuntimeException. The store is closed in finally either way.
     */
    public byte[] readRecord(int id) {
        byte[] record = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            try {
                if (recordStore.getNumRecords() != 0) record = recordStore.getRecord(id);
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException rse) {
            throw new RuntimeException(rse.getMessage());
        }
        return record;
    }

    /**
     * Adds a new record when id is larger than the current record count and returns the id that
     * addRecord assigned. Otherwise it overwrites record id and returns -1; e.g. with 2 records,
     * id 3 adds and id 2 overwrites.
     */
    public int writeRecord(byte[] record, int id) {
        int recNumber = -1;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            try {
                if (recordStore.getNumRecords() < id) {
                    recNumber = recordStore.addRecord(record, 0, record.length);
                } else {
                    recordStore.setRecord(id, record, 0, record.length);
                }
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException rse) {
            throw new RuntimeException(rse.getMessage());
        }
        return recNumber;
    }
}
