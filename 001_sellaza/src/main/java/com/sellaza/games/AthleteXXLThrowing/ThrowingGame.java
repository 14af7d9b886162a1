/*
 * Runs a four-event throwing game on a fixed 176 by 208 panel. paint draws the screen chosen by
 * the integer gameState, and keyPressed and keyReleased route keys to a handler for that same
 * state. Handlers pick the next screen by writing nextScreen; while exitRequested2 is set, the
 * next paint copies it into gameState, and until then key input is dropped. Each event has a draw
 * method that both advances and renders an attempt, sharing one pool of timer, phase and distance
 * fields that setupStage resets and that the launch methods turn into a 16.16 fixed-point
 * distance. Practice, tournament and multiplayer reuse these attempts, keep rankings in order and
 * scores, and save best results, names and options through the record helpers; run paces frames
 * and queues itself again with Display.callSerially after each repaint.
 */
package com.sellaza.games.AthleteXXLThrowing;

import com.nokia.mid.ui.DirectUtils;
import com.sellaza.common.BaseCanvas;
import com.sellaza.common.FixedMath;
import com.sellaza.common.SoundPlayer;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * BaseCanvas supplies the image, clip, record and key-label helpers used throughout, along with
 * spriteTable and tables. Runnable lets start run the first pass of run on its own thread; after
 * that, run queues itself through Display.callSerially once per frame.
 */
public class ThrowingGame extends BaseCanvas implements Runnable {
    /**
     * Frame delay handed to limitFrameRate in run and to startFrameTimer in start and resetState.
     * It is public and static, so one value serves every instance of the canvas.
     */
    public static int frameDelay = 14;
    private int menuIndex;
    /**
     * Option flags saved as record 3, one byte each. Index 0 gates the per-frame click sound in
     * run and stops soundPlayer when switched off; index 1 gates the music cue in
     * drawResultScreen. The array is allocated inside loadResources, so nothing may read it before
     * the constructor has made that call.
     */
    private boolean[] keyStates;
    private static final String[] optionLabels = new String[]{"MUSIC", "SOUND", "MAIN MENU", "VIBRA", "LIGHT"};
    /**
     * Each row starts with a horizontal spacing in pixels, followed by frame indexes of image 17
     * drawn side by side. Row 2 serves drawFirstScene, row 0 drawSecondScene, row 1 renderGame and
     * row 3 drawScene. For example, row 0 draws frames 0 to 3 at 200-pixel steps.
     */
    private int[][] animSequences = new int[][]{{200, 0, 1, 2, 3}, {350, 0, 1, 2, 3, 0}, {110, 0, 1, 2, 3}, {200, 0, 1, 2, 3}};
    private Font font;
    private Random random;
    private boolean isReady;
    public int playerScore;
    public int roundScore;
    public int infoValue;
    /**
     * Screen currently painted and given keys; its numbers match the cases of paint and
     * keyPressed. For example, 2 is the main menu, 7 a live attempt, 8 the attempt's pause box, 10
     * the tournament table and 17 the multiplayer table.
     */
    private int gameState;
    private Display display;
    private boolean paused;
    /**
     * One flag per key, filled by setButtonSelected: 0 fire, 1 up, 2 down, 3 left and 4 right. The
     * name editors read and clear flags 1 and 2, so one press changes a letter only once.
     */
    private boolean[] athleteFlags;
    private boolean pendingFlag;
    public boolean paused2;
    private AXXLTMain midlet;
    private Thread gameThread;
    private int frameTick;
    private long frameStartTime;
    private int tickCount;
    private int layoutOffset;
    public int activeIndex;
    private SoundPlayer musicPlayer;
    private SoundPlayer soundPlayer;
    public int imageIndex;
    public int panelX;
    public int panelY;
    private int bgFrame;
    private int animFrame2;
    private int attempt2;
    private boolean active;
    private int headerOffset;
    private boolean exitRequested2;
    /**
     * Screen to show next. Handlers write it, and paint copies it into gameState; while the two
     * differ, keyPressed and keyReleased drop every key.
     */
    private int nextScreen;
    private String[] mainMenuItems = new String[]{"PRACTICE", "TOURNAMENT", "MULTIPLAYER", "OPTIONS", "HELP", "HIGHSCORES", "EXIT"};
    private String[] retryMenuItems = new String[]{"TRY AGAIN", "PRACTICE MENU", "HELP", "MAIN MENU"};
    private String[] pauseMenuItems = new String[]{"RESUME", "PRACTICE MENU", "HELP", "MAIN MENU"};
    private String[] helpMenuItems = new String[]{"RESUME", "HELP", "MAIN MENU"};
    private String[] difficultyItems = new String[]{"EASY", "NORMAL", "HARD", "MAIN MENU"};
    /**
     * Current x of each main-menu entry. layoutMenuItems parks the entries off the left edge,
     * isGameOver slides them 16 pixels per paint towards their centred x, and handleMenuInput
     * waits for the first entry to arrive before taking keys.
     */
    private int[] mainMenuPositions;
    private int[] difficultyItemX;
    private int optionIndex;
    private int lastKey;
    /**
     * Place the player won in the tournament finals: 2 for first, 1 for second, 0 for third, and 5
     * when there is no medal.
     */
    private int placeIndex;
    private int confirmCount;
    private int scoreCursor;
    /**
     * Number of athletes in the table being played: 10 in tournament qualification, 6 in the
     * finals, and the player count in multiplayer. Every loop over order and scores stops at this
     * bound.
     */
    private int attemptsPerRound = 10;
    /**
     * Display names indexed by athlete id. Entry 0 is the human and is replaced by the entered
     * name when a tournament starts.
     */
    private static final String[] athleteNames = new String[]{"HUMAN", "D.SCUS", "H.AMMER", "B.SPEARS", "D.SASTER", "J.AVELIN", "S.HOTPUT", "O.LYMPH", "K.ILLER", "G.REECE", "J.ASIEK", "F.OULER", "M.ICKEY"};
    /**
     * Look index per athlete id, used as eventParams[attemptOrder[id]]. Entry 0 is the player's
     * own pick, set by the look picker or the tournament setup screen.
     */
    private int[] attemptOrder;
    /**
     * For each event 0..3, the athlete ids in throwing order, rewritten best first once the event
     * is ranked. Id 0 is the human, and the table code tests for 0 to detect the player's turn.
     */
    private int[][] order;
    /**
     * scores[d][id] holds the two results kept for an athlete in event d, in hundredths, so 4507
     * is shown as 45.07. Row 4 is the overall ranking instead: scores[4][rank] holds the athlete
     * id and the points total.
     */
    private int[][][] scores;
    /**
     * Counts rounds within an event, not players; athleteCount is the number of rounds.
     */
    private int playerIndex;
    /**
     * Event whose throws are being recorded. After the last round startDiscipline moves
     * selectedDiscipline one ahead, and that gap tells the table code to show the finished event's
     * results.
     */
    private int disciplineIndex;
    /**
     * Rounds per event: 4 - difficulty in the tournament, giving 4, 3 or 2, and 2 in multiplayer.
     */
    private int athleteCount = 4;
    /**
     * 1-based position in order of the next thrower. 0 marks the pause between rounds, and
     * attemptsPerRound + 1 means everyone in the round has thrown.
     */
    private int attemptNumber;
    /**
     * 0 during tournament qualification and 1 once the finals have been started from the results
     * screen.
     */
    private int finalsFlag;
    /**
     * Index into letterLabels on the look picker; the last entry is BACK and shows no figure.
     */
    private int roundIndex;
    private static final String[] letterLabels = new String[]{"AAAAA", "BBBB", "CCCC", "DDDD", "EEEE", "FFFF", "GGGG", "HHHH", "IIII", "JJJJ", "KKKK", "LLLL", "MMMM", "NNNN", "OOOO", "  BACK  "};
    /**
     * Rows handed to TileSprite.setOffsets to change an athlete's look. Callers pick a row with a
     * look index such as attemptOrder[id], order2[player] or the picker's roundIndex.
     */
    static final int[][] eventParams = new int[][]{{2, 0, 0, 1}, {4, 3, 3, 4}, {2, 2, 2, 0}, {0, 4, 2, 1}, {2, 1, 2, 0}, {3, 2, 3, 0}, {1, 4, 0, 0}, {3, 1, 0, 2}, {1, 3, 2, 0}, {3, 0, 0, 0}, {0, 2, 1, 2}, {1, 4, 3, 1}, {0, 2, 2, 4}, {2, 1, 2, 0}, {0, 2, 0, 0}, {3, 0, 3, 0}, {2, 4, 2, 4}, {1, 2, 0, 0}, {0, 0, 3, 1}, {4, 0, 0, 3}, {1, 3, 0, 0}};
    TileSprite athlete;
    private TileSprite[] athletes;
    private long lastTickTime;
    public static long lastTick;
    private int scoreIndex;
    private static String[] helpTextEmpty;
    private static String[] athleteNames2;
    private static String[] hintTexts;
    private int menuStateSaved;
    private boolean canResume;
    private boolean pendingStart;
    private boolean finished;
    private int mode;
    /**
     * x and y offsets per run frame for the athlete in drawFirstScene. Frames run 0..13, and that
     * scene clamps the frame to 13 so it stays inside the table.
     */
    private static int[][] athleteOffsets = new int[][]{{0, 0}, {-16, 0}, {-12, -1}, {-14, 0}, {-14, -1}, {-14, 1}, {-11, 0}, {4, -4}, {16, -7}, {41, -1}, {42, -2}, {48, -2}, {42, -5}, {47, -5}};
    private int animFrame;
    private int animFrame3;
    private int animFrame4;
    private int stepCount;
    private int stepTimer;
    private int scrollOffset;
    private int fadeLevel;
    /**
     * Rows read by drawFirstScene: an x offset, a y offset, a value added to y and also passed as
     * the source offset, and a height for drawImageFrame on image 10. The rows are drawn relative
     * to scrollPos once it passes 250.
     */
    private int[][] cloudBoxes = new int[][]{{260, -70, 32, 100}, {320, -68, 28, 101}, {381, -64, 24, 101}, {442, -60, 16, 100}, {503, -60, 13, 105}, {567, -56, 4, 105}, {629, -54, 0, 108}};
    /**
     * Positions of frames 0..6 of images 12 and 11 in drawFirstScene, shifted left by scrollPos
     * like the rest of the field.
     */
    private int[][] distanceTable = new int[][]{{316, -43}, {372, -46}, {424, -50}, {479, -55}, {530, -58}, {581, -63}, {630, -67}};
    private int[][] labelOffsets = new int[][]{{352, 15}, {414, 21}, {476, 25}, {541, 30}, {605, 34}, {672, 39}, {739, 43}};
    private long pauseTime;
    private int selectedDiscipline;
    private long elapsedTime;
    /**
     * Same column layout as cloudBoxes, read by drawSecondScene for six frames; the first three
     * use image 10 and the rest image 23.
     */
    private int[][] hitBoxes = new int[][]{{513, -37, 8, 88}, {825, -41, 0, 111}, {1111, -53, 0, 111}, {1355, -76, 9, 154}, {1642, -86, 8, 154}, {1935, -96, 5, 154}};
    /**
     * Positions of the six frames of image 20 that drawSecondScene draws once scrollPos passes
     * 350.
     */
    private static final int[][] markerOffsets = new int[][]{{526, -47}, {809, -59}, {1093, -73}, {1369, -84}, {1640, -97}, {1896, -107}};
    int anchorX;
    int ballX;
    int ballY;
    private long startMillis = 0L;
    /**
     * Milliseconds per ballX step: frameMs for event 2, msPerTick for event 3 and seedC for event
     * 0. ballX is the elapsed run time divided by one of these, so a larger value slows that
     * event's run-up and moves every frame-based deadline later.
     */
    private long frameMs = 87L;
    private long msPerTick = 102L;
    private long seedC = 109L;
    private final int rowCount;
    private final int columnCount;
    /**
     * Positions of nine frames of image 20 near the far end. renderGame draws them relative to
     * finishX and the run distance; drawScene draws them relative to scrollPos.
     */
    private static final int[][] fenceOffsets = new int[][]{{517, -51}, {807, -58}, {1105, -64}, {1397, -70}, {1669, -76}, {1967, -83}, {2261, -89}, {2546, -96}, {2840, -103}};
    private int[][] obstacleLayout;
    private int candidateIndex;
    private int keyIndex;
    private long startTime;
    /**
     * holdStart is the time the angle key went down, or 0 when no hold is running. holdDuration is
     * the measured hold in ms, where 0 means not yet measured; that is why every handler turns a 0
     * ms hold into 1.
     */
    private long holdStart;
    private long holdTimer;
    private int holdDuration;
    /**
     * Release value folded around 45. Each launch method subtracts a distance penalty that grows
     * as this value moves away from 45.
     */
    private long meterValue;
    private int meterWidth;
    private long aimTimer;
    private int angleDir;
    /**
     * Attempt stage shared by all events: 0 before the run, 1 running, 2 past readyX in the
     * javelin, 3 javelin angle being held, 4 in flight, and 5 a foul, which is recorded as 0 and
     * shown as FOUL.
     */
    private int phase;
    private int meterType;
    /**
     * Run position where the javelin was released; renderGame measures the flight's progress from
     * this point.
     */
    private int powerLevel;
    private int speedDir;
    long totalHoldTime;
    private int dialogPhase;
    /**
     * Javelin track positions in run pixels. Fire is accepted after readyX, the pace stops
     * counting towards power at bronzeThreshold, and reaching finishX - 10 without a throw is a
     * foul. setupTargetLevel needs finishX - bronzeThreshold to be at least 2.
     */
    public int finishX;
    public int readyX;
    public int bronzeThreshold;
    public long elapsed;
    public long angleOffset;
    /**
     * The second column lifts the javelin pose sprite by that many pixels for poses 0..10 in
     * renderGame.
     */
    private static final int[][] angleTable2 = new int[][]{{23, 1}, {32, 3}, {47, -3}, {72, 0}, {84, 1}, {101, 1}, {121, 1}, {127, 1}, {131, 6}, {148, 1}, {148, 1}};
    /**
     * Boundaries of the sprite ranges drawn for the flying javelin; renderGame picks a pair of
     * neighbours with an index 0..6.
     */
    private static final int[] breakpoints = new int[]{0, 41, 68, 82, 84, 98, 125, 166};
    private static final String[] disciplineNames = new String[]{"DISCUS", "JAVELIN", "SHOT PUT", "HAMMER", "BACK"};
    private int nameIndex;
    private boolean isGameOver;
    private int comboMultiplier;
    private int candidateWind;
    private String[] keyHints;
    private boolean canSkip;
    private boolean isShowingResult;
    int cursorOffsetX;
    int cursorOffsetY;
    private int scrollPos;
    private int aimOffset;
    /**
     * Per-frame sprite offsets for drawSecondScene, covering frames 0..14.
     */
    private static int[][] meterOffsets = new int[][]{{0, 0}, {-13, -3}, {-1, -1}, {-2, -1}, {-15, -3}, {-11, -2}, {0, -2}, {10, -6}, {25, -2}, {21, -2}, {21, -2}, {38, -2}, {36, -3}, {45, -6}, {41, -3}};
    private int attemptsLeft;
    private int pressCount;
    private int resultIndex;
    private int currentPlayer;
    private char[] nameBuffer;
    /**
     * Record distance per event in hundredths, saved in record 2. The constructor's defaults stay
     * in place when loading fails.
     */
    private int[] bestScoreByRound;
    /**
     * Record holder name per event, saved as 8 bytes, so every value assigned here must have at
     * least 8 characters.
     */
    private String[] bestNamesByDiscipline;
    private boolean attemptPending;
    private int lastScore;
    /**
     * Player count chosen in the multiplayer menu, 2..6. On the setup screen, currentPlayer ==
     * maxAthlete is the START entry rather than a player.
     */
    private int maxAthlete;
    private final int screenMargin;
    private final int lastIndex;
    private final int labelHeight;
    /**
     * Per-difficulty bases, indexed 0 easy, 1 normal, 2 hard: target press counts for the computer
     * in speedLevels, angleLevels and angleTable, and the javelin pace base in distanceLevels.
     */
    int[] speedLevels = new int[]{10, 15, 22};
    int[] angleLevels = new int[]{14, 20, 25};
    int[] angleTable = new int[]{16, 23, 32};
    int[] distanceLevels = new int[]{42, 32, 22};
    /**
     * Per-frame offsets for the hammer athlete in drawScene, frames 0..14.
     */
    private static final short[][] offsets = new short[][]{{0, 0}, {-19, 0}, {-12, 0}, {2, 0}, {2, 2}, {2, 0}, {2, -1}, {2, -1}, {0, 0}, {-1, -2}, {2, -1}, {-13, -1}, {-14, -1}, {-6, -1}, {17, -1}};
    int spriteX;
    int spriteY;
    int spriteFrame;
    private final int maxPower;
    private final int maxAngle;
    private int sandResult;
    private int scoreValue;
    private int bestRank;
    private int[] disciplineRandStart;
    private char[] bestName;
    /**
     * Six 8-character player names for multiplayer, saved in record 4; in the multiplayer table
     * they are indexed by athlete id.
     */
    private char[][] playerNames;
    private int editField;
    private int entryCount;
    private String[] menuItemLabels;
    private String[] namePromptLabels;
    private ThrowEventController eventHandler;
    private boolean canSaveScore;
    private boolean isFirstRun;
    private int animRemainder;
    private int menuIndex2;
    private boolean awaitingRelease;
    private long startTime2;
    private int comboCount;
    private long elapsedTime2;
    private int attempts;
    private int cameraX;
    private int throwPhase;
    /**
     * Distance of the current attempt in 16.16 fixed point: the whole part sits in the upper 16
     * bits, and forceRemainder holds the hundredths. A nonzero value means a result is waiting,
     * and the table screens record it on their next paint.
     */
    private int menuRowCount;
    /**
     * Hundredths of the distance: the 16-bit fraction divided by 655, so a fraction of 32768 gives
     * 50.
     */
    private int forceRemainder;
    /**
     * Time the pause box opened; handleSelect shifts the running timers by the time elapsed since.
     */
    long attemptStartTime;
    /**
     * Javelin run pace, where lower is faster. renderGame advances 18 - aimAngle / 4 pixels per
     * frame, so 22 gives 13, 62 gives 3 and 72 stops the athlete.
     */
    private int aimAngle;
    /**
     * Hold time in ms used for the computer's throw, drawn by the setup*Level methods.
     */
    private int holdLimit;
    private long lastHoldDuration;
    private boolean exitRequested;
    private int attemptCount;
    public int backgroundY;
    private int flightAngle;
    /**
     * Pixels per frame that the view keeps scrolling once scrollPos reaches targetDistance: 5 +
     * targetDistance / 200, so 703 gives 8.
     */
    private int stepSize;
    private int acceleration;
    private int launchAngle;
    /**
     * Landing position in pixels, derived from menuRowCount: 30 pixels per whole unit plus about a
     * third of the hundredths.
     */
    private int targetDistance;
    int cameraY;
    /**
     * Average frames elapsed per loop pass in fixed point, computed in run. renderGame scales the
     * javelin run by it so the pace does not depend on the paint rate.
     */
    private int dragFactor;
    private int attemptCount2;
    /**
     * Javelin run distance in 16.16; attemptCount2 is its whole part in pixels.
     */
    private int distanceFixed;
    private int lastThrowPhase;
    private int throwStrength;
    int savedAimOffset;
    private int[] order2;
    public int currentImage;
    public int maxThrows;
    private boolean resultShown;
    private boolean waitingStatus;
    private int startCounter;
    private boolean attemptStarted;
    private boolean emState;
    private boolean recoverapplet;
    private int attempt3;
    private int lastAimValue;
    public int savedScore;
    private int editCursor;
    private boolean blinkOn;
    private static final int MIN_ATHLETES = 2;
    private static final int MAX_ATHLETES = 5;
    private static final int GAME_STATE_CONGRATULATIONS = 19;
    private int lastEventType;

    /**
     * Sets fixed layout values and defaults; loadResources, the last call here, reads saved names,
     * records and options over them. start, not the constructor, loads the images and starts the
     * loop.
     */
    public ThrowingGame(AXXLTMain midlet) {
        this.rowCount = 5;
        this.columnCount = 4;
        // Nine rows in the cloudBoxes layout, drawn near the track's far end by renderGame and
        // drawScene; the first four use image 10 and the rest image 23.
        this.obstacleLayout = new int[][]{{531, -34, 2, 90}, {824, -41, 3, 123}, {1115, -49, 4, 123}, {1414, -51, 0, 123}, {1670, -66, 7, 217}, {1953, -74, 10, 217}, {2251, -76, 6, 217}, {2553, -76, 0, 217}, {2843, -83, 0, 217}};
        this.finishX = 2000;
        this.readyX = 1300;
        this.bronzeThreshold = 1600;
        this.bestScoreByRound = new int[]{4000, 6000, 1400, 5000};
        this.bestNamesByDiscipline = new String[]{" ATHLON ", " ATHLON ", " ATHLON ", " ATHLON "};
        this.screenMargin = 36;
        this.lastIndex = 27;
        this.labelHeight = 23;
        this.maxPower = 30;
        this.maxAngle = 85;
        this.bestName = new char[]{'P', 'L', 'A', 'Y', 'E', 'R', ' ', 'A'};
        this.playerNames = new char[][]{{'P', 'L', 'A', 'Y', 'E', 'R', ' ', 'A'}, {'P', 'L', 'A', 'Y', 'E', 'R', ' ', 'B'}, {'P', 'L', 'A', 'Y', 'E', 'R', ' ', 'C'}, {'P', 'L', 'A', 'Y', 'E', 'R', ' ', 'D'}, {'P', 'L', 'A', 'Y', 'E', 'R', ' ', 'E'}, {'P', 'L', 'A', 'Y', 'E', 'R', ' ', 'F'}};
        this.menuItemLabels = new String[]{"START", "", "PLAYERS:", "", "", "BACK"};
        this.namePromptLabels = new String[]{"", "", "CHOOSE NAME:", ""};
        this.midlet = midlet;
        this.display = midlet.display;
        this.paused = false;
        // Centres the 176-pixel play area. Subtraction binds before the shift, so a 240-pixel
        // screen gives (240 - 176) >> 1 = 32.
        this.panelX = this.getWidth() - 176 >> 1;
        this.panelY = 0;
        this.playerScore = 0;
        this.roundScore = 0;
        super.soundOn = true;
        super.vibraOn = true;
        super.lightOn = true;
        // MIDP constants: face 64 is proportional, style 0 is plain and size 8 is small.
        this.font = Font.getFont(64, 0, 8);
        this.frameTick = 0;
        this.tickCount = 0;
        this.bgFrame = 0;
        this.detectPlatform();
        this.initTables();
        this.loadImage(0, false);
        this.gameState = 0;
        this.paused2 = false;
        // Seeded from the clock, so computer throws and random distance terms differ between runs.
        this.random = new Random(System.currentTimeMillis());
        // One flag for each of the five keys mapped in keyPressed.
        this.athleteFlags = new boolean[5];
        this.mainMenuPositions = new int[this.mainMenuItems.length];
        this.difficultyItemX = new int[this.difficultyItems.length];

        // centre each difficulty entry (8 px per character)
        for(int item = 0; item < this.difficultyItems.length; ++item) {
            // Subtraction binds before the shift: on a 176-pixel screen, NORMAL (48 pixels) sits
            // at (176 - 48) >> 1 = 64.
            this.difficultyItemX[item] = this.getWidth() - (this.difficultyItems[item].length() << 3) >> 1;
        }

        // loadResources must come after the defaults above, because it overwrites them from
        // storage and writes them out when reading fails.
        this.eventHandler = new ThrowEventController(this);
        this.loadResources();
    }

    // Replaces the game screen with a form describing the exception and the device state
    private void showErrorForm(Exception e, int point) {
        // Builds an error form from the exception, memory and device details. point tells the
        // caller apart: 0 run, 1 paint, 2 keyPressed, 3 start.
        String newline = "\n";
        String platform = System.getProperty("microedition.platform");
        long freeMemory = Runtime.getRuntime().freeMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        // Shifting right by 10 converts bytes to kilobytes.
        long freeKb = freeMemory >> 10;
        long totalKb = totalMemory >> 10;
        e.printStackTrace();
        Form form = new Form("Error!");
        Display errorDisplay = Display.getDisplay(this.midlet);
        form.append((new StringBuffer()).append("Exeption:").append(newline).toString());
        form.append((new StringBuffer()).append("\"").append(e.toString()).append("\"").append(newline).toString());
        form.append((new StringBuffer()).append("Thrown from:").append(newline).toString());
        form.append((new StringBuffer()).append("\"").append(e.getClass()).append("\"").append(newline).toString());
        form.append((new StringBuffer()).append("Reason:").append(newline).toString());
        form.append((new StringBuffer()).append("\"").append(e.getMessage()).append("\"").append(newline).toString());
        form.append((new StringBuffer()).append("MIDlet Info:").append(newline).toString());
        form.append((new StringBuffer()).append(this.midlet.version).append(newline).toString());
        form.append((new StringBuffer()).append("P: ").append(point).append(newline).toString());
        form.append((new StringBuffer()).append("L: ").append(this.gameState).append(newline).toString());
        // Prints the first two option flags next to each other, e.g. truetrue.
        form.append((new StringBuffer()).append("GO:").append(this.keyStates[0]).append(this.keyStates[1]).toString());
        form.append((new StringBuffer()).append("Memory info:").append(newline).toString());
        form.append((new StringBuffer()).append("A: ").append(freeKb).append(newline).toString());
        form.append((new StringBuffer()).append("T: ").append(totalKb).append(newline).toString());
        form.append((new StringBuffer()).append("V: ").append(platform).append(newline).toString());
        errorDisplay.setCurrent(form);
    }

