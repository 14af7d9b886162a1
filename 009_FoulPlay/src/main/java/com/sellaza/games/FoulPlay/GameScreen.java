/*
 * Runs one round of a car game on a J2ME Graphics surface as a state machine. onPointer moves it
 * from a start screen through a five-second countdown into play, then to a time-up or fail screen,
 * and finally to a state that hands the score to the controller. Each play tick checks the clock,
 * applies the player's input and hits, moves the ordinary cars and the rival, re-sorts draw order,
 * and checks the time bonus. render reads the same fields (positions, camera, score, timers) to
 * draw the world and then the HUD in screen coordinates. Nothing runs until start() is called, and
 * pause/resume shift the timers.
 */
package com.sellaza.games.FoulPlay;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

class GameScreen {

    /**
     * Values held in state; onPointer switches on them each step and render picks what to draw.
     * STATE_TRANSPASS is both the initial value and the final one, where onPointer does nothing.
     */
    private static final int STATE_PAUSE = -1;
    private static final int STATE_START = 0;
    private static final int STATE_GAME = 1;
    // countdown before the round starts
    private static final int STATE_FADE = 2;
    private static final int STATE_TIMEUP = 3;
    private static final int STATE_FAIL = 4;
    private static final int STATE_TRANSPASS = 5;

    private Actor playerCar;
    private Actor rivalCar;
    /**
     * Exactly 13 slots: setup fills 11 ordinary cars, then playerCar and rivalCar in the last two.
     * Loops skip the player and rival by identity, not by index.
     */
    private Actor[] cars = new Actor[13];
    /**
     * Ring of popups written at popupIndex, which wraps modulo the length, so the 16th popup
     * overwrites the first.
     */
    private FloatingText[] popups = new FloatingText[15];

    /**
     * Indices into cars in back-to-front draw order, re-sorted by sortCars on each car's bottom
     * edge.
     */
    private int[] order;

    static Random random = new Random();

    /**
     * Set when the player hits another side's car more than 1500 ms after the rival last caught
     * the player; updateCars consumes it in the same tick by aiming the rival at the player.
     */
    private boolean collisionPending = false;
    /**
     * Play time in ms for the HUD clock; checkTimeout clamps it to timeLimit + extraTime at
     * time-up so the clock reads 00:00.
     */
    private long elapsedTime;
    private int score;

    FoulPlayGame controller;
    private MovingSprite track;

    /**
     * Round length in ms (120000 is two minutes); each bonus adds 30000 to extraTime, and the
     * timeout and HUD both use the sum.
     */
    int timeLimit = 120000;
    int extraTime = 0;

    /**
     * Set in the static block: the playfield is viewWidth - margin = 181 wide and margin = 70
     * high, horizonY is 52, and bottomOffset lifts the world 14 pixels while drawing.
     */
    static int horizonY = 0;
    static int margin = 0;
    static int viewWidth = 0;
    static int bottomOffset = 0;

    /**
     * Last opposing car hit. Together with comboCount it counts repeat hits on one car, and
     * updateCars clears both once that car leaves state 3.
     */
    private Actor lastHitCar;
    private int popupIndex;

    StringBuffer timeText = new StringBuffer();

    private long startTime = 0;
    private long now = 0;
    private long stateStart;
    /**
     * Time of the rival's last catch. It blocks collisionPending for 1500 ms, and resume shifts it
     * so that pauses do not count.
     */
    private long lastHit = 0;
    /**
     * Set true at the start of each play tick and cleared by any foul in that tick; checkBonus
     * then either grants time or wipes every caught flag.
     */
    private boolean foulFree = true;
    /**
     * blinkPhase steps by one per tick between 0 and -5 in the direction given by blinkUp, bobbing
     * the player's arrow; a full cycle is 10 ticks.
     */
    boolean blinkUp = true;
    /**
     * render translates by -cameraX and +cameraY, so cameraY is a downward shift of the world, not
     * a scroll position.
     */
    int cameraX = 0;
    int cameraY = 0;
    int blinkPhase = 0;

    static {
        horizonY = 64 - 12;
        bottomOffset = 14;
        viewWidth = 251;
        margin = 70;
    }

    private int comboCount = 0;

