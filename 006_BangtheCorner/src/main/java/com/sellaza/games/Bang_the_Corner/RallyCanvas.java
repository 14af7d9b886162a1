/*
 * Runs a mobile racing game's menus, race loop and saved data on a fixed 176 by 208 canvas.
 * initGame starts a thread whose run loop paces frames to about 50 ms and acts on `state`: 0
 * menus, 1 racing, 2 set up a race, 3 and 5 return to the menus, and 4 passes to 3 one frame
 * later. Within the menus, `screen` picks what paint draws and which handler keyPressed calls. Key
 * codes become small action numbers in keyAction, and each handler changes screen, selections or
 * state. Race outcomes come back through finishRace and handleRaceEnd; settings and series
 * progress are two records of one record store, and opponent times are derived from split times
 * read from a resource.
 */
package com.sellaza.games.Bang_the_Corner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RallyCanvas extends GameCanvas implements Runnable {

    /**
     * Highest track index the track picker on screen 9 can reach. finishRace raises it by one when
     * the highest unlocked track is completed, up to 9.
     */
    int unlockedTracks = 0;
    /**
     * Loop state read by run, paint, keyPressed and keyReleased: 0 menus, 1 race running, 2 set up
     * a race on the next frame, 3 restart music then menus, 4 moves to 3 on the next frame, 5
     * menus without touching music.
     */
    int state = 0;
    /**
     * Track index within the series (pending mode 1). It is advanced by handleEndMenu and stored
     * in record 2 by buildProgressRecord.
     */
    int selectedTrack = 0;
    Thread gameThread;
    /**
     * Screen that handleVehicleSelect returns to after a choice on screen -2. It is set to -1
     * during loading.
     */
    int savedScreen;
    /**
     * Screen the options and text screens go back to. The value 7 also marks that they were opened
     * from the pause menu, which hides options row 0.
     */
    int previousScreen;
    /**
     * Menu shown while state is 0: -3 loading, -1 main menu, 1 options, 2 scrolling text, 5 mode
     * choice, 6 car strip, 7 pause, 8 race result, 9 track choice, 10 and 11 standings tables, 12
     * final rank, 13 reset prompt, 14 and 15 two-row dialogs, 16 series menu.
     */
    int screen;
    /**
     * Highlighted row of the two-row dialogs on screens 14 and 15. Row 0 carries out the dialog's
     * action and row 1 goes back.
     */
    int mainSelection = 1;
    /**
     * Index into renderer.strings chosen on screen -2 and passed to renderer.loadPage. It is saved
     * as a single byte in record 1.
     */
    int vehicleIndex;
    int levelIndex;
    int menuSelection;
    /**
     * Row on screen 5: 0 is the mode row and 1 is the back row.
     */
    int modeRow;
    /**
     * Mode picked on screen 5: 0 starts a single race, 1 a series. Screens 6 and 9 also use it to
     * decide where back leads.
     */
    int optionRow;
    int modeSelection;
    /**
     * Highlighted row on the race result screen 8. handleRaceMenu never lets it go below
     * resultStatus.
     */
    int congratsChoice;
    int trackSelection;
    /**
     * Track for single races. Left and right on screen 9 change it, and finishRace moves it on
     * after a counted race.
     */
    int currentTrack;
    /**
     * Action on screen 11: 0 starts the next series race, 1 returns to the main menu.
     * handleCongrats sets it to 1 after the last race.
     */
    int confirmChoice;
    int optionsSelection;
    /**
     * Row on reset prompt screen 13. Row 0 restores the track times from the backup.
     */
    int resultChoice;
    /**
     * True when record 2 holds a series that can be continued. When set, choosing the series mode
     * on screen 5 opens screen 16 instead of screen 6.
     */
    boolean hasSavedProgress = false;
    /**
     * Set to end the run loop after the current frame.
     */
    boolean stopRequested;
    /**
     * Screen 6 slot: values 0 to 2 show one frame of the car strip, and 3 is the back slot.
     */
    int detailStage;
    /**
     * Logical canvas size; initGame sets it to 176 by 208.
     */
    public static int canvasWidth;
    public static int canvasHeight;
    Bang_the_CornerMain midlet;
    RaceView gameModel;
    Random random;
    static int fullWidth;
    static int fullHeight;
    Display display;
    /**
     * Only toggled on the options screen and saved in record 1 in this class.
     */
    boolean soundEnabled = true;
    /**
     * Checked before startMusic in run and in the options handler; pauseGame clears it when the
     * game is hidden during menus.
     */
    boolean musicEnabled = true;
    TextRenderer renderer;
    /**
     * Glyph cell width handed to renderer.setFont.
     */
    static int glyphWidth = 8;
    /**
     * Glyph height for the font, and also the row pitch of the standings tables and result text
     * lines.
     */
    static int rowHeight = 15;
    /**
     * Vertical distance between consecutive menu rows.
     */
    static int itemSpacing = 19;
    /**
     * Player's 0-based rank from rankOfTime, which selects what drawCongrats shows.
     */
    int celebrationStage;
    /**
     * Number of rows the standings tables are scrolled down by.
     */
    int scrollOffset;
    /**
     * Upper bound for scrollOffset, computed in initGame.
     */
    int maxScroll;
    /**
     * The static block at the end of the class runs after these initialisers and sets this to 33
     * and bottomEdge to 155.
     */
    static int topMargin = 55;
    static int bottomEdge = 165;
    /**
     * Height of the menu area between topMargin and bottomEdge: 155 - 33 = 122.
     */
    static int listHeight;
    /**
     * Flag passed to finishRace. When true, the race is not recorded and no finish time is drawn.
     */
    boolean raceFinished;
    /**
     * Start time of the current frame; throttleFrame measures against it.
     */
    long frameStartTime;
    /**
     * 16.16 fixed-point speed factor passed to gameModel.update, where 65536 stands for 1.0.
     */
    int timeScale;
    /**
     * Milliseconds left in the 50 ms frame budget after the frame's work.
     */
    private int frameSlack;
    /**
     * Makes the next drawSplash fill the clip with black once before drawing.
     */
    boolean repaintNeeded;
    /**
     * True when finishRace moved currentTrack on to the next track.
     */
    boolean trackAdvanced;
    /**
     * Set to 1 only when the highest track is completed while it is already unlocked. That leaves
     * one selectable row on screen 8.
     */
    int resultStatus;
    /**
     * Medal slot index 0 to 2 from insertRecord, or 3 for no slot.
     */
    int rankPosition;
    /**
     * Width of the highlight box; the static block sets it to 156.
     */
    static int selectionWidth;
    /**
     * First visible text line on screen 2. run moves it and drawSplash caps it at the last line.
     */
    int scrollY;
    /**
     * Action from handleKey, or -1 for none. In menus it stays set until keyReleased clears it.
     */
    int keyAction;
    /**
     * Track and mode that state 2 passes to gameModel.setup on the next loop frame.
     */
    private int pendingTrack;
    private int pendingMode;
    /**
     * When set together with stopRequested, run ends the application after the loop stops.
     */
    boolean exitRequested;
    /**
     * Deep copy of trackTimes taken before saved settings are loaded, so restoreTrackTimes brings
     * back the resource values.
     */
    int[][] trackTimesBackup;
    /**
     * There are twelve names, and this count sets the size of every opponent array, the sorting
     * loops and the standings rows.
     */
    static final String[] opponentNames = {
        "M.Murphy", "H.Geoff", "P.Klugg", "B.Beck", "T.Wheeler", "W.Zanht",
        "D.Juster", "S.Joest", "J.Finn", "S.Boyle", "H.Pichler", "O.Holle"
    };
    /**
     * Player's best finish time per track, with 0 meaning no time yet. The ten entries cover
     * tracks 0 to 9.
     */
    static int[] bestTimes = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Split times in milliseconds per track, read from /tracktimes.dat with 2000 added to each.
     * The last entry of a row serves as the finish time.
     */
    static int[][] trackTimes;
    // Per track three medal slots, each a pair of (achieved flag, time limit)
    static int[] trackRecords;
    /**
     * Player's summed finish times across the series.
     */
    long totalTime;
    /**
     * Per opponent, the sum of finish times across the series so far, indexed by opponent number.
     */
    long[] playerTotals;
    /**
     * Opponent times for the current series track, flattened so that opponent l's split s sits at
     * l * splitCount + s.
     */
    long[] playerTimes;
    /**
     * Opponent numbers sorted by their time on the current series track.
     */
    int[] playerOrder;
    /**
     * Opponent numbers sorted by playerTotals, ascending.
     */
    int[] rankOrder;

    /**
     * Text page ids for the main menu. Rows 0 to 3 lead to screens 5, 1, 2 and 14 in
     * handleMainMenu.
     */
    private static final int[] mainMenuItems = {
        0, 1, 26, 2
    };
    /**
     * Text page ids for screen 5. Entry 0 or 1 labels the chosen mode, and entry 2 labels the back
     * row.
     */
    private static final int[] raceModeImages = {
        3, 4, 6
    };
    /**
     * Text page ids for the options rows. Rows 1 and 2 get an on or off page appended when drawn.
     */
    private static final int[] optionItems = {
        5, 27, 28, 6
    };
    /**
     * Text page ids for the pause menu. Rows 0 to 3 resume, open options, open the text screen and
     * open dialog 15.
     */
    private static final int[] modeMenuItems = {
        7, 1, 26, 8
    };
    private static final int[] extraImageIds = {
        6
    };

    /**
     * Text page ids for screen 16, handled by handleLevelSelect.
     */
    private static final int[] levelMenuItems = {
        34, 35, 6
    };

    /**
     * Resource file names. The position in this array is the slot used in images and in
     * imageGroups.
     */
    private static final String[] imageFileNames = {
        "menu.png",
        "fonts.png",
        "medale.png",
        "car_select.png",
        "car_select_back.png",
        "select_mode.png",
        "select_border.png",
        "intro.png",
        "congratulations.png"
    };

    /**
     * Shared image cache filled by loadImages. A null slot means the image is not loaded, failed
     * to load or was released.
     */
    static Image[] images = new Image[imageFileNames.length];

    /**
     * Group 0 holds only the intro image, which initGame loads and drawSplash releases after
     * drawing it. Group 1 holds every other image and is loaded at screen -3.
     */
    static final int[][] imageGroups = {
        {
            7
        }, {
            0, 8, 1, 3, 4, 5, 6, 2
        }
    };

    /**
     * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased. Nothing
     * runs until initGame starts the thread.
     */
    public RallyCanvas(Bang_the_CornerMain bang_the_CornerMain) {
        super(false);
        keyAction = -1;
        frameSlack = 0;
        repaintNeeded = true;
        trackAdvanced = false;
        resultStatus = 0;
        timeScale = 1 << 16;
        exitRequested = false;
        setFullScreenMode(true);
        midlet = bang_the_CornerMain;
    }

    /**
     * Must be called before anything else uses the canvas. It sets the sizes and loads the intro
     * image, and the rest of the loading happens on the new thread at screen -3.
     */
    void initGame() {
        canvasWidth = 176;
        canvasHeight = 208;
        fullWidth = 176;
        fullHeight = 208;
        display = Display.getDisplay(Bang_the_CornerMain.instance);
        loadImages(0);
        menuSelection = 0;
        modeRow = 0;
        optionRow = 0;
        congratsChoice = 0;
        // The standings show 13 rows (12 opponents plus the player) and (155 - 33) / 15 = 8 of
        // them fit, so the scroll limit is 12 + 1 - 8 = 5.
        maxScroll = opponentNames.length + 1 - (bottomEdge - topMargin) / rowHeight;
        random = new Random();
        frameStartTime = System.currentTimeMillis();
        stopRequested = false;
        // Screen -3 makes the first loop frame load everything while paint shows the intro image.
        screen = -3;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Records a single-race result when flag is false, then shows screen 8. Example: finishing
     * track 3 with unlockedTracks at 3 sets unlockedTracks to 4 and currentTrack to 4, and
     * trackAdvanced becomes true.
     */
    void finishRace(boolean flag) {
        trackAdvanced = false;
        repaintNeeded = true;
        raceFinished = flag;
        screen = 8;
        congratsChoice = 0;
        resultStatus = 0;
        if (!raceFinished) {
            // Keeps the lower time, treating 0 as no earlier time.
            if ((int) gameModel.finishTime < bestTimes[currentTrack] || bestTimes[currentTrack] == 0) {
                bestTimes[currentTrack] = (int) gameModel.finishTime;
            }
            // Medal slot 0 to 2 if the time met a slot limit, or 3 if it did not; drawRaceResult
            // shows the medal frame for 0 to 2.
            rankPosition = insertRecord((int) gameModel.finishTime, currentTrack);
            // Only completing the highest unlocked track opens a new one. On track 9, with nothing
            // left to unlock, only the second result row remains selectable.
            if (unlockedTracks == currentTrack) {
                if (unlockedTracks < 9) {
                    unlockedTracks++;
                } else {
                    resultStatus = 1;
                    congratsChoice = 1;
                }
            }
            // Moving to the next track resets the status, so the first result row (race the next
            // track) becomes selectable again.
            if (currentTrack < 9) {
                currentTrack++;
                trackAdvanced = true;
                resultStatus = 0;
                congratsChoice = 0;
            }
        }
        // Passes through state 4 and then 3 on the following frames, which restarts the music if
        // enabled and returns to state 0.
        state = 4;
        repaint();
    }

    /**
     * Forces a full black clear on the next menu paint after the canvas is shown again.
     */
    protected void showNotify() {
        repaintNeeded = true;
    }

    /**
     * Hiding the canvas in the middle of a race pauses it. In menus it stops the music instead.
     */
    protected void hideNotify() {
        pauseGame(System.currentTimeMillis());
    }

    /**
     * Called when a series race ends. For track 9 of the model it adds this race to the totals,
     * ranks the player and opens screen 12. Otherwise it saves series progress and opens the
     * standings on screen 10.
     */
    void handleRaceEnd() {
        repaintNeeded = true;
        if (gameModel.levelIndex == 9) {
            // The totals for track 9 are added here, and handleStandings skips adding them when
            // selectedTrack is 9.
            updateTotals(gameModel.finishTime, gameModel.levelIndex, true);
            celebrationStage = rankOfTime(totalTime);
            screen = 12;
            hasSavedProgress = false;
        } else {
            hasSavedProgress = true;
            saveProgress();
            screen = 10;
        }
        // Settings are saved on both paths, so hasSavedProgress is stored with the value just set.
        saveSettings();
        scrollOffset = 0;
        state = 4;
        repaint();
    }

    /**
     * l is the pause moment, which resumeGame later subtracts from. In menus (state 0) this only
     * stops the music and turns the music flag off, unless an exit is underway.
     */
    void pauseGame(long l) {
        repaintNeeded = true;
        if (state == 0) {
            if (!exitRequested) {
                musicEnabled = false;
            }
            stopMusic();
            return;
        }
        repaintNeeded = true;
        // Clearing every held key stops the car from keeping an input that was released while
        // paused.
        for (int i = 0; i < gameModel.keyHeld.length; i++) {
            gameModel.keyHeld[i] = false;
        }
        // lapStartTime holds the pause moment, which resumeGame uses to work out the paused
        // duration.
        gameModel.lapStartTime = l;
        // Opens the pause menu and makes the menus active.
        screen = 7;
        modeSelection = 0;
        state = 0;
    }

    void resumeGame() {
        // Moves countdownStart forward by the time elapsed since pauseGame stored lapStartTime.
        gameModel.countdownStart += System.currentTimeMillis() - gameModel.lapStartTime;
        state = 1;
        timeScale = 1 << 16;
    }

    // Waits out the rest of a 50 ms frame and sets the 16.16 time scale for slow frames
    long throttleFrame(long l) {
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
        }
        // The elapsed time includes the fixed 10 ms sleep above and everything since the previous
        // frame began.
        long l1 = System.currentTimeMillis() - l;
        if (l1 > 50L) {
            // Slow frames scale game time by elapsed / 50. Example: 75 ms gives divideFixed(75 <<
            // 16, 50 << 16) = 98304, which is 1.5.
            timeScale = divideFixed((int) l1 << 16, 50 << 16);
        } else {
            timeScale = 1 << 16;
        }
        frameSlack = 0;
        if (l1 <= 50L) {
            // Example: a 20 ms frame leaves 30 ms of slack.
            frameSlack = 50 - (int) l1;
        }
        // Slack of 10 ms or less is not slept away.
        if (frameSlack > 10) {
            try {
                Thread.sleep(frameSlack);
            } catch (InterruptedException e1) {
            }
        }
        return l1;
    }

    // 16.16 fixed-point helpers
    public static final int addFixed(int i, int j) {
        // In 16.16 format, adding and subtracting need no scaling.
        return i + j;
    }

    public static final int subtractFixed(int i, int j) {
        return i - j;
    }

    public static final int multiplyFixed(int i, int j) {
        // The product is taken in long and shifted back by 16. Example: 1.5 * 2.0 is 98304 *
        // 131072 >> 16 = 196608, which is 3.0.
        return (int) ((long) i * (long) j >> 16);
    }

    public static final int divideFixed(int i, int j) {
        // A zero divisor returns 0 instead of throwing.
        int k = 0;
        if (j != 0) {
            // Shifting the dividend left by 32 and the quotient right by 16 keeps 16 fraction
            // bits. Example: (75 << 16) / (50 << 16) gives 98304.
            k = (int) (((long) i << 32) / (long) j >> 16);
        }
        return k;
    }

    /**
     * Loop thread body. Each pass paces the frame, advances the state machine, then paints
     * synchronously, until stopRequested is set.
     */
    public void run() {
        do {
            // Measures against the previous frame's start and then sets a new start time for this
            // frame.
            throttleFrame(frameStartTime);
            frameStartTime = System.currentTimeMillis();
            switch (state) {
                case 0:
                    switch (screen) {
                        case -3:
                            // Loading order matters: the track times must exist before
                            // backupTrackTimes and the record store use them, and images[1] must
                            // be loaded before renderer.setFont.
                            loadTrackTimes();
                            gameModel = new RaceView(this);
                            // The backup is taken before loadSettings may overwrite trackTimes, so
                            // it holds the resource values.
                            backupTrackTimes();
                            // Saved settings are read only when the store already held records. On
                            // first run the defaults just written are kept.
                            if (openRecordStore()) {
                                loadSettings();
                            }

                            loadImages(1);
                            gameModel.loadImages();
                            renderer = new TextRenderer();
                            renderer.setFont(images[1], glyphWidth, rowHeight);
                            renderer.loadStrings();
                            vehicleIndex = 0;
                            renderer.loadPage(vehicleIndex);
                            repaintNeeded = true;
                            savedScreen = -1;
                            // Reads the MIDI bytes once. startMusic builds the player from them.
                            prepareMusic();
                            if (musicEnabled) {
                                startMusic();
                            }
                            // Main menu.
                            screen = -1;
                            System.gc();
                            break;

                        case 2:
                            // keyAction stays set until the key is released, so holding up or down
                            // scrolls one line every frame.
                            switch (keyAction) {
                                case 4:
                                    if (scrollY > 0) {
                                        scrollY--;
                                    }
                                    break;

                                case 5:
                                    // There is no upper bound here; drawSplash caps scrollY at the
                                    // last start line when it draws.
                                    scrollY++;
                                    break;

                                default:
                                    break;
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case 1:
                    try {
                        // Exceptions are printed and the loop keeps running, so one bad frame does
                        // not stop the thread.
                        gameModel.update(timeScale);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;

                case 2:
                    // Menu music stops before the race is built. State 1 runs the race from the
                    // next frame.
                    stopMusic();
                    gameModel.setup(pendingTrack, pendingMode);
                    state = 1;
                    break;

                case 3:
                    // Return to the menus from a race or result, restarting the music when
                    // enabled.
                    if (musicEnabled) {
                        startMusic();
                    }
                    repaintNeeded = true;
                    state = 0;
                    break;

                case 4:
                    // Delays the music restart of state 3 by one frame.
                    state = 3;
                    break;

                case 5:
                    // Return to the menus without starting music.
                    repaintNeeded = true;
                    state = 0;
                    break;

                default:
                    break;
            }

            // serviceRepaints makes paint finish before the next frame begins.
            repaint();
            serviceRepaints();
        } while (!stopRequested);
        // Resetting the flag and clearing the thread reference lets a new thread be started later.
        stopRequested = false;
        gameThread = null;
        // Only the quit dialog sets exitRequested, so only that path ends the application.
        if (exitRequested) {
            try {
                midlet.destroyApp(false);
                midlet.notifyDestroyed();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws according to the loop state. In state 4 nothing is drawn.
     */
    public void paint(Graphics graphics) {
        switch (state) {
            default:
                break;

            case 0:
                drawSplash(graphics);
                break;

            case 1:
                try {
                    gameModel.render(graphics);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;

            case 2:
            case 3:
            case 5:
                // States 2, 3 and 5 show text page 29 on black, along the bottom edge.
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, graphics.getClipWidth(), fullHeight);
                graphics.setColor(255, 255, 255);
                Font font = Font.getDefaultFont();
                graphics.setFont(font);
                int i = fullHeight - font.getHeight();
                graphics.drawString(renderer.pages[29], 0, i, 0);
                break;
        }
    }

    private int imageWidth(int i) {
        return images[i].getWidth();
    }

    private int imageHeight(int i) {
        return images[i].getHeight();
    }

    /**
     * When a flag is set, the given coordinate is replaced by the centred one; subtraction binds
     * tighter than the shift. Example: a 100 wide image on the 176 wide canvas gets x = (176 -
     * 100) >> 1 = 38.
     */
    private void drawImageAligned(Graphics graphics, int i, int j, int k, boolean flag, boolean flag1) {
        if (flag) {
            j = canvasWidth - images[i].getWidth() >> 1;
        }
        if (flag1) {
            k = canvasHeight - images[i].getHeight() >> 1;
        }
        graphics.drawImage(images[i], j, k, 0);
    }

    /**
     * Draws page i with mode 1 and page j with mode 2 on the bottom text row, 4 pixels in from
     * each side. Passing -1 skips a page.
     */
    void drawSideIcons(Graphics graphics, int i, int j) {
        int k = 4;
        int l = (canvasHeight - renderer.getCharHeight()) - 1;
        l--;
        if (i != -1) {
            renderer.drawPage(graphics, i, k, canvasWidth - k, l, 1);
        }
        if (j != -1) {
            renderer.drawPage(graphics, j, k, canvasWidth - k, l, 2);
        }
    }

    /**
     * Menu painter for state 0. It clears the screen when repaintNeeded is set, then draws the
     * background and the current screen.
     */
    void drawSplash(Graphics graphics) {
        if (repaintNeeded) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            repaintNeeded = false;
        }
        switch (screen) {
            case -3:
                // The intro image is released after it is first drawn, so later paints of screen
                // -3 find a null slot and draw nothing more.
                if (images[7] != null) {
                    drawImageAligned(graphics, 7, 0, 0, true, true);
                    releaseImages(0);
                    System.gc();
                }
                break;

            case -2:
            case -1:
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
                // No break: these screens draw the shared background image 0 and then fall into
                // drawScreen.
                drawImageAligned(graphics, 0, 0, 0, true, true);

            // Screen 12 goes straight to drawScreen because drawCongrats draws its own background.
            case 12:
                drawScreen(graphics);
                break;

            case 2:
                drawImageAligned(graphics, 0, 0, 0, true, true);
                // Number of text lines that fit in the list area.
                int i = listHeight / renderer.getCharHeight();
                int j = 30;
                // Largest first line allowed, so that the last line of page 30 is still shown when
                // scrolled to the end.
                int k = renderer.measurePage(j, 3, topMargin, canvasWidth - 6, listHeight) - i + 1;
                if (scrollY > k) {
                    scrollY = k;
                }
                // Spare pixels below the whole lines, split to centre the block vertically.
                int l = (listHeight - i * renderer.getCharHeight()) / 2;
                renderer.drawPageLines(graphics, j, 3, topMargin + l, canvasWidth - 6, listHeight, scrollY, 1);
                drawSideIcons(graphics, -1, 6);
                break;

            default:
                break;
        }
    }

    public void drawScreen(Graphics graphics) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        switch (screen) {
            case -2:
                drawTrackList(graphics);
                break;

            case -1:
                drawMainMenu(graphics);
                break;

            case 1:
                drawOptions(graphics);
                break;

            case 5:
                drawStartMenu(graphics);
                break;

            case 6:
                drawCarSelect(graphics);
                break;

            case 7:
                drawDifficultyMenu(graphics);
                break;

            case 8:
                drawRaceResult(graphics);
                break;

            case 9:
                drawRankingResult(graphics);
                break;

            case 10:
                drawTimesTable(graphics);
                break;

            case 11:
                drawTotalsTable(graphics);
                break;

            case 12:
                drawCongrats(graphics);
                break;

            case 13:
                drawSettingsMenu(graphics);
                break;

            case 14:
                drawQuitMenu(graphics);
                break;

            case 15:
                drawActionMenu(graphics);
                break;

            case 16:
                drawLevelMenu(graphics);
                break;

            default:
                break;
        }
    }

    /**
     * Centres three rows in the list area: 33 + ((122 - 57) >> 1) = 65 is the first row's y.
     */
    private void drawLevelMenu(Graphics graphics) {
        int k = levelMenuItems.length;
        int i = topMargin + (listHeight - itemSpacing * k >> 1);
        for (int j = 0; j < k; j++) {
            drawMenuItem(graphics, levelMenuItems[j], i + itemSpacing * j, levelIndex != j ? 2 : 3, 0);
        }
        drawSideIcons(graphics, 47, 6);
    }

    /**
     * Exit confirmation: prompt page 33 with two rows. mainSelection 0 highlights the first row.
     */
    private void drawQuitMenu(Graphics graphics) {
        int i = canvasWidth >> 3;
        int j;
        int k;
        // On a 176 wide canvas the prompt starts at 33 + (122 - 95) / 2 = 46 and the rows at 46 +
        // 57 = 103 and 122. Narrower canvases reserve one more row for the prompt.
        if (canvasWidth > 96) {
            j = topMargin + (listHeight - itemSpacing * 5) / 2;
            k = j + itemSpacing * 3;
        } else {
            j = topMargin + (listHeight - itemSpacing * 6) / 2;
            k = j + itemSpacing * 4;
        }
        renderer.drawPage(graphics, 33, i, canvasWidth - i, j, 0);
        drawMenuItem(graphics, 24, k, mainSelection != 0 ? 2 : 3, 0);
        drawMenuItem(graphics, 25, k + itemSpacing, mainSelection != 1 ? 2 : 3, 0);
        drawSideIcons(graphics, 47, 6);
    }

    /**
     * Same layout as drawQuitMenu, with prompt page 36. It serves dialog 15, opened from the pause
     * menu.
     */
    private void drawActionMenu(Graphics graphics) {
        int i = canvasWidth >> 3;
        int j;
        int k;
        if (canvasWidth > 96) {
            j = topMargin + (listHeight - itemSpacing * 5) / 2;
            k = j + itemSpacing * 3;
        } else {
            j = topMargin + (listHeight - itemSpacing * 6) / 2;
            k = j + itemSpacing * 4;
        }
        renderer.drawPage(graphics, 36, i, canvasWidth - i, j, 0);
        drawMenuItem(graphics, 24, k, mainSelection != 0 ? 2 : 3, 0);
        drawMenuItem(graphics, 25, k + itemSpacing, mainSelection != 1 ? 2 : 3, 0);
        drawSideIcons(graphics, 47, 6);
    }

    /**
     * Lists every renderer.strings entry, highlighting the one at vehicleIndex.
     */
    void drawTrackList(Graphics graphics) {
        int k = renderer.strings.length;
        int i = topMargin + (listHeight - itemSpacing * k >> 1);
        for (int j = 0; j < renderer.strings.length; j++) {
            int l = i + itemSpacing * j;
            if (vehicleIndex == j) {
                drawSelectionBox(graphics, l);
            }
            renderer.drawText(graphics, renderer.strings[j], 0, canvasWidth, l, 0);
        }
        drawSideIcons(graphics, 47, -1);
    }

    /**
     * Four rows centred in the list area: the first is at 33 + ((122 - 76) >> 1) = 56.
     */
    void drawMainMenu(Graphics graphics) {
        int k = mainMenuItems.length;
        int i = topMargin + (listHeight - itemSpacing * k >> 1);
        for (int j = 0; j < k; j++) {
            drawMenuItem(graphics, mainMenuItems[j], i + itemSpacing * j, menuSelection != j ? 2 : 3, 0);
        }
        drawSideIcons(graphics, 47, 2);
    }

    void drawOptions(Graphics graphics) {
        int i = optionItems.length;
        int j = topMargin + (listHeight - itemSpacing * i >> 1);
        for (int k = 0; k < i; k++) {
            if (k == 1) {
                // Sound row: the option label followed by page 21 when enabled or page 22 when
                // disabled.
                drawMenuText(graphics, (new StringBuffer()).append(renderer.pages[optionItems[k]]).append(soundEnabled ? renderer.pages[21] : renderer.pages[22]).toString(), j + itemSpacing * k, optionsSelection != k ? 2 : 3, 0);
            } else if (k == 2) {
                drawMenuText(graphics, (new StringBuffer()).append(renderer.pages[optionItems[k]]).append(musicEnabled ? renderer.pages[21] : renderer.pages[22]).toString(), j + itemSpacing * k, optionsSelection != k ? 2 : 3, 0);
            } else if (previousScreen != 7 || k != 0) {
                // The first entry is hidden when the options were opened from the pause menu
                drawMenuText(graphics, renderer.pages[optionItems[k]], j + itemSpacing * k, optionsSelection != k ? 2 : 3, 0);
            }
        }
        drawSideIcons(graphics, 47, 6);
    }

    /**
     * Mode choice: a panel with a border over the chosen half, the label for that mode in the
     * upper row, and a back row below it.
     */
    void drawStartMenu(Graphics graphics) {
        int i = modeRow != 0 ? 2 : 3;
        int j = modeRow != 1 ? 2 : 3;
        int k = topMargin;
        int l = bottomEdge;
        // Panel image 5 at (22, 60). The border image 6 is drawn at x = 23 for optionRow 0 or x =
        // 91 for optionRow 1.
        drawImageAligned(graphics, 5, 22, 60, false, false);
        if (optionRow == 0) {
            drawImageAligned(graphics, 6, 23, 61, false, false);
            drawMenuItem(graphics, raceModeImages[0], l - itemSpacing * 2, i, 0);
        } else if (optionRow == 1) {
            drawImageAligned(graphics, 6, 91, 61, false, false);
            drawMenuItem(graphics, raceModeImages[1], l - itemSpacing * 2, i, 0);
        }
        drawMenuItem(graphics, raceModeImages[2], (l - itemSpacing * 1), j, 0);
        drawSideIcons(graphics, 47, 6);
    }

    /**
     * Reset prompt: drawMenuItem returns 1, so the rows sit two spacings below the prompt.
     * Example: the prompt is at 33 + 30 = 63, and the rows at 101 and 120.
     */
    void drawSettingsMenu(Graphics graphics) {
        int i = itemSpacing;
        int j = topMargin + (listHeight >> 2);
        int k = j + i * 2 * drawMenuItem(graphics, 23, j, 2, 0);
        drawMenuItem(graphics, 25, k + i * drawMenuItem(graphics, 24, k, resultChoice != 0 ? 2 : 3, 0), resultChoice != 1 ? 2 : 3, 0);
        drawSideIcons(graphics, 47, 6);
    }

    void drawCarSelect(Graphics graphics) {
        // Height of one frame of the strip, a third of the image.
        int i = imageHeight(3) / 3;
        int l = 10;
        int k = 50;
        switch (detailStage) {
            case 0:
            case 1:
            case 2:
                // The car strip holds three cars stacked vertically
                graphics.clipRect(l, k, imageWidth(3), i);
                // Shifting the image up by whole frames inside the clip shows frame detailStage
                // only.
                drawImageAligned(graphics, 3, l, k - i * detailStage, false, false);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                break;

            case 3:
                // The back slot shows image 4, centred horizontally at y = 75.
                drawImageAligned(graphics, 4, 0, 75, true, false);
                break;

            default:
                break;
        }
        drawSideIcons(graphics, 47, 6);
    }

    /**
     * Pause menu: four rows centred like the main menu.
     */
    void drawDifficultyMenu(Graphics graphics) {
        int i = modeMenuItems.length;
        int j = topMargin + (listHeight - itemSpacing * i) / 2;
        for (int k = 0; k < i; k++) {
            drawMenuItem(graphics, modeMenuItems[k], j + itemSpacing * k, modeSelection != k ? 2 : 3, 0);
        }
        drawSideIcons(graphics, 47, 8);
    }

    /**
     * Result screen 8: the finish time and medal when the race counted, two action rows depending
     * on trackAdvanced and resultStatus, and the first medal limit.
     */
    void drawRaceResult(Graphics graphics) {
        if (!raceFinished) {
            int i = 3;
            int j = topMargin;
            renderer.drawPage(graphics, 15, i, canvasWidth, j, 1);
            renderer.drawText(graphics, formatTime(gameModel.finishTime), i, canvasWidth, j + rowHeight, 1);
            // Image 2 is a strip of three medal frames of equal width, and rankPosition picks the
            // frame.
            int k = imageWidth(2) / 3;
            int l = imageHeight(2);
            if (rankPosition >= 0 && rankPosition <= 2) {
                graphics.clipRect((canvasWidth - k) - 3, j + 3, k, l);
                drawImageAligned(graphics, 2, ((canvasWidth - k) - 3) - rankPosition * k, j + 3, false, false);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
            }
        }
        boolean flag = true;
        // In the last-track case the first row (page 10) is drawn but never highlighted, since
        // congratsChoice cannot go below resultStatus.
        if (!trackAdvanced && resultStatus == 1) {
            drawMenuItem(graphics, 10, bottomEdge - 2 * itemSpacing, 2, 0);
            drawMenuItem(graphics, 9, bottomEdge - itemSpacing, 3, 0);
        } else if (!trackAdvanced && resultStatus == 0) {
            drawMenuItem(graphics, 11, (bottomEdge - 2 * itemSpacing), (congratsChoice != 0 ? 2 : 3), 0);
            drawMenuItem(graphics, 9, (bottomEdge - itemSpacing), (congratsChoice != 1 ? 2 : 3), 0);
            // When the race did not move to a new track and the status is 0, the limit line is
            // left out.
            flag = false;
        } else if (trackAdvanced && resultStatus == 0) {
            drawMenuItem(graphics, 12, (bottomEdge - 2 * itemSpacing), (congratsChoice != 0 ? 2 : 3), 0);
            drawMenuItem(graphics, 9, (bottomEdge - itemSpacing), (congratsChoice != 1 ? 2 : 3), 0);
        }
        if (flag) {
            // Uses the track just raced, which is one before currentTrack after an advance; each
            // track has 6 record entries.
            int l1 = (trackAdvanced ? currentTrack - 1 : currentTrack) * 3 * 2;
            renderer.drawPage(graphics, 16, 3, canvasWidth, topMargin + 2 * rowHeight, 1);
            renderer.drawText(graphics, formatTime(trackRecords[l1 + 1]), 3, canvasWidth, topMargin + 3 * rowHeight, 1);
        }
        drawSideIcons(graphics, 47, 9);
    }

    /**
     * Track choice screen 9: the first medal limit, the best medal achieved, the best time, the
     * track name with arrows, and a back row.
     */
    void drawRankingResult(Graphics graphics) {
        renderer.drawPage(graphics, 16, 3, canvasWidth, topMargin, 1);
        int i = currentTrack * 3 * 2;
        renderer.drawText(graphics, formatTime(trackRecords[i + 1]), 3, canvasWidth, topMargin + rowHeight, 1);
        int j = images[2].getWidth() / 3;
        int k = -1;
        // Shows the frame of the best achieved slot: slot 0 uses offset 0, slot 1 one frame width
        // and slot 2 two frame widths.
        if (trackRecords[i] == 1) {
            k = 0;
        } else if (trackRecords[i + 2] == 1) {
            k = j;
        } else if (trackRecords[i + 4] == 1) {
            k = 2 * j;
        }
        if (k != -1) {
            graphics.clipRect((canvasWidth - j) - 3, topMargin + 3, j, images[2].getHeight());
            graphics.drawImage(images[2], (canvasWidth - j) - 3 - k, topMargin + 3, 0);
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
        }
        // Best time is shown only once one exists.
        if (bestTimes[currentTrack] != 0) {
            renderer.drawPage(graphics, 17, 3, canvasWidth, topMargin + 2 * rowHeight, 1);
            renderer.drawText(graphics, formatTime(bestTimes[currentTrack]), 3, canvasWidth, topMargin + 3 * rowHeight, 1);
        }
        // Track names are text pages 37 onward, one per track index.
        drawMenuText(graphics, (new StringBuffer()).append("< ").append(renderer.pages[37 + currentTrack]).append(" >").toString(), bottomEdge - 2 * itemSpacing, trackSelection != 0 ? 2 : 3, 0);
        drawMenuItem(graphics, 6, bottomEdge - itemSpacing, trackSelection != 1 ? 2 : 3, 0);
        drawSideIcons(graphics, 47, 6);
    }

    void drawTimesTable(Graphics graphics) {
        // With the static values, 122 / 15 = 8 rows fit, leaving (122 - 120) / 2 = 1 pixel of top
        // padding.
        int i = (bottomEdge - topMargin) / rowHeight;
        int j = (bottomEdge - topMargin - i * rowHeight) / 2;
        // Each opponent has one entry per split, so the stride is the split count of the series
        // track.
        drawStandings(graphics, playerTimes, playerOrder, trackTimes[selectedTrack].length, gameModel.finishTime, topMargin + j, bottomEdge - j);
        drawSideIcons(graphics, 49, -1);
    }

    void drawTotalsTable(Graphics graphics) {
        int i = (bottomEdge - topMargin) / rowHeight;
        int j = (bottomEdge - topMargin - i * rowHeight) / 2;
        // Totals hold one value per opponent, so the stride is 1 and the player row uses the
        // summed time.
        drawStandings(graphics, playerTotals, rankOrder, 1, totalTime, topMargin + j, bottomEdge - j);
        // The bottom page shows what selecting will do: next race (0) or main menu (1).
        if (confirmChoice == 0) {
            drawSideIcons(graphics, 48, -1);
        } else if (confirmChoice == 1) {
            drawSideIcons(graphics, 9, -1);
        }
    }

    /**
     * Final rank screen 12. Rank 0 shows image 8 on black. Ranks 1 and 2 show a medal frame on the
     * background. Higher ranks print the position.
     */
    void drawCongrats(Graphics graphics) {
        int j = 0;
        int k = 0;
        if (celebrationStage == 0) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            if (images[8] != null) {
                drawImageAligned(graphics, 8, 0, 0, true, true);
            }
        }
        if (celebrationStage > 0) {
            drawImageAligned(graphics, 0, 0, 0, true, true);
        }
        int l = imageWidth(2) / 3;
        int i1 = imageHeight(2);
        if (celebrationStage == 1 || celebrationStage == 2) {
            // Centres the medal frame and the title row together as one block.
            int j1 = (canvasWidth - l) >> 1;
            k = (canvasHeight - (i1 + rowHeight)) >> 1;
            graphics.clipRect(j1, k + rowHeight + 10, l, i1);
            // celebrationStage 1 or 2 selects the second or third frame of the medal strip.
            drawImageAligned(graphics, 2, j1 - celebrationStage * l, k + rowHeight + 10, false, false);
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
        }
        if (celebrationStage > 0) {
            if (celebrationStage > 2) {
                int i = topMargin + (listHeight - 3 * rowHeight) / 2;
                drawMenuItem(graphics, 13, i, 2, 0);
                // Prints the 1-based place. Example: stage 3 gives "4.".
                drawMenuText(graphics, (new StringBuffer()).append("").append(celebrationStage + 1).append(".").toString(), i + renderer.getCharHeight() * 2, 2, 0);
            } else {
                drawMenuItem(graphics, 13, k, 2, 0);
            }
            drawSideIcons(graphics, 49, -1);
        }
    }

    // Draws the opponents in the given order and inserts the player's row where the time fits
    void drawStandings(Graphics graphics, long[] al, int ai[], int i, long l, int j, int k) {
        // True once the player's row has been placed. After that, later opponents each move down
        // one row.
        boolean flag = false;
        int i1 = 0;
        int j1 = 0;
        while (i1 < opponentNames.length) {
            // Row y relative to the table top, moved up by the scroll amount.
            int k1 = j1 * rowHeight - scrollOffset * rowHeight;
            // i is the number of entries per opponent, so this reads the opponent's last entry,
            // which is its finish time.
            long l1 = al[ai[i1] * i + (i - 1)];
            String s = opponentNames[ai[i1]];
            int j2 = 2;
            // The player goes before the first opponent who is not faster, so ties rank the player
            // first. Decrementing i1 makes that opponent draw on the next row.
            if (!flag && l <= l1) {
                flag = true;
                i1--;
                // Only rows lying wholly between j and k are drawn. k1 + j >= j is the same as k1
                // >= 0.
                if (k1 + j >= j && k1 + j + rowHeight <= k) {
                    graphics.setColor(128, 0, 0);
                    graphics.fillRect(6, k1 + j, canvasWidth - 12, rowHeight);
                    renderer.drawPage(graphics, 14, 6, canvasWidth, k1 + j, 1);
                    String s1 = formatTime(l);
                    renderer.drawText(graphics, s1, 0, canvasWidth - 6, k1 + j, 2);
                }
            } else if (k1 + j >= j && k1 + j + rowHeight <= k) {
                String s2 = formatTime(l1);
                renderer.drawText(graphics, s, 6, canvasWidth, k1 + j, 1);
                renderer.drawText(graphics, s2, 0, canvasWidth - 6, k1 + j, 2);
            }
            i1++;
            j1++;
        }
        // A player slower than every opponent goes in the last row, index 12.
        if (!flag) {
            int l2 = opponentNames.length * rowHeight - scrollOffset * rowHeight;
            if (l2 + j >= j && l2 + j + rowHeight <= k) {
                graphics.setColor(128, 0, 0);
                graphics.fillRect(6, l2 + j, canvasWidth - 12, rowHeight);
                renderer.drawPage(graphics, 14, 6, canvasWidth, l2 + j, 1);
                String s3 = formatTime(l);
                renderer.drawText(graphics, s3, 0, canvasWidth - 6, l2 + j, 2);
            }
        }
    }

    /**
     * Formats milliseconds as minutes:seconds:hundredths, each padded to two digits. Example:
     * 83456 gives "01:23:45". Minutes above 99 print more digits.
     */
    String formatTime(long l) {
        long l1 = l / 1000L;
        int i = (int) (l1 / 60L);
        int j = (int) (l1 % 60L);
        // The leftover milliseconds after whole seconds, divided by 10. Example: 83456 - 83000 =
        // 456, which gives 45.
        int k = (int) (l - (i * 60 + j) * 1000) / 10;
        return (new StringBuffer()).append(i < 10 ? (new StringBuffer()).append("0").append(i).toString() : (new StringBuffer()).append("").append(i).toString()).append(":").append(j < 10 ? (new StringBuffer()).append("0").append(j).toString() : (new StringBuffer()).append("").append(j).toString()).append(":").append(k < 10 ? (new StringBuffer()).append("0").append(k).toString() : (new StringBuffer()).append("").append(k).toString()).toString();
    }

    /**
     * Checks time i against track j's three medal slots in order. The first slot whose limit the
     * time meets is marked achieved and its limit is lowered to the time. Example: limits 60000,
     * 62000, 64000 and a time of 61000 give slot 1, whose limit becomes 61000.
     */
    int insertRecord(int i, int j) {
        int k = 0;
        for (int j1 = 0; j1 < 3; j1++) {
            int k1 = j * 3 * 2 + j1 * 2;
            if (i <= trackRecords[k1 + 1]) {
                trackRecords[k1] = 1;
                trackRecords[k1 + 1] = i;
                return j1;
            }
        }
        // 3 means the time met no limit.
        return 3;
    }

    /**
     * Draws text page i at y = j, highlighting the row when k is 3. It returns 1, the number of
     * rows used, which drawSettingsMenu adds up.
     */
    private int drawMenuItem(Graphics graphics, int i, int j, int k, int l) {
        int i1 = 1;
        if (k == 3) {
            drawSelectionBox(graphics, j);
        }
        renderer.drawPage(graphics, i, 3, canvasWidth - 3, j, l);
        return i1;
    }

    /**
     * Same as drawMenuItem for a literal string.
     */
    private int drawMenuText(Graphics graphics, String s, int i, int j, int k) {
        int l = 1;
        if (j == 3) {
            drawSelectionBox(graphics, i);
        }
        renderer.drawText(graphics, s, 3, canvasWidth - 3, i, k);
        return l;
    }

    void drawSelectionBox(Graphics graphics, int i) {
        // The 21 pixel box is centred on a 15 pixel text row, so it starts 3 pixels above it.
        int j = (i - (21 - rowHeight) / 2);
        // Centred horizontally: (176 - 156) >> 1 = 10 on the fixed canvas.
        int k = canvasWidth - selectionWidth >> 1;
        graphics.setColor(0, 0, 0);
        graphics.drawRect(k, j, selectionWidth, 21);
        graphics.setColor(255, 174, 0);
        // Fills inside the 1 pixel black outline.
        graphics.fillRect(k + 1, j + 1, selectionWidth - 1, 20);
    }

    // Maps a key code to an action: 0 select, 1 back, 2 left, 3 right, 4 up, 5 down, 6 and 7 the keys 1 and 3
    void handleKey(int i) {
        // Unmapped keys leave -1, which every handler ignores.
        keyAction = -1;
        switch (i) {
            // These raw codes are checked before getGameAction.
            case -7:
                keyAction = 1;
                return;

            case -6:
                keyAction = 0;
                return;

            default:
                switch (getGameAction(i)) {
                    case UP:
                        keyAction = 4;
                        break;

                    case LEFT:
                        keyAction = 2;
                        break;

                    case RIGHT:
                        keyAction = 3;
                        break;

                    case DOWN:
                        keyAction = 5;
                        break;

                    case FIRE:
                        keyAction = 0;
                        break;

                    default:
                        break;
                }
                // Number keys are tried only when getGameAction gave none of the mapped actions.
                // Codes 48 to 57 are the characters '0' to '9'.
                if (keyAction != -1) {
                    return;
                }
                switch (i) {
                    case 52:
                        keyAction = 2;
                        break;

                    case 54:
                        keyAction = 3;
                        break;

                    case 50:
                        keyAction = 4;
                        break;

                    case 56:
                        keyAction = 5;
                        break;

                    case 53:
                        keyAction = 0;
                        break;

                    case 49:
                        keyAction = 6;
                        break;

                    case 51:
                        keyAction = 7;
                        break;

                    default:
                        break;
                }
                return;
        }
    }

    // Moves a selection up or down between the bounds, wrapping around at either end
    private int cycleIndex(int i, int j, int k, int l) {
        // Only actions 4 and 5 move the index; any other action returns j unchanged. Example: with
        // bounds 0 to 3, up from 0 gives 3 and down from 3 gives 0.
        switch (i) {
            case 4:
                if (j > k) {
                    j--;
                } else {
                    j = l;
                }
                break;

            case 5:
                if (j < l) {
                    j++;
                } else {
                    j = k;
                }
                break;

            default:
                break;
        }
        return j;
    }

    /**
     * Screen -2: up and down move through renderer.strings with wrap-around, and select loads that
     * entry's pages before going back.
     */
    void handleVehicleSelect() {
        switch (keyAction) {
            case 0:
                renderer.loadPage(vehicleIndex);
                screen = savedScreen;
                break;

            case 4:
            case 5:
                vehicleIndex = cycleIndex(keyAction, vehicleIndex, 0, renderer.strings.length - 1);
                break;

            default:
                break;
        }
    }

    /**
     * Main menu: select opens the screen for the row, back opens the exit dialog, and up and down
     * move with wrap-around.
     */
    void handleMainMenu() {
        switch (keyAction) {
            case 0:
                switch (menuSelection) {
                    case 0:
                        screen = 5;
                        modeRow = 0;
                        optionRow = 0;
                        break;

                    case 1:
                        // Recording the main menu here makes back on screens 1 and 2 return to it.
                        previousScreen = screen;
                        screen = 1;
                        optionsSelection = 0;
                        break;

                    case 2:
                        previousScreen = screen;
                        screen = 2;
                        scrollY = 0;
                        break;

                    case 3:
                        // The exit dialog opens with row 1, the return row, highlighted.
                        mainSelection = 1;
                        screen = 14;
                        break;

                    default:
                        break;
                }
                break;

            case 1:
                mainSelection = 1;
                screen = 14;
                break;

            case 4:
            case 5:
                menuSelection = cycleIndex(keyAction, menuSelection, 0, mainMenuItems.length - 1);
                break;

            default:
                break;
        }
    }

    /**
     * Options: row 0 opens the reset prompt, rows 1 and 2 toggle sound and music, and row 3 or
     * back returns to previousScreen.
     */
    void handleOptionsMenu() {
        switch (keyAction) {
            case 0:
                switch (optionsSelection) {
                    case 0:
                        // The reset prompt opens with row 1, which leaves times unchanged,
                        // highlighted.
                        resultChoice = 1;
                        screen = 13;
                        break;

                    case 1:
                        soundEnabled = !soundEnabled;
                        break;

                    case 2:
                        musicEnabled = !musicEnabled;
                        // From the pause menu only the flag changes. Playback follows it in state
                        // 3 when the menus are re-entered.
                        if (previousScreen != 7) {
                            if (musicEnabled) {
                                startMusic();
                            } else {
                                stopMusic();
                            }
                        }
                        break;

                    case 3:
                        screen = previousScreen;
                        break;

                    default:
                        break;
                }
                break;

            case 1:
                screen = previousScreen;
                break;

            case 4:
                if (optionsSelection > 0) {
                    optionsSelection--;
                } else {
                    optionsSelection = optionItems.length - 1;
                }
                // Row 0 is hidden when opened from pause, so moving up onto it wraps to the last
                // row. Example: up from 1 goes to 0, then to 3.
                if (previousScreen == 7 && optionsSelection == 0) {
                    optionsSelection = optionItems.length - 1;
                }
                break;

            case 5:
                if (optionsSelection < optionItems.length - 1) {
                    optionsSelection++;
                } else {
                    optionsSelection = 0;
                }
                // Likewise, wrapping down onto the hidden row 0 moves on to row 1.
                if (previousScreen == 7 && optionsSelection == 0) {
                    optionsSelection++;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reset prompt: row 0 restores the track times and row 1 keeps them; both return to the
     * options screen.
     */
    void handleSettingsMenu() {
        switch (keyAction) {
            case 0:
                switch (resultChoice) {
                    case 0:
                        // Only trackTimes is restored. The change reaches the store at the next
                        // saveSettings.
                        restoreTrackTimes();
                        break;

                    case 1:
                        break;

                    default:
                        // Any other row value leaves the screen unchanged.
                        return;
                }
                screen = 1;
                break;

            case 1:
                screen = 1;
                break;

            case 4:
            case 5:
                resultChoice = cycleIndex(keyAction, resultChoice, 0, 1);
                break;

            default:
                break;
        }
    }

    /**
     * Pause menu: resume the race, open options or the text screen, or open dialog 15. Back also
     * opens dialog 15.
     */
    void handleModeMenu() {
        switch (keyAction) {
            case 0:
                switch (modeSelection) {
                    case 0:
                        resumeGame();
                        break;

                    case 1:
                        // The options list starts at row 1 because row 0 is hidden when opened
                        // from pause.
                        optionsSelection = 1;
                        previousScreen = screen;
                        screen = 1;
                        break;

                    case 2:
                        previousScreen = screen;
                        screen = 2;
                        break;

                    case 3:
                        // Dialog 15 opens with row 1, the return to the pause menu, highlighted.
                        mainSelection = 1;
                        screen = 15;
                        break;

                    default:
                        break;
                }
                break;

            case 1:
                mainSelection = 1;
                screen = 15;
                break;

            case 4:
            case 5:
                modeSelection = cycleIndex(keyAction, modeSelection, 0, modeMenuItems.length - 1);
                break;

            default:
                break;
        }
    }

    /**
     * Mode choice: the mode row leads to screen 9 for single races, or to screen 16 or 6 for the
     * series; the back row leads to the main menu.
     */
    void handleStartMenu() {
        switch (keyAction) {
            case 0:
                if (modeRow == 0) {
                    if (optionRow == 0) {
                        screen = 9;
                        trackSelection = 0;
                    } else if (optionRow == 1) {
                        // A stored series first offers the choices on screen 16. Otherwise the
                        // series starts at the car strip.
                        if (hasSavedProgress) {
                            screen = 16;
                            levelIndex = 0;
                        } else {
                            screen = 6;
                            detailStage = 0;
                        }
                    }
                } else {
                    screen = -1;
                    menuSelection = 0;
                }
                break;

            case 1:
                screen = -1;
                menuSelection = 0;
                break;

            case 2:
                if (modeRow == 0) {
                    // With two modes, left and right both just toggle between them.
                    optionRow = (optionRow + 1) % 2;
                }
                break;

            case 3:
                if (modeRow == 0) {
                    optionRow = (optionRow + 1) % 2;
                }
                break;

            case 4:
            case 5:
                modeRow = cycleIndex(keyAction, modeRow, 0, 1);
                break;

            default:
                break;
        }
    }

    /**
     * Car strip: left, right, up and down cycle slots 0 to 3. Select on slots 0 to 2 starts a race
     * in the chosen mode, and on slot 3 goes back.
     */
    void handleTrackMenu() {
        switch (keyAction) {
            case 0:
                if (detailStage == 3) {
                    if (optionRow == 0) {
                        screen = 9;
                    } else if (optionRow == 1) {
                        screen = 5;
                    }
                } else if (optionRow == 0) {
                    trackAdvanced = false;
                    // Preset to "no medal" before a single race on currentTrack.
                    rankPosition = 3;
                    pendingTrack = currentTrack;
                    pendingMode = 0;
                    state = 2;
                } else if (optionRow == 1) {
                    // A series always starts from track 0 with zeroed totals and newly generated
                    // opponent times.
                    selectedTrack = 0;
                    resetPlayerTotals();
                    generateRaceTimes(selectedTrack);
                    pendingTrack = selectedTrack;
                    pendingMode = 1;
                    state = 2;
                }
                break;

            case 1:
                if (optionRow == 0) {
                    screen = 9;
                } else if (optionRow == 1) {
                    screen = 5;
                }
                break;

            case 2:
                // Left and right are turned into up and down so that cycleIndex moves the slot.
                keyAction = 4;
                detailStage = cycleIndex(keyAction, detailStage, 0, 3);
                break;

            case 3:
                keyAction = 5;
                detailStage = cycleIndex(keyAction, detailStage, 0, 3);
                break;

            case 4:
            case 5:
                detailStage = cycleIndex(keyAction, detailStage, 0, 3);
                break;

            default:
                break;
        }
    }

    /**
     * Result screen 8: row 0 races currentTrack again, and row 1 or back returns to screen 5.
     */
    void handleRaceMenu() {
        switch (keyAction) {
            case 0:
                // currentTrack may already point at the next track if finishRace advanced it.
                if (congratsChoice == 0) {
                    trackAdvanced = false;
                    state = 2;
                    pendingMode = 0;
                    pendingTrack = currentTrack;
                    repaint();
                } else if (congratsChoice == 1) {
                    screen = 5;
                }
                break;

            case 1:
                screen = 5;
                break;

            case 4:
            case 5:
                // resultStatus is the lower bound, so with status 1 only row 1 can be chosen.
                congratsChoice = cycleIndex(keyAction, congratsChoice, resultStatus, 1);
                break;

            default:
                break;
        }
    }

    /**
     * Track choice screen 9: left and right change the track, up and down move between the two
     * rows, and select goes to the car strip or back.
     */
    void handleDetailMenu() {
        switch (keyAction) {
            case 0:
                if (trackSelection == 0) {
                    screen = 6;
                    detailStage = 0;
                } else if (trackSelection == 1) {
                    screen = 5;
                }
                break;

            case 1:
                screen = 5;
                break;

            case 2:
                keyAction = 4;
                // Wraps within the unlocked tracks. Example: with unlockedTracks 2, left from
                // track 0 gives track 2.
                currentTrack = cycleIndex(keyAction, currentTrack, 0, unlockedTracks);
                break;

            case 3:
                keyAction = 5;
                currentTrack = cycleIndex(keyAction, currentTrack, 0, unlockedTracks);
                break;

            case 4:
            case 5:
                trackSelection = cycleIndex(keyAction, trackSelection, 0, 1);
                break;

            default:
                break;
        }
    }

    /**
     * Race standings screen 10: select adds this race to the totals and shows the totals table,
     * and up and down scroll.
     */
    void handleStandings() {
        switch (keyAction) {
            case 0:
                // Track 9's times were added in handleRaceEnd, so they are not added a second time
                // here.
                if (selectedTrack != 9) {
                    updateTotals(gameModel.finishTime, selectedTrack, true);
                }
                scrollOffset = 0;
                screen = 11;
                break;

            case 4:
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                break;

            case 5:
                if (scrollOffset < maxScroll) {
                    scrollOffset++;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Totals screen 11: select runs the next series race or returns to the main menu, depending on
     * confirmChoice.
     */
    void handleEndMenu() {
        switch (keyAction) {
            case 0:
                if (confirmChoice == 0) {
                    scrollOffset = 0;
                    // The next series race uses freshly generated opponent times for the following
                    // track.
                    selectedTrack++;
                    generateRaceTimes(selectedTrack);
                    pendingTrack = selectedTrack;
                    pendingMode = 1;
                    state = 2;
                    repaint();
                } else if (confirmChoice == 1) {
                    scrollOffset = 0;
                    screen = -1;
                    menuSelection = 0;
                }
                // Resetting to 0 makes the next totals table offer the next race again.
                confirmChoice = 0;
                break;

            case 4:
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                break;

            case 5:
                if (scrollOffset < maxScroll) {
                    scrollOffset++;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Final rank screen 12: select shows the standings without restarting music, then leads
     * through the totals table back to the main menu.
     */
    void handleCongrats() {
        switch (keyAction) {
            case 0:
                state = 5;
                screen = 10;
                confirmChoice = 1;
                scrollOffset = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Exit dialog 14: row 0 ends the loop and then the application, and row 1 or back returns to
     * the main menu.
     */
    private void handleQuitMenu() {
        switch (keyAction) {
            case 0:
                if (mainSelection == 0) {
                    stopRequested = true;
                    exitRequested = true;
                } else if (mainSelection == 1) {
                    screen = -1;
                }
                break;

            case 1:
                screen = -1;
                break;

            case 4:
            case 5:
                mainSelection = cycleIndex(keyAction, mainSelection, 0, 1);
                break;

            default:
                break;
        }
    }

    /**
     * Dialog 15 from the pause menu: row 0 abandons the race and returns to the mode screen, and
     * row 1 or back returns to the pause menu.
     */
    private void handleResultMenu() {
        switch (keyAction) {
            case 0:
                if (mainSelection == 0) {
                    // In a series past its first track, the progress is stored so it can be
                    // continued. On the first track any stored series is marked as gone.
                    if (gameModel.mode == 1 && selectedTrack > 0) {
                        hasSavedProgress = true;
                        saveProgress();
                    } else if (gameModel.mode == 1 && selectedTrack == 0) {
                        hasSavedProgress = false;
                    }
                    saveSettings();
                    screen = 5;
                    // State 3 restarts the music if enabled when the menus come back.
                    state = 3;
                    repaint();
                } else if (mainSelection == 1) {
                    screen = 7;
                }
                break;

            case 1:
                screen = 7;
                break;

            case 4:
            case 5:
                mainSelection = cycleIndex(keyAction, mainSelection, 0, 1);
                break;

            default:
                break;
        }
    }

    /**
     * Series menu screen 16: row 0 continues the stored series, row 1 starts a new one through the
     * car strip, and row 2 goes back.
     */
    private void handleLevelSelect() {
        switch (keyAction) {
            case 0:
                switch (levelIndex) {
                    case 0:
                        selectedTrack = 0;
                        // playerTotals must be allocated before loadProgress, which fills it by
                        // index. The totals and selectedTrack are then replaced by the stored
                        // values when the record reads.
                        resetPlayerTotals();
                        loadProgress();
                        generateRaceTimes(selectedTrack);
                        pendingTrack = selectedTrack;
                        pendingMode = 1;
                        state = 2;
                        repaint();
                        return;

                    case 1:
                        detailStage = 0;
                        screen = 6;
                        return;

                    case 2:
                        screen = 5;
                        return;

                    default:
                        return;
                }

            case 1:
                screen = 5;
                break;

            case 4:
            case 5:
                levelIndex = cycleIndex(keyAction, levelIndex, 0, levelMenuItems.length - 1);
                break;

            default:
                break;
        }
    }

    /**
     * During a race the released key is passed to the model as up. In menus the action is cleared,
     * which stops scrolling on screen 2.
     */
    protected void keyReleased(int i) {
        switch (state) {
            case 0:
                keyAction = -1;
                break;

            case 1:
                handleKey(i);
                gameModel.setKey(keyAction, false);
                break;

            default:
                break;
        }
    }

    /**
     * Converts the key, then sends it to the menu handler for the current screen or to the race.
     */
    protected void keyPressed(int i) {
        handleKey(i);
        switch (state) {
            case 0:
                switch (screen) {
                    case -2:
                        handleVehicleSelect();
                        break;

                    case -1:
                        handleMainMenu();
                        break;

                    case 1:
                        handleOptionsMenu();
                        break;

                    case 2:
                        if (keyAction == 1) {
                            screen = previousScreen;
                        }
                        break;

                    case 5:
                        handleStartMenu();
                        break;

                    case 6:
                        handleTrackMenu();
                        break;

                    case 7:
                        handleModeMenu();
                        break;

                    case 8:
                        handleRaceMenu();
                        break;

                    case 9:
                        handleDetailMenu();
                        break;

                    case 10:
                        handleStandings();
                        break;

                    case 11:
                        handleEndMenu();
                        break;

                    case 12:
                        handleCongrats();
                        break;

                    case 13:
                        handleSettingsMenu();
                        break;

                    case 14:
                        handleQuitMenu();
                        break;

                    case 15:
                        handleResultMenu();
                        break;

                    case 16:
                        handleLevelSelect();
                        break;

                    default:
                        break;
                }
                break;

            case 1:
                // Keys reach the model only while its state is 2.
                if (gameModel.state == 2) {
                    gameModel.setKey(keyAction, true);
                }
                // Back pauses the race in model states 1 and 2.
                if (keyAction == 1 && (gameModel.state == 2 || gameModel.state == 1)) {
                    pauseGame(System.currentTimeMillis());
                }
                break;

            default:
                break;
        }
    }

    // Record 2 of the store: championship totals, current track and the player's total time
    byte[] buildProgressRecord() {
        // Layout: one long per opponent total (12 * 8 bytes) when playerTotals exists, then an int
        // track and a long total, giving 108 bytes.
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        byte abyte0[] = null;
        try {
            // When totals were never allocated, as on first run, only the int and the long are
            // written, giving 12 bytes.
            if (playerTotals != null) {
                for (int i = 0; i < playerTotals.length; i++) {
                    dataoutputstream.writeLong(playerTotals[i]);
                }
            }
            dataoutputstream.writeInt(selectedTrack);
            dataoutputstream.writeLong(totalTime);
            abyte0 = bytearrayoutputstream.toByteArray();
        } catch (IOException ioexception) {
        } finally {
            try {
                dataoutputstream.close();
            } catch (IOException ioexception1) {
            }
            dataoutputstream = null;
            bytearrayoutputstream = null;
        }
        // Null if writing failed.
        return abyte0;
    }

    void saveProgress() {
        byte abyte0[] = buildProgressRecord();
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("xrally", true);
            // setRecord needs record 2 to exist, which openRecordStore ensures at startup. Any
            // failure, including a null array from the builder, is logged and nothing is
            // written.
            recordstore.setRecord(2, abyte0, 0, abyte0.length);
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // The store is closed even when writing failed.
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (RecordStoreException closeexception) {
                }
            }
        }
    }

    /**
     * Reads record 2 back in the order buildProgressRecord writes it.
     */
    private void loadProgress() {
        byte abyte0[] = null;
        try {
            RecordStore recordstore = RecordStore.openRecordStore("xrally", true);
            abyte0 = recordstore.getRecord(2);
            recordstore.closeRecordStore();
            recordstore = null;
        } catch (RecordStoreException recordstoreexception) {
        } catch (Exception exception) {
        }
        // A missing record or store error leaves every field as it was.
        if (abyte0 == null) {
            return;
        }
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try {
            // A short record ends in an IOException that is caught, leaving the fields not yet
            // read unchanged.
            for (int i = 0; i < playerTotals.length; i++) {
                playerTotals[i] = datainputstream.readLong();
            }
            selectedTrack = datainputstream.readInt();
            totalTime = datainputstream.readLong();
            datainputstream.close();
            datainputstream = null;
            bytearrayinputstream = null;
        } catch (IOException ioexception) {
        } finally {
            datainputstream = null;
            bytearrayinputstream = null;
        }
    }

    // Record 1 of the store: best times, medal records, track times and settings
    byte[] buildSettingsRecord() {
        // Layout: ints for bestTimes, trackRecords and every trackTimes entry row by row, then an
        // int for unlockedTracks, two booleans, one byte for vehicleIndex and a boolean.
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        byte abyte0[] = null;
        try {
            for (int i = 0; i < bestTimes.length; i++) {
                dataoutputstream.writeInt(bestTimes[i]);
            }
            for (int j = 0; j < trackRecords.length; j++) {
                dataoutputstream.writeInt(trackRecords[j]);
            }
            // Row lengths are not written, so reading depends on trackTimes already having the
            // resource's shape.
            for (int l = 0; l < trackTimes.length; l++) {
                for (int i1 = 0; i1 < trackTimes[l].length; i1++) {
                    dataoutputstream.writeInt(trackTimes[l][i1]);
                }
            }
            dataoutputstream.writeInt(unlockedTracks);
            dataoutputstream.writeBoolean(soundEnabled);
            dataoutputstream.writeBoolean(musicEnabled);
            // Only the low 8 bits of the index are stored.
            dataoutputstream.writeByte(vehicleIndex);
            dataoutputstream.writeBoolean(hasSavedProgress);
            abyte0 = bytearrayoutputstream.toByteArray();
        } catch (IOException ioexception) {
        } finally {
            try {
                dataoutputstream.close();
            } catch (IOException ioexception1) {
            }
            dataoutputstream = null;
            bytearrayoutputstream = null;
        }
        return abyte0;
    }

    void saveSettings() {
        byte abyte0[] = buildSettingsRecord();
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("xrally", true);
            // Record 1 must already exist; openRecordStore creates it on first run.
            recordstore.setRecord(1, abyte0, 0, abyte0.length);
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (RecordStoreException closeexception) {
                }
            }
        }
    }

    // Creates both records on first run; returns true if saved data already existed
    private boolean openRecordStore() {
        boolean flag = false;
        try {
            // An empty store means first run, so default records are written from the current
            // fields.
            RecordStore recordstore = RecordStore.openRecordStore("xrally", true);
            if (recordstore.getNumRecords() == 0) {
                byte abyte0[] = buildSettingsRecord();
                // Added in this order, the settings get record id 1 and the progress gets id 2,
                // the ids that the save and load methods use.
                recordstore.addRecord(abyte0, 0, abyte0.length);
                byte abyte1[] = buildProgressRecord();
                recordstore.addRecord(abyte1, 0, abyte1.length);
            } else {
                flag = true;
            }
            recordstore.closeRecordStore();
            recordstore = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return flag;
    }

    /**
     * Reads record 1 in the order buildSettingsRecord writes it. A failure part way leaves later
     * fields unchanged.
     */
    private void loadSettings() {
        byte abyte0[] = null;
        try {
            RecordStore recordstore = RecordStore.openRecordStore("xrally", true);
            abyte0 = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            recordstore = null;
        } catch (RecordStoreException recordstoreexception) {
        } catch (Exception exception) {
        }
        if (abyte0 == null) {
            return;
        }
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try {
            for (int i = 0; i < bestTimes.length; i++) {
                bestTimes[i] = datainputstream.readInt();
            }
            for (int j = 0; j < trackRecords.length; j++) {
                trackRecords[j] = datainputstream.readInt();
            }
            // The loops follow trackTimes' existing shape from loadTrackTimes.
            for (int l = 0; l < trackTimes.length; l++) {
                for (int i1 = 0; i1 < trackTimes[l].length; i1++) {
                    trackTimes[l][i1] = datainputstream.readInt();
                }
            }
            unlockedTracks = datainputstream.readInt();
            soundEnabled = datainputstream.readBoolean();
            musicEnabled = datainputstream.readBoolean();
            vehicleIndex = datainputstream.readByte();
            hasSavedProgress = datainputstream.readBoolean();
            datainputstream.close();
            datainputstream = null;
            bytearrayinputstream = null;
        } catch (IOException ioexception) {
        } finally {
            datainputstream = null;
            bytearrayinputstream = null;
        }
    }

    /**
     * Builds trackTimes from the resource and derives the default medal limits from each track's
     * last time.
     */
    private void loadTrackTimes() {
        InputStream inputstream = getClass().getResourceAsStream("/tracktimes.dat");
        DataInputStream datainputstream = new DataInputStream(inputstream);
        try {
            // Format: a byte track count, then for each track a byte split count followed by that
            // many ints.
            byte byte0 = datainputstream.readByte();
            trackTimes = new int[byte0][];
            for (int i = 0; i < byte0; i++) {
                byte byte1 = datainputstream.readByte();
                trackTimes[i] = new int[byte1];
                for (int j = 0; j < byte1; j++) {
                    trackTimes[i][j] = datainputstream.readInt();
                    // Every stored time is raised by 2000 ms.
                    trackTimes[i][j] += 2000;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            datainputstream.close();
            datainputstream = null;
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        inputstream = null;
        // Six entries per track: three (flag, limit) pairs.
        trackRecords = (new int[trackTimes.length * 6]);
        int k = trackRecords.length / 6;
        for (int l = 0; l < k; l++) {
            int i1 = l * 6;
            int j1 = trackTimes[l].length;
            // Example: a last time of 90000 gives limits 90000, 92000 and 94000, with all flags
            // cleared.
            int k1 = trackTimes[l][j1 - 1];
            trackRecords[i1] = 0;
            trackRecords[i1 + 1] = k1;
            trackRecords[i1 + 2] = 0;
            trackRecords[i1 + 3] = k1 + 2000;
            trackRecords[i1 + 4] = 0;
            trackRecords[i1 + 5] = k1 + 4000;
        }
    }

    /**
     * Copies every row into new arrays, so later changes to trackTimes leave the backup untouched.
     */
    void backupTrackTimes() {
        trackTimesBackup = (new int[trackTimes.length][]);
        for (int i = 0; i < trackTimesBackup.length; i++) {
            trackTimesBackup[i] = new int[trackTimes[i].length];
            for (int j = 0; j < trackTimesBackup[i].length; j++) {
                trackTimesBackup[i][j] = trackTimes[i][j];
            }
        }
    }

    /**
     * Copies values back into the existing rows, which need the same shape as the backup.
     */
    void restoreTrackTimes() {
        for (int i = 0; i < trackTimes.length; i++) {
            for (int j = 0; j < trackTimes[i].length; j++) {
                trackTimes[i][j] = trackTimesBackup[i][j];
            }
        }
    }

    /**
     * Zeroes the series totals, allocating the array on first use.
     */
    void resetPlayerTotals() {
        totalTime = 0L;
        if (playerTotals == null) {
            playerTotals = new long[opponentNames.length];
        } else {
            for (int i = 0; i < playerTotals.length; i++) {
                playerTotals[i] = 0L;
            }
        }
    }

    // Gives every opponent a random handicap on the track times and sorts them by first split
    void generateRaceTimes(int i) {
        // Opponents 0 to 4 get l * 1000 ms plus a random amount below 500; the others get 5000
        // plus a random amount below 5000. Example: opponent 2 is roughly 2000 to 2499 ms behind
        // the track times.
        int j = trackTimes[i].length;
        playerTimes = (new long[opponentNames.length * j]);
        for (int l = 0; l < opponentNames.length; l++) {
            int k;
            if (l < 5) {
                k = (Math.abs(random.nextInt()) % 500) + l * 1000;
            } else {
                k = (Math.abs(random.nextInt()) % 5000) + 5000;
            }
            for (int i1 = 0; i1 < j; i1++) {
                // Each opponent adds one constant to every split, so sorting by the first split
                // gives the same order as sorting by the finish time.
                playerTimes[l * j + i1] = trackTimes[i][i1] + k;
            }
        }
        int j1;
        boolean flag1;
        if (playerOrder == null) {
            playerOrder = new int[opponentNames.length];
        }
        for (j1 = 0; j1 < opponentNames.length; j1++) {
            playerOrder[j1] = j1;
        }
        j1 = 1;
        // Swaps the first out-of-order pair, leaves the pass by pushing k1 past the end, and
        // repeats until a pass makes no swap.
        do {
            flag1 = false;
            for (int k1 = 0; k1 < opponentNames.length - 1; k1++) {
                if (playerTimes[playerOrder[k1] * j] > playerTimes[playerOrder[k1 + 1] * j]) {
                    int j2 = playerOrder[k1];
                    playerOrder[k1] = playerOrder[k1 + 1];
                    playerOrder[k1 + 1] = j2;
                    k1 = opponentNames.length;
                    flag1 = true;
                }
            }
        } while (flag1);
    }

    /**
     * Adds each opponent's finish time on track i and the player's time l to the totals, or
     * subtracts them when flag is false, then re-sorts rankOrder.
     */
    void updateTotals(long l, int i, boolean flag) {
        int j = trackTimes[i].length;
        for (int l1 = 0; l1 < playerTotals.length; l1++) {
            if (flag) {
                // l1 * j + j - 1 is opponent l1's last entry, its finish time.
                playerTotals[l1] += playerTimes[l1 * j + j - 1];
                continue;
            }
            playerTotals[l1] -= playerTimes[l1 * j + j - 1];
        }
        if (flag) {
            totalTime += l;
        } else {
            totalTime -= l;
        }
        if (rankOrder == null) {
            rankOrder = new int[opponentNames.length];
        }
        int k;
        boolean flag1;
        for (k = 0; k < opponentNames.length; k++) {
            rankOrder[k] = k;
        }
        k = 1;
        // Same swap-and-restart sort as generateRaceTimes, ordered by totals.
        do {
            flag1 = false;
            for (int i1 = 0; i1 < opponentNames.length - 1; i1++) {
                if (playerTotals[rankOrder[i1]] > playerTotals[rankOrder[i1 + 1]]) {
                    int j1 = rankOrder[i1];
                    rankOrder[i1] = rankOrder[i1 + 1];
                    rankOrder[i1 + 1] = j1;
                    i1 = opponentNames.length;
                    flag1 = true;
                }
            }
        } while (flag1);
    }

    /**
     * Place the player would take among the sorted totals, with ties going to the player. Example:
     * beating no one returns 12.
     */
    int rankOfTime(long l) {
        for (int i = 0; i < opponentNames.length; i++) {
            if (l <= playerTotals[rankOrder[i]]) {
                return i;
            }
        }
        return opponentNames.length;
    }

    /**
     * Loads the images of one group that are not already in the cache.
     */
    static final void loadImages(int mode) {
        for (int idx = 0; idx < imageGroups[mode].length; idx++) {
            int i = imageGroups[mode][idx];
            try {
                if (images[i] == null) {
                    images[i] = Image.createImage((new StringBuffer()).append("/").append(imageFileNames[i]).toString());
                }
            } catch (IOException exception) {
                // A failed load is logged and leaves its slot null.
                System.out.println((new StringBuffer()).append("image name: /").append(imageFileNames[i]).toString());
                exception.printStackTrace();
            }
        }

    }

    /**
     * Nulls the group's slots so the images can be collected.
     */
    static final void releaseImages(int j) {
        for (int i = 0; i < imageGroups[j].length; i++) {
            images[imageGroups[j][i]] = null;
        }

        System.gc();
    }

    /**
     * The player is rebuilt on each start and closed on each stop.
     */
    private Player player;
    private VolumeControl volumeControl;
    private ByteArrayInputStream musicStream;
    /**
     * Whole MIDI file, read once and kept for rebuilding the player.
     */
    private byte[] musicData;

    /**
     * Only reads the music bytes; playback starts in startMusic.
     */
    void prepareMusic() {
        loadMusicIfNeeded();
    }

    void startMusic() {
        // Any failure, such as missing music data, is swallowed and the game runs silent.
        try {
            startPlayer();
        } catch (Exception exception) {
        }
    }

    void stopMusic() {
        // Stopping with no player throws a NullPointerException, which is swallowed here.
        try {
            stopPlayer();
        } catch (Exception exception) {
        }
    }

    void readMusicFile() {
        if (musicData == null) {
            InputStream inputstream = getClass().getResourceAsStream("/XRally.mid");
            // Fixed buffer size; a longer file would be cut off at this length.
            musicData = new byte[19891];
            int i = 0;
            int j = 0;
            // Reads until end of stream or until the buffer is full.
            do {
                try {
                    i = inputstream.read(musicData, j, musicData.length - j);
                } catch (IOException ioexception) {
                }
                j += i;
            } while (i != -1 && j < musicData.length);
            try {
                inputstream.close();
                inputstream = null;
            } catch (Exception exception1) {
                inputstream = null;
            }
        }
    }

    void createPlayer() {
        try {
            // Each call makes a new stream, so playback starts from the beginning of the file.
            musicStream = new ByteArrayInputStream(musicData);
            player = Manager.createPlayer(musicStream, "audio/midi");
            player.prefetch();
            // The volume control may be null on devices that lack one; startPlayer checks for
            // that.
            volumeControl = (VolumeControl) (((Controllable) player).getControl("VolumeControl"));
        } catch (Exception exception) {
        }
    }

    void loadMusicIfNeeded() {
        readMusicFile();
    }

    public void startPlayer() throws Exception {
        createPlayer();
        // A loop count of -1 repeats the tune until stopped.
        player.setLoopCount(-1);
        player.start();
        if (volumeControl != null) {
            // Volume level on the 0 to 100 scale of VolumeControl.
            volumeControl.setLevel(90);
        }
    }

    public void stopPlayer() throws Exception {
        // Rewinds, then closes; the next start builds a new player anyway.
        player.stop();
        player.setMediaTime(0L);
        closePlayer();
    }

    void closePlayer() {
        // Clearing the player reference makes a later stop without a start throw, which stopMusic
        // catches.
        volumeControl = null;
        player.close();
        player = null;
    }

    static {
        // Static blocks run after the field initialisers above, so these layout values replace 55
        // and 165 and listHeight becomes 122.
        topMargin = 33;
        bottomEdge = 155;
        listHeight = bottomEdge - topMargin;
        selectionWidth = 156;
    }
}
