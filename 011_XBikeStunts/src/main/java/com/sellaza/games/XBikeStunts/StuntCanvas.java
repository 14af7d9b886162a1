/*
 * Runs one stunt-bike ride on a Nokia FullCanvas. A frame loop in run() keeps each pass at least
 * 50 ms long, updates timers and input buffers for the current state, repaints, and reschedules
 * itself through Display.callSerially until a pause or a level outcome hands control back to
 * gameCanvas. paint() dispatches on the shared static state, and during a ride drawGame both draws
 * and advances the world: updateRider scrolls the current jump and calls checkCollision,
 * scoreTrick judges and pays out tricks, and updateState runs processInput and the rider's trick
 * state machine. Key events only fill keyStates and a four-slot ring buffer of directions, which
 * processInput decodes each frame. Level results travel as transitionFlag plus one outcome flag,
 * which run consumes on its next pass.
 */
package com.sellaza.games.XBikeStunts;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// ── StuntCanvas ───────────────────────────────────────────────────────────────
public class StuntCanvas extends FullCanvas implements Runnable {

    // ── game states ───────────────────────────────────────────────────────────
    static final int STATE_INTRO    = -3;
    /**
     * paint draws only the intro, level and ride states; STATE_PAUSED and STATE_BONUS fall to its
     * default branch and draw nothing, and run stops the frame loop as soon as it sees
     * STATE_PAUSED.
     */
    static final int STATE_LEVEL    =  0;
    static final int STATE_RIDE     =  1;
    static final int STATE_PAUSED   =  2;
    static final int STATE_BONUS    =  3;

    // ── obstacle data ─────────────────────────────────────────────────────────
    // fields per obstacle: [0]=sprite variant, [1]=x, [2]=trick type, [3]=passed, [4]=y (fixed point)
    public int[][][] obstacles;
    /**
     * Holds one entry per level, with fields [0]=sprite (-1 for none), [1]=left x and [2]=right x,
     * both shifted left 16 bits, [3]=starting y and [4]=current y, also shifted. obstacles holds 6
     * levels of 21 jumps each, matching the six rows of levelConfig and cityNames.
     */
    public int[][][] fixedObstacles;

    // per level: target score, ground sprite offset, backdrop sprite (-1 = none), backdrop y, unused
    public static final int[][] levelConfig = {
        {   600,  0,       3,           0,           0 },
        {   900,  0,       2,           0,           0 },
        {  1200,  2,      -1,           0,           0 },
        {  1500,  0,       1,           0,           0 },
        {  1700,  1,       4,           0,           0 },
        {  2000,  0,       0,           0,           0 },
    };

    // ── game state ────────────────────────────────────────────────────────────
    static int state;
    int        soundId;     // sprite group loaded after the intro
    int        unloadGroup;   // sprite group released after the intro

    /**
     * Values set by updateState and processInput: 0 is plain riding, 1 is pedalling with UP held,
     * 2 is the crash sequence and 3 is airborne. While it is 2, jumps, pylons and the road
     * animation stop advancing.
     */
    public static int trickState;
    /**
     * Holds 0 for no trick, or a trick number from 3 to 10 that indexes trickNames and trickCodes;
     * a nonzero value still set when the jump arc lands turns the landing into a crash.
     */
    public static int trickType;

    // ── trick names shown in HUD ──────────────────────────────────────────────
    static final String[] trickNames = {
        "", "", "",
        "BUNNYHOP",        // 3
        "NO FOOT CAN-CAN", // 4
        "NO FOOT NO HAND", // 5
        "CAN-CAN",         // 6
        "TABLETOP",        // 7
        "NO HAND",         // 8
        "NO FOOT",         // 9
        "TOBOGGAN"         // 10
    };
    /**
     * Digit strings drawn by drawTrickHint, one character per black box along the bottom row,
     * indexed by trick number like trickNames; the three empty leading entries keep that indexing
     * aligned.
     */
    static final String[] trickCodes = {
        "", "", "", "8", "8266", "8462",
        "866", "862", "864", "846", "82"
    };
    // key sequence for each trick (1=up, 2=down, 3=left, 4=right)
    static final int[][] trickSequences = {
        new int[0], new int[0], new int[0], {2}, {2, 1, 4, 4}, {2, 3, 4, 1},
        {2, 4, 4}, {2, 4, 1}, {2, 4, 3}, {2, 3, 4}, {2, 1}
    };

    Display    display;
    /**
     * Owner object that supplies sprites, text drawing, the millisecond timer, vibration and the
     * gameCanvas that receives control when a ride ends or pauses.
     */
    XBikeStunts game;
    /**
     * Non-null while a frame loop is scheduled. run clears it whenever it stops looping, which
     * lets show() start a fresh thread on the next call.
     */
    Thread     gameThread;

    // ── input key indices ─────────────────────────────────────────────────────
    static final int KEY_FIRE  = 0;
    /**
     * These indices address keyStates, and the same values are written into buttonHistory, so the
     * packed combo bytes in processInput are built from them.
     */
    static final int KEY_UP    = 1;
    static final int KEY_DOWN  = 2;
    static final int KEY_LEFT  = 3;
    static final int KEY_RIGHT = 4;

    // ── city names ────────────────────────────────────────────────────────────
    static final String[] cityNames = {
        "CHICAGO", "DENVER", "SAN FRANCISCO",
        "NEW YORK", "LOS ANGELES", "MIAMI"
    };

    // ── engine state ──────────────────────────────────────────────────────────
    Random      random;
    /**
     * Both g and directGraphics are refreshed at the start of every paint, so the drawing helpers
     * that use directGraphics are only meaningful during a paint call.
     */
    Graphics    g;
    DirectGraphics directGraphics;

    // animTimer is the riding speed (higher = faster scrolling)
    int         animTimer;
    /**
     * Holds animTimer while paused, since pause sets animTimer to zero; showNotify copies it back.
     */
    int         savedAnimTimer;

    /**
     * All of these times come from game.elapsedMillis, which resetTimer restarts, so they count
     * from the start of the current level; resume adds the time spent paused to each of them.
     */
    long        pauseTime;
    long        lastSpeedSwitch;
    long        lastMoveTime;
    long        lastAnimTime;
    long        animBase;
    /**
     * Frame time, taken in run after the state update and before the repaint. Every time window in
     * the drawing and update code compares against it, not against a fresh clock read.
     */
    long        now;

    // player progress
    int         levelIndex;
    /**
     * Points for the current level, 100 per scored jump. They move into totalScore only when the
     * level target is met; when it is missed, endGame gets the sum of both.
     */
    int         levelScore;
    int         totalScore;
    String      scoreText;

    /**
     * At most one entry is 1 at a time, because a press clears all the others; a release clears
     * only its own entry.
     */
    int[]       keyStates;
    int[]       buttonHistory;  // ring buffer of 4 key codes
    int         inputTick;      // frames since last key press while a combo is active
    int         inputHead;      // ring buffer write head

    /**
     * Both times feed processInput: UP held for over 500 ms after keyPressTime starts pedalling,
     * and no key activity for over 1500 ms after keyReleaseTime drops back to plain riding.
     * Recognised combos and jumps also refresh keyReleaseTime.
     */
    long        keyPressTime;
    long        keyReleaseTime;

    // ── rider state ───────────────────────────────────────────────────────────
    int         bikeX;
    /**
     * bikeX and bikeY are the rider's top-left corner. updateState rewrites bikeY from the jump
     * arc while airborne, and checkCollision measures from both values.
     */
    int         bikeY;
    /**
     * riderWidth and riderHeight are set by updateState each frame from the sprite currently in
     * use (16 on the ground, 12 in the air), so collision boxes follow the pose.
     */
    int         riderWidth;
    int         riderHeight;

    /**
     * Ranges from 1 to 32 and indexes sinTable[0] for the shake terms in run. At exactly 1,
     * processInput skips combo decoding, so tricks and jumps need the rider to be moving above
     * base speed.
     */
    int         speedLevel;
    /**
     * Fixed-point accumulator advanced every frame in run; shakeOffset is its integer part.
     */
    int         shakeAccum;
    int         shakeOffset;
    /**
     * Any nonzero value adds a 0 or 1 pixel random nudge to the backdrop in drawGame.
     */
    int         shakeAmount;

    /**
     * Frame counter for the rider: it alternates 0 and 1 while riding or pedalling and runs 0 to 6
     * during a crash.
     */
    int         animFrame;
    /**
     * Current frame (0 to 2) of the road sprite; drawRider recomputes it from time unless a crash
     * is running, when it freezes.
     */
    int         roadFrame = 0;

    /**
     * Index of the only jump that moves and draws. It advances when a jump leaves the bottom of
     * the screen, and the level ends when it reaches the last slot.
     */
    int         jumpIndex;
    /**
     * Set by checkCollision and cleared by updateState on the same frame, after it has decided
     * whether to start a crash.
     */
    boolean     collided;

