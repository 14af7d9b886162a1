/*
 * Keeps the status bar's countdown clock, bomb count and lives count in an offscreen image built
 * from a background, and copies that image to the screen in render. The setters and tick repaint
 * only the changed digits into the buffer and set a dirty flag, and render turns any dirty flag
 * into a copy to the screen. reset and then start must run before tick or hasTimeLeft, because
 * start records the moment the countdown is measured from.
 */
package com.sellaza.games.BombBlastic;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CountdownHud {
    StringBuffer secondsText = new StringBuffer();
    StringBuffer minutesText = new StringBuffer();
    StringBuffer bombsText = new StringBuffer();
    StringBuffer livesText = new StringBuffer();

    int bombCount;
    int lives;

    int seconds;
    int minutes;

    long startTime;
    long lastTick;
    long totalTime;
    long durationMs;
    int state;

    Image buffer;

    Graphics bufferGraphics;

    Image[] digitImages;
    Image background;

    boolean timeDirty = false;
    boolean bombsDirty = false;
    boolean livesDirty = false;
    boolean needsRedraw;
    long lastCheck;

    public CountdownHud(Image background, Image[] digitImages) {
        this.background = background;
        this.buffer = DirectUtils.createImage(background.getWidth(), background.getHeight(), 0);
        bufferGraphics = this.buffer.getGraphics();
        bufferGraphics.drawImage(this.background, 0, 0, 0);
        needsRedraw=true;
        this.digitImages = digitImages;
    }

    void reset() {
        bufferGraphics.drawImage(this.background, 0, 0, 0);
        state = 1;
        // 210 seconds becomes 210000 ms, shown as 03:30.
        this.setDurationSeconds(210);
        this.setLives(0);
        this.setBombCount(4);
    }

    public void setDurationSeconds(int seconds) {
        // Only the total is stored here; the countdown itself is measured from the time passed to
        // start.
        this.durationMs = seconds*1000;
        updateFields();
    }

    private void updateFields() {
        totalTime = durationMs;
        long totalSeconds = totalTime/1000;
        minutes = (int) (totalSeconds / 60);
        seconds = (int) (totalSeconds % 60);
    }

    void start(long now) {
        needsRedraw=true;
        startTime = now;
        lastTick = startTime;
        updateFields();
        drawTime();
    }

    void setBombCount(int count) {
        bombCount=count;
        drawBombs();
    }

    void setLives(int count) {
        lives=count;
        drawLives();
    }

    /**
     * Runs at most once per second of now. Remaining time is measured from startTime rather than
     * by counting ticks, so a late call still shows the right value: 65500 ms elapsed of 210000
     * leaves 144 s, shown as 02:24. Negative remainders show 00:00.
     */
    public boolean tick(long now) {
        boolean updated;
        updated = false;
        if (now - lastTick >= 1000L) {
            lastTick = now;
            long elapsed = now - startTime;
            long remaining = totalTime - elapsed;
            long remainingSeconds = remaining / 1000;

            if (remainingSeconds < 0) {
                remainingSeconds = 0;
            }

            minutes = (int) (remainingSeconds / 60);
            seconds = (int) (remainingSeconds % 60);
            updated = true;
            drawTime();
        }
        return updated;
    }

    /**
     * Stays true up to and including the exact end moment; unlike in tick, remaining is not
     * clamped here.
     */
    public boolean hasTimeLeft(long now) {
        long elapsed = now - startTime;
        long remaining = totalTime - elapsed;
        if(remaining < 0){
            return false;
        }
        return true;
    }

    public boolean isDirty() {
        return timeDirty || bombsDirty || livesDirty || needsRedraw;
    }

    /**
     * Both fields are zero-padded to two digits and right-aligned, with minutes ending at x 40 and
     * seconds at x 51.
     */
    void drawTime() {
        if (minutes < 10) {
            minutesText.append('0');
        }
        minutesText.append(minutes);
        drawDigits(minutesText, 40, 2);
        minutesText.setLength(0);
        if (seconds < 10) {
            secondsText.append('0');
        }
        secondsText.append(seconds);
        drawDigits(secondsText, 51, 2);
        secondsText.setLength(0);
        timeDirty=true;
    }

    void drawBombs() {
        bombsText.append(bombCount);
        drawDigits(bombsText, 16, 2);
        bombsText.setLength(0);
        bombsDirty=true;
    }

    void drawLives() {
        livesText.append(lives);
        drawDigits(livesText, 94, 2);
        livesText.setLength(0);
        livesDirty=true;
    }

    /**
     * Clears only needsRedraw after copying the buffer to the screen.
     */
    void render(Graphics graphics) {
        if(livesDirty || bombsDirty || timeDirty){
            needsRedraw=true;
        }
        if(needsRedraw) {
            graphics.drawImage(buffer, 0, 0, 0);
            needsRedraw=false;
        }
    }
    
    /**
     * Digits are 4 pixels wide and 5 high and are drawn right to left, so the last character ends
     * at drawX. For example, "07" at 51 clears x 43 to 50 with the background, then puts '7' at 47
     * and '0' at 43. The text must hold only '0' to '9', since each char minus 48 indexes
     * digitImages.
     */
    void drawDigits(StringBuffer text, int drawX, int drawY) {
        int index;
        int start;
        int digit;
        int length;
        length = text.length() - 1;
        start = length;
        bufferGraphics.clipRect(drawX - (length + 1) * 4, drawY, (length + 1) * 4, 5);
        bufferGraphics.drawImage(this.background, 0, 0, 0);
        // clipRect intersects with the current clip, so the full 96 by 12 area is restored here;
        // otherwise the next field's clipRect would be cut down to this one.
        bufferGraphics.setClip(0, 0, 96, 12);
        for (index = start; index >= 0; index--) {
            digit = text.charAt(index) - 48;
            bufferGraphics.drawImage(digitImages[digit], drawX - (4 * ((start - index) + 1)), drawY, 0);
        }
    }
}