    GameScreen(FoulPlayGame r) {
        controller = r;
        setup();
    }

    /**
     * The next onPointer enters the countdown, whose five seconds are timed from here rather than
     * from that later call.
     */
    void start() {
        state = STATE_START;
        now = System.currentTimeMillis();
        startTime = now;
    }

    /**
     * Restores cars, track, score, bonus time, combo and popups for a new round. It does not touch
     * state, startTime, popupIndex, foulFree or lastHit, so start() must follow.
     */
    void reset() {
        for (int i = 0; i < cars.length; i++) {
            Actor.initialize(cars[i]);
        }
        int w = viewWidth - margin;
        int h = margin;
        track.setBounds(10, 10, w - 20, h - 20);
        track.setPosition(w / 2 + (track.getWidth2() / 2), (h / 2) - track.getHeight2());

        elapsedTime = 0;
        score = 0;
        collisionPending = false;
        extraTime = 0;
        lastHitCar = null;
        comboCount = 0;
        for (int i = 0; i < popups.length; ++i) {
            popups[i].show(0, 0, "", -1, 0);
        }
    }

    /**
     * Builds every object once: 13 actors, the identity draw order, the track, and 15 blank
     * popups. Actor.resetCounters runs before any Actor is constructed.
     */
    void setup() {
        int w = viewWidth - margin;
        int h = margin;
        int index = 0;
        Actor.resetCounters();

        // Eleven ordinary cars: one Actor(2, 1) and five Actor(1, 1), then one Actor(2, 0) and
        // four Actor(1, 0). Each is bounded to the 181 by 70 playfield.
        Actor car = new Actor(2, 1);
        Actor.setBounds(car, 0, 0, w, h);
        cars[index++] = car;
        for (int i = 0; i < 5; i++) {
            Actor.setBounds((car = new Actor(1, 1)), 0, 0, w, h);
            cars[index++] = car;
        }

        Actor.setBounds((car = new Actor(2, 0)), 0, 0, w, h);
        cars[index++] = car;
        for (int i = 0; i < 4; i++) {
            Actor.setBounds((car = new Actor(1, 0)), 0, 0, w, h);
            cars[index++] = car;
        }

        playerCar = new Actor(0, 0);
        Actor.setBounds(playerCar, 0, 0, w, h);
        rivalCar = new Actor(3, 2);
        Actor.setBounds(rivalCar, 0, 0, w, h);
        // These fill slots 11 and 12, so index ends exactly at cars.length; any extra car needs a
        // bigger array.
        cars[index++] = playerCar;
        cars[index++] = rivalCar;

        order = new int[cars.length];
        for (int i = 0; i < cars.length; i++) {
            order[i] = i;
        }

        track = new MovingSprite();
        track.setBounds(10, 10, w - 20, h - 20);
        track.setPosition(w / 2 + (track.getWidth2() / 2), (h / 2) - track.getHeight2());

        for (int i = 0; i < popups.length; ++i) {
            popups[i] = new FloatingText(0, 0, "", -1, 0);
        }
    }

    /**
     * Orders cars so that those with a lower bottom edge (y + frameHeight) are drawn later. Each
     * swap jumps i to the end, and the do-while restarts from the front, so it stops only after a
     * full pass with no swap. Only strictly greater bottoms swap, so ties keep their order.
     */
    private void sortCars() {
        int a, b;
        boolean swapped;
        do {
            swapped = false;
            for (int i = 0; i < order.length - 1; i++) {
                a = order[i];
                b = order[i + 1];
                if (cars[a].y + cars[a].frameHeight > cars[b].y + cars[b].frameHeight) {
                    order[i] = b;
                    order[i + 1] = a;
                    swapped = true;
                    i = order.length - 1;
                }
            }
        } while (swapped);
    }

