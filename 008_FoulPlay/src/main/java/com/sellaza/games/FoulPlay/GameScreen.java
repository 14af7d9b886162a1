/*
 * Runs one timed match as a state machine driven by update(), which moves from INIT_1 through a
 * five-second LEVEL_INTRO countdown into RUNNING. From RUNNING it goes to LEVEL_COMPLETE when the
 * time limit plus bonus time runs out, or to GAME_OVER once the score reaches -2000; five seconds
 * later it reports the score to the owner and idles in GAME_COMPLETE. Each RUNNING frame, tick()
 * updates the timer, applies the player's action, moves the other pieces, re-sorts the draw order,
 * steps the sliding marker, checks the combo and ages the popups, all against the single `now`
 * taken at the top of update(). paint() reads the same state to draw the field, the pieces and the
 * HUD through a camera that follows the player. Pieces are drawn at screen x equal to x plus y, so
 * lower rows appear shifted to the right.
 */
package com.sellaza.games.FoulPlay;

import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

class GameScreen {
    static final int INIT_1 = 0;
    static final int LEVEL_INTRO = 2;
    /**
     * PAUSED is the only negative state; pause() stores the interrupted state in savedState and
     * resume() puts it back.
     */
    private static final int PAUSED = -1;
    static final byte RUNNING = 1;
    static final byte LEVEL_COMPLETE = 3;
    static final byte GAME_OVER = 4;
    static final byte GAME_COMPLETE = 5;
    /**
     * update() has no case for GAME_COMPLETE, so a fresh or finished screen does nothing until
     * start() sets INIT_1.
     */
    int state = GAME_COMPLETE;
    /**
     * Both camera values are written by updateCamera(); paint() applies cameraY with the opposite
     * sign to cameraX (translate(-cameraX, cameraY)).
     */
    int cameraX = 0;
    int cameraY = 0;

    private SlidingMarker sliderBar;
    private Piece player;
    private Piece specialPiece;
    /**
     * init() fills all 13 slots: eleven field pieces built in groups of six and five, then the
     * player at index 11 and the special piece at index 12.
     */
    private Piece[] pieces = new Piece[13];
    /**
     * Size of the popup ring; popupIndex wraps modulo this value, so the sixteenth popup reuses
     * the slot of the first.
     */
    private static final int FOUL_STACK = 15;
    private ScorePopup[] popups = new ScorePopup[FOUL_STACK];
    /**
     * Indexes into pieces, reordered by sortDrawOrder() so that pieces with a lower bottom edge
     * come later in the paint loop.
     */
    private int[] drawOrder;
    static Random random = new Random();
    /**
     * Set in handleInput when an opposing piece is hit outside the 1500 ms gate; consumed in
     * updatePieces, which attaches the special piece to the player and clears it.
     */
    private boolean scorePending = false;
    /**
     * Milliseconds spent in RUNNING, capped at timeLimit + bonusTime when time runs out; drawHud
     * subtracts it to show the time left.
     */
    private long elapsedTime;
    private int score;
    GameMidlet owner;
    /**
     * 120000 ms, i.e. two minutes before any bonus time.
     */
    int timeLimit = 2 * 60 * 1000;
    /**
     * Grows by 30000 ms for each completed combo and for each streak reaching 25; reset() clears
     * it.
     */
    int bonusTime = 0;
    static int vertOffset = 0;
    static int hudHeight = 0;
    static int viewWidth = 0;
    static int cameraBase = 0;

    /**
     * Reused by formatTime, which clears and refills it on every call.
     */
    StringBuffer timeText = new StringBuffer();
    private long endTime;
    /**
     * Time the special piece last went out; a new foul cannot be started until 1500 ms later, and
     * resume() shifts it by the paused duration.
     */
    private long lastFoulTime = 0;
    /**
     * Set true at the start of every tick; a same-team hit, a repeat hit on an already marked
     * piece, or the special piece going out clears it before checkCombo reads it.
     */
    private boolean comboIntact = true;
    boolean soundPlayed = false;
    boolean startSoundPlayed = false;
    boolean endSoundPlayed = false;
    long soundTimestamp = 0;
    /**
     * shakeOffset swings between 0 and -5 one pixel per tick, and shakeUp says which way it is
     * heading; paint() uses it to bob the image above the player.
     */
    boolean shakeUp = true;
    int shakeOffset = 0;
    private int streak = 0;
    private Piece lastHit = null;
    /**
     * Slot the next popup will overwrite.
     */
    private int popupIndex = 0;
    /**
     * Timestamp taken once per update() call, so every timing check in one frame compares against
     * the same instant.
     */
    private long now = 0;
    /**
     * Start of the current phase: set by start() for the intro countdown and reset when RUNNING
     * begins so updateTimer measures play time only.
     */
    private long stateStart = 0;
    private long pausedAt;
    private int savedState;
    static {
        // With these values init() and reset() use a field 251 - 70 = 181 pixels wide and 70 tall,
        // giving marker bounds of 10..161 horizontally and 10..50 vertically.
        vertOffset = 1;
        cameraBase = 1;
        viewWidth = 251;
        hudHeight = 70;
    }