    // trick state machine
    int         jumpArc;
    /**
     * Launch and landing pose from 0 to 3. It counts up every 100 ms after takeoff, holds at 3 for
     * the arc, and counts down after landing.
     */
    int         trickFrame;
    boolean     landed;
    /**
     * When true, updateState draws the plain jump sprite 12; a running trick animation clears it
     * so that only the trick sprite shows.
     */
    boolean     showLandingHUD;
    /**
     * Trick animation step, which ping-pongs from 0 up to 2 (3 for the two-frame tricks) and back
     * down to 0, with landingStepReverse marking the downward leg.
     */
    int         landingStep;
    boolean     landingStepReverse;
    boolean     launchedAngle;
    boolean     lastLevel;
    boolean     inputLock;
    /**
     * A two- or three-key combo that is a prefix of a longer combo is queued here rather than
     * applied at once, so run can give the longer combo 250 ms to finish first.
     */
    boolean     pendingTrick;
    int         pendingTrickType;
    long        pendingTrickTime;
    /**
     * Trick number the hint is asking for, copied from the current jump's field [2]; scoreTrick
     * compares trickType against it.
     */
    int         expectedTrick;
    /**
     * Set by checkCollision while a jump passes below the rider without touching, and cleared on
     * landing or crash. scoreTrick judges the trick while it is true and pays out once it turns
     * false.
     */
    boolean     overJump;
    int         firstTrick;
    /**
     * x position of the jump the hint arrow points at; zero suppresses the arrow, and updateRider
     * zeroes it once the jump starts moving.
     */
    int         hintX;
    boolean     trickSucceeded;
    long        lastCrashTime;
    /**
     * Endless mode only: once set, run waits more than 3000 ms after lastCrashTime and then raises
     * gameOverFlag together with transitionFlag.
     */
    boolean     gameOverPending = false;
    boolean     gameOverFlag = false;
    boolean     trickHintShown = false;
    long        sleepTime = 0L;
    /**
     * When true, hideNotify leaves the game running instead of pausing it.
     */
    boolean     ignoreHide = false;
    int         savedState;
    /**
     * True during the hold after a jump becomes current: updateRider keeps that jump still for 12
     * s, and drawTrickHint shows nothing for the first 5 s of that hold.
     */
    boolean     showTrickHint = true;
    long        hintStartTime;
    /**
     * Set on the first frame that jumpIndex reaches the last slot; finishTime then starts a 5 s
     * wait before the level is judged.
     */
    boolean     finishReached = false;
    long        finishTime;
    /**
     * nextLevelFlag, gameCompleteFlag and levelFailedFlag are each raised together with
     * transitionFlag, and run checks them in the order complete, next, failed, game over.
     */
    boolean     nextLevelFlag = false;
    boolean     gameCompleteFlag = false;
    boolean     levelFailedFlag = false;
    boolean     jumpHit = false;
    /**
     * Endless mode bookkeeping: drawTrickHint clears it when a new jump is announced and
     * scoreTrick sets it on a payout, so a jump that passes unscored is found the next time a hint
     * is announced.
     */
    boolean     lastJumpScored = true;
    boolean     bunnyhopFailed = false;
    /**
     * Tells run to stop the frame loop on its next pass and hand control to gameCanvas according
     * to whichever outcome flag is set.
     */
    boolean     transitionFlag;

    /**
     * Builds the canvas in the intro state with random jumps already generated for every level;
     * the sprite-group swap and the switch to the level screen happen on the first run pass.
     */
    public StuntCanvas(XBikeStunts xBikeStunts) {
        game         = xBikeStunts;
        display      = game.display;
        random       = new Random();
        keyStates    = new int[5];
        buttonHistory = new int[4];
        // Six levels of 21 jumps with five int fields each; generateJumps fills every entry.
        obstacles    = new int[6][21][5];
        fixedObstacles = new int[6][1][5];
        state        = STATE_INTRO;
        soundId    = 1;
        unloadGroup  = 0;
        game.flashLights();
        lastLevel    = false;
        jumpIndex    = 0;
        transitionFlag = false;
        now          = 0L;
        collided     = false;
        levelIndex   = 0;
        totalScore   = 0;
        levelScore   = 0;
        game.resetTimer();
        generateJumps();
        initFixedObstacles();
        animTimer    = 2;
        savedAnimTimer = 2;
        for (int j = 0; j < keyStates.length; j++)
            keyStates[j] = 0;
        // Empty ring slots hold -1. Masked with 0xFF this packs as 255, which matches none of the
        // combo cases in processInput, so a partly empty history never matches.
        for (int j = 0; j < buttonHistory.length; j++)
            buttonHistory[j] = -1;
        inputLock    = false;
        speedLevel   = 1;
        shakeOffset  = 0;
        trickSucceeded = false;
        trickState   = 0;
        trickType    = 0;
        shakeAmount  = 0;
        launchedAngle = false;
        lastJumpScored = true;
    }

    // reset riding state to defaults
    private void resetTrick() {
        // Restores the base speed, shake and road frame after a crash; position, score and jump
        // progress are left alone.
        speedLevel     = 1;
        shakeOffset    = 0;
        shakeAccum     = 0;
        shakeAmount    = 0;
        animTimer      = 2;
        savedAnimTimer = 2;
        roadFrame      = 0;
    }

    /**
     * A true argument restarts from the first level with zero total score; false keeps the level
     * and total and only rebuilds this level's run.
     */
    public void resetLevel(boolean t) {
        if (t) {
            levelIndex = 0;
            totalScore = 0;
            lastLevel  = false;
        }
        trickHintShown = false;
        finishReached  = false;
        levelScore     = 0;
        transitionFlag = false;
        bunnyhopFailed = false;

        // Subtraction binds tighter than the shift, so this is (screen width - sprite width) / 2
        // and centres the bike. The 16 sprite stacks four frames vertically, so a quarter of its
        // height is one frame.
        bikeX = getWidth() - game.spriteWidth(16) >> 1;
        bikeY = getHeight() - (game.spriteHeight(16) >> 2);

        // Every restart re-randomises all levels' jumps and resets the pylons to their start rows.
        generateJumps();
        initFixedObstacles();

        // Preloads the first jump's trick and position so the hint has data before drawTrickHint
        // picks the next jump.
        firstTrick     = obstacles[levelIndex][0][2];
        hintX          = obstacles[levelIndex][0][1];
        expectedTrick  = firstTrick;
        // The timer and now both restart at zero, so the hint, speed and animation windows measure
        // from the start of this attempt.
        game.resetTimer();
        now            = 0L;
        lastAnimTime   = 0L;
        lastSpeedSwitch = 0L;
        jumpIndex      = 0;
        speedLevel     = 1;
        shakeOffset    = 0;
        shakeAccum     = 0;
        shakeAmount    = 0;
        animTimer      = 2;
        savedAnimTimer = 2;
        launchedAngle  = false;
        trickSucceeded = false;
        collided       = false;
        trickState     = 0;
        trickType      = 0;
        animFrame      = 0;
        landingStep    = 0;
        inputTick      = 0;
        inputHead      = 0;
        inputLock      = false;
        for (int j = 0; j < keyStates.length; j++)
            keyStates[j] = 0;
        for (int j = 0; j < buttonHistory.length; j++)
            buttonHistory[j] = -1;
        nextLevelFlag    = false;
        gameCompleteFlag = false;
        levelFailedFlag  = false;
    }

    // ── launch ────────────────────────────────────────────────────────────────
    public void show() {
        // Repaints and shows the canvas, and starts a thread only if no frame loop is active;
        // after the first pass, run keeps itself going through callSerially.
        repaint();
        display.setCurrent(this);
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    // resume after a pause; timers are shifted by the time spent paused
    void resume() {
        // pause stored the clock in pauseTime, so the gap is how long play was frozen. Example:
        // paused at 10000 ms and resumed at 16000 ms adds 6000 to each timer, so a hint that had
        // shown for 3 s still has 2 s left.
        if (savedState == STATE_RIDE) {
            savedState = state;
            long gap = game.elapsedMillis() - pauseTime;
            finishTime      += gap;
            hintStartTime   += gap;
            lastSpeedSwitch += gap;
            lastAnimTime    += gap;
            lastMoveTime    += gap;
            state = STATE_RIDE;
        } else {
            state = savedState;
        }
        show();
    }

    // ── paint ─────────────────────────────────────────────────────────────────
    protected void paint(Graphics g) {
        // DirectGraphics wraps the Graphics passed to this call, so it is fetched again on every
        // paint.
        directGraphics = DirectUtils.getDirectGraphics(g);
        this.g = g;
        switch (state) {
            case STATE_LEVEL:
                drawLevel(g);
                break;

            case STATE_RIDE:
                drawGame(g);
                break;

            case STATE_INTRO:
                paintLoadingScreen(g);
                break;

            default:
                break;
        }
    }

    // ── drawLoadingScreen ─────────────────────────────────────────────────────
    private void paintLoadingScreen(Graphics g) {
        // Clears the screen to black and draws the 96x45 splash bitmap at the left edge, centred
        // vertically; 4444 is the DirectGraphics 4444 ARGB pixel format value.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        dg.drawPixels(
            game.splashPixels, false, 0,
               96,         // scan-line length
              0, (getHeight() - 45) / 2,
               96, 45,     // width x height
               0, 4444);   // manipulation / format
    }

