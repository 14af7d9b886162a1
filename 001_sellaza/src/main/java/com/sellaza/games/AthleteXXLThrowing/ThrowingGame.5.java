package com.sellaza.games.AthleteXXLThrowing;

import com.sellaza.common.BaseCanvas;
import com.sellaza.common.FixedMath;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Canvas for the throwing event: main menu input, the run-up driven by alternating left and right
 * presses, the held release that sets the throw distance, and the scrolling track view.
 */
public class ThrowingGame extends BaseCanvas implements Runnable {
    private int menuIndex2;
    /**
     * Each row holds a spacing in pixels followed by frame indices; renderGame reads only row 1,
     * drawing one frame every 350 pixels.
     */
    private int[][] choiceTables = {
        {200, 0, 1, 2, 3},
        {350, 0, 1, 2, 3, 0},
        {110, 0, 1, 2, 3},
        {200, 0, 1, 2, 3}
    };
    private Random random;
    private boolean paused2;
    private int gameState;
    private boolean[] flags;
    public boolean enabled;
    private long startTime2;
    private int dragFactor;
    public int panelX;
    public int panelY;
    private int animFrame2;
    private int attempt2;
    private boolean active;
    private int roundIndex;
    private boolean exitRequested2;
    private int nextScreen;
    private String[] mainMenuItems = {"PRACTICE", "TOURNAMENT", "MULTIPLAYER", "OPTIONS", "HELP", "HIGHSCORES", "EXIT"};
    private String[] retryMenuItems = {"TRY AGAIN", "PRACTICE MENU", "HELP", "MAIN MENU"};
    private String[] pauseMenuItems = {"RESUME", "PRACTICE MENU", "HELP", "MAIN MENU"};
    private int[] mainMenuPositions;
    private int attemptsLeft;
    private int attemptsPerRound = 10;
    private int lastScore;
    private int headerOffset;
    private TileSprite athlete;
    private TileSprite[] athletes;
    private long elapsedTime2;
    private int scrollOffset;
    private static String[] hintTexts;
    private int menuStateSaved;
    private boolean pendingStart;
    private int attempts;
    private int scrollPos;
    private int scrollAccum;
    private int flightAngle;
    private int stepSize;
    private int acceleration;
    private int launchAngle;
    private int targetDistance;
    private int selectedDiscipline;
    int cameraY;
    /**
     * Pairs of x and y offsets for markers drawn past finishX + 125, relative to the athlete's
     * distance.
     */
    private static final int[][] markerOffsets = {
        {517, -51},
        {807, -58},
        {1105, -64},
        {1397, -70},
        {1669, -76},
        {1967, -83},
        {2261, -89},
        {2546, -96},
        {2840, -103}
    };
    private int[][] obstacleLayout;
    private int throwPhase;
    private int attemptCount;
    private long totalHoldTime;
    private long lastHoldDuration;
    private long aimTimer;
    private int phase;
    private long meterValue;
    private int meterWidth;
    private long holdTimer;
    private int anchorX;
    private int menuRowCount;
    private int powerLevel;
    private int animFrame3;
    private int forceRemainder;
    long attemptStartTime;
    private int dialogPhase;
    public int finishX;
    public int readyX;
    public int bronzeThreshold;
    public long elapsed;
    public long angleOffset;
    /**
     * Indexed by pose 0 to 10; column 1 lifts the athlete sprite, so the table needs at least 11
     * rows.
     */
    private static final int[][] angleTable2 = {
        {23, 1},
        {32, 3},
        {47, -3},
        {72, 0},
        {84, 1},
        {101, 1},
        {121, 1},
        {127, 1},
        {131, 6},
        {148, 1},
        {148, 1}
    };
    /**
     * Consecutive entries bound the sprite frame range for pow and pow + 1, so pow must stay
     * within 0 to 6.
     */
    private static final int[] breakpoints = {
        0, 41, 68, 82, 84, 98, 125, 166
    };
    private int attemptCount2;
    // attemptCount2 in 16.16 fixed point
    private int distanceFixed;
    private boolean canSkip;
    int cameraX;
    int offsetY;
    private int lastThrowPhase;
    private int aimAngle;
    private int throwStrength;
    private int fadeLevel;
    private boolean finished;
    private int bestRank;
    private int holdLimit;
    private final int baseValue;
    int savedAimOffset;
    int animFrame;
    int resultIndex;
    private int menuIndex;
    private int[] order2;
    private int counter;

