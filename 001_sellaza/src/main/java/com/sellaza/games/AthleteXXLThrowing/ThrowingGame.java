package com.sellaza.games.AthleteXXLThrowing;

import com.sellaza.common.BaseCanvas;
import com.sellaza.common.SoundPlayer;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas and game loop for every screen. gameState selects which handler gets key presses, and
 * nextScreen holds the requested state; the two differ only while a screen change is pending.
 */
public class ThrowingGame extends BaseCanvas implements Runnable {
    public static int frameDelay = 14;
    private int menuIndex;
    private boolean[] keyStates;
    private static final String[] optionLabels = new String[]{"MUSIC", "SOUND", "MAIN MENU", "VIBRA", "LIGHT"};
    private int[][] animSequences = new int[][]{{200, 0, 1, 2, 3}, {350, 0, 1, 2, 3, 0}, {110, 0, 1, 2, 3}, {200, 0, 1, 2, 3}};
    private Font font;
    private Random random;
    private boolean isReady;
    public int playerScore;
    public int roundScore;
    public int infoValue;
    private int gameState;
    private Display display;
    private boolean paused;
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
    private int attempt;
    private int attempt2;
    private boolean active;
    private int headerOffset;
    private boolean exitRequested2;
    private int nextScreen;
    private String[] mainMenuItems = new String[]{"PRACTICE", "TOURNAMENT", "MULTIPLAYER", "OPTIONS", "HELP", "HIGHSCORES", "EXIT"};
    private String[] retryMenuItems = new String[]{"TRY AGAIN", "PRACTICE MENU", "HELP", "MAIN MENU"};
    private String[] pauseMenuItems = new String[]{"RESUME", "PRACTICE MENU", "HELP", "MAIN MENU"};
    private String[] helpMenuItems = new String[]{"RESUME", "HELP", "MAIN MENU"};
    private String[] difficultyItems = new String[]{"EASY", "NORMAL", "HARD", "MAIN MENU"};
    private int[] mainMenuPositions;
    private int[] difficultyItemX;
    private int optionIndex;
    private int lastKey;
    private int placeIndex;
    private int confirmCount;
    private int scoreCursor;
    /**
     * Default of 10; starting a tournament lowers it to 6.
     */
    private int attemptsPerRound = 10;
    private static final String[] athleteNames = new String[]{"HUMAN", "D.SCUS", "H.AMMER", "B.SPEARS", "D.SASTER", "J.AVELIN", "S.HOTPUT", "O.LYMPH", "K.ILLER", "G.REECE", "J.ASIEK", "F.OULER", "M.ICKEY"};
    private int[] attemptOrder;
    private int[][] order;
    private int[][][] scores;
    private int playerIndex;
    private int lastMenuIndex;
    private int disciplineIndex;
    private int athleteCount = 4;
    private int attemptNumber;
    private int finalsFlag;
    private int roundIndex;
    private static final String[] letterLabels = new String[]{"AAAAA", "BBBB", "CCCC", "DDDD", "EEEE", "FFFF", "GGGG", "HHHH", "IIII", "JJJJ", "KKKK", "LLLL", "MMMM", "NNNN", "OOOO", "  BACK  "};
    /**
     * Twenty-one rows of four values, each in 0..4. A row is chosen through attemptOrder and
     * handed to the athlete sprite's setOffsets.
     */
    private static final int[][] eventParams = new int[][]{{2, 0, 0, 1}, {4, 3, 3, 4}, {2, 2, 2, 0}, {0, 4, 2, 1}, {2, 1, 2, 0}, {3, 2, 3, 0}, {1, 4, 0, 0}, {3, 1, 0, 2}, {1, 3, 2, 0}, {3, 0, 0, 0}, {0, 2, 1, 2}, {1, 4, 3, 1}, {0, 2, 2, 4}, {2, 1, 2, 0}, {0, 2, 0, 0}, {3, 0, 3, 0}, {2, 4, 2, 4}, {1, 2, 0, 0}, {0, 0, 3, 1}, {4, 0, 0, 3}, {1, 3, 0, 0}};
    private TileSprite athlete;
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
    private static int[][] athleteOffsets = new int[][]{{0, 0}, {-16, 0}, {-12, -1}, {-14, 0}, {-14, -1}, {-14, 1}, {-11, 0}, {4, -4}, {16, -7}, {41, -1}, {42, -2}, {48, -2}, {42, -5}, {47, -5}};
    private int animFrame;
    private int animFrame3;
    private int animFrame4;
    private int stepCount;
    private int stepTimer;
    private int scrollOffset;
    private int fadeLevel;
    private int[][] cloudBoxes = new int[][]{{260, -70, 32, 100}, {320, -68, 28, 101}, {381, -64, 24, 101}, {442, -60, 16, 100}, {503, -60, 13, 105}, {567, -56, 4, 105}, {629, -54, 0, 108}};
    private int[][] distanceTable = new int[][]{{316, -43}, {372, -46}, {424, -50}, {479, -55}, {530, -58}, {581, -63}, {630, -67}};
    private int[][] labelOffsets = new int[][]{{352, 15}, {414, 21}, {476, 25}, {541, 30}, {605, 34}, {672, 39}, {739, 43}};
    private long pauseTime;
    private int selectedDiscipline;
    private long elapsedTime;
    private int[][] hitBoxes = new int[][]{{513, -37, 8, 88}, {825, -41, 0, 111}, {1111, -53, 0, 111}, {1355, -76, 9, 154}, {1642, -86, 8, 154}, {1935, -96, 5, 154}};
    private static final int[][] markerOffsets = new int[][]{{526, -47}, {809, -59}, {1093, -73}, {1369, -84}, {1640, -97}, {1896, -107}};
    int anchorX;
    int ballX;
    int ballY;
    private long startMillis = 0L;
    private long frameMs = 87L;
    private long msPerTick = 102L;
    private long seedC = 109L;
    private final int rowCount;
    private final int columnCount;
    private static final int[][] fenceOffsets = new int[][]{{517, -51}, {807, -58}, {1105, -64}, {1397, -70}, {1669, -76}, {1967, -83}, {2261, -89}, {2546, -96}, {2840, -103}};
    private int[][] obstacleLayout;
    private int candidateIndex;
    private int keyIndex;
    private long startTime;
    private long holdStart;
    private long holdTimer;
    private int holdDuration;
    private long meterValue;
    private int meterWidth;
    private long aimTimer;
    private int angleDir;
    private int phase;
    private int meterType;
    private int powerLevel;
    private int speedDir;
    long totalHoldTime;
    private int returnState;
    public int finishX;
    public int readyX;
    public int bronzeThreshold;
    public long elapsed;
    public long angleOffset;
    private static final int[][] angleTable2 = new int[][]{{23, 1}, {32, 3}, {47, -3}, {72, 0}, {84, 1}, {101, 1}, {121, 1}, {127, 1}, {131, 6}, {148, 1}, {148, 1}};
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
    private static int[][] meterOffsets = new int[][]{{0, 0}, {-13, -3}, {-1, -1}, {-2, -1}, {-15, -3}, {-11, -2}, {0, -2}, {10, -6}, {25, -2}, {21, -2}, {21, -2}, {38, -2}, {36, -3}, {45, -6}, {41, -3}};
    private int attemptsLeft;
    private int pressCount;
    private int resultIndex;
    private int currentPlayer;
    private char[] nameBuffer;
    private int[] bestScoreByRound;
    private String[] bestNamesByDiscipline;
    private boolean attemptPending;
    private int lastScore;
    private int maxAthlete;
    private final int screenMargin;
    private final int lastIndex;
    private final int labelHeight;
    int[] speedLevels = new int[]{10, 15, 22};
    int[] angleLevels = new int[]{14, 20, 25};
    int[] angleTable = new int[]{16, 23, 32};
    int[] distanceLevels = new int[]{42, 32, 22};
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
    private char[][] playerNames;
    private int editField;
    private int entryCount;
    private String[] menuItemLabels;
    private String[] namePromptLabels;
    private ThrowEventController eventHandler;
    private boolean canSaveScore;
    private boolean isFirstRun;
    private int animRemainder;