    /**
     * Press handler: it records the pressed key in athleteFlags, then hands the raw key code to
     * the handler of the current screen. Exceptions become an error form tagged 2, and running out
     * of memory shows the memory message.
     */
    protected void keyPressed(int key) {
        // keys are ignored while a screen change is pending
        if (this.gameState == this.nextScreen) {
            try {
                // Game action codes are the MIDP constants UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE
                // 8, stored as flag indexes 1, 3, 4, 2 and 0.
                switch(this.getGameAction(key)) {
                case 1:
                    this.setButtonSelected(1, true);
                    break;
                case 2:
                    this.setButtonSelected(3, true);
                    break;
                case 5:
                    this.setButtonSelected(4, true);
                    break;
                case 6:
                    this.setButtonSelected(2, true);
                    break;
                case 8:
                    this.setButtonSelected(0, true);
                }

                switch(this.gameState) {
                case 1:
                    // Any key leaves the title screen for the main menu. animFrame2 is cleared so
                    // the menu box grows again, and headerOffset 0 ends the logo slide.
                    this.exitRequested2 = true;
                    this.animFrame2 = 0;
                    this.isGameOver = false;
                    this.headerOffset = 0;
                    this.canSkip = false;
                    this.nextScreen = 2;
                    return;
                case 2:
                    this.handleMenuInput(key);
                    return;
                case 3:
                    this.onListKey(key);
                    return;
                case 4:
                    this.handleModeKey(key);
                    return;
                case 5:
                    this.onMenuKey(key);
                    return;
                case 6:
                case 9:
                case 13:
                case 18:
                case 20:
                default:
                    return;
                case 7:
                    this.handleKeyInput(key);
                    return;
                case 8:
                    this.onModeKey(key);
                    return;
                case 10:
                    // The tournament table only stores the key. paintTable hands it to
                    // onAttemptKey on the next paint and resets lastKey to -1, so the attempt
                    // logic runs together with drawing.
                    this.lastKey = key;
                    return;
                case 11:
                    this.handleStartKey2(key);
                    return;
                case 12:
                    this.handleMainMenuKey(key);
                    return;
                case 14:
                    this.handleMenuKey(key);
                    return;
                case 15:
                    this.handleMainKey(key);
                    return;
                case 16:
                    this.handleSelectKey(key);
                    return;
                case 17:
                    this.handleGameKey(key);
                    return;
                case 19:
                    this.handleMenuKey3(key);
                    return;
                case 21:
                    this.handleScreenKey(key);
                    return;
                case 22:
                    this.handleConfirmKey(key);
                    return;
                case 23:
                    this.handleConfirmKey2(key);
                    return;
                case 24:
                    this.handleMenuKey2(key);
                    return;
                case 25:
                    this.handleOptionsKey(key);
                    return;
                case 26:
                    this.handleScoreKey(key);
                    return;
                }
            } catch (OutOfMemoryError oom) {
                this.showOutOfMemory();
            } catch (Exception e) {
                this.showErrorForm(e, 2);
            }

        }
    }

    /**
     * Options screen: up and down move over the first three entries of optionLabels, skipping
     * index 0 when is7650 is set. Fire toggles the flag under the cursor, or leaves for the main
     * menu on index 2.
     */
    private void handleOptionsKey(int key) {
        if (this.isDownPressed(key)) {
            ++this.optionIndex;
            if (this.optionIndex == 3) {
                this.optionIndex = super.is7650 ? 1 : 0;
            }
        }

        if (this.isUpPressed(key)) {
            --this.optionIndex;
            // && binds tighter than ||, so the cursor wraps to 2 either when is7650 is set and the
            // index drops below 1, or when any index drops below 0.
            if (super.is7650 && this.optionIndex < 1 || this.optionIndex < 0) {
                this.optionIndex = 2;
            }
        }

        if (this.isFirePressed(key)) {
            if (this.optionIndex == 2) {
                this.nextScreen = 2;
            } else {
                // optionIndex 0 and 1 double as keyStates indexes, so drawOptionsMenu shows these
                // same flags next to their labels.
                this.keyStates[this.optionIndex] = !this.keyStates[this.optionIndex];
                if (!this.keyStates[0] && this.soundPlayer != null) {
                    this.soundPlayer.stop();
                }
            }
        }

    }

    /**
     * Draws the options box: each toggle row shows its label followed by ON or OFF, and a frame
     * marks the selected row.
     */
    private void drawOptionsMenu(Graphics g) {
        int x = 0;
        int y = this.panelY + this.headerOffset;
        this.drawBackground(g);
        this.drawImage(3, this.getWidth() - this.getImageWidth(3), y);
        this.drawImage(2, this.getWidth() - this.getImageWidth(2), y + (this.getImageHeight(3) + 4));
        x = this.getWidth() - 120 >> 1;
        // Centres a 100-pixel-high area, then moves the box 36 pixels down to leave room for the
        // logos above.
        y = (this.getHeight() - 100 >> 1) + 36;
        this.drawDialogBox(g, x, y, 120, 88, true);
        y += 4;
        g.setColor(16742400);
        g.fillRect(x + 4, y, 120, 11);
        this.drawText("OPTIONS", this.getWidth() - 56 >> 1, y + 2, 8, 9, 5);
        y += 35;

        // only the first three entries are shown; music is hidden on the 7650
        for(int row = 0; row < 5; ++row) {
            if (!super.is7650 || row != 0) {
                if (row > 2) {
                    return;
                }

                // Four extra characters leave room for the space and the ON/OFF text, so SOUND
                // takes 9 characters or 72 pixels, giving x = 52 on a 176-pixel panel.
                x = this.getWidth() - (optionLabels[row].length() + 4) * 8 >> 1;
                if (row < 2) {
                    this.drawText((new StringBuffer()).append(optionLabels[row]).append(" ").append(this.keyStates[row] ? " ON" : "OFF").toString(), x, y, 8, 9, 5);
                } else {
                    x = this.getWidth() - optionLabels[row].length() * 8 >> 1;
                    this.drawText(optionLabels[row], x, y, 8, 9, 5);
                }

                if (row == this.optionIndex) {
                    g.setColor(0, 0, 0);
                    // The frame adds the same four characters only for toggle rows, so it matches
                    // the text drawn on each kind of row.
                    g.drawRect(x, y - 2, (optionLabels[this.optionIndex].length() + (row < 2 ? 4 : 0) << 3) + 3, 11);
                }

                y += 11;
            }
        }

    }

    /**
     * Practice menu: left and right cycle the five entries of disciplineNames, where index 4 is
     * BACK.
     */
    private void handleModeKey(int key) {
        if (this.isLeftPressed(key)) {
            --this.selectedDiscipline;
            if (this.selectedDiscipline < 0) {
                this.selectedDiscipline = 4;
            }
        } else if (this.isRightPressed(key)) {
            ++this.selectedDiscipline;
            if (this.selectedDiscipline > 4) {
                this.selectedDiscipline = 0;
            }
        } else if (this.isFirePressed(key)) {
            this.pendingStart = false;
            this.attemptPending = false;
            // Fire on an event picks its sprite table and athlete, resets the attempt with
            // setupStage and opens the live attempt screen.
            if (this.selectedDiscipline <= 3) {
                switch(this.selectedDiscipline) {
                case 0:
                    // Each discipline draws its athlete from its own table.
                    super.spriteTable = 6;
                    break;
                case 1:
                    super.spriteTable = 9;
                    break;
                case 2:
                    super.spriteTable = 5;
                    break;
                case 3:
                    super.spriteTable = 7;
                }

                // athletes is indexed by event, and setupStage reads selectedDiscipline, so both
                // must follow the new choice before the attempt starts.
                this.athlete = this.athletes[this.selectedDiscipline];
                this.setupStage();
                this.active = false;
                this.nextScreen = 7;
            } else {
                this.animFrame2 = 0;
                this.attempt2 = 0;
                this.active = false;
                // BACK puts the main-menu cursor on the mode that led here: 2 for multiplayer, 1
                // for tournament, 0 for practice.
                this.menuIndex2 = this.canResume ? 2 : (this.canSkip ? 1 : 0);
                this.canSkip = false;
                this.canResume = false;
                this.nextScreen = 2;
            }
        }

    }

    /**
     * Result screen: fire stops the music, then either returns a tournament or multiplayer attempt
     * to its table or opens the practice pause box in its retry form.
     */
    private void handleConfirmKey(int key) {
        if (this.isFirePressed(key)) {
            this.isShowingResult = true;
            if (this.musicPlayer != null) {
                this.musicPlayer.stop();
            }

            if (this.canSkip) {
                this.animFrame2 = 0;
                this.attempt2 = 0;
                this.active = false;
                this.pendingStart = false;
                this.attemptPending = false;
                if (this.canResume) {
                    // Writing gameState as well as nextScreen switches screens at once.
                    // dialogPhase and menuStateSaved point back at the table, so the pause and
                    // help screens also return there.
                    this.gameState = 17;
                    this.nextScreen = 17;
                    this.dialogPhase = 17;
                    this.menuStateSaved = 17;
                } else if (this.canSkip) {
                    this.gameState = 10;
                    this.nextScreen = 10;
                    this.dialogPhase = 10;
                    this.menuStateSaved = 10;
                }
            } else {
                // dialogPhase 22 makes screen 8 come back to this screen.
                this.dialogPhase = 22;
                this.nextScreen = 8;
                this.menuIndex2 = 0;
                // isReady makes the pause box read SELECT and offer TRY AGAIN where it would
                // otherwise offer RESUME.
                this.isReady = true;
                this.animFrame2 = 0;
                this.attempt2 = 0;
                this.active = false;
            }
        }

    }

    /**
     * Tournament results screen: left and right browse the four event tables and the overall
     * ranking. Fire, or key code 53, either starts the finals or, once the finals are over, hands
     * out the medal.
     */
    private void handleStartKey2(int key) {
        if (this.isLeftPressed(key)) {
            --this.selectedDiscipline;
            if (this.selectedDiscipline < 0) {
                this.selectedDiscipline = 4;
            }
        } else if (this.isRightPressed(key)) {
            ++this.selectedDiscipline;
            if (this.selectedDiscipline > 4) {
                this.selectedDiscipline = 0;
            }
        } else if (this.isFirePressed(key) || key == 53) {
            // A nonzero finalsFlag means the finals have been played, so this fire ends the
            // tournament.
            if (this.finalsFlag != 0) {
                this.animFrame2 = 0;
                this.attempt2 = 0;
                this.active = false;
                this.placeIndex = 5;

                // a zero entry among the top three marks a place to award
                for(int place = 0; place < 3; ++place) {
                    // Id 0 is the player. First place is rank 0 and gives placeIndex 2, which
                    // drawCongratulations shows as FIRST PLACE; ranks 1 and 2 give SECOND and
                    // THIRD.
                    if (this.scores[4][place][0] == 0) {
                        this.placeIndex = 2 - place;
                        break;
                    }
                }

                // Without a medal the game returns straight to the main menu, with the cursor on
                // the mode just played.
                if (this.placeIndex != 5) {
                    this.confirmCount = 0;
                    this.nextScreen = 23;
                    return;
                }

                if (this.canResume) {
                    this.menuIndex2 = 2;
                } else if (this.canSkip) {
                    this.menuIndex2 = 1;
                }

                this.canSkip = false;
                this.canResume = false;
                this.nextScreen = 2;
                return;
            }

            // Starts the finals: six athletes per round and all results cleared. order is kept, so
            // each event's finals use the first six ids of that event's ranked order from
            // qualification.
            this.finalsFlag = 1;
            this.disciplineIndex = 0;
            this.selectedDiscipline = 0;
            this.animFrame2 = 0;
            this.attempt2 = 0;
            this.active = false;
            this.attemptsPerRound = 6;
            this.attemptNumber = 1;
            this.awaitingRelease = true;
            this.playerIndex = 0;
            this.scores = new int[5][12][2];
            this.athlete = this.athletes[0];
            this.finished = false;
            this.nextScreen = 10;
        }
    }

    /**
     * Tournament difficulty menu: four entries with wrap-around, where entry 3 returns to the main
     * menu.
     */
    private void handleMainMenuKey(int key) {
        if (this.isUpPressed(key)) {
            --this.menuIndex2;
            if (this.menuIndex2 < 0) {
                this.menuIndex2 = 3;
            }
        } else if (this.isDownPressed(key)) {
            ++this.menuIndex2;
            if (this.menuIndex2 > 3) {
                this.menuIndex2 = 0;
            }
        } else if (this.isFirePressed(key)) {
            this.exitRequested2 = true;
            if (this.menuIndex2 == 3) {
                this.animFrame2 = 0;
                this.attempt2 = 0;
                this.active = false;
                this.menuIndex2 = 1;
                this.canSkip = false;
                this.canResume = false;
                this.nextScreen = 2;
            } else {
                this.canSkip = true;
                // The difficulty index 0..2 is kept in lastScore. The setup*Level methods read it,
                // and so does the round count 4 - lastScore.
                this.lastScore = this.menuIndex2;
                this.editField = 0;
                super.spriteTable = 6;
                this.athlete = this.athletes[0];
                this.athlete.setFrameIndex(5);
                // Shows the player's current look, attemptOrder[0], which the setup screen then
                // lets them change.
                this.athlete.setOffsets(eventParams[this.attemptOrder[0]]);
                this.setupStage();
                // Next comes the name and look setup screen, whose START entry builds the
                // tournament.
                this.nextScreen = 24;
            }
        }

    }

    // Sums the placing points of every athlete over the four disciplines and stores the sorted totals
    private void buildRankingTable() {
        int[][] totals = new int[10][2];

        for(int i = 0; i < 10; ++i) {
            totals[i][0] = totals[i][1] = 0;
        }

        for(int place = 0; place < 10; ++place) {
            for(int discipline = 0; discipline < 4; ++discipline) {
                int athleteId = this.order[discipline][place];
                // Placing points are 9 - place, so a win earns 9 and tenth place 0; winning all
                // four events gives 36. totals is indexed by athlete id, so every id in order must
                // be below 10.
                totals[athleteId][1] += 9 - place;
                totals[athleteId][0] = athleteId;
            }
        }

        // The sort is ascending by points, so copying back from the end puts the best athlete in
        // scores[4][0].
        this.sortRange(totals, 0, 9);

        for(int i = 0; i < 10; ++i) {
            this.scores[4][9 - i][0] = totals[i][0];
            this.scores[4][9 - i][1] = totals[i][1];
        }

    }

	/**
	 * Look picker: left and right cycle letterLabels and update the athlete's look at once. Fire
	 * either goes back to the practice menu on BACK, or stores the look and starts the attempt.
	 */
	private void onMenuKey(int key) {
		if (isLeftPressed(key)) {
			roundIndex--;
			if (roundIndex < 0) {
				roundIndex = letterLabels.length - 1;
			}
		} else if (isRightPressed(key)) {
			roundIndex++;
			if (roundIndex > letterLabels.length - 1) {
				roundIndex = 0;
			}
		} else if (isFirePressed(key)) {
			exitRequested2 = true;
			if (roundIndex == letterLabels.length - 1) {
				nextScreen = 4;
			} else {
				nextScreen = 7;
				resetTiming();
				confirmSelection();
			}
			// setupStage runs on both branches, so the attempt state is clean whichever screen
			// follows.
			setupStage();
		}
		if ((isLeftPressed(key) || isRightPressed(key)) && roundIndex != letterLabels.length - 1) {
			// For the javelin, the two extra sprites take the same look. spriteTable is set to the
			// values renderGame uses before drawing each of them, 8 and 10, and is left at 9 for
			// the javelin athlete.
			athlete.setOffsets(eventParams[roundIndex]);
			if (selectedDiscipline == 1) {
				spriteTable = 8;
				athletes[4].setOffsets(eventParams[roundIndex]);
				spriteTable = 10;
				athletes[5].setOffsets(eventParams[roundIndex]);
				// spriteTable is left at 9, the same value startDiscipline uses for discipline 1.
				spriteTable = 9;
			}
		}
	}

	/**
	 * Creates the six sprites once, in start. Entries 0..3 are the athletes of the four events in
	 * disciplineNames order; entries 4 and 5 are the extra javelin sprites that renderGame draws
	 * for the throwing poses and the flight. Each sprite is built with the spriteTable value set
	 * just before it.
	 */
	private void initAthletes() {
		lastTick = -1L;
		athletes = new TileSprite[6];
		spriteTable = 6;
		athletes[0] = new TileSprite(this, eventParams[0], 51, 70);
		spriteTable = 9;
		athletes[1] = new TileSprite(this, eventParams[0], 78, 62);
		spriteTable = 5;
		athletes[2] = new TileSprite(this, eventParams[0], 60, 70);
		spriteTable = 7;
		athletes[3] = new TileSprite(this, eventParams[0], 54, 63);
		spriteTable = 8;
		athletes[4] = new TileSprite(this, eventParams[0], 86, 81);
		spriteTable = 8;
		athletes[5] = new TileSprite(this, eventParams[0], 75, 166);
	}

	/**
	 * Release handler: clears the released key's flag and, in an attempt the player controls,
	 * passes the key to the event's release logic. Releases end the angle hold and count power
	 * presses; presses, through handleKeyInput, start the hold.
	 */
	protected void keyReleased(int key) {
		if (gameState != nextScreen){
			return;
		}
		switch(getGameAction(key)){
		case UP:
			setButtonSelected(1, false);
			break;
		case LEFT:
			setButtonSelected(3, false);
			break;
		case RIGHT:
			setButtonSelected(4, false);
			break;
		case DOWN:
			setButtonSelected(2, false);
			break;
		case FIRE:
			setButtonSelected(0, false);
			break;
		default:
			break;
		}
		// finished marks an attempt the computer plays, and pendingStart one about to be set up,
		// so player releases are ignored in both cases.
		boolean flag = finished;
	if (!flag && !pendingStart)
	{
		switch (gameState)
		{
		case 7:
				// Release routing: event 0 discus through handleThrowKey, 2 shot put through
				// handleThrowInput, 3 hammer through handleKeyDown, and otherwise the javelin
				// through handleFireKey.
				if(selectedDiscipline == 0){
					handleThrowKey(key);
				}
				else if(selectedDiscipline == 2){
						handleThrowInput(key);
					}
					else if(selectedDiscipline == 3){
						handleKeyDown(key);
					}else {
						handleFireKey(key);
					}
				break;
			default:
				break;
		}
	}		
	}

	

	
	/**
	 * Pause box over a table, with two entries. MAIN MENU opens the confirm box and stores
	 * dialogPhase, the table, so NO returns there; CONTINUE goes back to the multiplayer or
	 * tournament table.
	 */
	private void handleScreenKey(int key) {
		if(isUpPressed(key) || isDownPressed(key)) {
			menuIndex2=(menuIndex2==1)?0:1;
		}else if(isFirePressed(key)){
			if(menuIndex2==1){
				menuStateSaved=dialogPhase;
				nextScreen=14;
			}else{
				if(canResume){
					nextScreen = 17;
				} else if(canSkip){
					nextScreen = 10;
				}
			}
		}
	}

	/**
	 * Help viewer: up and down scroll the seven visible lines, and fire returns to the screen
	 * stored in dialogPhase.
	 */
	private void onListKey(int key) {
		if(isUpPressed(key)) {
			if(scrollOffset > 0)
				scrollOffset--;
		} else if(isDownPressed(key)) {
			// attempts picks the text the same way drawHelpPanel does. Any other value, such as
			// the 1000 set from the main menu, means the general help.
			int len = helpTextEmpty.length;

			switch(attempts) {
			case 0: len = athleteNames2.length; break;
			case 1: len = hintTexts.length; break;
			case 2: len = athleteNames2.length; break;
			case 3: len = athleteNames2.length; break;
			default: break;
			}
			// Keeps seven lines on screen: the 20-line javelin text scrolls 0..13, the 15-line
			// event text 0..8 and the 38-line general help 0..31.
			if(scrollOffset < len-7)
				scrollOffset++;
		} else if(isFirePressed(key)) {
			if(dialogPhase != 8){
				animFrame2 = 0;
				attempt2 = 0;
				active=true;
			}
			exitRequested2 = true;
			active=false;
			// dialogPhase holds the screen that opened the help: the pause box, or the state of
			// the main menu.
			nextScreen = dialogPhase;
		}
	}

	/**
	 * Pause box of a live attempt: up and down move over four entries, or over three when canSkip
	 * selects the shorter RESUME, HELP, MAIN MENU list.
	 */
	private void onModeKey(int key) {
		if(isUpPressed(key)) {
			menuIndex2--;
			if(canSkip && menuIndex2<0){
				menuIndex2=2;
			}
			if(menuIndex2 < 0){
				menuIndex2 = 3;
			}
			
		} else if(isDownPressed(key)) {
			menuIndex2++;
			if(menuIndex2>3)
				menuIndex2 = 0;
		}
		
		// With only three entries, an index of 3 reached by moving down wraps to 0.
		if(canSkip){
			if(menuIndex2 > 2){
				menuIndex2 = 0;
			} else if(menuIndex2 == 3){
				menuIndex2 = 2;
			}
		}
		if(isFirePressed(key)) {
			handleSelect();
		}
	}

	// quicksort of the rows by their second column
	private void sortRange(int[][] items, int start, int end) {
		// The middle row's key is the pivot. Rows move as whole arrays, so column 0 stays with its
		// key. The order is ascending and not stable for equal keys, and start must not exceed
		// end.
		int iVal = items[(start + end)>>1][1];
		int left = start;
		int right = end;
		do
		{
			while(iVal > items[left][1]){ left++; }
			while(iVal < items[right][1]){ right--; }
				if(left <= right)
				{
					int[] t = items[left];
					items[left++] = items[right];
					items[right--] = t;
				}
		}
		while(left < right);
		if(start < right){ sortRange(items, start, right);   }
		if(left < end) { sortRange(items, left, end); }
	}

	/**
	 * Pause choices while canSkip is set, matching helpMenuItems: 0 RESUME, 1 HELP, 2 MAIN MENU.
	 */
	private void handleBack() {
		switch (menuIndex2)
		{
		case 0:
				// isReady means the attempt is already over, so resuming goes to the table rather
				// than back into the attempt.
				if(isReady){
					if(canResume){
						nextScreen = 17;
					}
					else if(canSkip){
						nextScreen = 10;
					}
				}else{
					// shift the running timers by the time spent in the menu
					int currentTimeMs = (int)(System.currentTimeMillis()-startTime2);
					if (holdStart > 0){
						holdStart += currentTimeMs;
					}
					if (aimTimer > 0){
						aimTimer += currentTimeMs;
					}
					if (holdTimer > 0){
						holdTimer += currentTimeMs;
					}
					if (pauseTime > 0){
						pauseTime += currentTimeMs;
					}
					if (startMillis > 0){
						startMillis += currentTimeMs;
					}
					if (elapsedTime2 > 0){
						elapsedTime2 += currentTimeMs;
					}
					nextScreen = 7;
				}
				break;
			case 1:
				menuStateSaved = dialogPhase;
				// attempts selects the help text for the current event, and dialogPhase 8 brings
				// the viewer back to this pause box.
				attempts = selectedDiscipline;
				scrollOffset = 0;
				dialogPhase = 8;
				nextScreen = 3;
				break;
			case 2:
				animFrame2=0;
				attempt2=0;
				active = false;
				menuIndex2 = 0;
				menuStateSaved=dialogPhase;
				dialogPhase = 8;
				nextScreen=14;
				break;
			default:
				break;
			}
	}

	/**
	 * Pause choices in practice, matching pauseMenuItems or retryMenuItems: 0 RESUME or TRY AGAIN,
	 * 1 PRACTICE MENU, 2 HELP, 3 MAIN MENU.
	 */
	private void handleSelect() {
		if(canSkip){
			handleBack();
		}else{
			switch (menuIndex2)
			{
			case 0: 
				// shift the running timers by the time spent in the menu
				int currentTimeMs = (int)(System.currentTimeMillis()-attemptStartTime);
				if (aimTimer > 0){
					aimTimer += currentTimeMs;
					}
				if (holdStart > 0){
					holdStart += currentTimeMs;
					}
				if (holdTimer > 0){
					holdTimer += currentTimeMs;
					}
				if (pauseTime > 0){
					pauseTime += currentTimeMs;
					}
				if (startMillis > 0){
					startMillis += currentTimeMs;
					}
				if (elapsedTime2 > 0){
					elapsedTime2 += currentTimeMs;
					}
					// After a finished attempt the first entry reads TRY AGAIN, so the stage is
					// reset for a new attempt rather than resumed.
					if(isReady){
						elapsedTime2 = 0;
						setupStage();
					}
						nextScreen = 7;
					break;
			case 1: 
				if(!canSkip){
						animFrame2 = 0;
						attempt2 = 0;
						active = false;
						nextScreen = 4;
					}
					break;
			case 2: 
					menuStateSaved=gameState;
					animFrame2 = 0;
					attempt2 = 0;
					active = true;
					attempts = selectedDiscipline;
					scrollOffset = 0;
					menuStateSaved = dialogPhase;
					// dialogPhase becomes the pause screen, so leaving the help comes back here.
					dialogPhase = gameState;
					nextScreen = 3;
					break;
			case 3: 
					animFrame2 = 0;
					attempt2 = 0;
					active = false;
					menuIndex2 = 0;
					canSkip =false;
					// Unlike the tournament pause, MAIN MENU here leaves at once, without the
					// confirm box.
					nextScreen = 2;
					break;
			default:
					break;
		}
		}
	}