    /**
     * Builds every piece, the marker and the popups through init(); state stays GAME_COMPLETE
     * until start() is called.
     */
    GameScreen(GameMidlet gm) {
        owner = gm;
        init();
    }

    /**
     * The first update() after this moves INIT_1 to LEVEL_INTRO without touching stateStart, so
     * the five-second intro is timed from here.
     */
    void start() {
        state = INIT_1;
        now = System.currentTimeMillis();
        stateStart = now;
    }

    /**
     * Restores the pieces, marker, score, streak and bonus for a new match without reallocating;
     * the popups must already exist, so init() has to have run first.
     */
    void reset() {
        for (int i = 0; i < pieces.length; i++) {
            Piece.reset(pieces[i]);
        }
        int fieldW = viewWidth - hudHeight;
        int fieldH = hudHeight;
        sliderBar
            .setBounds(
                       10,
                       10,
                       fieldW - 20,
                       fieldH - 20);
        // The marker starts near the middle of the field: x = 181 / 2 + width / 2 and y = 70 / 2 -
        // height, using integer division.
        sliderBar
            .setPosition(
                         fieldW / 2 + sliderBar.getWidth2() / 2,
                         fieldH / 2 - sliderBar.getHeight2());
        elapsedTime = 0;
        score = 0;
        scorePending = false;
        bonusTime = 0;
        lastHit = null;
        streak = 0;

        for (int i = 0; i < popups.length; ++i) {
            // A start time of -1 hides each popup and skips the right-edge adjustment in show().
            popups[i].show(0, 0, "", -1, 0);
        }
    }

    /**
     * Allocates and places all pieces in a fixed order, since the indexes of the player and
     * special piece follow from the two loops above them.
     */
    void init() {
        int fieldW = viewWidth - hudHeight;
        int fieldH = hudHeight;
        int idx = 0;
        Piece.resetIds();

        Piece piece = new Piece(2, 1);
        Piece.place(piece, 0, 0, fieldW, fieldH);
        pieces[idx++] = piece;
        for (int i = 0; i < 5; ++i) {
            piece = new Piece(1, 1);
            Piece.place(piece, 0, 0, fieldW, fieldH);
            pieces[idx++] = piece;
        }

        piece = new Piece(2, 0);
        Piece.place(piece, 0, 0, fieldW, fieldH);
        pieces[idx++] = piece;
        for (int i = 0; i < 4; ++i) {
            piece = new Piece(1, 0);
            Piece.place(piece, 0, 0, fieldW, fieldH);
            pieces[idx++] = piece;
        }
        player = new Piece(0, 0);
        Piece.place(player, 0, 0, fieldW, fieldH);

        specialPiece = new Piece(3, 2);
        Piece.place(specialPiece, 0, 0, fieldW, fieldH);

        pieces[idx++] = player;
        pieces[idx++] = specialPiece;
        // drawOrder starts as the identity order 0..12; sortDrawOrder rearranges it later.
        drawOrder = new int[pieces.length];
        for (int i = 0; i < pieces.length; ++i) {
            drawOrder[i] = i;
        }

        sliderBar = new SlidingMarker();
        sliderBar.setBounds(
                            10,
                            10,
                            fieldW - 20,
                            fieldH - 20);
        sliderBar
            .setPosition(
                         fieldW / 2 + sliderBar.getWidth2() / 2,
                         fieldH / 2 - sliderBar.getHeight2());
        // Popups are created with a start time of -1, so they start hidden.
        for (int i = 0; i < popups.length; ++i) {
            popups[i] = new ScorePopup(0, 0, "", -1, 0);
        }
    }