    public ThrowingGame(AXXLTMain midlet) {
        this.rowCount = 5;
        this.columnCount = 4;
        this.obstacleLayout = new int[][]{{531, -34, 2, 90}, {824, -41, 3, 123}, {1115, -49, 4, 123}, {1414, -51, 0, 123}, {1670, -66, 7, 217}, {1953, -74, 10, 217}, {2251, -76, 6, 217}, {2553, -76, 0, 217}, {2843, -83, 0, 217}};
        this.finishX = 2000;
        this.readyX = 1300;
        this.bronzeThreshold = 1600;
        // Four defaults each, matching the four playable entries of disciplineNames before BACK.
        this.bestScoreByRound = new int[]{4000, 6000, 1400, 5000};
        this.bestNamesByDiscipline = new String[]{" ATHLON ", " ATHLON ", " ATHLON ", " ATHLON "};
        this.screenMargin = 36;
        this.lastIndex = 27;
        this.labelHeight = 23;
        this.maxPower = 30;
        this.maxAngle = 85;
        this.bestName = new char[]{'P', 'L', 'A', 'Y', 'E', 'R', ' ', 'A'};
        // Six 8-character name buffers, "PLAYER A" to "PLAYER F", the same length as bestName.
        this.playerNames = new char[][]{{'P', 'L', 'A', 'Y', 'E', 'R', ' ', 'A'}, {'P', 'L', 'A', 'Y', 'E', 'R', ' ', 'B'}, {'P', 'L', 'A', 'Y', 'E', 'R', ' ', 'C'}, {'P', 'L', 'A', 'Y', 'E', 'R', ' ', 'D'}, {'P', 'L', 'A', 'Y', 'E', 'R', ' ', 'E'}, {'P', 'L', 'A', 'Y', 'E', 'R', ' ', 'F'}};
        this.menuItemLabels = new String[]{"START", "", "PLAYERS:", "", "", "BACK"};
        this.namePromptLabels = new String[]{"", "", "CHOOSE NAME:", ""};
        this.midlet = midlet;
        this.display = midlet.display;
        this.paused = false;
        // Subtraction binds tighter than the shift, so this centres a 176 px panel: width 240
        // gives 32. Narrower screens give a negative offset, because the shift keeps the sign: 128
        // gives -24.
        this.panelX = this.getWidth() - 176 >> 1;
        this.panelY = 0;
        this.playerScore = 0;
        this.roundScore = 0;
        super.soundOn = true;
        super.vibraOn = true;
        super.lightOn = true;
        // Proportional face (64), plain style (0), small size (8).
        this.font = Font.getFont(64, 0, 8);
        this.frameTick = 0;
        this.tickCount = 0;
        this.bgFrame = 0;
        this.detectPlatform();
        this.initTables();
        this.loadImage(0, false);
        this.gameState = 0;
        this.paused2 = false;
        this.random = new Random(System.currentTimeMillis());
        this.athleteFlags = new boolean[5];
        this.mainMenuPositions = new int[this.mainMenuItems.length];
        this.difficultyItemX = new int[this.difficultyItems.length];

        // centre each difficulty entry (8 px per character)
        for(int item = 0; item < this.difficultyItems.length; ++item) {
            // Example: "NORMAL" is 6 characters, so 48 px, and a 176 px screen gives (176 - 48) >>
            // 1 = 64.
            this.difficultyItemX[item] = this.getWidth() - (this.difficultyItems[item].length() << 3) >> 1;
        }

        this.eventHandler = new ThrowEventController(this);
        this.loadResources();
    }