    private void handleMenuInput(int key) {
        // Input is ignored until the first item sits at its centred x, for example (176 - 8 * 8)
        // >> 1 = 56 on a 176 pixel screen, because the shift binds after the subtraction.
        if (!active || mainMenuPositions[0] != (getWidth() - (mainMenuItems[0].length() << 3) >> 1)) return;

        if (isUpPressed(key)) {
            menuIndex2--;
            // On is3660 the item at index 3 is skipped in both directions.
            if (is3660 && menuIndex2 == 3) menuIndex2--;
            // Wraps over the seven entries of mainMenuItems.
            if (menuIndex2 < 0) menuIndex2 = 6;
        } else if (isDownPressed(key)) {
            menuIndex2++;
            if (is3660 && menuIndex2 == 3) menuIndex2++;
            if (menuIndex2 > 6) menuIndex2 = 0;
        } else if (isFirePressed(key)) {
            selectMenuItem();
        }
    }

    private void selectMenuItem() {
        exitRequested2 = true;
        animFrame2 = 0;
        active = false;
        switch (menuIndex2) {
            case 0:
                selectedDiscipline = 0;
                nextScreen = 4;
                phase = 1;
                cameraX = 0;
                aimAngle = 64;
                resetTiming();
                break;
            case 1:
                nextScreen = 12;
                break;
            case 2:
                defaultFps = 6;
                athlete = athletes[0];
                athlete.setFrameIndex(5);
                athlete.setOffsets(eventParams[order2[0]]);
                nextScreen = 15;
                menuIndex = 0;
                break;
            case 3:
                attemptsLeft = 2;
                nextScreen = 25;
                break;
            case 4:
                attempts = 1000;
                dialogPhase = gameState;
                scrollOffset = 0;
                nextScreen = 3;
                break;
            case 5:
                nextScreen = 26;
                break;
            case 6:
                exitRequested2 = true;
                nextScreen = 6;
                break;
            default:
                break;
        }
    }

    private void resetTiming() {
        throwPhase = 1;
        attemptCount = 1;
        totalHoldTime = 0;
        lastHoldDuration = 0;
        aimTimer = System.currentTimeMillis();
    }

    private void handleKeyInput(int key) {
        // Key 0 is checked first, so it works even while finished or pendingStart.
        if (isKey0Pressed(key)) {
            attemptStartTime = System.currentTimeMillis();
            dialogPhase = gameState;
            attempt2 = 0;
            animFrame2 = 0;
            active = false;
            menuIndex2 = 0;
            menuStateSaved = 7;
            nextScreen = 8;
            startTime2 = System.currentTimeMillis();
            return;
        }
        if (finished || pendingStart) {
            return;
        }
        if (phase == 5 && canSkip) {
            // Once 1500 ms have passed after the foul or finish, only fire leaves the screen;
            // other keys are swallowed.
            if (System.currentTimeMillis() - elapsedTime2 > 1500) {
                if (!isFirePressed(key)) {
                    return;
                }
                nextScreen = dialogPhase;
            }
        }
        if (selectedDiscipline == 0) {
            handleStartKey(key);
            return;
        }
        if (selectedDiscipline == 2) {
            handleKeyEvent(key);
        } else if (selectedDiscipline == 3) {
            handleKeyUp(key);
        } else {
            handleThrowInput2(key);
            return;
        }
    }