    // Swaps one out-of-order pair per pass so pieces are drawn bottom-most last.
    private void sortDrawOrder() {
        boolean again = false;
        do {
            again = false;
            for (int i = 0; i < drawOrder.length - 1; ++i) {
                int idx1 = drawOrder[i];
                int idx2 = drawOrder[i + 1];
                // Pieces are compared by bottom edge (y + height); equal bottoms are never
                // swapped, so ties keep their current order.
                if (pieces[idx1].y + pieces[idx1].height > pieces[idx2].y
                    + pieces[idx2].height) {
                    drawOrder[i] = idx2;
                    drawOrder[i + 1] = idx1;
                    again = true;
                    // Ends the pass right after a swap so the scan restarts from index 0; with 13
                    // entries this takes at most 78 swaps.
                    i = drawOrder.length - 1;
                }
            }
        } while (again);
    }

    /**
     * Draws the current state inside a clip of width centerX and height viewHeight; everything in
     * the world is drawn under a camera translation that is undone before the HUD.
     */
    protected void paint(Graphics graphics) {

        // The clip is set on every call, so nothing outside the view area is touched even in
        // INIT_1, which only blanks it to black.
        graphics.setClip(0, 0, GameCanvas.centerX, GameCanvas.viewHeight);

        switch (state) {
            case INIT_1 :
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, GameCanvas.centerX, GameCanvas.viewHeight);
                break;

            // RUNNING, LEVEL_INTRO and LEVEL_COMPLETE fall through to GAME_OVER, so all four draw
            // the field; PAUSED and GAME_COMPLETE draw nothing here.
            case RUNNING :

            case LEVEL_INTRO :

            case LEVEL_COMPLETE :

            case GAME_OVER :
                updateCamera();
                // These two translations are reversed in the opposite order after the popups; they
                // must stay paired so drawHud works in screen coordinates.
                graphics.translate(-cameraX, cameraY);
                graphics.translate(0, -cameraBase);
                graphics.drawImage(
                                   GameCanvas.images[30],
                                   0,
                                   -vertOffset,
                                   0);
                // Draws a second copy of image 30 right after the first, through the DirectUtils
                // graphics with a transform argument, so the background covers twice the image
                // width.
                DirectUtils
                    .getDirectGraphics(graphics)
                    .drawImage(
                               GameCanvas.images[30],
                               GameCanvas.images[30].getWidth(),
                               -vertOffset,
                               0,
                               24576);
                // Three tiles of image 35 starting at cameraX, placed just above the top of the
                // field, so the strip follows the camera sideways.
                for (int i = 0; i < 3; i++) {
                    graphics
                        .drawImage(
                                   GameCanvas.images[35],
                                   cameraX
                                   + i
                                   * GameCanvas.images[35]
                                       .getWidth(),
                                   -vertOffset
                                   - GameCanvas.images[35]
                                       .getHeight(),
                                   0);
                }
                graphics.drawImage(
                                   GameCanvas.images[34],
                                   209,
                                   -vertOffset + 3,
                                   0);
                drawStands(graphics);

                // While true, the marker has not been drawn yet; it is drawn just before the first
                // piece whose bottom reaches the marker's bottom, so it layers correctly among the
                // pieces.
                boolean barDrawn = true;
                for (int i = 0; i < drawOrder.length; ++i) {
                    int pieceIdx = drawOrder[i];
                    if (barDrawn
                        && pieces[pieceIdx].y + pieces[pieceIdx].height >= sliderBar.y
                            + sliderBar.getHeight2()) {
                        sliderBar.draw(graphics);
                        barDrawn = false;
                    }

                    // The screen x of a piece is x + y, matching the slant used when pieces and
                    // the marker are drawn.
                    int pieceYBase = pieces[pieceIdx].x + pieces[pieceIdx].y;
                    int pieceY = pieces[pieceIdx].y;
                    int pieceW = pieces[pieceIdx].width;
                    int pieceH = pieces[pieceIdx].height;

                    // Skips pieces that lie completely outside the camera view on either axis.
                    if (pieceYBase + pieceW >= cameraX
                        && pieceYBase < GameCanvas.centerX + cameraX
                        && pieceY + pieceH > 0 - cameraY
                        && pieceY < GameCanvas.viewHeight - cameraY) {

                        pieces[pieceIdx].draw(
                                              graphics,
                                              GameCanvas.directGraphics);
                    }
                }

                // If no piece reached the marker's bottom, the marker goes on top of everything.
                if (barDrawn) {
                    sliderBar.draw(graphics);
                }

                // Centers image 28 over the player: for a player 20 wide and an image 12 wide the
                // offset is 4; since shakeOffset runs from 0 to -5, the image bobs up to 5 pixels
                // downward.
                int offset = (player.width - GameCanvas.images[28].getWidth()) >> 1;
                graphics.drawImage(
                                   GameCanvas.images[28],
                                   player.x + player.y + offset,
                                   player.y - GameCanvas.images[28].getWidth()
                                       - 5
                                       - shakeOffset,
                                   0);

                graphics.drawImage(GameCanvas.images[26], 14, -1, 0);

                if (owner.popupsEnabled) {
                    // newest popup first, walking back through the ring buffer
                    int idx = popupIndex;
                    for (int i = 0; i < popups.length; ++i) {
                        popups[idx].draw(graphics);
                        if (--idx < 0) {
                            idx = popups.length - 1;
                        }
                    }
                }

                graphics.translate(0, cameraBase);
                graphics.translate(cameraX, -cameraY);

                drawHud(graphics);
                break;
        }