    // Replaces the game screen with a form describing the exception and the device state
    private void showErrorForm(Exception e, int point) {
        // Memory is shown in KB, so 524288 free bytes prints as "A: 512".
        String newline = "\n";
        String platform = System.getProperty("microedition.platform");
        long freeMemory = Runtime.getRuntime().freeMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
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
        // keyStates 0 and 1 are printed back to back, for example "GO:truefalse".
        form.append((new StringBuffer()).append("GO:").append(this.keyStates[0]).append(this.keyStates[1]).toString());
        form.append((new StringBuffer()).append("Memory info:").append(newline).toString());
        form.append((new StringBuffer()).append("A: ").append(freeKb).append(newline).toString());
        form.append((new StringBuffer()).append("T: ").append(totalKb).append(newline).toString());
        form.append((new StringBuffer()).append("V: ").append(platform).append(newline).toString());
        errorDisplay.setCurrent(form);
    }

    /**
     * Dispatches a key to the handler of the current screen.
     */
    protected void keyPressed(int key) {
        // keys are ignored while a screen change is pending
        if (this.gameState == this.nextScreen) {
            try {
                // Records the MIDP game action as a button before dispatching, whatever the
                // screen. The mapping is UP(1) to 1, LEFT(2) to 3, RIGHT(5) to 4, DOWN(6) to 2 and
                // FIRE(8) to 0.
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
                // Any key leaves screen 1 for the main menu and clears the per-attempt state.
                case 1:
                    this.exitRequested2 = true;
                    this.attempt = 0;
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
                // Screens 6, 9, 13, 18 and 20 take no key input.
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
                    // Screen 10 only stores the key; it is handled elsewhere.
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
                // Point 2 tags the error form as raised during key handling.
                this.showErrorForm(e, 2);
            }

        }
    }