	/**
	 * Key logic of the tournament table, called from paintTable. The checks run in a fixed order:
	 * round intro, end of round, start of round, results of a finished event, pause, a running
	 * skip-all, the player's turn, and finally the choices for a computer athlete.
	 */
	private void onAttemptKey(int key) {
		if (awaitingRelease){
		if (!isFirePressed(key)){
			return;
		}
		awaitingRelease = false;
		// After an event, selectedDiscipline runs one ahead of disciplineIndex. Closing the intro
		// catches disciplineIndex up and restarts at the first thrower.
		if (selectedDiscipline == disciplineIndex){
			return;
		}
		disciplineIndex++;
		setupStage();
		attemptNumber = 1;
		return;
	}
		if(finished || pendingStart){
			return;
		}
			// Everyone in this round has thrown, so fire ranks the round and moves on.
			if (attemptNumber > attemptsPerRound)
			{
				if (isFirePressed(key))
				{ finishRound();  }
				return;
			}
			if (attemptNumber == 0)
			{
				if (isFirePressed(key))
				{
					attemptNumber++;
					awaitingRelease = true;
				}
				return;
			}
			if (disciplineIndex != selectedDiscipline)
			{
				if (isFirePressed(key))
				{ 
					awaitingRelease = true;
					// After the fourth event the overall ranking is built, and the results screen
					// follows.
					if(disciplineIndex + 1 > 3){
						awaitingRelease = false;
						buildRankingTable();
						nextScreen = 11;						
					}
					}
				return;
			}
			if (isKey0Pressed(key))
			{
				// Key 0 opens the table's pause box; menuStateSaved remembers the table to come
				// back to.
				attemptStartTime = System.currentTimeMillis();
				dialogPhase = gameState;
				isReady = false;
				attempt2 = 0;
				animFrame2 = 0;
				menuIndex2 = 0;
				menuStateSaved=nextScreen;
				nextScreen = 21;
				return;
			}
			// While skip-all is running, keys are ignored until the player's own turn comes up.
			if (attemptPending && order[disciplineIndex][attemptNumber - 1] != 0)
			{
				return;
			}
			// Id 0 in order means the player throws now: fire resets the stage and opens the live
			// attempt.
			if (order[disciplineIndex][attemptNumber - 1] == 0)
			{
				if (!isFirePressed(key))
				{
					return;
				}
				elapsedTime2 = 0;
				attemptPending = false;
				setupStage();
				pendingStart = false;
				finished = false;
				// The athlete id picks the look through attemptOrder. For the javelin, the two
				// extra sprites must match that look.
				athlete.setOffsets(eventParams[attemptOrder[order[disciplineIndex][attemptNumber - 1]]]);
				athlete.visible = false;
				if(selectedDiscipline == 1){
					spriteTable = 8;  
					athletes[4].setOffsets(eventParams[attemptOrder[order[disciplineIndex][attemptNumber - 1]]]);
					spriteTable = 10;  
					athletes[5].setOffsets(eventParams[attemptOrder[order[disciplineIndex][attemptNumber - 1]]]);
					spriteTable = 9;
				}
				dialogPhase = gameState;
				nextScreen = 7;
				return;
			}
			if (isFirePressed(key))
			{
				// Fire starts skip-all: paintTable then computes one computer throw per paint
				// until the player's turn.
				attemptPending = true;
			} else 
			if (isLeftPressed(key))
			{ 	
				// Left computes this computer athlete's throw at once, without showing it.
				beginThrowRound();
			}
		else 
			if (isRightPressed(key))
				{
					// Right plays this computer throw out on screen, through startAttempt and the
					// live attempt screen.
					setupStage();
					if (playerIndex < athleteCount && attemptNumber <= attemptsPerRound)
					{
						athlete.setOffsets(eventParams[attemptOrder[order[disciplineIndex][attemptNumber - 1]]]);
						if(selectedDiscipline == 1){
							spriteTable = 8;  
							athletes[4].setOffsets(eventParams[attemptOrder[order[disciplineIndex][attemptNumber - 1]]]);
							spriteTable = 10;  
							athletes[5].setOffsets(eventParams[attemptOrder[order[disciplineIndex][attemptNumber - 1]]]);
							spriteTable = 9;
						}
						athlete.visible = true;
						dialogPhase = gameState;
						startAttempt();
						gameState = 7;
						nextScreen = 7;
					}
				}
	}

	

	/**
	 * Prepares a computer athlete's attempt for showing. It sets pendingStart, which the event's
	 * draw method turns into the level setup and computer control on its first paint. The player's
	 * own turn, id 0, and a repeated call are ignored.
	 */
	private void startAttempt() {
		if(order[disciplineIndex][attemptNumber - 1] == 0){
			return;
		}
		if (pendingStart){
			return;
		}
		pendingStart = true;
		finished = false;
		startMillis = System.currentTimeMillis();
		if (selectedDiscipline == 0)
		{
			resetTiming();
			setupStage();
			setupPowerLevel(lastScore);
			throwPhase = 1;
			isReady = false;
		}
		else if(selectedDiscipline == 1){
			setupStage();
			setupTargetLevel(lastScore);
			spriteTable = 9;  
			aimAngle = 62;
			phase = 1;
			throwPhase = 1;
			// setupTargetLevel sets finished, so it is cleared again here; renderGame only starts
			// computer control while pendingStart is set and finished is not.
			finished = false;
		}
		else if(selectedDiscipline == 2){
			finished = false;
		}
	}

	/**
	 * Computes a computer athlete's throw without showing it. The level setup draws the target
	 * press count bestRank and hold holdLimit, these are applied as if pressed exactly, and the
	 * event's launch method fills menuRowCount, which the next table paint records.
	 */
	private void beginThrowRound() {
		setupStage();
		switch(disciplineIndex){
		case 0:
			setupPowerLevel(lastScore);  
			pressCount = bestRank;
			holdDuration = holdLimit;
			launchLongThrow();
			break;
		case 1:
			setupTargetLevel(lastScore);
			pressCount = bestRank;
			holdDuration = holdLimit;
			// releaseThrow only acts in phase 3; with finished set, it takes holdLimit as the hold
			// and bestRank as the release position.
			phase = 3;
			finished = true;
			releaseThrow();
			finished = false;
			break;
		case 2:	
			setupSpeedLevel(lastScore);
			pressCount = bestRank;
			holdDuration = holdLimit;
			launchShortThrow();
			break;
		case 3:
			setupAngleLevel(lastScore);
			pressCount = bestRank;
			holdDuration = holdLimit;
			// setupStage at the top has cleared finished, so the hammer throw is always computed
			// here.
			if (!finished){
				computeThrow();
				}
			break;
		default:
			break;
		}
	}

	/**
	 * Records the result waiting in menuRowCount, or a foul when phase is 5, for the athlete at
	 * attemptNumber, then moves on to the next thrower.
	 */
	private void finishAttempt() {
		if (attemptNumber == 0)
		{
			return;
		}
		boolean flag3 = false;
		if (menuRowCount > 0 || phase == 5)
		{
			flag3 = true;
		}
		if (flag3)
		{
			int scoreVal = 0;
			if (phase != 5)
			{
				// whole part of the fixed-point distance in centimetres plus the remainder
				scoreVal = (menuRowCount >> 16) * 100 + forceRemainder;
			}
			int[] arr2;
			arr2 = scores[disciplineIndex][order[disciplineIndex][attemptNumber - 1]];
			int num2 = 0;
			// Two results are kept, and the new one may replace only the smaller of them. With
			// [3000, 2500] slot 1 is chosen, so 2800 gives [3000, 2800], while 2400 changes
			// nothing.
			if (arr2[0] >= arr2[1])
			{
				num2 = 1;
			}
			if (scoreVal > scores[disciplineIndex][order[disciplineIndex][attemptNumber - 1]][num2])
			{
				scores[disciplineIndex][order[disciplineIndex][attemptNumber - 1]][num2] = scoreVal;
			}
			// Only the player's throws, id 0, can set a new record, and the record is credited to
			// bestName.
			if (scoreVal > bestScoreByRound[disciplineIndex] && order[disciplineIndex][attemptNumber - 1] == 0)
			{
				bestScoreByRound[disciplineIndex] = scoreVal;
				bestNamesByDiscipline[disciplineIndex] = String.valueOf(bestName);
			}
			
			// Clearing menuRowCount and, through setupStage, the phase stops the next paint from
			// recording the same throw again.
			menuRowCount = 0;
			phase = 1;
			setupStage();
			attemptNumber++;
		}
		setupStage();
	}

	

	/**
	 * Ends a round: ranks the round's athletes by the sum of their two kept results, rewrites
	 * order best first and, after the last round, moves on to the next event.
	 */
	private void finishRound() {
		int[][] attempts = new int[attemptsPerRound][2];
		for (int i = 0; i < attemptsPerRound; i++)
		{ 
			attempts[i][0] = order[disciplineIndex][i];
			attempts[i][1] = scores[disciplineIndex][attempts[i][0]][0] + scores[disciplineIndex][attempts[i][0]][1];
		}
		sortRange(attempts, 0, attemptsPerRound - 1);
		boolean playerFound = false;
		for (int i = 0; i < attemptsPerRound; i++)
		{
			// If athlete id comboCount - 1 is in the table, comboCount becomes its rank counted
			// from the top. With ten athletes, the id at ascending position 7 gets rank 3.
			if (attempts[i][0] == comboCount - 1 && !playerFound)
			{
				comboCount = attemptsPerRound - i;
				playerFound = true;
			}
			// The sort was ascending, so writing from the back stores the best id first.
			order[disciplineIndex][attemptsPerRound - 1 - i] = attempts[i][0];
		}
		awaitingRelease = true;
		attemptNumber = 1;
		attemptPending = false;
		// playerIndex counts rounds; when athleteCount rounds are done, the event changes.
		playerIndex++;
		if (playerIndex >= athleteCount)
		{
			startDiscipline();
		}
		menuRowCount = 0;
	}

	/**
	 * Opens the next event by moving selectedDiscipline one past disciplineIndex. That gap makes
	 * the table show the finished event's results until fire on the intro closes it. The sprite
	 * table and athlete follow the new event, as in handleModeKey.
	 */
	private void startDiscipline() {
		awaitingRelease = false;
		selectedDiscipline = disciplineIndex+1;
		comboCount = 0;
		switch(selectedDiscipline){
		case 1:
			spriteTable = 9;  
			break;
		case 2:
			spriteTable = 5; 
			break;
		case 3:
			spriteTable = 7;  
			break;
		default:
			spriteTable = 6; 
			break;
		}	
		athlete = athletes[selectedDiscipline];
		// The athlete stays hidden until a throw is set up for it.
		athlete.visible = false;
		playerIndex = 0;
		attemptPending = false;
	}

	
	/**
	 * Tournament table screen. Each paint first records any finished throw, then runs the queued
	 * key, then shows either the round intro or the ranked table, with both kept results per
	 * athlete and a footer listing the keys that apply.
	 */
	private void paintTable(Graphics g) {
		int btnHeight=0;
		boolean flag6=false;
		if(menuRowCount > 0 || phase == 5){
			flag6 = true;
		}
		if (flag6){
			finishAttempt();
		}
		if (lastKey != -1)
		{
			onAttemptKey(lastKey);
			lastKey = -1;
		}
		// The intro covers the whole screen, and skip-all is cancelled while it is shown.
		if(awaitingRelease){
			drawRoundIntro(g);
			attemptPending = false;
			return;
		}
		// During skip-all, one computer throw is computed per paint while a computer athlete is up
		// and the round is not over.
		if(attemptPending){
				if(attemptNumber>0){
				if(order[disciplineIndex][attemptNumber - 1]!=0){
					if(attemptNumber < attemptsPerRound + 1){
						beginThrowRound(); 
					}
				}
			}
		}
		 
		g.setColor(0x00FFFFFF);
		g.fillRect(panelX,panelY,176,208);
		drawImage(3, getWidth()-getImageWidth(3), btnHeight);	
		btnHeight += getImageHeight(3)+5;
		
		drawText("TOURNAMENT", getWidth() - 85, btnHeight, 8, 9, 5);
		
		btnHeight += 10;
		int lx = 10;
		int ly = btnHeight;
		drawDialogBox(g,lx,ly,152,144,true);
		g.setColor(0xFF7800);
		g.fillRect(lx+4,ly+4,152,11);
		int discipline = selectedDiscipline;
		
		if (active) {
			if (selectedDiscipline != disciplineIndex)
			{
				discipline--;
			}
		String txt = disciplineNames[discipline]+" ";
		
		// The title is the event name followed by RESULTS, FINALS or the round number; index 4
		// reads QUAL. RESULTS.
		if(discipline ==4 ){
					txt="QUAL. RESULTS";} 
				else if (attemptNumber == 0 && playerIndex == 0)
				{
				if(selectedDiscipline != 0){
					if (finalsFlag == 0){
						txt += " RESULTS";
					}else{
						txt += " FINALS";
					}
				}
				}
				else if (disciplineIndex != selectedDiscipline)
				{
					txt += " RESULTS";
				}
				else{
					txt += " ROUND ";
					txt += (playerIndex + 1);
				}

		// The 4 falls inside the shift: a 16-character title gives (4 + 176 - 128) >> 1 = 26 on a
		// 176-pixel panel.
		int countW = 4 + (getWidth() - txt.length()*8) >> 1;
		btnHeight += 5;

		drawText(txt, countW,btnHeight, 8, 9, 5);
		int yOffset = discipline;
		btnHeight += 11;
		int xOffset = 21;
		drawText("RANK/NAME", xOffset, btnHeight, 5, 8, 24);
		drawText("BEST", 95, btnHeight, 5, 8, 24);
		drawText("2ND", 132, btnHeight, 5, 8, 24);
			xOffset -= 7;
			btnHeight += 11-1;
			
			// qualified rows green, eliminated rows red
			if(disciplineIndex != selectedDiscipline && finalsFlag == 0){
				if(discipline != 4){
					g.setColor(0xAFFFAD);
					for(int i=0;i<6;i++){
						g.fillRect(xOffset, btnHeight+(i*11), 152, 10);
					}
					g.setColor(0xFF9E9E);
					for(int i=6;i<10;i++){
						g.fillRect(xOffset, btnHeight+(i*11), 152, 10);
					}
				}
			}
		
		btnHeight ++;
		for (int i = 0; i < attemptsPerRound; i++)
		{
			// From row 10 on, the 5-pixel indent is dropped so the two-digit ranks stay aligned
			// with the one-digit ones.
			int nameX = 14 + (i < 9 ? 5 : 0);
			int winner = 0;
			if(disciplineIndex <= 3){
					int ath=order[yOffset][i];
					drawText((new StringBuffer().append("")).append(i+1).append(".").append(athleteNames[ath]).toString(), 
							nameX, btnHeight, 5, 8, 24);
					
					if (scores[yOffset][ath][1] > scores[yOffset][ath][0])
					{
						winner = 1;
					}
					// Results are in hundredths: 4507 prints as 45.07@, and the padding keeps two
					// decimals, so 4500 prints as 45.00@.
					drawText((new StringBuffer().append("")).append(scores[yOffset][ath][winner]/100).append(".")
							.append((scores[yOffset][ath][winner]%100)<10?"0":"").append((scores[yOffset][ath][winner]%100)).append("@").toString(), 
								95, btnHeight, 5, 8, 24);
										
				int losser= 0;
				if(winner ==1){
							losser=0;
						}else{
							losser=1;
						}
						drawText((new StringBuffer().append("")).append(scores[yOffset][ath][losser]/100).append(".")
								.append((scores[yOffset][ath][losser]%100)<10?"0":"").append((scores[yOffset][ath][losser]%100)).append("@").toString(), 
								132, btnHeight, 5, 8, 24);
						 
					}
			// Frames the row of the athlete about to throw.
			if(i == attemptNumber - 1){
				g.setColor(0x000000);
				g.drawRect(13, btnHeight-2, 153, 10);
			}
			btnHeight += 11;
		}
		boolean msgDone=false;
		String msg = "";
		// On the player's turn the footer asks for fire. Otherwise it lists skip, skip all and
		// show, or the step to the next screen.
		if (attemptNumber > 0 && disciplineIndex <= 3 && order[disciplineIndex][attemptNumber - 1] == 0 &&
				disciplineIndex == (selectedDiscipline))
		{
			if (attemptNumber <= attemptsPerRound)
			{
				msgDone = true;
				msg = ( new StringBuffer().append(super.keyFire).append(" - YOUR TURN").toString());
			}
			else
			{
				msgDone = true;
				msg = (new StringBuffer().append(super.keyFire).append(" - CONTINUE").toString());
			}
		}
		if (!msgDone)
		{
			if (disciplineIndex == selectedDiscipline && attemptNumber < attemptsPerRound + 1)
			{
				msg = (new StringBuffer().append("").append(super.keyLeft).append("-SKIP  ").append(super.keyFire).append("-SKIP ALL ").append(super.keyRight).append("-SHOW").toString());
			}
			else if (disciplineIndex == selectedDiscipline)
			{ msg = (new StringBuffer().append(super.keyFire).append(" - CONTINUE").toString());  }
			else if (disciplineIndex == 3)
			{ msg = (new StringBuffer().append(super.keyFire).append(" - FINAL RESULTS").toString());  }
			else
			{ msg = (new StringBuffer().append(super.keyFire).append(" - NEXT DISCIPLINE").toString());  }
		}
		
		yOffset = 192;
		xOffset = 14;
		g.setColor(0xFF7800);	
		g.fillRect(xOffset, yOffset-2, 152, 11);
		drawText(msg, (getWidth() - msg.length()*5) >> 1, yOffset, 5, 8, 24);
	}
		
}

 // panel position Y

    private void drawRoundIntro(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(panelX, panelY, 176, 208);

		int y = panelY + headerOffset;

		drawImage(3, getWidth() - getImageWidth(3), y);
		y += getImageHeight(3) + 4;

		// The fixed y replaces the offset below the logo, so the card does not move with
		// headerOffset.
		y = 52;
		drawDialogBox(g, 10, y, 152, 144, true);
		y += 4;

		g.setColor(0xFF7800);
		g.fillRect(10 + 4, y, 152, 26);

		int x = 4 + (getWidth() - (disciplineNames[selectedDiscipline].length() * 9)) >> 1;
		y += 4;

		drawText(disciplineNames[selectedDiscipline], x, y, 8, 9, 5);
		y += 11;

		String roundLabel = "ROUND " + (playerIndex + 1);
		x = getWidth() - 63 >> 1;

		drawText(roundLabel, x, y, 8, 9, 5);

		x = (getWidth() - getImageWidth(25) >> 1) + 4;
		y += 20;
		if (active) {
			// 0x45 by 0x46 is 69 by 70 pixels, the size of one event picture in image 25.
			drawImageClippedRestore(25, selectedDiscipline, 0x45, 0x46, x, y);

			// canResume marks multiplayer; otherwise finalsFlag tells qualification from the
			// finals.
			String gameModeLabel = "MULTIPLAYER";
			if(!canResume)
			{
				if(finalsFlag == 0)
				{
					gameModeLabel = "QUALIFICATIONS";
				}
				else
				{
					gameModeLabel = "FINALS";
				}
			}
			
			x = getWidth() - (gameModeLabel.length() * 8) >> 1;
			drawText(gameModeLabel, x, 174, 8, 9, 5);
		}
	}

	/**
	 * Tournament results screen: one table per event 0..3, or the overall ranking at index 4, with
	 * row colours marking the qualifiers or the medals.
	 */
	private void drawResults(Graphics g) {
		if ((menuRowCount > 0) || (phase == 5)) {
			finishAttempt();
		}

		int y = 0;
		g.setColor(16777215);
		g.fillRect(panelX, panelY, 176, 208);

		drawImage(3, getWidth() - getImageWidth(3), y);
		y += getImageHeight(3) + 5;

		String title = "TOURNAMENT";
		int x = getWidth() - 85;
		drawText(title, x, y, 8, 9, 5);

		y += 10;
		drawDialogBox(g, 10, y, 152, 144, true);

		g.setColor(16742400);
		g.fillRect(10 + 4, y + 4, 152, 11);

		if (active) {
			if (selectedDiscipline == 4) {
				// attemptsPerRound is 10 in qualification and 6 in the finals, so a value above 7
				// means qualification.
				title = attemptsPerRound > 7 ? "QUAL. RESULTS" : "FINAL RESULTS";
			} else {
				title = disciplineNames[selectedDiscipline] + " RESULTS";
			}

			x = 4 + (getWidth() - (title.length() << 3)) >> 1;
			y += 6;

			drawText(title, x, y, 8, 9, 5);
			y += 11;

			x = 10;
			if (selectedDiscipline != 4) {
				drawText("RANK/NAME", x += 4, y, 5, 8, 20 | 4);
				drawText("BEST", x + 81, y, 5, 8, 20 | 4);
				drawText("2ND", x + 118, y, 5, 8, 20 | 4);
			}
			y += 7;

			if (finalsFlag == 0) {
				g.setColor(11534253);
				for (int i = 0; i < 6; i++) {
					g.fillRect(14, y + i * 11, 152, 10);
				}
				g.setColor(16752286);
				for (int i = 6; i < 10; i++) {
					g.fillRect(14, y + i * 11, 152, 10);
				}
			} else {
				// In the overall finals ranking, each of the first three rows gets its own colour.
				if (selectedDiscipline == 4) {
					g.setColor(16776960);
					g.fillRect(14, y, 152, 10);
					g.setColor(13619151);
					g.fillRect(14, y + 11, 152, 10);
					g.setColor(16098158);
					g.fillRect(14, y + 21, 152, 10);
				}
			}

			// Qualification tables list all ten athletes; the finals event tables list six, and
			// the overall ranking lists ten.
			int rCount = finalsFlag == 0 ? 10 : selectedDiscipline == 4 ? 10 : 6;
			y++;
			for (int r = 0; r < rCount; r++) {
				x = 14;

				boolean bestFirst = false;
				int athIdx;

				if (selectedDiscipline == 4) {
					athIdx = scores[4][r][0];
					// In the finals, ids with no points are kept out of the overall list by
					// painting their row blank.
					if ((finalsFlag == 1) && (scores[4][r][1] == 0)) {
						g.setColor(16777215);
						g.fillRect(x, y + r * 11, 152, 10);
						continue;
					}
				} else {
					athIdx = order[selectedDiscipline][r];
				}

				// The overall list has no result columns, so the names move 40 pixels to the
				// right.
				x += (selectedDiscipline == 4 ? 40 : 0);
				drawText(r + 1 + "." + athleteNames[athIdx],
						x, y, 5, 8, 20 | 4);

				if (selectedDiscipline != 4) {
					drawText(r + 1 + "." + athleteNames[athIdx],
							x, y, 5, 8, 20 | 4);
					if (scores[selectedDiscipline][athIdx][1] > scores[selectedDiscipline][athIdx][0]) {
						bestFirst = true;
					}

					drawText(
							scores[selectedDiscipline][athIdx][bestFirst ? 1 : 0] / 100
							+ "."
							+ (scores[selectedDiscipline][athIdx][bestFirst ? 1 : 0] % 100 < 10 ? "0" : "")
							+ scores[selectedDiscipline][athIdx][bestFirst ? 1 : 0]
							% 100 + "@", 95, y, 5, 8, 20 | 4);

					drawText(
							scores[selectedDiscipline][athIdx][bestFirst ? 0 : 1] / 100
							+ "."
							+ (scores[selectedDiscipline][athIdx][bestFirst ? 0 : 1] % 100 < 10 ? "0" : "")
							+ scores[selectedDiscipline][athIdx][bestFirst ? 0 : 1]
							% 100 + "@", 132, y, 5, 8, 20 | 4);
				}
				y += 11;
			}

			x = 14;
			y = 192;
			g.setColor(16742400);
			g.fillRect(x, y - 2, 152, 11);

			if (finalsFlag == 0) {
				drawText(keyLeft + "-PREV " + keyFire + "-PLAY FINALS " + keyRight + "-NEXT", 25, y, 5, 8, 20 | 4);
			} else {
				drawText(keyLeft + "-PREV " + keyFire + "-CONTINUE "
						+ keyRight + "-NEXT", 31, y, 5, 8, 20 | 4);
			}
		}
	}

	/**
	 * Two-entry pause box over the tournament and multiplayer tables; handleScreenKey moves
	 * menuIndex2 between 0 and 1.
	 */
	private void drawPauseMenu(Graphics g) {
		String title;
		int x = getWidth() - 120 >> 1;
		int y = getHeight() - 100 >> 1;

		x = 10 + 18;
		y = 54;

		drawDialogBox(g, x, y, 112, 80, true);
		y += 4;

		g.setColor(16742400);
		g.fillRect(x + 4, y, 112, 10);

		title = "PAUSE";
		x = getWidth() - (title.length() << 3) >> 1;
		drawText(title, x, y + 1, 8, 9, 5);
		y += 30;

		if (active) {
			String[] items = { "CONTINUE", "MAIN MENU" };
			// menuIndex2 indexes this two-item list, so it must be 0 or 1 here.
			x = getWidth() - (items[menuIndex2].length() << 3) >> 1;

			g.setColor(0);
			g.drawRect(x - 1, y + menuIndex2 * 12 - 2, (items[menuIndex2].length() * 8) + 3, 11);

			for (int i = 0; i < items.length; i++) {
				x = getWidth() - (items[i].length() << 3) >> 1;
				drawText(items[i], x, y, 8, 9, 5);
				y += 12;
			}
		}
	}

	/**
	 * Pause box of a live attempt. It draws nothing once nextScreen has moved on.
	 */
	private void drawPauseOptions(Graphics g) {
		if (nextScreen != 8) {
			return;
		}

		int x = getWidth() - 120 >> 1;
		int y = getHeight() - 100 >> 1;

		x = 28;
		y = 54;

		drawDialogBox(g, x, y, 112, 80, true);
		if (active) {
			y += 4;

			g.setColor(16742400);
			g.fillRect(x + 4, y, 112, 10);

			String title = "PAUSE";
			// isReady means the attempt is over, which shows as SELECT, with TRY AGAIN as the
			// first entry.
			if (isReady) {
				title = "SELECT";
			}

			x = title.length() * 8;
			x = getWidth() - x >> 1;

			drawText(title, x, y + 1, 8, 9, 5);
			y += 14;

			x += 18 * 2;
			y += 9;
			if (canSkip) {
				y += 5;
			}

			// canSkip takes priority over isReady when choosing the list. menuIndex2 must
			// fit the chosen list, and temp has only 3 items.
			String[] items = canSkip ? helpMenuItems : (isReady ? retryMenuItems : pauseMenuItems);

			x = items[menuIndex2].length() << 3;
			x = getWidth() - x >> 1;

			g.setColor(0);
			g.drawRect(x - 1, y + menuIndex2 * 12 - 2, items[menuIndex2].length() * 8 + 3, 11);

			for (int i = 0; i < items.length; i++) {
				x = getWidth() - (items[i].length() << 3) >> 1;
				drawText(items[i], x, y, 8, 9, 5);
				y += 12;
			}
		}
	}

