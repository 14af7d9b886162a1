/*
 * Models one on-screen character: its start position, movement bounds, a state machine of
 * animation sequences, and axis-aligned hit boxes. Positions are kept both as whole pixels and as
 * 16.16 fixed point; move, startMove and setPosition write one form and resync the other. The
 * screen x of both sprite and boxes is x + y, so each row shifts right as y grows. Callers set
 * bounds, then each tick call move, chooseMove or chase, then update to advance state and frame,
 * then draw. move and update share nextState, so a walk request takes effect on the following
 * update.
 */
package com.sellaza.games.FoulPlay;

import javax.microedition.lcdui.Graphics;

public class Actor {
	int role = 0;
	/**
	 * State that states 0 and 1 switch to on the next update; move sets it to 1, and states 3–5
	 * hand over to it when they finish.
	 */
	private int nextState = 0;
	int state = 0;
	/**
	 * Start time of the current state; states 3–5 hold their last frame until more than 7000 ms
	 * past it.
	 */
	private long stateStartTime;
	/**
	 * Bounds that the footprint box in move must stay within; set by setBounds.
	 */
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	/**
	 * Each entry is {image index into ResourceCanvas.images, number of frames stacked vertically
	 * in that image, drawRegion transform}, one entry per direction: 0 left, 1 right, 2 up, 3
	 * down.
	 */
	private static final int[][] stateFramesA = {
		{
			10, 4, 0
		}, {
			10, 4, 2
		}, {
			9, 4, 0
		}, {
			8, 4, 0
		}
	};
	private static final int[][] stateFramesB = {
		{
			18, 4, 0
		}, {
			18, 4, 2
		}, {
			17, 4, 0
		}, {
			16, 4, 0
		}
	};
	private static final int[][] stateFramesC = {
		{
			24, 4, 0
		}, {
			24, 4, 2
		},
		{
			23, 4, 0
		}, {
			22, 4, 0
		}
	};
	/**
	 * Indexed by side, then direction; getFrame uses it for states 0 and 1 of roles other than 2.
	 */
	static final int[][][] playerFrames = {
		stateFramesA, stateFramesB, stateFramesC
	};
	private static final int[][] guardFramesA = {
		{
			7, 3, 0
		}, {
			7, 3, 2
		}, {
			6, 3, 0
		}, {
			5, 3, 0
		}
	};
	static final int[][][] guardFrames = {
		guardFramesA
	};
	private static final int[][] thiefFramesA = {
		{
			19, 3, 0
		}, {
			19, 3, 2
		}, {
			21, 3, 0
		}, {
			20, 3, 0
		}
	};
	private static final int[][] thiefFramesB = {
		{
			4, 4, 0
		}, {
			4, 4, 2
		}, {
			3, 4, 0
		}, {
			2, 4, 0
		}
	};
	private static final int[][] thiefFramesC = {
		{
			15, 4, 0
		}, {
			15, 4, 2
		}, {
			14, 4, 0
		}, {
			13, 4, 0
		}
	};
	static final int[][][] thiefFrames = {
		thiefFramesB, thiefFramesC
	};
	/**
	 * Role 2 sheets have entries only for directions 2 and 3, which matches pickRandomDirection
	 * giving role 2 only those directions and initialize facing it up.
	 */
	static final int[][] emptyFramesA = {
		new int[0], new int[0], {1, 4, 0}, {1, 4, 0}
	};
	static final int[][] lateFrames = {
		new int[0], new int[0], {12, 4, 0}, {12, 4, 0}
	};
	static final int[][][] chaserFrames = {emptyFramesA, lateFrames};
	static final int[][] idleFramesA = {
		new int[0], new int[0], {0, 4, 0}, {0, 4, 0}
	};
	static final int[][] idleFramesB = {
		new int[0], new int[0], {11, 4, 0}, {11, 4, 0}
	};
	static final int[][][] idleFrames = {idleFramesA, idleFramesB};
	private static int screenWidth = 213;
	private static int exitX = 110;
	private static int exitY = -10;
	/**
	 * Six x,y pairs; side 0 uses them as given and side 1 mirrors x as screenWidth minus x.
	 */
	private static final int[] startPositions = {31, 9, 56, -16, 78, -8, 54, 9, 79, 13, 54, 33};
	int side;
	/**
	 * Round-robin pair counters shared by all actors, wrapping after six; resetCounters rewinds
	 * them.
	 */
	static int nextLeftIndex = 0;
	static int nextRightIndex = 0;
	int x;
	int y;
	/**
	 * 16.16 fixed-point copy of x and y, so sub-pixel speeds such as 2.7 px per step accumulate.
	 */
	int fixedX;
	int fixedY;
	/**
	 * Row in the current strip; the source rectangle starts at frameIndex × frameHeight.
	 */
	private int frameIndex;
	int direction;
	private int[] currentFrame;
	long lastUpdateTime;
	private int startIndex;
	int frameHeight;
	int frameWidth;
	/**
	 * Row 0 serves states 0–2 and row 1 serves state 3; each direction has four values {x offset,
	 * y offset, width, height} starting at direction × 4.
	 */
	final static int[][] hitOffsets = {
		{
			2, 19, 13, 8, 0, 19, 13, 8, 4, 19, 13, 8, 4, 19, 13, 8
		}, {
			1, 15, 26, 11, 1, 15, 26, 11, 1, 15, 26, 11, 1, 15, 26, 11
		}
	};
	private long lastInputTime = 0;
	/**
	 * Set by markInput and cleared by update 200 ms after the last mark; while set, overlapsActor
	 * reports no overlap when this actor is the first argument.
	 */
	boolean inputActive = false;
	/**
	 * Per-direction flags from the last move call, set when a step was refused at a bound;
	 * chooseMove treats any set flag as a reason to pick a new direction.
	 */
	private boolean[] blocked = {false, false, false, false};
	/**
	 * Height of the footprint strip at the sprite's bottom used by move.
	 */
	static int margin = 8;
	private long lastDecisionTime;
	Actor target;
	boolean hasTarget = false;
	/**
	 * Which axis chase is closing on; both false means no axis chosen yet or target reached.
	 */
	private boolean turningHorizontal = false;
	private boolean turningVertical = false;
	/**
	 * Flips on each arrival in chase, so arrivals alternate between states 4 and 5.
	 */
	private boolean toggle = false;
	boolean caught = false;

