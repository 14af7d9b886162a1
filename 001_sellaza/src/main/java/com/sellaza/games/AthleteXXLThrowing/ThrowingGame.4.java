package com.sellaza.games.AthleteXXLThrowing;

import com.sellaza.common.BaseCanvas;
import com.sellaza.common.FixedMath;

import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class ThrowingGame extends BaseCanvas
    implements Runnable
{
    private int nextState;
    /**
     * Entry 0 of each row is the spacing between drawn frames; the rest are frame indices, so a
     * row draws length - 1 frames.
     */
    private int speedTimings[][] = {
        {
            200, 0, 1, 2, 3
        }, {
            350, 0, 1, 2, 3, 0
        }, {
            110, 0, 1, 2, 3
        }, {
            200, 0, 1, 2, 3
        }
    };
    private Random random;
    private boolean fouled;
    public int status;
    private boolean enabled;
    private boolean athleteFlags[];
    private long pauseTime;
    public int backgroundY;
    private int resultCounter;
    private int resultStep;
    private boolean resultShown;
    private int selection;
    private int screen;
    private int currentEvent;
    private int stage;
    private TileSprite athlete;
    private long finishTime;
    private boolean attemptSucceeded;
    private boolean demoRequested;
    private int mode;
    // athlete offsets per animation frame of the short throw
    private static int personX[][] = {
        {
            0, 0
        }, {
            -16, 0
        }, {
            -12, -1
        }, {
            -14, 0
        }, {
            -14, -1
        }, {
            -14, 1
        }, {
            -11, 0
        }, {
            4, -4
        }, {
            16, -7
        }, {
            41, -1
        }, {
            42, -2
        }, {
            48, -2
        }, {
            42, -5
        }, {
            47, -5
        }
    };
    private int scrollX;
    private int scrollFixed;
    private int heightFixed;
    private int scrollStep;
    private int heightStep;
    private int launchAngle;
    private int targetDistance;
    private int shortMarkers[][] = {
        {
            260, -70, 32, 100
        }, {
            320, -68, 28, 101
        }, {
            381, -64, 24, 101
        }, {
            442, -60, 16, 100
        }, {
            503, -60, 13, 105
        }, {
            567, -56, 4, 105
        }, {
            629, -54, 0, 108
        }
    };
    private int postPositions[][] = {
        {
            316, -43
        }, {
            372, -46
        }, {
            424, -50
        }, {
            479, -55
        }, {
            530, -58
        }, {
            581, -63
        }, {
            630, -67
        }
    };
    private int numberPositions[][] = {
        {
            352, 15
        }, {
            414, 21
        }, {
            476, 25
        }, {
            541, 30
        }, {
            605, 34
        }, {
            672, 39
        }, {
            739, 43
        }
    };
    private long throwStartTime;
    private long holdStartTime;
    private int longMarkers[][] = {
        {
            513, -37, 8, 88
        }, {
            825, -41, 0, 111
        }, {
            1111, -53, 0, 111
        }, {
            1355, -76, 9, 154
        }, {
            1642, -86, 8, 154
        }, {
            1935, -96, 5, 154
        }
    };
    private static final int my[][] = {
        {
            526, -47
        }, {
            809, -59
        }, {
            1093, -73
        }, {
            1369, -84
        }, {
            1640, -97
        }, {
            1896, -107
        }
    };
    int anglePenalty;
    int cameraOffsetY;
    private long startMillis = 0L;
    private long frameMs = 87L;
    private long seedC = 109L;
    private int promptState;
    private int pressCount;
    private long totalPressInterval;
    private long pressInterval;
    private long lastPressTime;
    private int phase;
    private long throwAngle;
    private int throwForce;
    private int landingFrame;
    private int forceRemainder;
    private int previousScreen;
    public long releaseAngle;
    private boolean scoreSaved;
    int runTick;
    private int power;
    private int holdDuration;
    // athlete offsets per animation frame of the long throw
    private static int personY[][] = {
        {
            0, 0
        }, {
            -13, -3
        }, {
            -1, -1
        }, {
            -2, -1
        }, {
            -15, -3
        }, {
            -11, -2
        }, {
            0, -2
        }, {
            10, -6
        }, {
            25, -2
        }, {
            21, -2
        }, {
            21, -2
        }, {
            38, -2
        }, {
            36, -3
        }, {
            45, -6
        }, {
            41, -3
        }
    };
    private boolean demoMode;
    private int demoMaxPower;
    private int holdLimit;
    private final int presetValue;
    int savedPower;
    int savedHold;

    private void drawShortThrow(Graphics graphics)
    {
        if(demoRequested && !demoMode)
        {
            prepareShortThrowDemo(currentEvent);
            demoRequested = false;
            demoMode = true;
            fouled = false;
            holdDuration = 0;
            holdStartTime = 0L;
            promptState = 1;
        }
        if(demoMode)
            autoPlayShortThrow();
        int backgroundY = this.backgroundY;
        // Parallax: the far layers move at a quarter and a half of scrollX, the near one at full
        // speed, each wrapped to its image width.
        int i = (scrollX >> 2) % ((BaseCanvas) this).imageWidth(8);
        int i1 = (scrollX >> 1) % ((BaseCanvas) this).imageWidth(9);
        int i2 = scrollX % ((BaseCanvas) this).imageWidth(14);
        // runTick stays frozen before the run starts (phase 0) and after the attempt ends (phase
        // 5).
        if(phase != 5 && phase != 0)
        {
            if(startMillis != 0L)
                runTick = (int)((System.currentTimeMillis() - startMillis) / frameMs);
            else
                runTick = 0;
        }
        drawLayer(8, i, backgroundY);
        int i3 = backgroundY + (((BaseCanvas) this).imageHeight(8) - 3);
        drawLayer(9, i1, i3);
        drawLayer(14, i2, i3 + ((BaseCanvas) this).imageHeight(9));
        ((BaseCanvas) this).drawImage(31, 0 - scrollX, 48);
        ((BaseCanvas) this).drawImage(13, 98 - scrollX, 133);
        int i4 = speedTimings[2].length - 1;
        for(int i5 = 0; i5 < i4; i5++)
            ((BaseCanvas) this).drawFrame(17, speedTimings[2][1 + i5], 90, 17, 40 + i5 * speedTimings[2][0] - scrollX, 67 + cameraOffsetY);

        if(scrollX > 250)
        {
            for(int i5 = 0; i5 < 7; i5++)
                ((BaseCanvas) this).drawImageRegion(10, 125 + shortMarkers[i5][0] - scrollX, shortMarkers[i5][2] + 149 + shortMarkers[i5][1], 0, shortMarkers[i5][2], 123, shortMarkers[i5][3]);

        }
        graphics.setColor(16777215);
        graphics.drawLine(112 - scrollX, 142, 939 - scrollX, 79);
        graphics.drawLine(113 - scrollX, 141, 939 - scrollX, 78);
        graphics.drawLine(113 - scrollX, 149, 969 - scrollX, 205);
        graphics.drawLine(113 - scrollX, 150, 969 - scrollX, 206);
        graphics.drawLine(113 - scrollX, 151, 969 - scrollX, 207);
        if(scrollX > 250)
        {
            for(int i5 = 0; i5 < 7; i5++)
            {
                ((BaseCanvas) this).drawFrame(12, i5, 17, 13, 125 + postPositions[i5][0] - scrollX, 143 + postPositions[i5][1]);
                ((BaseCanvas) this).drawFrame(11, i5, 24, 18, 125 + numberPositions[i5][0] - scrollX, 149 + numberPositions[i5][1]);
            }

        }
        // Frames 0..6 advance every 4 ticks, then from 7 on every 2 ticks; i5 = 14 gives frame 7,
        // so there is no jump.
        int i5 = runTick / 2;
        int i6;
        if(i5 < 14)
            i6 = i5 / 2;
        else
            i6 = 7 - (14 - i5);
        // By frame 5 the run key must have been pressed: a running hold is ended here, and a hold
        // never started is a foul.
        if(i6 > 4 && !demoMode)
        {
            if(holdStartTime != 0L && holdDuration == 0)
            {
                holdDuration = (int)(System.currentTimeMillis() - holdStartTime);
                holdStartTime = 0L;
                promptState = 2;
            } else
            if(holdStartTime == 0L && holdDuration == 0)
            {
                phase = 5;
                finishTime = System.currentTimeMillis();
                fouled = true;
            }
        }
        // The ball leaves at frame 11; launchShortThrow runs once because phase becomes 4.
        if(i6 > 10 && phase != 5)
        {
            if(phase != 4)
            {
                phase = 4;
                promptState = 0;
                launchShortThrow();
            }
            if(phase != 5 && phase != 0)
            {
                if(scrollX < targetDistance)
                {
                    int i7 = targetDistance * 7;
                    // targetDistance appears on both sides of the division, so the scroll during
                    // flight depends only on elapsed time.
                    scrollFixed = FixedMath.divide((int)(System.currentTimeMillis() - throwStartTime) * targetDistance, i7);
                } else
                {
                    // Past the target, scrollStep is whole pixels per frame, shifted to 16.16.
                    scrollFixed += scrollStep << 16;
                }
                scrollX = FixedMath.toInt(scrollFixed);
                if(targetDistance < scrollX)
                {
                    // heightStep and scrollStep are zeroed together, so the division below only
                    // runs while scrollStep is nonzero.
                    heightStep = 0;
                    scrollStep = 0;
                }
                heightFixed -= heightStep;
                if(heightStep > 0 && heightFixed < launchAngle << 16)
                {
                    // Once the ball drops below the launch line, the step flips sign and is spread
                    // over the frames left to the target.
                    int i7 = (targetDistance - scrollX) / scrollStep;
                    heightStep = -FixedMath.divide(140 - (heightFixed >> 16), i7);
                }
            }
            // Arc angle: 0 at scrollX 0, rising to 170 at the target; above 90, i8 adds the extra
            // drop.
            int i7 = 180 - (10 + (targetDistance - scrollX) * 170 / targetDistance);
            int i8 = 0;
            if(i7 > 90)
                i8 = 90 - (180 - i7);
            if(targetDistance < scrollX)
            {
                landingFrame++;
                ((BaseCanvas) this).drawFrame(32, landingFrame / 5 > 3 ? 3 : landingFrame / 5, 36, 7, 100,
                        65 + i8 - FixedMath.toInt(FixedMath.sin(i7) * (90 - launchAngle)));
                promptState = 3;
                if(finishTime == 0L)
                    finishTime = System.currentTimeMillis();
            } else
            {
                ((BaseCanvas) this).drawImage(33, 95, 65 + i8 - FixedMath.toInt(FixedMath.sin(i7) * (90 - launchAngle)));
            }
        }
        if(promptState == 1)
            ((BaseCanvas) this).drawFrame(27, 1 - super.blinkFrame, 8, 9, 90, 170);
        else
        if(promptState == 2)
            ((BaseCanvas) this).drawFrame(27, 2 + super.blinkFrame, 8, 9, 100, 170);
        // Frame 13 is the last row of personX, so the frame stays there and the prompt moves to
        // state 3.
        if(i6 > 13)
        {
            promptState = 3;
            i6 = 13;
        }
        athlete.setFrame(i6);
        ((BaseCanvas) this).drawImage(28, 32 + ((i6 > 6 ? i6 : 0) << 2) - scrollX, 146);
        athlete.draw(27 + personX[i6][0] - scrollX, 80 + personX[i6][1], false);
        int savedHold = this.savedHold;
        int i7 = savedPower;
        // Until a throw copies hold and power into savedHold and savedPower, the gauges follow the
        // live values.
        if(savedHold <= 1)
        {
            if(holdStartTime != 0L)
                savedHold = (int)(System.currentTimeMillis() - holdStartTime);
            else
                savedHold = holdDuration;
            i7 = power;
        }
        // A 2000 ms hold fills the 61-pixel gauge; drawGauges clips anything longer.
        int a1 = scale(savedHold, 61, 2000);
        drawGauges(a1, scale(i7, 78, 23), 2);
    }

    private void launchShortThrow()
    {
        promptState = 0;
        throwStartTime = System.currentTimeMillis();
        savedHold = holdDuration;
        savedPower = this.power;
        int power = this.power;
        // force is 16.16 fixed point
        throwForce = 5 + scale(power, 18, 23) << 16;
        int i = 15 + scale(holdDuration, 60, 2000);
        releaseAngle = i;
        i += 8;
        if(i > 75)
            i = 75;
        // Folds angles above 45 back down, so hold time has a best value. Hold 1000 ms gives 45 +
        // 8 = 53, folded to 37; hold 2000 ms gives 75, folded to 15; hold 0 gives 23.
        if(i > 45)
            i = 45 - (i - 45);
        throwAngle = i;
        // After the fold, throwAngle is 23..45, so the last branch is reached only at exactly 45,
        // where the penalty is zero.
        if(throwAngle < 25L)
            anglePenalty = (int)(45L - throwAngle) * 39321;
        else
        if(throwAngle < 35L)
            anglePenalty = (int)(45L - throwAngle) * 32765;
        else
        if(throwAngle < 40L)
            anglePenalty = (int)(45L - throwAngle) * 0 + 26214;
        else
        if(throwAngle < 45L)
            anglePenalty = (int)(45L - throwAngle) * 19659;
        else
            anglePenalty = (int)(45L - throwAngle);
        throwForce -= anglePenalty;
        // 327680 is 5 << 16, the least force before the random term.
        if(throwForce < 327680)
            throwForce = 327680;
        int i1 = random.nextInt() >> 16;
        // nextInt() may be negative, so the remainder is -7..7 and i2 is -3..11, adding
        // -15000..55000 to the force.
        int i2 = 4 + random.nextInt() % 8;
        throwForce += i2 * 5000;
        // The fraction of the force scaled to 0..100, since 0xffff / 655 is 100.
        forceRemainder = (throwForce & 0xffff) / 655;
        // Example: power 23, hold 1000 ms gives angle 37, penalty 26214 and force 1481114; with i2
        // = 4 that is 1501114, integer part 22 and remainder 90, so 15 + 660 + 85 / 3 = 703.
        targetDistance = 15 + (throwForce >> 16) * 30 + (forceRemainder - 5) / 3;
        // Whole pixels scrolled per frame once the ball reaches the target; 703 gives 8.
        scrollStep = 5 + targetDistance / 200;
        // Frames needed to cover half the distance at scrollStep; 703 gives 351 / 8 = 43.
        int i3 = (targetDistance >> 1) / scrollStep;
        // Uses releaseAngle (before the +8 and fold): 15 gives 90, 45 gives 45, 75 gives 0.
        launchAngle = (int)(90L - (releaseAngle - 15L) - (releaseAngle - 15L >> 1));
        heightStep = FixedMath.divide(90 - launchAngle, i3);
    }

    protected void keyRepeated(int i)
    {
    }

    private void handleThrowKey(int i)
    {
        switch(promptState)
        {
        case 0: // '\0'
            // While the ball is in flight (state 0) any non-neutral key is a foul, except in demo
            // mode.
            if(!((BaseCanvas) this).isNeutralKey(i) && !demoMode)
            {
                phase = 5;
                fouled = true;
                finishTime = System.currentTimeMillis();
            }
            break;

        case 1: // '\001'
        case 3: // '\003'
            if(((BaseCanvas) this).isRunKey(i))
            {
                if(holdStartTime != 0L && holdDuration == 0)
                {
                    holdDuration = (int)(System.currentTimeMillis() - holdStartTime);
                    // holdDuration 0 means "not measured yet", so a hold that lasts 0 ms is stored
                    // as 1.
                    if(holdDuration == 0)
                        holdDuration = 1;
                    holdStartTime = 0L;
                    promptState = 2;
                }
                pressCount++;
                lastPressTime = System.currentTimeMillis();
            }
            break;

        case 2: // '\002'
            if(((BaseCanvas) this).isFireKey(i))
            {
                int i1 = ++power;
                // Power is capped at 27; the short gauge scales by 23, so values above 23 are
                // clipped to the full 78 pixels.
                if(i1 > 27)
                    power = 27;
                pressCount++;
                pressInterval = System.currentTimeMillis() - lastPressTime;
                totalPressInterval += pressInterval;
            }
            break;

        default:
            break;
        }
    }

    private void handleRunKey(int i)
    {
        if(promptState == 1 && ((BaseCanvas) this).isRunKey(i) && holdDuration == 0 && holdStartTime == 0L)
        {
            // The first run key starts both the hold timer and the run clock that drives runTick.
            startMillis = holdStartTime = System.currentTimeMillis();
            phase = 1;
        } else
        if(promptState == 0 && !demoMode && !((BaseCanvas) this).isNeutralKey(i))
        {
            phase = 5;
            finishTime = System.currentTimeMillis();
        }
    }

    private void autoPlayLongThrow()
    {
        if(promptState == 1)
        {
            if(holdDuration == 0 && holdStartTime == 0L)
            {
                startMillis = holdStartTime = System.currentTimeMillis();
                phase = 1;
            } else
            if(System.currentTimeMillis() - holdStartTime > holdLimit || System.currentTimeMillis() - holdStartTime > 1500L)
            {
                holdDuration = (int)(System.currentTimeMillis() - holdStartTime);
                if(holdDuration == 0)
                    holdDuration = 1;
                holdStartTime = 0L;
                promptState = 2;
            }
        } else
        if(promptState == 2)
        {
            // The demo adds one power step per frame up to demoMaxPower.
            if(power < demoMaxPower)
                power++;
            pressCount++;
            pressInterval = System.currentTimeMillis() - lastPressTime;
            totalPressInterval += pressInterval;
        }
    }

    private void launchLongThrow()
    {
        phase = 4;
        throwStartTime = System.currentTimeMillis();
        savedHold = holdDuration;
        savedPower = this.power;
        int power = this.power;
        // force is 16.16 fixed point
        throwForce = 30 + scale(power, 40, 27) << 16;
        int i = 15 + scale(holdDuration, 60, 2000);
        releaseAngle = i;
        i += 8;
        if(i > 75)
            i = 75;
        if(i > 45)
            i = 45 - (i - 45);
        throwAngle = i;
        if(throwAngle < 25L)
            anglePenalty = (int)(45L - throwAngle) * 235929;
        else
        if(throwAngle < 35L)
            anglePenalty = (int)(45L - throwAngle) * 163837;
        else
        if(throwAngle < 40L)
            anglePenalty = (int)(45L - throwAngle) * 65536 + 26214;
        else
        if(throwAngle < 45L)
            anglePenalty = (int)(45L - throwAngle) * 65535;
        else
            anglePenalty = (int)(45L - throwAngle);
        throwForce -= anglePenalty;
        // 1966080 is 30 << 16, the least force before the random term.
        if(throwForce < 1966080)
            throwForce = 1966080;
        int i1 = random.nextInt() >> 16;
        int i2 = 4 + random.nextInt() % 8;
        throwForce += i2 * 5000;
        forceRemainder = (throwForce & 0xffff) / 655;
        targetDistance = 15 + (throwForce >> 16) * 30 + (forceRemainder - 3) / 3;
        // Throws past 1200 pixels are shortened by 10.
        if(targetDistance > 1200)
            targetDistance -= 10;
        scrollStep = 5 + targetDistance / 200;
        int i3 = (targetDistance >> 1) / scrollStep;
        launchAngle = (int)(90L - (releaseAngle - 15L) - (releaseAngle - 15L >> 1));
        heightStep = FixedMath.divide(90 - launchAngle, i3);
    }

    private void drawLongThrow(Graphics graphics)
    {
        if(demoRequested && !demoMode)
        {
            prepareLongThrowDemo(currentEvent);
            demoRequested = false;
            demoMode = true;
            fouled = false;
        }
        if(demoMode)
            autoPlayLongThrow();
        int backgroundY = this.backgroundY;
        int i = (scrollX >> 2) % ((BaseCanvas) this).imageWidth(18);
        int i1 = (scrollX >> 2) % ((BaseCanvas) this).imageWidth(8);
        int i2 = (scrollX >> 1) % ((BaseCanvas) this).imageWidth(15);
        int i3 = scrollX % ((BaseCanvas) this).imageWidth(14);
        if(phase != 5 && phase != 0)
        {
            if(startMillis != 0L)
                runTick = (int)((System.currentTimeMillis() - startMillis) / seedC);
            else
                runTick = 0;
        }
        drawLayer(16, 0, 0);
        int i4 = -74 + cameraOffsetY;
        drawLayer(18, i, i4);
        int i5 = i4 + ((BaseCanvas) this).imageHeight(18);
        drawLayer(8, i1, i5);
        int i6 = i5 + (((BaseCanvas) this).imageHeight(8) - 3);
        int i7 = cameraOffsetY >> 4;
        int i8 = i6 + (i7 > 3 ? 3 : i7);
        drawLayer(15, i2, i8);
        drawLayer(14, i3, i8 + ((BaseCanvas) this).imageHeight(15));
        ((BaseCanvas) this).drawImage(31, 0 - scrollX, 51 + cameraOffsetY);
        int i9 = speedTimings[0].length - 1;
        for(int i10 = 0; i10 < i9; i10++)
            ((BaseCanvas) this).drawFrame(17, speedTimings[0][1 + i10], 90, 17, 40 + i10 * speedTimings[0][0] - scrollX, 67 + cameraOffsetY);

        graphics.setColor(16777215);
        graphics.drawLine(112 - scrollX, 142 + cameraOffsetY, 2094 - scrollX, 56 + cameraOffsetY);
        graphics.drawLine(113 - scrollX, 141 + cameraOffsetY, 2094 - scrollX, 55 + cameraOffsetY);
        graphics.drawLine(113 - scrollX, 149 + cameraOffsetY, 825 - scrollX, 206 + cameraOffsetY);
        graphics.drawLine(113 - scrollX, 150 + cameraOffsetY, 825 - scrollX, 207 + cameraOffsetY);
        graphics.drawLine(113 - scrollX, 151 + cameraOffsetY, 825 - scrollX, 208 + cameraOffsetY);
        if(scrollX > 250)
        {
            for(int i10 = 0; i10 < 6; i10++)
            {
                int i11;
                if(i10 < 3)
                    i11 = 10;
                else
                    i11 = 23;
                ((BaseCanvas) this).drawImageRegion(i11, 125 + longMarkers[i10][0] - scrollX, longMarkers[i10][2] + 149 + longMarkers[i10][1] + cameraOffsetY, 0, longMarkers[i10][2], 217,
                        longMarkers[i10][3]);
            }

        }
        if(scrollX > 350)
        {
            for(int i10 = 0; i10 < 6; i10++)
                ((BaseCanvas) this).drawFrame(20, i10, 24, 17, 125 + my[i10][0] - scrollX, 149 + my[i10][1] + cameraOffsetY);

        }
        // Ticks 0-1, 2-3 and 4-5 show frames 0, 1, 2; after that frame = i10 - 4, so tick pair 6
        // also shows frame 2.
        int i10 = runTick / 2;
        if(i10 < 2)
            i10 = 0;
        else
        if(i10 < 4)
            i10 = 1;
        else
        if(i10 < 6)
            i10 = 2;
        else
            i10 -= 4;
        // By frame 8 a running hold is ended; if no hold was started, the attempt ends.
        if(i10 > 7)
        {
            if(holdStartTime != 0L && holdDuration == 0)
            {
                holdDuration = (int)(System.currentTimeMillis() - holdStartTime);
                holdStartTime = 0L;
            } else
            if(holdStartTime == 0L && holdDuration == 0)
            {
                phase = 5;
                finishTime = System.currentTimeMillis();
            }
        }
        if(promptState == 1)
            ((BaseCanvas) this).drawFrame(27, 1 - super.blinkFrame, 8, 9, 90, 170);
        else
        if(promptState == 2)
            ((BaseCanvas) this).drawFrame(27, 2 + super.blinkFrame, 8, 9, 100, 170);
        // Frame 14 is the last row of personY.
        if(i10 > 14)
        {
            i10 = 14;
            promptState = 3;
        }
        ((BaseCanvas) this).drawImage(19, 0 - scrollX, -11 + cameraOffsetY);
        athlete.setFrame(i10);
        ((BaseCanvas) this).drawImage(28, 32 + (i10 > 5 ? i10 : 0) * 3 - scrollX, 146);
        athlete.draw(25 - scrollX + personY[i10][0], 80 + personY[i10][1] + cameraOffsetY, false);
        // The ball leaves at frame 13, once per attempt, and not while the prompt is in state 0.
        if(i10 > 12)
        {
            if(phase != 4 && promptState != 0)
            {
                phase = 4;
                promptState = 0;
                launchLongThrow();
            }
            int i11 = runTick >> 3;
            if(scrollX < targetDistance)
            {
                int i12 = targetDistance;
                scrollFixed = FixedMath.divide((int)(System.currentTimeMillis() - throwStartTime) * targetDistance, i12 * 5);
                // Keeps the scroll from overshooting the target during flight.
                if(scrollFixed >> 16 > targetDistance)
                    scrollFixed = targetDistance << 16;
            } else
            {
                scrollFixed += scrollStep << 16;
            }
            if(phase != 5 && phase != 0)
                scrollX = FixedMath.toInt(scrollFixed);
            if(targetDistance < scrollX)
            {
                heightStep = 0;
                scrollStep = 0;
                promptState = 3;
            }
            if(heightStep > 0 && heightFixed < launchAngle << 16)
                heightStep = -FixedMath.divide(170, (targetDistance - scrollX) / scrollStep);
            int i12 = 10;
            if(targetDistance > 0)
                i12 = 180 - (10 + (targetDistance - scrollX) * 170 / targetDistance);
            int i13 = 0;
            if(i12 > 90)
                i13 = 90 - (180 - i12);
            int i14 = 69 + i13 - FixedMath.toInt(FixedMath.sin(i12) * (170 - launchAngle));
            if(releaseAngle > 50L)
                i14 += 5;
            // scroll the view down when the throw leaves the top of the screen
            if(i14 < 10)
            {
                // Unary minus binds before the shift: i14 = -40 gives an offset of 20. Values 0..9
                // give a negative offset, which is clamped to 0; the ball is pinned at y = 9.
                cameraOffsetY = -i14 >> 1;
                if(cameraOffsetY > 90)
                    cameraOffsetY = 90;
                else
                if(cameraOffsetY < 0)
                    cameraOffsetY = 0;
                i14 = 9;
            }
            if(targetDistance < scrollX)
            {
                landingFrame++;
                int i15 = 139;
                // Landing frames 3..7 step right by 8 pixels each, after which the sprite settles
                // on frame 2 at 64 pixels.
                int i16 = landingFrame / 5 + 3 > 7 ? 2 : landingFrame / 5 + 3;
                int i17 = i16 == 2 ? 64 : i16 << 3;
                graphics.setColor(4687140);
                graphics.drawLine(100, i15 + 5, 126, i15 + 5);
                ((BaseCanvas) this).drawFrame(26, i16, 9, 10, 96 + i17, i15);
                if(finishTime == 0L)
                    finishTime = System.currentTimeMillis();
            } else
            {
                ((BaseCanvas) this).drawFrame(26, scrollX / 4 % 2, 9, 10, 100, i14);
            }
        }
        if(phase == 5)
            scrollStep = 0;
        int savedHold = this.savedHold;
        int i11 = savedPower;
        if(savedHold <= 1)
        {
            if(holdStartTime != 0L)
                savedHold = (int)(System.currentTimeMillis() - holdStartTime);
            else
                savedHold = holdDuration;
            i11 = power;
        }
        int a1 = scale(savedHold, 61, 2000);
        drawGauges(a1, scale(i11, 78, 27), 0);
    }

    private int scale(int i, int i1, int i2)
    {
        // Multiplies before dividing so integer truncation happens only once.
        return i * i1 / i2;
    }

    private void drawGauges(int runGauge, int powerGauge, int style)
    {
        if(runGauge > 61)
            runGauge = 61;
        if(powerGauge > 78)
            powerGauge = 78;
        ((BaseCanvas) this).drawImage(30, 4, 121);
        ((BaseCanvas) this).drawImage(29, 4, 188);
        int i3 = 0;
        switch(style)
        {
        // Only styles 1 and 3 shift the source region; both throws pass styles that use offset 0.
        case 1: // '\001'
            i3 = 24;
            break;

        case 3: // '\003'
            i3 = 12;
            break;

        default:
            break;
        }
        ((BaseCanvas) this).drawImageRegion(21, 5, 185 - runGauge, 0 + i3, 61 - runGauge, i3 + 12, 130);
        ((BaseCanvas) this).drawImageRegion(22, 22, 191, 0, 0, powerGauge, 12);
    }

    private void handleResultKey(int i)
    {
        if(((BaseCanvas) this).isFireKey(i))
        {
            screen = 2;
            resultCounter = 0;
            resultStep = 0;
            resultShown = false;
            // A successful attempt leads to state 2, any other to state 1; the flags are reset for
            // the next attempt.
            if(attemptSucceeded)
                nextState = 2;
            else
                nextState = 1;
            scoreSaved = false;
            attemptSucceeded = false;
        } else
        if(((BaseCanvas) this).isRunKey(i))
        {
            screen = previousScreen;
        }
    }
}