    protected void render(Graphics g) {
        g.setClip(0, 0, ResourceCanvas.virtualWidth, ResourceCanvas.virtualHeight);
        switch (state) {
        case STATE_START:
            g.setColor(0x000000);
            g.fillRect(0, 0, ResourceCanvas.virtualWidth, ResourceCanvas.virtualHeight);
            break;
        case STATE_GAME:
        case STATE_FADE:
        case STATE_FAIL:
        case STATE_TIMEUP:
            updateCamera();
            g.translate(-cameraX, cameraY);
            g.translate(0, -bottomOffset);
            // Image 29 is the world backdrop with its top at -horizonY; updateCamera clamps
            // cameraY against this image's height.
            g.drawImage(ResourceCanvas.images[29], 0, -horizonY, 0);
            drawBackground(g);

            int i, idx;
            boolean drawn_track = true;
            for (i = 0; i < order.length; i++) {

                idx = order[i];
                // Draws the track once, just before the first car whose bottom reaches the track's
                // bottom. Cars drawn earlier appear behind the track, and cars drawn later appear
                // in front of it. If no car qualifies, the track is drawn after all cars.
                if (drawn_track && (cars[idx].y + cars[idx].frameHeight >= track.y + track.getHeight2())) {
                    track.draw(g);
                    drawn_track = false;
                }
                // Screen x is x + y, the same skew used by updateCamera and the popups: a car at x
                // 20, y 30 is drawn at 50.
                int cx = cars[idx].x + cars[idx].y;
                int cy = cars[idx].y;
                int cw = cars[idx].frameWidth;
                int ch = cars[idx].frameHeight;
                // Skips cars wholly outside the window: [cameraX, cameraX + virtualWidth) across
                // and [-cameraY, virtualHeight - cameraY) down.
                if (((cx + cw) >= this.cameraX) && (cx < (this.cameraX + ResourceCanvas.virtualWidth))
                    && ((cy + ch) > (0 - this.cameraY)) && (cy < (ResourceCanvas.virtualHeight - this.cameraY))) {
                    cars[idx].draw(g);
                }
            }
            if (drawn_track) {
                track.draw(g);
            }
            int arrowSize = ResourceCanvas.images[27].getWidth();
            // Centres the arrow over the player, 5 pixels above the car's top; subtracting
            // blinkPhase (0 to -5) lowers it by up to 5 pixels.
            int arrowX = (playerCar.frameWidth - arrowSize) >> 1;
            int arrowY = playerCar.y - arrowSize - 5;
            g.drawImage(ResourceCanvas.images[27], playerCar.x + playerCar.y + arrowX, arrowY - blinkPhase, 0);
            g.drawImage(ResourceCanvas.images[25], 18, 2, 0);

            if (controller.hintsEnabled) {
                // Starts at popupIndex, the next slot to be overwritten and so the oldest, then
                // steps backwards with wrap-around through the newest to older ones.
                i = popupIndex;
                for (int k = 0; k < popups.length; k++) {
                    popups[i].draw(g);
                    if (--i < 0) {
                        i = popups.length - 1;
                    }
                }
            }
            // Undoes both world translations in reverse order so that drawHud works in screen
            // coordinates.
            g.translate(0, bottomOffset);

            g.translate(this.cameraX, -this.cameraY);
            drawHud(g);
            break;
        }

        // Image 32 sits 2 pixels in from the bottom-right corner in every state except pause, fail
        // and time-up, including the start screen and the final state.
        if (state != STATE_PAUSE && state != STATE_FAIL && state != STATE_TIMEUP) {
            ResourceCanvas.drawImageAligned(g, 32, ResourceCanvas.virtualWidth - ResourceCanvas.images[32].getWidth() - 2,
                                        ResourceCanvas.screenHeight - ResourceCanvas.images[32].getHeight() - 2, false, false);
        }
    }

    /**
     * Tiles one image horizontally with its bottom on my. Two copies are always drawn. A positive
     * cameraX adds copies to the right, with the fourth only when the third ends left of the
     * screen's right edge. A negative cameraX adds two copies to the left.
     */
    private void drawRow(Graphics g, int my, int startX, int idx) {
        int w = ResourceCanvas.images[idx].getWidth();
        int h = ResourceCanvas.images[idx].getHeight();
        int y = my - h;
        g.drawImage(ResourceCanvas.images[idx], startX, y, 0);
        g.drawImage(ResourceCanvas.images[idx], startX + w, y, 0);
        if (this.cameraX > 0) {
            g.drawImage(ResourceCanvas.images[idx], startX + w, y, 0);
            g.drawImage(ResourceCanvas.images[idx], startX + 2 * w, y, 0);
            if (-this.cameraX + startX + 2 * w + w < ResourceCanvas.screenWidth) {
                g.drawImage(ResourceCanvas.images[idx], startX + 3 * w, y, 0);
            }
        } else if (this.cameraX < 0) {
            g.drawImage(ResourceCanvas.images[idx], startX - w, y, 0);
            g.drawImage(ResourceCanvas.images[idx], startX - (2 * w), y, 0);
        }
    }