    /**
     * Runs while finished is set and feeds the run-up without key presses, one step per call with
     * a fixed 210 ms gap.
     */
    private void updateTiming() {

        if (throwPhase == 3) {
            aimAngle = +62;
            phase = 1;
            throwPhase = 1;
        }
        if (phase == 1 || phase == 2) {
            if (bestRank < attemptCount2) {
                handleThrowInput2(53);
            }
            switch (throwPhase) {
                case 1:
                    throwPhase = 2;
                    attemptCount++;
                    aimTimer = System.currentTimeMillis();
                    break;

                case 2:
                    throwPhase = 1;
                    attemptCount++;
                    lastHoldDuration = 210;
                    if (aimAngle > angleOffset) {
                        // nextInt() may be negative, so % 3 gives -2 to 2 and the change ranges
                        // from -3 to 1.
                        aimAngle += -1 + random.nextInt() % 3;
                    } else {
                        aimAngle -= -1 + random.nextInt() % 3;
                    }
                    totalHoldTime += lastHoldDuration;
                    break;

                default:
                    break;
            }
        } else if (phase == 3) {
            if ((System.currentTimeMillis() - holdTimer) > holdLimit) {
                handleFireKey(53);
            }
        }
    }

    private void renderGame(Graphics graphics) {
        // Resets the run state once and skips drawing for this frame.
        if (pendingStart && !finished) {
            prepareRetry();
            setupTargetLevel(lastScore);
            distanceFixed = attemptCount2 = 0;
            aimAngle = 62;
            phase = 1;
            throwPhase = 1;
            finished = true;
            powerLevel = 0;
            pendingStart = false;
            elapsedTime2 = 0;
            return;
        }
        if (finished) {
            updateTiming();
        }
        if (phase == 3) {
            if ((System.currentTimeMillis() - holdTimer) > 2000) {
                handleFireKey(53);
            }
        }
        int frame = animFrame;
        if (phase != 0 && phase != 5) {
            if (phase == 4) {
                if (targetDistance > attemptCount2) {
                    // distanceFixed is 16.16 fixed point; after release the flight advances
                    // stepSize per frame until targetDistance is reached.
                    distanceFixed += FixedMath.multiply(stepSize << 16, dragFactor);
                }
            } else if (phase == 3) {
                distanceFixed += FixedMath.multiply(6 << 16, dragFactor);
            } else {
                // Lower aimAngle runs faster: 62 gives 18 - 15 = 3 units per frame and 22 gives 18
                // - 5 = 13.
                distanceFixed += FixedMath.multiply((18 - (aimAngle >> 2)) << 16, dragFactor);
            }
            attemptCount2 = distanceFixed >> 16;
        }

        // Scroll positions of the background layers
        int basePos = FixedMath.toInt(FixedMath.multiply(attemptCount2 >> 2 << 16, 196608));
        scrollPos = basePos;
        scrollAccum += FixedMath.multiply(FixedMath.multiply(attemptCount2 >> 2 << 16, 196608), dragFactor);
        scrollPos = FixedMath.multiply(basePos, dragFactor);

        // Far layers move at a quarter and a half of the speed for parallax; the modulo keeps each
        // offset inside one tile width.
        int tile1 = (scrollPos >> 2) % getImageWidth(18);
        int tile2 = (scrollPos >> 2) % getImageWidth(8);
        int tile3 = (scrollPos >> 1) % getImageWidth(15);
        int tile4 = scrollPos % getImageWidth(14);
        int tile5 = basePos % getImageWidth(7);
        drawRepeatingImage(16, 0, 0);
        int layerY = -74 + cameraY;
        drawRepeatingImage(18, tile1, layerY);
        layerY += getImageHeight(18);
        drawRepeatingImage(8, tile2, layerY);
        layerY += getImageHeight(8) - 3;
        int shift = cameraY >> 4;
        // The ground layer follows the camera by at most 3 pixels.
        layerY += shift > 3 ? 3 : shift;
        drawRepeatingImage(15, tile3, layerY);
        drawRepeatingImage(14, tile4, layerY + getImageHeight(15));

        for (int i = 0, last = choiceTables[1].length - 1; i < last; i++) {
            drawImageClippedRestore(17, choiceTables[1][1 + i], 90, 17, 40 + i * choiceTables[1][0] - scrollPos, 67 + cameraY);
        }

        if (attemptCount2 < finishX) {
            drawRepeatingImage(7, tile5, 129 + cameraY);
            drawImageFrame(14, 93 + (finishX - attemptCount2), 130 + cameraY, 0, 30, 176, 127);
        }

        // Screen x is 93 plus the distance to the marker, so the line appears within 100 units; d
        // flips the slant when the athlete passes it.
        if (attemptCount2 > bronzeThreshold - 100) {
            graphics.setColor(0xffffff);
            graphics.setStrokeStyle(0x1);
            int d = bronzeThreshold - attemptCount2 > 0 ? 3 : -3;

            graphics.drawLine(-d + 94 + (bronzeThreshold - attemptCount2), 132 + cameraY, +d + 92 + (bronzeThreshold - attemptCount2), +187 + cameraY);
            graphics.drawLine(-d + 93 + (bronzeThreshold - attemptCount2), 132 + cameraY, +d + 91 + (bronzeThreshold - attemptCount2), +187 + cameraY);
            graphics.setStrokeStyle(0x0);
        }
        if (attemptCount2 > readyX - 100) {
            graphics.setStrokeStyle(0x1);
            graphics.setColor(0xffffff);
            int d = readyX - attemptCount2 > 0 ? 3 : -3;
            graphics.drawLine(-d + 93 + (readyX - attemptCount2), 132 + cameraY, +d + 91 + (readyX - attemptCount2), +187 + cameraY);
            graphics.drawLine(-d + 94 + (readyX - attemptCount2), 132 + cameraY, +d + 92 + (readyX - attemptCount2), +187 + cameraY);
            graphics.setStrokeStyle(0x0);
        }
        if (attemptCount2 > finishX - 100) {
            if (scrollPos > 250) {
                for (int i = 0; i < 9; i++) {
                    int idx;
                    if (i < 4) {
                        idx = 10;
                    } else {
                        idx = 23;
                    }
                    drawImageFrame(idx, finishX + 125 + obstacleLayout[i][0] - attemptCount2, 149 + obstacleLayout[i][2] + obstacleLayout[i][1] + cameraY, 0, obstacleLayout[i][2], 217, obstacleLayout[i][3]);
                }
            }
            graphics.setColor(0xffffff);

            graphics.drawLine(93 + (finishX - attemptCount2), 130 + cameraY, 93 + (finishX - attemptCount2), +187 + cameraY);

            graphics.drawLine(94 + (finishX - attemptCount2), 130 + cameraY, 94 + (finishX - attemptCount2) + 3123, +60 + cameraY);
            graphics.drawLine(94 + (finishX - attemptCount2), 129 + cameraY, 94 + (finishX - attemptCount2) + 3123, +60 + cameraY);

            graphics.drawLine(94 + (finishX - attemptCount2), 185 + cameraY, 94 + (finishX - attemptCount2) + 720, 185 + cameraY + 44);
            graphics.drawLine(94 + (finishX - attemptCount2), 186 + cameraY, 94 + (finishX - attemptCount2) + 720, 186 + cameraY + 44);
            graphics.drawLine(94 + (finishX - attemptCount2), 187 + cameraY, 94 + (finishX - attemptCount2) + 720, 187 + cameraY + 44);

            if (scrollPos > 350) {
                for (int i = 0; i < 9; i++) {
                    drawImageClippedRestore(20, i, 24, 17, finishX + 125 + markerOffsets[i][0] - attemptCount2, 149 + markerOffsets[i][1] + cameraY);
                }
            }
        }
        saveClip();
        int relY = panelY + 92;
        int relX = panelX + 50;

        // Cycles through 16 run frames, one frame every 9 distance units.
        int runFrame = (attemptCount2 / 9) & 0xF;
        if (attemptCount2 > finishX - 10) {
            if (phase != 4) {
                // elapsedTime2 == 0 makes this fire only once per attempt.
                if (elapsedTime2 == 0) {
                    phase = 5;
                    elapsedTime2 = System.currentTimeMillis();
                }
            }
        }
        if (phase == 1 || phase == 2 || phase == 0) {
            defaultFps = 9;
            athlete.setFrameIndex(runFrame);
            athlete.drawFrame(relX, relY + cameraY, true);
            // Past readyX the fire key may start the release hold.
            if ((phase == 1) && (attemptCount2 > readyX)) {
                phase = 2;
            }
        } else if (phase == 3 || phase == 5) {
            int pose;
            if (phase == 5) {
                if (attemptCount2 > finishX - 50) {
                    drawRepeatingImage(7, tile5, 129 + cameraY);
                    drawImageFrame(14, 93 + (finishX - attemptCount2), 130 + cameraY, 0, 30, 176, 86);
                    drawImageFrame(14, 93 + (finishX - attemptCount2) + 88, 130 + cameraY, 0, 30, 176, 86);
                    graphics.drawLine(93 + (finishX - attemptCount2), 130 + cameraY, 93 + (finishX - attemptCount2), +187 + cameraY);
                    if (attemptCount2 < finishX + 10) {
                        attemptCount2 += 2;
                    }
                }
                if ((System.currentTimeMillis() - elapsedTime2) < 250) {
                    relX += 30;
                    relY += 10;
                    pose = 9;
                } else {
                    relX += 35;
                    relY += 10;
                    pose = 10;
                }
            } else {
                // Pose follows hold time and is clamped to 0 to 7; phase 5 uses poses 9 and 10.
                pose = scaleValue((int) (System.currentTimeMillis() - holdTimer), 7, 1000);
                if (pose > 7) {
                    pose = 7;
                }
                if (pose < 0) {
                    pose = 0;
                }
            }
            defaultFps = 8;
            athletes[4].setFrameIndex(pose);

            relX -= 13;
            relY -= angleTable2[pose][1] + 20;
            if (pose < 6) {
                drawImage(28, relX + 36, +151);
            } else {
                if (pose > 8) {
                    drawImage(28, relX + 6, +156);
                } else {
                    drawImage(28, relX + 25, +151);
                }
            }
            athletes[4].drawFrame(relX, relY + cameraY, false);
            if (holdTimer != 0) {
                long end = elapsedTime2 > 0 ? elapsedTime2 : System.currentTimeMillis();
                animFrame = frame = (int) (end - holdTimer) >> 4;
                // 62 * 16 = 992, so holding about 1008 ms releases the throw automatically.
                if (frame > 62) {
                    releaseThrow();
                }
            }
        } else {
            if ((attemptCount2 - powerLevel) >> 4 > 4) {
                int farFrame = 4;
            }
            int flightFrame = 8;
            defaultFps = 8;
            athletes[4].setFrameIndex(flightFrame);
            athletes[4].drawFrame(relX - (attemptCount2 - anchorX), (relY + cameraY) - 10, false);
        }

        restoreClip();

        updateAim();
        if (phase == 4) {
            int angle = 10;
            if (targetDistance > 0) {
                // This equals (targetDistance - distance) * 170 spread over the flight, so angle
                // runs from 10 to 180. With release at 500, target 800 and distance 650, remaining
                // = 150 * 170 / 300 = 85 and angle = 95.
                long remaining = (targetDistance - powerLevel - (attemptCount2 - powerLevel)) * 170;
                if (remaining < 0) {
                    remaining = 10;
                }
                angle = 180 - (int) (remaining / (targetDistance - powerLevel));
            }
            int lift = 0;
            if (angle > 90) {
                lift = 90 - (180 - angle);
            }
            int h = 40 + lift - FixedMath.toInt(FixedMath.sin(angle) * (170 - launchAngle));
            if (angle > 170) {
                graphics.setColor(0x478524);
                graphics.drawLine(90, 170, 142, 170);

                if (elapsedTime2 == 0) {
                    elapsedTime2 = System.currentTimeMillis();
                }
            }
            // Follow the implement upwards when it leaves the screen
            if (h < 10) {
                // The camera rises by half the overshoot, held to 0 to 110, and the implement is
                // pinned at y 9.
                cameraY = (-h >> 1);
                if (cameraY > 110) {
                    cameraY = 110;
                } else if (cameraY < 0) {
                    cameraY = 0;
                }
                h = 9;
            }

            int pow = angle / 25;
            if (meterValue < 60 && pow == 0) {
                pow = 1;
            }
            if (meterValue < 30 && pow < 2) {
                pow = 2;
            }
            // Clamped so that breakpoints[pow + 1] stays inside the eight entries.
            if (pow < 0) {
                pow = 0;
            }
            if (pow > 6) {
                pow = 6;
            }
            int rangeStart = breakpoints[pow];
            int rangeEnd = breakpoints[pow + 1];

            if (phase != 5) {
                defaultFps = 10;
                athletes[5].drawRange(75, h, rangeStart, rangeEnd);
            }
        }
        int m = savedAimOffset;
        // Before release the bar shows the live run quality; after release it shows the value
        // saved by releaseThrow.
        if (m == 0 && phase != 4) {
            m = (62 - aimAngle) << 1;
        }
        drawProgressBars(frame, m, 1);
    }