    // ── drawLevel ─────────────────────────────────────────────────────────────
    private void drawLevel(Graphics g) {
        // Level intro screen: draws the level's backdrop (when it is not -1) and road, then the
        // text lines. The start row is (65 - 8*7) >> 1 = 4 because multiplication, then
        // subtraction, bind before the shift.
        if (levelConfig[levelIndex][2] != -1) {
            game.drawSprite(
                directGraphics,
                levelConfig[levelIndex][2],
                true, 0,
                  levelConfig[levelIndex][3],
                  0);
        }
        // Ground sprite is 5 plus the level's offset, so levels use sprites 5 to 7.
        drawRider(5 + levelConfig[levelIndex][1]);

        int texturePixelSize = 8;

        if (game.gameCanvas.endlessMode) {
            int y = 65 - texturePixelSize * 7 >> 1;
            game.drawText(g, cityNames[levelIndex], y, 0, 0, false);
            y += (texturePixelSize + (texturePixelSize >> 1)) + texturePixelSize;
            game.drawText(
                g, XBikeStunts.getLevelString(9),
                y, 0, 0, false);
            y += texturePixelSize;
            game.drawText(
                g, XBikeStunts.getLevelString(10),
                y, 0, 0, false);
            // (random & 15) >> 2 gives 0 to 3, so the last prompt line jumps by up to 3 pixels in
            // both position terms on each repaint.
            y += texturePixelSize
               + (((random.nextInt() & 15) >> 2)
               + (texturePixelSize + (texturePixelSize >> 1)));
            game.drawText(
                g, XBikeStunts.getLevelString(8),
                y, 1, 18 + ((random.nextInt() & 15) >> 2), false);
        } else {
            int y = 65 - texturePixelSize * 7 >> 1;
            game.drawText(g, XBikeStunts.getLevelString(4) + ":  " + (levelIndex + 1), y, 0, 0, false);
            y += texturePixelSize;
            game.drawText(g, cityNames[levelIndex], y, 0, 0, false);
            y += texturePixelSize + (texturePixelSize >> 1);
            game.drawText(
                g, XBikeStunts.getLevelString(5) + " " + levelConfig[levelIndex][0] + " " + XBikeStunts.getLevelString(0),
                y, 0, 0, false);
            y += texturePixelSize;
            game.drawText(g, XBikeStunts.getLevelString(6), y, 0, 0, false);
            y += texturePixelSize;
            game.drawText(g, XBikeStunts.getLevelString(7), y, 0, 0, false);
            y += ((random.nextInt() & 15) >> 2)
               + (texturePixelSize + (texturePixelSize >> 1));
            game.drawText(
                g, XBikeStunts.getLevelString(8),
                y, 1, 18 + ((random.nextInt() & 15) >> 2), false);
        }
    }

    // ── drawGame ──────────────────────────────────────────────────────────────
    private void drawGame(Graphics g) {
        // Draws back to front and updates along the way: backdrop, road, scoreTrick (judging last
        // frame's collision results), pylons, updateRider (moves and draws the jump and tests
        // collision), then updateState (input, then the rider drawn over the jump), and finally
        // the score and the hint.
        int startX    = bikeX;
        int cityNudge = -4;

        // camera shake while riding fast
        if (shakeAmount != 0)
            cityNudge += (random.nextInt() & 3) >> 1;

        // background illustration
        if (levelConfig[levelIndex][2] != -1) {
            game.drawSprite(
                directGraphics,
                levelConfig[levelIndex][2],
                true, cityNudge,
                  levelConfig[levelIndex][3],
                  0);
        }

        drawRider(5 + levelConfig[levelIndex][1]);

        scoreTrick();

        // fixed pylon obstacles
        drawFixedObstacles();

        int yOffset = 0;
        // A true result means the level is ending, or in endless mode that a game over is pending,
        // and the hint is skipped for this frame.
        boolean lvlWarn = updateRider();

        updateState();

        // Level score only, rebuilt as text every frame and drawn on the bottom text row.
        scoreText = new StringBuffer().append("").append(levelScore).toString();
        game.drawText(g, scoreText, getHeight() - 8, 2, getWidth(), false);

        if (!lvlWarn)
            drawTrickHint(g);
    }

    // ── drawTrickHint ─────────────────────────────────────────────────────────
    private void drawTrickHint(Graphics g) {
        // Shows the expected trick's name at the top, its key digits in boxes at the bottom, and a
        // bobbing arrow over the jump, but only once 5 s of the current hold have passed.
        int lineH = 12;
        int ptAnimAmt = 0;
        int iconXNudge = 0;
        if (showTrickHint) {
            if (now - hintStartTime < 5000L)
                return;
            // Runs once per hold: it loads the current jump's trick and position. In endless mode
            // it first checks whether the previous jump scored, because lastJumpScored is cleared
            // here and set again only by a scoreTrick payout.
            if (!trickHintShown) {
                if (game.gameCanvas.endlessMode) {
                    if (!lastJumpScored) {
                        // previous jump missed: game over after a short delay
                        lastJumpScored  = true;
                        gameOverPending = true;
                        lastCrashTime   = System.currentTimeMillis();
                        return;
                    }
                    lastJumpScored = false;
                }
                // Bounds guard for when jumpIndex has run past the last jump slot.
                if (jumpIndex <= obstacles[levelIndex].length - 1) {
                    expectedTrick = obstacles[levelIndex][jumpIndex][2];
                    hintX         = obstacles[levelIndex][jumpIndex][1];
                }
                trickHintShown = true;
            }
        }

        String trickName = trickNames[expectedTrick];
        // Trick numbers 0 to 2 have empty names and codes, so no hint is drawn for them.
        if (trickName == "")
            return;

        game.drawText(g, trickName, 2, 1, 2, false);

        // Each code character gets a 7x9 black box every 10 pixels along the bottom row. Example:
        // a four-digit code fills boxes starting at x 1, 11, 21 and 31.
        int code = getHeight() - 8;
        g.setColor(0, 0, 0);
        int codeLen = trickCodes[expectedTrick].length();
        for (int k = 0; k < codeLen; k++) {
            g.setColor(0, 0, 0);
            g.fillRect(k * 10 + 1, code - 1, 7, 9);
            game.drawText(
                g, new StringBuffer().append("").append(trickCodes[expectedTrick].charAt(k)).toString(),
                code, 1, 2 + k * 10, false);
        }

        // updateRider sets hintX to zero once the jump starts moving, so the arrow only shows
        // while the jump is held.
        if (hintX == 0)
            return;

        // The cast covers elapsed / 10, so (elapsed / 10) % 4 cycles 0 to 3 every 10 ms and the
        // arrow bobs between y offsets 4 and 1 under the top line.
        int iconY    = 4 - (int) (game.elapsedMillis() / 10L) % 4;
        int iconX    = hintX;

        // Shifts the arrow away from the x = 48 pivot, using the same 30/43 slope that updateRider
        // applies to moving jumps, taken at a roll of 20: 30/43 x 20 is about 13.95, so the nudge
        // is 13 pixels.
        if (iconX > 48)
            iconXNudge = XBikeStunts.multiplyFixed(
                XBikeStunts.divideFixed(1966080, 2818048), 1310720) >> 16;

        if (iconX < 48)
            iconXNudge = -(XBikeStunts.multiplyFixed(
                XBikeStunts.divideFixed(1966080, 2818048), 1310720) >> 16);

        if (iconX == 48)
            iconXNudge = 0;

        game.drawSprite(
            directGraphics, 8, true,
            iconX + iconXNudge - game.spriteWidth(8) / 2,
            lineH + iconY, 90);
    }