    private void drawBackground(Graphics g) {
        // The world is already shifted by -cameraX, so a quarter of cameraX here makes the row
        // move at three quarters of camera speed: with cameraX 40 it is drawn at 10, which is 30
        // pixels left on screen.
        int offset = this.cameraX / 4;
        drawRow(g, -GameScreen.horizonY, offset, 31);
    }

    /**
     * The clock shows timeLimit - elapsedTime + extraTime, so bonus time appears at once. Strings
     * 20 and 21 go on the second row, and the countdown, time-up and fail states add a black band
     * of centred text.
     */
    private void drawHud(Graphics g) {
        ((ResourceCanvas) controller).font.drawWrapped(g, formatTime(timeLimit - elapsedTime + extraTime), 0, ResourceCanvas.virtualWidth, 0, 1);
        ((ResourceCanvas) controller).font.drawWrapped(g, "" + score, 0, ResourceCanvas.virtualWidth, 0, 2);
        int lh = ((ResourceCanvas) controller).font.getGlyphHeight();
        ((ResourceCanvas) controller).font.drawWrapped(g, ((ResourceCanvas) controller).font.currentStrings[20], 0, ResourceCanvas.virtualWidth, lh, 1);
        ((ResourceCanvas) controller).font.drawWrapped(g, ((ResourceCanvas) controller).font.currentStrings[21], 0, ResourceCanvas.virtualWidth, lh, 2);
        int x = 0;
        int y = 0;
        switch (state) {
        case STATE_FADE:
            int lh2 = ((ResourceCanvas) controller).font.getGlyphHeight();
            g.setColor(0x000000);
            // The digit is 5 minus whole seconds since start(): 2300 ms gives 3. It changes only
            // when onPointer refreshes now.
            y = (ResourceCanvas.virtualHeight - lh2) / 2;
            g.fillRect(0, y - 2, ResourceCanvas.virtualWidth, lh2 + 4);
            ((ResourceCanvas) controller).font
                .drawWrapped(g, ((ResourceCanvas) controller).font.currentStrings[24] + (5L - (now - startTime) / 1000L), 0, ResourceCanvas.virtualWidth, y,
                             0);
            break;
        case STATE_TIMEUP:
            int lines3 = 2;
            lh2 = ((ResourceCanvas) controller).font.getGlyphHeight();
            y = (ResourceCanvas.virtualHeight - (lines3 * lh2)) / 2;
            g.setColor(0x000000);
            g.fillRect(0, y - 2, ResourceCanvas.virtualWidth, lines3 * lh2 + 4);
            ((ResourceCanvas) controller).font.drawWrapped(g, ((ResourceCanvas) controller).font.currentStrings[22], 0, ResourceCanvas.virtualWidth, y, 0);
            ((ResourceCanvas) controller).font
                .drawWrapped(g, ((ResourceCanvas) controller).font.currentStrings[23] + score, 0, ResourceCanvas.virtualWidth, y + lh2, 0);
            break;
        case STATE_FAIL:
            lh2 = ((ResourceCanvas) controller).font.getGlyphHeight();
            g.setColor(0x000000);
            y = (ResourceCanvas.virtualHeight - lh2) / 2;
            g.fillRect(0, y - 2, ResourceCanvas.virtualWidth, lh2 + 4);

            ((ResourceCanvas) controller).font.drawWrapped(g, ((ResourceCanvas) controller).font.currentStrings[25], 0, ResourceCanvas.virtualWidth, y, 0);
            break;
        }
    }

    /**
     * Pads minutes and seconds to two digits below 10: 95500 ms gives m 1, s 35, so "01:35". The
     * shared timeText buffer is cleared and reused on each call.
     */
    private String formatTime(long ms) {
        long t = ms / 1000;
        int m = (int)t / 60;
        int s = (int)t % 60;
        timeText.setLength(0);

        if (m < 10) {
            timeText = timeText.append('0').append(m);
        } else {
            timeText = timeText.append(m);
        }
        if (s < 10) {
            timeText = timeText.append(":0").append(s);
        } else {
            timeText = timeText.append(':').append(s);
        }
        return timeText.toString();
    }

