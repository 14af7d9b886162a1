/*
 * Moves one enemy across the board's backgroundLayout grid, one cell every stepDelay calls to
 * update. It sets the 0x2000 flag on the cell it occupies, clears it from the cell it left, and
 * triggers a bomb it stands on. It either wanders or, when chasing is set, heads toward the
 * player's cell. When wandering it picks a new walkable straight direction at random intervals or
 * when blocked. paint redraws the vacated cell from its flags and then the sprite; paintCell and
 * halt clean up the occupied cell.
 */
package com.sellaza.games.BombBlastic;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Roamer {
	/**
	 * Two frames per straight direction (0-1 up, 2-3 down, 4-5 left, 6-7 right), picked in paint
	 * by dirIndex % 8 plus animFrame.
	 */
	Image[] frames;
	BombBlasticCanvas board;
	Random random;
	int prevX, prevY;
	boolean moved = false;
	int x, y;
	int[][] grid;
	/**
	 * Even index into DIRS; the pair at dirIndex and dirIndex + 1 is the step taken.
	 */
	int dirIndex;
	int stepCounter;
	int stepDelay = 8;
	int idleCounter = 0, idleLimit = 2;
	int animCounter, animFrame;
	boolean frozen = false;
	boolean chasing = false;
	boolean ghost = false;
	boolean erased;

	// dx, dy pairs: up, down, left, right, four diagonals, then standing still
	final int[] DIRS = new int[] { 0, -1, 0, 1, -1, 0, 1, 0, 1, -1, -1, -1, -1,
			1, 1, 1, 0, 0 };

	/**
	 * Direction numbers 0-3 already tested during the current chooseDirection call.
	 */
	int[] triedDirs = new int[] { -1, -1, -1, -1 };

	boolean dirty;

	public Roamer(Image[] frames, BombBlasticCanvas board, Random random) {
		this.frames = frames;
		this.board = board;
		this.random = random;
		// The first random turn comes after 5 to 14 steps.
		idleLimit = Math.abs(this.random.nextInt() % 10) + 5;
		int level = board.statusBar.state / 3;
		if (level > 5)
			level = 5;
		// Level is capped at 5, so stepDelay stays at 5 or more and stepCounter always reaches it.
		// For example, statusBar.state 7 gives level 2 and a delay of 8..12 updates per step.
		stepDelay = Math.abs(this.random.nextInt() % 5) + 10 - level;
		// This is the board's own array, so flag changes made here are seen by the board.
		grid = this.board.backgroundLayout;
	}

	// sets both the current and the previous cell
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		this.prevX = x;
		this.prevY = y;
	}

	public void reset() {
		// Clearing moved stops paint from redrawing a previous cell after the roamer is placed
		// again.
		chooseDirection();
		dirty = true;
		moved = false;
	}

	void release() {
		// After this, update, paint and halt must not be called, because they dereference board
		// and grid.
		frames = null;
		board = null;
		random = null;
		grid = null;
	}

	// clears the 0x2000 flag from the previous and current cells
	void halt() {
		// Each flag is tested before the XOR, so a clear bit is never set by mistake.
		if ((grid[prevY][prevX] & 0x2000) == 0x2000)
			grid[prevY][prevX] = grid[prevY][prevX] ^ 0x2000;
		if ((grid[y][x] & 0x2000) == 0x2000)
			grid[y][x] = grid[y][x] ^ 0x2000;
		dirty = false;
		erased = true;
	}

	public boolean update() {
		// halt when the cell carries the 0x10 flag, unless chasing
		if (chasing == false
				&& (grid[y][x] & 0x10) == 0x10) {
			halt();
			return false;
		}

		// trigger a bomb lying on this cell
		if ((grid[y][x] & 8) == 8) {
			// Only a bomb on this cell whose stateTicks is 2 explodes; setting i to the size stops
			// after the first match.
			for (int i = 0; i < board.bombs.size(); i++) {
				AnimatedSprite bomb = (AnimatedSprite) board.bombs.elementAt(i);
				if (bomb.col == x && bomb.row == y && bomb.stateTicks == 2) {
					board.explodeBombByIndex(i, x, y);
					i = board.bombs.size();
				}
			}
		}

		boolean dirtyPaint = false;
		animCounter++;
		// Every 5 updates the frame toggles between 0 and 1. The sprite is marked for redraw only
		// if its cell is on screen.
		if (animCounter == 5) {
			animCounter = 0;
			animFrame++;
			animFrame %= 2;
			if (board.isOnScreen(x * board.TILE_WIDTH, y * board.TILE_HEIGHT,
					board.TILE_WIDTH, board.TILE_HEIGHT)) {
				dirty = true;
				dirtyPaint = true;
			}
		}
		stepCounter++;
		// Between steps only the animation result is returned; true means something must be
		// repainted.
		if (stepCounter != stepDelay) {
			return dirtyPaint;
		} else
			stepCounter = 0;

		prevX = x;
		prevY = y;
		x += DIRS[dirIndex];
		y += DIRS[dirIndex + 1];
		// The flag moves only on a real move; with dirIndex 16 the cell keeps its flag.
		if (prevX != x || prevY != y) {
			moved = true;
			if ((grid[prevY][prevX] & 0x2000) == 0x2000)
				grid[prevY][prevX] = grid[prevY][prevX]
						^ 0x2000;
			grid[y][x] = grid[y][x] | 0x2000;
		}

		if (chasing) {
			// sx and sy are the signs of the player's offset. Every pair from -1 to 1 appears
			// among the nine DIRS pairs, so the search picks the straight or diagonal step toward
			// the player, or index 16 when on the player's cell.
			int sx = 0;
			int sy = 0;
			if (board.playerX < x)
				sx = -1;
			else if (board.playerX > x)
				sx = 1;
			if (board.playerY < y)
				sy = -1;
			else if (board.playerY > y)
				sy = 1;
			int opposite = 0;
			for (int i = 0; i < 14 + 4; i += 2)
				if (sx == DIRS[i] && sy == DIRS[i + 1]) {
					dirIndex = i;
					opposite = 1;
					i = 14 + 4;
				}
			if (opposite == 0)
				dirIndex = 8;
		} else {
			idleCounter++;
			// When the timer runs out, a new limit of 1 to 10 steps is drawn. Otherwise the roamer
			// turns only when the next cell in its current direction is not walkable.
			if (idleCounter == idleLimit) {
				idleCounter = 0;
				idleLimit = Math.abs(random.nextInt() % 10) + 1;
				chooseDirection();
			} else if (!board.isWalkable(x + DIRS[dirIndex], y
					+ DIRS[dirIndex + 1], ghost)) {
				chooseDirection();
			}
		}

		dirty = true;
		return true;
	}

	void chooseDirection() {
		for (int i = 0; i < 4; i++)
			triedDirs[i] = -1;

		// Draws direction numbers until all four distinct ones are tested; repeats are drawn again
		// without advancing i. Example: draws 2, 2, 0 test left and then up, and the second 2 is
		// ignored.
		for (int i = 0; i < 4;) {
			int randomDir = Math.abs(random.nextInt() % 4);
			boolean reused = false;
			for (int j = 0; j < i; j++) {
				if (triedDirs[j] == randomDir)
					reused = true;
			}
			if (!reused) {
				triedDirs[i] = randomDir;
				// convert dir num to dir index
				randomDir = randomDir << 1;
				if (board.isWalkable(x + DIRS[randomDir], y
						+ DIRS[randomDir + 1], ghost)) {
					dirIndex = randomDir;
					return;
				} else
					i++;
			}
		}
		// No straight neighbour is walkable, so the roamer stands still on the (0, 0) pair.
		dirIndex = 16;
	}

	// redraws the cell just left and the roamer itself
	boolean paint(Graphics g) {
		boolean dirtyPaint = false;
		int w = board.TILE_WIDTH;
		int h = board.TILE_HEIGHT;
		if (moved) {
			int result = 0;
			int block = grid[prevY][prevX];

			// While chasing, a bit-2 or bit-4 block is drawn and other bits are ignored. Otherwise
			// bit 0 is flipped and the value must match one case exactly; a ghost over a bit-4
			// cell shows the breakable block. Any value with no matching case redraws plain floor.
			if (chasing)
				if ((block & 2) == 2)
					result |= 2;
				else if ((block & 4) == 4)
					result |= 4;
				else
					result = block ^ 1;
			else {
				result = block ^ 1;
				if (ghost)
					if ((block & 4) == 4)
						result = 4;
			}

			switch (result) {
			case 4:
				g.drawImage(board.breakableBlockImage, prevX * w, prevY * h,
						0x0);
				break;
			case 32:
				g.drawImage(board.bonusBombImage, prevX * w, prevY * h, 0x0);
				break;
			case 64:
				g.drawImage(board.bonusExplosionImage, prevX * w, prevY * h,
						0x0);
				break;
			case 2:
				g.drawImage(board.unbreakableBlockImage, prevX * w, prevY * h,
						0x0);
				break;
			case 256:
				g.drawImage(board.bonusMinesImage, prevX * w, prevY * h, 0x0);
				break;
			case 512:
				g.drawImage(board.bonusRemoteBombImage, prevX * w, prevY * h,
						0x0);
				break;
			case 1024:
				g.drawImage(board.bonusLifeImage, prevX * w, prevY * h, 0x0);
				break;
			case 2048:
				g.drawImage(board.bonusTimeImage, prevX * w, prevY * h, 0x0);
				break;
			case 4096:
				g.drawImage(board.bonusSpeedImage, prevX * w, prevY * h, 0x0);
				break;
			case 128:
				g.drawImage(board.exitImages[0], prevX * w, prevY * h, 0x0);
				break;
			// A cell left holding only the 0x2000 flag after the flip is not redrawn.
			case 0x2000:
				// do nothing
				break;
			default:
				board.drawFloorTile(prevX, prevY);
				break;
			}
			moved = false;
			dirtyPaint = true;
		}
		if (dirty) {
			// Example: diagonal index 14 gives frame 6, so diagonals reuse the straight frames,
			// and index 16 gives frame 0 or 1.
			int animCounter = dirIndex % 8;
			animCounter += animFrame;
			g.drawImage(frames[animCounter], x * w, y * h, 0x0);
			dirty = false;
			dirtyPaint = true;
		}
		return dirtyPaint;
	}

	// clears the 0x2000 flag and redraws the current cell into the level graphics
	public void paintCell() {
		Graphics g = board.lowerGraphics;
		int w = board.TILE_WIDTH;
		int h = board.TILE_HEIGHT;
		int result = 0;
		// The flag is cleared first so the mapping sees the cell without the roamer. It uses the
		// same rules as paint but draws into the board's lowerGraphics.
		if ((grid[y][x] & 0x2000) == 0x2000)
			grid[y][x] = grid[y][x] ^ 0x2000;
		int block = grid[y][x];
		if (chasing)
			if ((block & 2) == 2) {
				result |= 2;
			} else if ((block & 4) == 4) {
				result |= 4;
			} else
				result = block ^ 1;
		else {
			result = block ^ 1;
			if (ghost)
				if ((block & 4) == 4)
					result = 4;
		}

		switch (result) {
		case 4:
			g.drawImage(board.breakableBlockImage, x * w, y * h, 0x0);
			break;
		case 32:
			g.drawImage(board.bonusBombImage, x * w, y * h, 0x0);
			break;
		case 64:
			g.drawImage(board.bonusExplosionImage, x * w, y * h, 0x0);
			break;
		case 2:
			g.drawImage(board.unbreakableBlockImage, x * w, y * h, 0x0);
			break;
		case 256:
			g.drawImage(board.bonusMinesImage, x * w, y * h, 0x0);
			break;
		case 512:
			g.drawImage(board.bonusRemoteBombImage, x * w, y * h, 0x0);
			break;
		case 1024:
			g.drawImage(board.bonusLifeImage, x * w, y * h, 0x0);
			break;
		case 2048:
			g.drawImage(board.bonusTimeImage, x * w, y * h, 0x0);
			break;
		case 4096:
			g.drawImage(board.bonusSpeedImage, x * w, y * h, 0x0);
			break;
		case 128:
			g.drawImage(board.exitImages[0], x * w, y * h, 0x0);
			break;
		default:
			board.drawFloorTile(x, y);
			break;
		}

		Object data = null;
		return;
	}
}