    private void handleFireKey(int key) {

        if (isFirePressed(key)) {
            if (phase == 3) {
                releaseThrow();
            }
        }
    }

    // Releases the throw and works out its target distance
    private void releaseThrow() {
        // Guards against a second release in the same attempt.
        if (phase != 3) {
            return;
        }
        phase = 4;

        animFrame = (int) (System.currentTimeMillis() - holdTimer) >> 4;
        savedAimOffset = (62 - aimAngle) << 1;
        long milliseconds = System.currentTimeMillis() - holdTimer;

        if (finished) {
            milliseconds = holdLimit;
            attemptCount2 = bestRank;
        }

        // Hold time is held to 10 to 1000 ms, so meterValue spans 15 to 77 and then 75 to 13 after
        // the inversion.
        if (milliseconds > 1000) {
            milliseconds = 1000;
        }
        if (milliseconds < 10) {
            milliseconds = 10;
        }
        meterValue = 15 + (milliseconds >> 4);

        elapsed = meterValue;

        meterValue = 90 - meterValue;
        animFrame3 = meterValue < 35 ? 2 : meterValue < 55 ? 1 : 0;

        int distance = 10 + random.nextInt() % 20;

        if (meterValue > 45) {
            // Folds around 45 so the best value is 45; 75 becomes 15.
            meterValue = 45 - (meterValue - 45);
        }

        // throwStrength grows by at most 40 per frame and fadeLevel by exactly 40, so this is the
        // average run quality scaled to 103. fadeLevel must be non-zero here, or the integer
        // division throws.
        meterWidth = throwStrength * 103 / fadeLevel;
        if (meterWidth > 103) {
            meterWidth = 103;
        }
        powerLevel = attemptCount2;

        // Each 30 units released short of finishX costs one unit of force.
        int lineGap = (finishX - attemptCount2) / 30;

        anchorX = attemptCount2;
        // The whole difference is shifted into 16.16, for example 103 - 0 - 2 = 101.
        menuRowCount = meterWidth - (45 - (int) meterValue) - lineGap << 16;

        int sig = 10 + random.nextInt() % 20;
        // sig ranges from -9 to 29, so this adds about -0.7 to +2.2 units.
        menuRowCount += sig * 5000;

        forceRemainder = menuRowCount & 0xFFFF;
        // Releasing within 50 of finishX, or with less than 10 units of force, counts as a foul.
        if ((attemptCount2 > finishX - 50) || FixedMath.toInt(menuRowCount) < 10) {
            phase = 5;
            elapsedTime2 = System.currentTimeMillis();
            return;
        }
        meterValue = elapsed;
        // 65535 / 655 maps the fraction to 0 to 100.
        forceRemainder = ((menuRowCount & 0xFFFF) / 655);

        // With 50 units and a fraction of 40 this gives finishX + 1500 + 11.
        targetDistance = (finishX + (menuRowCount >> 16) * 30) + (forceRemainder - 5) / 3;

        // 2949120 is 45 << 16 and 5570560 is 85 << 16, so strong throws lose 6 units above each of
        // these levels.
        if (menuRowCount > 2949120) {
            targetDistance -= 6;
        }
        if (menuRowCount > 5570560) {
            targetDistance -= 6;
        }

        stepSize = (5 + targetDistance / 200);

        // The number of steps needed to cover half of targetDistance.
        int landing = (targetDistance >> 1) / stepSize;

        launchAngle = (int) ((elapsed - 15L << 2) + (elapsed - 15L >> 1));
        launchAngle = -180 + launchAngle;
        launchAngle = (int) ((90L - elapsed - 15L << 2) + (90L - elapsed - 15L >> 1));
        launchAngle = -180 + launchAngle;

        acceleration = FixedMath.divide(90 - launchAngle, landing);
    }

