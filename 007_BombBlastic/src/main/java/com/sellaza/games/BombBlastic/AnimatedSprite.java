/*
 * Draws a timed, looping sprite on one board cell and turns it into an ExplosionBlast once it
 * expires. The owner places it with setPosition and polls updateFrame, which draws frame changes
 * into the game's levelImage. The owner also polls isFinished; when that returns true it calls
 * spawn, which frees the game's bomb slot and starts the blast at the same pixel and cell. pause
 * and resume shift startTime so that frame timing and expiry both skip the paused interval.
 */
package com.sellaza.games.BombBlastic;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
    Image[] frames;
    byte frameIndex;
    int frameCount;
    int frameDelay = 500;
    long duration;
    long startTime;
    /**
     * Passed by spawn to ExplosionBlast as its radius.
     */
    byte kind;
    int x;
    int y;
    int col;
    int row;
    Image canvas;
    BombBlasticCanvas game;
    int stateTicks = 0;
    int counter = 0;
    long pausedAt;
    boolean paused = false;

    public AnimatedSprite(Image[] frames, long startTime, long duration, byte type, BombBlasticCanvas game) {
        this.frames = frames;
        this.startTime = startTime;
        this.duration = duration;
        kind = type;
        this.game = game;
        canvas = this.game.levelImage;
        frameCount = frames.length;
        // Keeps the modulo in updateFrame from dividing by zero.
        if (frameCount == 0) {
            frameCount = 1;
        }
    }

    /**
     * x and y are the pixel position used by draw; col and row are the board cell used by
     * applyToCell and spawn.
     */
    public void setPosition(int x, int y, int col, int row) {
        this.x = x;
        this.y = y;
        this.col = col;
        this.row = row;
    }

    /**
     * Counts only while stateTicks is 0. It returns true only once duration has passed and there
     * have been more than 50 calls, so expiry needs both elapsed time and a minimum number of
     * polls.
     */
    public boolean isFinished(long now) {
        if (stateTicks == 0) {
            counter++;
            long elapsed = now - startTime;
            if (elapsed < 0) {
                elapsed = 0;
            }

            if (elapsed > duration && counter > 50) {
                return true;
            }
        }
        return false;
    }

    public boolean updateFrame(long now) {
        boolean updated;

        long elapsed = now - startTime;
        if (elapsed < 0) {
            elapsed = 0;
        }
        // The frame follows elapsed time, not the call count: 1700 ms elapsed at 500 ms per frame
        // with 2 frames gives 3 % 2 = frame 1, and it redraws only when that changes.
        int targetFrameIndex = (int) elapsed / frameDelay % frameCount;
        updated = false;
        if (targetFrameIndex != frameIndex) {
            frameIndex = (byte) targetFrameIndex;
            draw(canvas.getGraphics());
            updated = true;
        }
        return updated;
    }

    public void draw(Graphics graphics) {
        graphics.drawImage(this.frames[frameIndex], this.x, this.y, 0);
    }

    /**
     * Frees this sprite's slot in the game first, then explodes at this sprite's pixel position
     * and cell, so setPosition must have been called before.
     */
    public ExplosionBlast spawn(Image[] explosionFrames, long startTime) {
        ExplosionBlast explosion;
        this.game.releaseBombSlot(this);
        explosion = null;
        explosion = new ExplosionBlast(explosionFrames, this.game, startTime, this.kind);
        explosion.explode(x, y, col, row);
        return explosion;
    }

    /**
     * A duration of -1 and a counter of 51 make the next isFinished call (with stateTicks 0)
     * return true at once: any non-negative elapsed exceeds -1, and counter becomes 52.
     */
    public void reset() {
        duration = -1;
        counter = 51;
        stateTicks = 0;
    }

    /**
     * Repaints this cell's background, showing the exit image when bit 0x80 is set, then clears
     * bit 0x8, which is the bit that makes a passing ExplosionBlast call explodeBombAt on this
     * cell.
     */
    public void applyToCell() {
        Graphics graphics = game.lowerGraphics;
        if ((game.backgroundLayout[row][col] & 0x80) == 128) {
            graphics.getClipX();
            graphics.getClipY();
            graphics.getClipWidth();
            graphics.getClipHeight();
            graphics.drawImage(game.exitImages[0], col * game.TILE_WIDTH, row * game.TILE_HEIGHT, 0);
        } else {
            game.drawFloorTile(col, row);
        }
        graphics = null;
        if ((game.backgroundLayout[row][col] & 8) == 8) {
            game.backgroundLayout[row][col] ^= 8;
        }
    }

    void release() {
        frames = null;
        game = null;
        canvas = null;
    }

    /**
     * Only the first pause records pausedAt; repeated calls don't move it.
     */
    void pause(long now) {
        if (!paused) {
            pausedAt = now;
            paused = true;
        }
    }

    /**
     * Adds the paused interval to startTime, so pausing at 5000 and resuming at 8000 moves
     * startTime 3000 ms later.
     */
    void resume(long now) {
        if (paused) {
            paused = false;
            startTime += (now - pausedAt);
        }
    }
}