	/**
	 * Side 0 and 1 actors take the next start pair for their side; for example, the second side-1
	 * actor gets pair 1 at index 2, placing it at (213 − 56, −16) = (157, −16).
	 */
	Actor(int role, int side) {
		this.role = role;
		this.side = side;
		if (this.side == 0) {
			startIndex = nextLeftIndex << 1;
			nextLeftIndex++;
			nextLeftIndex %= startPositions.length / 2;
		} else {
			if (this.side == 1) {
				startIndex = nextRightIndex << 1;
				nextRightIndex++;
				nextRightIndex %= startPositions.length / 2;
			}
		}
		Actor.initialize(this);
	}

	/**
	 * Restores the spawn state, so it can be called again to respawn. Side 0 faces right, side 1
	 * faces left at the mirrored x, side 2 appears at the exit point facing down, and role 2 faces
	 * up whatever its side; frame size is then recomputed from the chosen sheet.
	 */
	static void initialize(Actor actor) {
		actor.nextState = 0;
		actor.state = 0;
		if (actor.side == 0) {
			actor.setPosition(startPositions[actor.startIndex], startPositions[actor.startIndex + 1]);
			actor.direction = 1;
		} else {
			if (actor.side == 1) {
				actor.setPosition(screenWidth - startPositions[actor.startIndex], startPositions[actor.startIndex + 1]);
				actor.direction = 0;
			} else {
				if (actor.side == 2) {
					actor.setPosition(exitX, exitY);
					actor.direction = 3;
				}
			}
		}
		actor.frameIndex = 0;
		if (actor.role == 2) {
			actor.direction = 2;
			actor.currentFrame = Actor.getFrame(0, actor.direction, actor);
		} else {
			actor.currentFrame = Actor.getFrame(0, actor.direction, actor);
		}
		actor.updateFrameSize();
		actor.updateFrameWidth();
		actor.toggle = false;
		actor.hasTarget = false;
		actor.caught = false;
	}

	/**
	 * Call before creating a fresh set of actors so both sides start again at pair 0.
	 */
	static void resetCounters() {
		nextLeftIndex = 0;
		nextRightIndex = 0;
	}