    private void handleThrowInput2(int key) {
        if (phase == 0) {
            if (isLeftPressed(key)) {
                phase = 1;
            } else if (isRightPressed(key)) {
                phase = 1;
            }
        }
        if (phase == 5) {
            return;
        }
        // Alternating left and right presses make the athlete run
        switch (throwPhase) {
            case 1:
                if (isLeftPressed(key)) {
                    throwPhase = 2;
                    attemptCount++;
                    aimTimer = System.currentTimeMillis();
                }
                break;
            case 2:
                if (isRightPressed(key)) {
                    throwPhase = 1;
                    attemptCount++;
                    // The gap between the left and right press sets the speed change in updateAim.
                    lastHoldDuration = System.currentTimeMillis() - aimTimer;
                    totalHoldTime += lastHoldDuration;
                }
                break;
            case 3: // Use as signal to start over
                if (isLeftPressed(key) || isRightPressed(key)) {
                    aimAngle = +62;
                    phase = 1;
                    throwPhase = 1;
                }
                break;
            default:
                break;
        }
        if (phase == 2) {
            // Fire starts the release hold only after readyX.
            if (isFirePressed(key)) {
                if (attemptCount2 > readyX) {
                    phase = 3;
                    holdTimer = System.currentTimeMillis();
                }
            }
        }
    }

