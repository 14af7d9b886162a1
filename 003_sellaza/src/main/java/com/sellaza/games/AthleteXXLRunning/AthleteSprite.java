/*
 * Animates and moves one runner sprite whose frames are decoded once, in the constructor, from the
 * canvas tables using a palette assembled from four colour sets. In update, an enabled sprite runs
 * advance to step a state machine from normal through waiting and takeoff into jumping, with a
 * short bounce in the preliminary-landing state, and then draws the frame for its state. lockScore
 * keeps the first score it receives until startRun or resetRun clears it.
 */
package com.sellaza.games.AthleteXXLRunning;

import com.sellaza.common.ChunkDecoder;
import com.sellaza.common.FixedMath;
import com.sellaza.common.GameBaseCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AthleteSprite {

	private Image image;
	private byte[] imageData;
	private short[] palette;
	private byte[] paletteBytes;
	private int[] frameIndices;
	private int frame;
	private static final int[] extraColors = { 2915, 3427 };
	private RaceCanvas canvas;
	private ChunkDecoder decoder;
	
	private boolean enabled;

	private int waitCounter;

	private int state;
	private int stateStartTime;
	private int stateDuration;

	private Random random;
	public boolean effect;

	public final static int STATE_NORMAL = 0;
	public final static int STATE_WAITING = 1;
	public final static int STATE_TAKEOFF = 2;
	public final static int STATE_JUMPING = 3;
	public final static int STATE_PRILANDING = 4;

	private boolean jumpStarted;
	private int positionX;

	// speed factor taken from the canvas
	private int gravity;

	// power and decay
	private int strength;
	private int decayRate;

	private int minDelay;
	private int maxForce;
	private int forceStep;
	private int forceMax;
	private int randomRange;

	private int distance;
	private int fixedDistance;
	private int scrollOffset;
	
	private int score;
	private boolean scoreLocked;

	private int timeMark;
	private boolean triggered;
	private int waitLimit;

	// preliminary landing
	private static int[] bounceOffsets = { 20, 40, 20, 0 };

	// -- initialisation
	public AthleteSprite(RaceCanvas canvas, int[] frames, boolean enabled) {
		this.canvas = canvas;
		this.frameIndices = frames;
		frame = 0;
		stateDuration = 1;

		// The 32 slots hold one transparent entry, 11+10+2+6 table colours and the two extra
		// colours.
		palette = new short[32];
		paletteBytes = new byte[96];
		
		this.enabled = enabled;
		
		decoder = new ChunkDecoder();
		loadGraphics();
		random = new Random();

		strength = 64;
	}

	private void loadGraphics() {
		// palette source tables
		byte[] table2 = canvas.tables[2];
		byte[] table3 = canvas.tables[3];
		byte[] table4 = canvas.tables[4];
		byte[] iframes = canvas.tables[5];

		// set transparent color and add predefined colors
		int ppos = 0;
		palette[ppos++] = (short) 0;

		// build palette
		int j = frameIndices[0] * 11 << 1;
		int p;
		int s;
		for (int i = 0; i < 11; i++) {
			p = (short) iframes[j + 1];
			s = (short) iframes[j];
			j += 2;
			// The odd byte becomes the high byte and the even byte the low byte, and the 0xf000
			// mask forces the top nibble to F.
			palette[ppos++] = (short) (0xf000 | p << 8 | s & 0xff);
		}

		j = frameIndices[1] * 10 << 1;
		for (int i = 0; i < 10; i++) {
			p = (short) table3[j + 1];
			s = (short) table3[j];
			j += 2;
			palette[ppos++] = (short) (0xf000 | p << 8 | s & 0xff);
		}

		j = frameIndices[2] * 2 << 1;
		for (int i = 0; i < 2; i++) {
			p = (short) table4[j + 1];
			s = (short) table4[j];
			j += 2;
			palette[ppos++] = (short) (0xf000 | p << 8 | s & 0xff);
		}

		j = frameIndices[3] * 6 << 1;
		for (int i = 0; i < 6; i++) {
			p = (short) table2[j + 1];
			s = (short) table2[j];
			j += 2;
			palette[ppos++] = (short) (0xf000 | p << 8 | s & 0xff);
		}

		for (int c = 0; c < 2; c++) {
			short color = (short) extraColors[c];
			palette[ppos++] = color;
		}

		int p3 = 0;
		// prepare paletteBytes for chunk decoding
		for (int i = 0; i < 32; i++) {
			short pe = palette[i];
			// Each 4-bit channel moves to the top nibble of its byte, so entry 0xF123 gives red
			// 0x10, green 0x20 and blue 0x30.
			int r = (pe & 0x0f00) >> 4;
			int g = (pe & 0x00f0);
			int b = (pe & 0x000f) << 4;
			paletteBytes[p3 + 0] = (byte) (r);
			paletteBytes[p3 + 1] = (byte) (g);
			paletteBytes[p3 + 2] = (byte) (b);
			p3 += 3;
		}
		long oldms = System.currentTimeMillis();
		decoder.decode(canvas.tables[1], paletteBytes);

		imageData = null;
		imageData = decoder.buffer;
		RaceCanvas.decodeTime = System.currentTimeMillis() - oldms;
		// clear the old one
		oldms = System.currentTimeMillis();
		image = null;
		// create a new one from the decompressed data
		image = Image.createImage(imageData, 0, imageData.length);
		imageData = null;
		// free all we don't need any longer
		frameIndices = null;
		palette = null;
		paletteBytes = null;
		decoder = null;
		System.gc();
		RaceCanvas.imageLoadTime = System.currentTimeMillis() - oldms;

	}

	public void draw(int tx, int ty, boolean star) {
		if (star)
			canvas.drawImage(29, tx + 9, ty + 47);
		canvas.saveClip();
		// Frames are stacked vertically at 48 px each, so the clip shows one 38x48 cell and the
		// image shifts up; frame 5 draws from y offset -240.
		int yoff = -(frame * 48);
		canvas.graphics.setClip(tx, ty, 38, 48);
		canvas.graphics.drawImage(image, tx, ty + yoff, Graphics.LEFT|Graphics.TOP);
		canvas.restoreClip();
	}

	public int getPositionX() {
		return positionX;
	}

	public void update(int xstart, int ypos, int scrollPosX) {
		int ff = 1;
		int sp = scrollPosX;
		int sx = xstart;
		// fs counts whole stateDuration periods since stateStartTime; every assignment in this
		// class sets the duration to 1 or more, so the division has a non-zero divisor.
		int fs = (GameBaseCanvas.getElapsedTime() - stateStartTime)
				/ stateDuration;
		gravity = canvas.fps;
		if (enabled) {
			sp = advance(scrollPosX);
			// Only an enabled sprite moves itself; a disabled one uses scrollPosX unchanged for
			// its animation.
			sx += scrollOffset;
			positionX = sx;
		}

		switch (state) {

		case STATE_JUMPING:
			int timeFactor = strength;
			if (timeFactor < 16)
				timeFactor = 16;
			else if (timeFactor >= 16 && timeFactor < 32)
				timeFactor = 16;
			else if (timeFactor >= 32 && timeFactor < 48)
				timeFactor = 16;
			else if (timeFactor >= 48 && timeFactor < 64)
				timeFactor = 6;
			else {
				timeFactor = 6;
			}
			// Strength below 48 gives divisor 16, otherwise 6, and the low four bits pick frames 4
			// to 19. For example, sp 100 at strength 64 gives 100/6=16, which masks to 0, so frame
			// 4.
			frame = (sp / timeFactor) & 0x0f;
			frame += 4;
			draw(sx, ypos - 7, effect);
			stateStartTime = GameBaseCanvas.getElapsedTime();
			stateDuration = 150;
			break;

		case STATE_NORMAL:
			frame = 0;
			draw(xstart, ypos, false);
			break;

		case STATE_WAITING:
			if (frame < 1)
				frame = (fs % ff) + 1;
			draw(sx, ypos, false);
			break;

		case STATE_TAKEOFF:
			// With 200-unit periods the frames run 1, 2, 3, and reaching frame 3 at fs 2 switches
			// to jumping.
			frame = (fs % 3) + 1;
			draw(sx, ypos, false);
			if (frame >= 3)
				setState(STATE_JUMPING);
			break;

		case STATE_PRILANDING:
			// With 100-unit periods, frames 20 to 23 play with vertical offsets taken from
			// bounceOffsets, and the finish bar follows the same offset; at fs 3 the frame reaches
			// 23 and the state returns to jumping.
			frame = fs + 20;
			int offset = bounceOffsets[fs & 0x03];
			if (frame >= 23) {
				frame = 23;
				offset = bounceOffsets[fs & 0x03];
				draw(sx, ypos - offset, false);
				canvas.finishBar.setPosition(xstart, ypos - offset, false);
				setState(STATE_JUMPING);
			} else {
				draw(sx, ypos - offset, false);
				canvas.finishBar.setPosition(xstart, ypos - offset, false);
			}

			break;
		}

	}

	public void setAiParams(int wait, int minSpamDelay, int maxPow, int decayStep,
			int decayStop) {
		this.minDelay = minSpamDelay;
		this.maxForce = maxPow;
		this.forceStep = decayStep;
		this.forceMax = decayStop;
		this.randomRange = wait;
		// decayRate is the fixed-point amount removed from strength on each advance call while
		// strength stays above decayStop.
		decayRate = FixedMath.divide(5000, this.maxForce);

		strength = 64;
		distance = 0;
		fixedDistance = 0;
		setState(AthleteSprite.STATE_NORMAL);
		triggered = false;
		timeMark = 0;
		waitCounter = 0;
		enabled = true;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setStrength(int str) {
		// A strength set from outside takes effect only while the sprite is not moving itself.
		if (!enabled)
			strength = str;
	}

	public void setTimeMark(int start) {
		this.timeMark = start;
	}

	public void trigger() {
		if (enabled) {
			triggered = true;
			// Masking to 0..255 keeps the remainder non-negative, so waitLimit lies in 0..wait-1
			// (at most 255); a wait of zero makes the modulo throw.
			waitLimit = (random.nextInt() & 0xff) % randomRange;	
		}
	}

	public void lockScore(int s) {
		if (!scoreLocked) {
			score = s;
			scoreLocked = true;
		}
	}

	public int getScore() {
		return score;

	}

	public int getScaledDistance() {
		// 196608 is 3 << 16, so the result is three quarters of the quartered distance; distance
		// 40 gives 10, then 30.
		return FixedMath.toInt(FixedMath.multiply((distance >> 2) << 16, 196608));
	}
	
	public void startRun() {
		score = 0;
		scoreLocked = false;
	}

	public void resetRun() {
		// This also zeroes the setup parameters, so setAiParams must run again before trigger.
		scrollOffset = 0;
		positionX = 0;
		distance = 0;
		fixedDistance = 0;
		triggered = false;
		score = 0;
		scoreLocked = false;

		frame = 0;
		state = STATE_NORMAL;

		decayRate = 0;
		waitCounter = 0;
		stateStartTime = 1;
		stateDuration = 1;
		timeMark = 0;
		triggered = false;
		waitLimit = 0;
		scrollOffset = 0;
		fixedDistance = 0;
		strength = 0;
		gravity = 0;
		decayRate = 0;
		score = 0;
		scoreLocked = false;

		minDelay = 0;
		maxForce = 0;
		forceStep = 0;
		forceMax = 0;
		randomRange = 0;
	}

	public void setScore(int s) {
		score = s;
	}

	private int advance(int scroll) {
		// Once triggered, the sprite counts advance calls and moves to waiting after the count
		// exceeds waitLimit.
		if (state == STATE_NORMAL) {
			if (triggered)
				waitCounter++;
			if (waitCounter > waitLimit)
				setState(STATE_WAITING);
			return 0;
		} else if (state == STATE_WAITING) {
			// Takeoff starts only when more than minDelay and less than 10000 elapsed-time units
			// have passed since the mark set by setTimeMark.
			int spammed = (GameBaseCanvas.getElapsedTime() - timeMark);
			scrollOffset = distance - scroll;
			if (spammed > minDelay && spammed < 10000) {
				setState(STATE_TAKEOFF);
			}
			return 0;
		} else if (state == STATE_TAKEOFF) {
			distance++;
			fixedDistance = distance << 16;
			scrollOffset = distance - scroll;
			return scrollOffset;
		} else if (state == STATE_JUMPING || state == STATE_PRILANDING) {
			if (!scoreLocked) {
				// Until the score is locked, strength decays by decayRate while above decayStop
				// and otherwise gains a random 0..forceStep-1; after locking, it climbs by 2 per
				// call until it reaches 64.
				if (strength > forceMax) {
					strength = FixedMath.toInt((strength << 16) - decayRate);
				} else {
					strength += (random.nextInt() & 0xff) % forceStep;
				}
			} else if (strength < 64) {
				strength += 2;
			}

			// The step is (18 - strength/4) scaled by gravity, the canvas fps; strength 64 gives a
			// base of 2 and strength 16 gives 14.
			fixedDistance += FixedMath.multiply((18 - (strength >> 2)) << 16,
					gravity);
			distance = fixedDistance >> 16;
			scrollOffset = distance - scroll;
			return distance;
		}
		return 0;

	}

	public void setState(int s) {
		state = s;
		switch (state) {
		case STATE_NORMAL:
			frame = 0;
			break;
		case STATE_WAITING:
			stateStartTime = GameBaseCanvas.getElapsedTime();
			stateDuration = 500;
			break;
		case STATE_TAKEOFF:
			stateStartTime = GameBaseCanvas.getElapsedTime();
			stateDuration = 200;
			break;
		case STATE_JUMPING:
			jumpStarted = false;
			break;
		case STATE_PRILANDING:
			// jumpStarted stops repeated calls from restarting the bounce, and entering jumping
			// clears it so the next landing can start a new one.
			if (!jumpStarted) {
				stateStartTime = GameBaseCanvas.getElapsedTime();
				stateDuration = 100;
				jumpStarted = true;
				frame = 20;
			}
			break;

		}
	}

	public int getState() {
		return state;
	}

}