    // ── run ── main game loop body ─────────────────────────────────────────────
    public void run() {
        // Frame pacing: if less than 50 ms has passed since the last frame time, it sleeps for the
        // rest. Example: 20 ms elapsed gives a 30 ms sleep.
        long elapsed = game.elapsedMillis() - now;
        if (elapsed < 50L) {
            sleepTime = 50L - (game.elapsedMillis() - now);
            XBikeStunts.sleep(sleepTime);
        }

        game.flashLights();

        switch (state) {
            case STATE_INTRO:
                // Runs once: swaps sprite groups, moves to the level screen and restarts the clock
                // so level timing starts from zero.
                System.gc();
                game.unloadSpriteGroup(unloadGroup);
                game.loadSpriteGroup(soundId);
                state = STATE_LEVEL;
                game.resetTimer();
                now          = 0L;
                lastAnimTime = 0L;
                break;

            case STATE_LEVEL:
                shakeAccum = XBikeStunts.addFixed(shakeAccum,
                    XBikeStunts.multiplyFixed(131072,
                        game.sinTable[0][31] << 9));
                shakeOffset = XBikeStunts.toInt(shakeAccum);
                break;

            case STATE_RIDE:
                // The 3000 ms grace lets the crash or the missed jump play out on screen before
                // the score screen takes over.
                if (gameOverPending && System.currentTimeMillis() - lastCrashTime > 3000L) {
                    gameOverPending = false;
                    transitionFlag  = true;
                    gameOverFlag    = true;
                }

                // The shake amount is taken from sinTable row 0 at speedLevel, so it changes as
                // the rider speeds up or slows down.
                shakeAccum = XBikeStunts.addFixed(shakeAccum,
                    XBikeStunts.multiplyFixed(131072,
                        game.sinTable[0][speedLevel] << 9));
                shakeOffset = XBikeStunts.toInt(shakeAccum);
                shakeAmount = XBikeStunts.toInt(XBikeStunts.multiplyFixed(131072,
                        game.sinTable[0][speedLevel] << 9));

                // A DOWN press locks the history open: handleKey zeroes inputTick on each press,
                // and after 10 frames without a press (at least 500 ms) the buffer is cleared.
                // Without the lock the buffer is cleared every frame, so every combo has to start
                // with DOWN.
                if (inputLock) {
                    inputTick++;
                    if (inputTick > 10) {
                        inputTick = 0;
                        inputHead = 0;
                        for (int j = 0; j < buttonHistory.length; j++)
                            buttonHistory[j] = -1;
                    }
                } else {
                    for (int j = 0; j < buttonHistory.length; j++)
                        buttonHistory[j] = -1;
                }

                // apply a short combo only if no longer combo followed it
                if (pendingTrick && now - pendingTrickTime > 250L) {
                    // The short combo applies only if nothing overrode it within 250 ms. Types 4
                    // and 5 are the four-key combos that begin with the two- and three-key
                    // prefixes, so they are kept when already set.
                    pendingTrick = false;
                    for (int j = 0; j < buttonHistory.length; j++)
                        buttonHistory[j] = -1;
                    if (trickType != 4 && trickType != 5)
                        trickType = pendingTrickType;
                }
                break;

            default:
                break;
        }

        // Ends the loop; gameThread is cleared so that show() after resume can start a new thread.
        if (state == STATE_PAUSED) {
            gameThread = null;
            game.gameCanvas.resumeGame();
            System.gc();
            return;
        }

        // Taken after the state update, so the time checks above used the previous frame's time.
        now = game.elapsedMillis();

        // Only one outcome is handled per pass, checked in priority order; each path clears its
        // flags and ends the loop before gameCanvas takes over.
        if (transitionFlag) {
            if (gameCompleteFlag) {
                gameThread = null;
                transitionFlag = false;
                gameCompleteFlag = false;
                System.gc();
                game.gameCanvas.showRecordEntry(totalScore);
                return;
            }
            if (nextLevelFlag) {
                gameThread = null;
                transitionFlag = false;
                nextLevelFlag  = false;
                System.gc();
                game.gameCanvas.nextLevel();
                return;
            }
            if (levelFailedFlag) {
                gameThread = null;
                transitionFlag = false;
                levelFailedFlag = false;
                System.gc();
                // The state changes before endGame so that any later paint of this canvas draws
                // nothing.
                state = STATE_BONUS;
                game.gameCanvas.endGame(totalScore + levelScore);
                return;
            }
            if (gameOverFlag) {
                gameThread = null;
                transitionFlag = false;
                gameOverFlag = false;
                System.gc();
                game.gameCanvas.showScore(levelScore);
                return;
            }
            transitionFlag = false;
            gameThread = null;
            System.gc();
            return;
        }

        if (state != STATE_PAUSED)
            repaint();
        // callSerially queues the next pass behind pending repaints, so frames run one at a time
        // on the event thread after the first pass from gameThread.
        display.callSerially(this);
    }

    // ── lifecycle hooks ───────────────────────────────────────────────────────
    protected void hideNotify() {
        // The paused-state check stops a second pause from overwriting savedState with
        // STATE_PAUSED, which would lose the state to resume into.
        if (ignoreHide)
            return;
        if (state != STATE_PAUSED)
            pause();
    }

    /**
     * Zeroing animTimer stops jumps and pylons from advancing; run sees STATE_PAUSED on its next
     * pass and ends the loop.
     */
    void pause() {
        savedState      = state;
        savedAnimTimer  = animTimer;
        animTimer       = 0;
        pauseTime       = now;
        animBase        = now;
        lastAnimTime    = now;
        state           = STATE_PAUSED;
    }

    /**
     * Only the speed is restored; the state stays paused until resume is called.
     */
    protected void showNotify() {
        animTimer = savedAnimTimer;
    }

    // ── input ─────────────────────────────────────────────────────────────────
    protected void keyReleased(int keyCode) {
        // Releases are mapped in every state, and each release advances the ring-buffer head
        // through handleKey.
        switch (getGameAction(keyCode)) {
            case Canvas.UP:    handleKey(KEY_UP, false);    break;
            case Canvas.LEFT:  handleKey(KEY_LEFT, false);  break;
            case Canvas.RIGHT: handleKey(KEY_RIGHT, false); break;
            case Canvas.DOWN:  handleKey(KEY_DOWN, false);  break;
            case Canvas.FIRE:  handleKey(KEY_FIRE, false);  break;
            default: break;
        }
    }

    /**
     * 53 and 48 are the values of Canvas.KEY_NUM5 and KEY_NUM0. On the level screen the start keys
     * reset the level, keeping level and total, and begin the ride with the first hint hold.
     */
    protected void keyPressed(int keyCode) {
        if (state == STATE_LEVEL) {
            switch (keyCode) {
                case -6:
                case 53:
                    resetLevel(false);
                    state = STATE_RIDE;
                    bikeX = getWidth() - game.spriteWidth(16) >> 1;
                    bikeY = getHeight() - (game.spriteHeight(16) >> 2);
                    hintStartTime = now;
                    showTrickHint = true;
                    break;
                default:
                    break;
            }
        } else if (state == STATE_RIDE) {
            switch (keyCode) {
                // pause — multiple keys alias to the same action
                case -7:
                case 48:
                    pause();
                    return;

                // 42 is the value of Canvas.KEY_STAR. Other keys are mapped through their game
                // action, and FIRE is not handled on press.
                case 42:
                    break;  // ignore

                default:
                    switch (getGameAction(keyCode)) {
                        case Canvas.UP:    handleKey(KEY_UP, true);    break;
                        case Canvas.LEFT:  handleKey(KEY_LEFT, true);  break;
                        case Canvas.RIGHT: handleKey(KEY_RIGHT, true); break;
                        case Canvas.DOWN:  handleKey(KEY_DOWN, true);  break;
                        default: break;
                    }
                    break;
            }
        }
    }

    /**
     * A press writes into the current slot and a release advances the head by one, modulo 4.
     * Example: press and release DOWN, then press UP, leaves buffer[0]=2, buffer[1]=1 and head 1,
     * so the combo is visible while UP is still held.
     */
    private void handleKey(int key, boolean pressed) {
        if (pressed) {
            // record the key in the ring buffer of recent presses
            buttonHistory[inputHead] = key;
            inputTick    = 0;
            // Only the key just pressed stays set, so one direction is active at a time.
            for (int j = 0; j < keyStates.length; j++) {
                if (j == key)
                    keyStates[j] = 1;
                else
                    keyStates[j] = 0;
            }
            if (key == KEY_UP)
                keyPressTime = now;
        } else {
            inputHead++;
            if (inputHead > 3)
                inputHead = 0;
            keyStates[key] = 0;
            if (key == KEY_UP)
                keyReleaseTime = now;
        }
    }

