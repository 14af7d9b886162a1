/*
 * Base canvas for full-screen games that keeps a shared table of images loaded from numbered
 * resources, maps raw key codes to directions and fire, and counts frames against wall-clock time.
 * A subclass calls allocateImages before loadImage, then draws and measures images by the same
 * index until unloadImage clears that slot. startTimer must run before getElapsedFrames, which
 * divides by the delay it stores.
 */
package com.sellaza.games.common;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen extends GameCanvas {
    private long startTime;
    private long currentTime;
    private long frameDelay;
    /**
     * Static, so every GameScreen instance shares one table; allocateImages replaces it and drops
     * any images already loaded.
     */
    public static Image [] images;
    public String platform;

    static {
        // Table that is never read.
        int[] values = {71, 41, 46, 54, 43, 63, 45, 50, 76, 51, 60};
    }

    public GameScreen () {
        // Passing false keeps key events flowing to keyPressed and the related callbacks instead
        // of suppressing them.
        super(false);
        this.setFullScreenMode(true);
    }
    
    public final void logModel() {
        try {
            // If the property is missing, new String(null) throws a NullPointerException, which
            // the catch turns into the fallback printout, leaving platform null.
            platform = new String(System.getProperty("microedition.platform"));
            System.out.println("model: " + platform);
        } catch (Exception ex) {
            System.out.println("jeb na mocie!");
        }
    }

    public final void allocateImages(int numberOfImages) {
        images = new Image[numberOfImages];
    }

    public final void loadImage(int i) { 
        try {
            String resource;
            // Indices below ten get a leading zero, so 7 loads /Resource/Res07.dat while 12 loads
            // /Resource/Res12.dat.
            if ( i < 10 ) {
                resource="/Resource/Res0"+ i + ".dat";
            } else { 
                resource="/Resource/Res"+ i + ".dat";
            }
            images [i] = Image.createImage(resource);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            // Load failures are rethrown unchecked with only the message, so callers need no
            // throws clause but lose the original exception type.
            throw new RuntimeException(ex.getMessage());
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }
    
    public final void unloadImage(int i) {
        images[ i ] = null;
        // Clearing the slot lets the image be collected; the gc call only requests a collection.
        System.gc();
    }

    public final void drawImage(Graphics g, int num, int x, int y) {
        g.drawImage(images[num], x, y, Graphics.TOP|Graphics.LEFT);
    }

    public final int getImageWidth(int num) {
        return images[num].getWidth();
    }

    public final int getImageHeight(int num) {
        return images[num].getHeight();
    }

    public final boolean isLeftKey(final int keyCode) {
        boolean isLeftKey = false;
        // Accepts either the game action or a raw code; 52 is the code for the 4 key, as 54, 50,
        // 56 and 53 below are for 6, 2, 8 and 5.
        if ( (this.getGameAction(keyCode) == GameCanvas.LEFT) || (keyCode == -3) || (keyCode == 52) ) { 
            isLeftKey = true;
        }
        return isLeftKey;
    }

    public final boolean isRightKey(int keyCode) {
        boolean isRightKey = false;
        if ( (this.getGameAction(keyCode) == GameCanvas.RIGHT) || (keyCode == -4) || (keyCode == 54) ) { 
            isRightKey = true;
        }
        return isRightKey;
    }

    public final boolean isUpKey(int keyCode) {
        boolean isUpKey = false;
        if ( (this.getGameAction(keyCode) == GameCanvas.UP) || (keyCode == -1) || (keyCode == 50) ) { 
            isUpKey = true;
        }
        return isUpKey;
    }

    public final boolean isDownKey(int keyCode) {
        boolean isDownKey = false;
        if ( (this.getGameAction(keyCode) == GameCanvas.DOWN) || (keyCode == -2) || (keyCode == 56) ) { 
            isDownKey = true;
        }
        return isDownKey;
    }

    public final boolean isFireKey(int keyCode) {
        boolean isFireKey = false;
        if ( (keyCode == -1) || (keyCode == 53) ||  (keyCode == -26)) { 
            isFireKey = true;
        }
        return isFireKey;
    }

    public final boolean isRightSoftKey(int keyCode) {
        boolean ret = false;
        if ( (keyCode == -4) ) { 
            ret = true;
        }
        return ret;
    }

    /**
    *
    * Puts the current thread to sleep.
    * @param int i - the time (in milliseconds) to sleep.
    */
    public static final void sleep(int i){
        try {
            Thread.sleep(i);
        } catch (InterruptedException e) {
            // interruption ends the sleep early
        }
    }

    /**
    * Starts a frame counter.
    * @param int fps - the frames per second to count in.
    */
    public final void startTimer(int fps) {
        startTime = System.currentTimeMillis();
        currentTime = 0;
        // Integer division: 25 fps gives a 40 ms delay; an fps of zero throws ArithmeticException,
        // and above 1000 the delay becomes zero so getElapsedFrames throws instead.
        frameDelay = 1000 / fps;
    }

    /**
    * Returns the number of frames since startTimer was called.
    * @return int - the number of frames that have elapsed.
    */
    public final int getElapsedFrames() {
        currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - startTime;
        // Truncates, so with a 40 ms delay 1999 ms elapsed counts as 49 frames; the count restarts
        // from zero on each startTimer call.
        int elapsedFrames = (int) (elapsedTime / frameDelay);
        return elapsedFrames;
    }
}
