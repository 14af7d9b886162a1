/*
 * Draws one image from the canvas image table, either whole or as an animation over equally tall
 * frames stacked vertically, and offers a centered, scaled box for collision tests. Animation
 * follows wall-clock time since the last reset rather than call count. Each draw while playing
 * recomputes the frame from elapsed milliseconds, optionally through a custom frame sequence, and
 * counts completed cycles against a repeat limit. Positions flagged static are shifted by the
 * canvas origin. setScale must be called before intersects has a non-empty box to compare.
 */
package com.sellaza.games.common;

import com.sellaza.games.HeadSkiCup2005.SkiRaceCanvas;

public final class Sprite {

	private boolean animated;
	private boolean hasSequence;
	private boolean playing;
	private boolean visible;
	private int[] sequence;

	private int x, y;
	// Width and height of a sprite frame.
	private int width, height;
	// frameIndex - Current frame to be displayed.
	private int frameIndex, frameCount, frameDelay;

	// Repeats count, repeat limit.
	private int repeats, repeatLimit;

	private int scaledWidth;
	private int scaledHeight;
	private int offsetX, offsetY;

	// Image index.
	private int imageIndex;

	private long lastFrameTime;

    private SkiRaceCanvas canvas;


	public Sprite(int n, int frames, int fps, SkiRaceCanvas canvas) {
		this.canvas = canvas;
		frameCount = frames;
		frameIndex = 0;
		// updateFrame divides elapsed milliseconds by this value, so it acts as the time per
		// frame.
		frameDelay = fps;
		playing = false;
		repeats = 0;
		// A limit of -1 means repeat without end.
		repeatLimit = -1;
		width = this.canvas.getImageWidth(n);
		// Frame height is the image height divided by the frame count: a 64-pixel image with 4
		// frames gives 16-pixel frames.
		height = this.canvas.getImageHeight(n) / frames;
        imageIndex = n;
		animated = true;
		hasSequence = false;
	}

    // Static sprite (which don't need animation).
	public Sprite(int n, SkiRaceCanvas canvas) {
		this.canvas = canvas;
		width = this.canvas.getImageWidth(n);
		height = this.canvas.getImageHeight(n);
		imageIndex = n;
		animated = false;
	}

	// ### Gfx ###

	private final void updateFrame() {
		int now = (int) System.currentTimeMillis();
		// Frame number since the last reset. Example: with a delay of 100, 350 ms elapsed gives
		// frame 3.
		int currentFrame = (int) (now - lastFrameTime) / frameDelay;

		if (hasSequence) {
			// Past the end of the sequence a cycle is complete, so the clock restarts, the first
			// sequence entry is shown and repeats grows.
			if (currentFrame >= sequence.length) {
				frameIndex = sequence[0];
				lastFrameTime = now;
				currentFrame = 0;
				repeats++;
			}
			// Once the repeat limit is reached the frame stays where it was, unless the limit is
			// -1.
			if (repeats < repeatLimit) { frameIndex = sequence[currentFrame];
				return; }
			else {
				if (repeatLimit == -1) { frameIndex = sequence[currentFrame];
					return; }
			}
		} else {
			if (repeats < repeatLimit) frameIndex = currentFrame;
			else {
				if (repeatLimit == -1) frameIndex = currentFrame;
			}
			// After a full pass through the strip the frame wraps to 0 and the clock restarts.
			if (frameIndex >= frameCount) {
				frameIndex = 0;
				lastFrameTime = now;
				repeats++;
			}
		}
	}

	public final void draw() {
		// Hidden sprites skip both drawing and animation updates, and the frame is recomputed from
		// the clock when drawing resumes.
		if (visible) {
			if (animated) {
				if (playing) updateFrame();
				canvas.drawFrame(imageIndex, frameIndex, width, height, x, y);
			} else canvas.drawImage(imageIndex, x, y);
		}
	}

	// ### Properties ###

	public final int getX() { return x; }
	public final int getY() { return y; }
	public final int getWidth() { return width; }
	public final int getHeight() { return height; }

	public final void setPaused(boolean paused) {
		// Resuming resets the clock, so the current cycle restarts from its first frame instead of
		// jumping ahead by the paused time.
		if (paused) playing = false;
		else { playing = true; lastFrameTime = System.currentTimeMillis(); }
	}

	public final void setPlaying(boolean playing) {
		if (playing) {
			this.playing = true;
			lastFrameTime = System.currentTimeMillis();
		} else this.playing = false;
		// Both starting and stopping reset the shown frame to 0.
		frameIndex = 0;
	}

    public final void setPosition(int x, int y, boolean static_) {
		// With static_ set, the coordinates are relative to the canvas origin, and otherwise they
		// are used as given.
		if (!static_) { this.x = x; this.y = y; }
		else { this.x = x + this.canvas.originX; this.y = y + this.canvas.originY; }
	}

	public final void setX(int x, boolean static_) {
		if (!static_) this.x = x;
		else this.x = x + this.canvas.originX;
	}

	public final void setY(int y, boolean static_) {
		if (!static_) this.y = y;
		else this.y = y + this.canvas.originY;
	}

	public final void setRepeatLimit(int repeatLimit) {
		this.repeatLimit = repeatLimit; repeats = 0;
	}

	public final boolean isFinished() {
		// Never true while the limit is -1.
		if (repeatLimit >= 0 && repeats >= repeatLimit) return true;
		return false;
	}

	// Custom frame order; null switches back to incremental frames.
	public final void setSequence(int[] values) {
		if (values == null) hasSequence = false;
		else { hasSequence = true; sequence = values; }
	}

	public final void setFrame(int frame) {
		// With a sequence active, frame is a position in it and must be below the sequence length.
		if (hasSequence) frameIndex = sequence[frame];
		else frameIndex = frame;
	}

	public final void setVisible(boolean visible) { this.visible = visible; }

	// ### Collisions ###

	public static final int intersects(Sprite spr1, Sprite spr2)
	{
		int flag = 1;
		int left1, left2, right1, right2, top1, top2, bottom1, bottom2;

		left1 = spr1.x + spr1.offsetX;
		left2 = spr2.x + spr2.offsetX;
		right1 = left1 + spr1.scaledWidth;
		right2 = left2 + spr2.scaledWidth;
		top1 = spr1.y + spr1.offsetY;
		top2 = spr2.y + spr2.offsetY;
		bottom1 = top1 + spr1.scaledHeight;
		bottom2 = top2 + spr2.scaledHeight;

		// Returns 1 for overlap and 0 otherwise. Boxes that only touch at an edge count as
		// overlapping, because only strictly separated edges clear the flag.
		if (bottom1 < top2) flag = 0;

		if (top1 > bottom2) flag = 0;

		if (right1 < left2) flag = 0;

		if (left1 > right2) flag = 0;

		return flag;
	}

	// Collision box size in percent of the frame size, centered.
	public final void setScale(int scaleX, int scaleY) {
		scaledWidth = width * scaleX / 100;
		scaledHeight = height * scaleY / 100;

		// The box is centered in the frame: a 40-pixel-wide frame at 50% gives a 20-pixel-wide box
		// offset by 10.
		offsetX = (width - scaledWidth) >> 1;
		offsetY = (height - scaledHeight) >> 1;
	}

}
