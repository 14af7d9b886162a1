/*
 * Abstract full-screen GameCanvas base holding state shared by the game's screens: a fixed 128x160
 * virtual size, key mapping to six actions, frame pacing with a 16.16 fixed-point time scale, and
 * a static image cache loaded and freed in groups. Images come from named resources, except the
 * second team's faul and walk frames, which are rebuilt by swapping in a palette chunk.
 * loadPalettes must run before a group holding those frames is loaded, and again after
 * unloadPalettes. Subclasses drive input through translateKey and timing through throttleFrame.
 */
package com.sellaza.games.FoulPlay;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class ResourceCanvas extends GameCanvas
{
    /**
     * Static, so every canvas shares one size; the virtual values are fixed and do not follow the
     * real screen.
     */
    static int virtualWidth, virtualHeight;
    static int screenWidth, screenHeight;
    Display display;
    /**
     * Holds the ACTION_ constant set by the last translateKey call, or -1 when that key mapped to
     * nothing.
     */
    int pressedAction = -1;
    final static int ACTION_CONFIRM = 0;
    final static int ACTION_CANCEL = 1;
    final static int ACTION_LEFT = 2;
    final static int ACTION_RIGHT = 3;
    final static int ACTION_UP = 4;
    final static int ACTION_DOWN = 5;
    /**
     * Target frame length in milliseconds used by throttleFrame.
     */
    static int frameTime = 90;
    /**
     * Fixed-point 16.16 factor, where 0x10000 means 1.0, telling how much longer than frameTime
     * the last frame took.
     */
    int timeScale = 0x10000;

    ResourceCanvas() {
        // Set full screen before initScreenSize reads getWidth and getHeight, so they report the
        // full display.
        super(false);
        setFullScreenMode(true);
    }

    void initScreenSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        virtualWidth = 128;
        virtualHeight = 160;
    }

    /**
     * Checks the raw softkey codes first, then the device game action, and reaches the number keys
     * only when neither matched.
     */
    void translateKey(int key) {
        pressedAction = -1;
		switch (key) {
			// These codes are matched before getGameAction, so a softkey always yields confirm or
			// cancel.
			case -6: // left softkey
				pressedAction = ACTION_CONFIRM;
	        	return;
			case -7: // right softkey
				pressedAction = ACTION_CANCEL;
	        	return;
		}

        /* try the game action first, then the number keys */
        int gameAction = getGameAction(key);
	    switch(gameAction)
	    {
	        case LEFT:
	            pressedAction = ACTION_LEFT;
    	        return;
	        case RIGHT:
	            pressedAction = ACTION_RIGHT;
    	        return;
    	    case UP:
    	        pressedAction = ACTION_UP;
    	        return;
    	    case DOWN:
    	        pressedAction = ACTION_DOWN;
    	        return;
	        case FIRE:
    	        pressedAction = ACTION_CONFIRM;
    	        return;
    	}

	    switch(key)
	    {
	        case KEY_NUM4:
	            pressedAction = ACTION_LEFT;
    	        return;
	        case KEY_NUM5:
	            pressedAction = ACTION_CONFIRM;
    	        return;
	        case KEY_NUM6:
	            pressedAction = ACTION_RIGHT;
    	        return;
    	    case KEY_NUM2:
    	        pressedAction = ACTION_UP;
    	        return;
    	    case KEY_NUM8:
    	        pressedAction = ACTION_DOWN;
    	        return;
    	}
    	pressedAction = -1;
    }
    
    /** Throttles the calling thread to a constant frame rate and updates timeScale.
     *  Returns the time elapsed since t. */
    long throttleFrame(long t)
    {
        // This short sleep always runs, so the measured time includes at least these 10 ms.
        try {
            Thread.sleep(10);
        }
        catch (InterruptedException ex) {
        }
        
        t = System.currentTimeMillis() - t;
        
        // A slow frame scales time by elapsed/frameTime: 135 ms against 90 gives fixedDiv(135<<16,
        // 90<<16) = 0x18000, i.e. 1.5.
        if (t > frameTime) {
        	timeScale = fixedDiv(((int)t)<<16, ((int)frameTime)<<16);
        } else {
        	timeScale = 0x10000;
        }
        // A fast frame sleeps the rest of frameTime: 50 ms elapsed leaves 40 ms to sleep, while 85
        // ms leaves 5, which is not slept because only gaps over 10 ms are.
        int thisFrameTime = (t > frameTime ? (0) : (frameTime - (int)t));
        if (thisFrameTime > 10) try {
            Thread.sleep(thisFrameTime);
        } catch (InterruptedException e) {
        }
        
        // The returned time is measured before the padding sleep, so it does not include that
        // sleep.
        return t;
    }
    
    /**
     * When h or v is set, the given x or y is replaced by the value that centres the image in the
     * virtual area; anchor 0 places the image by its top-left corner.
     */
    static void drawImageAligned(Graphics g, int imgId, int x, int y, boolean h, boolean v)
    {
   		if (h)
    		x = ((virtualWidth - images[imgId].getWidth())>>1);
   		
    	if (v)
    		y = ((virtualHeight - images[imgId].getHeight())>>1);
    	
    	g.drawImage(images[imgId], x, y, 0);
    }
    
    /**
     * The image is a vertical strip of in_num equal frames; frame i is shown at (x, y) by clipping
     * to one frame and shifting the image up.
     */
    static void drawImageScrolled(Graphics g, int imgId, int i, int in_num, int x, int y)
    {
		// Each frame is height / in_num pixels tall: a 60-pixel strip with 3 frames gives 20.
		int d = images[imgId].getHeight() / in_num;
		
		// A negative index shows frame 0, while an index past the end wraps, so i = 4 with 3
		// frames draws frame 1 at y - 20.
		if (i < 0)
			i = 0;
		if (i >= in_num)
			i %= in_num;
		
		// save old clip arguments
		int clipX=g.getClipX(), clipY=g.getClipY(), 
				clipW=g.getClipWidth(), clipH=g.getClipHeight();
		// The clip is replaced, not intersected, so the caller's clip is saved above and restored
		// afterwards.
		g.setClip(x, y, images[imgId].getWidth(), d);
		
		g.drawImage(images[imgId], x, y - i*d, 0);
		
		// restore clip arguments
		g.setClip(clipX, clipY, clipW, clipH);
    }
    
    public static int fixedMul(int a, int b)
    {
    	// The 64-bit product keeps the 16.16 result from overflowing: 0x18000 * 0x20000 >> 16 =
    	// 0x30000, i.e. 1.5 * 2 = 3.
    	return (int) (((long)(a)*(long)(b)) >> 16);
    }

    public static int fixedDiv(int a, int b)
    {
    	// A zero divisor yields 0 instead of throwing.
    	if (b==0)
    		return 0;
    	else
    		return (int) (((((long)(a))<<32)/((long)(b))) >> 16);
    }
    
  /* -------------------------- Resource loading ------------------------ */

    static String imageNames[] = {"p01-bramkarz-foul.png", "p01-bramkarz.png", "p01-faul-d.png", "p01-faul-g.png",
            "p01-faul-l.png", "p01-kick-d.png", "p01-kick-g.png", "p01-kick-l.png", "p01-walk-d.png", "p01-walk-g.png",
            "p01-walk-l.png", "p02-bramkarz-foul.png", "p02-bramkarz.png", "p01-faul-d.png", "p01-faul-g.png",
            "p01-faul-l.png", "p01-walk-d.png", "p01-walk-g.png", "p01-walk-l.png", "sedzia-kartka-czerw-l.png",
            "sedzia-kartka-czerwona-d.png", "sedzia-kartka-czerwona-g.png", "sedzia-walk-d.png", "sedzia-walk-g.png",
            "sedzia-walk-l.png", "bramka_l.png", "ball.png", "arrow.png", "title.png", "playground_all.png",
            "title_screen.png", "up.png", "pause_small.png"};

    /**
     * Cache indexed by the i_ constants; a null slot means that image is not loaded.
     */
    static Image images[] = new Image[imageNames.length];
    static String paletteNames[] = { "blue_team.pallete" };
    /**
     * One entry per paletteNames item, filled by loadPalettes and set to null by unloadPalettes.
     */
    static byte paletteData[][];
    
    // indices into imageNames
    final static int
	    i_p01_bramkarz_foul	= 0		     	,
		i_p01_bramkarz		= i_p01_bramkarz_foul + 1		     	,
		
		i_p01_faul_d		= i_p01_bramkarz + 1			,
		i_p01_faul_g		= i_p01_faul_d + 1			,
		i_p01_faul_l		= i_p01_faul_g + 1			,
		i_p01_kick_d		= i_p01_faul_l + 1			,
		i_p01_kick_g		= i_p01_kick_d + 1			,
		i_p01_kick_l		= i_p01_kick_g + 1			,
		i_p01_walk_d		= i_p01_kick_l + 1			,
		i_p01_walk_g		= i_p01_walk_d + 1			,
		i_p01_walk_l		= i_p01_walk_g + 1			,
		
		i_p02_bramkarz_foul	= i_p01_walk_l + 1			     	,
		i_p02_bramkarz		= i_p02_bramkarz_foul + 1			     	,
		
		i_p02_faul_d		= i_p02_bramkarz + 1			,
		i_p02_faul_g		= i_p02_faul_d + 1			,
		i_p02_faul_l		= i_p02_faul_g + 1			,
		i_p02_walk_d		= i_p02_faul_l + 1			,
		i_p02_walk_g		= i_p02_walk_d + 1			,
		i_p02_walk_l		= i_p02_walk_g + 1			,
																	
		i_sedzia_kartka_czerw_l		= i_p02_walk_l + 1		,
		i_sedzia_kartka_czerwona_d 	= i_sedzia_kartka_czerw_l + 1 	,
		i_sedzia_kartka_czerwona_g	= i_sedzia_kartka_czerwona_d + 1,
		i_sedzia_walk_d		= i_sedzia_kartka_czerwona_g + 1		,
		i_sedzia_walk_g		= i_sedzia_walk_d + 1			,
		i_sedzia_walk_l		= i_sedzia_walk_g + 1			,
		
		i_bramka			= i_sedzia_walk_l + 1,
		i_ball				= i_bramka + 1,
		i_arrow				= i_ball + 1,
		i_title			= i_arrow + 1,
		
		i_playground_all		= i_title + 1,
		i_title_screen	= i_playground_all + 1,
		
		i_up				= i_title_screen + 1,
		i_pause				= i_up + 1
		;

    // groups of images that are loaded and unloaded together
    final static int imageGroups[][] = 
    {
     		{ i_title_screen, i_title },
     		{},
     		{ i_bramka, i_playground_all, i_up },
     		{ i_p01_bramkarz_foul, i_p01_bramkarz,
	    		i_p01_kick_d, i_p01_kick_g, i_p01_kick_l,
	    		i_p01_walk_d, i_p01_walk_g, i_p01_walk_l,
	    		i_p02_bramkarz_foul, i_p02_bramkarz,
	    		i_p02_walk_d, i_p02_walk_g, i_p02_walk_l,
	    		i_sedzia_walk_d, i_sedzia_walk_g, i_sedzia_walk_l,
	    		i_p01_faul_d, i_p01_faul_g, i_p01_faul_l,
	    		i_p02_faul_d, i_p02_faul_g, i_p02_faul_l,
	    		i_sedzia_kartka_czerw_l, i_sedzia_kartka_czerwona_d, i_sedzia_kartka_czerwona_g,
	    		i_ball, i_arrow, i_pause }
    };
    
    /**
     * Loads every not-yet-loaded image of the group; a failing image is printed, its slot stays
     * null and the loop goes on.
     */
    static void loadImageGroup(int num) {
	int m, j = 0;
	for (j = 0; j < imageGroups[num].length; j++) {
	    m = imageGroups[num][j];
	    try {
		// do not load images multiple times
		if (images[m] == null) {
		    	// the second team's frames get their colours from a palette
		    	if (m >= i_p02_faul_d && m <= i_p02_walk_l)
		    	{
		    		// Every recoloured frame uses the first palette.
		    		int p = 0;

			    	DataInputStream is = new DataInputStream(FoulPlayMain.instance
								.getClass().getResourceAsStream("/" + imageNames[m]));

			    	byte[] pngdata = readImageWithPalette(is, paletteData[p]);
					is.close();
					is = null;
					images[m] = Image.createImage(pngdata, 0, pngdata.length);
		    	}
		    	else
		    	{
					images[m] = Image.createImage("/" + imageNames[m]);
		    	}
		    }
		}
	    catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
    }

    /**
     * Clearing a slot makes the next loadImageGroup call for any group holding that index create
     * the image again.
     */
    static void unloadImageGroup(int num) {
	try {
		for (int i = 0; i < imageGroups[num].length; i++) {		    
	    	int m = imageGroups[num][i];
	    	images[m] = null;
		}
	}
	catch (Exception ex) {
		ex.printStackTrace();
	}
	System.gc();
    }

    static void loadPalettes()
    {
    	paletteData = new byte[paletteNames.length][];
    	for (int i = 0; i<paletteNames.length; i++)
    	{
    		// The resource is read whole into 780 bytes; readFully throws if the resource is
    		// shorter, and the slot then stays null.
    		byte[] palette = new byte[780];
    		InputStream is;
    		try
			{
				is = FoulPlayMain.instance.getClass().getResourceAsStream("/" + paletteNames[i]);
				new DataInputStream(is).readFully(palette);
				paletteData[i] = palette;
				if (is != null)
				{
					is.close();
					is = null;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
    	}
    }
    
    static void unloadPalettes()
    {
    	for (int i = 0; i<paletteData.length; i++)
    	{
    		paletteData[i] = null;
    	}
    	// Recoloured frames cannot be loaded again until loadPalettes rebuilds this array.
    	paletteData = null;
    	System.gc();
    }
    
     /** Copies a PNG stream, replacing its PLTE chunk with the given complete chunk bytes. */
     public static byte[] readImageWithPalette(DataInputStream is, byte[] palette) throws IOException {
        int chunkSize;
        int chunkType;
        int p1 = 0;
        int p2 = 0;
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Copies the 8-byte PNG signature unchanged.
        for (int i = 8; i>0; i--) {
            os.write(is.read());
        }

        while (true) {
            /* Read next chunk type and size fields (8 bytes) */
        	chunkSize = is.readInt();
        	chunkType = is.readInt();

        	// The replacement bytes are written in place of the length, type, data and CRC of the
        	// original chunk, so the given array must hold a whole chunk.
        	if (chunkType == 0x504c5445 /*PLTE*/)
        	{
        		// skip the original palette and write the replacement
        		byte[] dummy = new byte[chunkSize+4];
                is.readFully( dummy );
                
                os.write(palette);
        	}
        	else
        	{
	            /* Output chunk size and type fields (8 bytes) */
	            p1 = chunkSize;
	            os.write((p1 >> 24) & 0xff);
	            os.write((p1 >> 16) & 0xff);
	            os.write((p1 >> 8) & 0xff);
	            os.write(p1 & 0xff);
	            
	            p2 = chunkType;
	            os.write((p2 >> 24) & 0xff);
	            os.write((p2 >> 16) & 0xff);
	            os.write((p2 >> 8) & 0xff);
	            os.write(p2 & 0xff);
	
	            /* Read chunk data + CRC, into a byte array */
	            byte[] dummy = new byte[chunkSize + 4];
	            is.readFully( dummy);
	
	            /* Output the chunk data + CRC to output */
	            os.write(dummy);
		
	            // Reading stops after the IEND chunk is copied; any bytes after it are left in the
	            // stream, which the caller closes.
	            if (chunkType == 0x49454E44 /*IEND*/) {
	                /* no more chunks needed, break; */
	                break;
	            }
	        }
        }
        return os.toByteArray();
    }
     
     BitmapFont font;

     final void loadFont()
     {
         // The font image is loaded after the strings; if it fails, the error is printed and font
         // 0 is still selected.
         font = new BitmapFont();
 	    font.loadStrings();
 	    try {
 	    	font.addFont(Image.createImage("/font_5x8.png"),5, 8, 0);
 	    } catch (java.io.IOException ioe) {
 	    	ioe.printStackTrace();
 	    }
 	    
 	    // set initial font
         font.selectFont(0);
     }
 
    /* Shows a form with a title and a text */
 	static final void showMessage(Display display, String title, String text)
 	{
 		// The form replaces whatever the display showed, including this canvas.
 		Form msg = new Form(title);
 		msg.append(text);
 		display.setCurrent(msg);
 	}
    
}