    /**
     * Options screen: keyStates[0] is music and keyStates[1] is sound, toggled by index. Entry 2
     * returns to the main menu.
     */
    private void handleOptionsKey(int key) {
        if (this.isDownPressed(key)) {
            ++this.optionIndex;
            // Wraps after entry 2. On the 7650 entry 0 (music) is skipped, so the cycle is 1..2.
            if (this.optionIndex == 3) {
                this.optionIndex = super.is7650 ? 1 : 0;
            }
        }

        if (this.isUpPressed(key)) {
            --this.optionIndex;
            // && binds before ||. On the 7650, going up from 1 wraps to 2; elsewhere going up from
            // 0 wraps to 2.
            if (super.is7650 && this.optionIndex < 1 || this.optionIndex < 0) {
                this.optionIndex = 2;
            }
        }

        if (this.isFirePressed(key)) {
            if (this.optionIndex == 2) {
                this.nextScreen = 2;
            } else {
                this.keyStates[this.optionIndex] = !this.keyStates[this.optionIndex];
                // Switching music off stops it at once. Switching it on does not start it here.
                if (!this.keyStates[0] && this.musicPlayer != null) {
                    this.musicPlayer.stop();
                }
            }
        }

    }

    /**
     * Draws the options dialog: a 120x88 box centred horizontally, with the title bar and three
     * rows.
     */
    private void drawOptionsMenu(Graphics g) {
        int x = 0;
        int y = this.panelY + this.headerOffset;
        this.drawBackground(g);
        this.drawImage(3, this.getWidth() - this.getImageWidth(3), y);
        this.drawImage(2, this.getWidth() - this.getImageWidth(2), y + (this.getImageHeight(3) + 4));
        x = this.getWidth() - 120 >> 1;
        // The 100 px block is centred and then moved 36 px down. A 208 px screen gives 54 + 36 =
        // 90.
        y = (this.getHeight() - 100 >> 1) + 36;
        this.drawDialogBox(g, x, y, 120, 88, true);
        y += 4;
        g.setColor(16742400);
        g.fillRect(x + 4, y, 120, 11);
        // 56 px is "OPTIONS" at 8 px per character.
        this.drawText("OPTIONS", this.getWidth() - 56 >> 1, y + 2, 8, 9, 5);
        y += 35;

        // only the first three entries are shown; music is hidden on the 7650
        for(int row = 0; row < 5; ++row) {
            if (!super.is7650 || row != 0) {
                if (row > 2) {
                    return;
                }

                // A toggle row is the label, a space and a 3-character state, so 4 more
                // characters. "MUSIC" is 9 characters, 72 px, and sits at x 52 on a 176 px screen.
                x = this.getWidth() - (optionLabels[row].length() + 4) * 8 >> 1;
                if (row < 2) {
                    this.drawText((new StringBuffer()).append(optionLabels[row]).append(" ").append(this.keyStates[row] ? " ON" : "OFF").toString(), x, y, 8, 9, 5);
                } else {
                    x = this.getWidth() - optionLabels[row].length() * 8 >> 1;
                    this.drawText(optionLabels[row], x, y, 8, 9, 5);
                }

                if (row == this.optionIndex) {
                    g.setColor(0, 0, 0);
                    // + binds before <<, so the width is (characters << 3) + 3. Both "MUSIC  ON"
                    // and "MAIN MENU" give 75 px.
                    g.drawRect(x, y - 2, (optionLabels[this.optionIndex].length() + (row < 2 ? 4 : 0) << 3) + 3, 11);
                }

                y += 11;
            }
        }

    }

