/*
 * Serves as the shared base canvas: it loads images and fixed-size binary data blocks from
 * numbered resources, draws whole images and clipped sprite frames, maps keys, paces frames,
 * persists bytes in a record store and plays MIDI music. The images and dataBlocks arrays are lazy
 * caches: initImages and resetState must allocate them before any load call, and releasing a slot
 * nulls it and runs the collector. Every draw and clip method goes through the graphics field, so
 * a subclass has to assign it first. Record reads and writes open the store named by setRecordName
 * and close it again on each call.
 */
package com.sellaza.common;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class BaseCanvas extends GameCanvas
{
    public static int frameCounter = 0;
    /**
     * Not assigned in this class, yet every draw and clip method dereferences it, so it must be
     * set before any of them runs.
     */
    public Graphics graphics;
        
    // clip save/restore support
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    private InputStream resourceStream;
    /**
     * Not allocated here; startMusic reads slot 0 as the music on/off switch.
     */
    protected boolean[] keyStates;
    protected static final String[] menuLabels = { "MUSIC", "MAIN MENU" };

    /**
     * TileLayer.drawFrame reads its sprite bytes from the dataBlocks slot at this index.
     */
    public static int spriteSheetIndex = 5;
    public boolean dataReady;
    private SoundPlayer music;
    public byte[][] dataBlocks;
    /**
     * Exact byte length read for each data index 0 to 11; loadData allocates and fills this many
     * bytes, and the count matches the 12 slots made by resetState.
     */
    private static final int[] dataSizes = new int[] { 1440, 60, 100, 16, 110, 10584, 10416, 10944, 9996, 9472, 4500, 20282 };
    /**
     * Set to one past the index of the block most recently loaded, so it is not a count of loaded
     * blocks.
     */
    public static int loadedDataIndex;
    public Image[] images;
    public static boolean debugMode;
    private long fpsStartTime;
    private long currentTime;
    private long frameIntervalMs;
    protected long lastFrameTime;
    private long prevFrameTime;
    public long elapsedTime;
    private RecordStore recordStore;

    private String recordName;
    //Flag indicating whether audio is turned on.
    protected boolean musicPlaying;
    
    public BaseCanvas()
    {
        super(false);
        this.setFullScreenMode(true);
    }
    
    public void initImages()
    {
    	// Slots 0 to 38 map to the resources /Resource/00 to /Resource/38.
    	images = new Image[39];
    }
    
    public void loadImage(final int aIndex)
    {
    	if (images[aIndex] != null) return;
        String resourceName = "/";
        try
        {
            resourceName = "" + "/Resource/";
            // Pads the index to two digits: index 7 gives "/Resource/07" and index 12 gives
            // "/Resource/12".
            if (aIndex < 10)
            {
                resourceName += "0" + aIndex + "";
            }
            else
            {
                resourceName += aIndex + "";
            }
            // If creation throws an IOException, the slot stays null and a later call tries again.
            images[aIndex] = Image.createImage(resourceName);
            System.gc();
        }
        catch (IOException e) { }
    }

    public void releaseImage(final int aIndex)
    {
    	images[aIndex] = null;
        System.gc();
    }
    
    public void drawImage(final int aIndex, final int aX, final int aY)
    {
    	graphics.drawImage(images[aIndex], aX, aY, Graphics.LEFT | Graphics.TOP);
    }
    
    public void drawSpriteFrame(final int aIndex, final int aFrameIndex, 
    		final int aFrameWidth, final int aFrameHeight, final int aX, final int aY)
    {
       // A sheet holds equal-height frames stacked vertically. Shifting the image up and clipping
       // to one frame shows just that frame: frame 3 of height 20 is drawn 60 pixels above aY. The
       // clip is left set afterwards.
       final int yAdjust = -(aFrameIndex * aFrameHeight);
       graphics.setClip(aX, aY, aFrameWidth, aFrameHeight);
       graphics.drawImage(images[aIndex], aX, aY + yAdjust, Graphics.LEFT | Graphics.TOP);
    }
    
    public void drawSpriteFrameClipped(final int aIndex, final int aFrameIndex, 
    		final int aFrameWidth, final int aFrameHeight, final int aX, final int aY)
    {
       // Same as drawSpriteFrame, but it puts back the caller's clip rectangle afterwards.
       final int yAdjust = -(aFrameIndex * aFrameHeight);
       final int clipX = graphics.getClipX();
       final int clipY = graphics.getClipY();
       final int clipWidth = graphics.getClipWidth();
       final int clipHeight = graphics.getClipHeight();
       graphics.setClip(aX, aY, aFrameWidth, aFrameHeight);
       graphics.drawImage(images[aIndex], aX, aY + yAdjust, Graphics.LEFT | Graphics.TOP);
       graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public void drawImageInRect(final int aIndex, final int aX, final int aY, final int aLeft, 
    		final int aTop, final int aRight, final int aBottom)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
    	// Copies the source rectangle (aLeft,aTop)-(aRight,aBottom) to aX,aY. With left 10, top 5,
    	// right 40, bottom 25 at (0,0), it clips to 30x20 and draws the image at (-10,-5).
    	graphics.setClip(aX, aY, aRight - aLeft, aBottom - aTop);
    	graphics.drawImage(images[aIndex], aX - aLeft, aY - aTop, Graphics.LEFT | Graphics.TOP);
    	graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * There is only one saved slot, so a second save overwrites the first before it is restored.
     */
    public void saveClip()
    {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }
    
    public void restoreClip()
    {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public int getImageWidth(final int aIndex)
    {
    	return(images[aIndex].getWidth());
    }
    
    public int getImageHeight(final int aIndex)
    {
    	return(images[aIndex].getHeight());
    }

    public boolean isLeftPressed(final int keyCode)
    {
        // Accepts either the keypad digit or the device's mapped game action, so keypad 4 and the
        // left direction key both count.
        return keyCode == Canvas.KEY_NUM4 || getGameAction(keyCode) == Canvas.LEFT;
    }

    public boolean isRightPressed(final int keyCode)
    {
        return keyCode == Canvas.KEY_NUM6 || getGameAction(keyCode) == Canvas.RIGHT;
    }

    public boolean isUpPressed(final int keyCode)
    {
        return keyCode == Canvas.KEY_NUM2 || getGameAction(keyCode) == Canvas.UP;
    }

    public boolean isDownPressed(final int keyCode)
    {
        return keyCode == Canvas.KEY_NUM8 || getGameAction(keyCode) == Canvas.DOWN;
    }

    public boolean isFirePressed(final int keyCode)
    {
        // Fire has no keypad digit here; only the game action counts.
        return getGameAction(keyCode) == Canvas.FIRE;
    }
    
    public boolean isKey0Pressed(final int keyCode)
    {
    	 return keyCode == Canvas.KEY_NUM0 ;
    }

	
    public void resetState()
    {
        dataReady = false;
        // This must run before any loadData call. It also drops every cached block.
        dataBlocks = new byte[12][];
        loadedDataIndex = 0;
    }
    
    public void loadData(final int aIndex)
    {
    	// A block that is already cached is kept and not read again.
    	if (dataBlocks[aIndex] != null) return;
        String resourceName = "/";
        try
        {
            resourceName = "" + "/Data/";
            if (aIndex < 10)
            {
                resourceName += "0" + aIndex + "";
            }
            else
            {
                resourceName += aIndex + "";
            }
            resourceStream = getClass().getResourceAsStream(resourceName);
            final int size = dataSizes[aIndex];
            dataBlocks[aIndex] = new byte[size];
            int offset = 0;
            int count;
            // The loop is needed because read may return fewer bytes than asked. It stops when the
            // buffer is full or the stream gives no more, and any unread tail stays zero.
            while (offset < size && (count = resourceStream.read(dataBlocks[aIndex], offset, size - offset)) > 0)
            {
                offset += count;
            }
            resourceStream.close();
            resourceStream = null;
            loadedDataIndex = aIndex + 1;
        }
        catch (IOException e) { }
    }

    public void releaseData(final int aIndex)
    {
    	dataBlocks[aIndex] = null;
        System.gc();
    }


    public void onUpdate() { }
    
    public static void sleepMs(final int aTime)
    {
        try	{ Thread.sleep(aTime); } catch (InterruptedException ex) { }
    }

    public void limitFrameRate(final int aFrameRate)
    {
        // Paces frames by sleeping off whatever is left of each frame's budget. At rate 20 the
        // budget is 50 ms; if 30 ms passed since the last call, it sleeps 20 ms.
        prevFrameTime = lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        long frameTime = lastFrameTime - prevFrameTime;
        final long sleepTime = 1000 / aFrameRate;

        // A zero or negative gap (clock not advanced) is treated as 10 ms.
        if (frameTime <= 0)	frameTime = 10;

        if (frameTime < sleepTime)
        {
            sleepMs((int)(sleepTime - frameTime));
            // The timestamp is taken again after the sleep, so the sleep is not counted in the
            // next frame's time.
            lastFrameTime = System.currentTimeMillis();
        }
    }

    public void startFrameTimer(final int aFrameRate)
    {
    	fpsStartTime = System.currentTimeMillis();
        currentTime = 0;
        // Must run before getElapsedFrames, which divides by this interval and would fail with an
        // ArithmeticException while it is zero.
        frameIntervalMs = 1000 / aFrameRate;
    }
    
    public int getElapsedFrames()
    {
    	currentTime = System.currentTimeMillis();
    	// Counts whole intervals since startFrameTimer: at rate 25 the interval is 40 ms, so 1000
    	// ms later this returns 25.
    	return((int)((currentTime - fpsStartTime) / frameIntervalMs));
    }
    
    public void setRecordName(final String aRecordName)
    {
    	recordName = new String(aRecordName);
    }
    
    /**
     * Opens the store, creating it if absent, then closes it at once. A null argument falls back
     * to recordName, and recordName itself is not changed.
     */
    public void openRecord(final String aRecordName)
    {
    	 try
    	 {
    		String srn;
    		if (aRecordName != null)
    		{
    			srn = new String(aRecordName);
    		}
    		else
    		{
    			srn = recordName;
    		}
    		
    		recordStore = RecordStore.openRecordStore(srn, true);
    		recordStore.closeRecordStore();
    	 } 
    	 catch (RecordStoreException rse) { }
    }
    
    public byte[] readRecord(final int aRecordId)
    {
    	byte[] readBuffer = null;
    	
        try
        {
        	// Opens the store by recordName on every call. The result is null if the store is
        	// empty or any RecordStoreException occurs, such as an unknown id.
        	recordStore = RecordStore.openRecordStore(recordName, true);
			if (recordStore.getNumRecords() != 0)
			{
				try
				{
					readBuffer = recordStore.getRecord(aRecordId);
				}
				catch (RecordStoreException rse)
				{
					// Closes the store before rethrowing, so the outer handler never leaves it
					// open.
					recordStore.closeRecordStore();
					throw rse;
				}
			}
			recordStore.closeRecordStore();
			return(readBuffer);
		}
		catch (RecordStoreException rse)
		{
			return(null);
		}
    }

    
    public int writeRecord(final byte[] aData, final int aRecordId)
    {
    	int recordId = -1;
    	
		try
		{
			recordStore = RecordStore.openRecordStore(recordName, true);
			// If the store holds fewer records than aRecordId, it appends and returns the id that
			// addRecord assigned. Otherwise it overwrites record aRecordId and returns -1.
			if (recordStore.getNumRecords() < aRecordId)
			{
				recordId = recordStore.addRecord(aData, 0, aData.length);
			}
			else
			{
				try
				{
					recordStore.setRecord(aRecordId, aData, 0, aData.length);
				}
				catch (RecordStoreException rse)
				{
					recordStore.closeRecordStore();
					throw rse;
				}
			}
			recordStore.closeRecordStore();		
			return(recordId);
		}
		catch (RecordStoreException rse)
		{
			// Store failures surface as an unchecked exception that carries only the message.
			throw new RuntimeException(rse.getMessage());
		}
    }

    public boolean startMusic(final byte[] spawnWavePlan, final int loop)
    {
        boolean musicPlaying = false;
        // Starts only when nothing is already playing and keyStates[0] is set. It lazily loads
        // block 11 and plays it as MIDI with loop count 0.
        if( !this.musicPlaying && keyStates[0])
        {
            loadData(11);
            try
            {
                music = new SoundPlayer(dataBlocks[11], 1);
                music.play(0);
                this.musicPlaying = true;
            }
            catch (Exception ex)
            {
                System.out.println(ex.getMessage());
            }        
        }
        return musicPlaying;
    }    
    
    /**
     * Reports a fixed 132x176 size whatever the real screen size is.
     */
    public int getWidth() {    	
    	return 132;	
	}
	
	public int getHeight() {
		 return 176;
	}
	
	public void stopMusic() {
		try {
			// If no music was started, the exception is swallowed and both flags stay as they
			// were.
			music.stop();
			music = null;
			musicPlaying = false;
			System.gc();
		} catch (final Exception ex) {
		}
	}
}