	/**
	 * Confirm box for leaving to the main menu; handleMenuKey reads right as yes and left as no.
	 */
	private void drawConfirmQuit(Graphics g) {
		int x = getWidth() - 120 >> 1;
		int y = getHeight() - 100 >> 1;

		x = 28;
		y = 54;

		drawDialogBox(g, x, y, 112, 80, true);
		y += 4;

		g.setColor(16742400);
		g.fillRect(x + 4, y, 112, 10);

		String title = "CONFIRM";
		drawText(title, getWidth() - 56 >> 1, y + 1, 8, 9, 5);
		if (active) {
			y += 30;
			x += 20;

			drawText(" BACK TO", x, y + 4, 8, 9, 5);
			drawText("MAIN MENU?", x, y + 14, 8, 9, 5);
			drawText(keyLeft + "-NO  " + keyRight + "-YES", x - 8, y + 28, 8, 9, 5);
		}
	}

	/**
	 * Result box after an attempt: the distance with two decimals, or FOUL when phase is 5, plus
	 * the fire prompt that handleConfirmKey answers.
	 */
	private void drawThrowResult(Graphics g) {
		int x = 10 + 18;
		int y = 54;

		drawDialogBox(g, x, y, 112, 80, true);
		y += 4;
		g.setColor(16742400);
		g.fillRect(x + 4, y, 112, 10);

		String title = "RESULT";
		x = getWidth() - 48 >> 1;
		drawText(title, x, y + 1, 8, 9, 5);
		y += 30;

		x += 40;
		title = "FOUL";

		if (phase != 5) {
			// The integer metres come from the upper 16 bits of menuRowCount, and forceRemainder
			// is padded to two digits. For example, 45<<16 with a remainder of 7 shows "45,07 @".
			title = (menuRowCount >> 16) + ",";
			if (forceRemainder < 10) {
				title += "0";
			}
			title += forceRemainder;
			title += " @";
		}

		x = title.length() << 3;
		x = getWidth() - x >> 1;
		drawText(title, x, y, 8, 9, 5);
		y += 30 + 6;

		x = getWidth() - 60 >> 1;

		drawText(keyFire + " - CONTINUE", x, y, 5, 8, 4 | 20);
	}

	/**
	 * Help viewer: chooses the text by attempts, as onListKey does, and draws seven lines from
	 * scrollOffset. The general help gets the full background and logos; the event texts get a
	 * smaller box only.
	 */
	private void drawHelpPanel(Graphics g, boolean header) {
		String[] text = helpTextEmpty;
		int y = panelY + headerOffset;

		int x, textY;

		switch (attempts) {
		case 0:
		case 2:
		case 3:
			text = athleteNames2;
			break;
		case 1:
			text = hintTexts;
			break;
		}
		if (text == helpTextEmpty) {
			drawBackground(g);

			x = getWidth() - getImageWidth(3);

			drawImage(3, x, y);
			y += getImageHeight(3) + 4;
			drawImage(2, getWidth() - getImageWidth(2), y);

			x = getWidth() - 120 >> 1;
			textY = (getHeight() - 100 >> 1) + 36;

			drawDialogBox(g, x, textY, 120, 88, true);
		} else {
			x = getWidth() - 120 >> 1;
			textY = getHeight() - 100 >> 1;

			drawDialogBox(g, x, textY, 112, 80, true);
		}

		textY += 10;
		if (active) {
			for (int i = 0; i < 7; i++) {
				// Each glyph is 5 pixels wide, so each line is centred on its length times 5.
				// scrollOffset + 6 must stay inside the text, which onListKey ensures.
				x = getWidth() - (text[i + scrollOffset].length() * 5) >> 1;
				drawText(text[i + scrollOffset], x, textY, 5, 8, 20 | 4);
				textY += 10;
			}
		}
	}