    /**
     * Discipline picker: values 0..3 are disciplines and 4 is BACK. Left and right wrap around.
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
            if (this.selectedDiscipline <= 3) {
                switch(this.selectedDiscipline) {
                case 0:
                    // Each discipline runs at its own frame rate.
                    super.defaultFps = 6;
                    break;
                case 1:
                    super.defaultFps = 9;
                    break;
                case 2:
                    super.defaultFps = 5;
                    break;
                case 3:
                    super.defaultFps = 7;
                }

                // athletes is indexed by discipline, so it needs at least four sprites.
                this.athlete = this.athletes[this.selectedDiscipline];
                this.setupStage();
                this.active = false;
                this.nextScreen = 7;
            } else {
                this.attempt = 0;
                this.attempt2 = 0;
                this.active = false;
                // Restores menu index 2 if canResume is set, 1 if canSkip is set, otherwise 0.
                this.menuIndex = this.canResume ? 2 : (this.canSkip ? 1 : 0);
                this.canSkip = false;
                this.canResume = false;
                this.nextScreen = 2;
            }
        }

    }

    /**
     * Confirms the result screen. Any sound still playing is stopped first.
     */
    private void handleConfirmKey(int key) {
        if (this.isFirePressed(key)) {
            this.isShowingResult = true;
            if (this.soundPlayer != null) {
                this.soundPlayer.stop();
            }

            if (this.canSkip) {
                this.attempt = 0;
                this.attempt2 = 0;
                this.active = false;
                this.pendingStart = false;
                this.attemptPending = false;
                if (this.canResume) {
                    // Setting gameState together with nextScreen switches at once, with no pending
                    // change, so the next key already reaches the new screen.
                    this.gameState = 17;
                    this.nextScreen = 17;
                    this.returnState = 17;
                    this.menuStateSaved = 17;
                } else if (this.canSkip) {
                    this.gameState = 10;
                    this.nextScreen = 10;
                    this.returnState = 10;
                    this.menuStateSaved = 10;
                }
            } else {
                // returnState 22 makes screen 8 come back to this screen.
                this.returnState = 22;
                this.nextScreen = 8;
                this.menuIndex = 0;
                this.isReady = true;
                this.attempt = 0;
                this.attempt2 = 0;
                this.active = false;
            }
        }

    }

