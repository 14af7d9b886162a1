/*
 * Moves a three-frame animated marker inside a rectangle. startMove() picks a direction and
 * records the start point, step() advances it 5 pixels per call until it passes a bound or has
 * traveled far enough, and draw() renders the current frame at screen x equal to x plus y.
 */
package com.sellaza.games.FoulPlay;

import javax.microedition.lcdui.Graphics;

class SlidingMarker {
    int x, y, startX, startY;
    int minX, maxX, minY, maxY;
    int frame;
    boolean moving = false;
    int direction;
    int width;
    /**
     * One third of image 27's height, matching the three frames that draw() chooses from.
     */
    int height = GameCanvas.images[27].getHeight() / 3;

    SlidingMarker() {
        width = GameCanvas.images[27].getWidth();
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    int getHeight2() {
        return height;
    }

    int getWidth2() {
        return width;
    }

    void setBounds(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;

        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Recording startX and startY lets step() measure distance from here; calling it again
     * mid-move restarts the count.
     */
    void startMove(int direction) {
        this.moving = true;
        this.direction = direction;
        startX = x;
        startY = y;
    }

    // Moves 5 pixels per step until a bound is hit or 15 pixels have been covered.
    void step() {
        if (!moving) {
            return;
        }
        // The animation frame cycles 0, 1, 2 only while the marker is moving.
        frame++;
        frame %= 3;
        // Directions 0 to 3 move left, right, up and down; the right and top limits allow
        // overhang: right clamps at maxX + width / 2, and up lets the marker rise fully above minY
        // to minY - height.
        switch (direction) {
            case 0 :
                x -= 5;
                if (x < minX) {
                    x = minX;
                    moving = false;
                }
                break;
            case 1 :
                x += 5;
				if (x - getWidth2() / 2 > maxX) {
                    x = maxX + (width >> 1);
                    moving = false;
                }
                break;
            case 2 :
                y -= 5;
                if (y + getHeight2() < minY) {
                    y = minY - height;
                    moving = false;
                }
                break;
            case 3 :
                y += 5;
                if (y > maxY) {
                    y = maxY;
                    moving = false;
                }
                break;
        }

        if (moving) {
            int dx = Math.abs(x - startX);
            int dy = Math.abs(y - startY);
            // At 5 pixels per step, a move that hits no bound stops after three steps.
            if (dx >= 15 || dy >= 15) {
                moving = false;
            }
        }
    }
    void draw(Graphics g) {
        GameCanvas.drawFrame(
                             g,
                             27,
                             frame,
                             3,
                             x + y,
                             y);
    }
}