	/**
	 * Release handler for event 2, SHOT PUT in disciplineNames. Releasing left ends the angle
	 * hold, each release of right adds a power press up to 23, and after launch any release except
	 * key 0 ends the attempt as a foul.
	 */
	private void handleThrowInput(int keyCode) {
		switch (throwPhase) {
		case 0:
			if (!isKey0Pressed(keyCode)) {
				if (!finished) {
					// launchShortThrow sets throwPhase 0, so a key released during the flight sets
					// phase 5, a foul recorded as 0.
					phase = 5;
					isReady = true;
					elapsedTime2 = System.currentTimeMillis();
				}
			}
			break;
		case 1:
			if (isLeftPressed(keyCode)) {
				if ((holdStart != 0L) && (holdDuration == 0)) {
					// The hold is the time since handleKeyEvent saw left go down. A 0 becomes 1,
					// because 0 means not measured.
					holdDuration = (int) (System.currentTimeMillis() - holdStart);
					if (holdDuration == 0) {
						holdDuration = 1;
					}
					holdStart = 0L;
					throwPhase = 2;
				}
				attemptCount++;
				aimTimer = System.currentTimeMillis();
			}
			break;
		case 2:
			if (isRightPressed(keyCode)) {
				// 23 matches the divisor launchShortThrow uses, so the cap gives exactly full
				// power.
				if (++pressCount > 23) {
					pressCount = 23;
				}
				attemptCount++;
				lastHoldDuration = System.currentTimeMillis() - aimTimer;
				totalHoldTime += lastHoldDuration;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Press handler for event 2: the first left press starts both the hold timer and the run
	 * clock. After launch a press is a foul, as in handleThrowInput.
	 */
	private void handleKeyEvent(int keyCode) {
		if (((throwPhase == 1) || (throwPhase == 3))
				&& (isLeftPressed(keyCode)) && (holdDuration == 0)
				&& (holdStart == 0L)) {
			throwPhase = 1;
			holdStart = System.currentTimeMillis();
			startMillis = holdStart;
			phase = 1;
		}

		switch (throwPhase) {
		case 0:
			if (!isKey0Pressed(keyCode)) {
				if (!finished) {
					phase = 5;
					elapsedTime2 = System.currentTimeMillis();
				}
			}
			break;
		}
	}

	/**
	 * Computer control for event 2, called every paint: it holds the angle key for holdLimit ms,
	 * then adds one press per paint until pressCount reaches bestRank.
	 */
	private void updateRound() {
		if (throwPhase == 1) {
			if ((holdDuration == 0) && (holdStart == 0L)) {
				holdStart = System.currentTimeMillis();
				startMillis = holdStart;
				phase = 1;
			}
			else if (System.currentTimeMillis() - holdStart > holdLimit) {
				holdDuration = (int) (System.currentTimeMillis() - holdStart);
				if (holdDuration == 0) {
					holdDuration = 1;
				}
				holdStart = 0L;
				throwPhase = 2;
			}
		}
		else if (throwPhase == 2) {
			// A hold that ended as 0 or 1 ms is replaced by the level's holdLimit.
			if ((holdDuration == 0) || (holdDuration == 1)) {
				holdDuration = holdLimit;
				if (holdDuration == 0) {
					holdDuration = 1;
				}
				holdStart = 0L;
			}
			if (pressCount < bestRank) {
				pressCount++;
			}
			attemptCount++;
			lastHoldDuration = System.currentTimeMillis() - aimTimer;
			totalHoldTime += lastHoldDuration;
		}
	}

    /**
     * Event 2 screen. Each paint sets up a pending computer attempt, advances the run from the
     * clock, closes the hold or calls a foul at a fixed run frame, launches at frame 11, scrolls
     * the flight until the landing, and draws the two gauges.
     */
    private void drawFirstScene(Graphics graphics)
    {
        // First paint of a computer attempt: the level setup runs, then finished marks computer
        // control so player keys are ignored.
        if(pendingStart && !finished)
        {
            setupSpeedLevel(lastScore);
            pendingStart = false;
            finished = true;
            isReady = false;
            holdDuration = 0;
            holdStart = 0L;
            throwPhase = 1;
        }
        if(finished)
            updateRound();
        int backgroundY = this.backgroundY;
        // Parallax: the far layers move at a quarter and a half of scrollPos, the near one at full
        // speed, each wrapped to its image width.
        int i = (scrollPos >> 2) % getImageWidth(8);
        int i1 = (scrollPos >> 1) % getImageWidth(9);
        int i2 = scrollPos % getImageWidth(14);
        // ballX stays frozen before the run starts (phase 0) and after the attempt ends (phase
        // 5).
        if(phase != 5 && phase != 0)
        {
            if(startMillis != 0L)
                ballX = (int)((System.currentTimeMillis() - startMillis) / frameMs);
            else
                ballX = 0;
        }
        drawRepeatingImage(8, i, backgroundY);
        int i3 = backgroundY + (getImageHeight(8) - 3);
        drawRepeatingImage(9, i1, i3);
        drawRepeatingImage(14, i2, i3 + getImageHeight(9));
        drawImage(31, 0 - scrollPos, 48);
        drawImage(13, 98 - scrollPos, 133);
        int i4 = animSequences[2].length - 1;
        for(int i5 = 0; i5 < i4; i5++)
            drawImageClippedRestore(17, animSequences[2][1 + i5], 90, 17, 40 + i5 * animSequences[2][0] - scrollPos, 67 + cameraY);

        if(scrollPos > 250)
        {
            for(int i5 = 0; i5 < 7; i5++)
                drawImageFrame(10, 125 + cloudBoxes[i5][0] - scrollPos, cloudBoxes[i5][2] + 149 + cloudBoxes[i5][1], 0, cloudBoxes[i5][2], 123, cloudBoxes[i5][3]);

        }
        graphics.setColor(16777215);
        graphics.drawLine(112 - scrollPos, 142, 939 - scrollPos, 79);
        graphics.drawLine(113 - scrollPos, 141, 939 - scrollPos, 78);
        graphics.drawLine(113 - scrollPos, 149, 969 - scrollPos, 205);
        graphics.drawLine(113 - scrollPos, 150, 969 - scrollPos, 206);
        graphics.drawLine(113 - scrollPos, 151, 969 - scrollPos, 207);
        if(scrollPos > 250)
        {
            for(int i5 = 0; i5 < 7; i5++)
            {
                drawImageClippedRestore(12, i5, 17, 13, 125 + distanceTable[i5][0] - scrollPos, 143 + distanceTable[i5][1]);
                drawImageClippedRestore(11, i5, 24, 18, 125 + labelOffsets[i5][0] - scrollPos, 149 + labelOffsets[i5][1]);
            }

        }
        int i5 = ballX / 2;
        int i6;
        // Run frame: up to 14 steps it advances half a frame per step, then one per step as i5 -
        // 7. Example: ballX 30 gives i5 15 and frame 8.
        if(i5 < 14)
            i6 = i5 / 2;
        else
            i6 = 7 - (14 - i5);
        // Frame 5 comes at ballX 20, about 1740 ms at 87 ms per step. A hold still running is
        // closed here; if left was never pressed, the attempt is a foul.
        if(i6 > 4 && !finished)
        {
            if(holdStart != 0L && holdDuration == 0)
            {
                holdDuration = (int)(System.currentTimeMillis() - holdStart);
                holdStart = 0L;
                throwPhase = 2;
            } else
            if(holdStart == 0L && holdDuration == 0)
            {
                phase = 5;
                elapsedTime2 = System.currentTimeMillis();
                isReady = true;
            }
        }
        // Frame 11, at ballX 36 or about 3.1 s, launches the throw once. launchShortThrow sets
        // throwPhase 0, after which a key press is a foul.
        if(i6 > 10 && phase != 5)
        {
            if(phase != 4)
            {
                phase = 4;
                throwPhase = 0;
                launchShortThrow();
            }
            if(phase != 5 && phase != 0)
            {
                // Before the target, the position comes from the time since launch, pauseTime, so
                // the flight speed does not depend on the paint rate.
                if(scrollPos < targetDistance)
                {
                    int i7 = targetDistance * 7;
                    aimOffset = FixedMath.divide((int)(System.currentTimeMillis() - pauseTime) * targetDistance, i7);
                } else
                {
                    // Past the target, stepSize is whole pixels per frame, shifted to 16.16.
                    aimOffset += stepSize << 16;
                }
                scrollPos = FixedMath.toInt(aimOffset);
                if(targetDistance < scrollPos)
                {
                    // acceleration and stepSize are zeroed together, so the division below only
                    // runs while stepSize is nonzero.
                    acceleration = 0;
                    stepSize = 0;
                }
                flightAngle -= acceleration;
                if(acceleration > 0 && flightAngle < launchAngle << 16)
                {
                    int i7 = (targetDistance - scrollPos) / stepSize;
                    acceleration = -FixedMath.divide(140 - (flightAngle >> 16), i7);
                }
            }
            // Arc angle: 0 at scrollPos 0, rising to 170 at the target; above 90, i8 adds the extra
            // drop.
            int i7 = 180 - (10 + (targetDistance - scrollPos) * 170 / targetDistance);
            int i8 = 0;
            if(i7 > 90)
                i8 = 90 - (180 - i7);
            if(targetDistance < scrollPos)
            {
                animFrame3++;
                drawImageClippedRestore(32, animFrame3 / 5 > 3 ? 3 : animFrame3 / 5, 36, 7, 100,
                        65 + i8 - FixedMath.toInt(FixedMath.sin(i7) * (90 - launchAngle)));
                throwPhase = 3;
                if(elapsedTime2 == 0L)
                    elapsedTime2 = System.currentTimeMillis();
            } else
            {
                drawImage(33, 95, 65 + i8 - FixedMath.toInt(FixedMath.sin(i7) * (90 - launchAngle)));
            }
        }
        if(throwPhase == 1)
            drawImageClippedRestore(27, 1 - super.keyLayout, 8, 9, 90, 170);
        else
        if(throwPhase == 2)
            drawImageClippedRestore(27, 2 + super.keyLayout, 8, 9, 100, 170);
        // Frame 13 is the last row of athleteOffsets, so the frame stays there and the prompt moves to
        // state 3.
        if(i6 > 13)
        {
            throwPhase = 3;
            i6 = 13;
        }
        athlete.setFrameIndex(i6);
        drawImage(28, 32 + ((i6 > 6 ? i6 : 0) << 2) - scrollPos, 146);
        athlete.drawFrame(27 + athleteOffsets[i6][0] - scrollPos, 80 + athleteOffsets[i6][1], false);
        int animFrame = this.animFrame;
        int i7 = resultIndex;
        // Until a throw copies hold and power into animFrame and resultIndex, the gauges follow the
        // live values.
        if(animFrame <= 1)
        {
            if(holdStart != 0L)
                animFrame = (int)(System.currentTimeMillis() - holdStart);
            else
                animFrame = holdDuration;
            i7 = pressCount;
        }
        // A 2000 ms hold fills the 61-pixel gauge; drawProgressBars clips anything longer.
        int a1 = scaleValue(animFrame, 61, 2000);
        drawProgressBars(a1, scaleValue(i7, 78, 23), 2);
    }

    /**
     * Turns event 2's measured hold and press count into a distance: power from the presses, a
     * penalty for a release value away from 45, a random term, then the landing position and the
     * flight constants.
     */
    private void launchShortThrow()
    {
        throwPhase = 0;
        pauseTime = System.currentTimeMillis();
        animFrame = holdDuration;
        resultIndex = this.pressCount;
        int pressCount = this.pressCount;
        // force is 16.16 fixed point
        menuRowCount = 5 + scaleValue(pressCount, 18, 23) << 16;
        // The hold maps to 15..75; 1000 ms gives 45, and the +8 below makes 53, which folds to 37.
        int i = 15 + scaleValue(holdDuration, 60, 2000);
        elapsed = i;
        i += 8;
        if(i > 75)
            i = 75;
        if(i > 45)
            i = 45 - (i - 45);
        meterValue = i;
        // After the fold, meterValue is 23..45, so the last branch is reached only at exactly 45,
        // where the penalty is zero.
        if(meterValue < 25L)
            cursorOffsetY = (int)(45L - meterValue) * 39321;
        else
        if(meterValue < 35L)
            cursorOffsetY = (int)(45L - meterValue) * 32765;
        else
        if(meterValue < 40L)
            cursorOffsetY = (int)(45L - meterValue) * 0 + 26214;
        else
        if(meterValue < 45L)
            cursorOffsetY = (int)(45L - meterValue) * 19659;
        else
            cursorOffsetY = (int)(45L - meterValue);
        menuRowCount -= cursorOffsetY;
        // 327680 is 5 << 16, the shortest possible distance before the random term.
        if(menuRowCount < 327680)
            menuRowCount = 327680;
        int i1 = random.nextInt() >> 16;
        // Java's % keeps the sign, so i2 is -3..11 and the term adds -15000..55000, less than one
        // whole unit either way.
        int i2 = 4 + random.nextInt() % 8;
        menuRowCount += i2 * 5000;
        // 65535 / 655 is 100, so the hundredths run 0..100.
        forceRemainder = (menuRowCount & 0xffff) / 655;
        // 30 pixels per whole unit: 22 whole units and 60 hundredths give 15 + 660 + 18 = 693.
        targetDistance = 15 + (menuRowCount >> 16) * 30 + (forceRemainder - 5) / 3;
        stepSize = 5 + targetDistance / 200;
        // Frames needed to cover half the distance at stepSize; 703 gives 351 / 8 = 43.
        int i3 = (targetDistance >> 1) / stepSize;
        // Uses elapsed (before the +8 and fold): 15 gives 90, 45 gives 45, 75 gives 0.
        launchAngle = (int)(90L - (elapsed - 15L) - (elapsed - 15L >> 1));
        acceleration = FixedMath.divide(90 - launchAngle, i3);
    }

    protected void keyRepeated(int i)
    {
    }

    /**
     * Release handler for event 0, DISCUS in disciplineNames. The steps are those of
     * handleThrowInput, except that throwPhase 3 is treated like 1 and the press count is capped
     * at 27 to match launchLongThrow.
     */
    private void handleThrowKey(int i)
    {
        switch(throwPhase)
        {
        case 0: // '\0'
            // After launch, any released key except 0 is a foul.
            if(!isKey0Pressed(i) && !finished)
            {
                phase = 5;
                isReady = true;
                elapsedTime2 = System.currentTimeMillis();
            }
            break;

        case 1: // '\001'
        case 3: // '\003'
            if(isLeftPressed(i))
            {
                if(holdStart != 0L && holdDuration == 0)
                {
                    holdDuration = (int)(System.currentTimeMillis() - holdStart);
                    if(holdDuration == 0)
                        holdDuration = 1;
                    holdStart = 0L;
                    throwPhase = 2;
                }
                attemptCount++;
                aimTimer = System.currentTimeMillis();
            }
            break;

        case 2: // '\002'
            if(isRightPressed(i))
            {
                int i1 = ++pressCount;
                if(i1 > 27)
                    pressCount = 27;
                attemptCount++;
                lastHoldDuration = System.currentTimeMillis() - aimTimer;
                totalHoldTime += lastHoldDuration;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Press handler for event 0; after launch, any press except key 0 is a foul.
     */
    private void handleStartKey(int i)
    {
        if(throwPhase == 1 && isLeftPressed(i) && holdDuration == 0 && holdStart == 0L)
        {
            // The first run key starts both the hold timer and the run clock that drives ballX.
            startMillis = holdStart = System.currentTimeMillis();
            phase = 1;
        } else
        if(throwPhase == 0 && !finished && !isKey0Pressed(i))
        {
            phase = 5;
            elapsedTime2 = System.currentTimeMillis();
        }
    }

    /**
     * Computer control for event 0, called every paint: the hold ends after holdLimit or 1500 ms,
     * whichever comes first, then one press is added per paint up to bestRank.
     */
    private void autoPlayLongThrow()
    {
        if(throwPhase == 1)
        {
            if(holdDuration == 0 && holdStart == 0L)
            {
                startMillis = holdStart = System.currentTimeMillis();
                phase = 1;
            } else
            if(System.currentTimeMillis() - holdStart > holdLimit || System.currentTimeMillis() - holdStart > 1500L)
            {
                holdDuration = (int)(System.currentTimeMillis() - holdStart);
                if(holdDuration == 0)
                    holdDuration = 1;
                holdStart = 0L;
                throwPhase = 2;
            }
        } else
        if(throwPhase == 2)
        {
            // The demo adds one power step per frame up to bestRank.
            if(pressCount < bestRank)
                pressCount++;
            attemptCount++;
            lastHoldDuration = System.currentTimeMillis() - aimTimer;
            totalHoldTime += lastHoldDuration;
        }
    }

    /**
     * Event 0 version of launchShortThrow: power is 30 + presses * 40 / 27 whole units, the
     * penalties are steeper, the floor is 30 units, and landings beyond 1200 are pulled back 10
     * pixels. Without the random term, 27 presses and a 1000 ms hold give 70 units minus 8 * 65536
     * + 26214, so 61 whole units and about 60 hundredths, then 15 + 1830 + 19 = 1864 pixels, less
     * 10 = 1854.
     */
    private void launchLongThrow()
    {
        phase = 4;
        pauseTime = System.currentTimeMillis();
        animFrame = holdDuration;
        resultIndex = this.pressCount;
        int pressCount = this.pressCount;
        // force is 16.16 fixed point
        menuRowCount = 30 + scaleValue(pressCount, 40, 27) << 16;
        int i = 15 + scaleValue(holdDuration, 60, 2000);
        elapsed = i;
        i += 8;
        if(i > 75)
            i = 75;
        if(i > 45)
            i = 45 - (i - 45);
        meterValue = i;
        if(meterValue < 25L)
            cursorOffsetY = (int)(45L - meterValue) * 235929;
        else
        if(meterValue < 35L)
            cursorOffsetY = (int)(45L - meterValue) * 163837;
        else
        if(meterValue < 40L)
            cursorOffsetY = (int)(45L - meterValue) * 65536 + 26214;
        else
        if(meterValue < 45L)
            cursorOffsetY = (int)(45L - meterValue) * 65535;
        else
            cursorOffsetY = (int)(45L - meterValue);
        menuRowCount -= cursorOffsetY;
        // 1966080 is 30 << 16.
        if(menuRowCount < 1966080)
            menuRowCount = 1966080;
        int i1 = random.nextInt() >> 16;
        int i2 = 4 + random.nextInt() % 8;
        menuRowCount += i2 * 5000;
        forceRemainder = (menuRowCount & 0xffff) / 655;
        targetDistance = 15 + (menuRowCount >> 16) * 30 + (forceRemainder - 3) / 3;
        if(targetDistance > 1200)
            targetDistance -= 10;
        stepSize = 5 + targetDistance / 200;
        int i3 = (targetDistance >> 1) / stepSize;
        launchAngle = (int)(90L - (elapsed - 15L) - (elapsed - 15L >> 1));
        acceleration = FixedMath.divide(90 - launchAngle, i3);
    }

    /**
     * Event 0 screen, built like drawFirstScene with its own timings: 109 ms per run step, the
     * hold closed after frame 7, launch after frame 12, and a camera that moves the scene down to
     * follow a high flight.
     */
    private void drawSecondScene(Graphics graphics)
    {
        if(pendingStart && !finished)
        {
            setupPowerLevel(lastScore);
            pendingStart = false;
            finished = true;
            isReady = false;
        }
        if(finished)
            autoPlayLongThrow();
        int backgroundY = this.backgroundY;
        int i = (scrollPos >> 2) % getImageWidth(18);
        int i1 = (scrollPos >> 2) % getImageWidth(8);
        int i2 = (scrollPos >> 1) % getImageWidth(15);
        int i3 = scrollPos % getImageWidth(14);
        if(phase != 5 && phase != 0)
        {
            if(startMillis != 0L)
                ballX = (int)((System.currentTimeMillis() - startMillis) / seedC);
            else
                ballX = 0;
        }
        drawRepeatingImage(16, 0, 0);
        int i4 = -74 + cameraY;
        drawRepeatingImage(18, i, i4);
        int i5 = i4 + getImageHeight(18);
        drawRepeatingImage(8, i1, i5);
        int i6 = i5 + (getImageHeight(8) - 3);
        int i7 = cameraY >> 4;
        int i8 = i6 + (i7 > 3 ? 3 : i7);
        drawRepeatingImage(15, i2, i8);
        drawRepeatingImage(14, i3, i8 + getImageHeight(15));
        drawImage(31, 0 - scrollPos, 51 + cameraY);
        int i9 = animSequences[0].length - 1;
        for(int i10 = 0; i10 < i9; i10++)
            drawImageClippedRestore(17, animSequences[0][1 + i10], 90, 17, 40 + i10 * animSequences[0][0] - scrollPos, 67 + cameraY);

        graphics.setColor(16777215);
        graphics.drawLine(112 - scrollPos, 142 + cameraY, 2094 - scrollPos, 56 + cameraY);
        graphics.drawLine(113 - scrollPos, 141 + cameraY, 2094 - scrollPos, 55 + cameraY);
        graphics.drawLine(113 - scrollPos, 149 + cameraY, 825 - scrollPos, 206 + cameraY);
        graphics.drawLine(113 - scrollPos, 150 + cameraY, 825 - scrollPos, 207 + cameraY);
        graphics.drawLine(113 - scrollPos, 151 + cameraY, 825 - scrollPos, 208 + cameraY);
        if(scrollPos > 250)
        {
            for(int i10 = 0; i10 < 6; i10++)
            {
                int i11;
                if(i10 < 3)
                    i11 = 10;
                else
                    i11 = 23;
                drawImageFrame(i11, 125 + hitBoxes[i10][0] - scrollPos, hitBoxes[i10][2] + 149 + hitBoxes[i10][1] + cameraY, 0, hitBoxes[i10][2], 217,
                        hitBoxes[i10][3]);
            }

        }
        if(scrollPos > 350)
        {
            for(int i10 = 0; i10 < 6; i10++)
                drawImageClippedRestore(20, i10, 24, 17, 125 + markerOffsets[i10][0] - scrollPos, 149 + markerOffsets[i10][1] + cameraY);

        }
        // Frames 0, 0, 1, 1, 2, 2 over the first six half-steps, then i10 - 4. Example: ballX 20
        // gives 10, which is frame 6.
        int i10 = ballX / 2;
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
        // Frame 8 comes at ballX 24, about 2.6 s. The hold is closed there, or the attempt is a
        // foul if it never started.
        if(i10 > 7)
        {
            if(holdStart != 0L && holdDuration == 0)
            {
                holdDuration = (int)(System.currentTimeMillis() - holdStart);
                holdStart = 0L;
                throwPhase = 2;
            } else
            if(holdStart == 0L && holdDuration == 0)
            {
                phase = 5;
                elapsedTime2 = System.currentTimeMillis();
            }
        }
        if(throwPhase == 1)
            drawImageClippedRestore(27, 1 - super.keyLayout, 8, 9, 90, 170);
        else
        if(throwPhase == 2)
            drawImageClippedRestore(27, 2 + super.keyLayout, 8, 9, 100, 170);
        // Frame 14 is the last row of meterOffsets.
        if(i10 > 14)
        {
            i10 = 14;
            throwPhase = 3;
        }
        drawImage(19, 0 - scrollPos, -11 + cameraY);
        athlete.setFrameIndex(i10);
        drawImage(28, 32 + (i10 > 5 ? i10 : 0) * 3 - scrollPos, 146);
        athlete.drawFrame(25 - scrollPos + meterOffsets[i10][0], 80 + meterOffsets[i10][1] + cameraY, false);
        // Frame 13, from ballX 34 or about 3.7 s, launches the throw once.
        if(i10 > 12)
        {
            if(phase != 4 && throwPhase != 0)
            {
                phase = 4;
                throwPhase = 0;
                launchLongThrow();
            }
            int i11 = ballX >> 3;
            if(scrollPos < targetDistance)
            {
                int i12 = targetDistance;
                // The division climbs towards targetDistance, capped there; past it, stepSize
                // carries the view on.
                aimOffset = FixedMath.divide((int)(System.currentTimeMillis() - pauseTime) * targetDistance, i12 * 5);
                if(aimOffset >> 16 > targetDistance)
                    aimOffset = targetDistance << 16;
            } else
            {
                aimOffset += stepSize << 16;
            }
            if(phase != 5 && phase != 0)
                scrollPos = FixedMath.toInt(aimOffset);
            if(targetDistance < scrollPos)
            {
                acceleration = 0;
                stepSize = 0;
                throwPhase = 3;
            }
            if(acceleration > 0 && flightAngle < launchAngle << 16)
                acceleration = -FixedMath.divide(170, (targetDistance - scrollPos) / stepSize);
            int i12 = 10;
            if(targetDistance > 0)
                i12 = 180 - (10 + (targetDistance - scrollPos) * 170 / targetDistance);
            int i13 = 0;
            if(i12 > 90)
                i13 = 90 - (180 - i12);
            // y of the implement: the sine of the flight angle, scaled by 170 - launchAngle, lifts
            // it above the base line at 69.
            int i14 = 69 + i13 - FixedMath.toInt(FixedMath.sin(i12) * (170 - launchAngle));
            if(elapsed > 50L)
                i14 += 5;
            // scroll the view down when the throw leaves the top of the screen
            if(i14 < 10)
            {
                // cameraY is half the overshoot, so a y of -40 gives 20. Every layer drawn with
                // cameraY moves down by that much, within 0..90.
                cameraY = -i14 >> 1;
                if(cameraY > 90)
                    cameraY = 90;
                else
                if(cameraY < 0)
                    cameraY = 0;
                i14 = 9;
            }
            if(targetDistance < scrollPos)
            {
                animFrame3++;
                int i15 = 139;
                // Landing: frames 3..7 of image 26 advance every 5 paints, 8 pixels apart; after
                // frame 7, frame 2 is held 64 pixels along.
                int i16 = animFrame3 / 5 + 3 > 7 ? 2 : animFrame3 / 5 + 3;
                int i17 = i16 == 2 ? 64 : i16 << 3;
                graphics.setColor(4687140);
                graphics.drawLine(100, i15 + 5, 126, i15 + 5);
                drawImageClippedRestore(26, i16, 9, 10, 96 + i17, i15);
                if(elapsedTime2 == 0L)
                    elapsedTime2 = System.currentTimeMillis();
            } else
            {
                drawImageClippedRestore(26, scrollPos / 4 % 2, 9, 10, 100, i14);
            }
        }
        if(phase == 5)
            stepSize = 0;
        int animFrame = this.animFrame;
        int i11 = resultIndex;
        if(animFrame <= 1)
        {
            if(holdStart != 0L)
                animFrame = (int)(System.currentTimeMillis() - holdStart);
            else
                animFrame = holdDuration;
            i11 = pressCount;
        }
        int a1 = scaleValue(animFrame, 61, 2000);
        drawProgressBars(a1, scaleValue(i11, 78, 27), 0);
    }

    /**
     * Integer i * i1 / i2, truncated: scaleValue(1000, 61, 2000) is 30. The product must fit in an
     * int, and every call here passes a nonzero constant as i2.
     */
    private int scaleValue(int i, int i1, int i2)
    {
        return i * i1 / i2;
    }

    /**
     * Draws the hold gauge, which fills upwards to 61 pixels, and the power bar, 78 pixels wide,
     * clipping larger values. style picks the hold gauge's source column: 1, the javelin, uses 24,
     * 3, the hammer, uses 12, and any other value 0.
     */
    private void drawProgressBars(int runGauge, int powerGauge, int style)
    {
        if(runGauge > 61)
            runGauge = 61;
        if(powerGauge > 78)
            powerGauge = 78;
        drawImage(30, 4, 121);
        drawImage(29, 4, 188);
        int i3 = 0;
        switch(style)
        {
        case 1: // '\001'
            i3 = 24;
            break;

        case 3: // '\003'
            i3 = 12;
            break;

        default:
            break;
        }
        // The gauge's top edge rises as it fills: 185 - runGauge.
        drawImageFrame(21, 5, 185 - runGauge, 0 + i3, 61 - runGauge, i3 + 12, 130);
        drawImageFrame(22, 22, 191, 0, 0, powerGauge, 12);
    }

    /**
     * Confirm box: right goes to the main menu with the cursor on the mode just left; left returns
     * to menuStateSaved.
     */
    private void handleMenuKey(int i)
    {
        if(isRightPressed(i))
        {
            nextScreen = 2;
            animFrame2 = 0;
            attempt2 = 0;
            active = false;
            if(canResume)
                menuIndex2 = 2;
            else
                menuIndex2 = 1;
            canSkip = false;
            canResume = false;
        } else
        if(isLeftPressed(i))
        {
            nextScreen = menuStateSaved;
        }
    }

    /**
     * Main menu: keys count only after the box has grown and the first entry has slid to its
     * centred x. When is3660 is set, entry 3 is skipped in both directions.
     */
    private void handleMenuInput(int key) {
        if (!active || mainMenuPositions[0] != (getWidth() - (mainMenuItems[0].length() << 3) >> 1)) return;

        if (isUpPressed(key)) {
            menuIndex2--;
            if (is3660 && menuIndex2 == 3) menuIndex2--;
            if (menuIndex2 < 0) menuIndex2 = 6;
        } else if (isDownPressed(key)) {
            menuIndex2++;
            if (is3660 && menuIndex2 == 3) menuIndex2++;
            if (menuIndex2 > 6) menuIndex2 = 0;
        } else if (isFirePressed(key)) {
            selectMenuItem();
        }
    }

    /**
     * Acts on the chosen main-menu entry; each case picks the next screen and presets what that
     * screen needs.
     */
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
                spriteTable = 6;
                athlete = athletes[0];
                athlete.setFrameIndex(5);
                // Multiplayer starts from player 0's look, order2[0].
                athlete.setOffsets(eventParams[order2[0]]);
                nextScreen = 15;
                menuIndex = 0;
                break;
            case 3:
                optionIndex = 2;
                nextScreen = 25;
                break;
            case 4:
                // 1000 matches no event text, so the help viewer shows the general help.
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

    /**
     * Resets the press bookkeeping and restarts aimTimer; throwPhase 1 is the first stage of every
     * event.
     */
    private void resetTiming() {
        throwPhase = 1;
        attemptCount = 1;
        totalHoldTime = 0;
        lastHoldDuration = 0;
        aimTimer = System.currentTimeMillis();
    }

    /**
     * Press handler of the live attempt: key 0 opens the pause box, computer attempts ignore keys,
     * and any other key goes to the event's press logic.
     */
    private void handleKeyInput(int key) {
        if (isKey0Pressed(key)) {
            // These times let handleSelect and handleBack shift the timers when the attempt
            // resumes.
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
        // In tournament or multiplayer, fire more than 1.5 s after a foul returns to the screen in
        // dialogPhase.
        if (phase == 5 && canSkip) {
            if (System.currentTimeMillis() - elapsedTime2 > 1500) {
                if (!isFirePressed(key)) {
                    return;
                }
                nextScreen = dialogPhase;
            }
        }
        // Press routing: 0 discus, 2 shot put, 3 hammer, and otherwise the javelin.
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
     * Computer control for the javelin, called every paint. It flips throwPhase as alternating
     * presses would, steers aimAngle towards angleOffset, passes key code 53 to the press handler
     * once the run passes bestRank, and forces the release after holdLimit ms.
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
                    // random % 3 is -2..2, so the step is -3..1. Above angleOffset the angle tends
                    // down; below it the sign flips and the angle tends up.
                    if (aimAngle > angleOffset) {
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

    /**
     * Javelin screen. Each paint advances the run distance by the pace in aimAngle scaled by
     * dragFactor, draws the track and its marks relative to that distance, draws the athlete for
     * the current phase, updates the pace, and during the flight draws the javelin along its arc.
     */
    private void renderGame(Graphics graphics) {
        // First paint of a computer attempt only sets it up; nothing is drawn that time.
        if (pendingStart && !finished) {
            setupStage();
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
                    // In flight, the run distance keeps growing until targetDistance.
                    distanceFixed += FixedMath.multiply(stepSize << 16, dragFactor);
                }
            } else if (phase == 3) {
                distanceFixed += FixedMath.multiply(6 << 16, dragFactor);
            } else {
                // Running pace before dragFactor: aimAngle 22 gives 13 pixels, 62 gives 3.
                distanceFixed += FixedMath.multiply((18 - (aimAngle >> 2)) << 16, dragFactor);
            }
            attemptCount2 = distanceFixed >> 16;
        }

        // Scroll positions of the background layers
        int basePos = FixedMath.toInt(FixedMath.multiply(attemptCount2 >> 2 << 16, 196608));
        scrollPos = basePos;
        aimOffset += FixedMath.multiply(FixedMath.multiply(attemptCount2 >> 2 << 16, 196608), dragFactor);
        scrollPos = FixedMath.multiply(basePos, dragFactor);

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
        layerY += shift > 3 ? 3 : shift;
        drawRepeatingImage(15, tile3, layerY);
        drawRepeatingImage(14, tile4, layerY + getImageHeight(15));

        for (int i = 0, last = animSequences[1].length - 1; i < last; i++) {
            drawImageClippedRestore(17, animSequences[1][1 + i], 90, 17, 40 + i * animSequences[1][0] - scrollPos, 67 + cameraY);
        }

        if (attemptCount2 < finishX) {
            drawRepeatingImage(7, tile5, 129 + cameraY);
            drawImageFrame(14, 93 + (finishX - attemptCount2), 130 + cameraY, 0, 30, 176, 127);
        }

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
                    drawImageClippedRestore(20, i, 24, 17, finishX + 125 + fenceOffsets[i][0] - attemptCount2, 149 + fenceOffsets[i][1] + cameraY);
                }
            }
        }
        saveClip();
        int relY = panelY + 92;
        int relX = panelX + 50;

        int runFrame = (attemptCount2 / 9) & 0xF;
        // Reaching finishX - 10 without a throw ends the attempt as a foul.
        if (attemptCount2 > finishX - 10) {
            if (phase != 4) {
                if (elapsedTime2 == 0) {
                    phase = 5;
                    elapsedTime2 = System.currentTimeMillis();
                }
            }
        }
        if (phase == 1 || phase == 2 || phase == 0) {
            spriteTable = 9;
            athlete.setFrameIndex(runFrame);
            athlete.drawFrame(relX, relY + cameraY, true);
            // Passing readyX lets handleThrowInput2 accept fire.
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
                // While fire is held, the pose advances 7 steps per second, from 0 to 7.
                pose = scaleValue((int) (System.currentTimeMillis() - holdTimer), 7, 1000);
                if (pose > 7) {
                    pose = 7;
                }
                if (pose < 0) {
                    pose = 0;
                }
            }
            spriteTable = 8;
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
                // A hold of 1008 ms or more, more than 62 steps of 16 ms, releases automatically.
                if (frame > 62) {
                    releaseThrow();
                }
            }
        } else {
            if ((attemptCount2 - powerLevel) >> 4 > 4) {
                int farFrame = 4;
            }
            int flightFrame = 8;
            spriteTable = 8;
            athletes[4].setFrameIndex(flightFrame);
            athletes[4].drawFrame(relX - (attemptCount2 - anchorX), (relY + cameraY) - 10, false);
        }

        restoreClip();

        updateAim();
        if (phase == 4) {
            int angle = 10;
            if (targetDistance > 0) {
                // Flight progress from the release point powerLevel to the target, turned into an
                // angle.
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
                cameraY = (-h >> 1);
                if (cameraY > 110) {
                    cameraY = 110;
                } else if (cameraY < 0) {
                    cameraY = 0;
                }
                h = 9;
            }

            // pow picks a sprite range from breakpoints by angle: at least 1 below meterValue 60,
            // at least 2 below 30, and at most 6.
            int pow = angle / 25;
            if (meterValue < 60 && pow == 0) {
                pow = 1;
            }
            if (meterValue < 30 && pow < 2) {
                pow = 2;
            }
            if (pow < 0) {
                pow = 0;
            }
            if (pow > 6) {
                pow = 6;
            }
            int rangeStart = breakpoints[pow];
            int rangeEnd = breakpoints[pow + 1];

            if (phase != 5) {
                spriteTable = 10;
                athletes[5].drawRange(75, h, rangeStart, rangeEnd);
            }
        }
        int m = savedAimOffset;
        // Before release, the power gauge shows the pace, (62 - aimAngle) * 2; at 22 that is 80,
        // clipped to 78.
        if (m == 0 && phase != 4) {
            m = (62 - aimAngle) << 1;
        }
        drawProgressBars(frame, m, 1);
    }

    /**
     * Release handler for the javelin: letting go of fire while the angle is held throws.
     */
    private void handleFireKey(int key) {

        if (isFirePressed(key)) {
            if (phase == 3) {
                releaseThrow();
            }
        }
    }

    // Releases the throw and works out its target distance
    private void releaseThrow() {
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

        // The hold is clamped to 10..1000 ms, so meterValue is 15..77; 480 ms gives 45.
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
            meterValue = 45 - (meterValue - 45);
        }

        // meterWidth is the average pace over the run, 0..103. throwStrength gains up to 40 per
        // frame and fadeLevel 40, so an athlete at full pace the whole way reaches 103.
        meterWidth = throwStrength * 103 / fadeLevel;
        if (meterWidth > 103) {
            meterWidth = 103;
        }
        powerLevel = attemptCount2;

        // Example: releasing at 1700 costs (2000 - 1700) / 30 = 10 units.
        int lineGap = (finishX - attemptCount2) / 30;

        anchorX = attemptCount2;
        // Precedence shifts the whole difference: a pace of 100, no release penalty and 10 units
        // lost give 90 << 16.
        menuRowCount = meterWidth - (45 - (int) meterValue) - lineGap << 16;

        // 10 + nextInt() % 20 is -9..29, times 5000.
        int sig = 10 + random.nextInt() % 20;
        menuRowCount += sig * 5000;

        forceRemainder = menuRowCount & 0xFFFF;
        if ((attemptCount2 > finishX - 50) || FixedMath.toInt(menuRowCount) < 10) {
            phase = 5;
            elapsedTime2 = System.currentTimeMillis();
            return;
        }
        meterValue = elapsed;
        forceRemainder = ((menuRowCount & 0xFFFF) / 655);

        // The landing is measured from finishX, at 30 pixels per unit.
        targetDistance = (finishX + (menuRowCount >> 16) * 30) + (forceRemainder - 5) / 3;

        if (menuRowCount > 2949120) {
            targetDistance -= 6;
        }
        if (menuRowCount > 5570560) {
            targetDistance -= 6;
        }

        stepSize = (5 + targetDistance / 200);

        int landing = (targetDistance >> 1) / stepSize;

        launchAngle = (int) ((elapsed - 15L << 2) + (elapsed - 15L >> 1));
        launchAngle = -180 + launchAngle;
        launchAngle = (int) ((90L - elapsed - 15L << 2) + (90L - elapsed - 15L >> 1));
        launchAngle = -180 + launchAngle;

        acceleration = FixedMath.divide(90 - launchAngle, landing);
    }

    /**
     * Press handler for the javelin: left or right starts the run, strict alternation counts as
     * strides, and fire past readyX starts holding the angle.
     */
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
                // A repeated key is ignored: throwPhase 1 waits for left and 2 for right.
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
            if (isFirePressed(key)) {
                if (attemptCount2 > readyX) {
                    phase = 3;
                    holdTimer = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Updates the javelin pace every paint. Between run positions 300 and bronzeThreshold the pace
     * is added into throwStrength for meterWidth. Each new stride lowers aimAngle by up to 2 for a
     * gap under 275 ms; without a new stride, each paint raises it by the time since the last
     * press over 275 ms.
     */
    private void updateAim() {
        if (acceleration > 0) {
            if (flightAngle < (launchAngle << 16)) {
                int rel = (targetDistance - scrollPos) / stepSize;
                acceleration = -FixedMath.divide(180 - (flightAngle >> 16), rel);
            }
        }

        if (!finished) {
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
        // After a foul the athlete slows to 72, where the pace 18 - 72 / 4 is 0.
        if (phase == 5) {
            if (aimAngle < 72) {
                aimAngle += 4;
            }
            return;
        }
        if (phase == 4) {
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
                // A 75 ms gap between presses gives (275 - 75) / 100 = 2.
                if (lastHoldDuration < 275) {
                    holdAdj = (int) ((275 - lastHoldDuration) / 100);
                } else {
                    holdAdj = 0;
                }
                da = -holdAdj;
            } else {
                da = (int) (System.currentTimeMillis() - aimTimer) / 275;
            }
            aimAngle += da;

            // 22 is the fastest pace.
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

    /**
     * Draws the screen for gameState within the 176 by 208 clip. Errors become an error form
     * tagged 1.
     */
    protected void paint(Graphics graphics)
    {
        try
        {
            // The Graphics and DirectGraphics are stored for the BaseCanvas drawing helpers.
            super.graphics = graphics;
            super.directGraphics = DirectUtils.getDirectGraphics(graphics);
            graphics.setClip(panelX, panelY, 176, 208);
            graphics.setColor(0);
            graphics.setFont(font);
            
            // While exitRequested2 is set, each paint takes nextScreen as the state before
            // dispatching, so a screen chosen during one frame is drawn on the next paint.
            if(exitRequested2)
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

            case 6:
                // The exit itself happens in run after this repaint: it saves, then quits.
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

    /**
     * Practice menu: the logos and the box and, once the box has grown, the event picture and name
     * between arrows.
     */
    private void drawPracticeMenu(Graphics graphics)
    {
        int num = panelY + headerOffset;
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
            // Image 25 holds one 69x70 picture per event, indexed by selectedDiscipline.
            drawImageClipped(25, selectedDiscipline, 69, 70, x, y);
            restoreClip();
            int xx = getWidth() - disciplineNames[selectedDiscipline].length() * 8 >> 1;
            y+=69;
            drawText(disciplineNames[selectedDiscipline], xx, y, 8, 9, 5);
        }
    }

    
    /**
     * Look picker: the athlete in frame 9 wearing the current look, and the letterLabels entry
     * below it.
     */
    private void drawRoundSelect(Graphics graphics)
    {
        int num = panelY + headerOffset;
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
        if(roundIndex != letterLabels.length - 1)
        {
	        athlete.setFrameIndex(9);
	        if(selectedDiscipline == 1)
	        {
	        	x-=5;
	        }else
	        {
	        	x+=10;
	        }
	        athlete.drawFrame(x+5, y, false);
        }
        int xx = getWidth() - (letterLabels[roundIndex].length() << 3) >> 1;
        y+=athlete.height + 4;
        drawText(letterLabels[roundIndex], xx, 170, 8, 9, 5);
    }

    /**
     * Loading bar: 93 * i / j pixels inside the frame, so 14 of 35 gives about 37. j must not be
     * 0.
     */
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
        i1 = panelY + 208 - getImageHeight(0);
        drawImage(0, panelX + 4, i1 - 4);
    }

    /**
     * Title screen: the logos, the logo slide, then the blinking prompt.
     */
    private void drawPressAnyButton(Graphics graphics)
    {
        int i = 90;
        String s = "PRESS ANY BUTTON";
        drawBackground(graphics);
        drawImage(3, panelX + 10, panelY + 70);
        drawImage(2, panelX, panelY + 114);
        if(headerOffset < 0)
        {
            // The logo slides down 4 pixels per paint, and the prompt appears only once headerOffset
            // reaches 0.
            headerOffset += 4;
        } else
        {
            int j = getWidth() - (s.length() << 3) >> 1;
            int k = panelX + 180;
            // blinking text
            if((frameTick & 0xf) < 7)
                drawText(s, j, k, 8, 9, 5);
        }
    }

    
    /**
     * Main menu: the box, the frame around menuIndex2 and each entry at its sliding x; when is3660
     * is set, entry 3 is hidden.
     */
    private void drawMainMenu(Graphics graphics)
    {
        int num = panelY + headerOffset;
        drawBackground(graphics);
        drawImage(3, getWidth() - getImageWidth(3), num);
        drawImage(2, getWidth() - getImageWidth(2), num + (getImageHeight(3) + 4));
        int x = getWidth() - 120 >> 1;
        int y = (getHeight() - 100 >> 1) + 36;
        if(isGameOver)
            drawDialogBox(graphics, x, y, 120, 88, false);
        else
            drawDialogBox(graphics, x, y, 120, 88, true);
        y += 8;
        int i, xx;
        if(active && !isGameOver)
        {
            i = mainMenuItems[menuIndex2].length() << 3;
            xx = getWidth() - i >> 1;
            graphics.setColor(0);
            graphics.drawRect(xx - 1, y + menuIndex2 * 12 - 2, i + 3, 11);
            for(i = 0; i < mainMenuItems.length; i++)
            {
                int k = mainMenuPositions[i];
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
        if(isGameOver)
        {
            isGameOver(mainMenuItems, mainMenuPositions, false);
            if(active)
            {
                exitRequested2 = true;
                nextScreen = 7;
                resetTiming();
                return;
            }
        } else
        {
            // Each paint slides the entries 16 pixels towards their centred x.
            isGameOver(mainMenuItems, mainMenuPositions, true);
        }
    }

    
    
    /**
     * Difficulty menu, drawn only while nextScreen is still 12.
     */
    private void drawTournamentMenu(Graphics graphics)
    {
        if(nextScreen != 12)
            return;
        int num = panelY + headerOffset;
        drawBackground(graphics);
        drawImage(3, getWidth() - getImageWidth(3), num);
        drawImage(2, getWidth() - getImageWidth(2), num + (getImageHeight(3) + 4));
        int x = getWidth() - 120 >> 1;
        int y = (getHeight() - 100 >> 1) + 36;
        if(isGameOver)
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
        if(active && !isGameOver)
        {
            i = difficultyItems[menuIndex2].length() << 3;
            xx = getWidth() - i >> 1;
            graphics.setColor(0);
            graphics.drawRect(xx - 1, y + menuIndex2 * 12 - 2, i + 3, 11);
            for(i = 0; i < difficultyItems.length; i++)
            {
                int k = difficultyItemX[i];
                drawText(difficultyItems[i], k, y, 8, 9, 5);
                y+=12;
            }
    
        }
        saveClip();
        i = getWidth() - 120 >> 1;
        xx = (getHeight() - 100 >> 1) + 36;
        if(isGameOver && active)
        {
	        exitRequested2 = true;
	        nextScreen = 7;
            resetTiming();
            return;
        }
    }

    
    private void requestExit()
    {
        exitRequested = true;
    }

    /**
     * Live attempt screen: queues the result screen one second after the attempt ends, draws the
     * event's scene and, before the run starts, shows three key hints.
     */
    private void drawResultScreen(Graphics graphics)
    {
        // elapsedTime2 is a timestamp. One second after it is set, the result screen (22) is queued as
        // nextScreen.
        if(elapsedTime2 > 0L)
        {
            // emState limits this to one play of musicPlayer per wait, however long key 1 is held.
            if(keyStates[1] && !emState)
            {
                if(musicPlayer != null && phase != 5)
                    musicPlayer.play(1);
                emState = true;
            }
            if(System.currentTimeMillis() - elapsedTime2 > 1000L)
            {
                isReady = true;
                recoverapplet = false;
                waitingStatus = false;
                emState = false;
                nextScreen = 22;
            }
        }
        // Scene per event: 0 drawSecondScene, 2 drawFirstScene, 3 drawScene, otherwise renderGame.
        if(selectedDiscipline == 0)
            drawSecondScene(graphics);
        else
        if(selectedDiscipline == 2)
            drawFirstScene(graphics);
        else
        if(selectedDiscipline == 3)
            drawScene(graphics);
        else
            renderGame(graphics);
        if(phase == 0 && !resultShown && !attemptStarted)
        {
            // Hints 0..2 are for the hold-and-press events, 3..5 for the javelin.
            int dy = selectedDiscipline != 1 ? 0 : 3;
            drawDialogBox(graphics, 20, 10, 136, 32, true);
            for(int i = 0; i < 3; i++)
            {
                int dx = 5 + (getWidth() - keyHints[dy + i].length() * 5) >> 1;
                drawText(keyHints[dy + i], dx, 15+i * 11, 5, 8, 24);
            }
    
        } else
        if(phase == 5 && !attemptStarted && resultShown);
    }

    /**
     * Tiles an image across the 176-pixel panel at scroll offset j, which callers keep below the
     * image width. A second copy fills the right side when j > width - 176, so a 200-pixel image
     * at j 50 is drawn at -50 and 150. A third copy covers images narrower than the panel.
     */
    private void drawRepeatingImage(int i, int j, int k)
    {
        int l = getImageWidth(i);
        if(j > l - 176)
            drawImage(i, panelX - j + l, panelY + k);
        drawImage(i, panelX - j, panelY + k);
        if(l < 176)
            drawImage(i, panelX - j + (l << 1), panelY + k);
    }

    /**
     * Parks each entry left of the panel, 64 pixels further out for each earlier entry. With 7
     * entries the first starts 448 pixels plus its own width to the left, so it arrives last, and
     * it is the entry handleMenuInput waits for.
     */
    private void layoutMenuItems(String as[], int ai[])
    {
        int i = as.length << 6;
        for(int j = 0; j < as.length; j++)
        {
            int k = panelX - ((as[j].length() << 3) + i);
            i -= 64;
            ai[j] = k;
        }

    }

    // slides the menu items in (flag set) or out to the left
    private void isGameOver(String as[], int ai[], boolean flag)
    {
        // When sliding out, each entry after the first waits until the one before it has moved
        // left past a threshold that grows 16 pixels per index, so the entries leave one after
        // another.
        int i = as.length << 6;
        if(flag)
        {
            int j = as.length;
            for(int l = 0; l < as.length; l++)
            {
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

    /**
     * Fills the panel white and draws one animation frame of the tiled pattern in tables[0], 270
     * bytes per frame; a tile value of 0 is left empty.
     */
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
                byte data = tables[0][i++];
                if(data != 0)
                    drawImageClipped(1, data, 12, 12, k1, l);
                k1 += 12;
            }

            l += 12;
        }
        restoreClip();
        // This is set after drawing, so it applies to the next paint. It cycles through 16 frames
        // and changes every 2 frames; frameTick 37 gives frame 2, at table offset 540.
        bgFrame = frameTick >> 1 & 0xf;
        // Image 34 is centred on the bottom edge.
        drawImage(34, getWidth() - getImageWidth(34) >> 1, 208 - getImageHeight(34));
    }

    /**
     * Draws a box from 8 by 8 pieces of image 4: corners 0..3, edges 4..7, white inside. Each call
     * also steps the open or close animation and sets active when done, and callers check active
     * before drawing the contents.
     */
    private void drawDialogBox(Graphics graphics, int i, int j, int k, int l, boolean flag)
    {
        int i1 = k;
        int j1 = l;
        // While dialogPhase is 1 the box is drawn at its animated size (animFrame2 x
        // attempt2). Otherwise it is drawn at its full size and counts as finished.
        if(dialogPhase == 1)
        {
            i1 = animFrame2;
            j1 = attempt2;
        } else
        {
            active = true;
        }
        saveClip();
        drawImageClipped(4, 0, 8, 8, i, j);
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
            // the height to l. At full size, dialogPhase moves from 1 to 2.
            if(animFrame2 < k)
            {
                animFrame2 += 8;
                attempt2 = 16;
            } else
            if(attempt2 < l)
            {
                attempt2 += 8;
            } else
            {
                active = true;
                if(dialogPhase == 1)
                    dialogPhase = 2;
            }
        } else
        if(animFrame2 > 16)
        {
            animFrame2 -= 8;
        } else
        if(attempt2 > 8)
        {
            attempt2 -= 8;
        } else
        {
            active = true;
        }
    }

    
    /**
     * One frame: paces and measures frames, plays the key click when enabled, repaints, then
     * either saves and quits or queues the next frame with callSerially. start runs the first pass
     * on its own thread; later passes run through the display.
     */
    public void run()
    {
        try
        {
            update:
            {
                if(gameState == 0)
                {
                    // While loading, gameState stays 0 and the loop only waits.
                    BaseCanvas.sleep(100);
                } else
                {
                	limitFrameRate(frameDelay);
                	frameTick = getElapsedFrames();
                	tickCount++;
                	// tickCount was just incremented, so it is 0 only after the int wraps.
                	if(tickCount == 0)
                		dragFactor = 1;
                	else {
                		// dragFactor is frameTick / tickCount in fixed point, the average
                		// number of elapsed frames per pass.
                		dragFactor = FixedMath.divideFine(frameTick << 8, tickCount << 8) << 8;
                	}
                    // With keyStates[0] off, no click plays.
                    if(gameState > 0 && keyStates[0])
                    {
                        switch(gameState)
                        {
                        case 3:
                        case 14:
                            // In states 3 and 14 the click sound plays unless dialogPhase is 7, 22
                            // or 8.
                            if(dialogPhase != 7 && dialogPhase != 22 && dialogPhase != 8)
                                break;
                            break update;

                        case 6:
                        case 7:
                        case 8:
                        case 22:
                            // Gameplay screens stop a looping sound and skip the click.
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
                // Saves before quitting so the records and options survive.
                saveResources();
                AXXLTMain.quit();
            } else
            {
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
            // Characters are k pixels apart, starting 2 pixels in.
            int xPos = i + (k * ii + 2);
            char ch = s.charAt(ii);
            // Glyph order: A..Z are 0..25, digits 26..35, then punctuation; 45.07@ uses glyphs 30,
            // 31, 36, 26, 33 and 59.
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
            // A space moves the pen on without drawing.
            if(ch != ' ')
                drawImageClipped(imageId, characterOffset, k, l, xPos, j);
        }

        restoreClip();
    }

    /**
     * A press sets only its own flag and clears the others; a release clears just that flag.
     */
    private void setButtonSelected(int i, boolean flag)
    {
        if(flag)
        {
            for(int j = 0; j < athleteFlags.length; j++)
                if(j == i)
                    athleteFlags[j] = true;
                else
                    athleteFlags[j] = false;

        } else
        {
            athleteFlags[i] = false;
        }
    }

	/**
	 * Called when the canvas is hidden: state 7 is left for state 8 and the sound is stopped.
	 */
	protected void hideNotify() {
		if (gameState > 0) {
			// Leaving mid-attempt switches to the attempt's pause box and stamps the pause times,
			// so the timers are shifted on resume.
			if (gameState == 7) {
				if (dialogPhase < 2) {
					dialogPhase = gameState;
				} else {
					dialogPhase = 1;
				}

				gameState = 8;
				nextScreen = 8;
				menuIndex2 = 0;
				attempt2 = 0;
				animFrame2 = 0;
				active = true;
				startTime2 = System.currentTimeMillis();
				attemptStartTime = System.currentTimeMillis();
			}
			repaint();
		}
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
	}

	protected void showNotify() {
	}

	/**
	 * Second stage of construction: builds the texts that need key labels, shows the loading
	 * screen, starts the loop thread, loads tables and images, creates the sound players, and
	 * finally opens the title screen.
	 */
	public void start() {
		// attemptOrder gives each athlete id a look; entry 0 is later set by the player.
		attemptOrder = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

		order2 = new int[6];
		for (int i = 0; i < 6; i++) order2[i] = i;
		lastKey = -1;

		try {
			keyHints = new String[]{
				"PRESS KEY " + keyLeft + " TO SET ANGLE.",
				"THEN PRESS KEY " + keyRight,
				"REPEATEDLY.",
				"PRESS " + keyLeft + "," + keyRight + " ALTERNATELY",
				"TO RUN. PRESS KEY " + keyFire,
				"TO SET ANGLE."
			};

			hintTexts = new String[]{
				"KEEP PRESSING KEYS " + keyLeft,
				"AND " + keyRight + " ALTERNATELY",
				"TO ACCELERATE",
				"THE ATHLETE. A FAST",
				"RUN WILL GUARANTEE",
				"A LOT OF POWER FOR",
				"THE FINAL THROW.",
				"BETWEEN THE SECOND",
				"MARKING LINE AND",
				"THE END OF THE TRACK",
				"THE JAVELIN HAS",
				"TO BE THROWN.",
				"PRESS KEY " + keyFire + " TO SET",
				"THE ANGLE AND THEN",
				"RELEASE THE KEY",
				"TO THROW THE JAVELIN",
				"AT THE RIGHT MOMENT.",
				"CROSSING THE END",
				"OF THE TRACK WILL",
				"RESULT IN A FOUL-THROW."
			};

			helpTextEmpty = new String[]{
				"DISCUS, JAVELIN,",
				"SHOT-PUT AND HAMMER -",
				"TAKE PART IN THE MOST",
				"FAMOUS THROWING EVENTS,",
				"MEET THE BEST ATHLETES",
				"OF THE WORLD AND BECOME",
				"CHAMPION! CHOOSE",
				"<PRACTICE>, TO IMPROVE",
				"YOUR SKILLS IN EACH",
				"DISCIPLINE.",
				"CHOOSE <MULTIPLAYER>",
				"TO FACE YOUR FRIENDS",
				"IN A FUNNY TURN-BASED",
				"TETRATHLON-COMPETITION.",
				"CHOOSE <TOURNAMENT>",
				"TO COMPETE WITH",
				"9 VIRTUAL ATHLETES",
				"IN A QUALIFICATION ROUND",
				"AND TRY TO QUALIFY FOR",
				"THE FINAL OF 6.",
				"EXCELLENT RESULTS IN",
				"ALL 4 DISCIPLINES ARE",
				"ESSENTIAL TO BECOME",
				"CHAMPION IN THIS",
				"EXCITING",
				"TETRATHLON-TOURNAMENT.",
				"",
				"PRESS KEY 0 DURING",
				"GAMEPLAY TO ENTER",
				"THE PAUSE-MENU",
				"AND SELECT <HELP> TO GET",
				"DETAILED INFORMATION",
				"ON THROWING RULES FOR",
				"EACH SINGLE DISCIPLINE.",
				"",
				"ATHLETE XXL",
				"COPYRIGHT BY GAMESTUDIO",
				"WWW.GAMESTUDIO.EXAMPLE"
			};

			athleteNames2 = new String[]{
				"PRESS KEY " + keyLeft,
				"TO ADJUST THE ANGLE",
				"OF THE THROW. ",
				"SWITCH TO KEY " + keyRight,
				"QUICKLY TO SET YOUR",
				"THROWING-POWER.",
				"PRESS KEY " + keyRight,
				"AS MANY TIMES AS ",
				"POSSIBLE TO GAIN POWER.",
				"STOP PRESSING KEYS AT ",
				"THE RIGHT MOMENT",
				"TO AVOID A FOUL-THROW.",
				"SWIFT FINGERS ARE OF",
				"THE ESSENCE TO DO",
				"A POWERFUL SHOT."
			};

			exitRequested2 = true;
			nextScreen = 0;
			repaint();
			display = midlet.display;
			display.setCurrent(this);
			gameThread = new Thread(this);
			gameThread.start();

			sleep(1000);
			isFirstRun = true;
			currentImage = 0;
            tablesLoaded = 0;
            loadTables(0,13,false);

			if (!is3660) {
				// Tables 11 and 12 hold the sound data. When is3660 is set no players are created,
				// and every use checks for null.
				soundPlayer = new SoundPlayer(tables[11], 1);
				musicPlayer = new SoundPlayer(tables[12], 0);
           }
			// 35 is the loading bar's total while images 1..36 load.
			maxThrows = 35;
			currentImage = 0;
            loadProgress=0;
            loadImages(1, 36,false);
			paused2 = true;

			startFrameTimer(frameDelay);

			// Initialize menu state variables
			exitRequested2 = true;
			animFrame2 = 0;
			attempt2 = 0;
			active = false;

			// lay out the main menu items
			layoutMenuItems(mainMenuItems, mainMenuPositions);

			initAthletes();
			// headerOffset starts at panelX - 64; the title screen adds 4 per paint until it
			// reaches 0, so 16 paints when panelX is 0.
			headerOffset = panelX - 64;

			nextScreen = 1;

			// dialogPhase 1 makes drawDialogBox animate the next box.
			this.dialogPhase = 1;
		} catch (OutOfMemoryError e) {
            showOutOfMemory();
        } catch (Exception e) {
            showErrorForm(e, 3);
        }
	}

	/**
	 * Loads names, scores, option flags and stored names from the record store;
	 * on failure the current values are written back.
	 */
	public void loadResources() {
	int nameOffset = 0, scoreOffset = 0;
	keyStates = new boolean[5];
	// Both of the first two flags default to on when no record can be read.
	keyStates[0] = (true);
	keyStates[1] = (true);

    byte[] nameData = null, scoreData = null, configData = null, multiData = null, multiNameData = null;

	setRecordName("AthleteXXLThrowing.xen");

	nameBuffer = new char[8];

	try {
		// Any read or index failure lands in the catch, which writes the current values, so a
		// first run creates the records.
		nameData = readRecord(1); // 4 names of 8 chars
		scoreData = readRecord(2); // 4 scores of 4 bytes
		configData = readRecord(3); // 5 flags
		multiData = readRecord(4); // 6 names of 8 chars
		multiNameData = readRecord(5);

		// retrieve the 4 best names and scores
		for (int i = 0; i < 4; i++)
		{
			for (int t = 0; t < 8; t++) {
				nameBuffer[t] = (char) nameData[nameOffset + t];
			}
			nameOffset += 8;
			bestNamesByDiscipline[i] = String.valueOf(nameBuffer);
			// big-endian int from 4 bytes
			int temp = (scoreData[scoreOffset + 0] << 24) & 0xFF000000 |
				(scoreData[scoreOffset + 1] << 16) & 0x00FF0000 |
				(scoreData[scoreOffset + 2] << 8) & 0x0000FF00 |
				(scoreData[scoreOffset + 3]) & 0x000000FF;
			// The masks undo Java's signed bytes: 0, 0, 15, 160 gives 3840 + 160 = 4000.
			bestScoreByRound[i] = temp;
			scoreOffset += 4;
		}

		// retrieve the 6 stored names
		int multiOffset = 0;
		for (int i = 0; i < 6; i++) {
			for (int t = 0; t < 8; t++) {
				playerNames[i][t] = (char) multiData[multiOffset + t];
			}
			multiOffset += 8;
		}

		// retrieve best name
		for (int i = 0; i < 8; i++) {
			bestName[i] = (char) multiNameData[i];
		}

		// retrieve keyStates
		for (int i = 0; i < 5; i++) {
			// A flag is on only when its byte is exactly 1.
			keyStates[i] = (configData[i] == 1);

		}
	} catch (Exception e) {
		saveResources();
	}

}

	/**
	 * Writes names, scores, option flags and stored names to the record store.
	 */
	public void saveResources() {
    // Writes five records in the layouts loadResources reads: 32 bytes of record names, 16 of
    // scores, 5 flags, 48 bytes of player names and 8 of the player's name. Each char is cut to
    // one byte.
    int nameOffset = 0, scoreOffset = 0;

    byte[] nameData = null, scoreData = null,  configData = null, multiData = null, multiNameData = null;
	setRecordName("AthleteXXLThrowing.xen");

	initRecordStore(null);
    nameData = new byte[32];
    scoreData = new byte[4*4];
	multiData = new byte[6*8];
	multiNameData = new byte[8];
    configData = new byte[5];

	for (int i=0; i<5; i++) {
		configData[i] = (byte)(keyStates[i] ? 1 : 0);
	}

	for (int i = 0; i < 4; i++) {
		for (int t = 0; t < 8; t++) {
			// Every name stored here needs at least 8 characters; all values assigned in this file
			// come from 8-character arrays or literals.
			nameData[nameOffset + t] = (byte) bestNamesByDiscipline[i].charAt(t);
		}
		nameOffset += 8;

		int value = bestScoreByRound[i];
		// Big-endian: 4000 is stored as 0, 0, 15, 160.
		scoreData[scoreOffset + 0] = (byte) ((value & 0xFF000000) >> 24);
		scoreData[scoreOffset + 1] = (byte) ((value & 0x00FF0000) >> 16);
		scoreData[scoreOffset + 2] = (byte) ((value & 0x0000FF00) >> 8);
		scoreData[scoreOffset + 3] = (byte) ((value & 0x000000FF));
		scoreOffset += 4;
	}

	// store the 6 names
	int multiOffset = 0;
	for (int i = 0; i< 6; i++) {
		for (int t = 0; t < 8; t++) {
			multiData[multiOffset + t] = (byte) playerNames[i][t];
		}

		multiOffset += 8;
	}

	// store the best name
	for (int t = 0; t < 8; t++) {
		multiNameData[t] = (byte) bestName[t];
	}
	writeRecord(nameData, 1);
	writeRecord(scoreData, 2);
    writeRecord(configData, 3);
	writeRecord(multiData, 4);
	writeRecord(multiNameData, 5);
}

	private void resetRound() {
	resetState();
}

	/**
	 * Restores the saved score, restarts the frame timer and clears the timers.
	 */
	private void resetState() {

	// savedScore keeps the last nonzero dragFactor.
	if (dragFactor != 0) savedScore = dragFactor;

	startFrameTimer(frameDelay);
	attempt3 = 0;
	lastAimValue = 0;
	startTime2 = 0;
	lastFrameTime = 0;
}

	/**
	 * Clears the state of one attempt: the shared flags first, then the fields the selected event
	 * uses. Every path that starts, skips or records an attempt calls it, and handlers that change
	 * selectedDiscipline call it afterwards.
	 */
	private void setupStage() {
	finished = false;
	elapsedTime2 = 0;
	startMillis = 0;
	isShowingResult = false;
	isReady = false;
	phase = 0;
	ballY = 0;
	elapsedTime = 0;

	// reset the values of the selected discipline
	if (selectedDiscipline == 3) {
		isReady = false;
		resetTiming();
		throwPhase = 1;
		attemptCount2 = 0;
		distanceFixed = 0;
		ballX = 0;
		holdDuration = 0;
		pressCount = 0;
		meterWidth = 0;
		holdTimer = 0;
		holdStart = 0;
		cameraX = 0;
		cameraY = 0;
		animFrame3 = 0;
		// 5898240 is 90 << 16, and 65536 is 1 << 16.
		flightAngle = 5898240;
		elapsedTime2 = 0;
		stepSize = 65536;
		animFrame = 0;
		animFrame3 = 0;
		acceleration = -65536;
		scrollPos = 0;
		aimOffset = 0;

	} else if (selectedDiscipline == 2) {
		resetTiming();
		throwPhase = 1;
		ballX = 0;
		attemptCount2 = 0;
		animFrame3 = 0;
		distanceFixed = 0;
		aimOffset = 0;
		scrollPos = 0;
		holdDuration = 0;
		meterWidth = 0;
		pressCount = 0;
		holdStart = holdTimer = 0;
		elapsedTime2 = 0;
		cameraX = 0;
		cameraY = 0;
		flightAngle = 5898240;
		stepSize = 65536;
		acceleration = -65536;

	} else if (selectedDiscipline == 0) {
		resetTiming();
		throwPhase = 1;
		animFrame3 = 0;
		attemptCount2 = 0;
		distanceFixed = 0;
		ballX = 0;
		animFrame = 0;
		holdDuration = 0;
		pressCount = 0;
		meterWidth = 0;
		aimOffset = 0;
		scrollPos = 0;
		holdStart = holdTimer = 0;
		elapsedTime2 = 0;
		cameraX = 0;
		cameraY = 0;
		flightAngle = 5898240;
		stepSize = 65536;
		acceleration = -65536;

	} else if (selectedDiscipline == 1) {
		meterWidth = 0;
		holdTimer = 0;
		distanceFixed = 0;
		attemptCount2 = 0;
		throwPhase = 3;
		// resetTiming sets throwPhase back to 1, the javelin's first stage, after the 3 assigned
		// above.
		resetTiming();
		// aimAngle 72 is the standing pace, where the run advances 0.
		aimAngle = 72;
		attemptCount = 0;
		throwStrength = 0;
		fadeLevel = 0;
		cameraX = 0;
		cameraY = 0;
		flightAngle = 5898240;
		stepSize = 65536;
		animFrame = 0;
		animFrame3 = 0;
		acceleration = -65536;
		scrollPos = 0;
		aimOffset = 0;
	}
}

	/**
	 * Computer control for the hammer, called every paint: the first call starts the hold, the
	 * hold ends after holdLimit ms, and then one press is added per call until bestRank.
	 */
	private void updateThrowPhase() {
	if ((throwPhase == 1 || throwPhase == 3) && phase != 1) {
		// start timing the attempt
		startMillis = holdStart = System.currentTimeMillis();
		phase = 1;
	} else if (phase != 4) {
		if (throwPhase == 1) {
			// the hold time ran out: go on to the press phase
			if ((System.currentTimeMillis() - holdStart) > holdLimit) {

				holdDuration = (int)(System.currentTimeMillis() - holdStart);
				if (holdDuration == 0) {
					holdDuration = 1;
				}
				holdStart = 0;
				throwPhase = 2;
			}

		} else if (throwPhase == 2 && pressCount < bestRank) {
			// While in the press phase each call adds one press until bestRank, independent of
			// key input.
			pressCount++;
			attemptCount++;
			lastHoldDuration = System.currentTimeMillis() - aimTimer;
			totalHoldTime += lastHoldDuration;
		}
	}
}

	/**
	 * Draws the computer's targets for the discus from difficulty 0..2. Java's % keeps the sign,
	 * so nextInt() % 2 is -1..1 and % 3 is -2..2: hard gives 25..27 presses, easy 12..16 and
	 * normal 18..22.
	 */
	private void setupPowerLevel(int level) {
      if (level == 2) {
         bestRank = 27 - 1 + random.nextInt() % 2;
      } else {
         bestRank = angleLevels[level] + random.nextInt() % 3;
      }

	int[] times1 = {
		1000 - 660,
			1000 - 796,
			1000 - 920
	};
	// The hold is 748 ms plus up to 339, 203 or 79 either way: easy 409..1087, normal 545..951,
	// hard 669..827.
	holdLimit = 748 + random.nextInt() % times1[level];
}

	/**
	 * Shot put targets: hard 21..23 presses, easy 8..12, normal 13..17, with the same hold ranges
	 * as the discus.
	 */
	private void setupSpeedLevel(int level) {
      if (level == 2) {
         bestRank = 23 - 1 + random.nextInt() % 2;
      } else {
         bestRank = speedLevels[level] + random.nextInt() % 3;
      }

	int[] times = {
		1000 - 660,
			1000 - 796,
			1000 - 920
	};
	holdLimit = 748 + random.nextInt() % times[level];
}

	/**
	 * Hammer targets: hard 34..36 presses, easy 14..18, normal 21..25, with holds centred on 930
	 * ms.
	 */
	private void setupAngleLevel(int level) {
      if (level == 2) {
         bestRank = 36 - 1 + random.nextInt() % 2;
      } else {
         bestRank = angleTable[level] + random.nextInt() % 3;
      }

	int[] times = {
		1000 - 660,
			1000 - 796,
			1000 - 920
	};
	holdLimit = 930 + random.nextInt() % times[level];
}

	/**
	 * Javelin targets. throwStrength over fadeLevel fixes the average pace that releaseThrow
	 * reads, because finished, set at the end, keeps updateAim from adding to either. Normal gives
	 * 30 * 40 * 103 / 1600 = 77, easy about 51, hard up to 103.
	 */
	private void setupTargetLevel(int level) {
      if (level == 2) {
         throwStrength = (39 - random.nextInt() % 2) * 40;
         fadeLevel = 40 * 40;
      } else {
         throwStrength = (62 - distanceLevels[level] - random.nextInt() % 3) * 40;
         fadeLevel = 40 * 40;
      }

	// angleOffset is the pace updateTiming steers aimAngle towards: 41..43 on easy, which runs 18
	// - 42 / 4 = 8 pixels per frame.
	angleOffset = distanceLevels[level] + random.nextInt() % 2;
	// width must not be 0, or the % below throws ArithmeticException; that needs finishX -
	// bronzeThreshold of at least 2.
	int width = (finishX - bronzeThreshold) >> 1;
	// Release position: with the defaults, width is 200 and bestRank is 1531..1929, past readyX
	// and short of the foul zone at finishX - 50.
	bestRank = bronzeThreshold + width + random.nextInt() % width - 70;
	int[] times1 = {
		1000 - 835,
			1000 - 896,
			1000 - 965
	};
	// The hold is 500 ms plus up to 164, 103 or 34 either way; a hold near 480 ms gives the ideal
	// release value of 45.
	holdLimit = 500 + random.nextInt() % times1[level];
	finished = true;
}

	/**
	 * Release handler for the hammer, HAMMER in disciplineNames, with the steps of
	 * handleThrowInput; during the flight it does nothing.
	 */
	private void handleKeyDown(int keys) {
	if (phase == 4) return;
	switch (throwPhase) {
		case 0:
			if (!isKey0Pressed(keys) && !finished) {
				phase = 5;
				isReady = true;
				elapsedTime2 = System.currentTimeMillis();
			}
			break;
		case 1:
			if (isLeftPressed(keys) ) {
				if (holdStart > 10 && holdDuration == 0) {
					holdDuration = (int) (System.currentTimeMillis() - holdStart);
					if (holdDuration == 0) {
						holdDuration = 1;
					}
					holdStart = 0;
					throwPhase = 2;
				}
				attemptCount++;
				aimTimer = System.currentTimeMillis();
			}
			break;
		case 2:
			if (isRightPressed(keys) ) {
				// Key presses are capped at 36, the highest bestRank that setupAngleLevel can
				// give at level 2.
				if (pressCount < 36) {
					pressCount++;
				}
				attemptCount++;
				lastHoldDuration = System.currentTimeMillis() - aimTimer;
				totalHoldTime += lastHoldDuration;
			}
			break;
		case 3:
			throwPhase = 3;

			phase = 1;
	}
}

	/**
	 * Press handler for the hammer: the first left press starts the hold and the run clock.
	 */
	private void handleKeyUp(int keys) {
	if ((throwPhase == 1 || throwPhase == 3)) {
		if (isLeftPressed(keys) && !(holdDuration != 0) && !(holdStart != 0)  ) {
			throwPhase = 1;
			startMillis = holdStart = System.currentTimeMillis();
			phase = 1;
		}
	}
}

	/**
	 * Hammer screen, with 102 ms per run step. The hold is closed, or a foul called, at frame 8,
	 * about 2.1 s; after step 49, about 5.1 s, a released key is a foul; once four turns are done,
	 * at step 53 or about 5.4 s, the throw launches.
	 */
	private void drawScene(Graphics g) {

		if ( pendingStart && !finished ) {
			setupAngleLevel( lastScore );
			pendingStart = false;
			finished = true;
			isReady = false;
		}
			if ( finished ) {
					updateThrowPhase();
			}

			int offset240 = 240 - panelY;

            int rowOffset1 = (scrollPos>>2) % getImageWidth(18);
            int rowOffset2 = (scrollPos>>2) % getImageWidth(8);
            int rowOffset3 = (scrollPos>>1) % getImageWidth(15);
            int rowOffset4 = scrollPos%getImageWidth(14);
			if ( phase != 5 && phase != 0 ) {
				if ( startMillis != 0 ) {
					ballX = (int)((System.currentTimeMillis() - startMillis ) / msPerTick );
				} else {
					ballX = 0;
				}
			}

			// parallax background layers
			drawRepeatingImage(16, 0, 0);
			int yy = -74+cameraY;
			drawRepeatingImage(18, rowOffset1, yy);
			yy += getImageHeight(18);
			drawRepeatingImage(8, rowOffset2, yy);
			yy += getImageHeight(8)-3;
			int l = cameraY>>4;
			yy += l>3?3:l;
			drawRepeatingImage(15, rowOffset3, yy);
			drawRepeatingImage(14, rowOffset4, yy+getImageHeight(15));

			drawImage(31,0-scrollPos,51+cameraY);
			int k = 3;
			int q = animSequences[k].length - 1;
			for( int i = 0; i<q; i++ ) {
	        	drawImageClippedRestore(17, animSequences[k][1+i], 90, 17, 40+i*animSequences[k][0]-scrollPos, 67+cameraY);
	        }
	        g.setColor(0xffffff);

	        // field border lines
	        g.drawLine(91-scrollPos,138+cameraY,3214-scrollPos,69+cameraY);
	        g.drawLine(91-scrollPos,139+cameraY,3214-scrollPos,70+cameraY);
	        
	        g.drawLine(94-scrollPos,160+cameraY,814-scrollPos,204+cameraY);
	        g.drawLine(94-scrollPos,161+cameraY,814-scrollPos,205+cameraY);
	        g.drawLine(94-scrollPos,162+cameraY,814-scrollPos,206+cameraY);
	        
	        if ( scrollPos > 350 ) {
	        	for( int i=0;i<9;i++) {
	        		int fr = i<4?10:23;
	        		drawImageFrame(fr, 125+obstacleLayout[i][0]-scrollPos, 149+9+obstacleLayout[i][2]+obstacleLayout[i][1]+cameraY, 0, obstacleLayout[i][2], 217, obstacleLayout[i][3]);
	        		drawImageClippedRestore(20, i, 24, 17, 125+fenceOffsets[i][0]-scrollPos, 158+fenceOffsets[i][1]+cameraY);
	        	}
	        }
	        int aligna = ballX>21?ballX-16:0;
	        int y = 146;
	        int x = 33+aligna-scrollPos;
	        if ( ballX > 49 ) {
	        	throwPhase = 0;
	        }

	        // k3 is the run-up animation frame, k2 the number of completed turns
	        int k2 = 0;
	        int k3 = 0;
	        // Frames 0..5 over the first 12 steps and 1..4 over the next 8; then each turn plays
	        // frames 8..15, clamped to 14 below. Example: ballX 33 gives 13 - 8 = 5 with one turn,
	        // which is frame 12.
	        if ( ballX < 12 ) {
	        	k3 = ballX/2;
	        } else
	        if ( ballX < 20 ) {
	        	k3 = 1+(ballX-12)/2;
	        } else {
	        	k3 = ballX-20;
	        	while( k3>8 ) {
	        		k3 -= 8;
	        		k2++;
	        		// On the fourth wrap, k2 jumps to 5 and the frame is fixed at 10; this ends
	        		// the loop and triggers the launch below.
	        		if ( k2 > 3 ) {
	        			k2 = 5;
	        			k3 = 3;
	        		}
	        	}
	        	k3 += 7;

	        }

	        if ( k3 > 7 ) {
	        	if ( holdStart != 0 && holdDuration == 0 ) {
	        		holdDuration = (int)(System.currentTimeMillis() - holdStart);
	        		holdStart = 0;
	        		throwPhase = 2;
	        	} else {
	        		if ( holdStart == 0 && holdDuration == 0 ) {
	        			phase = 5;
	        			elapsedTime2 = System.currentTimeMillis();
	        		}
	        	}
	        }

			if ( throwPhase == 1 || throwPhase == 3 ) {
				drawImageClippedRestore(27, 1-keyLayout, 8, 9, 90, 170);
			} else if ( throwPhase == 2 ) {
				drawImageClippedRestore(27, 2+keyLayout, 8, 9, 100, 170);
			}

	        if ( k3 > 14 ) k3 = 14;
	        
	        // The athlete is drawn only while the start area is in view.
	        if ( scrollPos < 150 ) {
	        	drawImage(19, 0-scrollPos, -11+cameraY);
	            athlete.setFrameIndex(k3);
	        	drawImage(28, x, y);
				athlete.drawFrame(32-scrollPos+(k2<<3)+offsets[k3][0],90+cameraY+offsets[k3][1],false);
	        }
            if( k2 > 4 ) {
				if ( phase != 4 && phase != 5 ) {
					phase = 4;
					computeThrow();
				}            	
				aligna = ballX>>3;
				if ( scrollPos < targetDistance ) {
					// The divisor is 4 here, 5 for the discus and 7 for the shot put.
					aimOffset = FixedMath.divide((int)(System.currentTimeMillis() -pauseTime)*targetDistance,targetDistance*4);
					if ( aimOffset>>16 > targetDistance ) {
						aimOffset = targetDistance<<16;
					}
				} else {
					aimOffset += stepSize<<16;
				}
				scrollPos = FixedMath.toInt(aimOffset);

	        	if ( targetDistance < scrollPos ) {
	        		acceleration = 0;
	        		stepSize = 0;
	        		if ( elapsedTime2 == 0 ) {
	        			elapsedTime2 = System.currentTimeMillis();
	        		}
	        	}
	        	if ( acceleration > 0 && flightAngle < launchAngle<<16) {
	        		int ss = (int)((targetDistance - scrollPos)/stepSize);
	        		acceleration = -FixedMath.divide(180-(flightAngle>>16),ss);
	        	}	
	    		int angle=10;
	    		if (targetDistance>0) {
	    			angle = 180-(10+(targetDistance - scrollPos)*170/targetDistance);
	    		}

	    		int kk3 = 0;
	    		if (angle>90) {
	    			kk3 = 90 - (180-angle);
	    		}
	    		int rectY = 75+kk3 - FixedMath.toInt(FixedMath.sin(angle)*(170 - launchAngle));
	    		if ( elapsed > 50 ) {
	    			rectY += 5;
	    		}
	    		// follow the flight upwards with the camera
	    		if ( rectY < 10 ) {
	    			cameraY = -rectY>>1;
	    			if ( cameraY > 90 ) cameraY = 90;
	    			else if ( cameraY < 0 ) cameraY = 0;
	    			rectY = 9;
	    		}
	    		if ( targetDistance < scrollPos ) {
	    		// anchorX holds the flight's last frame count, so the landing frames count from
	    		// the moment of landing.
	    		k3 = (++animFrame3-anchorX)/3;
	    			k3 = k3>2?2:k3;
	    			k3+=5;
					g.setColor( 0x478524 );
	    			int y4 = 139;
	    			g.drawLine( 95, y4+9, 121, y4+9 );
		    		drawImageClippedRestore(6, k3, 44, 14, 96+k3, y4-3);
	    		} else {
	    		anchorX=++animFrame3;
	    			k3 = (animFrame3/4)%3;
	    			if ( (targetDistance>>1) < scrollPos ) {
	    				k3 = 3 + (animFrame3/4)%2;	
	    			}
		    		drawImageClippedRestore(6, k3, 43, 14, 100, rectY);
	    		}
	    	}
            int hd = animFrame;
            int hd2 = resultIndex;
            if ( hd <= 1 ) {
	            if ( holdStart != 0 ) {
	            	hd = (int)(System.currentTimeMillis() - holdStart );
	            } else {
	            	hd = holdDuration;
	            }
	            hd2 = pressCount;
            }
	        drawProgressBars( scaleValue(hd, 61, 2000), scaleValue(hd2, 78, 36),3 ); 
	}

	/**
	 * Hammer version of launchShortThrow: power is 30 + presses * 55 / 36, the hold value gets +3,
	 * the floor is 30 units, and the random term reaches almost one unit either way.
	 */
	private void computeThrow() {
		animFrame = holdDuration;
		resultIndex = pressCount;
		pauseTime = System.currentTimeMillis();

		menuRowCount = ( 30 + scaleValue(pressCount, 85 - 30, 36 ) )<<16;
	    int speed = 15+scaleValue(holdDuration, 60, 2000);
	    elapsed = speed;
	    speed += 3;
	    if ( speed > 75 ) {
	    	speed = 75;
	    }
	    if ( speed > 45 ) {
	    	speed = 45-(speed-45);
	    }
	    meterValue = speed;
	    // penalty for a release away from the ideal value 45
	    if ( meterValue < 25 ) {
		    cursorOffsetY = (int)(45-meterValue)*111410;
	    } else if ( meterValue < 35 ) {
		    cursorOffsetY = (int)(45-meterValue)*78643;
	    } else if ( meterValue < 40 ) {
		    cursorOffsetY = (int)(45-meterValue)*65536+420;
	    } else if ( meterValue < 45 ) {
		    cursorOffsetY = (int)(45-meterValue)*45874;
	    } else {
		    cursorOffsetY = (int)(45-meterValue);
	    }
	    menuRowCount -= cursorOffsetY;
	    if ( menuRowCount < (30<<16) ) {
	    	menuRowCount = 30<<16;
	    }
	    int j = random.nextInt() >> 16;
	    // nextInt() % 65000 is -64999..64999, added straight to the 16-bit fraction.
	    int w = random.nextInt()%65000; 
	    menuRowCount += w;
	    cursorOffsetX = forceRemainder = menuRowCount & 0xffff;
	    forceRemainder = (menuRowCount & 0xffff) / 655;
	    
	    targetDistance = (menuRowCount>>16)*30 + (forceRemainder-5)/3 + 10;
	    
	    // menuRowCount is 16.16 fixed point, so 2949120 is 45<<16. For example, integer part 50
	    // and fraction 32768 give forceRemainder 50 and distance 1500+15+10=1525, minus 6 here for
	    // 1519, so stepSize is 5+1519/200=12.
	    if ( menuRowCount > 2949120 ) { // 45<<16
	    	targetDistance -= 6;
	    }
	    stepSize = 5+targetDistance/200;
    	int ss = ((targetDistance>>1)/stepSize);

	    launchAngle = (int)((elapsed-15)<<2)+(int)((elapsed-15)>>1);
	    launchAngle = (int)((90-elapsed-15)<<2)+(int)((90-elapsed-15)>>1);
	    launchAngle = -180+launchAngle;
	    
	    acceleration = FixedMath.divide(90-launchAngle, ss);
	    acceleration = 1<<18;
	}

    /**
     * Multiplayer menu: only entries 0 START, 3 the player count and 5 BACK can be selected, so up
     * and down jump over the blank and label rows. Left and right on entry 3 cycle the count
     * through 2..6.
     */
    private void handleMainKey(int keys) {
    	
        if (isUpPressed(keys)) {
            menuIndex--;
            // Up from 3 goes to 2 and then to 0; up from 5 goes to 4 and then to 3.
            if ( menuIndex == 1 || menuIndex == 4 ) {menuIndex--;} 
            else if ( menuIndex == 2 ) {menuIndex-=2;} 
            if ( menuIndex < 0 ) menuIndex = 5;
        } else if (isDownPressed(keys)) {
            menuIndex++;
            if ( menuIndex == 1 || menuIndex == 2 ) {menuIndex=3;} 
            else if ( menuIndex == 4 ) {menuIndex++;}
            if ( menuIndex > 5 ) menuIndex = 0;
        } else if (isFirePressed(keys)) {
            selectOption();
        }
        if ( menuIndex == 3 ) {
            if (isLeftPressed(keys)) {
            	maxAthlete--;
            	if ( maxAthlete < 2 ) maxAthlete = 6;
        	} else if (isRightPressed(keys)) {
        		maxAthlete++;
        		if ( maxAthlete > 6 ) maxAthlete = 2;
        	}    	
        }

    }

	/**
	 * Starts multiplayer from the START entry: one thrower per player in identity order, two
	 * rounds per event, and the multiplayer table as the next screen.
	 */
	private void startMultiplayer() {
	    switch (editField) {
	    case 0:
	    	if ( currentPlayer == maxAthlete ) {
				blinkOn = false;
				exitRequested2 = true;
				selectedDiscipline = 0;
				setupStage();	
			    canSkip = true;
			    canResume = true;
			    // The previous menuIndex2 is kept in lastScore before it is overwritten.
			    lastScore = menuIndex2;
			    menuIndex2 = 2;
				disciplineIndex = 0;
				playerIndex = 0;
				menuRowCount = 0;
		    	finalsFlag = 0;
				attemptNumber = 1;
				awaitingRelease = true;
				athleteCount = 2;
		    	attemptsPerRound = maxAthlete;
		    	selectedDiscipline = 0;
				// order gets one spare column; only attemptsPerRound columns are used.
				order = new int[4][attemptsPerRound+1];
				for( int u=0;u<attemptsPerRound+1;u++ ) {
					order[1][u] = u;
					order[2][u] = u;
					order[0][u] = u;
					order[3][u] = u;
				}
				scores = new int[5][attemptsPerRound][2];
			    dialogPhase = 17;
				menuStateSaved = dialogPhase;
			    nextScreen = dialogPhase;
	    	}
		}

	}

	
	
	/**
	 * Tournament setup: fields 0 START, 1 look and 3 name, with 2 skipped. While blinkOn edits the
	 * name, left and right move the cursor and fire ends the editing; editNameBuffer changes the
	 * letter itself.
	 */
	private void handleMenuKey2(int keys) {
		if ( !blinkOn ) {
	        if ( isUpPressed(keys) ) {
	        	editField--;
	        	if ( editField == 2 ) {
	        		editField = 1;
	        	}
				if ( editField < 0 ) {
					editField = 3;
				}	
	        } else if ( isDownPressed(keys) ) {
	        	editField++;
	        	if ( editField == 2 ) {
	        		editField = 3;
	        	}
	            if ( editField > 3 ) {
					editField = 0;
				}	
			}	    
	        switch (editField) {
	        case 0:
				if ( isFirePressed(keys) ) {
					athleteNames[0] = String.valueOf(bestName);
					disciplineIndex = 0;
					playerIndex = 0;
					menuRowCount = 0;
			    	finalsFlag = 0;
					attemptNumber = 1;
					// athleteCount is derived from lastScore, so lastScore must already be set here.
					athleteCount = 4-lastScore;
			    	attemptsPerRound = 10;
					awaitingRelease = true;
					selectedDiscipline = 0;
					order = new int[4][attemptsPerRound+1];
					// Ids 0..9 take part, and id 0 is the player.
					for( int u=0;u<attemptsPerRound;u++ ) {
						order[1][u] = u;
						order[2][u] = u;
						order[0][u] = u;
						order[3][u] = u;
					}
					scores = new int[5][attemptsPerRound][2]; // 0-absolute_order, 1-Xscore
					
					spriteTable = 6;
					athlete = athletes[selectedDiscipline];
					athlete.setOffsets( eventParams[ attemptOrder[attemptNumber] ] );
					athlete.visible = false;
			    	animFrame2 = 0;
			    	attempt2 = 0;
			    	active = false;
				    comboCount = 0;
				    attemptPending = false;
					nextScreen = 10;
				}
				break;
	        case 1:
		        if (isLeftPressed(keys)) {
		            // Looks wrap around 0..11.
		            attemptOrder[0]--;
		            if (attemptOrder[0] < 0) attemptOrder[0] = 11;
		        } else if ( isRightPressed(keys)) {
		            attemptOrder[0]++;
		            if (attemptOrder[0] > 11) attemptOrder[0] = 0;
		        }
		        athlete.setOffsets( eventParams[ attemptOrder[0] ] );
		        break;
	        case 3:
	        	if ( isFirePressed(keys) ) {
					blinkOn = !blinkOn;
				}		        	
	            break;
	        }    
	        
		} else {
			if ( isRightPressed(keys) ) {
	        	editCursor++;
	        	if ( editCursor > 7 ) editCursor = 0;
	        } else if ( isLeftPressed(keys) ) {
	        	editCursor--;
	        	if ( editCursor < 0 ) editCursor = 7;
	        } else if ( isFirePressed(keys) ) {
				blinkOn = !blinkOn;
			}
		}

	}

	
    /**
     * Multiplayer setup: field 0 picks a player, or the START entry at maxAthlete; field 1 sets
     * that player's look and field 3 their name.
     */
    private void handleSelectKey(int keys) {
		if ( !blinkOn && currentPlayer != maxAthlete ) {
	        if ( isUpPressed(keys) ) {
	        	editField--;
	        	if ( editField == 2 ) {
	        		editField = 1;
	        	}
				if ( editField < 0 ) {
					editField = 3;
				}	
	        } else if ( isDownPressed(keys) ) {
	        	editField++;
	        	if ( editField == 2 ) {
	        		editField = 3;
	        	}
	            if ( editField > 3 ) {
					editField = 0;
				}	
			} 
		}
       
        if ( isFirePressed(keys) ) {
       	 startMultiplayer();
   	 	} 
        switch ( editField ) {
		case 0:
	        if ( isLeftPressed(keys) ) {
	            currentPlayer--;
	            if ( currentPlayer < 0 ) currentPlayer = maxAthlete;
	        } else if ( isRightPressed(keys) ) {
	            currentPlayer++;
	            if ( currentPlayer > maxAthlete ) currentPlayer = 0;
	        }
	        // The START position has no look, and order2 has only six entries.
	        if ( currentPlayer < 6 )
	        	athlete.setOffsets( eventParams[ order2[currentPlayer] ] );
			break;
			
		case 1:
	        if (isLeftPressed(keys)) {
	            order2[currentPlayer]--;
	            if (order2[currentPlayer] < 0) order2[currentPlayer] = 11;
	        } else if ( isRightPressed(keys)) {
	            order2[currentPlayer]++;
	            if (order2[currentPlayer] > 11) order2[currentPlayer] = 0;
	        }
	        athlete.setOffsets( eventParams[ order2[currentPlayer] ] );
	        break;
	    case 3:
	    	if ( isFirePressed(keys) ) {
				blinkOn = !blinkOn;
			}   
			if ( blinkOn ) {
		    	if ( isRightPressed(keys) ) {
		    		editCursor++;
		    		if ( editCursor > 7 ) editCursor = 0;
		    	} else if ( isLeftPressed(keys) ) {
		    		editCursor--;
		    		if ( editCursor < 0 ) editCursor = 7;
		    	}
			}	
	        break;
	    }

    }

    /**
     * Overall multiplayer ranking: each event gives attemptsPerRound - place points, so with three
     * players a win is worth 3 and four wins make 12. The totals are stored best first in
     * scores[4] before the final results are shown.
     */
    private void rankResults() {
    	int[][] thrA2_dynArr = new int[12][2];
    	for( int i=0;i<12;i++) {
    		thrA2_dynArr[i][1] = thrA2_dynArr[i][0] = 0;
    	}
    	// sum up placing points of every athlete over the four disciplines
    	for( int i=0; i<attemptsPerRound; i++ ) {
    		for( int j=0;j<4;j++ ) {
    			int k = order[j][i];
    			thrA2_dynArr[k][1]+=(attemptsPerRound-i);
    			thrA2_dynArr[k][0]=k;
    		}
    	}
    	sortRange(thrA2_dynArr, 0, attemptsPerRound-1);
    	for ( int u=0;u<attemptsPerRound;u++ ) {
			// The sort was ascending, so reading from the back puts the leader at rank 0.
			scores[4][u][0] = thrA2_dynArr[(attemptsPerRound-1)-u][0];
			scores[4][u][1] = thrA2_dynArr[(attemptsPerRound-1)-u][1];
		}
		nextScreen = 19;
    }

    
    /**
     * Multiplayer table: fire closes the round intro and key 0 pauses. Between rounds, fire shows
     * the next intro or, after the fourth event, the final ranking; otherwise fire hands the
     * device to the next player.
     */
    private void handleGameKey(int keys) {
        if ( awaitingRelease ) {
        	if ( isFirePressed(keys) ) {
        		awaitingRelease = false;
        		setupStage();
        	}
        	return;
        } 
        if ( isKey0Pressed(keys) ) {
          	attemptStartTime = System.currentTimeMillis();
          	dialogPhase = gameState;
          	isReady = false;
          	attempt2 = 0;
      		animFrame2 = 0;
      		menuIndex2 = 0;
      		menuStateSaved = nextScreen;
      		nextScreen = 21;
            return;
        }
        if ( attemptNumber == 0 && isFirePressed(keys) ) {
        	attemptNumber++;
        	if ( playerIndex == 0 && disciplineIndex > 3 ) {
    	    	rankResults();
        	} else {
            	awaitingRelease = true;
        	}
        	return;
        }
        if ( isFirePressed(keys) ) {
        	if ( playerIndex < athleteCount ) {
        		elapsedTime2 = 0;
        		athlete = athletes[selectedDiscipline];
        		setupStage();
        		pendingStart = false;
        		finished = false;
        		if ( selectedDiscipline <= 3 ) {
	        		switch ( selectedDiscipline ) {
		        		case 0:
		        			spriteTable = 6;
		        			break;
		        		case 1:
		        			spriteTable = 9;
		        			break;
		        		case 2:
		        			spriteTable = 5;
		        			break;
		        		case 3:
		        			spriteTable = 7;
		        			break;
		        			default:
	        			
	        		}
        		}
        		// The thrower's look comes from order2, the multiplayer picks.
        		int idx = order[disciplineIndex][attemptNumber-1];
    			athlete.setOffsets( eventParams[ order2[idx] ] );
    			if ( selectedDiscipline == 1 ) {
					spriteTable = 8;
	    			athletes[4].setOffsets( eventParams[ order2[idx] ] );
					spriteTable = 10;
	    			athletes[5].setOffsets( eventParams[ order2[idx] ] );
					spriteTable = 9;
    			} 
    			dialogPhase = gameState;
            	nextScreen = 7;
    	    } 
            return;
        }
    }

    /**
     * Gives the six players random looks 0..10, drawing again while a pick equals the one before
     * it, so neighbouring players differ. It also resets the setup cursor.
     */
    private void shuffleOrder() {
    	int old = 0;
    	currentPlayer = 0;
    	editField = 0;
    	editCursor = 0;
    	for( int u=0;u<6;u++ ) {
    		int rand = (random.nextInt()&0xff)%11;
        	int first = 0;
        	int last = 11;
	    	while( rand == old ) {
			    int num = random.nextInt()&0xffff;
				int range = last-first;
				rand = FixedMath.toInt(FixedMath.add(FixedMath.multiply(num, range<<16), first<<16));
			}
			old = rand;
			order2[u] = rand;
        }
    }

    /**
     * Fire in the multiplayer menu: START shuffles the looks and opens the player setup, BACK
     * returns to the main menu.
     */
    private void selectOption() {
        switch (menuIndex) {
        case 0:
        	shuffleOrder();
            blinkOn = false;
    		attemptsPerRound = menuIndex;
            exitRequested2 = true;
            nextScreen = 16;
            break;
        case 5:
			exitRequested2 = true;
			active = false;
        	nextScreen = 2;
            break;
        }
    }

   /**
    * Multiplayer menu box: the title, the entries with the player count written into entry 3, and
    * a frame around menuIndex.
    */
   private void drawMultiplayerMenu(Graphics g)
   {
      drawBackground(g);
      drawHeader(g);
      if (this.maxAthlete < MIN_ATHLETES)
      {
         this.maxAthlete = MIN_ATHLETES;
      }
      int width = 120;
      int height = 88;
      int x = (getWidth() - width) >> 1;
      int y = ((getHeight() - 100) >> 1) + 0x24;
      drawDialogBox(g, x, y, width, height, true);
      y += 4;
      g.setColor(16742400);
      g.fillRect(x + 4, y, width, 0xA);

      String title = "MULTIPLAYER";
      int titleW = 11 * 8;
      int titleH = 9;
      int titleX = (getWidth() - titleW) >> 1;
      int titleY = y + 1;
      drawText(title, titleX, titleY, 8, titleH, 5);

      y += 0xA;
      this.menuItemLabels[3] = new StringBuffer().append("<  ").append(this.maxAthlete).append("  >").toString();

      int itemW = menuItemLabels[this.menuIndex].length() << 3;
      int arrowX = (getWidth() - itemW) >> 1;
      y += 4;
      g.setColor(0);
      g.drawRect(arrowX - 1, y + this.menuIndex * 0xA + 6, itemW + 3, 11);
      int drawY = y + 8;
      for (int i = 0; i < menuItemLabels.length; i++)
      {
         int labelW = menuItemLabels[i].length() << 3;
         int labelX = (getWidth() - labelW) >> 1;
         drawText(menuItemLabels[i], labelX, drawY, 8, 9, 5);
         drawY += 0xA;
      }
   }

   private void drawHeader(Graphics g)
   {
      int offsetY = this.panelY + this.headerOffset;
      drawBackground(g);
      drawImage(3, getWidth() - super.getImageWidth(3), offsetY);
      drawImage(2, getWidth() - super.getImageWidth(2), offsetY + (super.getImageHeight(3) + 4));
   }

   /**
    * Multiplayer setup box. While a player is selected it applies pending letter changes and draws
    * that player's labels, look and name cursor; at maxAthlete it shows only START.
    */
   private void drawPlayerSetup(Graphics g)
   {
      drawBackground(g);
      drawHeader(g);

      int width = 120;
      int height = 88;
      int x = (getWidth() - width) >> 1;
      int y = ((getHeight() - 100) >> 1) + 0x24;
      drawDialogBox(g, x, y, width, height, true);

      if (this.currentPlayer != this.maxAthlete)
      {
         editPlayerNameChar();
         this.namePromptLabels[0] = new StringBuffer().append("<PLAYER ").append(this.currentPlayer + 1).append(" SET>").toString();
         this.namePromptLabels[1] = "<         >";

         y += 5;

         this.eventHandler.setCurrentOrder(this.order2[this.currentPlayer]);

         int labelY = y;
         int labelX = (getWidth() - 64) >> 1;

         for (int i = 0; i < this.namePromptLabels.length; i++)
         {
            String label = this.namePromptLabels[i];
            labelX = (getWidth() - (label.length() << 3)) >> 1;
            drawText(label, labelX, labelY, 8, 9, 5);

            if (i == 0)
            {
               // Gaps of 30 and 37 pixels leave room for the athlete drawn between the labels.
               labelY += 0x1E;
            }
            else if (i == 1)
            {
               labelY += 0x25;
            }
            else
            {
               labelY += 0xC;
            }
         }

         // blinking cursor over the letter being edited
         if ((this.editField == 3) && (this.blinkOn) && ((this.frameTick & 0xF) < 7))
         {
            g.setColor(16777215);
            g.fillRect(labelX + (this.editCursor << 3) + 1, labelY - 0xC, 8, 9);
         }

         int arrowY = this.panelY;
         switch (this.editField)
         {
            case 0:
               arrowY += 0x5D;
               break;
            case 1:
               arrowY += 0x55;
               break;
            case 3:
               arrowY += 0xAB;
         }

         int arrowW = this.namePromptLabels[this.editField].length() << 3;

         g.setColor(0);
         if (this.editField == 1)
         {
            g.drawRect(labelX - 1 - 15, arrowY + 0x26, 20, 11);
            g.drawRect(labelX + (arrowW + 3) - 27, arrowY + 0x26, 20, 11);
         }
         else if (this.editField == 3)
         {
            g.setColor(0);
            g.drawRect(labelX, arrowY + 1, arrowW + 3, 11);
         }
         else if (this.editField == 0)
         {
            g.setColor(0);
            g.drawRect(labelX - 23, arrowY, arrowW + 3, 11);
         }

         this.athlete.drawFrame(67, 91, false);
      }
      else
      {
         String label = "START";
         int labelX = (getWidth() - (label.length() << 3)) >> 1;

         int labelY = ((getHeight() - 9) >> 1) + 0x21;
         drawText(label, labelX, labelY, 8, 9, 5);
         g.setColor(0);
         g.drawRect(labelX - 1, labelY - 2, (label.length() << 3) + 3, 11);
      }
   }

   /**
    * Tournament setup box: the player's name, the look picker and START, laid out like the
    * multiplayer setup.
    */
   private void drawStartScreen(Graphics g)
   {
      drawBackground(g);
      drawHeader(g);

      int width = 120;
      int height = 88;
      int x = (getWidth() - width) >> 1;
      int y = ((getHeight() - 100) >> 1) + 0x24;
      drawDialogBox(g, x, y, width, height, true);

      editNameBuffer();
      this.namePromptLabels[0] = "START";
      this.namePromptLabels[1] = "<         >";

      y += 5;
      // currentPlayer is capped at MAX_ATHLETES, so it stays an index of order2, which needs at
      // least MAX_ATHLETES + 1 entries.
      if (this.currentPlayer > MAX_ATHLETES)
      {
         this.currentPlayer = MAX_ATHLETES;
      }

      // the tournament's athlete wears the look picked here, attemptOrder[0]
      this.eventHandler.setCurrentOrder(this.attemptOrder[0]);

      int labelY = y;
      int labelX = (getWidth() - 64) >> 1;

      g.setColor(0);
      for (int i = 0; i < this.namePromptLabels.length; i++)
      {
         String label = this.namePromptLabels[i];
         labelX = (getWidth() - (label.length() << 3)) >> 1;
         drawText(label, labelX, labelY, 8, 9, 5);

         if (i == 0)
         {
            labelY += 0x1E;
         }
         else if (i == 1)
         {
            labelY += 0x25;
         }
         else
         {
            labelY += 0xC;
         }
      }

      // blinking cursor over the letter being edited
      if ((this.editField == 3) && (this.blinkOn) && ((this.frameTick & 0xF) < 7))
      {
         g.setColor(16777215);
         g.fillRect(labelX + (this.editCursor << 3) + 1, labelY - 0xC, 8, 9);
      }

      int arrowY = this.panelY;
      switch (this.editField)
      {
         case 0:
            arrowY += 0x5D;
            break;
         case 1:
            arrowY += 0x55;
            break;
         case 3:
            arrowY += 0xAB;
      }

      int arrowW = this.namePromptLabels[this.editField].length() << 3;

      if (this.editField == 1)
      {
         g.drawRect(labelX - 1 - 15, arrowY + 0x26, 20, 11);
         g.drawRect(labelX + (arrowW + 3) - 25, arrowY + 0x26, 20, 11);
      }
      else if (this.editField == 3)
      {
         g.setColor(0);
         g.drawRect(labelX, arrowY + 1, arrowW + 3, 11);
      }
      else if (this.editField == 0)
      {
         g.setColor(0);
         g.drawRect(labelX + 12, arrowY, arrowW + 3, 11);
      }

      this.athlete.drawFrame(67, 91, false);
   }

   // '[' follows 'Z' and stands for a blank while cycling through the letters
   private void editPlayerNameChar()
   {
      this.namePromptLabels[3] = String.valueOf(this.playerNames[this.currentPlayer]);
      if (this.editField == 3)
      {
         char current = this.playerNames[this.currentPlayer][this.editCursor];
         if (current == ' ')
         {
            current = '[';
         }
         if (this.blinkOn)
         {
            if (this.athleteFlags[2])
            {
               // Down steps forward: Z becomes [, which is stored as a space, and going past [
               // wraps to A. Up from A wraps to [.
               current += '\001';
               if (current > '[')
               {
                  current = 'A';
               }
               this.athleteFlags[2] = false;
            }
            else if (this.athleteFlags[1])
            {
               current -= '\001';
               if (current < 'A')
               {
                  current = '[';
               }
               this.athleteFlags[1] = false;
            }
         }
         if (current == '[')
         {
            current = ' ';
         }
         this.playerNames[this.currentPlayer][this.editCursor] = current;
      }
   }

   /**
    * Same letter editing, applied to the player's own name, bestName.
    */
   private void editNameBuffer()
   {
      this.namePromptLabels[3] = String.valueOf(this.bestName);
      if (this.editField == 3)
      {
         char current = this.bestName[this.editCursor];
         if (current == ' ')
         {
            current = '[';
         }
         if (this.blinkOn)
         {
            // Each flag is cleared once used, so one press changes the letter by one step.
            if (this.athleteFlags[2])
            {
               current += '\001';
               if (current > '[')
               {
                  current = 'A';
               }
               this.athleteFlags[2] = false;
            }
            else if (this.athleteFlags[1])
            {
               current -= '\001';
               if (current < 'A')
               {
                  current = '[';
               }
               this.athleteFlags[1] = false;
            }
         }
         if (current == '[')
         {
            current = ' ';
         }
         this.bestName[this.editCursor] = current;
      }
   }

   /**
    * Multiplayer table: records a finished throw, then shows either the round intro or the table,
    * frames the next thrower and names them in the footer.
    */
   private void drawResults2(Graphics g)
   {
      if ((this.menuRowCount > 0) || (this.phase == 5))
      {
         updateRoundResults();
      }
      if (this.awaitingRelease)
      {
         drawRoundIntro(g);
         return;
      }
      int y = 0;
      g.setColor(16777215);
      g.fillRect(this.panelX, this.panelY, 0xB0, 208);
      int offsetY = y;
      int logoX = getWidth() - super.getImageWidth(3);
      int logoY = offsetY;

      drawImage(3, logoX, logoY);
      logoY = offsetY + (super.getImageHeight(3) + 8);

      drawText("MULTIPLAYER", getWidth() - 94, logoY, 8, 9, 5);

      int boxX = 10;
      logoY += 12;
      int boxW = 152;
      int boxH = 136;

      drawDialogBox(g, boxX, logoY, boxW, boxH, true);

      g.setColor(16742400);
      g.fillRect(boxX + 4, logoY + 4, boxW, 10);

      if (this.active)
      {
         int disc = this.selectedDiscipline;
         // Between events the title refers to the event just finished.
         if ((this.attemptNumber == 0) && (this.playerIndex == 0) && (disc > 0))
         {
            disc--;
         }

         logoY += 5;
         String prefix = new StringBuffer().append(disciplineNames[disc]).append(" ").toString();

         String resultTitle;
         if (disc == 4)
         {
            resultTitle = "FINAL RESULTS";
         }
         else if ((this.gameState == GAME_STATE_CONGRATULATIONS) || ((this.attemptNumber == 0) && (this.playerIndex == 0)))
         {
            resultTitle = new StringBuffer().append(prefix).append("RESULTS").toString();
         }
         else if (this.attemptNumber == 0)
         {
            // Between rounds, playerIndex already points at the next round, so it is shown without
            // +1.
            resultTitle = new StringBuffer().append(prefix).append("ROUND ").append(this.playerIndex).toString();
         }
         else
         {
            resultTitle = new StringBuffer().append(prefix).append("ROUND ").append(this.playerIndex + 1).toString();
         }

         int resultW = resultTitle.length() * 8;
         int resultX = (4 + (getWidth() - resultW)) >> 1;
         int resultY = logoY;
         int resultH = 9;

         drawText(resultTitle, resultX, resultY, 8, resultH, 5);

         logoY += 25;
         int rankOffset = (disc == 4 ? 40 : 0);

         int headerY = logoY;
         drawText("RANK/NAME", 14 + rankOffset, headerY, 5, 8, 24);

         if (disc != 4)
         {
            drawText("BEST", 95, headerY, 5, 8, 24);
            drawText("2ND", 132, headerY, 5, 8, 24);
         }
         logoY += 11;

         for (int i = 0; i < this.attemptsPerRound; i++)
         {
            int athleteIdx;
            if (disc == 4)
            {
               athleteIdx = scores[4][i][0];
            }
            else
            {
               athleteIdx = order[disc][i];
            }

            String rankNameText = new StringBuffer().append("").append(i + 1).append(".").append(String.valueOf(this.playerNames[athleteIdx])).toString();
            int textX = 14 + (disc == 4 ? 40 : 0);
            drawText(rankNameText, textX, logoY, 5, 8, 24);

            if (disc != 4)
            {
               int bestIdx = 0;
               if (scores[disc][athleteIdx][1] > scores[disc][athleteIdx][0])
               {
                  bestIdx = 1;
               }
               String bestText = new StringBuffer().append("").append(scores[disc][athleteIdx][bestIdx] / 100)
                  .append(".").append(scores[disc][athleteIdx][bestIdx] % 100 < 10 ? "0" : "")
                  .append(scores[disc][athleteIdx][bestIdx] % 100)
                  .append("@").toString();

               int bestX = 95;
               drawText(bestText, bestX, logoY, 5, 8, 24);

               int otherIdx = (bestIdx == 1 ? 0 : 1);
               String secondText = new StringBuffer().append("").append(scores[disc][athleteIdx][otherIdx] / 100)
                  .append(".").append(scores[disc][athleteIdx][otherIdx] % 100 < 10 ? "0" : "")
                  .append(scores[disc][athleteIdx][otherIdx] % 100)
                  .append("@").toString();

               int secondX = 132;
               drawText(secondText, secondX, logoY, 5, 8, 24);
            }

            // highlight the row of the last thrower
            if ((i == this.attemptNumber - 1) && (disc != 4))
            {
               g.setColor(65280);
               g.drawRect(13, logoY - 2, 153, 10);
            }

            logoY += 11;
         }

         int footerY = 192;
         g.setColor(16742400);
         g.fillRect(14, footerY - 2, 152, 11);

         String hintText = new StringBuffer().append(this.keyFire).append(" - CONTINUE").toString();

         if (this.gameState != GAME_STATE_CONGRATULATIONS)
         {
            if (this.attemptNumber > 0)
            {
               hintText = new StringBuffer()
                  .append(this.keyFire).append("-")
                  .append(String.valueOf(this.playerNames[(this.attemptNumber - 1)]))
                  .append(" PLAYS").toString();
            }
         }
         else
         {
            hintText = new StringBuffer()
               .append(this.keyLeft).append("-PREV ")
               .append(this.keyFire).append("-MAIN MENU ")
               .append(this.keyRight).append("-NEXT").toString();
         }

         if ((this.gameState == GAME_STATE_CONGRATULATIONS) || (this.attemptNumber == 0 && this.playerIndex == 0))
         {
            if (this.disciplineIndex > 3)
            {
               if (this.gameState == GAME_STATE_CONGRATULATIONS)
               {
                  hintText = new StringBuffer()
                     .append(this.keyLeft).append("-PREV ")
                     .append(this.keyFire).append(" - MAIN MENU ")
                     .append(this.keyRight).append("-NEXT").toString();
               }
               else
               {
                  hintText = new StringBuffer().append(this.keyFire).append(" - FINAL RESULTS").toString();
               }
            }
            else
            {
               hintText = new StringBuffer().append(this.keyFire).append(" - NEXT DISCIPLINE").toString();
            }
         }

         int hintY = footerY;
         int hintW = hintText.length() * 5;
         int hintX = getWidth() - hintW >> 1;

         drawText(hintText, hintX, hintY, 5, 8, 24);
      }
   }

   /**
    * Records the multiplayer throw, then moves on to the next player, the next round or the next
    * event.
    */
   private void updateRoundResults()
   {
      if ((this.disciplineIndex <= 3) && ((this.menuRowCount > 0) || (this.phase == 5)))
      {
         // Distances are kept in hundredths: with 23 in the upper 16 bits of menuRowCount and
         // forceRemainder 45 the value is 2345, shown as "23.45". When phase is 5 the attempt
         // is still recorded, with distance 0.
         int distance = 0;
         if (this.phase != 5)
         {
            // integer part is held in the upper 16 bits
            distance = (this.menuRowCount >> 16) * 100 + this.forceRemainder;
         }
         if (this.attemptNumber == 0)
         {
            this.attemptNumber = 1;
         }
         int currentAthleteIndex = order[this.disciplineIndex][(this.attemptNumber - 1)];
         // only the two best results are kept; replace the weaker one
         int bestSlot = scores[this.disciplineIndex][currentAthleteIndex][0] >= scores[this.disciplineIndex][currentAthleteIndex][1] ? 1 : 0;
         if (distance > scores[this.disciplineIndex][currentAthleteIndex][bestSlot])
         {
            scores[this.disciplineIndex][currentAthleteIndex][bestSlot] = distance;
         }
         if (distance > this.bestScoreByRound[this.disciplineIndex])
         {
            this.bestScoreByRound[this.disciplineIndex] = distance;
            this.bestNamesByDiscipline[this.disciplineIndex] = String.valueOf(this.playerNames[currentAthleteIndex]);
         }
         this.menuRowCount = 0;
         setupStage();
         this.attemptNumber += 1;

         // After the last player the round counter moves on, and attemptNumber 0 marks the state
         // between rounds.
         if (this.attemptNumber > this.attemptsPerRound)
         {
            this.attemptNumber = 0;
            this.playerIndex += 1;
         }
         if (this.playerIndex >= this.athleteCount)
         {
            // rank by the sum of both kept results
            int[][] ranking = new int[this.attemptsPerRound][2];
            for (int i = 0; i < this.attemptsPerRound; i++)
            {
               ranking[i][0] = order[this.disciplineIndex][i];
               ranking[i][1] = (scores[this.disciplineIndex][(ranking[i][0])][0] + scores[this.disciplineIndex][(ranking[i][0])][1]);
            }
            sortRange(ranking, 0, this.attemptsPerRound - 1);
            for (int i = 0; i < this.attemptsPerRound; i++)
            {
               order[this.disciplineIndex][(this.attemptsPerRound - 1 - i)] = ranking[i][0];
            }
            // disciplineIndex and selectedDiscipline move together here; after the fourth event
            // both are 4.
            this.disciplineIndex += 1;
            this.selectedDiscipline = this.disciplineIndex;
            this.comboCount = 0;

            // Index 4 is the final stage, which has no athlete sprite or table of its own.
            // For 0 to 3 the table and the sprite follow the new discipline.
            if (this.selectedDiscipline != 4)
            {
               switch (this.selectedDiscipline)
               {
                  case 1:
                     BaseCanvas.spriteTable = 9;
                     break;
                  case 2:
                     BaseCanvas.spriteTable = 5;
                     break;
                  case 3:
                     BaseCanvas.spriteTable = 7;
                     break;
                  default:
                     BaseCanvas.spriteTable = 6;
               }
               this.athlete = this.athletes[this.selectedDiscipline];
               this.athlete.visible = false;
            }
            this.playerIndex = 0;
         }
         this.menuRowCount = 0;
      }
      setupStage();
   }

   /**
    * Final multiplayer results: left and right browse the events and the overall ranking; fire
    * returns to the main menu with the cursor on MULTIPLAYER.
    */
   private void handleMenuKey3(int keyPressed)
   {
      if (isLeftPressed(keyPressed))
      {
         this.selectedDiscipline -= 1;
         if (this.selectedDiscipline < 0)
         {
            this.selectedDiscipline = 4;
         }
      }
      if (isRightPressed(keyPressed))
      {
         this.selectedDiscipline += 1;
         if (this.selectedDiscipline > 4)
         {
            this.selectedDiscipline = 0;
         }
      }
      if (isFirePressed(keyPressed))
      {
         this.exitRequested2 = true;
         this.animFrame2 = 0;
         this.menuIndex2 = 2;
         this.canSkip = false;
         this.canResume = false;

         this.nextScreen = 2;
      }
   }

   private void drawCongratulations(Graphics g)
   {
      if ((!this.canSkip) || (this.confirmCount >= 3))
      {
         return;
      }
      String name = String.valueOf(this.bestName);
      int placement = this.placeIndex;

      if (this.canResume)
      {
         placement = this.confirmCount;
         int contestantIndex = scores[4][2 - this.confirmCount][0];
         name = String.valueOf(this.playerNames[contestantIndex]);
      }

      g.setColor(16777215);
      g.fillRect(this.panelX, this.panelY, 0xB0, 208);

      int offsetY = this.panelY + this.headerOffset;
      int logoX = getWidth() - super.getImageWidth(3);
      int logoY = offsetY;

      drawImage(3, logoX, logoY);
      logoX = getWidth() - super.getImageWidth(2);
      logoY = offsetY + (super.getImageHeight(3) + 4);

      drawImage(2, logoX, logoY);
      logoX = 10;
      logoY += super.getImageHeight(2) + 10;

      int boxW = 152;
      int boxH = 120;

      drawDialogBox(g, logoX, logoY, boxW, boxH, true);
      logoY += 6;

      int athleteX = getWidth() - 69 >> 1;

      saveClip();

      int athleteY = logoY;
      int athleteW = 69;
      int athleteH = 76;

      drawImageClippedRestore(35, 2 - placement, athleteW, athleteH, athleteX, athleteY);

      restoreClip();

      int y = 155;

      String title = "CONGRATULATIONS!";
      int titleW = title.length() * 8;
      int titleX = getWidth() - titleW >> 1;
      int titleY = y;
      int titleH = 9;

      drawText(title, titleX, titleY, 8, titleH, 5);

      String nameText = name;
      int nameW = nameText.length() * 8;
      int nameX = getWidth() - nameW >> 1;
      int nameY = y + 11;
      int nameH = 9;

      drawText(nameText, nameX, nameY, 8, nameH, 5);

      String takenText = "YOU HAVE TAKEN";
      int takenW = takenText.length() * 8;
      int takenX = getWidth() - takenW >> 1;
      int takenY = nameY + 11;
      int takenH = 9;

      drawText(takenText, takenX, takenY, 8, takenH, 5);

      String placeText = new StringBuffer().append(placement == 2 ? "FIRST" : placement == 1 ? "SECOND" : "THIRD").append(" PLACE").toString();
      int placeW = placeText.length() * 8;
      int placeX = getWidth() - placeW >> 1;
      int placeY = takenY + 11;
      int placeH = 9;

      drawText(placeText, placeX, placeY, 8, placeH, 5);
   }

   private void handleConfirmKey2(int keyPressed)
   {
      if ((!this.canSkip) && (!this.canResume))
      {
         return;
      }
      if (isFirePressed(keyPressed))
      {
         if ((!this.canSkip) || (this.canResume) || (this.confirmCount <= 0))
         {
            this.confirmCount += 1;
         }
         else
         {
            this.canSkip = false;
            this.canResume = false;

            this.menuIndex2 = 1;
            this.nextScreen = 2;
         }
      }
   }

   private void handleScoreKey(int keyPressed)
   {
      if (isFirePressed(keyPressed))
      {
         this.nextScreen = 2;
      }
      else if (isLeftPressed(keyPressed))
      {
         this.lastEventType -= 1;
      }
      else if (isRightPressed(keyPressed))
      {
         this.lastEventType += 1;
      }
      if (this.lastEventType > 3)
      {
         this.lastEventType = 0;
      }
      if (this.lastEventType < 0)
      {
         this.lastEventType = 3;
      }
   }

   private void drawBestResults(Graphics g)
   {
      int offsetY = this.panelY + this.headerOffset;
      drawBackground(g);

      int logoX = getWidth() - super.getImageWidth(3);
      int logoY = offsetY;

      drawImage(3, logoX, logoY);
      logoX = getWidth() - super.getImageWidth(2);
      logoY = offsetY + (super.getImageHeight(3) + 4);

      drawImage(2, logoX, logoY);

      int boxW = 120;
      int boxH = 88;
      int boxX = getWidth() - boxW >> 1;
      int boxY = (getHeight() - 100 >> 1) + 0x24;

      drawDialogBox(g, boxX, boxY, boxW, boxH, true);
      if (this.active)
      {
         int innerX = boxX + 32;
         int innerY = boxY + 4;

         saveClip();

         int scrollX = innerX;
         int scrollY = innerY;
         int scrollValue = this.lastEventType;
         int scrollW = 69;
         int scrollH = 70;

         drawImageClipped(25, scrollValue, scrollW, scrollH, scrollX, scrollY);

         restoreClip();

         String disciplineText = disciplineNames[this.selectedDiscipline];
         int discW = disciplineText.length() * 8;
         int discX = getWidth() - discW >> 1;

         int infoY = innerY + 67;
         String infoText = new StringBuffer()
            .append(this.bestNamesByDiscipline[this.lastEventType]).append(" ")
            .append(this.bestScoreByRound[this.lastEventType] / 100).append(".")
            .append(this.bestScoreByRound[this.lastEventType] % 100 < 10 ? "0" : "")
            .append(this.bestScoreByRound[this.lastEventType] % 100).append("@").toString();

         int infoX = getWidth() - 70 >> 1;

         drawText(infoText, infoX, infoY + 2, 5, 8, 24);

         infoY += 12;
         boxX = (getWidth() - 120) >> 1;

         g.setColor(16742400);
         g.fillRect(boxX + 3, infoY, 122, 11);

         String navHint = new StringBuffer()
            .append(this.keyLeft).append("-PREV ")
            .append(this.keyFire).append("-BACK ")
            .append(this.keyRight).append("-NEXT").toString();

         int hintX = getWidth() - 95 >> 1;

         drawText(navHint, hintX, infoY + 2, 5, 8, 24);
      }
   }

   private void showOutOfMemory()
   {
      String nl = "\n";
      long free = Runtime.getRuntime().freeMemory();
      long total = Runtime.getRuntime().totalMemory();
      long freeKb = free >> 10;
      long totalKb = total >> 10;
      Form form = new Form("Error!");
      Display disp = Display.getDisplay(this.midlet);
      form.append(new StringBuffer().append("No memory!").append(nl).toString());
      form.append("Please restart your device");
      disp.setCurrent(form);
   }

    /**
     * Stops both players and saves, so a shutdown by the phone also keeps the scores.
     */
    public void shutdown() {
        if (this.soundPlayer != null) this.soundPlayer.stop();
        if (this.musicPlayer != null) this.musicPlayer.stop();
        this.saveResources();
    }

    // closes the look picker of screen 5: the look picked there becomes the player's
    private void confirmSelection() {
        this.attemptOrder[0] = this.roundIndex;
    }

}