    // ── updateRider — moves the current jump towards the rider ─────────────────
    // Returns true when the trick hint must not be drawn this frame.
    private boolean updateRider() {
        // Runs only while no level outcome is pending; once one is set it returns true until run
        // consumes it.
        if (!nextLevelFlag && !gameCompleteFlag && !levelFailedFlag) {
            // last jump of the level reached
            if (jumpIndex == obstacles[levelIndex].length - 1) {
                if (finishReached) {
                    if (now - finishTime < 5000L)
                        return true;
                    lastLevel = false;
                    if (levelScore >= levelConfig[levelIndex][0]) {
                        if (levelIndex < obstacles.length - 1)
                            levelIndex++;
                        else
                            lastLevel = true;
                        totalScore += levelScore;
                        levelScore  = 0;
                        state       = STATE_BONUS;
                        if (lastLevel) {
                            // Clearing the last level turns sound on before the record entry
                            // screen.
                            game.soundEnabled = true;
                            transitionFlag   = true;
                            gameCompleteFlag = true;
                        } else {
                            transitionFlag = true;
                            nextLevelFlag  = true;
                        }
                    } else {
                        transitionFlag  = true;
                        levelFailedFlag = true;
                    }
                    return true;
                }
                finishReached = true;
                finishTime    = now;
                return true;
            }

            // During the 12 s hold the jump stays at its start depth. Returning false lets the
            // hint draw, or in endless mode the hint is hidden once a game over is pending.
            if (showTrickHint) {
                if (now - hintStartTime < 12000L) {
                    if (game.gameCanvas.endlessMode)
                        return gameOverPending;
                    return false;
                }
                jumpHit       = false;
                showTrickHint = false;
            }

            hintX = 0;
            // Jump sprites are numbered 23 to 25, one for each variant.
            int spr = obstacles[levelIndex][jumpIndex][0] + 23;

            // Moves the jump down by animTimer/15 pixels per frame until its y reaches 32, and by
            // animTimer/5 after that. Example: at animTimer 2 that is about 0.13, then 0.4 pixels
            // per frame. Nothing moves during a crash.
            if (trickState != 2) {
                if (obstacles[levelIndex][jumpIndex][4] >> 16 < 32)
                    obstacles[levelIndex][jumpIndex][4] +=
                        XBikeStunts.divideFixed(animTimer << 16, 983040);
                else
                    obstacles[levelIndex][jumpIndex][4] +=
                        XBikeStunts.divideFixed(animTimer << 16, 327680);
            }

            int tx   = obstacles[levelIndex][jumpIndex][1];
            // roll is the jump's depth below y 20, in fixed point, and drives both the sideways
            // drift and the scaling.
            int roll = XBikeStunts.subtractFixed(obstacles[levelIndex][jumpIndex][4], 1310720);

            // Jumps to either side of x 48 drift outward by 30/43 of roll as they come closer.
            // Example: at y 40, roll is 20 and the drift is 13 pixels.
            if (tx > 48)
                tx = obstacles[levelIndex][jumpIndex][1] + (XBikeStunts.multiplyFixed(
                    XBikeStunts.divideFixed(1966080, 2818048), roll) >> 16);
            else if (tx < 48)
                tx = obstacles[levelIndex][jumpIndex][1] - (XBikeStunts.multiplyFixed(
                    XBikeStunts.divideFixed(1966080, 2818048), roll) >> 16);

            int ty   = obstacles[levelIndex][jumpIndex][4] >> 16;
            // Size is the sprite's size times roll/20, clamped to between 1 pixel and full size,
            // so the jump reaches full size at y 40.
            int sclW = XBikeStunts.multiplyFixed(
                XBikeStunts.divideFixed(game.spriteWidth(spr) << 16, 1310720), roll) >> 16;
            int sclH = XBikeStunts.multiplyFixed(
                XBikeStunts.divideFixed(game.spriteHeight(spr) << 16, 1310720), roll) >> 16;
            if (sclW <= 0) sclW = 1;
            if (sclH <= 0) sclH = 1;
            if (sclW > game.spriteWidth(spr))  sclW = game.spriteWidth(spr);
            if (sclH > game.spriteHeight(spr)) sclH = game.spriteHeight(spr);

            game.drawCachedSprite(directGraphics, spr, sclW, sclH, tx - sclW / 2, ty - sclH / 2);

            // Collisions are tested only once the jump's centre passes y 46 and its top is still
            // on screen.
            if (ty > 46 && ty - sclH / 2 <= getHeight())
                checkCollision(tx - sclW / 2, ty - sclH / 2, sclW, sclH);

            // Once the jump's top passes the bottom edge, the hint cycle restarts for the next
            // jump.
            if (ty - sclH / 2 >= getHeight()) {
                trickHintShown = false;
                // Endless mode recycles the same slot: variant, x position and trick are each
                // rerolled until they differ from the old value, and depth returns to 22 << 16
                // (1441792).
                if (game.gameCanvas.endlessMode) {
                    // endless mode: reuse the same jump with new random values
                    int minSpr  = 0;
                    int maxSpr  = 2;

                    int nowSpr  = obstacles[levelIndex][jumpIndex][0];
                    int prevSpr = obstacles[levelIndex][jumpIndex][0];
                    while (nowSpr == prevSpr)
                        nowSpr = Math.abs(random.nextInt()) % 3;

                    int minY  = 46;
                    int maxY  = 51;
                    int nowY  = obstacles[levelIndex][jumpIndex][1];
                    int prevY = obstacles[levelIndex][jumpIndex][1];
                    while (nowY == prevY)
                        nowY = minY + Math.abs(random.nextInt()) % (maxY - minY + 1);

                    int minTrk = 3;
                    int maxTrk = 10;
                    int nowT   = obstacles[levelIndex][jumpIndex][2];
                    int prevT  = obstacles[levelIndex][jumpIndex][2];
                    while (nowT == prevT)
                        nowT = minTrk + Math.abs(random.nextInt()) % (maxTrk - minTrk + 1);

                    obstacles[levelIndex][jumpIndex][0] = nowSpr;
                    obstacles[levelIndex][jumpIndex][1] = nowY;
                    obstacles[levelIndex][jumpIndex][2] = nowT;
                    obstacles[levelIndex][jumpIndex][3] = 0;
                    obstacles[levelIndex][jumpIndex][4] = 1441792;
                } else {
                    System.out.println(jumpIndex);
                    // In normal mode the jump is marked passed and the next slot becomes current.
                    obstacles[levelIndex][jumpIndex][3] = 1;
                    jumpIndex++;
                }
                showTrickHint = true;
                hintStartTime = now;
            }

            if (game.gameCanvas.endlessMode)
                return gameOverPending;
            return false;
        }
        return true;
    }

    // ── drawFixedObstacles — draws the two fixed pylons ───────────────────────
    private void drawFixedObstacles() {
        // Each level has a single pylon entry, drawn twice as a left and a right pylon; level 3's
        // sprite is -1, so it has none.
        int i = 0;
        int spr = fixedObstacles[levelIndex][i][0];
        if (spr == -1)
            return;

        int tx     = fixedObstacles[levelIndex][i][1];
        int txR    = fixedObstacles[levelIndex][i][2];
        // Depth below y 20, as for jumps. Dividing by 10 instead of 20 makes a pylon reach full
        // size at y 30.
        int sclAmt = XBikeStunts.subtractFixed(fixedObstacles[levelIndex][i][4], 1310720);

        // horizontal spread of the pylon pair grows as they approach
        int barOfs;
        // The pair spreads apart as it approaches, by 35/20 of the depth for sprite 28 and 44/20
        // for the others. Example: at y 30, sprite 28 spreads 17 pixels to each side.
        if (spr == 28)
            barOfs = XBikeStunts.multiplyFixed(
                XBikeStunts.divideFixed(2293760, 1310720), sclAmt) >> 16;
        else
            barOfs = XBikeStunts.multiplyFixed(
                XBikeStunts.divideFixed(2883584, 1310720), sclAmt) >> 16;

        int scY   = fixedObstacles[levelIndex][i][4] >> 16;
        int scW   = XBikeStunts.multiplyFixed(
            XBikeStunts.divideFixed(game.spriteWidth(spr) << 16, 655360), sclAmt) >> 16;
        int scH   = XBikeStunts.multiplyFixed(
            XBikeStunts.divideFixed(game.spriteHeight(spr) << 16, 655360), sclAmt) >> 16;
        if (scW <= 0) scW = 1;
        if (scH <= 0) scH = 1;
        if (scW > game.spriteWidth(spr))  scW = game.spriteWidth(spr);
        if (scH > game.spriteHeight(spr)) scH = game.spriteHeight(spr);

        // When the right pylon and its spread pass the screen width, the pylon goes back to its
        // start row and skips drawing for that frame, so pylons loop for the whole level.
        if ((txR >> 16) + barOfs > getWidth()) {
            fixedObstacles[levelIndex][i][4] = fixedObstacles[levelIndex][i][3];
            return;
        }

        // Same advance rule as the jumps, so pylons and jumps move in step and both stop during a
        // crash.
        if (trickState != 2) {
            if (fixedObstacles[levelIndex][i][4] >> 16 < 32)
                fixedObstacles[levelIndex][i][4] +=
                    XBikeStunts.divideFixed(animTimer << 16, 983040);
            else
                fixedObstacles[levelIndex][i][4] +=
                    XBikeStunts.divideFixed(animTimer << 16, 327680);
        }

        int barY = fixedObstacles[levelIndex][i][4] >> 16;
        // Pylons hang from barY by their bottom edge, while jumps are centred on their y.
        game.drawCachedSprite(directGraphics, spr, scW, scH, (tx>>16) - scW/2 - barOfs, barY - scH);
        game.drawCachedSprite(directGraphics, spr, scW, scH, (txR>>16) - scW/2 + barOfs, barY - scH);
    }

