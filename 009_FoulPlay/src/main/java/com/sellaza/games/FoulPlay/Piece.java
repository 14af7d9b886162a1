/*
 * Models one animated figure on the court. Its position is kept both in whole pixels and in 16.16
 * fixed point. A small state machine (0 idle, 1 moving, 2 catch, 3 hit, 4 and 5 turn) picks rows
 * from the static frame tables; each row holds an image index into FoulPlayCanvas.images, a count
 * of frames stacked vertically in that image, and a drawRegion transform. Construction takes a
 * spawn slot from per-team static counters, so resetCounters must run before a new set of pieces
 * is built, and setLimits should follow reset because type 2 derives its limits from the placed
 * position. Callers move the piece through tryMove, step, decide or updateAi, then update advances
 * state and animation and render draws at screen x posX + posY, the same skewed space the
 * collision boxes use.
 */
package com.sellaza.games.FoulPlay;

import javax.microedition.lcdui.Graphics;

/**
 * <p>
 * Animated piece on the court, with position, movement
 * limits, animation state and simple AI movement.
 * </p>
 */
public class Piece {

	/** ... type */
	int type = 0;
	/**
	 * State that update switches to next: at once from idle or moving, and from hit or turn states
	 * once their animation ends and the hold time has passed.
	 */
	private int nextState = 0;

	/** ... state */
	int state = 0;
	/**
	 * Time in ms when the current state began; hit and turn states hold for more than 7000 ms
	 * after it.
	 */
	private long stateTime;
	/**
	 * Box edges in pixels that tryMove keeps the piece's collision box within; set by setLimits.
	 */
	private int limitLeft;
	private int limitRight;
	private int limitTop;
	private int limitBottom;

	/** ... standwalk frames */
	private static final int[][] walkFrames = { {13, 4, 0},
	                                            {13, 4, 2},
	                                            {12, 4, 0},
	                                            {11, 4, 0} };
	
	/** ... run frames */
	private static final int[][] runFrames = { {21, 4, 0},
	                                            {21, 4, 2},
	                                            {20, 4, 0},
	                                            {19, 4, 0} };

	/** ... jump frames */
	private static final int[][] jumpFrames = { {27, 4, 0},
	                                            {27, 4, 2},
	                                            {26, 4, 0},
	                                            {25, 4, 0} };

	/** ... all moving frames */
	final static int[][][] moveFrames = { walkFrames, runFrames, jumpFrames };
	
	/** ... catch frames */
	private static final int[][] catchFrames = { {10, 3, 0},
		                                         {10, 3, 2},
		                                         {9, 3, 0},
		                                         {8, 3, 0} };
	
	/** ... all catch frames */
	final static int[][][] catchFramesAll = { catchFrames };

	/** ... swap turn frames */
	private static final int[][] turnFramesA = { {22, 3, 0},
		                                         {22, 3, 2},
		                                         {24, 3, 0},
		                                         {23, 3, 0} };
	
	/** ... dribble turn frames */
	private static final int[][] turnFramesB = { {22, 3, 0},
                                                 {22, 3, 2},
                                                 {24, 3, 0},
                                                 {23, 3, 0} };

	/** ... hit frames */
	private static final int[][] hitFrames = { {7, 3, 0},
		                                       {7, 3, 2},
		                                       {6, 3, 0},
		                                       {5, 3, 0} };
	
	/** ... secondary hit frames */
	private static final int[][] hitFramesB = { {18, 3, 0},
		                                        {18, 3, 2},
		                                        {17, 3, 0},
		                                        {16, 3, 0} };
	
	/** ... all hit frames */
	final static int[][][] hitFramesAll = { hitFrames, hitFramesB };

	/** ... all sprites all pause frames */
	final static int[][] pauseFrames = { new int [ 0 ], new int [ 0 ],
			                             {4, 2, 0},
			                             {4, 2, 0} };

	/** ... all sprites all pause frames b */
	final static int[][] pauseFramesB = { new int [ 0 ], new int [ 0 ],
                                          {15, 2, 0},
                                          {15, 2, 0} };

	/** ... combined pause frames */
	final static int[][][] pauseFramesAll = { pauseFrames, pauseFramesB };

	/** ... all sprites all dead frames */
	final static int[][] deadFrames = { new int [ 0 ], new int [ 0 ],
			                             {3, 3, 0},
			                             {3, 3, 0} };

	/** ... all sprites all dead frames b */
	final static int[][] deadFramesB = { new int [ 0 ], new int [ 0 ],
                                          {14, 3, 0},
                                          {14, 3, 0} };
	
