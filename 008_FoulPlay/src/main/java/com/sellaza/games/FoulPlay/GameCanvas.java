/*
 * Shared base for a full-screen Nokia canvas game: it turns key codes into game actions, paces
 * frames, and draws frames cut from vertical sprite strips. Images are loaded and released in
 * numbered groups through the static images array. Some images get a replacement colour palette
 * spliced in before decoding, so loadPalettes must run before loadGroup. Frame pacing keeps
 * timeScale as a 16.16 fixed-point factor, computed with the fixedMul and fixedDiv helpers.
 */
package com.sellaza.games.FoulPlay;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends FullCanvas {
	
static int centerX,centerY;
static int screenWidth,screenHeight;
	
	static final int K_FIRE           = 0;
	static final int K_RIGHT_SOFT     = 1;
	static final int K_UP             = 4;
	static final int K_RIGHT          = 3;
	static final int K_DOWN           = 5;
	static final int K_LEFT           = 2;
	static final int K_NONE           = -1;

	/**
	 * Holds one of the K_ constants, or K_NONE, for the most recent key passed to mapKey.
	 */
	int action = -1;

	Display display;

	static int frameDelay = 90;		
	/**
	 * A 16.16 fixed-point factor, so 65536 means 1.0; throttleFrame sets it on every frame.
	 */
	int timeScale = 65536;

	
	GameCanvas()
	{
	}

	void initScreenSize()
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = 128;
		centerY = 128;
	}
	
	void mapKey(int keyCode)
	{
		// Reset first so that every path that matches nothing leaves K_NONE.
		action = K_NONE;
		// set current action
		switch (keyCode)
		{
			case -7:
				action = K_RIGHT_SOFT;
				return;
			case -6:
				action = K_FIRE;
				return;
		}

		// Soft keys are matched first and return early; otherwise the MIDP game action wins, and
		// the numeric keypad is only a fallback when no game action applies.
		switch (getGameAction(keyCode))
		{
			case LEFT:
				action = K_LEFT;
				break;
			case RIGHT:
				action = K_RIGHT;
				break;
			case UP:
				action = K_UP;
				break;
			case DOWN:
				action = K_DOWN;
				break;
			case FIRE:
				action = K_FIRE;
				break;
			default:
				switch (keyCode)
				{
					case KEY_NUM4:
					action = K_LEFT;
					break;
					case KEY_NUM6:
					action = K_RIGHT;
					break;
					case KEY_NUM2:
					action = K_UP;
					break;
					case KEY_NUM8:
					action = K_DOWN;
					break;
					case KEY_NUM5:
					action = K_FIRE;
					break;
					default:
					action = K_NONE;
					break;
				}
		}
	}

	long throttleFrame(long frameStartTime)
{
		try {
			// This fixed 10 ms pause happens before the time is measured, so it counts toward
			// frameTime.
			Thread.sleep(10);
		}
		catch(InterruptedException ex) {
		}
		

    long frameEndTime = System.currentTimeMillis();
    long frameTime = frameEndTime - frameStartTime;

    //TIMESCALE LOGIC
		//if the frame took longer than frameDelay, the timeScale is raised accordingly
		//and no extra sleep is done in that round
		if(frameTime>frameDelay)
		{
			// For example, a 135 ms frame with frameDelay 90 gives (135<<16)/(90<<16) in 16.16,
			// which is 98304 (1.5).
			timeScale = fixedDiv((int)frameTime<<16,frameDelay<<16);
		}
		else
		{
			timeScale = 1<<16;
		}
		
    // A 50 ms frame sleeps 40 ms more; an 85 ms frame would sleep 5 ms, which the check below
    // skips.
    int sleepTime = frameTime<=frameDelay ? frameDelay-(int)frameTime : 0;
    if (sleepTime > 10) {
				try {
					Thread.sleep(sleepTime);
				}
        catch(InterruptedException ex) {
				}
			}

		// Returns the time measured before the padding sleep, not the total frame length.
		return frameTime;
	}
	
	

	/**
	 * One complete PLTE chunk per entry of paletteNames, indexed by team constant; an entry stays
	 * null if its resource is missing.
	 */
	static byte[][] palettes;
	
	static DirectGraphics directGraphics;
	
	static final int TEAM_RED = 0;
	
	static void drawImageAligned(Graphics g, int imageIdx, int x, int y, boolean centerX, boolean centerY)
	{
		if(centerX) x=(GameCanvas.centerX-images[imageIdx].getWidth())>>1;
		if(centerY) y=(GameCanvas.centerY-images[imageIdx].getHeight())>>1;
		
		g.drawImage(images[imageIdx],x,y,Graphics.TOP|Graphics.LEFT);
	}
	
	static short[] shortBuffer = new short[71*71];

	
	
	final static void drawFrameAlpha(Graphics g, DirectGraphics directGraphics, int imageIdx, int frameIdx, int frameCount, int x, int y, int alpha)
	{
		
		// Frames are stacked vertically: a 120-pixel image with 4 frames gives 30-pixel frames,
		// and frame 2 is drawn at y-60 so that only its band falls inside the clip.
		final int frameHeight = (images[imageIdx].getHeight()/frameCount);

	   if (frameIdx < 0) frameIdx = 0;     // clip frameIdx to be at least 0
	   // With 4 frames, a frameIdx of 5 wraps to 1.
	   if (frameIdx >= frameCount) frameIdx = frameIdx % frameCount;   // prevent animation frameIdx from going > num frames

		
		//save the current clip
		final int cX = g.getClipX();
		final int cY = g.getClipY();
		final int cW = g.getClipWidth();
		final int cH = g.getClipHeight();
	
		
		g.setClip(x,y,images[imageIdx].getWidth(),frameHeight);

		// Same clipping trick as drawFrame; alpha is passed as the fifth argument of
		// DirectGraphics.drawImage.
		directGraphics.drawImage(images[imageIdx], x,y-frameIdx*frameHeight, Graphics.TOP|Graphics.LEFT, alpha);

		g.setClip(cX,cY,cW,cH);
		
	}
	
	
	static void drawFrame(Graphics g, int imageIdx, int frameIdx, int frameCount, int x, int y)
	{
		final int frameHeight = (images[imageIdx].getHeight()/frameCount);

	   if (frameIdx < 0) frameIdx = 0;     // clip frameIdx to be at least 0
	   if (frameIdx >= frameCount) frameIdx = frameIdx % frameCount;   // prevent animation frameIdx from going > num frames

		
		//save the current clip
		final int cX = g.getClipX();
		final int cY = g.getClipY();
		final int cW = g.getClipWidth();
		final int cH = g.getClipHeight();
	
		
		g.setClip(x,y,images[imageIdx].getWidth(),frameHeight);


		
		
		g.drawImage(images[imageIdx],x,y-frameIdx*frameHeight, Graphics.TOP|Graphics.LEFT);
		
		// Restoring the saved clip keeps later drawing from being limited to this frame's
		// rectangle.
		g.setClip(cX,cY,cW,cH);
	}

	public static int fixedMul(int a, int b)
{
    long a_big = (long)a;
    long b_big = (long)b;
    // Widening to long keeps the 32.32 product intact before the shift; 131072 (2.0) times 32768
    // (0.5) gives 65536 (1.0).
    return((int) ( (a_big * b_big) >> (16) ));
}