    /**
     * Refreshes now, then advances by state. Leaving the countdown after more than 5000 ms resets
     * startTime and score so play starts from zero. Time-up and fail are held for more than 5000
     * ms from stateStart before the score goes to the controller.
     */
    public void onPointer(int x, int y) {
        now = System.currentTimeMillis();
        switch (state) {
        case STATE_PAUSE:
            controller.pauseGame();
            return;
        case STATE_START:
            state = STATE_FADE;
            break;
        case STATE_GAME:
            updateFrame(x, y);
            break;
        case STATE_FADE:
            if ((this.now - this.startTime) > 5000L) {
                if (controller.sfxEnabled) {
                    controller.soundManager.play(1, 2);
                }
                state = STATE_GAME;
                elapsedTime = 0;
                score = 0;
                startTime = this.now;
            } else {
                // During the countdown only draw order is refreshed; no car moves.
                sortCars();
            }
            break;
        case STATE_TIMEUP:
            if ((this.now - stateStart) > 5000) {
                controller.setPendingScore(score);
                state = STATE_TRANSPASS;
                return;
            }
            break;
        case STATE_FAIL:
            if ((this.now - stateStart) > 5000) {
                controller.setPendingScore(score);
                state = STATE_TRANSPASS;
                return;
            }
            break;
        }
    }

    /**
     * The score check runs after the time check, so -2000 or below gives fail even on the tick
     * when time runs out. The rest of updateFrame still runs after either change.
     */
    private void checkTimeout() {
        if ((this.now - this.startTime) > timeLimit + extraTime) {
            if (controller.sfxEnabled) {
                controller.soundManager.play(1, 3);
            }
            state = STATE_TIMEUP;
            elapsedTime = timeLimit + extraTime;
            stateStart = System.currentTimeMillis();
        } else {
            elapsedTime = this.now - this.startTime;
        }
        if (score <= -2000) {
            state = STATE_FAIL;
            stateStart = System.currentTimeMillis();
        }
    }

    /**
     * Input codes 2 to 5 move the player, passing y on; 0 attempts a hit; any other value sets the
     * player's next state to 0. A hit acts only on the first overlapping ordinary car in cars
     * order. The player is updated last in every case.
     */
    private void handleTap(int x, int y) {
        if (x == 2) {
            playerCar.move(0, y);
        } else if (x == 3) {
            playerCar.move(1, y);
        } else if (x == 4) {
            playerCar.move(2, y);
        } else if (x == 5) {
            playerCar.move(3, y);
        } else if (x == 0) {
            int r = -1;
            if (!playerCar.inputActive) {
                playerCar.setNextState(2);
            }
            for (int i = 0; i < cars.length; i++) {
                if ((cars[i] != playerCar) && (cars[i] != rivalCar)) {
                    if (Actor.overlapsActor(playerCar, cars[i], null)) {
                        if (controller.sfxEnabled) {
                            controller.soundManager.play(2, 1);
                        }
                        playerCar.markInput(now);
                        if ((cars[i].side != playerCar.side) && ((now - lastHit) > 1500)) {
                            collisionPending = true;
                        }
                        int s = 0;
                        // Hitting an own-side car is a foul worth -100. For an opposing car,
                        // re-hitting one already caught is a foul unless it is in state 3. State 3
                        // scores 25; otherwise role 1 scores 500, role 2 scores 250, and any other
                        // role 0.
                        if (cars[i].side == playerCar.side) {
                            foulFree = false;
                            s = -100;
                        } else if (cars[i].side != playerCar.side) {
                            if (cars[i].state == 3) {
                                cars[i].caught = true;
                            } else {
                                if (cars[i].caught) {
                                    foulFree = false;
                                }
                                cars[i].caught = true;
                            }
                            if (cars[i].role == 1) {
                                if (cars[i].state == 3) {
                                    s = 25;
                                } else {
                                    s = 500;
                                }
                            } else if (cars[i].role == 2) {
                                if (cars[i].state == 3) {
                                    s = 25;
                                } else {
                                    s = 250;
                                }
                            }
                        }
                        Actor.startMove(cars[i], playerCar.direction);
                        trackCombo(cars[i]);
                        // Repeat hits on one car replace the base value: comboCount 2 gives 25, 3
                        // gives 30, 4 gives 35.
                        if (comboCount > 1) {
                            s = 25 + ((comboCount - 2) * 5);
                            score += s;
                        } else {
                            score += s;
                        }
                        // The last argument is the frame height only when the car is less than one
                        // frame height from the top; otherwise it is 0.
                        int cx = cars[i].x + (cars[i].frameWidth >> 1) + cars[i].y;
                        int cy = cars[i].y;
                        int dir = 0;
                        if (cy < cars[i].frameHeight) {
                            dir = cars[i].frameHeight;
                        }
                        spawnPopup(cx, cy, s, now, dir);
                        break;
                    }
                }
            }
        } else {
            playerCar.setNextState(0);
        }
        playerCar.update(this.now);
    }