	/** ... combined dead frames */
	final static int[][][] deadFramesAll = { deadFrames, deadFramesB };
	
	/**
	 * Spawn points as x, y pairs; startIndex picks a pair, and team 1 mirrors x as 399 - x.
	 */
	private static final int [] startPositions = {5, 45, 80, 4, 80, 36,
    	                                          80, 76, 153, 18, 153, 74};
	
	/** ... team*/
	int team = 0;
	
	/** ... team zero spawn count */
	static int teamZeroSpawns;
	/** ... team one spawn count */
	static int teamOneSpawns;
	
	/** ... position x */
	int posX = 0;
	/** ... position y */
	int posY = 0;
	/** ... position x fixed point value*/
	int fixedX = 0;
	/** ... position y fixed point value */
	int fixedY = 0;
	
	/** ... frame index */
	private int frameIndex = 0;
	/** ... facing */
	private int facing = 0;
	/**
	 * Current frame-table row: image index, frames stacked in that image, and drawRegion
	 * transform.
	 */
	private int [] frameRef;
	/** ... time of the last animation tick */
	long lastTick = 0;
	/**
	 * Offset of this piece's x, y pair in startPositions, twice the team's spawn count at
	 * construction.
	 */
	private int startIndex;
	
	/**
	 * Height of the foot band used in collision and movement boxes.
	 */
	int overlapPad = 13;
	int widthPad = 29;
	int heightPad = 9;
	
	/**
	 * Timestamp passed to stun; update clears stunned once the clock is more than 200 ms past it.
	 */
	private long stunUntil = 0;
	boolean stunned = false;

	private long createdAt = 0;

	/**
	 * Per-direction flags (left, right, up, down) set when tryMove refuses a move at a limit;
	 * updateAi picks a new direction if any is set.
	 */
	private boolean [] blocked = {false, false, false, false};
	
	/**
	 * Piece that decide chases for type 3; hasTarget gates the chase, and movingHorizontal and
	 * movingVertical hold the axis being closed so the chase moves along one axis at a time.
	 */
	Piece target;
	boolean hasTarget = false;
	boolean movingHorizontal = false;
	boolean movingVertical = false;
	/**
	 * Alternates decide's finishing animation between turn states 4 and 5.
	 */
	boolean swapFlag = false;
	boolean turning = false;
	/**
	 * Time updateAi last chose a random direction.
	 */
	private long lastTurnTime;
	
	/**
	 * Class constructor.
	 */
	Piece(int pieceType, int teamId) {
		type = pieceType;
		team = teamId;
		// Each team has its own spawn counter. For example, the third team-zero piece sees
		// teamZeroSpawns 2, gets startIndex 4 and spawns at (80, 36).
		if (team == 0) {
			startIndex = teamZeroSpawns << 1;
			teamZeroSpawns += 1;
			teamZeroSpawns %= startPositions.length;
		} else if (team == 1) {
			startIndex = teamOneSpawns << 1;
			teamOneSpawns += 1;
			teamOneSpawns %= startPositions.length;
		}
		// reset measures frames, so FoulPlayCanvas.images must already be loaded.
		reset();
    }
	
	/**
	 * Returns the piece to idle at its spawn point (team 0 facing right, team 1 left, team 2 down)
	 * and clears the chase and turn flags.
	 */
	void reset() {
		nextState = 0;
		state = 0;
		if (team == 0) {
			setPosition(startPositions [ startIndex] , startPositions [ startIndex + 1]);
			facing = 1;
		} else if (team == 1) {
			setPosition(399 - startPositions [ startIndex ] , startPositions [ startIndex + 1]);
			facing = 0;
		} else if (team == 2) {
			setPosition(182, 10);
			facing = 3;
		}
		frameIndex = 0;
		// frameRef must be set before the size getters are used, since they measure the current
		// row's image. Type 2 faces up because its pause rows for directions 0 and 1 are empty,
		// and it is raised by a quarter of its frame height.
		if (type == 2) {
			facing = 2;
			frameRef = getFrames(0, facing);
			setPosition(posX, posY - getFrameHeight() / 4);
		} else {
			frameRef = getFrames(0, facing);
		}
		// Team 0 is shifted right by one frame width (type 2 by a further width minus 10), and
		// other teams by 10 px. Example: a team-0 piece with frame width 24 at x 80 ends at x 104.
		if (team == 0) {
			if (type == 2) {
				setPosition(posX + getFrameWidth() - 10, posY);
			}
			setPosition(posX + getFrameWidth(), posY);
		} else {
			setPosition(posX + 10, posY);
		}
		swapFlag = false;
		hasTarget = false;
		createdAt = System.currentTimeMillis();
		turning = false;
	}
	
