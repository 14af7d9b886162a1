/*
 * Runs the menus, banners and score screens shown around play in the stunt game. Each tick of
 * run() sleeps 50 ms, then updates the animation frame, blink or scroll timers for the current
 * screen code. It then repaints and queues itself again with Display.callSerially. keyPressed
 * turns key codes into six key ids and passes them to a handler for the current screen. The
 * handlers change screen and selection and save prevScreen/prevSelection so options, help and the
 * score table can return to where they were opened. When a handler sets exitRequested, the next
 * tick stops the loop and, based on the screen and selection left in place, creates, restarts or
 * resumes a StuntCanvas.
 */
package com.sellaza.games.XBikeStunts;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The thread field marks whether the tick loop is scheduled. The first tick runs on the thread
 * started by an entry method, and later ticks run through callSerially. run() sets thread to null
 * when it stops, so each entry method starts a new loop only when thread is null.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Current screen code. paint, keyPressed and run all switch on it, so any new screen needs a
     * case in each of them that applies.
     */
    private int screen = -3;
    /**
     * Screen to return to from options, help or the score table. paint also checks it for 5 to
     * draw level scenery behind options opened from pause, which needs stunt to be non-null.
     */
    private int prevScreen = -3;
    private int selection = -3;
    private int prevSelection = -3;
    /**
     * Set by handleHelp while an up or down key is held and cleared by keyReleased. drawHelp moves
     * the text by 2 pixels on each paint while a flag is set.
     */
    private boolean scrollDown = false;
    private boolean scrollUp = false;    
    
    /**
     * Lines of the high-score table: a title, a blank line, then one line per entry.
     * buildHelpLines fills it and drawCredits scrolls it.
     */
    private String[] helpLines;
    /**
     * Position of the initial being edited, kept between 0 and 2 by handleInitials.
     */
    private int initialIndex;
    /**
     * Flipped every 500 ms on the name-entry screen. While it is true, drawInitials hides the
     * selected initial, which makes it blink.
     */
    private boolean blinkHidden;
    XBikeStunts game;
    /**
     * Current stunt round. It is replaced when a round is launched from the exit branch of run()
     * and dropped when returning to the main screen.
     */
    StuntCanvas stunt;
    /**
     * Milliseconds since the game timer was last reset. run() updates it on screens 2 and 3, and
     * drawCredits turns it into the scroll position.
     */
    private int scrollTime;
    /**
     * Vertical offset of the help text. It stays at 0 or below and goes down by 2 per paint while
     * scrolling toward later lines.
     */
    private int scrollOffset;
    Display display;
    Thread thread;
    /**
     * Set by a handler to end the loop. It is read after the per-screen update in run(), so the
     * screen that set it still decides what gets launched.
     */
    private boolean exitRequested = false;
    /**
     * Animation frame index, always 0, 1 or 2, matching the three-frame strips drawn by
     * drawSpriteAt.
     */
    private int frame = 0;
    private Random random = new Random();
    private int width;
    private int height;
    private int[] xPoints = {0, 96, 96, 0};    
    private int[] yPoints = {0, 0, 65, 65};
    
    
    /**
     * Score being shown or ranked, set by endGame, showRecordEntry and showScore.
     */
    private int score;
    /**
     * One-based place found by insertRecord, printed by drawRanking.
     */
    private int rank;
    private Image logo; 
    /**
     * True when the round is started from the level-select screen. In that case run() begins the
     * new StuntCanvas at selectedLevel with a total score of 0.
     */
    boolean endlessMode;
    private int selectedLevel;
    /**
     * Makes sure sprite group 0 is loaded only once while the logo screen is up, even though that
     * case runs on every tick.
     */
    private boolean loaded = false;
    /**
     * Set when a record is confirmed on screen 8. After the record is saved on screen 9, the end
     * message (81) is shown instead of the main screen.
     */
    boolean recordPending = false;
    
    /**
     * Ascending upper score bounds searched by levelIndex. Its 18 entries give indexes 0 to 18,
     * and the ranking footer prints the result over the array length, so adding an entry changes
     * that denominator.
     */
    private static int[] levelThresholds = 
    {
        0,
        300,
        800,
        1200,
        1700,
        2200,
        2700,
        3200,
        3900,
        4500,
        5200,
        6000,
        8000,
        9000,
        9900,
        11500,
        13000,
        13100       
                
    };
    
    
    // screen
    // -1 main
    // -2 logo
    // -3 initial state
    
    // 0 home
    // 1 options
    // 2 high score table
    // 3 help
    // 5 pause
    // 7 game over menu
    // 4 enter name
    // 6 score
    // 8 record entry
    // 9 new record ranking
    // 10 next level banner
    // 11 level select menu
    // 12 score banner
    // 13 ranking
    // 14 home with level select
    // 81 end message
    
    
    /** Creates a new instance of GameCanvas */
    public GameCanvas(XBikeStunts game) 
    {
        this.game = game;
        
        display = this.game.display;
        
        width = getWidth();
        height = getHeight();
        
        xPoints[1] = width;
        xPoints[2] = width;
        yPoints[2] = height;
        yPoints[3] = height;
        
        // The constructor reads game.playerNames and playerScores here, so the game's record
        // arrays must exist before this canvas is built.
        buildHelpLines();
        
        try
        {                   
            // If the logo fails to load, the error is printed and logo stays null. Screen -2 still
            // draws it for up to 3000 ms.
            logo = Image.createImage("/XLogo.gif");            

        } 
        
        catch (IOException ioe) 
        {
            ioe.printStackTrace();            
        }
        
    }  
    
    /**
     * Makes this canvas current and starts the loop on the logo screen with selections reset. It
     * always starts a new thread, without checking whether one is already running.
     */
    public void start()
    {
        display.setCurrent(this);        
        screen = -2;
        prevScreen = -3;
        selection = 0;
        prevSelection = 0;
        exitRequested = false;
        thread = new Thread(this);
        thread.start();            
    }
    
    /**
     * Returns from a round to the pause menu. A new loop starts only if none is scheduled;
     * otherwise only the display is switched.
     */
    public void resumeGame()
    {
        exitRequested = false;
        if (thread == null)
        {
            screen = 5;
            selection = 0;
            thread = new Thread(this);
            thread.start();            
        }
        display.setCurrent(this);
    }
    
    /**
     * Ends a round. If the score earns a table place, the score screen (6) is shown; otherwise the
     * game-over menu (7) opens with its first option selected. insertRecord writes a qualifying
     * score into the game's tables at this point.
     */
    public void endGame(int score)
    {
        if (stunt != null)
        {
            stunt.transitionFlag = true;            
        }        
        exitRequested = false;
        if (thread == null)
        {
            this.score = score;
            if (insertRecord())
            {                
                screen = 6;
            }
            
            else
            {

                screen = 7;
                prevScreen = -3;
                selection = 0;
                prevSelection = 0;
                
            }
            
            thread = new Thread(this);
            thread.start();            
        }
        display.setCurrent(this);
    }

    /**
     * Shows the record-entry banner. The score is stored after the thread check, so it is updated
     * even when a loop is already running.
     */
    public void showRecordEntry(int score)
    {
  
        if (stunt != null)
        {            
            stunt.transitionFlag = true;
        }
        
        exitRequested = false;
        if (thread == null)
        {

            screen = 8;
            selection = 0;
            thread = new Thread(this);
            thread.start();            
        }
        this.score= score;
        display.setCurrent(this);
    }

    /**
     * Switches to the next-level banner. The StuntCanvas read by paint and run for this screen
     * must already hold the new levelIndex and totalScore.
     */
    public void nextLevel()
    {
        exitRequested = false;
        if (thread == null)
        {
            screen = 10;            
            thread = new Thread(this);
            thread.start();            
        }
        
        display.setCurrent(this);

    }

    /**
     * The score is set before the thread check so it is always updated. Screen 12 is chosen when
     * insertRecord places the score in the table, screen 13 otherwise; both show the ranking.
     */
    public void showScore(int score)
    {
        exitRequested = false;
        this.score = score;
        if (thread == null)
        {
            
            this.score = score;
            if (insertRecord())
            {                
                screen = 12;
            }
            
            else
            {
                screen = 13;                
            }
            
            thread = new Thread(this);
            thread.start();            
        }
        
        
        display.setCurrent(this);
    }

    /**
     * One tick: the per-screen update, then either a stop and launch when exitRequested is set, or
     * a repaint and another tick queued with callSerially. Every tick calls game.flashLights().
     */
    public void run() 
    {
        XBikeStunts.sleep(50);               
        
        game.flashLights();        
        
        switch (screen)
        {                        
            case 81: 
            case 5:
            case 6:
            case 7:
            case 9:
            case 0:
            case 1:
            case 11:
            case 12:
            case 13:
            case 8:
            case 14:
            case 10:
                // Steps frame through 0, 1, 2, 0, … once per tick on every animated screen.
                frame++;
                frame %= 3;
            break;  
            case 4:
                // Every 500 ms the timer is reset and blinkHidden flips, so the selected initial
                // is shown for 500 ms and hidden for 500 ms.
                if (game.elapsedMillis() > 500)
                        {
                            game.resetTimer();
                                  blinkHidden = !blinkHidden;
                        }
                frame++;
                frame %= 3;
            break;
            case 2:
            case 3:
                // Screens 2 and 3 store the elapsed time. Only drawCredits uses it to scroll; help
                // scrolls by key instead.
                scrollTime = (int)game.elapsedMillis();
            break;            
            case -2:
                
                try                             
                {  
                    
                    // The first tick on the logo screen loads sprite group 0 and starts the timer,
                    // so the 3000 ms below is counted from that load.
                    if (loaded == false)
                    {
                        
                        game.loadSpriteGroup(0);   
                        loaded = true;
                        game.resetTimer();            
                        scrollTime = 0;                        
                    }                               
                    
                   // After 3000 ms the logo is dropped and the timer reset. The menu with the
                   // level-select entry (14, selection -1) opens when game.soundEnabled is set;
                   // otherwise the plain home screen (0) opens.
                   if (game.elapsedMillis() > 3000)
                    {
                       
                        logo = null;
                        System.gc();  
                        game.resetTimer();                      
                       
                       if (game.soundEnabled)
                {
                     
                    screen = 14;
                    selection = -1;                             
                }
                
                else
                {
                
                    screen = 0;
                    selection = 0;                       
                }
              
                    }   
                                    
                } 
                
                catch (RuntimeException re) 
                {
                re.printStackTrace();
                }       
            break;
            
            case -1: 
                
                try                             
                {        
                    // Returning to the main screen from a round: the round is marked, its sprite
                    // group is unloaded by its soundId and the reference is dropped before group 0
                    // is reloaded.
                    if (stunt != null)
                    {
                        stunt.transitionFlag = true;
                        game.unloadSpriteGroup(stunt.soundId);
                        stunt = null;
                        System.gc();                            
                    }
                    
                    game.loadSpriteGroup(0);                                        
                    
                    
                    if (game.soundEnabled)
                    {                    
                        screen = 14;
                        selection = -1;                                
                    }
                    
                    else
                    {                    
                        screen = 0;
                        selection = 0;                          
                    }

                    game.resetTimer();                    
                    scrollTime = 0;                                            
                                    
                } 
                
                catch (RuntimeException re) 
                {
                re.printStackTrace();
                }      
            break;            
        }
                
        // The stop branch does not queue another tick. thread is cleared first so a later entry
        // method can start a new loop, then the screen and selection saved by the handler choose
        // what to launch.
        if (exitRequested)
        {
            thread = null;
            exitRequested = false;
            System.gc();            
            // Game-over menu, first option: the finished round's sprite group is unloaded and a
            // new default StuntCanvas is shown. stunt must be non-null here.
            if (screen == 7 && selection == 0)
            {
                game.unloadSpriteGroup(stunt.soundId);
                stunt = null;
                System.gc();                
                stunt = new StuntCanvas(game);        
                StuntCanvas.state = -3;                
                stunt.show();                
            }
            
            else if (screen == 4)
            {                
                // Endless mode: the new round gets soundId selectedLevel + 1, so city 0 uses sound
                // id 1, and it unloads group 0 first.
                if (endlessMode)
                {
                    stunt = null;
                    System.gc();                    
                    stunt = new StuntCanvas(game);         
                    stunt.unloadGroup = 0;
                    stunt.soundId = selectedLevel + 1;
                    stunt.levelIndex = selectedLevel;
                    stunt.totalScore = 0;
                    StuntCanvas.state = -3;                    
                    stunt.show(); 
                }
                
                else
                {
                // Normal start after name entry: a default StuntCanvas is created without
                // unloading the old one.
                stunt = new StuntCanvas(game);     
                StuntCanvas.state = -3;                
                stunt.show();
                }
            }
            
            else if (screen == 5 && selection == 0)
            {
                // Pause menu, first option: the existing round continues rather than a new one
                // being built.
                stunt.resume();
            }
            
            else if (screen == 10)
            {
                
                // Read the level, score and sound id before the old canvas is dropped, because the
                // new one continues from them. unloadGroup takes the old soundId and soundId
                // becomes level + 1, so level 2 gives sound id 3.
                int sound = stunt.soundId;
                int nextSound = stunt.levelIndex + 1;
                int level = stunt.levelIndex;
                int totalScore = stunt.totalScore;
              
                stunt = null;
                System.gc();                    
                stunt = new StuntCanvas(game);         
                stunt.unloadGroup = sound;
                stunt.soundId = nextSound;
                stunt.levelIndex = level;
                stunt.totalScore = totalScore;
                StuntCanvas.state = -3;                    
                stunt.show();                 
            }
        }        
            
        else
        {                                            
            // Normal tick: a repaint is requested and run() is queued again. callSerially runs it
            // after pending paints, which gives one update per painted frame.
            repaint();            
            display.callSerially(this);            
        }        
    }
    
    /**
     * Draws a scene. The first sprite argument, unless -1, is drawn whole at the top-left. The
     * second is a strip of three stacked frames, drawn at the bottom-left and then mirrored just
     * to its right, using the current frame. Callers in paint pass the level's full-screen picture
     * first and the strip second.
     */
    private void drawSpriteAt(DirectGraphics dg, int bkgSprite, int fgSprite)
    {       
        // The frame height is one third of the strip height. Drawing at height minus that height
        // puts the bottom of the frame on the bottom of the screen.
        int height2 = game.spriteHeight(fgSprite) / 3;
                    
            if (bkgSprite != -1)
        {
            game.drawSprite(dg, bkgSprite, true, 0, 0, 0);
        }
                    
            game.drawSpriteFrame(dg, fgSprite, true, frame, 3, 0, height - height2, 0);
            // The mirrored copy starts at the sprite's width, so the two copies sit side by side
            // across the screen.
            game.drawSpriteFrame(dg, fgSprite, true, frame, 3, game.spriteWidth(fgSprite), height - height2, DirectGraphics.FLIP_HORIZONTAL);                    
                    
    }
    
    public void paint(Graphics g) 
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        
        switch (screen)
        {
            case -1:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, width, height);
                // The splash is a 96 by 45 pixel buffer, centred vertically: on a 65-pixel screen
                // it starts at y = 10.
                dg.drawPixels(game.splashPixels, false, 0, 96, 0, (height - 45)/2, 96, 45, 0, 4444);                
            break;
            case -2:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, width, height);
                g.drawImage(logo, 0, 0, 0);
            break;
            case 0:
            case 1:
            case 12:
            case 11:
            case 14:
                // Options opened from pause, or the score banner, show the current level's scenery
                // because a round exists. Otherwise the menu background and centred title sprite
                // are drawn.
                if (prevScreen == 5 || screen == 12)
                {
                    // levelConfig column 1 picks the strip as an offset from sprite 5, and column
                    // 2 picks the full picture, where -1 means none.
                    int bkgSprite = 5 + StuntCanvas.levelConfig[stunt.levelIndex][1];
                    int fgSprite = 0 + StuntCanvas.levelConfig[stunt.levelIndex][2];
                    
                    if (StuntCanvas.levelConfig[stunt.levelIndex][2] == -1)
                    {
                            fgSprite = -1;
                    }
                    
                    drawSpriteAt(dg, fgSprite, bkgSprite);
                }                        
                
                else
                {                    
                    drawSpriteAt(dg, 0, 5);                        
                    // The title is centred with a random 0 or 1 pixel shift on each axis, so it
                    // shakes. For example, width 96 and sprite width 60 give x = 18 or 19.
                    int x = ((width - (game.spriteWidth(10)))>>1) + ((random.nextInt() & 0x3) >> 1);
                    int y = ((height - (game.spriteHeight(10)))>>1) + ((random.nextInt() & 0x3) >> 1);                     
                    game.drawSprite(dg, 10, true, x, y - 2, 0);
                  }
                
          
                drawFooter(g);                                      
            break;
            case 81:
            case 5:
            case 7:
            case 8:
            case 13:
                
                // These screens all draw over the round's current level scenery, so stunt must be
                // non-null when they paint.
                int bkgSprite = 5 + StuntCanvas.levelConfig[stunt.levelIndex][1];
                int fgSprite = 0 + StuntCanvas.levelConfig[stunt.levelIndex][2];
                    
                    if (StuntCanvas.levelConfig[stunt.levelIndex][2] == -1)
                    {
                            fgSprite = -1;
                    }
                    drawSpriteAt(dg, fgSprite, bkgSprite);    
               
                
                if (screen == 8)
                {
                    int x = ((width - (game.spriteWidth(31)))>>1) + ((random.nextInt() & 0x3) >> 1);
                    int y = ((height - (game.spriteHeight(31)))>>1) + ((random.nextInt() & 0x3) >> 1);
                    
                    game.drawSprite(dg, 31, true, x, y, 0);
                }
                
                else if (screen == 7 || screen == 13)
                {
                    int x = ((width - (game.spriteWidth(30)))>>1) + ((random.nextInt() & 0x3) >> 1);
                    int y = ((height - (game.spriteHeight(30)))>>1) + ((random.nextInt() & 0x3) >> 1);      
                    if (screen == 13)
                    {
                        // The ranking screen raises the game-over sprite by 10 pixels to leave
                        // room for the three footer lines.
                        y = y - 10;
                    }
                    game.drawSprite(dg, 30, true, x, y, 0);
                }
                
                drawFooter(g);                
            break;            
            case 10:
                // Indexes levelConfig with stunt.levelIndex - 1, so stunt.levelIndex must be at least 1
                // here. The banner shows the scenery of the level before stunt.levelIndex.
                int level = stunt.levelIndex - 1;               
                bkgSprite = 5 + StuntCanvas.levelConfig[level][1];
                fgSprite = 0 + StuntCanvas.levelConfig[level][2];
                    
                if (StuntCanvas.levelConfig[level][2] == -1)
                {
                    fgSprite = -1;
                }
                
                drawSpriteAt(dg, fgSprite, bkgSprite);   
                int x = ((width - (game.spriteWidth(31)))>>1) + ((random.nextInt() & 0x3) >> 1);
                int y = ((height - (game.spriteHeight(31)))>>1) + ((random.nextInt() & 0x3) >> 1);
                
                game.drawSprite(dg, 31, true, x, y - 10, 0);
                drawFooter(g);
            break;
            case 6:
                bkgSprite = 5 + StuntCanvas.levelConfig[stunt.levelIndex][1];
                fgSprite = 0 + StuntCanvas.levelConfig[stunt.levelIndex][2];
                    
                    if (StuntCanvas.levelConfig[stunt.levelIndex][2] == -1)
                    {
                        fgSprite = -1;
                    }
                    drawSpriteAt(dg, fgSprite, bkgSprite);      
                    // Screen 6 shows the award lines without the first one; screen 9 shows them
                    // all.
                    drawRanking(g, false);
                
            break;
            case 9:
                bkgSprite = 5 + StuntCanvas.levelConfig[stunt.levelIndex][1];
                fgSprite = 0 + StuntCanvas.levelConfig[stunt.levelIndex][2];
                    
                    if (StuntCanvas.levelConfig[stunt.levelIndex][2] == -1)
                    {
                        fgSprite = -1;
                    }
                    drawSpriteAt(dg, fgSprite, bkgSprite);      
                    drawRanking(g, true);
            break; 
            case 2:
                drawCredits(g);
            break;
            case 3:
                drawHelp(g);
            break;
            case 4:                                
                drawSpriteAt(dg, 0, 5);             
                drawInitials(g); 
                dg.drawPixels(game.menuPixels, true, 0, 96, 0, 58, 96, 7, 0, 4444);
                
            break;            
        }
        
        Image splashImage = null;                            
        System.gc();                           
    }    
    
    /**
     * Draws the award text with the player's initials, score and place filled in. The string array
     * from getAwardStrings must have at least six entries, because entries 1, 3 and 5 are
     * overwritten. fromFg chooses whether entry 0 is drawn, and the block is centred on the number
     * of lines drawn.
     */
    private void drawRanking(Graphics g, boolean fromFg)
    {        
        int y = 0;
        int inc = 8;
        int initialY;
        
        String[] strings = XBikeStunts.getAwardStrings();
        
        if (fromFg)
        {
            // Lines are 8 pixels apart and the block is centred. For example, 7 lines on a
            // 65-pixel screen start at (65 - 56) / 2 = 4.
            initialY = (height - (inc * strings.length))/ 2;
        }
        
        else
        {
            initialY = (height - (inc * (strings.length - 1)))/ 2;
        }
        
        
        strings[1] = new StringBuffer().append("").append(game.initials[0]).append(game.initials[1]).append(game.initials[2]).toString();        
        strings[3] = Integer.toString(score);
        // The place reads as "THE " plus the number and an English suffix: rank 3 gives "THE 3RD"
        // and rank 11 gives "THE 11TH". Rank 0 gets no suffix.
        strings[5] = new StringBuffer().append("THE ").append(Integer.toString(rank)).toString();
        
        if (rank == 1)
        {
            strings[5] = new StringBuffer().append(strings[5]).append("ST").toString();
        }
        
        if (rank == 2)
        {
            strings[5] = new StringBuffer().append(strings[5]).append("ND").toString();
        }
        
        if (rank == 3)
        {
            strings[5] = new StringBuffer().append(strings[5]).append("RD").toString();
        }
        
        if (rank > 3)
        {
            strings[5] = new StringBuffer().append(strings[5]).append("TH").toString();
        }
        
        y = initialY;    
        
        int start;
        
        if (fromFg)
        {
                start = 0;
        }
        
        else
        {
                start = 1;
        }
        
        // start is 0 or 1, so the line at index 0 is skipped when fromFg is false.
        for (int i = start; i < strings.length; i++)
        {                        
            game.drawText(g, strings[i], y, 0, 0, false);            
            y += inc;
        }
    }
    
    /**
     * Merges the current score and the game's initials into a copy of the record table and sorts
     * it from highest to lowest. It returns true only if the new entry lands in one of the first
     * ten places, and only then copies the table back into the game arrays. The copy back drops
     * the lowest entries that no longer fit.
     */
    private boolean insertRecord()
    {    
        boolean result = false;
        
        String myInitials = new StringBuffer().append("").append(game.initials[0]).append(game.initials[1]).append(game.initials[2]).toString();        
        try
        {     
        
            // One slot more than ten places holds the new entry. A record table longer than 11
            // makes arraycopy throw, which the catch below turns into a false result.
            int[] arr = new int[11];
            String[] initArr = new String[11];

            System.arraycopy(game.playerScores, 0, arr, 0, game.playerScores.length);
            System. arraycopy(game.playerNames,0,initArr,0,game.playerNames.length);

            arr[10] = score;              
            initArr[10] = myInitials;
            
            
            // Bubble sort: passes repeat until one makes no swap. For example, [900, 700, 400, …,
            // 500] moves the 500 up one slot per pass until it sits below 700.
            for (;;)
                { 
                    int swapped = 0; 
                    for (byte i = 0; i < arr.length-1; i++) 
                    { 
                        int record1 = arr[i];                     
                        int record2 = arr[i+1];
                        String init1 = initArr[i];                     
                        String init2 = initArr[i+1];

                        
                        // The comparison is strict, so equal scores never swap. A new score that
                        // ties an existing one stays below it.
                        if (record1 < record2)                              
                        { 
                            arr[i] = record2;                      
                            arr[i+1] = record1;
                            initArr[i] = init2;                      
                            initArr[i+1] = init1;
                                                        
                            swapped++; 
                        } 
                    } 
                    
                    if (swapped == 0)
                    {
                        break;                            
                    }
                }
            
           int j = 0;
           // Only the first ten places count. The new entry is found by matching both score and
           // initials, so if an existing entry has the same score and initials, the rank reported
           // is that entry's place.
           for (byte k = 0; k < 10; k++)
           {
               if (arr[k] == score)
               {                             
                   if (initArr[k].compareTo(myInitials) == 0)                         
                   {
                       rank = (byte)(k+1);
                       result = true;
                       break;
                   }
               }
           }
           
           
            if (result)
            {                
                System. arraycopy(initArr,0,game.playerNames,0,game.playerNames.length);
                System. arraycopy(arr,0,game.playerScores,0,game.playerScores.length);                
            }
           
            arr = null;
            initArr = null;  
           
         }     
        
         catch (Exception ex)
         {         
            
         }        
        
        return result;
    }
    
    /**
     * Draws the name-entry box centred on screen, then the three initials in fixed 12-pixel
     * columns. The selected one is skipped while blinkHidden is set.
     */
    private void drawInitials(Graphics g)
    {    
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);  
        game.drawSprite(dg, 9, false, ((width - game.spriteWidth(9))>>1), ((height - game.spriteHeight(9))>>1), 0);
        
        int textWidth = 34;
        
        int y = (height - 7) >> 1;        
        
        for (int i = 0; i < 3; i++)
        {      
            if (initialIndex != i || blinkHidden == false)
            {
                       
                // The row of initials is treated as 34 pixels wide and centred. On a 96-pixel
                // screen the initials go at x = 31, 43 and 55.
                game.drawText(g, new StringBuffer().append("").append(game.initials[i]).toString(), y, 1, (((width- textWidth)>> 1) + (i * 12)), false);        
            }
        }
    }
    
    /**
     * Draws the 7-pixel menu bar at y 58 and then the text for the current screen and selection.
     * Menu text is placed 20 pixels above the bottom of the screen.
     */
    private void drawFooter(Graphics g)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);  
        dg.drawPixels(game.menuPixels, true, 0, 96, 0, 58, 96, 7, 0, 4444);
        
        int y = getHeight() - 7 - 10 - 3;
        
        switch (screen)
        {
            case 0:                
                
                // Selection 2 shows menu string 3 and selection 3 shows string 2, matching what
                // handleHome opens for each selection.
                switch (selection)
                {
                    case 0:
                        game.drawText(g, XBikeStunts.getMenuString(0), y, 0, 0, true);
                    break;
                    case 1:
                        game.drawText(g, XBikeStunts.getMenuString(1), y, 0, 0, true);
                    break;
                    case 2:
                        game.drawText(g, XBikeStunts.getMenuString(3), y, 0, 0, true);
                    break;
                    case 3:
                        game.drawText(g, XBikeStunts.getMenuString(2), y, 0, 0, true);
                    break;                    
                    case 4:
                        game.drawText(g, XBikeStunts.getMenuString(4), y, 0, 0, true);
                    break;                    
                }
                
            break;
            case 1:
                switch (selection)
                {
                case 0: 
                    final String text = XBikeStunts.getMenuString(5);
                    // The vibration option shows its label followed by the on or off string for
                    // the current game.vibraEnabled value.
                    final String onOff = (game.vibraEnabled ? XBikeStunts.getMenuString(6) : XBikeStunts.getMenuString(7));
                    game.drawText(g, new StringBuffer().append(text).append(" ").append(onOff).toString(), y, 0, 0, true);
                break;                
                case 1:
                    game.drawText(g, XBikeStunts.getMenuString(8), y, 0, 0, true);
                break;            
                }                          
            break;
            case 5:
                
                switch (selection)
                {
                case 0:
                    game.drawText(g, XBikeStunts.getMenuString(9), y, 0, 0, true);
                break;                
                case 1:
                    game.drawText(g, XBikeStunts.getMenuString(1), y, 0, 0, true);
                break;            
                case 2:
                    game.drawText(g, XBikeStunts.getMenuString(2), y, 0, 0, true);
                break;            
                case 3:
                    game.drawText(g, XBikeStunts.getMenuString(10), y, 0, 0, true);
                break;            
                
                }
                
                
            break;
            case 7:
                switch (selection)
                {
                case 0:
                    game.drawText(g, XBikeStunts.getMenuString(11), y, 0, 0, true);
                break;
                case 1:
                    game.drawText(g, XBikeStunts.getMenuString(12), y, 0, 0, true);
                break;
                
                }
                
            break;
            
            case 10:
                // The banner reads the running total from the round, which must already hold the
                // score of the level just finished.
                game.drawText(g, new StringBuffer().append(XBikeStunts.getLevelString(0)).append(" ").append(stunt.totalScore).toString(), y - 16, 0, 0, false);
                game.drawText(g, XBikeStunts.getLevelString(2), y - 8, 0, 0, false);
                game.drawText(g, XBikeStunts.getLevelString(3), y, 0, 0, false);
            break;
            
            case 11:                
                
                // Selections 0 to 5 name the cities in StuntCanvas.cityNames and 6 is the back
                // entry; handleLevelSelect-style wrapping in keyPressed keeps selection in 0 to 6.
                if (selection <= 5)
                {
                    game.drawText(g, StuntCanvas.cityNames[selection], y, 0, 0, true);
                }
                
                else
                {
                    if (selection == 6)
                    {
                        game.drawText(g, XBikeStunts.getMenuString(8), y, 0, 0, true);
                    }
                }
            break;
            
            case 12:
                drawRanking(g, true);
            break;
           
           case 13:
               game.drawText(g, new StringBuffer().append(XBikeStunts.getLevelString(0)).append(" ").append(score).toString(), y - 16, 0, 0, false);
                   
               // For example, a score of 500 gives level 2 because it is above 300 but not above
               // 800, so the line reads "… 2/18 :" followed by the rank name for 2.
               int levelIndex = levelIndex(score);
               
                    game.drawText(g, new StringBuffer().append(XBikeStunts.getLevelString(1)).append(" ").append(levelIndex).append("/").append(levelThresholds.length).append(" :").toString(), y - 8, 0, 0, false);
                    game.drawText(g, XBikeStunts.getRankName(levelIndex), y, 0, 0, false);
            
           break;
            case 14:
                switch (selection)
                {
                case -1:
                    
                    game.drawText(g, XBikeStunts.getMenuString(13), y, 0, 0, true);
                break;
                case 0:
                    game.drawText(g, XBikeStunts.getMenuString(0), y, 0, 0, true);
                break;                
                case 1:
                    game.drawText(g, XBikeStunts.getMenuString(1), y, 0, 0, true);
                break;            
                case 2:
                    game.drawText(g, XBikeStunts.getMenuString(3), y, 0, 0, true);
                break;            
                case 3:
                    game.drawText(g, XBikeStunts.getMenuString(2), y, 0, 0, true);
                break;
                case 4:
                    game.drawText(g, XBikeStunts.getMenuString(4), y, 0, 0, true);
                break; 
                }
            break;
            case 81:
                y = (height - 40) / 2;
                game.drawText(g, XBikeStunts.getLevelString(11), y, 0, 0, false);
                game.drawText(g, XBikeStunts.getLevelString(12), y + 8, 0, 0, false);                
                game.drawText(g, XBikeStunts.getLevelString(13), y + 16, 0, 0, false);
                game.drawText(g, XBikeStunts.getLevelString(14), y + 24, 0, 0, false);
                game.drawText(g, XBikeStunts.getLevelString(15), y + 32, 0, 0, false);      
                
            break;
        }
    }
    
    /**
     * Handles the home menu that has the level-select entry. Selection runs from -1 to 4 and wraps
     * at both ends, with -1 opening level select. Options, help and the score table save the
     * current screen so they can return to it.
     */
    private void handleMenu(int keyId)
    {
        if (keyId == 0)
        {
            if (selection == -1)
            {
                screen = 11;
                selection = 0;
            }
            
            else if (selection == 0)
            {               
                endlessMode = false;
                screen = 4;                          
            }
            
            else if (selection == 1)
            {
                prevScreen = screen;
                prevSelection = selection;
                                
                screen = 1;
                selection = 0;
            }
            
            else if (selection == 3)
            {
                prevScreen = screen;
                prevSelection = selection;
                game.resetTimer();                
                scrollTime = 0;
                screen = 3;
                selection = 0;                                                                
                
            }
			            
            else if (selection == 2)
            {
                // The score table text is rebuilt each time it opens so it shows the latest
                // records, and the timer reset makes the scroll start at the bottom.
                buildHelpLines();
                prevScreen = screen;
                prevSelection = selection;
                game.resetTimer();                
                scrollTime = 0;
                
                screen = 2;
                selection = 0;
            }
            
            else if (selection == 4)
            {
                // Quitting sets exitRequested, so the next tick stops without launching a round,
                // because the screen is still 0 or 14.
                exitRequested = true;
                XBikeStunts.quit();                
            }
            
            
            
        }
		
	  else if (keyId == 2 || keyId == 4)
          {
              if (selection > -1)
              {
                  selection--;
              }
              
              else
              {
                 selection = 4; 
              }
          }
          
          else if (keyId == 3 || keyId == 5)
          {
              if (selection < 4)
              {
                  selection++;
              }
              
              else
              {
                  selection = -1;
              }
          }        
    }

	
    
        /**
         * Same as handleMenu without the level-select entry: selection runs from 0 to 4 and wraps.
         */
        private void handleHome(int keyId)
        {
		if (keyId == 0)
            {
                if (selection == 0)
                {
                        endlessMode = false;
                        screen = 4;                          
                }
                else if (selection == 1)
                {
                        prevScreen = screen;
                        prevSelection = selection;

                        screen = 1;
                        selection = 0;
                }

                else if (selection == 3)
                {
                        prevScreen = screen;
                        prevSelection = selection;
                        game.resetTimer();                
                        scrollTime = 0;
                        screen = 3;
                        selection = 0;                                                                

                }
                        
                else if (selection == 2)
                {
                        buildHelpLines();
                        prevScreen = screen;
                        prevSelection = selection;
                        game.resetTimer();                
                        scrollTime = 0;

                        screen = 2;
                        selection = 0;
                }

                else if (selection == 4)
                {
                        exitRequested = true;
                        XBikeStunts.quit();                
                }
            }

            else if (keyId == 2 || keyId == 4)
            {
                if (selection > 0)
                {
                    selection--;
                }

               else
               {
                   selection = 4; 
               }
            }
			
            else if (keyId == 3 || keyId == 5)
            {
                if (selection < 4)
                {
                    selection++;
                }

                else
                {
                    selection = 0;
                }
            }
        }

    /**
     * Selection 0 toggles vibration and selection 1 returns. Key id 1 also returns to the saved
     * screen and selection at any time.
     */
    private void handleOptions(int keyId)
    {
            if (keyId == 0)
            {
                if (selection == 0)
                {
                    game.vibraEnabled = !game.vibraEnabled;
                }

                else if (selection == 1)
                {

                    screen = prevScreen;
                    selection = prevSelection;
                }
            }

            else if (keyId == 1)
            {
                screen = prevScreen;
                selection = prevSelection;
            }

            else if (keyId == 2 || keyId == 4)
            {
                if (selection > 0)
                {
                    selection--;
                }
                 else
                {
                   selection = 1; 
                }
            }

            else if (keyId == 3 || keyId == 5)
            {
                if (selection < 1)
                {
                    selection++;
                }
              else
                {
                    selection = 0;
                }
            }        
    }

    /**
     * Either select key returns to the saved screen. Up sets scrollDown and down sets scrollUp,
     * which drawHelp reads as moving the text down or up.
     */
    private void handleHelp(int keyId)
    {

            if (keyId == 0 || keyId == 1)
            {
                screen = prevScreen;
                selection = prevSelection;
            }

            else if (keyId == 4)
            {
                scrollDown = true;
                scrollUp = false;                    
            }

            else if (keyId == 5)
            {
                scrollUp = true;    
                scrollDown = false;
            }        
    }

    /**
     * Left and right pick one of three initials, wrapping from 0 to 2. Up and down step that
     * letter through 'A' to 'Z', wrapping, so 'A' minus one becomes 'Z'. These are the same char
     * slots that insertRecord and drawRanking read.
     */
    private void handleInitials(int keyId)
    {
            if (keyId == 2)
            {
                if (initialIndex == 0)
                {
                    initialIndex = 2;                        
                }

                else
                {
                    initialIndex--;
                }
            }

            else if (keyId == 3)
            {
                if (initialIndex == 2)
                {
                        initialIndex = 0;                        
                }

             else
                {
                        initialIndex++;
                }
            }

            else if (keyId == 4)
            {
                if (game.initials[initialIndex] == 'A')
                {
                        game.initials[initialIndex] = 'Z';
                }

                else
                {
                        game.initials[initialIndex]--;
                }
            }

            else if (keyId == 5)
            {
                if (game.initials[initialIndex] == 'Z')
                {
                        game.initials[initialIndex] = 'A';
                }

                else
                {
                        game.initials[initialIndex]++;
                }
            }               

             else if (keyId == 0)
             { 
                    // Confirming the name stops the loop and gives up the display. With screen
                    // still 4, the next tick starts the round.
                    exitRequested = true;
                    display.setCurrent(null);                         
             }        
    }

    /**
     * Pause menu with four entries wrapping from 0 to 3. Resume stops the loop so the tick calls
     * stunt.resume(). Options and help save screen 5 to return to. Quit goes to screen -1, where
     * the next tick unloads the round.
     */
    private void handlePause(int keyId)
    {
               if (keyId == 0)
                {
                    if (selection == 0)
                    {
                        exitRequested = true;
                        display.setCurrent(null);                                        
                    }

                    else if (selection == 1)
                    {
                        prevScreen = screen;
                        prevSelection = selection;

                        screen = 1;
                        selection = 0;
                    }

                   else if (selection == 2)
                    {
                        prevScreen = screen;
                        prevSelection = selection;
                        // Unlike the home menu, the timer is not reset here. Help only scrolls by
                        // key, so this has no visible effect.
                        scrollTime = 0;
                        screen = 3;
                        selection = 0;                
                    }

                    else if (selection == 3)
                    {
                       screen = -1;
                       prevScreen = -3;
                       selection = 0;
                       prevSelection = selection;                                         

                       repaint();
                    }
                }

                else if (keyId == 2 || keyId == 4)
                {

                    if (selection > 0)
                    {
                        selection--;
                    }
                    
                    else
                    {
                        selection = 3;
                    }
                }

                else if (keyId == 3 || keyId == 5)
                {
                    if (selection < 3)
                    {
                        selection++;
                    }

                    else
                    {
                        selection = 0;
                    }
                }        
    }

				
    /**
     * Game-over menu with two entries. Selection 0 stops the loop so the next tick starts a new
     * round; selection 1 goes to the main screen through screen -1.
     */
    private void handleConfirm(int keyId)
    {
                if (keyId == 0)
                {
                    if (selection == 0)
                    {
                        exitRequested = true;
                        display.setCurrent(null);                            
                    }

                    else if (selection == 1)
                    {
                       screen = -1;
                       prevScreen = -3;
                       selection = 0;
                       prevSelection = selection;                                                

                       repaint();
                    }
                }

                else if (keyId == 2 || keyId == 4)
                {
                    if (selection > 0)
                    {
                        selection--;
                    }
                    
                    else
                    {
                        selection = 1;
                    }
                }

                else if (keyId == 3 || keyId == 5)
                {
                    if (selection < 1)
                    {
                        selection++;
                    }

                    else
                    {
                        selection = 0;
                    }
                }        
    }

    /**
     * Maps each key to an id: 0 for KEY_NUM5 or -6, 1 for -7, 2 for KEY_NUM4 or -3, 3 for KEY_NUM6
     * or -4, 4 for KEY_NUM2 or -1, and 5 for KEY_NUM8 or -2. Any other key leaves -1, which no
     * handler acts on. The id is then passed to the handler for the current screen.
     */
    public void keyPressed(int keyCode)
    {
        int keyId = -1;
        
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -6)
        {
            keyId = 0;
        }
        
        if (keyCode == -7)
        {
            keyId = 1;
        }
        
        if (keyCode == Canvas.KEY_NUM4 || keyCode == -3)
        {
            keyId = 2;
        }
        
        if (keyCode == Canvas.KEY_NUM6 || keyCode == -4)
        {
            keyId = 3;
        }
        
        if (keyCode == Canvas.KEY_NUM2 || keyCode == -1)
        {
            keyId = 4;
        }
        
        if (keyCode == Canvas.KEY_NUM8 || keyCode == -2)
        {
            keyId = 5;
        }                
        
        // menu
        if (screen == 14)
        {
            handleMenu(keyId);
        }
        
        // home
        else if (screen == 0)
        {
            handleHome(keyId);
        }
        
        // options
        else if (screen == 1)
        {
            handleOptions(keyId);
        }
        
        //help        
        else if (screen == 3)
        {
            handleHelp(keyId);
        }        
        
        // high score table
        else if (screen == 2)
        {
            // The score table compares the raw key codes, which accepts the same keys as ids 0 and
            // 1.
            if (keyCode == Canvas.KEY_NUM5 || keyCode == -6 || keyCode == -7)
            {                                
                screen = prevScreen;
                selection = prevSelection;
            }
        }
                      
        // enter name
        else if (screen == 4)
        {
            handleInitials(keyId);
        }
        
        // pause
        else if (screen == 5)
        {
            handlePause(keyId);
        }
        
        // game over
        else if (screen == 7)
        {
            handleConfirm(keyId);
        }        
        
        // score
        else if (screen == 6)
        {
            if (keyId == 0)
                {    
                    screen = 7;
                    selection = 0;
                    repaint();
                }
        }
        
        // record entry
        else if (screen == 8)
        {
            if (keyId == 0)
                {  
                    recordPending = true;
                   
                    // insertRecord runs again here with the current score and the initials just
                    // entered, choosing between the new-record ranking (9) and the end message
                    // (81).
                    if (insertRecord())
                    {                
                        screen = 9;
                    }
            
                    else
                    {

                        screen = 81;                        
                    }      
                }
        }

        // end message
        else if (screen == 81)
        {
            if (keyId == 0)
                {      
                    screen = -1;
                    prevScreen = -3;
                    selection = 0;
                    prevSelection = selection; 
                }
        }
        
        // new record
        else if (screen == 9)
        {
            if (keyId == 0)
            {   
                // Records are saved only when the player confirms the new-record screen.
                game.saveRecords();
               
                if (recordPending)
                {
                    recordPending = false;
                    screen = 81;                    
                }
                
                else
                {
                    screen = -1;
                    prevScreen = -3;
                    selection = 0;
                    prevSelection = selection; 
                }
            }
        }
                
        else if (screen == 10)
        {
            if (keyId == 0)
                {                                    
                    exitRequested = true;
                    display.setCurrent(null);                            
                }
        }
        
        else if (screen == 11)
            {
                if (keyId == 0)
                {
                    // Choosing a city turns on endless mode and stores the city as the starting
                    // level before name entry. The back entry and key id 1 return to the menu with
                    // the level-select entry selected.
                    if (selection >= 0 && selection <= 5)
                    {                        
                        endlessMode = true;
                        selectedLevel = selection;                                                
                        screen = 4;                   
                    }
                    
                    else
                    {
                        if (selection == 6)
                        {
                            screen = 14;
                            selection = -1;
                        }
                    }
                }

                else if (keyId == 2 || keyId == 4)
                {
                    if (selection > 0)
                    {
                        selection--;
                    }
                    
                    else
                    {
                        selection = 6;
                    }
                }

                else if (keyId == 3 || keyId == 5)
                {
                    if (selection < 6)
                    {
                        selection++;
                    }

                    else
                    {
                        selection = 0;
                    }
                }
                
                else if (keyId == 1)
                {
                    screen = 14;
                    selection = -1;
                }
            }

              
            else if (screen == 12)
            {
                if (keyId == 0)
                {
                   screen = 13;                    
                }
            }
            
            else if (screen == 13)
            {
                if (keyId == 0)
                {
                   screen = -1;
                   prevScreen = -3;
                   selection = 0;
                   prevSelection = selection;
                }
            }
    }    
    
    /**
     * Any key release stops help scrolling, whichever key was let go.
     */
    public void keyReleased(int keyCode)
    {
        scrollDown = false;
        scrollUp = false;
    }
    
   
    /**
     * Returns the first index whose threshold is at least the score. A score of 0 gives 0, 13100
     * gives 17, and anything above 13100 gives the array length, 18.
     */
    private int levelIndex(int score)
    {
        for (byte i = 0; i < levelThresholds.length; i++)
        {
            if (score <= levelThresholds[i])
            {
                return i;
            }
        }        
        
        return levelThresholds.length;
    }
    
    /**
     * Clears the screen and draws the help strings 8 pixels apart, starting one line below
     * scrollOffset. Only lines with y between -8 and 65 are drawn.
     */
    private void drawHelp(Graphics g)
    {
        g.setColor(0,0,0);
        g.fillRect(0,0,width,height);
        
        int scrollHeight = (XBikeStunts.getHelpStrings().length + 2) * 8;
        int totalHeight = this.height;
        
        if (scrollUp)
        {
            // Scrolling down to later lines stops once the offset has moved the full text height,
            // with two extra lines, past the screen height. Scrolling up stops at offset 0.
            if (-scrollOffset < scrollHeight - totalHeight)
            {
                scrollOffset -= 2;
            }
        }
        
        if (scrollDown)
        {
             if (scrollOffset < 0)
            {
                scrollOffset += 2;
            }
        }
        
        int i;        
        int y = scrollOffset;
        
        for (i = 0; i < XBikeStunts.getHelpStrings().length; i++)
        {            
            y += 8;
            
            if ((y > -8) && (y < 65))
            {                        
                    game.drawText(g, XBikeStunts.getHelpStrings()[i], y, 0, 0, false);                                
            }
        }
    }
    /**
     * Scrolls the high-score lines upward at one pixel per 50 ms, starting just below y 65. Once
     * the block has scrolled past its own height, the timer reset starts it again from the bottom.
     */
    private void drawCredits(Graphics g)
    {
        g.setColor(0,0,0);
        g.fillRect(0,0,width,height);
        
        
        int i;        
        int minY = -(8 * (game.playerNames.length + 2));        
        // For example, after 1000 ms y is 65 - 20 = 45, so the title line is drawn at 53.
        int y = 65 - scrollTime / 50;
        
        // minY is the height of the whole table, two header lines included, so the reset happens
        // only after every line has left the top.
        if (y < minY)
        {
            game.resetTimer();
            scrollTime = (int)game.elapsedMillis();
        }
        
        for (i = 0; i < helpLines.length; i++)
        {            
            y += 8;
            
            if ((y > -8) && (y < 65))
            {              
                game.drawText(g, helpLines[i], y, 0, 0, false);               
            }
        }
    }
    
    /**
     * Builds one line per record as place, name and score, followed by the two header lines. The
     * text is padded so columns line up in a fixed-width font.
     */
    private void buildHelpLines()
    {                
        int i, j, k;
        String s = null;            
        i = game.playerNames.length;
        helpLines = null;
        helpLines = new String[i + 2];
        
        for (j = 0; j < i; j++)
        {
            s = new String();
            String rank;  
            
            // Places 10 and above have two digits, so they get one space after the number instead
            // of two.
            if (j > 8)
            {
                rank = new StringBuffer().append(j + 1).append(" ").toString();     
            }
            
            else
            {
                rank = new StringBuffer().append(j + 1).append("  ").toString();      
            }
            
            String score = Integer.toString(game.playerScores[j]);
            // The score is left-padded with spaces to seven characters: 300 gets four spaces.
            // Longer scores get no padding.
            int temp = 7 - score.length();
            
            for (k = 0; k < temp; k++)
            {
                s = new StringBuffer().append(s).append(" ").toString();                               
            }
            
            score = new StringBuffer().append(s).append(score).toString();
            helpLines[j + 2] = new StringBuffer().append(rank).append(game.playerNames[j]).append(score).toString();
        }
        
        helpLines[0] = XBikeStunts.getMenuString(14);
        helpLines[1] = " ";
    }
}