    /**
     * h is the tick's y input, passed to chooseMove and chase. The track test stops at the first
     * ordinary car that hits the track; the player is tested only if none does.
     */
    private void updateCars(int h) {
        int i;
        boolean onTrack = false;
        for (i = 0; i < cars.length; i++) {
            if ((cars[i] != playerCar) && (cars[i] != rivalCar)) {
                Actor.chooseMove(cars[i], this.now, h);
                cars[i].update(this.now);
                if (!onTrack && (cars[i] != rivalCar)) {
                    onTrack = Actor.hitsTarget(cars[i], track, null);
                }
                if ((cars[i] == lastHitCar) && (cars[i].state != 3)) {
                    lastHitCar = null;
                    comboCount = 0;
                }
            }
        }
        if (!onTrack) {
            Actor.hitsTarget(playerCar, track, null);
        }
        if (collisionPending) {
            rivalCar.setTarget(playerCar);
            collisionPending = false;
        }
        // A catch makes the tick a foul and ends the combo. The penalty is -250 in rival state 4,
        // -500 in state 5, otherwise 0. lastHit opens the 1500 ms window that blocks
        // collisionPending.
        if (Actor.chase(rivalCar, h)) {
            foulFree = false;
            comboCount = 0;
            lastHitCar = null;
            if (controller.sfxEnabled) {
                controller.soundManager.play(1, 1);
            }
            i = 0;
            if (rivalCar.state == 4) {
                i = -250;
            } else if (rivalCar.state == 5) {
                i = -500;
            }
            score += i;
            lastHit = this.now;
            int cx = rivalCar.x + (rivalCar.frameWidth >> 1) + rivalCar.y;
            int cy = rivalCar.y;
            int dir = 0;
            if (cy < rivalCar.frameHeight) {
                dir = rivalCar.frameHeight;
            }
            spawnPopup(cx, rivalCar.y, i, now, dir);
        }
        rivalCar.update(this.now);
    }

    // Grants bonus time once every opposing car has been caught without a foul
    private void checkBonus() {
        // After a bonus, clearing the caught flags means the next bonus needs a fresh set of
        // catches. A foul tick instead clears the flags at once, losing the progress.
        if (foulFree) {
            boolean allCaught = true;
            for (int i = 0; i < cars.length; i++) {
                if ((cars[i] != playerCar) && (cars[i] != rivalCar) && (cars[i].side != playerCar.side) && !cars[i].caught) {
                    allCaught = false;
                    break;
                }
            }
            if (allCaught) {
                extraTime += 30000;
                int cx = playerCar.x + (playerCar.frameWidth >> 1) + playerCar.y;
                int cy = playerCar.y;
                int dir = 0;
                if (cy < playerCar.frameHeight) {
                    dir = playerCar.frameHeight;
                }
                popups[popupIndex++].show(cx, cy, "+30sec", now, dir);
                popupIndex %= popups.length;
                for (int i = 0; i < cars.length; i++) {
                    if ((cars[i] != playerCar) && (cars[i] != rivalCar) && (cars[i].side != playerCar.side)) {
                        cars[i].caught = false;
                    }
                }
            }
            return;
        }
        for (int i = 0; i < cars.length; i++) {
            if ((cars[i] != playerCar) && (cars[i] != rivalCar) && (cars[i].side != playerCar.side)) {
                cars[i].caught = false;
            }
        }
    }