    /**
     * Tournament start and end screen. The first fire starts a tournament; when finalsFlag is set,
     * fire finishes it.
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
            if (this.finalsFlag != 0) {
                this.attempt = 0;
                this.attempt2 = 0;
                this.active = false;
                // 5 means no place. A match leaves 2 for slot 0, 1 for slot 1 and 0 for slot 2.
                this.placeIndex = 5;

                // a zero entry among the top three marks a place to award
                for(int place = 0; place < 3; ++place) {
                    // Column 0 of table 4 holds athlete ids written by buildRankingTable, and id 0
                    // is the first entry of athleteNames.
                    if (this.scores[4][place][0] == 0) {
                        this.placeIndex = 2 - place;
                        break;
                    }
                }

                if (this.placeIndex != 5) {
                    this.confirmCount = 0;
                    this.nextScreen = 23;
                    return;
                }

                if (this.canResume) {
                    this.menuIndex = 2;
                } else if (this.canSkip) {
                    this.menuIndex = 1;
                }

                this.canSkip = false;
                this.canResume = false;
                this.nextScreen = 2;
                return;
            }

            this.finalsFlag = 1;
            this.disciplineIndex = 0;
            this.selectedDiscipline = 0;
            this.attempt = 0;
            this.attempt2 = 0;
            this.active = false;
            // A tournament gives 6 attempts instead of the default 10.
            this.attemptsPerRound = 6;
            this.attemptNumber = 1;
            this.isFirstRun = true;
            this.playerIndex = 0;
            // Tables 0..3 are the disciplines and table 4 is the overall ranking. Each has 12 rows
            // of {id, value}, of which the ranking fills 10.
            this.scores = new int[5][12][2];
            this.athlete = this.athletes[0];
            this.finished = false;
            this.nextScreen = 10;
        }
    }

    /**
     * Four-entry menu that wraps around. Entry 3 returns to the main menu with index 1
     * highlighted; the others prepare the first athlete and open screen 24.
     */
    private void handleMainMenuKey(int key) {
        if (this.isUpPressed(key)) {
            --this.menuIndex;
            if (this.menuIndex < 0) {
                this.menuIndex = 3;
            }
        } else if (this.isDownPressed(key)) {
            ++this.menuIndex;
            if (this.menuIndex > 3) {
                this.menuIndex = 0;
            }
        } else if (this.isFirePressed(key)) {
            this.exitRequested2 = true;
            if (this.menuIndex == 3) {
                this.attempt = 0;
                this.attempt2 = 0;
                this.active = false;
                this.menuIndex = 1;
                this.canSkip = false;
                this.canResume = false;
                this.nextScreen = 2;
            } else {
                this.canSkip = true;
                this.lastMenuIndex = this.menuIndex;
                this.editField = 0;
                super.defaultFps = 6;
                this.athlete = this.athletes[0];
                this.athlete.setFrameIndex(5);
                // attemptOrder must already be filled, and its first value must lie in 0..20 to
                // index eventParams.
                this.athlete.setOffsets(eventParams[this.attemptOrder[0]]);
                this.setupStage();
                this.nextScreen = 24;
            }
        }

    }

    // Sums the placing points of every athlete over the four disciplines and stores the sorted totals
    private void buildRankingTable() {
        // Ten athletes, one row each: {id, points}.
        int[][] totals = new int[10][2];

        for(int i = 0; i < 10; ++i) {
            totals[i][0] = totals[i][1] = 0;
        }

        for(int place = 0; place < 10; ++place) {
            for(int discipline = 0; discipline < 4; ++discipline) {
                int athleteId = this.order[discipline][place];
                // Place 0 earns 9 points and place 9 earns 0, so a total lies in 0..36. Every id
                // in order must lie in 0..9. An id that never appears keeps 0 in its id column.
                totals[athleteId][1] += 9 - place;
                totals[athleteId][0] = athleteId;
            }
        }

        // Sorts the rows in place by the rules of sortRange.
        this.sortRange(totals, 0, 9);

        for(int i = 0; i < 10; ++i) {
            // Copies in reverse: the sorted row 0 lands in slot 9 and row 9 in slot 0.
            this.scores[4][9 - i][0] = totals[i][0];
            this.scores[4][9 - i][1] = totals[i][1];
        }

    }

}