	/**
	 * Restarts spawn slot assignment for both teams; call before constructing a new lineup.
	 */
	static void resetCounters() {
		teamZeroSpawns = 0;
		teamOneSpawns = 0;
	}
	
	/**
	 * Type 2 ignores the arguments: its x range collapses to its current x, and it may only move
	 * up to 25 px (team 0) or 20 px (team 1) above its current y, so call this after reset. A type
	 * 2 piece on team 2 keeps its previous limits.
	 */
	void setLimits(int left, int top, int right, int bottom) {
		if (type == 2) {
			if (team == 0) {
				limitLeft = posX;
				limitTop = posY - 25;
				limitRight = posX;
				limitBottom = posY;				
			} else if (team == 1) {

				limitLeft = posX;
				limitTop = posY - 20;
				limitRight = posX;
				limitBottom = posY;				
			}
		} else {
			limitLeft = left;
			limitTop = top;
			limitRight = right;
			limitBottom = bottom;
		}
	}

	/**
	 * Sets the position of the piece.
	 * @param x		x-coord. of piece
	 * @param y		y-coord. of piece
	 */
	void setPosition(int x, int y) {
		// Both representations are written together. Movement works in fixedX and fixedY, and
		// syncFromFixed copies them back, so any direct posX or posY change must re-derive the
		// fixed values. Example: x 80 becomes 80 << 16 = 5242880.
		posX = x;
		posY = y;
		fixedX = posX << 16;
		fixedY = posY << 16;
    }
	
	/**
	 * Drops the 16-bit fraction; the arithmetic shift floors, so -0.5 in fixed point gives -1.
	 */
	void syncFromFixed() {
		posX = fixedX >> 16;
		posY = fixedY >> 16;
	}
	
	/**
	 * Frames are stacked vertically, so one frame's height is the image height over the row's
	 * frame count; for example, a 160 px image with count 4 gives 40.
	 */
	int getFrameHeight() {
		return FoulPlayCanvas.images[frameRef [ 0 ] ].getHeight() / frameRef [ 1 ];
	}
	
	/**
	 * Frames span the full image width.
	 */
	int getFrameWidth() {
		return FoulPlayCanvas.images [ frameRef [ 0 ] ].getWidth();
	}

	/**
	 * Tests this piece's kick box against the ball's box and, on contact, starts the ball moving
	 * in this piece's facing; type 2 never hits. With a non-null g, both boxes are outlined for
	 * debugging.
	 */
	boolean checkHit(MovingSprite theBall, Graphics g) {
		if (type == 2) {
			return false;
		}

		int frameHeight = getFrameHeight();
		int frameWidth = getFrameWidth();
		
		// Default box: the bottom overlapPad pixels of the frame, full width, at screen x posX +
		// posY as render uses.
		int y1 = posY + frameHeight - overlapPad;
		int y2 = y1 + overlapPad;
		int x1 = posX + posY;
		int x2 = x1 + frameWidth;
		
		// Facing 0 keeps the right half, 1 the left half, and 2 and 3 a half-width box starting a
		// third in and lifted 5 px. Example: width 30, height 40, posX 100, posY 50, facing 0
		// gives x 165 to 180 and y 77 to 90.
		switch (facing) {
		  case 0: {
			x1 = posX + posY + frameWidth / 2;
			x2 = x1 + frameWidth / 2;
			break;
		  }
		  
		  case 1: {
			x2 = x1 + frameWidth / 2;
			break;
		  }
		  
		  case 2: {
			x1 = posX + posY + frameWidth / 3;
			x2 = x1 + frameWidth / 2;
			y1 = posY + frameHeight - overlapPad - 5;
			y2 = y1 + overlapPad;
			break;
		  }
		  
      	  case 3: {
      		x1 = posX + posY + frameWidth / 3;
      		x2 = x1 + frameWidth / 2;
      		y1 = posY + frameHeight - overlapPad - 5;
			y2 = y1 + overlapPad;
    	    break;
    	  }
    	}
		
		// The ball's box is skewed the same way, so both boxes share one coordinate space.
		int x3 = theBall.x + theBall.y;
		int x4 = x3 + theBall.getWidth2();
		int y3 = theBall.y;
		int y4 = y3 + theBall.getHeight2();
		
        // Inclusive interval test: touching edges count as a hit.
        boolean hit = (x1 <= x4 && x2 >= x3 && y1 <= y4 && y2 >= y3);
        
        if (g != null) {
        	// debug outline: red when hit
        	int r = 0;
        	if (hit) {
        		r = 255;
        	}
    		g.setColor(r, 0, 0);
    		g.drawRect(x1, y1, x2 - x1, y2 - y1);
    		g.drawRect(x3, y3, x4 - x3, y4 - y3);
	    }

        if (hit) {
        	theBall.startMoving(facing);
        }

        return hit;
    }
    