	static void setBounds(Actor actor, int minX, int minY, int maxX, int maxY) {
		int unused = 0;
		// This local 9 differs from the static Actor.margin of 8, which move uses.
		int margin = 9;
		if (actor.role == 2) {
			// role 2 only moves vertically around its current position
			if (actor.side == 0) {
				// The x range has zero width, so x clamping in move pins x, while y may range 9
				// pixels either way; y 40 gives 31 to 49.
				actor.minX = actor.x;
				actor.minY = actor.y - margin;
				actor.maxX = actor.x;
				actor.maxY = actor.y + margin;
			} else {
				if (actor.side == 1) {
					actor.minX = actor.x;
					actor.minY = actor.y - margin;
					actor.maxX = actor.x;
					actor.maxY = actor.y + margin;
				}
			}
		} else {
			// Other roles take the given rectangle unchanged; move tests their footprint box, not
			// x and y, against it.
			actor.minX = minX;
			actor.minY = minY;
			actor.maxX = maxX;
			actor.maxY = maxY;
		}
	}

	// Also stores the position in 16.16 fixed point.
	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		this.fixedX = this.x << 16;
		this.fixedY = this.y << 16;
	}

	void syncPosition() {
		// The arithmetic shift floors toward minus infinity, so a fixedX of −1.5 px gives x = −2.
		this.x = this.fixedX >> 16;
		this.y = this.fixedY >> 16;
	}

	void updateFrameSize() {
		// Frames are stacked vertically, so a 48-pixel-high image with 4 frames gives a
		// frameHeight of 12.
		this.frameHeight = ResourceCanvas.images[this.currentFrame[0]].getHeight() / this.currentFrame[1];
	}

	void updateFrameWidth() {
		this.frameWidth = ResourceCanvas.images[this.currentFrame[0]].getWidth();
	}

	/**
	 * Role 2 never hits. The actor's box comes from hitOffsets by state and direction and is
	 * tested against b's box, both shifted by y, and touching edges count as overlap. Example:
	 * state 0, direction 1, x 10, y 20 uses offsets (0, 19, 13, 8) and gives box 30..43 by 39..47.
	 * When g is given, both boxes are outlined in red on overlap and black otherwise. On overlap b
	 * starts moving in the actor's direction.
	 */
	static boolean hitsTarget(Actor actor, MovingSprite b, Graphics g) {
		if (actor.role == 2) {
			return false;
		}
		int x1 = 0;
		int x2 = 0;
		int y1 = 0;
		int y2 = 0;
		if (actor.state == 2 || actor.state == 1
			|| actor.state == 0) {
			int index = actor.direction << 2;
			x1 = actor.x + actor.y + hitOffsets[0][index];
			y1 = actor.y + hitOffsets[0][index + 1];
			x2 = x1 + hitOffsets[0][index + 2];
			y2 = y1 + hitOffsets[0][index + 3];
		} else {
			if (actor.state == 3) {
				int index = actor.direction << 2;
				x1 = actor.x + actor.y + hitOffsets[1][index];
				y1 = actor.y + hitOffsets[1][index + 1];
				x2 = x1 + hitOffsets[1][index + 2];
				y2 = y1 + hitOffsets[1][index + 3];
			}
		}
		int bx1 = b.x + b.y;
		int bx2 = bx1 + b.getWidth2();
		int by1 = b.y;
		int by2 = by1 + b.getHeight2();
		int c = 0;
		boolean overlap = false;
		if (x1 <= bx2 && x2 >= bx1 && y1 <= by2 && y2 >= by1) {
			c = 255;
			overlap = true;
		}
		if (g != null) {
			g.setColor(c, 0, 0);
			g.drawRect(x1, y1, x2 - x1, y2 - y1);
			g.drawRect(bx1, by1, bx2 - bx1, by2 - by1);
		}
		if (overlap) {
			b.startMoving(actor.direction);
		}
		return overlap;
	}

	void markInput(long now) {
		this.inputActive = true;
		this.lastInputTime = now;
	}

	/**
	 * Returns false at once if b has role 3 or a had input in the last 200 ms. Both boxes come
	 * from hitOffsets as in hitsTarget; a role 2 b is shifted 3 pixels left on side 0 and right on
	 * side 1. Only states 0–3 get a box; other states keep the zeros the box starts with. Outlines
	 * are drawn in red whatever the result.
	 */
	static boolean overlapsActor(Actor a, Actor b, Graphics g) {
		if (b.role == 3) {
			return false;
		}
		if (a.inputActive) {
			return false;
		}
		int x1 = 0;
		int x2 = 0;
		int y1 = 0;
		int y2 = 0;
		int x3 = 0;
		int x4 = 0;
		int y3 = 0;
		int y4 = 0;
		if (a.state == 2 || a.state == 1
			|| a.state == 0) {
			int index = a.direction << 2;
			x1 = a.x + a.y + hitOffsets[0][index];
			y1 = a.y + hitOffsets[0][index + 1];
			x2 = x1 + hitOffsets[0][index + 2];
			y2 = y1 + hitOffsets[0][index + 3];
		} else {
			if (a.state == 3) {
				int index = a.direction << 2;
				x1 = a.x + a.y + hitOffsets[1][index];
				y1 = a.y + hitOffsets[1][index + 1];
				x2 = x1 + hitOffsets[1][index + 2];
				y2 = y1 + hitOffsets[1][index + 3];
			}
		}
		if (b.state == 2 || b.state == 1
			|| b.state == 0) {
			int index = b.direction << 2;
			x3 = b.x + b.y + hitOffsets[0][index];
			if (b.role == 2) {
				if (b.side == 0) {
					x3 -= 3;
				} else {
					if (b.side == 1) {
						x3 += 3;
					}
				}
			}
			y3 = b.y + hitOffsets[0][index + 1];
			x4 = x3 + hitOffsets[0][index + 2];
			y4 = y3 + hitOffsets[0][index + 3];
		} else {
			if (b.state == 3) {
				int index = b.direction << 2;
				x3 = b.x + b.y + hitOffsets[1][index];
				y3 = b.y + hitOffsets[1][index + 1];
				x4 = x3 + hitOffsets[1][index + 2];
				y4 = y3 + hitOffsets[1][index + 3];
			}
		}
		if (g != null) {
			g.setColor(255, 0, 0);
			g.drawRect(x1, y1, x2 - x1, y2 - y1);
			g.drawRect(x3, y3, x4 - x3, y4 - y3);
		}
		int c = 0;
		boolean overlap = false;
		if (x1 <= x4 && x2 >= x3 && y1 <= y4 && y2 >= y3) {
			overlap = true;
		}
		return overlap;
	}

	void setDirection(int direction) {
		this.direction = direction;
	}

	void setNextState(int state) {
		this.nextState = state;
	}

	/**
	 * States 0 and 1 share the walking sheet, state 2 uses guardFrames, and state 3 uses
	 * thiefFrames or, for role 2, idleFrames, each picked by side then direction. States 4 and 5
	 * use thiefFramesA by direction only, and any other state gives null.
	 */
	static int[] getFrame(int state, int direction2, Actor actor) {
		int[] actorFrame = null;
		switch (state) {
			case 0:
				if (actor.role == 2) {
					actorFrame = chaserFrames[actor.side][direction2];
				} else {
					actorFrame = playerFrames[actor.side][direction2];
				}
				break;
			case 1:
				if (actor.role == 2) {
					actorFrame = chaserFrames[actor.side][direction2];
				} else {
					actorFrame = playerFrames[actor.side][direction2];
				}
				break;
			case 2:
				actorFrame = guardFrames[actor.side][direction2];
				break;
			case 3:
				if (actor.role == 2) {
					actorFrame = idleFrames[actor.side][direction2];
				} else {
					actorFrame = thiefFrames[actor.side][direction2];
				}
				break;
			case 4:
				actorFrame = thiefFramesA[direction2];
				break;
			case 5:
				actorFrame = thiefFramesA[direction2];
				break;
		}
		return actorFrame;
	}

	static int getFrameCount(int state, int direction2, Actor actor) {
		int count = 0;
		int[] frame = Actor.getFrame(state, direction2, actor);
		count = frame[1];
		return count;
	}

	/**
	 * Ignored while an earlier state-3 sequence is still short of its last frame. Otherwise it
	 * restarts state 3 and shoves the actor 4 pixels in the given direction, only vertically for
	 * role 2. Rewriting fixedX and fixedY from the new pixels drops any sub-pixel remainder, and
	 * the actor's own direction is left unchanged.
	 */
	static void startMove(Actor actor, int direction) {
		if (actor.state == 3) {
			if (actor.frameIndex < Actor.getFrameCount(3, actor.direction, actor) - 1) {
				return;
			}
		}
		actor.state = 3;
		actor.stateStartTime = System.currentTimeMillis();
		actor.frameIndex = 0;
		switch (direction) {
			case 0:
				if (actor.role != 2) {
					actor.x -= 4;
				}
				break;
			case 1:
				if (actor.role != 2) {
					actor.x += 4;
				}
				break;
			case 2:
				actor.y -= 4;
				break;
			case 3:
				actor.y += 4;
				break;
		}
		actor.fixedX = actor.x << 16;
		actor.fixedY = actor.y << 16;
	}

	/**
	 * The first call only requests state 1, and the actor does not move until update applies it. A
	 * step is taken only if the footprint edge on that side is still inside the bounds; otherwise
	 * that direction's blocked flag is set. For roles other than 2 the footprint is the bottom
	 * margin rows of the sprite, with x from x − h, narrowed by half the width unless facing
	 * right; for role 2 it is the sprite's origin row.
	 */
	void move(int direction, int factor) {
		this.setNextState(1);
		if (state != 1) {
			return;
		}
		this.setDirection(direction);
		for (int i = 0; i < this.blocked.length; i++) {
			this.blocked[i] = false;
		}
		int h = this.frameHeight;
		int w = this.frameWidth;
		int y1 = this.y;
		int y2 = this.y;
		int x1 = this.x;
		int x2 = this.x + w;
		if (this.role != 2) {
			y1 = this.y + h - Actor.margin;
			y2 = this.y + h;
			x1 = this.x - h;
			if (this.direction != 1) {
				x1 += w >> 1;
			}
			x2 = this.x - h + w;
		}
		int diff;
		// Base speeds in 16.16 are 4 px for role 0, 3 px for role 1 and 2 px for the others; after
		// the 0.9 scale they become 3.6, 2.7 and 1.8 px.
		int multiplier = 1 << 17;
		switch (this.role) {
			case 0:
				multiplier = 1 << 18;
				break;
			case 1:
				multiplier = 3 << 16;
				break;
			case 2:
				multiplier = 1 << 17;
				break;
			case 3:
				multiplier = 1 << 17;
				break;
			default:
				break;
		}
		// speed per step in 16.16 fixed point, scaled by 0.9
		multiplier = ResourceCanvas.fixedMul(ResourceCanvas.fixedDiv(90 << 16, 100 << 16), multiplier);
		diff = multiplier;
		switch (direction) {
			case 0:
				if (x1 > this.minX) {
					this.fixedX -= diff;
				} else {
					this.blocked[0] = true;
				}
				break;
			case 1:
				if (x2 < maxX) {
					this.fixedX += diff;
				} else {
					this.blocked[1] = true;
				}
				break;
			case 2:
				if (y1 > this.minY) {
					this.fixedY -= diff;
				} else {
					this.blocked[2] = true;
				}
				break;
			case 3:
				if (y2 < this.maxY) {
					this.fixedY += diff;
				} else {
					this.blocked[3] = true;
				}
				break;
		}
		// After the step the footprint is recomputed and the position is clamped so the footprint
		// sits on the bound, which also discards the fractional part.
		this.syncPosition();
		h = this.frameHeight;
		w = this.frameWidth;
		y1 = this.y;
		y2 = this.y;
		x1 = this.x;
		x2 = this.x + w;
		if (this.role != 2) {
			y1 = this.y + h - Actor.margin;
			y2 = this.y + h;
			x1 = this.x - h;
			if (this.direction != 1) {
				x1 += w >> 1;
			}
			x2 = this.x - h + w;
		}
		// For role 2 only the fixed-point copy is reset here, since its min and max x equal its
		// current x.
		if (x1 < this.minX) {
			if (this.role != 2) {
				this.x = this.minX + h;
				if (this.direction != 1) {
					this.x = this.minX + h - (w >> 1);
				}
			}
			this.fixedX = this.x << 16;
		}
		if (x2 > this.maxX) {
			if (this.role != 2) {
				this.x = this.maxX + h - w;
			}
			this.fixedX = this.x << 16;
		}
		if (y1 < this.minY) {
			if (this.role != 2) {
				// Example: with minY 50 and h 20, y becomes 50 − 20 + 8 = 38, which puts the strip
				// top y + h − 8 at 50.
				this.y = this.minY - h + Actor.margin;
			} else {
				this.y = this.minY;
			}
			this.fixedY = this.y << 16;
		}
		if (y2 > this.maxY) {
			if (this.role != 2) {
				this.y = this.maxY - h;
			} else {
				this.y = this.maxY;
			}
			this.fixedY = this.y << 16;
		}
	}

	/**
	 * Role 0 is skipped. Other actors keep walking their current way but pick a new random
	 * direction once more than 1000 to 2999 ms have passed since the last pick, with a fresh
	 * random limit each call, or at once when the previous move hit a bound.
	 */
	static void chooseMove(Actor actor, long now, int factor) {
		if (actor.role == 0) {
			return;
		}
		boolean usePrevious = false;
		for (int i = 0; i < actor.blocked.length; i++) {
			usePrevious |= actor.blocked[i];
		}
		// pick a new random direction after a random delay or when blocked
		if ((int) (now - actor.lastDecisionTime) > 1000 + Math.abs(GameScreen.random.nextInt() % 2000) || usePrevious) {
			actor.lastDecisionTime = now;
			actor.move(pickRandomDirection(actor), factor);
		} else {
			actor.move(actor.direction, factor);
		}
	}

	void setTarget(Actor actor) {
		target = actor;
		hasTarget = true;
		// Backdating by 7000 ms lets a state 3, 4 or 5 hold in update end almost as soon as its
		// last frame shows.
		stateStartTime = System.currentTimeMillis() - 7000L;
	}

	/**
	 * Only role 3 with a target chases. It closes one axis at a time with a 5-pixel tolerance:
	 * when both axes are off by 5 or more it moves vertically first if |dx| ≥ |dy|, otherwise
	 * horizontally, and when one axis is within 5 it switches to the other if that is still off.
	 * Example: dx −20 and dy 8 give vertical first, moving up (2) until |dy| < 5, then right (1).
	 * On overlap, or with neither axis left, it enters state 4 or 5 alternately, drops the target
	 * and returns true; otherwise it returns false.
	 */
	static boolean chase(Actor actor, int factor) {
		if (actor.role != 3) {
			return false;
		}
		if (!actor.hasTarget) {
			return false;
		}
		boolean overlaps = Actor.overlapsActor(actor, actor.target, null);
		if (!overlaps) {
			int direction = -1;
			int diffX = actor.x - actor.target.x;
			int diffY = actor.y - actor.target.y;
			if (!actor.turningHorizontal && !actor.turningVertical) {
				if (Math.abs(diffX) >= 5 && Math.abs(diffY) < 5) {
					actor.turningHorizontal = true;
					actor.turningVertical = false;
				} else {
					if (Math.abs(diffX) < 5 && Math.abs(diffY) >= 5) {
						actor.turningHorizontal = false;
						actor.turningVertical = true;
					} else {
						if (Math.abs(diffX) >= 5 && Math.abs(diffY) >= 5) {
							if (Math.abs(diffX) >= Math.abs(diffY)) {
								actor.turningHorizontal = false;
								actor.turningVertical = true;
							} else {
								actor.turningHorizontal = true;
								actor.turningVertical = false;
							}
						} else {
							if (Math.abs(diffX) < 5 && Math.abs(diffY) < 5) {
								actor.turningHorizontal = false;
								actor.turningVertical = false;
							}
						}
					}
				}
			}
			if (actor.turningHorizontal) {
				if (Math.abs(diffX) >= 5) {
					direction = diffX < 0 ? 1 : 0;
				} else {
					actor.turningHorizontal = false;
					if (Math.abs(diffY) >= 5) {
						actor.turningVertical = true;
					}
				}
			} else {
				if (actor.turningVertical) {
					if (Math.abs(diffY) >= 5) {
						direction = diffY < 0 ? 3 : 2;
					} else {
						actor.turningVertical = false;
						if (Math.abs(diffX) >= 5) {
							actor.turningHorizontal = true;
						}
					}
				}
			}
			if (direction != -1) {
				actor.move(direction, factor);
			}
		}
		if (overlaps || !actor.turningHorizontal && !actor.turningVertical) {
			// target reached: alternate between states 4 and 5
			if (actor.toggle) {
				actor.toggle = false;
				actor.state = 5;
				actor.currentFrame = getFrame(5, actor.direction, actor);
			} else {
				actor.toggle = true;
				actor.state = 4;
				actor.currentFrame = getFrame(4, actor.direction, actor);
			}
			actor.updateFrameSize();
			actor.updateFrameWidth();
			actor.frameIndex = 0;
			actor.nextState = 0;
			actor.hasTarget = false;
			actor.turningHorizontal = false;
			actor.turningVertical = false;
			actor.stateStartTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	/**
	 * Math.abs of a remainder by 4 gives 0 to 3; role 2 redraws until it gets 2 or 3, so it only
	 * moves vertically.
	 */
	static int pickRandomDirection(Actor actor) {
		if (actor.role == 2) {
			int direction = actor.direction;
			int d = 0;
			do {
				d = Math.abs(GameScreen.random.nextInt() % 4);
			} while (d == 0 || d == 1);
			return d;
		}
		return Math.abs(GameScreen.random.nextInt() % 4);
	}

	/**
	 * speed counts whole 100 ms ticks since lastUpdateTime, which moves forward only when a tick
	 * has elapsed. So 80 ms then 40 ms gives 0 then 1, while 250 ms gives 2 and drops the 50 ms
	 * remainder. A clock going backwards gives 0.
	 */
	void update(long now) {
		int speed = (int) (now - lastUpdateTime) / 100;
		if (speed != 0) {
			lastUpdateTime = now;
		}
		if (speed < 0) {
			speed = 0;
		}
		// States 0 and 1 take nextState at once, state 2 returns to 0 after its last frame, and
		// states 3–5 hold their last frame until more than 7000 ms have passed since they began.
		switch (state) {
			case 0:
				state = nextState;
				stateStartTime = now;
				break;
			case 1:
				state = nextState;
				stateStartTime = now;
				break;
			case 2:
				if (frameIndex >= guardFramesA[direction][1] - 1) {
					nextState = 0;
					state = nextState;
					frameIndex = 0;
					stateStartTime = now;
				}
				break;
			case 3:
				if (frameIndex >= getFrameCount(3, direction, this) - 1) {
					if (now - stateStartTime > 7000L) {
						state = nextState;
						frameIndex = 0;
						stateStartTime = now;
					}
				}
				break;
			case 4:
			case 5:
				if (frameIndex >= getFrameCount(state, direction, this) - 1) {
					if (now - stateStartTime > 7000L) {
						state = nextState;
						frameIndex = 0;
						stateStartTime = now;
					}
				}
				break;
		}
		if (inputActive) {
			if (now - lastInputTime > 200L) {
				inputActive = false;
			}
		}
		int addend = 0;
		// Standing (0) shows row 0, or row 2 when facing up; walking (1) loops through the rows;
		// the other states stop on their last row.
		switch (state) {
			case 0:
				frameIndex = 0;
				if (direction == 2) {
					frameIndex = 2;
				}
				currentFrame = getFrame(0, direction, this);
				break;
			case 1:
				frameIndex += speed;
				frameIndex %= getFrameCount(1, direction, this);
				currentFrame = getFrame(1, direction, this);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				frameIndex += speed;
				int count = getFrameCount(state, direction, this);
				if (frameIndex >= count) {
					frameIndex = count - 1;
				}
				currentFrame = getFrame(state, direction, this);
				break;
		}
		// Size is recomputed because the frame may now come from a different sheet.
		updateFrameSize();
		updateFrameWidth();
	}

	/**
	 * Draws row frameIndex of the strip at screen (x + y, y); anchor 0 is treated as top-left.
	 */
	void draw(Graphics g) {
		g.drawRegion(
			ResourceCanvas.images[currentFrame[0]],
			0, frameIndex * frameHeight, frameWidth, frameHeight, currentFrame[2],
			x + y, y, 0);
	}
}