public static int fixedDiv(int a, int b)
{
	int out = 0;
	
	if(b!=0)
	{
	    // Shifting the dividend up by 32 before dividing and then down by 16 keeps 16 fraction
	    // bits in the quotient; a zero divisor returns 0.
	    long a_big = ((long)a);  a_big <<= 32;
	    long b_big = (long)b;
			a_big /= b_big;
			a_big >>= 16;
			out = (int)a_big;
	}
	
  return(out);
}
	
	static void loadGroup(int id)
	{
		int percent = 0;
		for(int i=0;i<imageGroups[id].length;i++)
		{
			int idx = imageGroups[id][i];

			try
			{

				// Entries that are already loaded are skipped, so groups that share an index load
				// it only once.
				if(images[idx]==null)
				{
					// Images 13 to 18 are decoded from PNG bytes whose palette was replaced with
					// palettes[TEAM_RED].
					if(idx>=13&&idx<=18)
					{
						int PALETTE_TEAM = TEAM_RED;
		    			DataInputStream dis = new DataInputStream(com.sellaza.games.FoulPlay.FoulPlayMain.instance.getClass().getResourceAsStream("/"+imageNames[idx]));
		    			byte[] buf = patchPngPalette(dis,palettes[PALETTE_TEAM]);
		
		    			dis.close();
		    			dis = null;
		    			images[idx] = Image.createImage(buf,0,buf.length);

					}
					else
					{
						images[idx] = Image.createImage("/"+imageNames[idx]);
					}
				}
			}
			catch(Exception e)
			{
				// A failed image stays null, and the loop goes on with the rest of the group.
				e.printStackTrace();
			}

		}
	}
	
	static void unloadGroup(int id)
	{
		try
		{
			for(int i=0;i<imageGroups[id].length;i++)
			{
				int idx = imageGroups[id][i];
				// This clears every listed index even if another group also lists it; for example,
				// index 29 is in both groups 0 and 1.
				images[idx]= null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		System.gc();
		
	}
	
	static String[] paletteNames =
	{
		"blue_team.pallete"	
	};
	
	static void loadPalettes()
	{
		palettes = new byte[paletteNames.length][];
		for(int i=0;i<paletteNames.length;i++)
		{
			// complete PLTE chunk: length, type, 256 RGB entries and CRC
			byte[] buf = new byte[780];
			try 
			{
				InputStream is = com.sellaza.games.FoulPlay.FoulPlayMain.instance.getClass().getResourceAsStream("/"+paletteNames[i]);
				if(is!=null)
				{
					// readFully needs the whole 780 bytes; a shorter resource ends in an
					// IOException and leaves that palette null.
					new DataInputStream(is).readFully(buf);
					palettes[i] = buf;
					is.close();
					is = null;
				}
			} catch (IOException e) 
			{
				e.printStackTrace();
			}

		}
	}
	
	static void unloadPalettes()
	{
		for(int i=0;i<palettes.length;i++)
			palettes[i] = null;

		palettes = null;
		System.gc();
	}
	
	public static byte[] patchPngPalette(DataInputStream in, byte[] newPalette) throws IOException
  {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
//Read and copy file signature
    for (int i = 8;  i > 0;  i--) result.write(in.read());
    int chunkLength;
    int chunkType;
//Process chunks
    do
		{
	    //Read and copy length & type
	    chunkLength = in.readInt();
	    chunkType = in.readInt();
	    if(chunkType == 0x504c5445)   // if chunk type is the palette "PLTE"
        {
	      // skip write chunk length & type then write the new palette
	      in.readFully(new byte[chunkLength + 4]);
	      result.write(newPalette);
	    }
       else
        {
	      // write chunk length & type & data
	      result.write(chunkLength >> 24 & 0xFF);
	      result.write(chunkLength >> 16 & 0xFF);
	      result.write(chunkLength >>  8 & 0xFF);
	      result.write(chunkLength >>  0 & 0xFF);
	      result.write(chunkType >> 24 & 0xFF);
	      result.write(chunkType >> 16 & 0xFF);
	      result.write(chunkType >>  8 & 0xFF);
	      result.write(chunkType >>  0 & 0xFF);
	      // The chunk data plus its 4-byte CRC are copied verbatim.
	      byte[] temp2 = new byte[chunkLength + 4];
	      in.readFully(temp2);
	      result.write(temp2);
	    }
    } while (chunkType != 0x49454E44);   // "IEND"
    return result.toByteArray();
  }

	BitmapFont font;
	
	final void initFont()
	{
		font = new BitmapFont();
		font.loadStrings();
		try
		{
			Image fontImage = Image.createImage("/font_5x8.png");
			// The font sheet has 5x8 glyph cells and is registered as font 0; selectFont still
			// runs if loading it failed.
			font.addFont(fontImage,5,8,0);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		font.selectFont(0);
	}

	/**
	 * The position in this list is the image index used by images and imageGroups.
	 */
	static String imageNames[] = {
"p01-bramkarz-foul.png",
"p01-bramkarz.png",
"p01-faul-d.png",
"p01-faul-g.png",
"p01-faul-l.png",
"p01-kick-d.png",
"p01-kick-g.png",
"p01-kick-l.png",
"p01-walk-d.png",
"p01-walk-g.png",
"p01-walk-l.png",
"p02-bramkarz-foul.png",
"p02-bramkarz.png",
"p01-faul-d.png",
"p01-faul-g.png",
"p01-faul-l.png",
"p01-walk-d.png",
"p01-walk-g.png",
"p01-walk-l.png",
"sedzia-kartka-czerw-l.png",
"sedzia-kartka-czerwona-d.png",
"sedzia-kartka-czerwona-g.png",
"sedzia-walk-d.png",
"sedzia-walk-g.png",
"sedzia-walk-l.png",
"select_bar.png",
"bramka_l.png",
"ball.png",
"arrow.png",
"title.png",
"playground_all.png",
"up_small.png",
"title_screen.png",
"pause_small.png",
"bramka_r.png",
"band_u.png",
			//specify resource names for images to be loaded
	};

	static Image[] images = new Image[imageNames.length];
	
	/**
	 * Each row is a group id for loadGroup and unloadGroup, listing indices into images.
	 */
	static final int[][] imageGroups =
	{
		{29,32},
		{29},
		{30,31,34,35,26,22,23,24,19,20,21},
		{0,1,5,6,7,8,9,10,11,12,16,17,18, 2,3,4,13,14,15,27,28,33},
	};

	static final void showMessage(Display d, String header, String message)
	{
		Form messageForm = new Form(header);
		messageForm.append(message);
		
		// Replaces whatever is shown, this canvas included, with a plain text form.
		d.setCurrent(messageForm);
	}
	
	
}