    /**
     * Marks the piece stunned at the given timestamp; overlaps reports nothing while stunned, and
     * update lifts the stun more than 200 ms later.
     */
    void stun(long constantTimeIncrement) {
    	stunned = true;
    	stunUntil = constantTimeIncrement;
    }
    
    /**
     * Reports whether this piece's foot box meets another's; a type 3 other or a stunned self
     * never overlaps. Any exception is printed and gives false.
     */
    boolean overlaps(Piece player, Graphics g) {
    	if (player.type == 3) {
    		return false;
    	}
    	if (stunned) {
    		return false;
    	}
    	boolean overlaps = false;
    	try {
    	int oad = 0;
    	// When facing up or down, both bands grow by 3 px above and below.
    	if (facing == 2 || facing == 3) {
    		oad = 3;
    	}
    	
    	int cx1 = 1;
    	int cy1 = 1;
    	int cx2 = 1;
    	int cy2 = 1;
    	
    	// A type 0 piece against a teammate shrinks both boxes by a fifth on each side, so
    	// teammates must overlap more before counting; for example, width 30 gives d 6 and a box
    	// 18 wide. The up/down growth is dropped here.
    	if (type == 0 && player.team == team) {
    		cx1 = 5;
    		cy1 = 5;
    		cx2 = 5;
    		cy2 = 5;
    		oad = 0;
    	}
    	
    	int frameWidth = getFrameWidth();
    	int frameHeight = getFrameHeight();

    	int myOverlapPad = overlapPad;
    	
    	int y1 = posY + frameHeight - myOverlapPad - oad;
		int y2 = y1 + myOverlapPad + 2 * oad;
		if (cy1 != 1) {
			int d1 = (y2 - y1) / cy1;
			y1 += d1;
			y2 -= d1;
		}
		int x1 = posX + posY;
		int x2 = x1 + frameWidth;
		if (cx1 != 1) {
			int d1 = (x2 - x1) / cx1;
			x1 += d1;
			x2 -= d1;
		}
		
    	int playerHeight = player.getFrameHeight();
    	int playerWidth = player.getFrameWidth();

		// The other piece's band uses this piece's overlapPad and oad, not its own.
		int y3 = player.posY + playerHeight - overlapPad - oad;
		int y4 = y3 + overlapPad + 2 * oad;
		if (cy2 != 1) {
			int d2 = (y4 - y3) / cy2;
			y3 += d2;
			y4 -= d2;
		}
		int x3 = player.posX + player.posY;
		int x4 = x3 + playerWidth;
		if (cx2 != 1) {
			int d2 = (x4 - x3) / cx2;
			x3 += d2;
			x4 -= d2;
		}

		if (g != null) {
			int b = 0;
			int r = 255;
			
    		g.setColor(r, b, b);
    		g.drawRect(x1, y1, x2 - x1, y2 - y1);
    		g.drawRect(x3, y3, x4 - x3, y4 - y3);
	    }

		overlaps = (x1 <= x4 && x2 >= x3 && y1 <= y4 && y2 >= y3);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
        return overlaps;
    }
	
    int getFacing() {
    	return facing;
    }
    
    void setFacing(int newDirection) {
    	facing = newDirection;
    }
    
    /**
     * Only records the request; update applies it.
     */
    void setNextState(int newState) {
    	nextState = newState;    	
    }

	/**
	 * Picks the frame row for a state and direction: states 0 and 1 share a row, type 2 uses pause
	 * rows for 0 and 1 and dead rows for 3, and the first index of most tables is the team. Turn
	 * states index by direction only. An out-of-range index is printed with state, type, team and
	 * direction and gives null, as does an unknown state.
	 */
	int [] getFrames(int state, int direction) {
    	int [] frames = null;
    	try {
    	
		switch (state) {
		  case 0: {
			if (type == 2) {
				frames = pauseFramesAll [ team ] [ direction ] ;
			} else {
				frames = moveFrames [ team ] [ direction ] ;
			}

			break;
		  }

		  case 1: {
			if (type == 2) {
				frames = pauseFramesAll [ team ] [ direction ] ;
			} else {
				frames = moveFrames [ team ] [ direction ] ;
			}
			
			break;
		  }

		  case 2: {
			frames = catchFramesAll [ team ] [ direction ] ;
			break;
		  }

		  case 3: {
			if (type == 2) {
				frames = deadFramesAll [ team ] [ direction ] ;
			} else {
				frames = hitFramesAll [ team ] [ direction ] ;
			}
			
			break;
		  }

		  case 4: {
			frames = turnFramesA [ direction ] ;
			break;
		  }

		  case 5: {
			frames = turnFramesB [ direction ] ;
			break;
		  }
		}

    	} catch (Exception e) {
    		e.printStackTrace();
    		System.out.println("action : " + state);
    		System.out.println("type : " + type);
    		System.out.println("team, direction : " + team + " " + direction);
    	}

		return frames;
	}

    /**
     * Returns element 1 (the frame count) of the row getFrames would pick, or 0 when the lookup
     * fails or the state is unknown; empty pause and dead rows also give 0.
     */
    int getFrameCount(int state, int direction) {
    	int count = 0;
    	try {
    	
		switch (state) {
		  case 0: {
			if (type == 2) {
				count = pauseFramesAll [ team ] [ direction ] [ 1 ] ;
			} else {
				count = moveFrames [ team ] [ direction ] [ 1 ] ;
			}

			break;
		  }

		  case 1: {
			if (type == 2) {
				count = pauseFramesAll [ team ] [ direction ] [ 1 ] ;
			} else {
				count = moveFrames [ team ] [ direction ] [ 1 ] ;
			}
			
			break;
		  }

		  case 2: {
			count = catchFramesAll [ team ] [ direction ] [ 1 ] ;
			break;
		  }

		  case 3: {
			if (type == 2) {
				count = deadFramesAll [ team ] [ direction ] [ 1 ] ;
			} else {
				count = hitFramesAll [ team ] [ direction ] [ 1 ] ;
			}
			
			break;
		  }

		  case 4: {
			count = turnFramesA [ direction ] [ 1 ] ;
			break;
		  }

		  case 5: {
			count = turnFramesB [ direction ] [ 1 ] ;
			break;
		  }
		}

    	} catch (Exception e) {
    		e.printStackTrace();
    	}

		return count;
	}

	/**
	 * Knocks the piece 10 px in the given direction and restarts the hit animation (state 3), but
	 * is ignored while a hit animation is still playing. Type 2 is only pushed vertically, and no
	 * limit is checked here.
	 */
	void step(int direction) {
		if (state == 3) {
			if (frameIndex < getFrameCount(3, facing) - 1) {
				return;
			}
		}

		state = 3;

		stateTime = System.currentTimeMillis();
		
		frameIndex = 0;
		
		switch (direction) {
		  case 0: {
			if (type != 2) {
				posX -= 10;
			}
			break;
		  }
		  case 1: {
			if (type != 2) {
				posX += 10;
			}
			break;
		  }
		  case 2: {
			posY -= 10;
			break;
		  }
		  case 3: {
			posY += 10;
			break;
		  }
		}

		// Re-derive fixed point from the moved pixel position so the next tryMove starts here.
		fixedX = posX << 16;
		fixedY = posY << 16;
    }
    
    /**
     * Moves the piece in the given direction, kept within its limits.
     * @param speed		how fast to move
     */
	void tryMove(int direction, int speed) {
		// Moves only once the piece is already in state 1: the first call sets nextState, the next
		// update switches state, and later calls move.
		try {
		setNextState(1);

		if (state != 1) {
			return;
		}
		
		setFacing(direction);
		
		// Flags are cleared each call, so they describe only this attempt.
		for (int j = 0; j < blocked.length; ++j) {
			blocked [ j ] = false;
		}

		int frameHeight = getFrameHeight();
		int frameWidth = getFrameWidth();
		
		int y1 = posY;
		int y2 = posY;
		int x1 = this.posX;
		int x2 = this.posX + frameWidth;
		
		// Non-type-2 pieces test a foot box: the bottom overlapPad rows, with x measured from posX
		// - frameHeight and the left half skipped unless facing right. Type 2 tests its top edge
		// and full width.
		if (type != 2) {
			y1 = posY + frameHeight - overlapPad;
			y2 = posY + frameHeight;
			x1 = posX - frameHeight;
			
			if (facing != 1) {
				x1 += frameWidth / 2;
			}
			
			x2 = posX - frameHeight + frameWidth;
		}
		
		// Base speed per type in 16.16: type 0 is 4.0 px, type 1 is 3.0, others 2.0.
		int vx = 0x20000;
		switch (type) {
		  case 0: {
			vx = 0x40000;
			break;
		  }
		  
		  case 1: {
			vx = 0x30000;
			break;
		  }
		  
		  case 2: {
			vx = 0x20000;
			break;
		  }
		  
		  case 3: {
			vx = 0x20000;
			break;
		  }
		}

		// Speeds whose whole part exceeds 4 are capped at 4.0 (0x40000) before scaling through
		// multiplyFixed.
		if ((speed >> 16) > 4) {
			speed = 0x40000;
		}
		
		vx = FoulPlayCanvas.multiplyFixed(speed, vx);
		
		// Each direction moves only while the leading edge is strictly inside its limit; otherwise
		// the blocked flag is set and nothing moves. One step can still pass the limit, which the
		// clamp below corrects.
		switch (direction) {
		  case 0: {
			if (x1 > limitLeft) {
				fixedX = FoulPlayCanvas.difference(fixedX, vx);
			} else {
				blocked [ 0 ] = true;
			}
			break;
		  }
		  case 1: {
			if (x2 < limitRight) {
				fixedX = FoulPlayCanvas.sum(fixedX, vx);
			} else {
				blocked [ 1 ] = true;
			}
			break;
		  }
		  case 2: {
			if (y1 > limitTop) {
				fixedY = FoulPlayCanvas.difference(fixedY, vx);
			} else {
				blocked [ 2 ] = true;
			}
			break;
		  }

		  case 3: {
			if (y2 < limitBottom) {
				fixedY = FoulPlayCanvas.sum(fixedY, vx);
			} else {
				blocked [ 3 ] = true;
			}
			break;
		  }
		}

		// now stay in bounded court
		
		syncFromFixed();
		
		frameHeight = getFrameHeight();
		frameWidth = getFrameWidth();

		y1 = posY;
		y2 = posY;
		x1 = posX;
		x2 = posX + frameWidth;
		
		if (type != 2) {
			y1 = posY + frameHeight - overlapPad;
			y2 = posY + frameHeight;
			x1 = posX - frameHeight;
			
			if (facing != 1) {
				x1 += frameWidth / 2;
			}
			
			x2 = posX - frameHeight + frameWidth;
		}
		
		// Clamps back inside the limits by solving the box formulas above for posX or posY.
		// Example: limitBottom 200, frameHeight 40 and posY 165 give y2 205, so posY becomes 160
		// and y2 becomes 200.
		if (x1 < limitLeft) {
			if (type != 2) {
				posX = limitLeft + frameHeight;
				if (facing != 1) {
					posX = limitLeft + frameHeight - frameWidth / 2;
				}
			}
			fixedX = posX << 16;
		}
		if (x2 > limitRight) {
			if (type != 2) {
				posX = limitRight + frameHeight - frameWidth;
			}
			fixedX = posX << 16;
		}
		if (y1 < limitTop) {
			if (type != 2) {
				posY = limitTop - frameHeight + overlapPad;
			} else {
				posY = limitTop;
			}
			fixedY = posY << 16;
		}
		if (y2 > limitBottom) {
			if (type != 2) {
				posY = limitBottom - frameHeight;
			} else {
				posY = limitBottom;
			}
			fixedY = posY << 16;
		}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Advances the piece's state machine and animation frame.
	 */
	void update(long constantTimeIncrement) {
		// One tick per 100 ms, capped at Short.MAX_VALUE. lastTick moves only once a tick has
		// passed, so calls under 100 ms apart accumulate; for example, with lastTick 1000, calls
		// at 1050 then 1120 give 0 then 1 tick. Any remainder past a whole tick is dropped.
		int ticks =  (int) Math.min((constantTimeIncrement - lastTick) / 100, Short.MAX_VALUE);
		
		if (ticks != 0) {
			lastTick = constantTimeIncrement;
		}
		
		// A clock that went backwards yields no ticks; lastTick has already been reset to it
		// above.
		if (ticks < 0) {
			ticks = 0;
		}

		// First phase: state transitions.
		switch (state) {
		  case 0: {
			state = nextState;
			stateTime = constantTimeIncrement;
			break;
		  }
		  
		  case 1: {
			state = nextState;
			stateTime = constantTimeIncrement;
			break;
		  }
		  
		  case 2: {
			// Catch returns to idle as soon as its last frame is reached, with no hold time.
			if (frameIndex >= catchFrames [ facing ] [ 1 ] - 1) {
				nextState = 0;
				state = nextState;
				frameIndex = 0;
				stateTime = constantTimeIncrement;
			}
			
			break;
		  }
		  case 3: {
			// Hit and turn states wait for their last frame and then more than 7000 ms from
			// stateTime before taking nextState.
			if (frameIndex >= getFrameCount(3, facing) - 1) {
				if (constantTimeIncrement - stateTime > 7000) {
					state = nextState;
					frameIndex = 0;
					stateTime = constantTimeIncrement;
				}
			}
			
			break;
		  }

		  case 4: {
			if (frameIndex >= getFrameCount(4, facing) - 1) {
				if (constantTimeIncrement - stateTime > 7000) {
					state = nextState;
					frameIndex = 0;
					stateTime = constantTimeIncrement;
				}
			}
			
			break;
		  }

		  case 5: {
			if (frameIndex >= getFrameCount(5, facing) - 1) {
				if (constantTimeIncrement - stateTime > 7000) {
					state = nextState;
					frameIndex = 0;
					stateTime = constantTimeIncrement;
				}
			}
			
			break;
		  }
		}
		
		// stunUntil is the time stun was called, so a stun lasts just over 200 ms of update calls.
		if (stunned) {
			if (constantTimeIncrement - stunUntil > 200) {
				stunned = false;
			}
		}

		// Second phase: choose the frame and row for the possibly new state.
		int step = 0;
		switch (state) {
		  case 0: {
			// Idle shows frame 0, or frame 2 when facing up.
			frameIndex = 0;
			if (facing == 2) {
				frameIndex = 2;
			}
			frameRef = getFrames(0, facing);
			break;
		  }

		  case 1: {
			// Moving loops. Example: 4 frames, frameIndex 3 and 2 ticks give 5 % 4 = 1.
			frameIndex += ticks;
		    frameIndex %= getFrameCount(1, facing);
			frameRef = getFrames(1, facing);
			break;
		  }
		  
		  case 2: {
			// Catch, hit and turn play once and hold their last frame.
			frameIndex += ticks;
			int length = getFrameCount(2, facing);
			if (frameIndex >= length) {
				frameIndex = length - 1;
			}
			
			frameRef = getFrames(2, facing);
			break;
		  }
		  
		  case 3: {
			frameIndex += ticks;
			int length = getFrameCount(3, facing);
			if (frameIndex >= length) {
				frameIndex = length - 1;
			}
			frameRef = getFrames(3, facing);
			break;
		  }

		  case 4: {
			frameIndex += ticks;
			int length = getFrameCount(4, facing);
			if (frameIndex >= length) {
				frameIndex = length - 1;
			}
			frameRef = getFrames(4, facing);
			break;
		  }

		  case 5: {
			frameIndex += ticks;
			int length = getFrameCount(5, facing);
			if (frameIndex >= length) {
				frameIndex = length - 1;
			}
			frameRef = getFrames(5, facing);
			break;
		  }
		}
	}
	
	/**
	 * Renders the piece to the display device.
	 * @param g		graphics context of game canvas
	 */
	void render(Graphics g) {
		
		// Type 0 gets a shadow from image 28 at its feet. It is nudged 8 px right when facing
		// left, and left when facing right (4 px while moving, otherwise an eighth of the shadow
		// width).
		if (type == 0) {
			// shadow
			int xPos = posX + posY + 2;
			if (facing == 0) {
				xPos += 8;
			} else if (facing == 1) {
				if (state == 1) {
					xPos -= 4;
				} else {
					 xPos -= FoulPlayCanvas.images [ 28 ].getWidth() / 8;
				}
			}
			int yPos = posY + getFrameHeight() - FoulPlayCanvas.images [ 28 ].getHeight();
			FoulPlayCanvas.drawImageAligned(g, 28, xPos, yPos, false, false);
		}
		
		// frameRef[2] is the sprite transform (none or mirrored)
		g.drawRegion(FoulPlayCanvas.images[ frameRef [ 0 ] ], 0, frameIndex * getFrameHeight(), this.getFrameWidth(), getFrameHeight(), frameRef [ 2 ], posX + posY, posY, 0);
	}
	
	/**
	 * Starts a chase for decide and backdates stateTime by 7000 ms, so a hit or turn state already
	 * on its last frame can end at the next update.
	 */
	void setTarget(Piece newTarget) {
		target = newTarget;
		hasTarget = true;
		stateTime = System.currentTimeMillis() - 7000;
	}
	
	/**
	 * Works for type 3 only. While not touching the target, it steps toward it one axis at a time
	 * and returns false. On contact, it plays turn state 4 or 5 alternately, drops the target and
	 * returns true. Other types and pieces without a target return false.
	 */
	boolean decide(int speed) {
		if (type != 3) {
			return false;
		}
		if (!hasTarget) {
			return false;
		}
		
		if (!overlaps(target, null)) {
			int direction = -1;
			
			int dx = posX - target.posX;
						
		    int dy = posY - target.posY;
		    
		    // A new axis is chosen only when neither is active. Thresholds are 10 px in x and 5 px
		    // in y. When both gaps exceed them, |dx| >= |dy| starts vertically and otherwise
		    // horizontally; both within thresholds sets no axis, so no move this call.
		    if (!movingHorizontal && !movingVertical) {
		    	if (Math.abs(dx) >= 10 && Math.abs(dy) < 5) {
		    		movingHorizontal = true;
		    		movingVertical = false;
		    	} else if (Math.abs(dx) < 10 && Math.abs(dy) >= 5) {
		    		movingHorizontal = false;
		    		movingVertical = true;
		    	} else if (Math.abs(dx) >= 10 && Math.abs(dy) >= 5) {
		    		if (Math.abs(dx) >= Math.abs(dy)) {
		    			movingHorizontal = false;
			    		movingVertical = true;
		    		} else {
		    			movingHorizontal = true;
			    		movingVertical = false;
		    		}
		    	} else if (Math.abs(dx) < 10 && Math.abs(dy) < 5) {
		    		movingHorizontal = false;
		    		movingVertical = false;
		    	}
		    }
		    
		    // The active axis is kept until its gap closes, then the other axis takes over if its
		    // gap is still open. Example: dx -30, dy 2 moves right (direction 1), since a negative
		    // dx puts the target to the right.
		    if (movingHorizontal) {
		    	if (Math.abs(dx) >= 10) {
			    	direction = dx < 0 ? 1 : 0;
		    	} else {
		    		movingHorizontal = false;
		    		if (Math.abs(dy) >= 5) {
		    			movingVertical = true;
		    		}
		    	}
		    } else {
		    	if (movingVertical) {
		    		if (Math.abs(dy) >= 5) {
		    			direction = dy < 0 ? 3 : 2;
		    		} else {
		    			movingVertical = false;
		    			if (Math.abs(dx) >= 10) {
		    				movingHorizontal = true;
		    			}
		    		}
		    	}
		    }
			    
		    // tryMove itself needs state 1, so the first chase call only requests moving.
		    if (direction != -1) {
		    	tryMove(direction, speed);
		    }					

			return false;
		}
		
		if (!swapFlag) {
			swapFlag = true;
			state = 4;
			frameRef = getFrames(4, facing);
		} else {
			swapFlag = false;
			state = 5;
			frameRef = getFrames(5, facing);
		}
		
		// nextState 0 returns to idle once the turn animation and its 7000 ms hold are done.
		frameIndex = 0;
		nextState = 0;
		hasTarget = false;
		movingHorizontal = false;
		movingVertical = false;
		
		stateTime = System.currentTimeMillis();
		
		return true;
	}

	/**
	 * Math.abs of nextInt() % 4 yields 0 to 3. Type 2 rerolls until it gets 2 or 3, so its random
	 * moves are vertical, matching its non-empty frame rows.
	 */
	int randomDirection() {
		if (type == 2) {
			int direction = facing;
			do {
			  direction = Math.abs(MatchScene.random.nextInt() % 4);
			} while (direction == 0 || direction == 1);

			return direction;
		} else {
			return Math.abs(MatchScene.random.nextInt() % 4);
		}
	}
	
	/**
	 * Wandering for types other than 0: keep heading in the current facing until a random 1000 to
	 * 2999 ms has passed since the last turn or the previous tryMove hit a limit, then pick a
	 * random direction. The random bound is redrawn every call.
	 */
	void updateAi(long constantTimeIncrement, int theSpeed) {
		if (type == 0) {
			return;
		}

		try {		
	    boolean r = false;

	    // blocked still holds the result of the last tryMove.
	    for (int i = 0; i < blocked.length; ++i) {
	    	r |= blocked [ i ];
	    }

	    if (((constantTimeIncrement - lastTurnTime) <= 1000 + Math.abs(MatchScene.random.nextInt() % 2000)) && !r) {
	    	tryMove(facing, theSpeed);
	    } else {
	    	lastTurnTime = constantTimeIncrement;
	    	tryMove(randomDirection(), theSpeed);
	    }
	    
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