    /**
     * foulFree must be reset after checkTimeout and before handleTap and updateCars, which clear
     * it on fouls. checkBonus must come after both to see this tick's value, and sortCars after
     * movement so render uses current positions.
     */
    private void updateFrame(int x, int y) {
        checkTimeout();
        foulFree = true;
        handleTap(x, y);
        updateCars(y);
        sortCars();
        track.update();
        checkBonus();
        for (int i = 0; i < popups.length; i++) {
            popups[i].update(now);
        }
        blinkPhase += blinkUp ? -1 : 1;
        if (blinkPhase == -5) {
            blinkUp = false;
        } else if (blinkPhase == 0) {
            blinkUp = true;
        }
    }

    /**
     * An own-side hit ends the combo, a repeat hit on lastHitCar counts up, and a different
     * opposing car starts a new combo at 1.
     */
    private void trackCombo(Actor car) {
        if (car.side == playerCar.side) {
            lastHitCar = null;
            comboCount = 0;
        } else if (lastHitCar == car) {
            comboCount++;
        } else {
            comboCount = 0;
            lastHitCar = car;
            comboCount++;
        }
    }

    /**
     * Positive values get a leading "+", e.g. "+500" or "-250". At comboCount exactly 25 it also
     * adds 30 s: that hit is worth 25 + 23 × 5 = 140 and shows "140 +30sec". The count then moves
     * past 25, so the bonus comes once per combo.
     */
    private void spawnPopup(int x, int y, int s, long t, int dir) {
        String text = "";
        text = (s > 0) ? ("+" + s) : ("" + s);
        if (comboCount == 25) {
            extraTime += 30000;
            text = s + " +30sec";
        }
        popups[popupIndex++].show(x, y, text, t, dir);
        popupIndex %= popups.length;
    }

    /**
     * Centres on the player's skewed position x + y. Across, x is clamped to 0..viewWidth -
     * virtualWidth when the view is narrower than 251, else fixed at (virtualWidth - 251) / 2.
     * Down, y = virtualHeight / 2 - player y, clamped to virtualHeight - margin .. backdrop height
     * - margin. If the backdrop is not taller than the view, y is fixed at virtualHeight - margin.
     */
    void updateCamera() {
        int w = viewWidth;
        int h = ResourceCanvas.images[29].getHeight();
        int sw = ResourceCanvas.virtualWidth;
        int sh = ResourceCanvas.virtualHeight;
        int tx = (playerCar.y) + playerCar.x;
        int ty = playerCar.y;
        int x = tx - (sw >> 1);
        int y = -(ty - (sh >> 1));
        if (sw < w) {
            int max_x = w - sw;
            if (x < 0) {
                x = 0;
            }
            if (x > max_x) {
                x = max_x;
            }
        } else {
            x = (sw - w) >> 1;
        }
        if (sh < h) {
            int ty0 = sh - margin;
            if (y < ty0) {
                y = ty0;
            }
            int ty1 = h - margin;
            if (y > ty1) {
                y = ty1;
            }
        } else {
            y = (sh - h) + (h - margin);
        }
        this.cameraX = x;
        this.cameraY = y;
    }
    private long pausedAt;
    private int savedState;

    /**
     * Only running states can pause. ms marks the pause start, and the prior state is kept for
     * resume.
     */
    void pause(long ms) {
        if ((state != STATE_PAUSE) && (state != STATE_FAIL) && (state != STATE_TIMEUP)) {
            pausedAt = ms;
            savedState = state;
            state = STATE_PAUSE;
        }
    }

    /**
     * Shifts startTime and lastHit by the paused time so the clock, countdown and rival window do
     * not advance. stateStart is not shifted, and pause refuses the time-up and fail states that
     * use it.
     */
    void resume() {
        long paused = System.currentTimeMillis() - pausedAt;
        now = System.currentTimeMillis();
        startTime += paused;
        lastHit += paused;
        state = savedState;
    }

    /**
     * Starts in the final state, so onPointer does nothing until start().
     */
    int state = STATE_TRANSPASS;
}