    // ── checkCollision — bounding boxes shrunk to 70% ─────────────────────────
    private void checkCollision(int rx, int ry, int rw, int rh) {
        // Multiplying by 45875/65536 (about 0.7) shrinks the rider box in both directions and the
        // obstacle box in height only, each around its centre. Example: a rider 20 pixels wide
        // gets a 14 pixel box inset 3 pixels.
        boolean hit       = true;
        boolean notBelow  = true;
        boolean notLeft   = true;
        boolean notRight  = true;

        int obW      = rw;
        int riderHitW = XBikeStunts.toInt(XBikeStunts.multiplyFixed(
            XBikeStunts.toFixed(riderWidth), 45875));
        int obHitH    = XBikeStunts.toInt(XBikeStunts.multiplyFixed(
            XBikeStunts.toFixed(rh), 45875));
        int riderHitH = XBikeStunts.toInt(XBikeStunts.multiplyFixed(
            XBikeStunts.toFixed(riderHeight), 45875));

        int riderOfsX = riderWidth  - riderHitW >> 1;
        int obOfsY    = rh          - obHitH    >> 1;
        int riderOfsY = riderHeight - riderHitH >> 1;

        int obLeft      = rx;
        int riderLeft   = bikeX + riderOfsX;
        int obRight     = obLeft + obW;
        int riderRight  = riderLeft + riderHitW;
        int obTop       = ry + obOfsY;
        int riderTop    = bikeY + riderOfsY;
        int obBottom    = obTop + obHitH;
        int riderBottom = riderTop + riderHitH;

        // Screen y grows downward, so an obstacle top below the rider bottom means the jump is
        // passing under an airborne rider; the side checks record whether it is also offset to the
        // left or right.
        if (obBottom < riderTop)
            hit = false;
        if (obTop > riderBottom) {
            hit = false;
            notBelow = false;
        }
        if (obRight < riderLeft) {
            hit = false;
            notLeft = false;
        }
        if (obLeft > riderRight) {
            hit = false;
            notRight = false;
        }

        // Overlap starts a crash through updateState and blocks this jump's payout. Passing
        // cleanly underneath arms overJump unless this jump already hit. Any other miss, above or
        // to one side, clears any pending success.
        if (hit) {
            collided       = true;
            trickSucceeded = false;
            jumpHit        = true;
        } else if (!notBelow && notRight && notLeft) {
            // jump is passing underneath the rider
            if (!jumpHit)
                overJump = true;
        } else {
            trickSucceeded = false;
        }
    }

    // ── scoreTrick — judges the trick over a jump and awards points ───────────
    private void scoreTrick() {
        // Works in two phases: while overJump is true it decides trickSucceeded, and once landing
        // or a crash clears overJump it pays 100 points, at most once per success.
        if (overJump) {
            // For a bunnyhop only a plain airborne jump counts, and any trick performed over it
            // sets bunnyhopFailed, which blocks success for the rest of that jump.
            if (expectedTrick == 3) {
                // bunnyhop: only a plain jump counts
                if (trickType == 0) {
                    if (trickState == 3 && !bunnyhopFailed)
                        trickSucceeded = true;
                } else {
                    trickSucceeded = false;
                    bunnyhopFailed = true;
                }
            } else if (trickType == expectedTrick) {
                trickSucceeded = true;
            }
            // A crash over the jump cancels the success whatever trick was shown.
            if (trickState == 2)
                trickSucceeded = false;
        } else if (trickSucceeded && !jumpHit) {
            trickSucceeded = false;
            levelScore += 100;
            jumpHit = false;
            lastJumpScored = true;
        }
    }

    // ── drawRider — renders the scrolling ground, mirrored on both halves ────
    private void drawRider(int spr) {
        // The road sprite stacks three frames, so one frame is a third of its height, and it is
        // drawn with its bottom on the y = 65 baseline.
        int h = game.spriteHeight(spr) / 3;

        if (trickState != 2) {
            // 3-frame cycle, faster at higher speed
            roadFrame = (int) (now - animBase) / (10 * (11 - animTimer)) % 3;
        }

        game.drawSpriteFrame(directGraphics, spr, true, roadFrame, 3, 0, 65 - h, 0);
        // 8192 is the DirectGraphics FLIP_HORIZONTAL value, and the second copy starts one sprite
        // width to the right.
        game.drawSpriteFrame(directGraphics, spr, true, roadFrame, 3, game.spriteWidth(spr), 65 - h, 8192);
    }