    private void updateAim() {
        if (acceleration > 0) {
            if (flightAngle < (launchAngle << 16)) {
                int rel = (targetDistance - scrollPos) / stepSize;
                acceleration = -FixedMath.divide(180 - (flightAngle >> 16), rel);
            }
        }

        if (!finished) {
            // During a player run between 300 and bronzeThreshold, run quality (62 - aimAngle, at
            // most 40) is summed for the release meter; 72 marks a finished flight.
            if (aimAngle != 72) {
                if (attemptCount2 > 300) {
                    if (attemptCount2 < bronzeThreshold) {
                        int distance2 = +62 - aimAngle;
                        if (distance2 > 40) {
                            distance2 = 40;
                        }
                        throwStrength += distance2;
                        fadeLevel += 40;
                    }
                }
            }
        }
        if (phase == 5) {
            if (aimAngle < 72) {
                aimAngle += 4;
            }
            return;
        }
        if (phase == 4) {
            // Once the target is passed the flight stops, and aimAngle 72 stops further
            // accumulation.
            if (targetDistance < attemptCount2) {
                acceleration = 0;
                stepSize = 0;
                aimAngle = 72;
            } else {
                aimAngle = stepSize;
            }
        }

        if (phase == 1 || (phase == 2 && attemptCount2 < bronzeThreshold)) {
            int da;
            if (throwPhase != lastThrowPhase) {
                lastThrowPhase = throwPhase;
                int holdAdj;
                // A press that follows the previous one within 275 ms lowers aimAngle; a gap of 75
                // ms gives (275 - 75) / 100 = 2.
                if (lastHoldDuration < 275) {
                    holdAdj = (int) ((275 - lastHoldDuration) / 100);
                } else {
                    holdAdj = 0;
                }
                da = -holdAdj;
            } else {
                // Without a new press, aimAngle rises by 1 for every 275 ms since the last left
                // press.
                da = (int) (System.currentTimeMillis() - aimTimer) / 275;
            }
            aimAngle += da;

            // aimAngle stays within 22 to 62 during the run-up.
            if (aimAngle < 22) {
                aimAngle = 22;
            }
            if (phase == 3) {
                if (aimAngle != 42) {
                    aimAngle = 42;
                }
            }

            if (phase != 4) {
                if (aimAngle > +62) {
                    aimAngle = +62;
                } else if (aimAngle > 72) {
                    aimAngle = 72;
                }
            }
        }

    }
}
