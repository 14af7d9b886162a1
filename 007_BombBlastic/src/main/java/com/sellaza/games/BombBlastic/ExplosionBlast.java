/*
 * Spreads a cross-shaped explosion over the game's board array and then draws and repaints the
 * cells it reached. explode walks four arms out from the centre cell, calling propagate on each
 * cell until a blocking cell or the left or top edge. propagate changes the board, the score and
 * chained bombs, and records later work per cell in cellFlags, a (2*radius+1) square whose middle
 * row and column mirror the cross. animate draws flame frames into the game's lowerGraphics. Once
 * the blast is over a second old, repaintIfDue (or paintAll at once) hands each cell to paintCell,
 * which draws its final tile into levelImage and spawns enemies.
 */
package com.sellaza.games.BombBlastic;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ExplosionBlast {
    BombBlasticCanvas game;
    Image[] frames;
    /**
     * Indexed [flagRow][flagCol] with the centre at [radius][radius]. Bit 0x1 means the blast
     * reached the cell, 0x2 marks an exit cell that needs spawnEnemyPair, and 0x4 marks a frozen
     * Roamer that becomes spawnEnemies.
     */
    byte[][] cellFlags;
    int[][] cells;
    /**
     * -1 matches no real frame, so the first animate call always draws.
     */
    int frameIndex = -1;
    long startTime;
    long frameDuration;
    int framePeriod = 250;
    int radius = 1;
    int sourceX;
    int sourceY;
    int centerX;
    int centerY;
    int minX;
    int minY;
    int frameCount;
    int idleTicks = 0;
    long pausedAt;
    boolean paused = false;

    public ExplosionBlast(Image[] frames, BombBlasticCanvas game, long startTime, int radius) {
        this.game = game;
        this.frames = frames;
        this.startTime = startTime;
        this.frameDuration = 1000;
        this.radius = radius;
        // This is the game's own array, so every change made here is seen by the game and by any
        // other blast.
        cells = this.game.backgroundLayout;
        frameCount = frames.length;
    }

    public void explode(int sourceX, int sourceY, int centerX, int centerY) {
        boolean open;
        int generation;
        int reach;
        int x;
        open = true;
        generation = 0;
        this.sourceX = sourceX;
        this.sourceY = sourceY;
        this.centerX = centerX;
        this.centerY = centerY;
        // Example: radius 2 at column 5, row 3 gives a 5 by 5 grid. The left arm covers columns 5,
        // 4 and 3 as flag columns 2, 1 and 0, and the right arm covers columns 6 and 7 as flag
        // columns 3 and 4.
        cellFlags = new byte[this.radius * 2 + 1][this.radius * 2 + 1];
        minX = this.centerX - this.radius;
        minY = this.centerY - this.radius;
        int iteration = 0;
        reach = this.radius;
        x = this.centerX;
        // The left arm runs radius + 1 steps because it includes the centre cell; the other three
        // arms start one cell away and run radius steps.
        while (iteration < (this.radius + 1) && open) {
            if (x < 0) {
                open = false;
            } else if (!propagate(this.centerY, x, this.radius, reach)) {
                open = false;
            }
            iteration++;
            reach--;
            x--;
        }
        open = true;
        generation = 0;
        reach = this.radius + 1;
        x = this.centerX + 1;
        while (generation < this.radius && open) {
            if (x < 0) {
                open = false;
            } else if (!propagate(this.centerY, x, this.radius, reach)) {
                open = false;
            }
            generation++;
            reach++;
            x++;
        }
        open = true;
        generation = 0;
        reach = this.radius - 1;
        // In the vertical arms x holds a row. The row offset is passed as flagRow and radius as
        // flagCol, the transpose of the horizontal arms.
        x = this.centerY - 1;
        while (generation < this.radius && open) {
            if (x < 0) {
                open = false;
            } else if (!propagate(x, this.centerX, reach, this.radius)) {
                open = false;
            }
            generation++;
            reach--;
            x--;
        }
        open = true;
        generation = 0;
        reach = this.radius + 1;
        x = this.centerY + 1;
        while (generation < this.radius && open) {
            if (x < 0) {
                open = false;
            } else if (!propagate(x, this.centerX, reach, this.radius)) {
                open = false;
            }
            generation++;
            reach++;
            x++;
        }
    }

    /**
     * Returns false to end the arm. A cell equal to 2 is left untouched. A cell with bit 0x4 loses
     * that bit, adds one to game.points and justBeenPoints, shows the new points through
     * statusBar.setLives, is still marked as reached, and ends the arm. Any other cell is marked
     * with 0x10 and flag 0x1 and lets the arm continue.
     */
    boolean propagate(int row, int col, int flagRow, int flagCol) {
        int cellValue;
        boolean open;
        int iteration;
        Roamer roamer;
        open = true;
        iteration = 0;
        cellValue = cells[row][col];
        if (cellValue == 2) {
            open = false;
        } else {
            if ((cellValue & 0x4) == 4) {
                game.points++;
                game.justBeenPoints++;
                game.statusBar.setLives(game.points);
                cells[row][col] ^= 0x4;
                open = false;
            } else {
                if ((cellValue & 0x8) == 8) {
                    // Chains into the bomb on this cell.
                    game.explodeBombAt(col, row);
                }
                if ((cellValue & 0x2000) == 8192) {
                    // Stops at the first frozen Roamer on the cell by pushing iteration past the
                    // end.
                    while (iteration < game.enemies.size()) {
                        roamer = (Roamer) game.enemies.elementAt(iteration);
                        if (roamer.x == col && roamer.y == row && roamer.frozen) {
                            cellFlags[flagRow][flagCol] |= 0x4;
                            iteration = game.enemies.size();
                        }
                        iteration++;
                    }
                }
                // Toggling 0x1 first means a case matches only when the cell is exactly that bit
                // plus 0x1: 1025 matches 1024 and becomes 1, while a cell of plain 1024 matches
                // nothing.
                switch (cellValue ^ 0x1) {
                    case 1024 /*1024*/:
                        cells[row][col] ^= 0x400;
                        break;
                    // The exit bit is kept here; flag 0x2 makes paintCell spawn an enemy pair
                    // later.
                    case 128 /*128*/:
                        cellFlags[flagRow][flagCol] |= 0x2;
                        break;
                    case 256 /*256*/:
                        cells[row][col] ^= 0x100;
                        break;
                    case 64 /*64*/:
                        cells[row][col] ^= 0x40;
                        break;
                    case 512 /*512*/:
                        cells[row][col] ^= 0x200;
                        break;
                    case 32 /*32*/:
                        cells[row][col] ^= 0x20;
                        break;
                    case 4096 /*4096*/:
                        cells[row][col] ^= 0x1000;
                        break;
                    case 2048 /*2048*/:
                        cells[row][col] ^= 0x800;
                        break;
                }
            }
            // 0x10 marks the cell on the board until paintCell clears it.
            cells[row][col] |= 0x10;
            cellFlags[flagRow][flagCol] |= 0x1;
        }
        return open;
    }

    /**
     * Waits until the blast is older than frameDuration (1000 ms) and this has been called more
     * than 15 times, then repaints the whole cross once and returns true. Cells off the board are
     * skipped.
     */
    public boolean repaintIfDue(long now) {
        Graphics graphics;
        int lastAnimation;
        int iteration;
        int x;
        int y;
        idleTicks++;
        long elapsed = now - startTime;
        if (elapsed < 0) {
            elapsed = 0;
        }
        boolean repainted;
        if (elapsed > frameDuration && idleTicks > 15) {
            repainted = true;
            iteration = 0;
            x = centerX - radius;
            graphics = game.levelImage.getGraphics();
            lastAnimation = radius * 2 + 1;
            while (iteration < lastAnimation) {
                if (x >= 0 && x < cells[0].length) {
                    paintCell(centerY, x, radius, iteration, graphics);
                }
                iteration++;
                x++;
            }
            iteration = 0;
            y = centerY - radius;
            while (iteration < lastAnimation) {
                if (y >= 0 && y < cells.length) {
                    // The vertical pass visits the centre cell again, but the row pass has already
                    // cleared that cell's 0x1 and 0x2 flags, so nothing is repeated.
                    paintCell(y, centerX, iteration, radius, graphics);
                }
                iteration++;
                y++;
            }
            graphics = null;
        } else {
            repainted = false;
        }
        return repainted;
    }

    /**
     * Each pending flag is acted on once, then cleared. The image is chosen from the cell value
     * with bit 0x1 toggled, so a bonus image is drawn only for exactly 0x1 plus that bit.
     * Uncovering the exit opens it (enemiesLeld), and also sets allBadGoodsDead when no enemies remain.
     */
    void paintCell(int row, int col, int flagRow, int flagCol, Graphics graphics) {
        byte flags;
        int type;
        // 0x4 is acted on only together with 0x1, which propagate always sets alongside it. flags
        // is reread after 0x1 is cleared so the 0x2 check below sees the current bits.
        flags = cellFlags[flagRow][flagCol];
        if ((flags & 0x1) == 1) {
            if ((cells[row][col] & 0x10) == 16) {
                cells[row][col] ^= 0x10;
            }
            cellFlags[flagRow][flagCol] ^= 0x1;
            flags = cellFlags[flagRow][flagCol];
            type = cells[row][col] ^ 0x1;
            switch (type) {
                case 32:
                    graphics.drawImage(game.bonusBombImage, col * game.TILE_WIDTH, row * game.TILE_HEIGHT, 0);
                    break;
                case 64:
                    graphics.drawImage(game.bonusExplosionImage, col * game.TILE_WIDTH, row * game.TILE_HEIGHT, 0);
                    break;
                case 128:
                    graphics.drawImage(game.exitImages[0], col * game.TILE_WIDTH, row * game.TILE_HEIGHT, 0);
                    game.enemiesLeld = true;
                    if (game.enemies.size() == 0) {
                        game.allBadGoodsDead = true;
                    }
                    break;
                case 256:
                    graphics.drawImage(game.bonusMinesImage, col * game.TILE_WIDTH, row * game.TILE_HEIGHT, 0);
                    break;
                case 512:
                    graphics.drawImage(game.bonusRemoteBombImage, col * game.TILE_WIDTH, row * game.TILE_HEIGHT, 0);
                    break;
                case 1024:
                    graphics.drawImage(game.bonusLifeImage, col * game.TILE_WIDTH, row * game.TILE_HEIGHT, 0);
                    break;
                case 2048:
                    graphics.drawImage(game.bonusTimeImage, col * game.TILE_WIDTH, row * game.TILE_HEIGHT, 0);
                    break;
                case 4096:
                    graphics.drawImage(game.bonusSpeedImage, col * game.TILE_WIDTH, row * game.TILE_HEIGHT, 0);
                    break;
                default:
                    game.drawFloorTile(col, row);
            }
            if ((flags & 0x4) == 4) {
                cellFlags[flagRow][flagCol] ^= 0x4;
                game.spawnEnemies(2, col, row);
            }
        }
        if ((flags & 0x2) == 2) {
            game.spawnEnemyPair(col, row);
            cellFlags[flagRow][flagCol] ^= 0x2;
        }
    }

    /**
     * The frame index is elapsed / 250 ms modulo frameCount, so 800 ms with 4 frames gives frame
     * 3. Returns false, drawing nothing, if the frame is unchanged or the cross's bounding square
     * is off screen. Otherwise every reached cell gets 0x10 set again and the frame is drawn
     * wherever that cell is on screen. Returns true when any cell in the cross was reached.
     */
    public boolean animate(long now) {
        int wantedFrame;
        int span;
        int animWidth;
        int animHeight;
        int startX;
        int startY;
        int frameX;
        int frameY;
        Graphics graphics;
        boolean animated = false;
        long elapsed = now - startTime;
        if (elapsed < 0) {
            elapsed = 0;
        }
        wantedFrame = (int) elapsed / framePeriod % frameCount;
        if (wantedFrame == frameIndex) {
            animated = false;
        } else {
            frameIndex = wantedFrame;
            span = radius * 2 + 1;
            animWidth = span * game.TILE_WIDTH;
            animHeight = span * game.TILE_HEIGHT;
            startX = minX * game.TILE_WIDTH;
            startY = minY * game.TILE_HEIGHT;
            // Tests the whole (2*radius+1)-cell square around the centre, in pixels.
            if (!game.isOnScreen((centerX - radius) * game.TILE_WIDTH, (centerY - radius) * game.TILE_HEIGHT, animWidth, animHeight)) {
                animated = false;
            } else {
                graphics = game.lowerGraphics;
                frameX = (centerX - radius) * game.TILE_WIDTH;
                frameY = centerY * game.TILE_HEIGHT;
                int index = 0;
                // Horizontal arm, including the centre.
                while (index < span) {
                    if ((cellFlags[radius][index] & 1) == 1) {
                        cells[centerY][centerX - radius + index] |= 0x10;
                        animated = true;
                        if (game.isOnScreen(frameX + (index * game.TILE_WIDTH), frameY, game.TILE_WIDTH, game.TILE_HEIGHT)) {
                            graphics.drawImage(frames[frameIndex], frameX + (index * game.TILE_WIDTH), frameY, 0);
                        }
                    }
                    index++;
                }
                // In the column pass frameX holds the cross's top pixel and frameY the column's
                // left pixel, so drawImage takes (frameY, ...).
                frameX = (centerY - radius) * game.TILE_HEIGHT;
                frameY = centerX * game.TILE_WIDTH;
                index = 0;
                while (index < span) {
                    // index == radius is the centre, which the row pass already drew.
                    if (index != radius && (cellFlags[index][radius] & 1) == 1) {
                        cells[centerY - radius + index][centerX] |= 0x10;
                        animated = true;
                        if (game.isOnScreen(frameY, (index * game.TILE_HEIGHT) + frameX, game.TILE_WIDTH, game.TILE_HEIGHT)) {
                            graphics.drawImage(frames[frameIndex], frameY, (index * game.TILE_HEIGHT) + frameX, 0);
                        }
                    }
                    index++;
                }
                graphics = null;
            }
        }
        return animated;
    }

    /**
     * Same two passes as repaintIfDue but without the time and call-count gate, so all pending
     * cell work is applied at once.
     */
    public void paintAll() {
        int iteration;
        int x;
        int y;
        Graphics graphics = game.levelImage.getGraphics();
        iteration = 0;
        x = centerX - radius;
        int lastAnimation = radius * 2 + 1;
        while (iteration < lastAnimation) {
            if (x >= 0 && x < cells[0].length) {
                paintCell(centerY, x, radius, iteration, graphics);
            }
            iteration++;
            x++;
        }
        iteration = 0;
        y = centerY - radius;
        while (iteration < lastAnimation) {
            if (y >= 0 && y < cells.length) {
                paintCell(y, centerX, iteration, radius, graphics);
            }
            iteration++;
            y++;
        }
        graphics = null;
    }

    void release() {
        game = null;
        frames = null;
        cells = null;
        cellFlags = null;
    }

    void pause(long now) {
        if (!paused) {
            paused = true;
            pausedAt = now;
        }
    }

    /**
     * Moving startTime by the paused time keeps both animate's frame and the repaintIfDue delay
     * where they stood; idleTicks is left unchanged.
     */
    void resume(long now) {
        if (paused) {
            paused = false;
            startTime += now - pausedAt;
        }
    }
}