    // ── updateState — riding state machine: drives all trick animations ────────
    private void updateState() {
        // Input is processed before the collision check and the pose switch, so a key press takes
        // effect in the same frame.
        int vertOfs = 0;
        boolean trickDone = false;

        processInput();

        // A collision starts a crash only when the rider is not in plain riding (state 0);
        // otherwise the flag is just cleared.
        if (collided) {
            if (trickState != 0) {
                trickState     = 2;
                trickSucceeded = false;
                bunnyhopFailed = false;
                if (state != STATE_PAUSED)
                    game.vibrate(100, 300);
                resetTrick();
            }
            collided = false;
        }

        switch (trickState) {
            case 0: { // ── NORMAL RIDING ────────────────────────────────────
                trickFrame     = 0;
                landed         = false;
                int spriteH    = game.spriteHeight(16) >> 2;
                riderWidth     = game.spriteWidth(16);
                riderHeight    = spriteH;

                // slow down when idle
                if (now - lastSpeedSwitch > 1000L) {
                    if (animTimer > 2) {
                        lastSpeedSwitch = now;
                        animTimer--;
                    }
                    if (speedLevel > 1)
                        speedLevel--;
                }
                if (now - lastAnimTime > 100L) {
                    animFrame = (animFrame + 1) % 2;
                    lastAnimTime  = now;
                }
                // Plain riding uses frames 0 and 1 of the four-frame 16 sprite, which pedalling
                // shares through frames 2 and 3, with the bottom 2 pixels above the 65 baseline.
                game.drawSpriteFrame(directGraphics, 16, true, animFrame % 2, 4,
                    bikeX, 65 - spriteH - 2, 0);
                break;
            }

            case 1: { // ── PEDALLING (KEY_UP held) ──────────────────────────
                trickFrame     = 0;
                landed         = false;
                int spriteH    = game.spriteHeight(16) >> 2;
                riderWidth     = game.spriteWidth(16);
                riderHeight    = spriteH;

                // Speeds up by one step every 500 ms up to 10. Once capped, lastSpeedSwitch stops
                // refreshing and speedLevel climbs every frame up to 32.
                if (now - lastSpeedSwitch > 500L) {
                    if (animTimer < 10) {
                        lastSpeedSwitch = now;
                        animTimer++;
                    }
                    if (speedLevel < 32)
                        speedLevel++;
                }
                if (now - lastAnimTime > 200L) {
                    animFrame = (animFrame + 1) % 2;
                    lastAnimTime  = now;
                }
                game.drawSpriteFrame(directGraphics, 16, true, animFrame % 2 + 2, 4,
                    bikeX, 65 - spriteH - 2, 0);
                break;
            }

            case 2: { // ── CRASH SEQUENCE ───────────────────────────────────
                overJump       = false;
                trickSucceeded = false;
                if (speedLevel > 3)
                    speedLevel -= 3;
                if (now - lastSpeedSwitch > 250L && animTimer > 3) {
                    lastSpeedSwitch = now;
                    animTimer -= 3;
                }
                // Seven crash frames at 300 ms each: frames 0 to 3 come from sprite 14, centred
                // over the bike by vertOfs, and frames 4 to 6 from sprite 15.
                if (now - lastAnimTime > 300L) {
                    animFrame = (animFrame + 1) % 7;
                    lastAnimTime  = now;
                }
                vertOfs = game.spriteWidth(14) - game.spriteWidth(16) >> 1;
                if (animFrame < 4) {
                    int crashH = game.spriteHeight(14) >> 2;
                    game.drawSpriteFrame(directGraphics, 14, true, animFrame, 4,
                        bikeX - vertOfs,
                        65 - crashH - 2, 0);
                    break;
                }
                int fallH = game.spriteHeight(15) / 3;
                game.drawSpriteFrame(directGraphics, 15, true, animFrame - 4, 3,
                    bikeX,
                    65 - fallH - 2, 0);
                // The last frame ends the crash; in endless mode every crash schedules a game over
                // through the 3000 ms delay in run.
                if (animFrame == 6) {
                    // end of crash — back to riding
                    animFrame      = 0;
                    trickState     = 0;
                    collided       = false;
                    launchedAngle  = false;
                    if (game.gameCanvas.endlessMode) {
                        gameOverPending = true;
                        lastCrashTime   = System.currentTimeMillis();
                    }
                }
                break;
            }

            case 3: { // ── AIRBORNE: launch → apex → land → recover ──────────
                // Launch and landing run trickFrame through the four frames of sprite 12. Only at
                // frame 3 does the arc apply: jumpArc steps by 3 each frame from 0, and landing
                // happens once it reaches 63, after 21 steps.
                int rideH = game.spriteHeight(12) >> 2;
                riderWidth  = game.spriteWidth(12);
                riderHeight = rideH;
                int spriteH = rideH;

                if (now - lastAnimTime > 100L) {
                    lastAnimTime = now;
                    if (landed) {
                        // After landing, the pose counts back down every 100 ms, and at zero the
                        // jump ends; clearing overJump here lets scoreTrick pay out on the next
                        // frame.
                        if (trickFrame > 0) {
                            trickFrame--;
                        } else {
                            // animation complete — return to normal ride
                            trickState     = 0;
                            trickFrame     = 0;
                            landed         = false;
                            overJump       = false;
                            bunnyhopFailed = false;
                        }
                    } else if (trickFrame < 3) {
                        trickFrame++;
                        if (trickFrame == 3)
                            lastMoveTime = now;
                    }
                }

                if (trickFrame == 3) {
                    // airborne: height follows a sine arc
                    spriteH += XBikeStunts.toInt(XBikeStunts.multiplyFixed(
                        1703936,
                        game.sinTable[0][jumpArc] << 9));
                    if (jumpArc < 63) {
                        jumpArc += 3;
                    } else {
                        // Landing while a trick is still set ends in a crash instead of a clean
                        // landing.
                        landed = true;
                        // landing in the middle of a trick is a crash
                        if (trickType != 0) {
                            trickState     = 2;
                            trickType      = 0;
                            bunnyhopFailed = false;
                            trickSucceeded = false;
                            game.vibrate(100, 300);
                            resetTrick();
                        }
                    }
                    showLandingHUD = false;
                    // bikeY follows the arc so that checkCollision sees the rider's real height.
                    bikeY = 65 - spriteH - 2;

                    int frameH;
                    int txtX;
                    // Each trick ping-pongs landingStep up and back down at its own interval, and
                    // reaching step 0 again sets trickDone. The two-frame sprites 21 and 22 count
                    // to 3, and landingStep >> 1 maps steps 0 to 3 to frames 0, 0, 1, 1.
                    switch (trickType) {
                        case 4: { // NO FOOT CAN-CAN
                            if (now - lastMoveTime > 100L) {
                                lastMoveTime = now;
                                if (landingStepReverse) {
                                    if (landingStep > 0) landingStep--;
                                    else trickDone = true;
                                } else if (landingStep < 2) {
                                    landingStep++;
                                } else {
                                    landingStepReverse = true;
                                }
                            }
                            frameH = game.spriteHeight(18) / 3;
                            txtX = game.spriteWidth(18) - game.spriteWidth(12) >> 1;
                            game.drawSpriteFrame(directGraphics, 18, true, landingStep, 3,
                                bikeX - txtX, 65 - spriteH - 2, 0);
                            break;
                        }
                        case 5: { // NO FOOT NO HAND
                            if (now - lastMoveTime > 100L) {
                                lastMoveTime = now;
                                if (landingStepReverse) {
                                    if (landingStep > 0) landingStep--;
                                    else trickDone = true;
                                } else if (landingStep < 2) {
                                    landingStep++;
                                } else {
                                    landingStepReverse = true;
                                }
                            }
                            frameH = game.spriteHeight(19) / 3;
                            txtX = game.spriteWidth(19) - game.spriteWidth(12) >> 1;
                            game.drawSpriteFrame(directGraphics, 19, true, landingStep, 3,
                                bikeX - txtX, 65 - spriteH - 2, 0);
                            break;
                        }
                        case 6: { // CAN-CAN
                            if (now - lastMoveTime > 100L) {
                                lastMoveTime = now;
                                if (landingStepReverse) {
                                    if (landingStep > 0) landingStep--;
                                    else trickDone = true;
                                } else if (landingStep < 2) {
                                    landingStep++;
                                } else {
                                    landingStepReverse = true;
                                }
                            }
                            frameH = game.spriteHeight(13) / 3;
                            txtX = game.spriteWidth(13) - game.spriteWidth(12) >> 1;
                            game.drawSpriteFrame(directGraphics, 13, true, landingStep, 3,
                                bikeX - txtX, 65 - spriteH - 2, 0);
                            break;
                        }
                        // Steps every 80 ms; the sprite has two frames, so this leg counts to 3
                        // instead of 2.
                        case 7: { // TABLETOP
                            if (now - lastMoveTime > 80L) {
                                lastMoveTime = now;
                                if (landingStepReverse) {
                                    if (landingStep > 0) landingStep--;
                                    else trickDone = true;
                                } else if (landingStep < 3) {
                                    landingStep++;
                                } else {
                                    landingStepReverse = true;
                                }
                            }
                            frameH = game.spriteHeight(21) >> 1;
                            txtX = game.spriteWidth(21) - game.spriteWidth(12) >> 1;
                            game.drawSpriteFrame(directGraphics, 21, true, landingStep >> 1, 2,
                                bikeX - txtX, 65 - spriteH - 2, 0);
                            break;
                        }
                        case 8: { // NO HAND
                            if (now - lastMoveTime > 100L) {
                                lastMoveTime = now;
                                if (landingStepReverse) {
                                    if (landingStep > 0) landingStep--;
                                    else trickDone = true;
                                } else if (landingStep < 2) {
                                    landingStep++;
                                } else {
                                    landingStepReverse = true;
                                }
                            }
                            frameH = game.spriteHeight(20) / 3;
                            txtX = game.spriteWidth(20) - game.spriteWidth(12) >> 1;
                            game.drawSpriteFrame(directGraphics, 20, true, landingStep, 3,
                                bikeX - txtX, 65 - spriteH - 2, 0);
                            break;
                        }
                        case 9: { // NO FOOT
                            if (now - lastMoveTime > 80L) {
                                lastMoveTime = now;
                                if (landingStepReverse) {
                                    if (landingStep > 0) landingStep--;
                                    else trickDone = true;
                                } else if (landingStep < 2) {
                                    landingStep++;
                                } else {
                                    landingStepReverse = true;
                                }
                            }
                            frameH = game.spriteHeight(17) / 3;
                            txtX = game.spriteWidth(17) - game.spriteWidth(12) >> 1;
                            game.drawSpriteFrame(directGraphics, 17, true, landingStep, 3,
                                bikeX - txtX, 65 - spriteH - 2, 0);
                            break;
                        }
                        // Steps every 50 ms, the fastest of the tricks, and uses the same
                        // two-frame mapping as TABLETOP.
                        case 10: { // TOBOGGAN
                            if (now - lastMoveTime > 50L) {
                                lastMoveTime = now;
                                if (landingStepReverse) {
                                    if (landingStep > 0) landingStep--;
                                    else trickDone = true;
                                } else if (landingStep < 3) {
                                    landingStep++;
                                } else {
                                    landingStepReverse = true;
                                }
                            }
                            frameH = game.spriteHeight(22) >> 1;
                            txtX = game.spriteWidth(22) - game.spriteWidth(12) >> 1;
                            game.drawSpriteFrame(directGraphics, 22, true, landingStep >> 1, 2,
                                bikeX - txtX, 65 - spriteH - 2, 0);
                            break;
                        }
                        // No trick, or an unknown one, falls back to the plain jump pose.
                        default:
                            showLandingHUD = true;
                            trickType      = 0;
                            break;
                    }
                } else {
                    // Resets the arc during launch and landing so that the next arc starts from
                    // the ground.
                    jumpArc = 0;
                }

                if (showLandingHUD) {
                    int frontH = game.spriteHeight(12) >> 2;
                    // Draws the plain jump pose at the current trickFrame height whenever no trick
                    // animation is showing.
                    game.drawSpriteFrame(directGraphics, 12, true, trickFrame, 4,
                        bikeX,
                        65 - spriteH - 2, 0);
                }

                // trick animation played back to its first step
                if (trickDone) {
                    // A finished trick returns to the plain pose and clears trickType, so the
                    // landing is clean. Over a bunnyhop it also cancels success and overJump, so
                    // nothing is paid.
                    showLandingHUD = true;
                    if (expectedTrick == 3 && trickType != 0) {
                        trickSucceeded = false;
                        overJump       = false;
                    }
                    trickType = 0;
                }
                break;
            }

            default:
                break;
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // processInput — decode the key history ring buffer into trick commands.
    // The last one to four keys are packed one byte each, newest in the low byte.
    // ────────────────────────────────────────────────────────────────────────

    private void processInput() {
        // Packing example: history [2,1,-,-] with inputHead 1 gives lastOne 1 and lastTwo 1 | 2 <<
        // 8 = 513. The case constants below are the trickSequences entries packed the same way.
        boolean comboMatched = false;
        boolean parsed = true;
        int lastOne   = 0;
        int lastTwo   = 0;
        int lastThree = 0;
        int lastFour  = 0;

        // At speedLevel 1 no history is decoded, so no jump or trick can start from standstill.
        if (speedLevel != 1) {
            switch (inputHead) {
                case 0:
                    lastFour = (buttonHistory[0] & 0xFF)
                       | ((buttonHistory[3] & 0xFF) << 8)
                       | ((buttonHistory[2] & 0xFF) << 16)
                       | ((buttonHistory[1] & 0xFF) << 24);
                    lastThree = (buttonHistory[0] & 0xFF)
                       | ((buttonHistory[3] & 0xFF) << 8)
                       | ((buttonHistory[2] & 0xFF) << 16);
                    lastTwo = (buttonHistory[0] & 0xFF)
                       | ((buttonHistory[3] & 0xFF) << 8);
                    lastOne = (buttonHistory[0] & 0xFF);
                    break;
                case 1:
                    lastFour = (buttonHistory[1] & 0xFF)
                       | ((buttonHistory[0] & 0xFF) << 8)
                       | ((buttonHistory[3] & 0xFF) << 16)
                       | ((buttonHistory[2] & 0xFF) << 24);
                    lastThree = (buttonHistory[1] & 0xFF)
                       | ((buttonHistory[0] & 0xFF) << 8)
                       | ((buttonHistory[3] & 0xFF) << 16);
                    lastTwo = (buttonHistory[1] & 0xFF)
                       | ((buttonHistory[0] & 0xFF) << 8);
                    lastOne = (buttonHistory[1] & 0xFF);
                    break;
                case 2:
                    lastFour = (buttonHistory[2] & 0xFF)
                       | ((buttonHistory[1] & 0xFF) << 8)
                       | ((buttonHistory[0] & 0xFF) << 16)
                       | ((buttonHistory[3] & 0xFF) << 24);
                    lastThree = (buttonHistory[2] & 0xFF)
                       | ((buttonHistory[1] & 0xFF) << 8)
                       | ((buttonHistory[0] & 0xFF) << 16);
                    lastTwo = (buttonHistory[2] & 0xFF)
                       | ((buttonHistory[1] & 0xFF) << 8);
                    lastOne = (buttonHistory[2] & 0xFF);
                    break;
                case 3:
                    lastFour = (buttonHistory[3] & 0xFF)
                       | ((buttonHistory[2] & 0xFF) << 8)
                       | ((buttonHistory[1] & 0xFF) << 16)
                       | ((buttonHistory[0] & 0xFF) << 24);
                    lastThree = (buttonHistory[3] & 0xFF)
                       | ((buttonHistory[2] & 0xFF) << 8)
                       | ((buttonHistory[1] & 0xFF) << 16);
                    lastTwo = (buttonHistory[3] & 0xFF)
                       | ((buttonHistory[2] & 0xFF) << 8);
                    lastOne = (buttonHistory[3] & 0xFF);
                    break;
                default:
                    break;
            }
        } else {
            parsed = false;
        }

        // ── accelerate while KEY_UP is held ───────────────────────────────
        if (trickState == 0 || trickState == 1) {
            if (keyStates[KEY_UP] != 0) {
                if (now - keyPressTime > 500L && !collided) {
                    trickState = 1;
                    trickType  = 0;
                }
            } else if (now - keyReleaseTime > 1500L) {
                trickState = 0;
                trickType  = 0;
            }
        }

        if (keyStates[KEY_DOWN] != 0)
            inputLock = true;

        if (parsed) {
            // KEY_DOWN as the last key starts a jump
            switch (lastOne) {
                case 2:
                    keyReleaseTime = now;
                    if (trickFrame == 0 && !landed) {
                        trickState         = 3;
                        trickType          = 0;
                        animFrame          = 0;
                        landed             = false;
                        trickFrame         = 0;
                        showLandingHUD     = true;
                        landingStep        = 0;
                        landingStepReverse = false;
                    }
                    break;
                default:
                    break;
            }

            // The four-key combos are checked first because their first keys are shorter combos; a
            // match there skips the shorter checks.
            switch (lastFour) {
                case 33620996:
                    keyReleaseTime = now;
                    trickType = 4;
                    comboMatched = true;
                    break;
                case 33752065:
                    keyReleaseTime = now;
                    trickType = 5;
                    comboMatched = true;
                    break;
                default: {
                    int noMatch = 0;
                    break;
                }
            }

            if (!comboMatched) {
                switch (lastThree) {
                    // NO FOOT is a prefix of the NO FOOT NO HAND combo, so it is queued as pending
                    // rather than set.
                    case 131844:
                        keyReleaseTime   = now;
                        pendingTrick     = true;
                        pendingTrickType = 9;
                        pendingTrickTime = now;
                        break;
                    case 132097:
                        keyReleaseTime = now;
                        trickType = 7;
                        comboMatched = true;
                        break;
                    case 132099:
                        keyReleaseTime = now;
                        trickType = 8;
                        comboMatched = true;
                        break;
                    case 132100:
                        keyReleaseTime = now;
                        trickType = 6;
                        comboMatched = true;
                        break;
                    default: {
                        int noMatch = 0;
                        break;
                    }
                }

                switch (lastTwo) {
                    // TOBOGGAN (DOWN then UP) is a prefix of the NO FOOT CAN-CAN combo, so it is
                    // also queued.
                    case 513:
                        keyReleaseTime   = now;
                        pendingTrick     = true;
                        pendingTrickType = 10;
                        pendingTrickTime = now;
                        break;
                    default:
                        break;
                }
            }
        }

        if (comboMatched) {
            // A recognised combo clears the history and lifts the lock so the same keys do not
            // match again on the next frame.
            inputLock = false;
            for (int j = 0; j < buttonHistory.length; j++)
                buttonHistory[j] = -1;
        }

        // steer the bike while on the ground
        if (trickState == 1 || trickState == 0) {
            if (keyStates[KEY_RIGHT] != 0) {
                if (bikeX < 72)
                    bikeX++;
            } else if (keyStates[KEY_LEFT] != 0 && bikeX > 0) {
                bikeX--;
            }
        }
    }

    // ── generateJumps — procedurally randomize obstacle placement ─────────────
    private void generateJumps() {
        // Fills every level's jumps in one pass. Each field is rerolled until it differs from the
        // previous jump's value, and the previous values carry over from one level to the next, so
        // no two consecutive jumps share a variant, x position or trick.
        int spr       = 0;
        int posX      = 0;
        int trk       = 0;
        int prevSpr   = 0;
        int prevX     = 0;
        int prevTrk   = 0;

        for (int lvl = 0; lvl < obstacles.length; lvl++) {
            for (int j = 0; j < obstacles[lvl].length; j++) {
                int minSpr = 0;
                int maxSpr = 2;

                // ── sprite variant 0..2, never the same twice in a row ─────
                while (spr == prevSpr)
                    spr = Math.abs(random.nextInt()) % 3;
                prevSpr = spr;

                // ── horizontal position 46..51 ─────────────────────────────
                int minX = 46;
                int maxX = 51;
                while (posX == prevX)
                    posX = minX + Math.abs(random.nextInt()) % (maxX - minX + 1);
                prevX = posX;

                // ── trick type 3..10 ───────────────────────────────────────
                int minT = 3;
                int maxT = 10;
                while (trk == prevTrk)
                    trk = minT + Math.abs(random.nextInt()) % (maxT - minT + 1);
                prevTrk = trk;

                obstacles[lvl][j][0] = spr;
                obstacles[lvl][j][1] = posX;
                obstacles[lvl][j][2] = trk;
                obstacles[lvl][j][3] = 0;
                // Every jump starts at depth 22 << 16 (1441792), the same start row as the pylons.
                obstacles[lvl][j][4] = 1441792;
            }
        }
    }

    // ── initFixedObstacles — pylon starting data, never randomized ────────────
    private void initFixedObstacles() {
        // Fixed per-level pylon data, one value per level. Levels 1 and 5 start both pylons at x
        // 48 and rely on the spread to separate them, and level 3's -1 means no pylons.
        int[] spriteValues = { 28, 26, -1, 27, 28, 26 };

        int[] leftX  = { 48, 40, 40, 40, 48, 40 };
        int[] rightX = { 48, 55, 55, 55, 48, 55 };
        int[] startY = { 22, 22, 22, 22, 22, 22 };

        for (int lvl = 0; lvl < fixedObstacles.length; lvl++) {
            fixedObstacles[lvl][0][0] = spriteValues[lvl];
            fixedObstacles[lvl][0][1] = leftX[lvl]  << 16;
            fixedObstacles[lvl][0][2] = rightX[lvl] << 16;
            fixedObstacles[lvl][0][3] = startY[lvl] << 16;
            fixedObstacles[lvl][0][4] = startY[lvl] << 16;
        }
    }
}
