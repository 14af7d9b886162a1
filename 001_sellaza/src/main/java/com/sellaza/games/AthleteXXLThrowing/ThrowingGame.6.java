package com.sellaza.games.AthleteXXLThrowing;

import com.nokia.mid.ui.DirectUtils;
import com.sellaza.common.BaseCanvas;
import com.sellaza.common.FixedMath;
import com.sellaza.common.SoundPlayer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ThrowingGame
		extends BaseCanvas
	implements Runnable
{
    public static int frameDelay = 14;
    private int menuSelection;
    private boolean keyStates[];
    private int font_codes[][] = {
    	{200, 0, 1, 2, 3}, 
    	{350, 0, 1, 2, 3, 0}, 
    	{110, 0, 1, 2, 3}, 
    	{200, 0, 1, 2, 3}
    };
    private Font font;
    private boolean isReady;
    public int currentImage;
    private int gameState;
    private Display display;
    private boolean exitRequested;
    private boolean buttonState[];
    private boolean isFirstRun;
    public boolean enabled;
    private int frameNumber;
    private int passedFrames2;
    private int quality;
    private SoundPlayer soundPlayer;
    private SoundPlayer bgMusic;
    public int maxThrows;
    public int panelX;
    public int panelY;
    private int bgFrame;
    private int maxThrows8;
    private int requestSources;
    private boolean active;
    private int topNumber;
    private boolean switchPending;
    private int nextScreen;
    private String mainMenuItems[] = {"PRACTICE", "TOURNAMENT", "MULTIPLAYER", "OPTIONS", "HELP", "HIGHSCORES", "EXIT"};
    private String gameOverMenuItems[] = {"TRY AGAIN", "PRACTICE MENU", "HELP", "MAIN MENU"};
    private String pauseMenuItems[] = {"RESUME", "PRACTICE MENU", "HELP", "MAIN MENU"};
    private String difficultyItems[] = {"EASY", "NORMAL", "HARD", "MAIN MENU"};
    private int mainMenuX[];
    private int difficultyX[];
    private int auxValue;
    private int selectedLabel;
    private static final String letterLabels[] = {
        "AAAAA", "BBBB", "CCCC", "DDDD", "EEEE", "FFFF", "GGGG", "HHHH", "IIII", "JJJJ",
        "KKKK", "LLLL", "MMMM", "NNNN", "OOOO", "  BACK  "
    };
    private Sprite athBoy;
    private long coordY;
    private static String textsPrimary[];
    private static String textsSecondary[];
    private boolean resultShown;
    private boolean waitingStatus;
    private int selectedEvent;
    int roundValue;
    private long lastTick = 0L;
    private long tickInterval = 87L;
    private int typeOfMsession;
    private int sliderHit;
    private static final String eventNames[] = {"DISCUS", "JAVELIN", "SHOT PUT", "HAMMER", "BACK"};
    private int startCounter;
    private boolean intend;
    private String hintLines[];
    private boolean attemptStarted;
    private boolean emState;
    int x;
    int y;
    private boolean recoverapplet;
    private int z;

    protected void paint(Graphics graphics)
    {
        try
        {
            super.graphics = graphics;
            super.directGraphics = DirectUtils.getDirectGraphics(graphics);
            // Every screen draws inside the fixed 176x208 panel at panelX, panelY, so anything
            // outside it is cut off.
            graphics.setClip(panelX, panelY, 176, 208);
            graphics.setColor(0);
            graphics.setFont(font);
            
            // While switchPending is set, each paint takes nextScreen as the state before
            // dispatching, so a screen chosen during one frame is drawn on the next paint.
            if(switchPending)
                gameState = nextScreen;
            
            switch(gameState)
            {
            case 0:
                if(isFirstRun)
                {
                    currentImage = BaseCanvas.loadProgress;
                } else
                {
                    currentImage = BaseCanvas.tablesLoaded;
                }
                drawProgressBox(graphics, currentImage, maxThrows);
                break;

            case 1:
                drawPressAnyButton(graphics);
                break;

            case 2:
                drawMainMenu(graphics);
                break;

            case 3:
                drawHelpPanel(graphics, true);
                break;

            case 4:
                drawPracticeMenu(graphics);
                break;

            case 5:
                drawRoundSelect(graphics);
                break;

            // Painting this state only raises the flag; run() saves resources and quits after the
            // repaint returns.
            case 6:
                requestExit();
                break;

            case 7:
                drawResultScreen(graphics);
                break;

            case 8:
                drawPauseOptions(graphics);
                break;

            case 10:
                paintTable(graphics);
                break;

            case 11:
                drawResults(graphics);
                break;

            case 12:
                drawTournamentMenu(graphics);
                break;

            case 14:
                drawConfirmQuit(graphics);
                break;

            case 15:
                drawMultiplayerMenu(graphics);
                break;

            case 16:
                drawPlayerSetup(graphics);
                break;

            case 17:
            case 19:
                drawResults2(graphics);
                break;

            case 21:
                drawPauseMenu(graphics);
                break;

            case 22:
                drawThrowResult(graphics);
                break;

            case 23:
                drawCongratulations(graphics);
                break;

            case 24:
                drawStartScreen(graphics);
                break;

            case 25:
                drawOptionsMenu(graphics);
                break;

            case 26:
                drawBestResults(graphics);
                break;

            default:
                break;
            }
        }
        catch (OutOfMemoryError e)
        {
            showOutOfMemory();
        }
        catch (Exception e)
        {
            showErrorForm(e, 1);
        }
    }

    private void drawPracticeMenu(Graphics graphics)
    {
        int num = panelY + topNumber;
        drawBackground(graphics);
        drawImage(3, getWidth() - getImageWidth(3), num);
        drawImage(2, getWidth() - getImageWidth(2), num + (getImageHeight(3) + 4));
        int x = getWidth() - 120 >> 1;
        int y = (getHeight() - 100 >> 1) + 36;
        drawDialogBox(graphics, x, y, 120, 88, true);
        y += 4;
        graphics.setColor(16742400);
        graphics.fillRect(x + 4, y, 120, 10);
        drawText("PRACTICE", getWidth() - 64 >> 1, y + 1, 8, 9, 5);
        y += 4;
        if(active)
        {
            drawText("<          >", x + 16, y + 40, 8, 9, 5);
            x+=32;
            y+=8;
            saveClip();
            // Image 25 holds one 69x70 picture per event, indexed by selectedEvent.
            drawImageClipped(25, selectedEvent, 69, 70, x, y);
            restoreClip();
            int xx = getWidth() - eventNames[selectedEvent].length() * 8 >> 1;
            y+=69;
            drawText(eventNames[selectedEvent], xx, y, 8, 9, 5);
        }
    }
    
    private void drawRoundSelect(Graphics graphics)
    {
        int num = panelY + topNumber;
        drawBackground(graphics);
        drawImage(3, getWidth() - getImageWidth(3), num);
        drawImage(2, getWidth() - getImageWidth(2), num + (getImageHeight(3) + 4));
        int x = getWidth() - 120 >> 1;
        int y = (getHeight() - 100 >> 1) + 36;
        drawDialogBox(graphics, x, y, 120, 80, true);
        drawText("<          >", x + 16, y + 40, 8, 9, 5);
        x+=32;
        y+=8;
        startCounter+=16;
        // the last entry is "BACK" and has no figure
        if(selectedLabel != letterLabels.length - 1)
        {
	        athBoy.setFrameIndex(9);
	        // Event 1 puts the figure 15 pixels further left than the other events.
	        if(selectedEvent == 1)
	        {
	        	x-=5;
	        }else
	        {
	        	x+=10;
	        }
	        athBoy.drawFrame(x+5, y, false);
        }
        int xx = getWidth() - (letterLabels[selectedLabel].length() << 3) >> 1;
        y+=athBoy.height + 4;
        drawText(letterLabels[selectedLabel], xx, 170, 8, 9, 5);
    }

    private void drawProgressBox(Graphics graphics, int i, int j)
    {
        graphics.setColor(16777215);
        graphics.fillRect(panelX, panelY, 176, 208);
        graphics.setColor(0);
        int k = getWidth() - 100 >> 1;
        int l = getHeight() - 20 >> 1;
        // bar length: 93 pixels scaled by i / j in fixed point
        int i1 = FixedMath.toInt(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(93), FixedMath.toFixed(j)), FixedMath.toFixed(i)));
        graphics.drawRect(k, l, 100, 20);
        graphics.setColor(4210752);
        graphics.drawRect(k + 2, l + 2, 96, 16);
        graphics.setColor(8421504);
        graphics.fillRect(k + 4, l + 4, i1, 13);
        // i1 is reused here as the y position that puts image 0 on the bottom edge of the panel.
        i1 = panelY + 208 - getImageHeight(0);
        drawImage(0, panelX + 4, i1 - 4);
    }

    private void drawPressAnyButton(Graphics graphics)
    {
        int i = 90;
        String s = "PRESS ANY BUTTON";
        drawBackground(graphics);
        drawImage(3, panelX + 10, panelY + 70);
        drawImage(2, panelX, panelY + 114);
        if(topNumber < 0)
        {
            // The logo slides down 4 pixels per paint, and the prompt appears only once topNumber
            // reaches 0.
            topNumber += 4;
        } else
        {
            int j = getWidth() - (s.length() << 3) >> 1;
            int k = panelX + 180;
            // blinking text
            if((frameNumber & 0xf) < 7)
                drawText(s, j, k, 8, 9, 5);
        }
    }
    
    private void drawMainMenu(Graphics graphics)
    {
        int num = panelY + topNumber;
        drawBackground(graphics);
        drawImage(3, getWidth() - getImageWidth(3), num);
        drawImage(2, getWidth() - getImageWidth(2), num + (getImageHeight(3) + 4));
        int x = getWidth() - 120 >> 1;
        int y = (getHeight() - 100 >> 1) + 36;
        if(intend)
            drawDialogBox(graphics, x, y, 120, 88, false);
        else
            drawDialogBox(graphics, x, y, 120, 88, true);
        y += 8;
        int i, xx;
        if(active && !intend)
        {
            i = mainMenuItems[menuSelection].length() << 3;
            xx = getWidth() - i >> 1;
            graphics.setColor(0);
            graphics.drawRect(xx - 1, y + menuSelection * 12 - 2, i + 3, 11);
            for(i = 0; i < mainMenuItems.length; i++)
            {
                int k = mainMenuX[i];
                // On is3660 the fourth item is not drawn, but its row is still kept.
                if(!is3660 || i != 3)
                {
                    drawText(mainMenuItems[i], k, y, 8, 9, 5);
                }
                y+=12;
            }
    
        }
        saveClip();
        i = getWidth() - 120 >> 1;
        xx = (getHeight() - 100 >> 1) + 36;
        // When leaving, the items slide out. Once the box reports active, the game switches to
        // screen 7 with fresh timing.
        if(intend)
        {
            isGameOver(mainMenuItems, mainMenuX, false);
            if(active)
            {
                switchPending = true;
                nextScreen = 7;
                resetTiming();
                return;
            }
        } else
        {
            isGameOver(mainMenuItems, mainMenuX, true);
        }
    }
    
    
    private void drawTournamentMenu(Graphics graphics)
    {
        // This draws only while nextScreen is 12.
        if(nextScreen != 12)
            return;
        int num = panelY + topNumber;
        drawBackground(graphics);
        drawImage(3, getWidth() - getImageWidth(3), num);
        drawImage(2, getWidth() - getImageWidth(2), num + (getImageHeight(3) + 4));
        int x = getWidth() - 120 >> 1;
        int y = (getHeight() - 100 >> 1) + 36;
        if(intend)
        {
            drawDialogBox(graphics, x, y, 120, 88, false);
        } else
        {
            drawDialogBox(graphics, x, y, 120, 88, true);
        }
        y += 4;
        graphics.setColor(16742400);
        graphics.fillRect(x + 4, y, 120, 10);
        drawText("TOURNAMENT", getWidth() - 80 >> 1, y + 1, 8, 9, 5);
        y += 22;
        int i, xx;
        if(active && !intend)
        {
            i = difficultyItems[menuSelection].length() << 3;
            xx = getWidth() - i >> 1;
            graphics.setColor(0);
            graphics.drawRect(xx - 1, y + menuSelection * 12 - 2, i + 3, 11);
            for(i = 0; i < difficultyItems.length; i++)
            {
                int k = difficultyX[i];
                drawText(difficultyItems[i], k, y, 8, 9, 5);
                y+=12;
            }
    
        }
        saveClip();
        i = getWidth() - 120 >> 1;
        xx = (getHeight() - 100 >> 1) + 36;
        if(intend && active)
        {
	        switchPending = true;
	        nextScreen = 7;
            resetTiming();
            return;
        }
    }
    
    private void requestExit()
    {
        exitRequested = true;
    }

    private void drawResultScreen(Graphics graphics)
    {
        // coordY is a timestamp. One second after it is set, the result screen (22) is queued as
        // nextScreen.
        if(coordY > 0L)
        {
            // emState limits this to one play of bgMusic per wait, however long key 1 is held.
            if(keyStates[1] && !emState)
            {
                if(bgMusic != null && typeOfMsession != 5 && attemptStarted)
                    bgMusic.play(1);
                emState = true;
            }
            if(System.currentTimeMillis() - coordY > 1000L)
            {
                isReady = true;
                recoverapplet = false;
                waitingStatus = false;
                emState = false;
                nextScreen = 22;
            }
        }
        if(selectedEvent == 0)
            drawSecondScene(graphics);
        else
        if(selectedEvent == 2)
            drawFirstScene(graphics);
        else
        if(selectedEvent == 3)
            drawScene(graphics);
        else
            renderGame(graphics);
        if(typeOfMsession == 0 && !resultShown && !attemptStarted)
        {
            // Hint rows 3 to 5 belong to event 1 and rows 0 to 2 to all others.
            int dy = selectedEvent != 1 ? 0 : 3;
            drawDialogBox(graphics, 20, 10, 136, 32, true);
            for(int i = 0; i < 3; i++)
            {
                // The 5 sits inside the shift: at width 176, a 20 character line gives (5 + 176 -
                // 100) >> 1 = 40.
                int dx = 5 + (getWidth() - hintLines[dy + i].length() * 5) >> 1;
                drawText(hintLines[dy + i], dx, 15+i * 11, 5, 8, 24);
            }
    
        } else
        if(typeOfMsession == 5 && !attemptStarted && resultShown);
    }

    private void drawRepeatingImage(int i, int j, int k)
    {
        int l = getImageWidth(i);
        // j is the scroll offset. When the image's right end falls inside the panel, a copy is
        // drawn after it, and a third copy covers images narrower than the panel.
        if(j > l - 176)
            drawImage(i, panelX - j + l, panelY + k);
        drawImage(i, panelX - j, panelY + k);
        if(l < 176)
            drawImage(i, panelX - j + (l << 1), panelY + k);
    }

    private void layoutMenuItems(String as[], int ai[])
    {
        int i = as.length << 6;
        for(int j = 0; j < as.length; j++)
        {
            // Items start off the left edge, 64 pixels further apart each: with 7 items,
            // "PRACTICE" (64 px) starts at panelX - (64 + 448).
            int k = panelX - ((as[j].length() << 3) + i);
            i -= 64;
            ai[j] = k;
        }

    }

    // slides the menu items in (flag set) or out to the left
    private void isGameOver(String as[], int ai[], boolean flag)
    {
        int i = as.length << 6;
        if(flag)
        {
            int j = as.length;
            for(int l = 0; l < as.length; l++)
            {
                // Sliding in moves each item 16 pixels per call and clamps it at its centred x,
                // using 8 pixels per character.
                int j1 = getWidth() - (as[l].length() << 3) >> 1;
                if(ai[l] < j1)
                    ai[l] += 16;
                if(ai[l] > j1)
                    ai[l] = j1;
            }

        } else
        {
            int k = as.length;
            int i1 = 0;
            for(int k1 = 0; k1 < k; k1++)
            {
                int l1 = getWidth() - (as[k1].length() << 3) >> 1;
                int i2 = panelX - ((as[k1].length() << 3) + i);
                i -= 64;
                if(k1 != 0)
                    i1 = k1 - 1;
                // Sliding out, item k1 moves only once the item before it is at least 16 * k1
                // pixels left of item k1's centre. Item 0 compares with itself, so it moves at
                // once. Each item stops at its layoutMenuItems start.
                if(ai[i1] <= l1 - (k1 << 4))
                {
                    if(ai[k1] > i2)
                        ai[k1] -= 16;
                    if(ai[k1] < i2)
                        ai[k1] = i2;
                }
            }

        }
    }

    private void drawBackground(Graphics graphics)
    {
        int i = bgFrame * 270;
        int k = panelX;
        int l = panelY;
        saveClip();
        graphics.setColor(16777215);
        graphics.fillRect(panelX, panelY, 176, 208);
        // 18 rows of 15 tiles, 12x12 pixels each
	    for(int i1 = 0; i1 < 18; i1++)
        {
            int k1 = k;
            for(int j2 = 0; j2 < 15; j2++)
            {
                // Each background frame is 18 * 15 = 270 tile bytes in tables[0], and tile 0
                // leaves the white fill showing.
                byte data = tables[0][i++];
                if(data != 0)
                    drawImageClipped(1, data, 12, 12, k1, l);
                k1 += 12;
            }

            l += 12;
        }
        restoreClip();
        // This is set after drawing, so it applies to the next paint. It cycles through 16 frames
        // and changes every 2 frames; frameNumber 37 gives frame 2, at table offset 540.
        bgFrame = frameNumber >> 1 & 0xf;
        drawImage(34, getWidth() - getImageWidth(34) >> 1, 208 - getImageHeight(34));
    }

    private void drawDialogBox(Graphics graphics, int i, int j, int k, int l, boolean flag)
    {
        int i1 = k;
        int j1 = l;
        // While sliderHit is 1 the box is drawn at its animated size (maxThrows8 x
        // requestSources). Otherwise it is drawn at its full size and counts as finished.
        if(sliderHit == 1)
        {
            i1 = maxThrows8;
            j1 = requestSources;
        } else
        {
            active = true;
        }
        saveClip();
        drawImageClipped(4, 0, 8, 8, i, j);
        // Image 4 holds 8x8 tiles: 0 to 3 are the corners clockwise from top left, 4 and 5 the
        // left and right edges, and 6 and 7 the top and bottom edges. A 120 wide box takes 14 edge
        // tiles per side.
        int k1 = (i1 >> 3) - 1;
        int l1 = i + 8;
        for(int i2 = 0; i2 < k1; i2++)
        {
            drawImageClipped(4, 6, 8, 8, l1, j);
            drawImageClipped(4, 7, 8, 8, l1, j + j1);
            l1 += 8;
        }

        k1 = (j1 >> 3) - 1;
        l1 = j + 8;
        for(int j2 = 0; j2 < k1; j2++)
        {
            drawImageClipped(4, 4, 8, 8, i, l1);
            drawImageClipped(4, 5, 8, 8, i + i1, l1);
            l1 += 8;
        }

        drawImageClipped(4, 1, 8, 8, i + i1, j);
        drawImageClipped(4, 2, 8, 8, i + i1, j + j1);
        drawImageClipped(4, 3, 8, 8, i, j + j1);
        restoreClip();
        graphics.setColor(16777215);
        graphics.fillRect(i + 8, j + 8, i1 - 8, j1 - 8);
        // grow (flag set) or shrink the box by one step
        if(flag)
        {
            // Growing widens the box 8 pixels at a time with the height held at 16, then raises
            // the height to l. At full size, sliderHit moves from 1 to 2.
            if(maxThrows8 < k)
            {
                maxThrows8 += 8;
                requestSources = 16;
            } else
            if(requestSources < l)
            {
                requestSources += 8;
            } else
            {
                active = true;
                if(sliderHit == 1)
                    sliderHit = 2;
            }
        } else
        if(maxThrows8 > 16)
        {
            maxThrows8 -= 8;
        } else
        if(requestSources > 8)
        {
            requestSources -= 8;
        } else
        {
            active = true;
        }
    }
    
    public void run()
    {
        try
        {
            update:
            {
                // The loading state only sleeps 100 ms per pass, with no frame limiting or key
                // handling.
                if(gameState == 0)
                {
                    BaseCanvas.sleep(100);
                } else
                {
                	limitFrameRate(frameDelay);
                	frameNumber = getElapsedFrames();
                	passedFrames2++;
                	// passedFrames2 was just incremented, so it is 0 only after the int wraps.
                	if(passedFrames2 == 0)
                		quality = 1;
                	else {
                		// quality is frameNumber / passedFrames2 in fixed point, the average
                		// number of elapsed frames per pass.
                		quality = FixedMath.divideFixed(frameNumber << 8, passedFrames2 << 8) << 8;
                	}
                    if(gameState > 0 && keyStates[0])
                    {
                        switch(gameState)
                        {
                        case 3:
                        case 14:
                            // In states 3 and 14 the click sound plays unless sliderHit is 7, 22
                            // or 8.
                            if(sliderHit != 7 && sliderHit != 22 && sliderHit != 8)
                                break;
                            // break update skips the sound handling but still reaches repaint
                            // below.
                            break update;

                        case 6:
                        case 7:
                        case 8:
                        case 22:
                            // These states stop a looping sound and play no click.
                            if(soundPlayer != null && soundPlayer.loopingForever)
                                soundPlayer.stop();
                            break update;

                        default:
                            break;
                        }
                        if(soundPlayer != null && !soundPlayer.loopingForever)
                            soundPlayer.play(0);
                    }
                }
            }
            repaint();
            if(exitRequested)
            {
                exitRequested = true;
                // Resources are saved before quitting.
                saveResources();
                AXXLTMain.quit();
            } else
            {
                // callSerially runs this again after pending repaints are serviced, so each pass
                // must return rather than loop.
                display.callSerially(this);
            }
        }
        catch (OutOfMemoryError e)
        {
        	showOutOfMemory();
        }
        catch (Exception e)
        {
        	showErrorForm(e, 0);
        }
    }

    // draws a string with the bitmap font stored in image imageId
    private void drawText(String s, int i, int j, int k, int l, int imageId)
    {
        int characterOffset = 0;
        saveClip();
        for(int ii = 0; ii < s.length(); ii++)
        {
            // Each glyph advances k pixels after a 2 pixel margin: "AB" with k = 8 puts A at i + 2
            // and B at i + 10.
            int xPos = i + (k * ii + 2);
            char ch = s.charAt(ii);
            // Glyph order is A to Z at 0 to 25, digits at 26 to 35, then punctuation from 36, with
            // 57 unused. An unlisted character keeps the previous character's glyph, or 0 if it
            // comes first.
            if(ch >= '0' && ch <= '9')
                characterOffset = ch - 48 + 26;
            else
            if(ch >= 'A' && ch <= 'Z')
                characterOffset = ch - 65;
            else
            if(ch == '.')
                characterOffset = 36;
            else
            if(ch == ',')
                characterOffset = 37;
            else
            if(ch == '_')
                characterOffset = 38;
            else
            if(ch == '/')
                characterOffset = 39;
            else
            if(ch == '+')
                characterOffset = 40;
            else
            if(ch == '-')
                characterOffset = 41;
            else
            if(ch == '&')
                characterOffset = 42;
            else
            if(ch == '!')
                characterOffset = 43;
            else
            if(ch == '?')
                characterOffset = 44;
            else
            if(ch == '#')
                characterOffset = 45;
            else
            if(ch == '^')
                characterOffset = 46;
            else
            if(ch == '(')
                characterOffset = 47;
            else
            if(ch == ')')
                characterOffset = 48;
            else
            if(ch == '[')
                characterOffset = 49;
            else
            if(ch == ']')
                characterOffset = 50;
            else
            if(ch == '\\')
                characterOffset = 51;
            else
            if(ch == '=')
                characterOffset = 52;
            else
            if(ch == ';')
                characterOffset = 53;
            else
            if(ch == ':')
                characterOffset = 54;
            else
            if(ch == '<')
                characterOffset = 55;
            else
            if(ch == '>')
                characterOffset = 56;
            else
            if(ch == '*')
                characterOffset = 58;
            else
            if(ch == '@')
                characterOffset = 59;
            // A space advances the position without drawing.
            if(ch != ' ')
                drawImageClipped(imageId, characterOffset, k, l, xPos, j);
        }

        restoreClip();
    }

    private void setButtonSelected(int i, boolean flag)
    {
        // With flag set, only button i is left selected. Otherwise only i is cleared and the rest
        // are untouched.
        if(flag)
        {
            for(int j = 0; j < buttonState.length; j++)
                if(j == i)
                    buttonState[j] = true;
                else
                    buttonState[j] = false;

        } else
        {
            buttonState[i] = false;
        }
    }
}