        // The corner image 33 sits 2 pixels in from the bottom-right of the screen in every state
        // except PAUSED, LEVEL_COMPLETE and GAME_OVER.
        if (state != PAUSED && state != LEVEL_COMPLETE && state != GAME_OVER) {
            GameCanvas
                .drawImageAligned(graphics,
                                  33,
                                  GameCanvas.centerX
                                      - GameCanvas.images[33]
                                          .getWidth()
                                      - 2,
                                  GameCanvas.screenHeight
                                      - GameCanvas.images[33]
                                          .getHeight()
                                      - 2,
                                  false,
                                  false);
        }
    }

    /**
     * Tiles image imgIdx across one row whose bottom is at baseY; the cameraX parameter is the
     * parallax offset, while this.cameraX (the real camera) decides whether extra tiles go to the
     * right or to the left.
     */
    private void drawStandRow(Graphics g, int baseY, int cameraX, int imgIdx) {
        int imgW = GameCanvas.images[imgIdx].getWidth();

        int y = baseY - GameCanvas.images[imgIdx].getHeight();
        g.drawImage(GameCanvas.images[imgIdx], cameraX, y, 0);
        g.drawImage(GameCanvas.images[imgIdx], cameraX + imgW, y, 0);
        if (this.cameraX > 0) {
            g.drawImage(GameCanvas.images[imgIdx], cameraX + imgW, y, 0);
            g.drawImage(GameCanvas.images[imgIdx], cameraX + (2 * imgW), y, 0);
            // The third extra tile on the right is added only while its right edge, shifted by the
            // real camera, is still left of screenWidth.
            if ((-this.cameraX + (cameraX + 2 * imgW) + imgW) < GameCanvas.screenWidth) {
                g.drawImage(GameCanvas.images[imgIdx], cameraX + (3 * imgW), y, 0);
            }
        } else if (this.cameraX < 0) {
            g.drawImage(GameCanvas.images[imgIdx], cameraX - (imgW), y, 0);

            g.drawImage(GameCanvas.images[imgIdx], cameraX - (2 * imgW), y, 0);
        }
    }

    // Parallax rows of spectators above the stand.
    private void drawStands(Graphics g) {
        // Starts from a quarter of the camera x so the stands move slower than the field.
        int cameraX = this.cameraX / 4;
        int baseY = -vertOffset - GameCanvas.images[35].getHeight();
        for (int i = 0; i < 2; ++i) {
            drawStandRow(g, baseY, cameraX, 31);
            // Each row sits directly on top of the one before it.
            baseY -= GameCanvas.images[31].getHeight();
            // The offset doubles per row: with cameraX 80 the first row uses 20 and the upper row
            // 40, so the upper row slides faster.
            cameraX += cameraX;
        }
    }

    /**
     * Draws the time left (limit minus elapsed plus bonus) and the score on the top line, with
     * labels 20 and 21 below them, then a message band for the intro, level-complete or game-over
     * state.
     */
    private void drawHud(Graphics graphics) {

        ((GameCanvas) owner).font.drawText(
                                   graphics,
                                   formatTime(timeLimit - elapsedTime
                                              + bonusTime),
                                   0,
                                   GameCanvas.centerX,
                                   0,
                                   1);

        ((GameCanvas) owner).font
            .drawText(
                      graphics,
                      "" + score,
                      0,
                      GameCanvas.centerX,
                      0,
                      2);

        int lineH = ((GameCanvas) owner).font.getHeight();
        ((GameCanvas) owner).font
            .drawText(
                      graphics,
                      ((GameCanvas) owner).font.labels[20],
                      0,
                      GameCanvas.centerX,
                      lineH,
                      1);

        ((GameCanvas) owner).font
            .drawText(
                      graphics,
                      ((GameCanvas) owner).font.labels[21],
                      0,
                      GameCanvas.centerX,
                      lineH,
                      2);

        int lines = 0;
        int margin = 0;
        switch (state) {
            case LEVEL_INTRO :
                // The countdown is 5 - (now - stateStart) / 1000: after 2300 ms it shows 3, and it
                // shows 0 only in the frame where exactly 5000 ms have passed.
                lineH = ((GameCanvas) owner).font.getHeight();

                graphics.setColor(0, 0, 0);
                int y = (GameCanvas.viewHeight - lineH) / 2;

                graphics.fillRect(0, y - 2, GameCanvas.centerX, lineH + 4);
                ((GameCanvas) owner).font
                    .drawText(
                              graphics,
                              ((GameCanvas) owner).font.labels[24]
                                  + (5 - (now - stateStart) / 1000),
                              0,
                              GameCanvas.centerX,
                              y,
                              0);
                break;
            case LEVEL_COMPLETE :
                int lineCount = 2;
                lineH = ((GameCanvas) owner).font.getHeight();

                // Centers a block of two lines vertically and blanks it with a 2-pixel margin
                // above and below.
                y = (GameCanvas.viewHeight - lineH * lineCount) / 2;

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, y - 2, GameCanvas.centerX, lineH
                                                                  * lineCount
                                                                  + 4);
                ((GameCanvas) owner).font.drawText(
                                           graphics,
                                           ((GameCanvas) owner).font.labels[22],
                                           0,
                                           GameCanvas.centerX,
                                           y,
                                           0);
                ((GameCanvas) owner).font.drawText(
                                           graphics,
                                           ((GameCanvas) owner).font.labels[23]
                                               + score,
                                           0,
                                           GameCanvas.centerX,
                                           y + lineH,
                                           0);
                break;
            case GAME_OVER :
                lineH = ((GameCanvas) owner).font.getHeight();

                graphics.setColor(0, 0, 0);
                y = (GameCanvas.viewHeight - lineH) / 2;

                graphics.fillRect(0, y - 2, GameCanvas.centerX, lineH + 4);
                ((GameCanvas) owner).font.drawText(
                                           graphics,
                                           ((GameCanvas) owner).font.labels[25],
                                           0,
                                           GameCanvas.centerX,
                                           y,
                                           0);
                break;
        }
    }

    /**
     * Turns milliseconds into zero-padded mm:ss by truncating to whole seconds: 95500 gives 95 s,
     * printed as "01:35".
     */
    private String formatTime(long dt) {

        dt /= 1000;
        int minutes = (int) dt / 60;
        int seconds = (int) dt % 60;

        timeText.setLength(0);
        if (minutes < 10) {
            timeText = timeText.append('0').append(minutes);
        } else {
            timeText = timeText.append(minutes);
        }
        if (seconds < 10) {
            timeText = timeText.append(":0").append(seconds);
        } else {
            timeText = timeText.append(':').append(seconds);
        }
        return timeText.toString();
    }

    /**
     * Advances one frame; `now` is read first so every state check in the frame uses the same
     * time.
     */
    public void update(int action, int direction) {
        now = System.currentTimeMillis();

        switch (state) {
            case PAUSED :
                // While paused, update() does not advance the game and hands control to
                // owner.exitGame() instead.
                owner.exitGame();
                return;
            case INIT_1 :
                state = LEVEL_INTRO;
                break;
            case RUNNING :
                // Plays a second tone once 500 ms have passed since the intro ended; soundPlayed
                // blocks any repeat.
                if (!soundPlayed
                    && System.currentTimeMillis() - soundTimestamp > 500) {
                    soundPlayed = true;
                    if (owner.soundEnabled) {
                        owner.soundManager.playTone(1);
                    }
                }
                tick(action, direction);
                break;
            case LEVEL_INTRO :
                // After 5000 ms the intro ends and stateStart is reset, so the match timer counts
                // from the first RUNNING frame.
                if (now - stateStart > 5000) {
                    if (owner.soundEnabled) {
                        owner.soundManager.playTone(1);
                        soundTimestamp = System.currentTimeMillis();
                        soundPlayed = false;
                    }
                    state = RUNNING;
                    elapsedTime = 0;
                    score = 0;
                    stateStart = now;
                    break;
                }
                // Sorting also runs during the intro so the pieces are drawn in the right order
                // while the countdown is shown.
                sortDrawOrder();
                break;
            case LEVEL_COMPLETE :
                // Together with the tone from updateTimer this plays three tones about 500 ms
                // apart: the first check resets soundTimestamp, so the second check waits another
                // 500 ms.
                if (!startSoundPlayed
                    && System.currentTimeMillis() - soundTimestamp > 500) {
                    startSoundPlayed = true;
                    soundTimestamp = System.currentTimeMillis();
                    if (owner.soundEnabled) {
                        owner.soundManager.playTone(1);
                    }
                }
                if (!endSoundPlayed
                    && System.currentTimeMillis() - soundTimestamp > 500) {
                    endSoundPlayed = true;
                    soundTimestamp = System.currentTimeMillis();
                    if (owner.soundEnabled) {
                        owner.soundManager.playTone(1);
                    }
                }
                // Five seconds after endTime the score is handed to the owner and the screen
                // idles.
                if (now - endTime > 5000) {
                    owner.gameOver(score);
                    state = GAME_COMPLETE;
                    return;
                }
                break;

            case GAME_OVER :
                if (now - endTime > 5000) {
                    owner.gameOver(score);
                    state = GAME_COMPLETE;
                    return;
                }
                break;
        }
    }

    /**
     * Ends the match when the RUNNING time passes the limit plus bonus: with a 30000 ms bonus that
     * is after 150000 ms, and elapsedTime is then pinned to the limit.
     */
    private void updateTimer() {
        if (now - stateStart > timeLimit + bonusTime) {
            if (owner.soundEnabled) {
                soundTimestamp = System.currentTimeMillis();
                startSoundPlayed = endSoundPlayed = false;
                owner.soundManager.playTone(1);
            }
            state = LEVEL_COMPLETE;
            elapsedTime = timeLimit + bonusTime;
            endTime = System.currentTimeMillis();
        } else {
            elapsedTime = now - stateStart;
        }
        // Checked after the time limit, so a score of -2000 or less turns even a timed-out frame
        // into GAME_OVER and resets endTime.
        if (score <= -2000) {
            state = GAME_OVER;
            endTime = System.currentTimeMillis();
        }
    }

    /**
     * Actions 2 to 5 move the player in directions 0 to 3, action 0 hits, and any other action
     * calls select(0); player.update runs every frame either way.
     */
    private void handleInput(int action, int dir) {
        if (action == 2) {
            player.move(0, dir);
        } else if (action == 3) {
            player.move(1, dir);
        } else if (action == 4) {
            player.move(2, dir);
        } else if (action == 5) {
            player.move(3, dir);
        } else if (action == 0) {
            if (!player.settled) {
                player.select(2);
            }
            // Scans for the first piece, other than the player and the special piece, that the
            // player overlaps; setting i to the length afterwards ends the scan, so one hit scores
            // at most once per frame.
            for (int i = 0; i < this.pieces.length; i++) {
                if ((pieces[i] != player && pieces[i] != specialPiece)
                    && Piece.collides(player, pieces[i], null)) {
                    if (owner.soundEnabled) {
                        owner.soundManager.play2(2, 1);
                    }
                    player.markHit(now);

                    if (pieces[i].team != player.team) {
                        // An opposing hit starts a foul only if more than 1500 ms have passed
                        // since the special piece last went out.
                        if (now - lastFoulTime > 1500) {
                            scorePending = true;
                        }
                    }
                    int bonus = 0;
                    // A same-team hit costs 100 points and breaks the combo.
                    if (pieces[i].team == player.team) {
                        comboIntact = false;
                        bonus = -100;
                    } else if (pieces[i].team != player.team) {
                        // Kind-3 pieces can be marked again without breaking the combo; for any
                        // other piece, a repeat hit on an already marked piece breaks it.
                        if (pieces[i].kind == 3) {
                            pieces[i].marked = true;
                        } else {
                            if (pieces[i].marked) {
                                comboIntact = false;
                            }
                            pieces[i].marked = true;
                        }

                        // Base reward for opposing pieces: 500 for 1 point, 250 for 2 points, and
                        // 25 for kind 3 either way; any other points value leaves the bonus at 0.
                        if (pieces[i].points == 1) {
                            if (pieces[i].kind == 3) {
                                bonus = 25;
                            } else {
                                bonus = 500;
                            }
                        } else if (pieces[i].points == 2) {
                            if (pieces[i].kind == 3) {
                                bonus = 25;
                            } else {
                                bonus = 250;
                            }
                        }
                    }

                    Piece.addBonus(pieces[i], player.timeBonus);

                    trackStreak(pieces[i]);

                    // From the second consecutive hit on the same piece the streak formula
                    // replaces the base reward: streak 2 gives 25 and streak 5 gives 40.
                    if (streak > 1) {
                        bonus = 25 + (streak - 2) * 5;
                        score += bonus;
                    } else {
                        score += bonus;
                    }

                    // The popup goes at the piece's horizontal center in screen space (x + width /
                    // 2 + y).
                    int x = pieces[i].x + (pieces[i].width >> 1) + pieces[i].y;
                    int y = pieces[i].y;
                    int yoffset = 0;
                    // Pieces near the top of the field (y < height) get their popup pushed down by
                    // their height so it starts lower on the field.
                    if (y < pieces[i].height) {
                        yoffset = pieces[i].height;
                    }
                    spawnPopup(x, y, bonus, now, yoffset);
                    i = this.pieces.length;
                }
            }
        } else {
            player.select(0);
        }
        player.update(now);
    }

    /**
     * Moves every field piece, tests them against the marker, applies a pending foul, and
     * penalizes the special piece when Piece.isOut reports it.
     */
    private void updatePieces(int dir) {
        boolean marked = false;

        for (int i = 0; i < this.pieces.length; i++) {
            if (pieces[i] == player || pieces[i] == specialPiece) {
                continue;
            }
            Piece.advance(pieces[i], now, dir);
            pieces[i].update(now);
            // Each piece is tested against the marker until one collides; the rest then skip the
            // test, and the player is tested only when none did.
            if (!marked && pieces[i] != specialPiece
                && Piece.collides(pieces[i], sliderBar, null)) {
                marked = true;
            }
            // Clears the streak when the last-hit piece is not kind 3; since this runs right after
            // handleInput each tick, only kind-3 pieces can build a streak.
            if (pieces[i] == lastHit) {
                if (pieces[i].kind != 3) {
                    lastHit = null;
                    streak = 0;
                }
            }
        }

        if (!marked) {
            Piece.collides(player, sliderBar, null);
        }

        // Runs after the pieces have moved, so the special piece joins the player's position for
        // this frame.
        if (scorePending) {
            specialPiece.attachTo(player);
            scorePending = false;
        }
        // Leaving play costs 250 points for kind 4, 500 for kind 5 and nothing otherwise; it also
        // breaks the combo and streak and starts the 1500 ms foul gate.
        if (Piece.isOut(specialPiece, dir)) {
            comboIntact = false;
            streak = 0;
            lastHit = null;
            if (owner.soundEnabled) {
                owner.soundManager.playTone(1);
            }
            // This local score hides the field, so the total is updated through this.score.
            int score = 0;
            if (specialPiece.kind == 4) {
                score = -250;
            } else if (specialPiece.kind == 5) {
                score = -500;
            }

            this.score += score;
            lastFoulTime = now;
            int x = specialPiece.x + (specialPiece.width >> 1) + specialPiece.y;
            int y = specialPiece.y;
            int yoffset = 0;
            if (y < specialPiece.height) {
                yoffset = specialPiece.height;
            }
            spawnPopup(x, specialPiece.y, score, now, yoffset);
        }
        specialPiece.update(now);
    }

    // Awards 30 extra seconds once every opposing piece has been marked without a break.
    private void checkCombo() {
        // An opposing piece is any piece with a team different from the player's; if the combo
        // broke this tick, every opposing mark is cleared so collecting starts over.
        if (comboIntact) {
            boolean combo = true;
            for (int i = 0; i < this.pieces.length; i++) {
                if (pieces[i] == player || pieces[i] == specialPiece) {
                    continue;
                }

                if (pieces[i].team != player.team) {
                    if (!pieces[i].marked) {
                        combo = false;
                        break;
                    }
                }
            }
            if (combo) {
                bonusTime += 30 * 1000;
                int x = player.x + (player.width >> 1) + player.y;
                int y = player.y;
                int yoffset = 0;
                if (y < player.height) {
                    yoffset = player.height;
                }

                // Writes the popup directly instead of using spawnPopup, so the streak-25 check is
                // not applied here.
                popups[popupIndex++].show(
                                          x,
                                          y,
                                          "+30sec",
                                          now,
                                          yoffset);
                popupIndex %= FOUL_STACK;

                // A finished combo clears the marks too, so each further 30 seconds requires
                // marking every opposing piece again.
                for (int i = 0; i < pieces.length; i++) {
                    if (pieces[i] == player || pieces[i] == specialPiece) {
                        continue;
                    }
                    if (pieces[i].team != player.team) {
                        pieces[i].marked = false;
                    }
                }
            }
        } else {
            for (int i = 0; i < this.pieces.length; i++) {
                if (pieces[i] == player || pieces[i] == specialPiece) {
                    continue;
                }
                if (pieces[i].team != player.team) {
                    pieces[i].marked = false;
                }
            }
        }
    }

    /**
     * Order matters: updateTimer may change state but the rest of the tick still runs, and
     * comboIntact must be set before handleInput and updatePieces so checkCombo sees any break
     * from this frame.
     */
    private void tick(int action, int dir) {
        updateTimer();

        comboIntact = true;
        handleInput(action, dir);
        updatePieces(dir);
        sortDrawOrder();
        sliderBar.step();
        checkCombo();
        for (int i = 0; i < popups.length; ++i) {
            popups[i].advance(now);
        }

        // From 0 the offset falls to -5 and climbs back to 0, repeating every 10 ticks.
        shakeOffset += shakeUp == true ? -1 : 1;
        if (shakeOffset == -5) {
            shakeUp = false;
        } else if (shakeOffset == 0) {
            shakeUp = true;
        }
    }

    /**
     * Counts consecutive hits on the same opposing piece: a new piece starts the count at 1, and a
     * same-team hit clears it.
     */
    private void trackStreak(Piece p) {
        if (p.team == this.player.team) {
            this.lastHit = null;
            this.streak = 0;
            return;
        }
        if (this.lastHit == p) {
            ++streak;
        } else {
            this.streak = 0;
            lastHit = p;
            ++streak;
        }
    }

    private void spawnPopup(int x, int y, int score, long now, int yoffset) {
        String text = "";
        // Positive values get a plus sign, so 500 shows as "+500" while -250 and 0 show unchanged.
        text = score > 0 ? "+" + score : "" + score;
        // Only the hit that makes the streak exactly 25 adds 30 seconds, and its text becomes "140
        // +30sec", because 25 + 23 * 5 = 140.
        if (streak == 25) {

            bonusTime += 30 * 1000;
            text = score + " " + "+30sec";
        }
        popups[popupIndex++].show(x, y, text, now, yoffset);
        popupIndex %= FOUL_STACK;
    }

    /**
     * Centers the camera on the player's screen position, then clamps it to the field.
     */
    void updateCamera() {
        int sX = this.player.x + this.player.y;
        int sY = this.player.y;

        int fieldW = viewWidth;

        int imageH = GameCanvas.images[30].getHeight();

        int viewW = GameCanvas.centerX;

        int viewH = GameCanvas.viewHeight;
        int camX = sX - (viewW >> 1);
        int camY = -(sY - (viewH >> 1));

        // Horizontally the camera stays within 0..viewWidth - view width: with a 176-wide view and
        // the player at screen x 200, camX would be 112 but is clamped to 75; a view wider than
        // the field centers it with a positive offset instead.
        if (viewW < fieldW) {
            int cX = fieldW - viewW;
            if (camX < 0) {
                camX = 0;
            }
            if (camX > cX) {
                camX = cX;
            }
        } else {
            camX = (viewW - fieldW) >> 1;
        }

        // Vertically camY (already negated) is kept between viewH - hudHeight and imageH -
        // hudHeight; when the view is taller than image 30, it is fixed at viewH - hudHeight.
        if (viewH < imageH) {
            int halfY = viewH - hudHeight;
            if (camY < halfY) {
                camY = halfY;
            }

            int height = imageH - hudHeight;
            if (camY > height) {
                camY = height;
            }
        } else {
            camY = (viewH - imageH) + (imageH - hudHeight);
        }

        cameraX = camX;
        cameraY = camY;
    }

    /**
     * Ignored while already paused or in an ending state, so a second pause cannot overwrite
     * savedState.
     */
    void pause(long when) {
        if (state == PAUSED || state == LEVEL_COMPLETE || state == GAME_OVER) {
            return;
        }
        pausedAt = when;
        savedState = state;
        state = PAUSED;
    }

    void resume() {
        // Shifting stateStart and lastFoulTime by the paused time keeps the match timer and the
        // foul gate from counting the pause.
        long pauseTime = System.currentTimeMillis() - pausedAt;
        now = System.currentTimeMillis();
        stateStart += pauseTime;
        lastFoulTime += pauseTime;
        state = savedState;
    }
}
