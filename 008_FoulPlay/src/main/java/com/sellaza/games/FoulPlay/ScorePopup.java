/*
 * Holds one floating text: show() places and restarts it, advance() lifts it each frame and hides
 * it after one second, and draw() renders it with the canvas font while visible. A start time of
 * -1 means hidden.
 */
package com.sellaza.games.FoulPlay;

import javax.microedition.lcdui.Graphics;

public class ScorePopup {
    private int riseOffset;
    private int x;
    private int baseY;
    private String text;
    long startTime;
    boolean visible = false;
    ScorePopup(int x, int y, String text, long now, int yoffset) {
        show(x, y, text, now, yoffset);
    }
    void show(int x, int y, String text, long now, int yoffset) {
        if (now != -1) {
            // keep the text inside the right edge of the view
            int ox = ((GameCanvas) GameMidlet.canvas).font.getCharWidth();
            int cameraX = GameMidlet.canvas.screen.cameraX;
            // Width is estimated as character width times length; for a 24-pixel text with cameraX
            // 40 and centerX 176, an x past 192 is moved back to 192.
            if (x + ox * text.length() - cameraX > GameCanvas.centerX) {
                x = GameCanvas.centerX - (ox * text.length() - cameraX);
            }
        }

        this.x = x;
        this.baseY = y;
        this.riseOffset = yoffset;
        this.text = text;
        this.startTime = now;

        if (now == -1) {
            visible = false;
        } else {
            this.visible = true;
        }
    }

    boolean advance(long now) {
        if (now - startTime > 1000) {
            visible = false;
            return false;
        }
        // The step grows with age: 300 ms after show() it moves up 3 pixels per call.
        riseOffset -= (now - startTime) / 100;
        return true;
    }

    void draw(Graphics g) {
        if (!visible) {
            return;
        }
        ((GameCanvas) GameMidlet.canvas).font.drawText(g, text, x, baseY + riseOffset);
    }
}
