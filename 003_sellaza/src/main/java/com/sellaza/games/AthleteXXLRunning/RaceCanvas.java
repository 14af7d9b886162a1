/*
 * Runs the whole running game on one canvas, where the integer screenState picks both the key
 * handler in keyPressed and the drawing routine in paint, and every handler moves the game on by
 * assigning a new screenState. run() repaints once per call and queues itself again through
 * callSerially, and the frame counters it keeps scale the scrolling speed of the race. A race
 * begins with resetRaceTimers and startRace; handleRaceKey turns alternating left and right
 * presses into timings, updateSpeed turns those timings into drag, and drawRaceScene turns drag
 * into scroll distance until drawFinishLines freezes the time and stores it for practice,
 * tournament or multiplayer. Best times, names and sound flags are kept in records 1 to 5 through
 * loadSaveData and saveData. startGame must run before any race or menu, because it loads the
 * images, tables, athlete sprites and sound players that the drawing code indexes.
 */
package com.sellaza.games.AthleteXXLRunning;

import com.sellaza.common.Animation;
import com.sellaza.common.FixedMath;
import com.sellaza.common.GameBaseCanvas;
import com.sellaza.common.SoundPlayer;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Implements Runnable so that this one object is both the canvas being painted and the task that
 * run() hands back to callSerially every frame.
 */
public class RaceCanvas extends GameBaseCanvas implements Runnable {

    // Title shown on top of the panel, indexed by screen state
    private static final String[] screenTitles         = 
                                {
                                    null,
                                    null,
                                    null,
                                    null,
                                    "SELECT",
                                    "SELECT PLAYER",
                                    null,
                                    null,
                                    "SELECT",
                                    "OPTIONS",
                                    null,
                                    "RESULT",
                                    "MULTIPLAYER",
                                    "SETUP PLAYERS",
                                    "INFO",
                                    "RESULTS",
                                    "TOTAL RESULTS",
                                    "FINAL RESULTS",
                                    "OPTIONS",
                                    "INFO",
                                    "GROUP RESULTS",
                                    "DISCPL. RESULTS",
                                    "TOTAL RESULTS",
                                    "CONFIRM",
                                    null,
                                    "SETUP PLAYER",
                                    null,
                                    null
                                  };
    /**
     * These static key labels are concatenated into rivalKeyHints, practiceHints, tournamentHints,
     * pauseItems and startHints when a RaceCanvas instance is built, so they must be set before
     * construction; changing them afterwards does not rewrite those strings.
     */
    public static String          upKeyName;
    public static String          leftKeyName;
    public static String          rightKeyName;
    public static String          firstKeyName;
    public static String          lastKeyName;
    /**
     * Bottom-bar hints; softKeyIds maps a screen state to one entry, and some handlers rewrite
     * softKeyIds so the same screen shows CONTINUE, NEXT DISCIPLINE or START depending on
     * progress.
     */
    private String[]              rivalKeyHints        = 
                                {
                                    "SEND ME TEXT",
                                    upKeyName + " - CONTINUE",
                                    upKeyName + " - NEXT DISCIPLINE",
                                    upKeyName + " - START",
                                    "2/8 - UP/DOWN 5 - SELECT",
                                    firstKeyName + "/" + lastKeyName + " - UP/DOWN " + upKeyName + " - SELECT",
                                    leftKeyName  + "-PREV "  + upKeyName + "-FINAL " + rightKeyName + "-NEXT",
                                    leftKeyName  + "-PREV "  + upKeyName + "-BACK "  + rightKeyName + "-NEXT"
                                };
    // Index into rivalKeyHints per screen state, -1 for none
    private static int[]          softKeyIds           = 
                                {
                                    -1, 
                                    -1, 
                                    -1, 
                                    -1, 
                                    -1, 
                                    -1, 
                                    -1, 
                                    -1, 
                                    -1,
                                    -1, 
                                    -1, 
                                    -1, 
                                    -1, 
                                    -1, 
                                    3, 
                                    2, 
                                    6, 
                                    1, 
                                    -1, 
                                    3, 
                                    1, 
                                    2,
                                    1, 
                                    -1, 
                                    -1, 
                                    -1, 
                                    7, 
                                    -1
                                };   
    public static long            decodeTime;
    public static long            imageLoadTime;
    /**
     * Set to -1 at the start of createAthletes and then to the index of each sprite built, so
     * after loading it holds athletes.length - 1.
     */
    public static long            lastAthleteIndex;
    /**
     * Main menu cursor, 0 to 6, matching the cases of selectMenuItem and the rows of
     * mainMenuItems.
     */
    private int                   menuIndex;
    /**
     * Pause menu cursor, 0 to 3, matching pauseMenuItems and selectPauseItem.
     */
    private int                   pauseCursor;
    /**
     * Tournament menu cursor into difficultyItems; handleHelpKey only lets it rest on rows 0, 3
     * and 5.
     */
    private int                   listCursor;
    /**
     * First infoTexts line drawn on the info screen; handleInfoKey keeps it between 0 and
     * infoTexts.length - 8 so eight lines always exist.
     */
    private int                   infoScroll;
    /**
     * First hint line drawn on the in-race help screen; bounded by helpLineCount - 8 and reset to
     * 0 by startRace and when leaving to the main menu.
     */
    private int                   listScroll;
    /**
     * Practice result menu cursor, 0 to 2; drawRestartMenu shows it as
     * restartMenuItems[subMenuIndex + 4].
     */
    private int                   subMenuIndex;
    private Font                  font;
    private Random                random;
    public int                    sx;
    public int                    sy;
    /**
     * Loading count drawn against loadTotal; paint recomputes it from the loading phase on every
     * frame of screen 0.
     */
    public int                    progress;
    /**
     * Current screen; 0 loading, 1 title, 2 main menu, 7 race, 8 pause, and the higher values are
     * the settings, help, result and tournament or multiplayer screens dispatched in keyPressed
     * and paint.
     */
    public int                    screenState;
    private Display               display;
    /**
     * Set by painting screen 6; run() then saves, stops the music and quits instead of queuing
     * another frame.
     */
    private boolean               exitRequested;
    /**
     * Loading phase 0 to 2 set by startGame; paint adds more counters into progress as the phase
     * rises, so the bar keeps growing across image, table and sprite loading.
     */
    private int                   phase;
    /**
     * Becomes true only at the end of startGame, after sprites, sound players and the menu have
     * been set up.
     */
    public boolean                started;
    private AXRMain               midlet;
    private Thread                gameThread;
    /**
     * Frames since the last resetRace, excluding paused frames; it drives blinking text
     * ((frameTick & 0xF) < 7 shows text 7 of every 16 frames), the background animation and sprite
     * previews.
     */
    public int                    frameTick;
    /**
     * frameTick at the moment pauseGame ran; run() uses it to keep frameTick from counting the
     * paused frames.
     */
    private int                   pauseStart;
    /**
     * Frame count offset subtracted in run() so frameTick restarts from zero after resetRace and
     * does not jump over a pause.
     */
    private int                   prevTick;
    /**
     * Keeps the last nonzero fps when resetRace clears the counters.
     */
    public int                    bestFps;
    /**
     * Cleared by resetRace; gapFrames also receives the elapsed time when the game is paused.
     */
    private int                   pauseFrames;
    private int                   gapFrames;
    /**
     * Number of run() iterations outside the pause screens since resetRace; it is the divisor when
     * fps is computed.
     */
    private int                   hdRenderedFrames;
    /**
     * Ratio of elapsed frames to loop iterations with 16 fractional bits, for example frameTick 30
     * over 20 iterations gives 1.5 * 65536 = 98304; drawRaceScene multiplies the scroll step by it
     * so speed follows real time.
     */
    public int                    fps;
    /**
     * Denominator of the loading bar, set to 53 by startGame before loading begins.
     */
    public int                    loadTotal;
    /**
     * Left and top of the 176 by 208 play area, centred on the real screen; every drawing routine
     * offsets from these.
     */
    public int                    x;
    public int                    y;
    /**
     * Background animation frame 0 to 15; drawBackground reads a block of 270 tile bytes at
     * currentTileFrame * 270, one byte for each of the 15 by 18 tiles.
     */
    private int                   currentTileFrame;
    /**
     * Current size of the animated panel, shared by every screen; drawAnimatedPanel grows or
     * shrinks it by 8 pixels per frame and resetMenu sets it back to zero.
     */
    private int                   menuW;
    private int                   menuH;
    /**
     * Set when the panel animation reaches its size; from then on drawAnimatedPanel draws the
     * title and hint bars, and only resetMenu clears it.
     */
    private boolean               panelOpen;
    /**
     * Starts at x - 64 in resetMenu; the title screen adds 4 per frame and shows the blinking
     * prompt only once it is no longer negative.
     */
    private int                   titleOffset;
    /**
     * Item order fixes the meaning of menuIndex; row 3 is left blank and skipped when inputMode is
     * 2.
     */
    private static final String[] mainMenuItems        = 
                                {
                                    "PRACTICE",
                                    "TOURNAMENT",
                                    "MULTIPLAYER",
                                    "OPTIONS",
                                    "HELP",
                                    "HIGHSCORES",
                                    "EXIT"
                                };   
    /**
     * Current x of each main menu item; layoutItems places them off screen and scrollItems slides
     * them to the centre, which is how the menu flies in.
     */
    private int[]                 xArray;
    /**
     * Row 1 is hidden and skipped when inputMode is 2, the same rule the main menu applies to its
     * OPTIONS row.
     */
    private static final String[] pauseMenuItems       = 
                                {
                                    "RESUME",
                                    "OPTIONS",
                                    "HELP",
                                    "MAIN MENU"
                                };
    /**
     * Nine sprites built by createAthletes; in a tournament the chosen sprite is swapped into slot
     * 0 so the player is always id 0.
     */
    private AthleteSprite[]       athletes;
    /**
     * Obstacle drawn in the steeplechase when hurdleCount reaches 2, in place of the five hurdle
     * bars.
     */
    private Animation             secondBar;
    /**
     * Time the race clock counts from; drawTimerPanel keeps moving it forward until GO so the
     * clock shows zero before the start.
     */
    private long                  raceClockStart;
    /**
     * 0 for PRACTICE, 1 for TOURNAMENT and 2 for MULTIPLAYER, as set in selectMenuItem;
     * drawFinishLines stores the result differently for each.
     */
    private int                   gameMode;
    /**
     * Info screen text drawn eight lines at a time; with these 38 lines handleInfoKey lets the
     * first shown line reach 30.
     */
    private static String[]       infoTexts            = 
                                {
                                    "110M HURDLES,",
                                    "1000M STEEPLECHASE,", 
                                    "100M AND 400M DASH.", 
                                    "TAKE PART IN THE",
                                    "MOST FAMOUS RUNNING",
                                    "EVENTS, MEET THE BEST",
                                    "ATHLETES OF THE WORLD", 
                                    "AND BECOME CHAMPION!",
                                    "CHOOSE <PRACTICE> TO",
                                    "IMPROVE YOUR SKILLS",
                                    "IN EACH DISCIPLINE.", 
                                    "CHOOSE <MULTIPLAYER>", 
                                    "TO FACE YOUR FRIENDS", 
                                    "IN A FUNNY TURN BASED", 
                                    "TETRATHLON COMPETITION.",
                                    "CHOOSE <TOURNAMENT> TO", 
                                    "COMPETE WITH 9 VIRTUAL", 
                                    "ATHLETES. EXCELLENT", 
                                    "RESULTS IN ALL 4", 
                                    "DISCIPLINES ARE",
                                    "ESSENTIAL TO BECOME", 
                                    "CHAMPION IN THIS",
                                    "EXCITING TETRATHLON",
                                    "TOURNAMENT.",
                                    "",
                                    "PRESS KEY 0 DURING",
                                    "GAMEPLAY TO ENTER",
                                    "THE PAUSEMENU AND", 
                                    "SELECT <HELP> TO", 
                                    "GET DETAILED",
                                    "INFORMATION ON", 
                                    "RUNNING RULES FOR",
                                    "EACH SINGLE DISCIPLINE.",
                                    "",
                                    "ATHLETE XXL",
                                    "COPYRIGHT BY KOVARI",
                                    "",
                                    "WWW.KOVARI.EXAMPLE"
                                };  
    /**
     * Help text for the two flat races (menuCursor 0 or 1), 19 lines, so the help screen can
     * scroll its first shown line up to 11.
     */
    private String[]              practiceHints        = 
                                {
                                    "PRESS KEY " + upKeyName + " TO", 
                                    "START THE RACE.",
                                    "AFTER THE SIGN", 
                                    "<GO> IS DISPLAYED",
                                    "START PRESSING KEYS", 
                                    leftKeyName + " AND " + rightKeyName + " ALTERNATELY", 
                                    "TO ACCELERATE", 
                                    "THE ATHLETE.", 
                                    "THE RIGHT TIMING",
                                    "AT THE START IS", 
                                    "ESSENTIAL. CONTINUE", 
                                    "PRESSING THE KEYS", 
                                    leftKeyName + " AND " + rightKeyName + " IN A FAST", 
                                    "BUT PERFECT RHYTHM",
                                    "TO KEEP THE SPEED", 
                                    "UP. CONTROL YOUR", 
                                    "SPEED BY LOOKING", 
                                    "AT THE POWER-BAR", 
                                    "ON TOP OF THE SCREEN"
                                    };
    /**
     * Help text for the two obstacle races (menuCursor 2 or 3), 22 lines, adding the jump rule;
     * the first shown line can reach 14.
     */
    private String[]              tournamentHints      = 
                                {
                                    "PRESS KEY " + upKeyName + " TO",
                                    "START THE RACE.",
                                    "AFTER THE SIGN", 
                                    "<GO> IS DISPLAYED",
                                    "START PRESSING KEYS", 
                                    leftKeyName + " AND " + rightKeyName + " ALTERNATELY",
                                    "TO ACCELERATE", 
                                    "THE ATHLETE.", 
                                    "THE RIGHT TIMING",
                                    "AT THE START IS", 
                                    "ESSENTIAL. CONTINUE", 
                                    "PRESSING THE KEYS", 
                                    leftKeyName + " AND " + rightKeyName + " IN A FAST",
                                    "BUT PERFECT RHYTHM", 
                                    "TO KEEP THE SPEED ", 
                                    "UP. PRESS KEY " + upKeyName + " TO", 
                                    "JUMP OVER OBSTACLES.",
                                    "DO NOT RUN INTO", 
                                    "ANY OBSTACLES -", 
                                    "COLLISIONS WILL", 
                                    "SLOW YOUR ATHLETE", 
                                    "DOWN."
                                };  
    /**
     * Five obstacle animations, one per lane row, built the first time createHurdles runs and
     * repositioned on later races.
     */
    private Animation[]           hurdleBars;
    /**
     * Invisible collision box placed at the player's lane; an intersection between it and that
     * lane's hurdle counts as hitting the hurdle.
     */
    public Animation              finishBar;
    /**
     * Index into athletes of the sprite the player controls during a race.
     */
    private int                   currentAthlete;
    /**
     * Created only when inputMode is 0; soundStart and soundStop call it only in that mode.
     */
    private SoundPlayer           soundMusic;
    /**
     * Played through soundStart(1) when the finish is crossed; created for input modes 0, 1 and 3.
     */
    private SoundPlayer           soundB;
    /**
     * Played through soundStart(2) when GO appears; created for input modes 0, 1 and 3.
     */
    private SoundPlayer           soundA;
    /**
     * While true on setup row 2, left and right move the edited letter instead of the cursor rows
     * being changeable.
     */
    private boolean               playerEditing;
    /**
     * Counts group runs shown for the current tournament race; the second confirmation records
     * both groups and moves to the rankings.
     */
    private int                   trackCount; 
    /**
     * 1 means a left press is the next valid stroke, 2 means a right press; any other key in the
     * wrong phase is ignored.
     */
    private int                   pressPhase;
    /**
     * Incremented on every accepted stroke and reset to 1 by resetRaceTimers.
     */
    private int                   pressCount;
    /**
     * Running sum of the left-to-right stroke intervals in milliseconds.
     */
    private long                  pressTimeTotal;
    /**
     * Milliseconds between the last left press and the right press that followed; updateSpeed
     * turns short intervals into a larger drop in drag.
     */
    private long                  lastPressInterval;
    /**
     * Time of the last timer reset or left press; updateSpeed raises drag by the time passed since
     * it whenever no stroke arrives.
     */
    private long                  startTime;
    /**
     * Time when fire started the countdown; goElapsed is measured from it.
     */
    private int                   goTime;
    /**
     * Milliseconds since the countdown began; a stroke after 1500 is a valid start, GO is shown
     * between 1500 and 2000, and after a false start the race restarts past 3000.
     */
    private int                   goElapsed;
    /**
     * Set on a false start; drawRaceScene then shows the false start image and restarts the race.
     */
    private boolean               startMarkSet;
    /**
     * Starts true and is not changed in this class; if false, the race would hold drag at 0
     * instead of calling updateSpeed.
     */
    private boolean               tutorialOn    = true;  
    /**
     * Set once fire is pressed on the start line; it hides the practice start hints.
     */
    private boolean               showHints; 
    /**
     * Cleared when the title screen is left; drawMainMenu closes the panel and slides items out
     * when it is true.
     */
    private boolean               menuOpen;
    /**
     * Rows 0 and 1 are rebuilt every frame by drawSettings from the music and sound flags; row 2
     * is BACK.
     */
    private static String[]       settingsItems        = 
                                {"", "", "BACK"};
    /**
     * Settings cursor 0 to 2; in input modes 1 and 3 row 0 is hidden, so it stays on 1 or 2.
     */
    private int                   settingsRow;
    private static String[]       yesNoItems           = 
                                {"YES", "NO"};
    /**
     * Confirmation text of screen 23; the last line tells which keys answer no and yes, matching
     * handleStartKey.
     */
    private String[]              pauseItems           = 
                                {
                                    "BACK TO", "MAIN MENU?",
                                    leftKeyName + "-NO   " + rightKeyName + "-YES"
                                };   
    private static String[]       highscoreLines       = 
                                {"CONGRATULATIONS", "", "YOU HAVE TAKEN", ""};
    /**
     * Indexed by podiumPlace, which buildGroupRank sets to 0, 1 or 2 only when the player is in
     * the top three.
     */
    private static final String[] placeNames           = 
                                {
                                "FIRST", 
                                "SECOND",
                                "THIRD"
                               };    
    /**
     * Selected race, 0 to 3, with 4 as BACK on the practice screen; during a race it also chooses
     * the distances, hurdles and help text, so every mode copies its race index into it before
     * startRace.
     */
    private int                   menuCursor;
    /**
     * Entry 4 is the BACK item of the practice selector; summaryRows copies entries 0 to 3 when
     * the class loads.
     */
    private static final String[] raceNames            = 
                                {
                                    "100 METRES DASH",
                                    "400 METRES DASH", 
                                    "110 HURDLES", 
                                    "STEEPLECHASE",
                                    "BACK"
                                };  
    /**
     * Multiplayer setup text; entry 0 names the player being set and entry 2 holds that player's
     * name.
     */
    private static String[]       nameLines            = 
                                {"", "CHOOSE NAME:", ""};
    /**
     * Multiplayer setup cursor from 0 to playerCount, where the value playerCount stands for the
     * START item.
     */
    private int                   playerCursor;
    /**
     * Sprite index for each multiplayer player, 0 to 8; assignLanePlayers picks the first values.
     */
    private int[]                 lanePlayers;
    /**
     * Six names of exactly eight characters; saveData and loadSaveData copy them to and from
     * record 4 as 48 bytes.
     */
    private char[][]              playerNames          = 
                               {
                                  {'P','L','A','Y','E','R',' ','A'},
                                  {'P','L','A','Y','E','R',' ','B'}, 
                                  {'P','L','A','Y','E','R',' ','C'}, 
                                  {'P','L','A','Y','E','R',' ','D'}, 
                                  {'P','L','A','Y','E','R',' ','E'}, 
                                  {'P','L','A','Y','E','R',' ','F'}
                               };                   
    /**
     * Multiplayer setup row: 0 chooses the player, 1 the sprite, 2 the name.
     */
    private int                   setupRow;
    /**
     * Letter being edited in a multiplayer name, wrapping between 0 and 7.
     */
    private int                   editCharIndex;
    /**
     * Animation position handed to the preview sprite, five times frameTick.
     */
    private int                   previewFrame;
    /**
     * Name entry text for the tournament; entry 1 holds the edited name.
     */
    private static String[]       nameEditLines        = 
                                  {"CHOOSE NAME:", ""};
    /**
     * Tournament setup row: 0 chooses the sprite, 1 edits the name.
     */
    private int                   nameRow;
    /**
     * Letter being edited in the tournament name, wrapping between 0 and 7.
     */
    private int                   nameCharIndex;
    /**
     * While true, up and down are ignored so left and right can move between letters.
     */
    private boolean               nameEditing;
    /**
     * Tournament player name of eight characters; copied into athleteNames[0] when the tournament
     * starts, used as best time holder and saved in record 5.
     */
    private char[]                editedName= 
                                {'P','L','A','Y','E','R',' ','A'};
    /**
     * Rows 0 and 2 are rewritten with the race name and time; rows 4 to 6 are the choices picked
     * by subMenuIndex.
     */
    private static String[]       restartMenuItems     = 
                                {"", "", "", "", "TRY AGAIN", "PRACTICE MENU", "MAIN MENU"};  
    /**
     * Lines of the next-player screen; rows 0, 1 and 3 are rewritten with the player number, name
     * and race.
     */
    private static String[]       raceResultLines      = 
                                {"", "", "", "", "", "GET READY!"};
    /**
     * Multiplayer player whose run is next; drawFinishLines advances it after each run and wraps
     * it to 0 after the last player.
     */
    private int                   resultPlayer;
    /**
     * Multiplayer race being played, 0 to 3; handleGroupKey advances it after everyone has run.
     */
    private int                   resultRace;   
    /**
     * Row 0 holds the race name and rows 3 onward one line per player, so the array fits up to six
     * players.
     */
    private static String[]       resultLines          = 
                                {"", "RESULTS:", "", "", "", "", "", "", ""};
    private static String[]       summaryLines         = 
                                 {"SUMMARY SCORE:", ""};
    /**
     * One table per race: column 0 is the race name, column 1 blank, columns 2 to 7 the placing
     * line of each of up to six players.
     */
    private static String[][]     summaryRows          = 
                                {{raceNames[0], "", "", "", "", "", "", ""},
                                 {raceNames[1], "", "", "", "", "", "", ""},
                                 {raceNames[2], "", "", "", "", "", "", ""},
                                 {raceNames[3], "", "", "", "", "", "", ""}
                                };
    /**
     * Race shown on the summary screen, cycled 0 to 3 with left and right.
     */
    private int                   summaryIndex;
    /**
     * For each race and player, that player's finishing position counted from 0, filled by
     * buildRankedPlacings.
     */
    private int[][]               placings;
    /**
     * Rows of {player, sum of positions over four races}, sorted so the lowest sum, the best
     * overall, comes first.
     */
    private int[][]               totalRanks;
    private static String[]       finalResultLines     = 
                                {"FINAL RESULTS:", ""};
    /**
     * Rows 0 START, 3 the difficulty name written by drawDifficultyMenu, and 5 BACK; the cursor
     * only stops on those rows.
     */
    private static String[]       difficultyItems      = 
                                {"START", "", "DIFFICULTY", "", "", "BACK"};
    private static final String[] difficultyNames      = 
                                {"EASY", "NORMAL", "HARD"};
    /**
     * Group that runs first in a tournament race; handleNameKey sets it to false, so group A is
     * raced first.
     */
    private boolean               startGroupB;
    /**
     * 0 to 2; selects the row of difficultyTable and the offset into athleteParams.
     */
    private int                   difficulty;
    /**
     * Row 3 is rewritten with the player count between arrows; the cursor stops on rows 0, 3 and
     * 5.
     */
    private static String[]       playerCountItems     = 
                                {"START", "", "PLAYERS:", "", "", "BACK"};
    /**
     * Multiplayer player count, kept between 2 and 6 by handleModeKey.
     */
    private int                   playerCount;
    /**
     * Multiplayer menu cursor over rows 0, 3 and 5 of playerCountItems.
     */
    private int                   optionsCursor;
    private String[]              modeTitles           = 
                                {"MULTIPLAYER","TOURNAMENT"};
    /**
     * Ten names of eight characters, indexed by tournament athlete id 0 to 9; entry 0 is replaced
     * by the player's own name, and the fixed width keeps the times in the result lines aligned.
     */
    private static String[]       athleteNames         = 
                                 {
                                  "LODASUKO", 
                                  "S.PEEDY ", 
                                  "E.MOTION", 
                                  "W.ALKER ", 
                                  "M.NISCUS", 
                                  "E.C.GO  ", 
                                  "S.LEEPY ", 
                                  "N.OSHOES", 
                                  "H.URDLES", 
                                  "J.UMPING"
                                 };
    /**
     * Ids of the five athletes in each tournament group; groupTrackA[0] is always 0, the player.
     * Only nine sprites exist, so wherever id 9 needs a sprite the code borrows the sprite of the
     * other group's last lane.
     */
    private int[]                 groupTrackA;
    private int[]                 groupTrackB;
    /**
     * Times of group A per race and lane; groupTimes holds group B in the same layout.
     */
    private int[][]               groupScores;
    private int[][]               groupTimes;
    /**
     * false while group A is shown or raced, true for group B; race input is ignored while it is
     * true.
     */
    private boolean               group;
    /**
     * Tournament race 0 to 3, advanced on the rankings screen.
     */
    private int                   raceIndex;
    private static String[]       groupLines           = 
                                {"", "", ""};
    private static String[]       groupTimeLines       = 
                                {"", "", ""};
    /**
     * Player's place 0 to 2 after the tournament, or the out-of-range marker that
     * handleInfoConfirmKey tests for.
     */
    private int                   podiumPlace;
    /**
     * For each race, ten rows of {athlete id, time, group} sorted by time; group is 0 for A and 1
     * for B.
     */
    private int[][][]             raceTable;
    /**
     * Ten rows of {athlete id, points, group} sorted by points, where points are summed positions
     * and lower is better.
     */
    private int[][]               standings;
    /**
     * One row per difficulty holding a minimum and maximum for each race at columns 2 * race and 2
     * * race + 1; both group builders use them, scaled to whole seconds, to make up missing times.
     */
    private static final int[][]  difficultyTable      = 
                                {{  4,  6,  8, 12,  6,  8, 10, 14},
                                 {  2,  4,  4,  8,  4,  6,  8, 10},
                                 {  1,  2,  1,  4,  1,  4,  4,  6}
                                };
    /**
     * Race shown on the high score screen, cycled 0 to 3.
     */
    private int                   highscoreIndex;
    private static String[]       highscoreValues      = 
                                {"", ""};
    /**
     * Line count of the help text last drawn; drawTutorialText sets it, so the help screen must
     * have been painted once before handleOptionsKey uses it as a scroll bound.
     */
    private int                   helpLineCount;
    /**
     * Whole scroll distance of the race; stripAccum holds it with 16 fractional bits so fractional
     * speed is not lost between frames.
     */
    private int                   stripOffset;
    private int                   stripAccum;
    /**
     * Offsets inside the play area of the five lane positions for sprites; solo races use lane 2,
     * and the y values step by 17 like the lane lines.
     */
    private int[]                 hurdleX              = 
                                {49, 49, 49, 49, 49};
    private int[]                 hurdleY              = 
                                {81, 98, 115, 132, 149};
    /**
     * true once the player has made a valid start; until then strokes only test for a false start.
     */
    private boolean               gameStarted;
    /**
     * true from startRace until GO is shown; while set, the race clock stays at zero and goElapsed
     * is updated.
     */
    private boolean               waitingForGo;
    /**
     * x of the centre of the hurdle collision window, set to 49 by startRace to match hurdleX.
     */
    private int                   hurdleBaseX;
    /**
     * Distance value at which the finish first became visible; 0 means it has not been reached,
     * and drawFinishLines measures from it.
     */
    private int                   finishDistance;
    /**
     * Keeps the GO sound and the sprites' time marks to a single time per race.
     */
    private boolean               goSoundPlayed;
    /**
     * Makes the finish sound play exactly once on the frame after the finish is crossed.
     */
    private boolean               finishSoundPending;
    /**
     * Two sets of three lines: entries 0 to 2 for flat races and 3 to 5 for obstacle races, chosen
     * in drawStartHints.
     */
    private String[]              startHints           = 
                                {
                                 "PRESS "    + upKeyName + " TO START.", 
                                 "THEN PRESS " + leftKeyName + ", " + rightKeyName,
                                 "ALTERNATELY TO RUN.", 
                                 "PRESS "    + upKeyName + " TO START.", 
                                 "PRESS "    + leftKeyName + ", " + rightKeyName + " ALTERNATELY", 
                                 "TO RUN, "  + upKeyName + " TO JUMP."
                                };
    private boolean               raceFlag;
    /**
     * true once the race distance passes the race's finish threshold; it makes drawRaceScene draw
     * the finish area.
     */
    private boolean               finishVisible;
    /**
     * Latch that lets one obstacle slow the athlete only once, cleared when the obstacle leaves
     * the collision window or the screen.
     */
    private boolean               hurdleHitPrev;
    /**
     * Steeplechase obstacle cycle: 0 and 1 show hurdle bars, 2 shows secondBar, then it wraps to
     * 0.
     */
    private int                   hurdleCount;
    /**
     * Lets hurdleCount advance only once per obstacle as it leaves the left side of the screen.
     */
    private boolean               obstacleArmed;
    /**
     * Clock value frozen when the finish is crossed; it is the time stored in results and best
     * times.
     */
    private int                   finalTime;
    /**
     * true after the finish is crossed; strokes are then ignored and the clock shows finalTime.
     */
    private boolean               finished;
    /**
     * Multiplayer times in milliseconds, indexed by race 0 to 3 and player 0 to 5.
     */
    private int[][]               playerTimes;
    /**
     * Phase seen by updateSpeed on the previous frame; a difference means a stroke arrived since
     * then.
     */
    private int                   lastPressPhase;
    /**
     * Slowdown from 0 to 64, where 64 is the slowest; the scroll step per frame is 18 - drag / 4,
     * so 64 gives 2 and 0 gives 18.
     */
    private int                   drag;
    /**
     * Clock value written on every drawTimerPanel call; drawFinishLines copies it into finalTime.
     */
    private int                   elapsedTime;
    /**
     * Set when the main menu items finish sliding in; handleMainKey ignores keys until then.
     */
    private boolean               menuClosed;
    /**
     * Holder of the best time for each race; saveData writes the first eight characters of each,
     * so every entry must be at least eight characters long.
     */
    private String[]              bestHolders          = 
                            {" KOVARI ", " KOVARI ", " KOVARI ", " KOVARI "};
    /**
     * Best time in milliseconds for each race; saved as four big-endian bytes each, and for
     * example 14297 formats as 00:14:29.
     */
    private int[]                 bestTimes            = 
                            {14297, 39262, 17042, 129265};
    private char[]                nameBuffer;
    /**
     * Twelve rows indexed by race * 3 + difficulty; each holds five minimum and maximum pairs, and
     * startRace draws one value from each pair for setAiParams, multiplying the second and third
     * by 100.
     */
    private int[][]               athleteParams       = 
                            {
                            {8, 10, 8, 10, 70, 100, 10, 14,  8, 12},
                            {5, 8, 4, 8, 50, 80, 6, 8, 5, 10}, 
                            {1, 3, 1, 3, 40, 60, 2, 4, 2, 5},
                            {8, 10, 8, 10, 70, 100, 10, 14, 8, 12}, 
                            {5, 8, 4, 8, 50, 80, 6, 8, 5, 10}, 
                            {1, 3, 1, 3, 40, 60, 2, 4, 2, 5},
                            {8, 10, 8, 10, 90, 130, 12, 16, 15, 20}, 
                            {5, 8, 4, 8, 80, 100, 8, 12, 10, 15}, 
                            {1, 5, 1, 5, 60, 90, 2, 8, 5, 10},
                            {8, 10, 10, 12, 90, 130, 12, 16, 16, 20}, 
                            {5, 8, 8, 10, 80, 100, 10, 12, 12, 16}, 
                            {1, 5, 4, 8, 80, 110, 8, 10, 8, 12}
                            };
    /**
     * Nine rows, one given to each sprite by createAthletes without repeats and handed to the
     * AthleteSprite constructor.
     */
    private static final int[][]  laneStats       = 
                            {
                               {3, 2, 3, 0}, 
                               {2, 0, 0, 1}, 
                               {4, 3, 3, 4}, 
                               {1, 1, 1, 0}, 
                               {0, 4, 2, 1},
                               {2, 2, 2, 0}, 
                               {3, 3, 1, 2}, 
                               {0, 2, 0, 0}, 
                               {3, 1, 2, 0}
                            };
    /**
     * Number of sprites built so far; paint adds it to the loading progress during phase 2.
     */
    private int                   athleteIndex;

    /**
     * Builds only what the loading screen needs; images 1 to 35, tables, sprites and sound are
     * loaded later by startGame.
     */
    public RaceCanvas(AXRMain midlet) {
        this.midlet = midlet;
        this.display = midlet.display;

        this.exitRequested = false;

        // Centres the fixed 176 by 208 area; on a 240 by 320 screen x is (240 - 176) >> 1 = 32 and
        // y is (320 - 208) >> 1 = 56.
        this.x = (this.getWidth() - 176) >> 1;
        this.y = (this.getHeight() - 208) >> 1;

        this.sx = 0;
        this.sy = 0;

        // Defaults for the shared flags; loadSaveData replaces them from record 3 when it can be
        // read.
        GameBaseCanvas.paused = true;
        GameBaseCanvas.sfxEnabled = true;
        GameBaseCanvas.musicEnabled = true;
        GameBaseCanvas.running = true;

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        frameTick = 0;
        hdRenderedFrames = 0;
        currentTileFrame = 0;

        this.initData();
        this.allocateBuffers();

        // Image 0 is the picture drawLoadingBar shows under the bar, so it has to exist before
        // startGame begins loading the rest.
        this.loadImage(0, false);

        this.screenState = 0;

        this.started = false;

        random = new Random(System.currentTimeMillis());

        // One x position per main menu item, filled by layoutItems when resetMenu runs.
        xArray = new int[mainMenuItems.length];
        // Reads best times and names; if anything fails while reading, saveData writes the current
        // defaults.
        loadSaveData();
         
        // Empty slots; createHurdles fills them the first time an obstacle race starts and reuses
        // them later.
        hurdleBars = new Animation[5];
        playerCount = 2;
    }

    /**
     * Replaces the game screen with a form describing the exception; code tells which caller
     * failed: 0 run, 1 paint, 2 keyPressed, 3 startGame, and the memory figures are shifted right
     * by 10 to show kilobytes.
     */
    private void showError(Exception ex, int code) {
        String lineSeparator = "\n";

        String error = System.getProperty("microedition.platform");
        long freeMemory = Runtime.getRuntime().freeMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long sizeFreeMemory = freeMemory >> 10;
        long sizeTotalMemory = totalMemory >> 10;

        System.out.println("***** Stack Trace *****");
        ex.printStackTrace();
        System.out.println("***********************");

        Form errorForm = new Form("Error!");
        Display errorDisplay = Display.getDisplay(midlet);

        errorForm.append("Exeption:" + lineSeparator);
        errorForm.append("\"" + ex.toString() + "\"" + lineSeparator);
        
        errorForm.append("Thrown from:" + lineSeparator);
        errorForm.append("\"" + ex.getClass() + "\"" + lineSeparator);
        errorForm.append("Reason:" + lineSeparator);
        errorForm.append("\"" + ex.getMessage() + "\"" + lineSeparator);

        errorForm.append("MIDlet Info:" + lineSeparator);
        errorForm.append(midlet.version + lineSeparator);
        errorForm.append("P: " + code + lineSeparator);
        errorForm.append("L: " + this.screenState + lineSeparator);

        errorForm.append("Memory info:" + lineSeparator);
        errorForm.append("A: " + sizeFreeMemory + lineSeparator);
        errorForm.append("T: " + sizeTotalMemory + lineSeparator);
        errorForm.append("V: " + error + lineSeparator);
        errorDisplay.setCurrent(errorForm);
    }

    /**
     * Shown when memory runs out, and when startGame gets an IllegalArgumentException.
     */
    private void showRestartInfo() {
        String lineSeparator = "\n";

        Form errorForm = new Form("Info!");
        Display errorDisplay = Display.getDisplay(midlet);

        errorForm.append("Please restart" + lineSeparator);
        errorForm.append("your device and" + lineSeparator);
        errorForm.append("start application again." + lineSeparator);

        errorDisplay.setCurrent(errorForm);
    }
    
    /**
     * handleKey runs first so the shared key states are current before any screen handler runs;
     * updatePlayerName and updateEditedName read those states later during paint. States 0, 5 and
     * 6 have no case, so keys are ignored there.
     */
    protected void keyPressed(int keyCode) {
        try {
        super.handleKey(keyCode, true);

        switch (this.screenState) {
            case 1:
                // Any key leaves the title screen; clearing menuOpen makes the main menu slide its
                // items in.
                this.screenState = 2;
                this.menuOpen = false;
            break;

            case 2:
                this.handleMainKey(keyCode);
            break;

            case 3:
                this.handleInfoKey(keyCode);
            break;

            case 4:
                this.handleSelectKey(keyCode);
            break;

            case 7:
                this.handleGameKey(keyCode);
            break;

            case 8:
                this.handlePauseKey(keyCode);
            break;

            case 9:
                this.handleSettingsKey(keyCode, false);
            break;

            case 10:
                this.handleOptionsKey(keyCode);
            break;

            case 11:
                this.handleResultKey(keyCode);
            break;

            case 12:
                this.handleModeKey(keyCode);
            break;

            case 13:
                this.handleSetupKey(keyCode);
            break;

            case 14:
                this.handleNextPlayerKey(keyCode);
            break;

            case 15:
                this.handleGroupKey(keyCode);
            break;

            case 16:
                this.handleSummaryKey(keyCode);
            break;

            case 17:
                this.handleResetKey(keyCode);
            break;

            case 18:
                this.handleHelpKey(keyCode);
            break;

            case 19:
                this.handleTrackKey(keyCode);
            break;

            case 20:
                this.handleConfirmKey(keyCode);
            break;

            case 21:
                this.handleTutorialKey(keyCode);
            break;

            case 22:
                this.handleInfoConfirmKey(keyCode);
            break;

            case 23:
                this.handleStartKey(keyCode);
            break;

            case 24:
                this.handleBackKey(keyCode);
            break;

            case 25:
                this.handleNameKey(keyCode);
            break;

            case 26:
                this.handleDifficultyKey(keyCode);
            break;

            case 27:
                this.handleSettingsKey(keyCode, true);
            break;

            default:
            break;
        }
        } catch (OutOfMemoryError error) {
            // Out of memory is reported differently from other failures: the user is only asked to
            // restart.
            showRestartInfo();
        } catch(Exception ex) {
            showError(ex, 2);
        }
    }
    
    protected void keyReleased(int keyCode) {
        // Clears the key's held state, which stops a held key from changing a name letter on every
        // frame.
        super.handleKey(keyCode, false);
    }

    /**
     * Left empty so auto-repeat does not run screen handlers again; held keys still act through
     * the key states read during paint.
     */
    protected void keyRepeated(int keyCode) {}

    private void handleMainKey(int keyCode) {
        // Keys are ignored until the items have finished sliding in and menuClosed is set.
        if(this.menuClosed) {
            if(super.isUp(keyCode)) {
                this.menuIndex--;
                // In inputMode 2 the blank OPTIONS row is skipped; moving up from 4 lands on 3 and
                // is pushed on to 2.
                if(this.menuIndex == 3 && GameBaseCanvas.inputMode == 2) {
                    this.menuIndex = 2;
                }
                if(this.menuIndex < 0) {
                    this.menuIndex = 6;
                }
            } else if(super.isDown(keyCode)) {
                this.menuIndex++;
                if(this.menuIndex == 3 && GameBaseCanvas.inputMode == 2) {
                    this.menuIndex = 4;
                }
                if(this.menuIndex > 6) {
                    this.menuIndex = 0;
                }
            } else if(super.isFire(keyCode)) {
                this.selectMenuItem();
            }  
        }
    }

    private void handleInfoKey(int keyCode) {
        if(super.isUp(keyCode)) {
            if(this.infoScroll > 0) {
                this.infoScroll--;
            }
        } else if(super.isDown(keyCode)) {
            // With eight lines on screen the first line may go no further than infoTexts.length -
            // 8.
            if(this.infoScroll < infoTexts.length - 8) {
                this.infoScroll++;
            }
        } else if(super.isFire(keyCode)) {
            this.screenState = 2;
        }
    }

    /**
     * Scrolls the in-race help text; fire returns to the pause menu, screen 8.
     */
    private void handleOptionsKey(int keyCode) {
        if(super.isUp(keyCode)) {
            if(this.listScroll > 0) {
                this.listScroll--;
            }
        } else if(super.isDown(keyCode)) {
            // helpLineCount is set by drawTutorialText, so this bound is only correct after the
            // help screen has been painted once.
            if(this.listScroll < this.helpLineCount - 8) {
                this.listScroll++;
            }
        } else if(super.isFire(keyCode)) {
            this.screenState = 8;
        }
    }

    /**
     * Wraps the pause cursor 0 to 3 and, in inputMode 2, jumps over row 1 because drawPauseMenu
     * leaves it blank.
     */
    private void handlePauseKey(int keyCode) {
        if(super.isUp(keyCode)) {
            this.pauseCursor--;
            if(this.pauseCursor == 1 && GameBaseCanvas.inputMode == 2) {
                this.pauseCursor = 0;
            }
            if(this.pauseCursor < 0) {
                this.pauseCursor = 3;
            }
        } else if(super.isDown(keyCode)) {
            this.pauseCursor++;
            if(this.pauseCursor == 1 && GameBaseCanvas.inputMode == 2) {
                this.pauseCursor = 2;
            }
            if(this.pauseCursor > 3) {
                this.pauseCursor = 0;
            }
        } else if(super.isFire(keyCode)) {
            this.selectPauseItem();
        }
    }

    /**
     * drawInGameScreen is true for the main menu settings screen 27 and false for settings opened
     * from the pause menu, screen 9.
     */
    private void handleSettingsKey(int keyCode,boolean drawInGameScreen) {
        if(super.isUp(keyCode)) {
            this.settingsRow--;
            // In input modes 1 and 3 there is no music player, so row 0 is hidden: moving up onto
            // it goes to BACK, row 2.
            if(this.settingsRow == 0 && (GameBaseCanvas.inputMode == 1 || GameBaseCanvas.inputMode == 3)) {
                this.settingsRow = 2;
            }
            if(this.settingsRow < 0) {
                this.settingsRow = 2;
            }
        } else if(super.isDown(keyCode)) {
            this.settingsRow++;
            if(this.settingsRow == 0 && (GameBaseCanvas.inputMode == 1 || GameBaseCanvas.inputMode == 3)) {
                this.settingsRow = 1;
            }
            if(this.settingsRow > 2) {
                // Wrapping past BACK returns to the first visible row, which is SOUND when the
                // music row is hidden.
                this.settingsRow = (GameBaseCanvas.inputMode == 1 || GameBaseCanvas.inputMode == 3) ? 1 : 0;
            }
        } else if(super.isFire(keyCode)) {
            this.applySetting(drawInGameScreen);
        }
    }

    /**
     * Practice race selector: left and right cycle 0 to 4 with 4 as BACK.
     */
    private void handleSelectKey(int keyCode) {
        if(super.isLeft(keyCode)) {
            this.menuCursor--;
            if(this.menuCursor < 0) {
                this.menuCursor = 4;
            }
        } else if(super.isRight(keyCode)) {
            this.menuCursor++;
            if(this.menuCursor > 4) {
                this.menuCursor = 0;
            }
        } else if(super.isFire(keyCode)) {
            if(this.menuCursor != 4) {
                // Masking with 0xFF keeps the random value non-negative, so the remainder gives a
                // sprite 0 to 7.
                this.currentAthlete = (random.nextInt() & 0xFF) % 8;
                this.screenState = 7;
                // Timers are reset before startRace because startRace reads startTime through its
                // own resetRaceTimers call and the first frame of the race reads them.
                this.resetRaceTimers();
                this.startRace();
            } else {
                this.screenState = 2;
            }
        }
    }
    
    /**
     * Practice result screen: the cursor wraps over the three choices, and fire acts through
     * selectStartItem.
     */
    private void handleResultKey(int keyCode) {
        if(super.isUp(keyCode)) {
            this.subMenuIndex--;
            if(this.subMenuIndex < 0) {
                this.subMenuIndex = 2;
            }
        } else if(super.isDown(keyCode)) {
            this.subMenuIndex++;
            if(this.subMenuIndex > 2) {
                this.subMenuIndex = 0;
            }
        } else if(super.isFire(keyCode)) {
            this.selectStartItem();
        }
    }
    
    /**
     * Tournament menu: the cursor only stops on rows 0, 3 and 5. Down from 0 goes 1 then 3, from 3
     * goes 4 then 5, from 5 wraps to 0; up from 3 goes 2 then 0, and from 0 wraps to 5.
     */
    private void handleHelpKey(int keyCode) {
        if(super.isUp(keyCode)) {
            this.listCursor--;
            if(this.listCursor == 1 || this.listCursor == 4) {
                this.listCursor--;
            } else if(this.listCursor == 2) {
                this.listCursor -= 2;
            }
            if(this.listCursor < 0) {
                this.listCursor = 5;
            }
        } else if(super.isDown(keyCode)) {
            this.listCursor++;
            if(this.listCursor == 1) {
                this.listCursor += 2;
            } else if(this.listCursor == 2 || this.listCursor == 4) {
                this.listCursor++;
            }
            if(this.listCursor > 5) {
                this.listCursor = 0;
            }
        } else if(super.isFire(keyCode)) {
            this.selectOption();
        }
    }
    
    /**
     * Multiplayer menu with the same rows 0, 3 and 5; down from 0 goes straight to 3, and from 3
     * through 4 to 5.
     */
    private void handleModeKey(int keyCode) {
        if(super.isUp(keyCode)) {
            this.optionsCursor--;
            if(this.optionsCursor == 1 || this.optionsCursor == 4) {
                this.optionsCursor--;
            } else if(this.optionsCursor == 2) {
                this.optionsCursor -= 2;
            }
            if(this.optionsCursor < 0) {
                this.optionsCursor = 5;
            }
        } else if(super.isDown(keyCode)) {
            this.optionsCursor++;
            if(this.optionsCursor == 1 || this.optionsCursor == 2) {
                this.optionsCursor = 3;
            } else if(this.optionsCursor == 4) {
                this.optionsCursor++;
            }
            if(this.optionsCursor > 5) {
                this.optionsCursor = 0;
            }
        } else if(super.isFire(keyCode)) {
            this.selectHelp();
        }

        // Left and right only act on row 3, the player count, which wraps between 2 and 6.
        if(this.optionsCursor == 3) {
            if (super.isLeft(keyCode)) {
                this.playerCount--;
                if (this.playerCount < 2) {
                    this.playerCount = 6;
                }
            } else if (super.isRight(keyCode)) {
                this.playerCount++;
                if (this.playerCount > 6) {
                    this.playerCount = 2;
                }
            }
        }
    }

    /**
     * Multiplayer setup: up and down choose a row unless a name is being edited, and left and
     * right act on the current row.
     */
    private void handleSetupKey(int keyCode) {
        if (!this.playerEditing) {
            if (super.isUp(keyCode)) {
                this.setupRow--;
                if (this.setupRow < 0) {
                    this.setupRow = 2;
                }
            } else if (super.isDown(keyCode)) {
                this.setupRow++;
                if (this.setupRow > 2) {
                    this.setupRow = 0;
                }
            }
        }
        // Fire is checked for START before the row switch, so fire on row 0 with the cursor on
        // START moves to the first player's intro.
        if (super.isFire(keyCode)) {
            this.checkGroupDone();
        }

        switch (this.setupRow) {
            case 0:
                // Row 0 cycles playerCursor through 0 to playerCount, where the top value is
                // START.
                if (super.isLeft(keyCode)) {
                    this.playerCursor--;
                    if (this.playerCursor < 0) {
                        this.playerCursor = this.playerCount;
                    }
                } else if (super.isRight(keyCode)) {
                    this.playerCursor++;
                    if (this.playerCursor > this.playerCount) {
                        this.playerCursor = 0;
                    }
                }
            break;

            case 1:
                // Row 1 cycles the chosen player's sprite index through 0 to 8.
                if (super.isLeft(keyCode)) {
                    this.lanePlayers[this.playerCursor]--;
                    if (this.lanePlayers[this.playerCursor] < 0) {
                        this.lanePlayers[this.playerCursor] = 8;
                    }
                } else if (super.isRight(keyCode)) {
                    this.lanePlayers[this.playerCursor]++;
                    if (this.lanePlayers[this.playerCursor] > 8) {
                        this.lanePlayers[this.playerCursor] = 0;
                    }
                }
            break;

            case 2:
                // Fire on row 2 toggles editing; while editing, left and right pick a letter 0 to
                // 7 and paint changes the letter itself.
                if (super.isFire(keyCode)) {
                    this.playerEditing = !this.playerEditing;
                }

                if (this.playerEditing) {
                    if (super.isRight(keyCode)) {
                        this.editCharIndex++;
                        if (this.editCharIndex > 7) {
                            this.editCharIndex = 0;
                        }
                    } else if (super.isLeft(keyCode)) {
                        this.editCharIndex--;
                        if (this.editCharIndex < 0) {
                            this.editCharIndex = 7;
                        }
                    }
                }
            break;

            default:
            break;
        }
    }

    /**
     * Tournament name and sprite screen; fire on row 0 starts the tournament and the row switch
     * below still runs for the same key.
     */
    private void handleNameKey(int keyCode) {
        if (!this.nameEditing) {
            if (super.isUp(keyCode)) {
                this.nameRow--;
                if (this.nameRow < 0) {
                    this.nameRow = 1;
                }
                
            } else if (super.isDown(keyCode)) {
                this.nameRow++;
                if (this.nameRow > 1) {
                    this.nameRow = 0;
                }
            }
        }

        if (super.isFire(keyCode) && this.nameRow == 0) {
            this.startGroupB = false;
            // Swaps the chosen sprite into slot 0, so the player's sprite always has id 0, the id
            // initGroups puts in groupTrackA[0].
            AthleteSprite tempAthlete = this.athletes[this.currentAthlete];
            this.athletes[this.currentAthlete] = this.athletes[0];
            this.athletes[0] = tempAthlete;
            this.currentAthlete = 0;

            this.trackCount = 0;
            this.group = this.startGroupB;
            // The entered name becomes athlete 0's name in every tournament table.
            athleteNames[0] = String.valueOf(this.editedName);
            
            this.initGroups();

            // Group B is shown with CONTINUE because it is not raced; group A gets the START hint.
            if(this.group) {
                softKeyIds[19] = 1;
            } else {
                softKeyIds[19] = 3;
            }
            this.screenState = 19;    
        }

        switch (this.nameRow) {
            case 0:
                if (super.isLeft(keyCode)) {
                    this.currentAthlete--;
                    if (this.currentAthlete < 0) {
                        this.currentAthlete = 8;
                    }
                } else if (super.isRight(keyCode)) {
                    this.currentAthlete++;
                    if (this.currentAthlete > 8) {
                        this.currentAthlete = 0;
                    }
                }
            break;

            case 1:
                if (super.isFire(keyCode)) {
                    this.nameEditing = !this.nameEditing;
                }

                if (this.nameEditing) {
                    if (super.isRight(keyCode)) {
                        this.nameCharIndex++;
                        if (this.nameCharIndex > 7) {
                            this.nameCharIndex = 0;
                        }
                    } else if (super.isLeft(keyCode)) {
                        this.nameCharIndex--;
                        if (this.nameCharIndex < 0) {
                            this.nameCharIndex = 7;
                        }
                    }
                }
            break;

            default:
            break;
        }
    }

    /**
     * High score screen: left and right cycle the race 0 to 3 and fire returns to the main menu.
     */
    private void handleDifficultyKey(int keyCode) {
        if (super.isLeft(keyCode)) {
            this.highscoreIndex--;
            if (this.highscoreIndex < 0) {
                this.highscoreIndex = 3;
            }
        } else if (super.isRight(keyCode)) {
            this.highscoreIndex++;
            if (this.highscoreIndex > 3) {
                this.highscoreIndex = 0;
            }
        } else if (super.isFire(keyCode)) {
            this.screenState = 2;
        }
    }

    /**
     * Starts the current multiplayer player's run in race resultRace with that player's sprite.
     * The index is in 0 to 8.
     */
    private void handleNextPlayerKey(int keyCode) {
        // menuCursor takes the multiplayer race so distances, hurdles and help text during the run
        // follow that race.
        if (super.isFire(keyCode)) {
            this.menuCursor = this.resultRace;
            this.currentAthlete = this.lanePlayers[this.resultPlayer];
            this.screenState = 7;
            this.resetRaceTimers();
            this.startRace();
        }
    }
    
    /**
     * Group times screen: after group A the first fire shows group B's track list; the second fire
     * records both groups into raceTable and moves to the rankings.
     */
    private void handleConfirmKey(int keyCode) {
        if (super.isFire(keyCode)) {
            this.trackCount++;
            // Example: after group A trackCount becomes 1 and group flips to B; after group B it
            // becomes 2, both groups are sorted together and trackCount returns to 0.
            if (this.trackCount == 2) {
                this.buildGroupRecords();
                this.trackCount = 0;
                this.group = this.startGroupB;
                this.screenState = 21;
                return;
            }
            this.group = !this.group;
            if (this.group) {
                softKeyIds[19] = 1;
            } else {
                softKeyIds[19] = 3;
            }  
            this.screenState = 19;
            }
        }
    
    /**
     * Rankings screen: fire moves to the next tournament race, and after race 3 computes the
     * overall standings.
     */
    private void handleTutorialKey(int keyCode) {
        if (super.isFire(keyCode)) {
            this.raceIndex++;
            if (this.raceIndex > 3) {
                this.buildGroupRank();
                // raceIndex is put back to 3 because the result screens still index per-race
                // arrays with it.
                this.raceIndex = 3;
                this.screenState = 22;
                return;
            } 
            this.menuCursor = this.raceIndex;
            if (this.group) {
                softKeyIds[19] = 1;
            } else {
                softKeyIds[19] = 3;
            }
            this.screenState = 19;
        }
    }

    private void handleInfoConfirmKey(int keyCode) {
        if (super.isFire(keyCode)) {
            // The podium is shown only when buildGroupRank placed the player in the top three;
            // otherwise the game returns to the main menu.
            if (this.podiumPlace != -1162158419) {
                this.screenState = 24;
                return;
            }
            this.resetMenu();
            this.screenState = 2;
        }
    }
    
    private void handleBackKey(int keyCode) {
        if (super.isFire(keyCode)) {
            this.resetMenu();
            this.screenState = 2;
        }
    }
    
    /**
     * Confirm screen 23: right answers yes, restarting the music and returning to the main menu;
     * left answers no and goes back to the pause menu.
     */
    private void handleStartKey(int keyCode) {
        if (super.isRight(keyCode)) {
            this.soundStart(0);
            this.resetMenu();
            this.pauseCursor = 0;
            this.screenState = 2;
        } else if (super.isLeft(keyCode)) {
            this.screenState = 8;
        }
    }

    /**
     * Tournament track list: group A is raced for real, while group B has no race and gets
     * simulated times from buildGroupTies.
     */
    private void handleTrackKey(int keyCode) {
        if (super.isFire(keyCode)) {
            this.menuCursor = this.raceIndex;
            if (this.group) {
                this.buildGroupTies();
                this.screenState = 20;
                return;
            }
            this.resetRaceTimers();
            this.startRace();
            this.screenState = 7;
        }
    }
    
    /**
     * Multiplayer per-race results: fire moves to the next race's first player, or after race 3
     * builds the placings and shows the summary.
     */
    private void handleGroupKey(int keyCode) {
        if (super.isFire(keyCode)) {
            this.resultRace++;
            this.menuCursor = this.resultRace;
            if (this.menuCursor  > 3) {
                this.resultRace = 3;
                this.menuCursor = 3;
                this.screenState = 16;
                this.buildPlacings();
                return;
            }
            this.screenState = 14;
        }
    }
  
    /**
     * Summary screen: left and right cycle the race shown, and fire totals the placings into the
     * final ranking.
     */
    private void handleSummaryKey(int keyCode) {
        if (super.isLeft(keyCode)) {
            this.summaryIndex--;
            if (this.summaryIndex < 0) {
                this.summaryIndex = 3;
            }
        } else if (super.isRight(keyCode)) {
            this.summaryIndex++;
            if (this.summaryIndex > 3) {
                this.summaryIndex = 0;
            }
        } else if (super.isFire(keyCode)) {
            this.buildTotalRanks();
            this.screenState = 17;
        }
    }
    
    /**
     * Final results: clears multiplayer progress and returns to the main menu.
     */
    private void handleResetKey(int keyCode) {
        if (super.isFire(keyCode)) {
            this.menuCursor = 0;
            this.resultRace = 0;
            this.resetMenu();
            this.screenState = 2;
        }
    }
    
    private void checkGroupDone() {
        switch (this.setupRow) {
            case 0:
                // Only row 0 with the cursor on START starts the multiplayer rounds.
                if (this.playerCursor == this.playerCount) {
                    this.screenState = 14;
                }
            break;

            default:
            break;
        }
    }

    /**
     * Sets gameMode together with the first screen of each mode; EXIT goes to screen 6, whose
     * paint requests the shutdown.
     */
    private void selectMenuItem() {
        switch (this.menuIndex) {
            case 0:
                this.screenState = 4;
                this.gameMode = 0;
                this.menuCursor = 0;
            break;

            case 1:
                this.screenState = 18;
                this.gameMode = 1;
                this.listCursor = 0;
            break;

            case 2:
                this.screenState = 12;
                this.gameMode = 2;
                this.optionsCursor = 0;
            break;

            case 3:
                this.screenState = 27;
                // Without a music player the MUSIC row is hidden, so the cursor starts on SOUND.
                if (GameBaseCanvas.inputMode == 1 || GameBaseCanvas.inputMode == 3) {
                    this.settingsRow = 1;
                }
            break;

            case 4:
                this.screenState = 3;
            break;

            case 5:
                this.screenState = 26;
            break;

            case 6:
                this.screenState = 6;
            break;

            default:
            break;
        }
    }

    /**
     * Tournament menu action: START opens name entry, row 3 cycles difficulty 0 to 2, BACK returns
     * to the main menu.
     */
    private void selectOption() {
        switch (this.listCursor) {
            case 0:
                this.screenState = 25;   
            break;
            case 3:
                this.difficulty++;
                if (this.difficulty > 2) {
                    this.difficulty = 0;
                }
                break;
            case 5:
                this.screenState = 2;
            break;
            default:
            break;
        }
    }
            
    /**
     * Multiplayer menu action: START assigns random sprites and clears progress, then opens player
     * setup.
     */
    private void selectHelp() {
        switch (this.optionsCursor) {
            case 0:
                this.playerEditing = false;
                this.assignLanePlayers();
                this.screenState = 13;
                break;
            case 5:
                this.screenState = 2;
            break;
            default:
            break;
        }
    }

    /**
     * Pause menu action: RESUME restarts the frame timer and counters through resetRace, so the
     * fps ratio is computed afresh after the pause.
     */
    private void selectPauseItem() {
        switch (this.pauseCursor) {
            case 0:
                this.resetRace();
                this.screenState = 7;
                break;
            case 1:
                if (GameBaseCanvas.inputMode == 1 || GameBaseCanvas.inputMode == 3) {
                    this.settingsRow = 1;
                }
                this.screenState = 9;
                break;
            case 2:
                this.screenState = 10;
                break;
            case 3:
                // Outside practice, MAIN MENU goes through the confirm screen 23 instead of
                // leaving at once.
                if (this.gameMode != 0) {
                    this.screenState = 23;
                    break;
                }
                this.soundStart(0);
                this.resetMenu();
                this.screenState = 2;
                this.listScroll = 0;
                this.pauseCursor = 0;
                break;
            default:
            break;
        }
    }

    /**
     * From the pause menu the music flag only changes, while from the main menu the music also
     * starts or stops at once; BACK returns to the screen that opened settings.
     */
    private void applySetting(boolean drawInGameScreen) {
        switch (this.settingsRow) {
            case 0:
                GameBaseCanvas.musicEnabled = !GameBaseCanvas.musicEnabled;
                if (drawInGameScreen) {
                    if (GameBaseCanvas.musicEnabled) {
                        this.soundStart(0);
                    } else {
                        this.soundStop(0);
                    }
                }
               break;
            case 1:
                GameBaseCanvas.sfxEnabled = !GameBaseCanvas.sfxEnabled;
            break;
            case 2:
                if (drawInGameScreen) {
                    this.screenState = 2;
                } else {
                    this.screenState = 8;
                }
             break;
            default:
            break;
        }
    }
  
    /**
     * Practice result action: TRY AGAIN restarts the same race, PRACTICE MENU returns to the race
     * selector, the last choice returns to the main menu.
     */
    private void selectStartItem() {
        switch (this.subMenuIndex) {
            case 0:
                this.screenState = 7;
                this.resetRaceTimers();
                this.startRace();
            break;
            case 1:
                // The sprite goes back to state 3 with its effect off, the same setup the menu
                // previews use.
                this.athletes[this.currentAthlete].setState(3);
                this.athletes[this.currentAthlete].effect = false;
                this.screenState = 4;
            break;
            case 2:
                this.resetMenu();
                this.screenState = 2;
            break;
            default:
            break;
        }
    }

    /**
     * pressPhase 1 means a left press is expected next. lastPressInterval 0 makes updateSpeed read
     * the first press as the fastest one.
     */
    private void resetRaceTimers() {
        this.pressPhase = 1;
        this.pressCount = 1;

        this.lastPressInterval = 0L;
        this.pressTimeTotal = 0L;

        // startTime is the baseline for updateSpeed's rise in drag while no stroke arrives.
        this.startTime = GameBaseCanvas.getElapsedTime();
    }

    /**
     * Before a valid start, fire starts the countdown and left or right either starts the run or
     * marks a false start; afterwards left and right must alternate, and in obstacle races fire
     * jumps.
     */
    private void handleRaceKey(int keyCode) {
        if (!this.gameStarted) {
            if (super.isFire(keyCode)) {
                // Only the first fire starts the countdown; goTime is its base and every sprite is
                // triggered together.
                if (this.athletes[this.currentAthlete].getState() == 0) {
                    this.athletes[this.currentAthlete].setState(1);
                    this.goTime = GameBaseCanvas.getElapsedTime();
                    for(int i=0; i < this.athletes.length; i++) {
                        this.athletes[i].trigger();
                    }
                }
                this.showHints = true;
            } else if(super.isLeft(keyCode) || super.isRight(keyCode)) {
                // Strokes before fire has started the countdown are ignored.
                if(this.athletes[this.currentAthlete].getState() == 0) return;
                if(!this.startMarkSet) {
                    // A stroke after 1500 ms, when GO appears, is a valid start; an earlier stroke
                    // is a false start, which drawRaceScene turns into a restart.
                    if(this.goElapsed > 1500) {
                        this.athletes[this.currentAthlete].setState(2);
                        this.gameStarted = true;

                        this.resetRaceTimers();
                        // Outside the tournament the frame counters are cleared at the real start,
                        // so the fps ratio is measured from the first stroke.
                        if(this.gameMode != 1) {
                            this.resetRace();
                        }
                    } else {
                        // false start
                        this.startMarkSet = true;
                        this.athletes[this.currentAthlete].setState(2);
                    }
                }
            }
        } else {
            if(!this.finished) {
                switch (this.pressPhase) {
                    case 1:
                        // A left stroke opens a pair and restarts the interval clock; the right
                        // stroke that follows closes it.
                        if (super.isLeft(keyCode)) {
                            this.pressPhase = 2;
                            this.lastPressInterval = 0L;
                            this.pressCount++;

                            this.startTime = GameBaseCanvas.getElapsedTime();
                        }
                    break;

                    case 2:
                        if (super.isRight(keyCode)) {
                            this.pressPhase = 1;
                            this.lastPressInterval = 0L;
                            this.pressCount++;

                            // The interval from the left to the right press is what updateSpeed
                            // rewards: the shorter it is, the more drag drops.
                            this.lastPressInterval = GameBaseCanvas.getElapsedTime() - this.startTime;
                            this.pressTimeTotal += this.lastPressInterval;
                        }
                    break;

                    default:
                    break;
                }
            }

            // Jumping exists only in the hurdles and steeplechase, and only from running state 3;
            // the collision code treats state 4 as clearing an obstacle.
            boolean isJumpActive = (this.menuCursor == 2) | (this.menuCursor == 3);
            if(isJumpActive && super.isFire(keyCode) && this.athletes[this.currentAthlete].getState() == 3) {
                this.athletes[this.currentAthlete].setState(4);
            }
        }
    }

    private void handleGameKey(int keyCode) {
        // Key 0 pauses at any moment of the race, even for group B, whose other keys are ignored.
        if(super.isKeyZero(keyCode)) {
            this.pauseGame();
            return;
        }
        if(!this.group) {
            this.handleRaceKey(keyCode);
        }
    }
    
    protected void paint(Graphics g) {
        try {
            // The base drawing helpers draw through this stored Graphics, so it must be set before
            // any of them is called in this paint.
            super.graphics = g;
            g.setClip(this.x, this.y, 176, 208);
            g.setColor(0x000000);
            g.setFont(this.font);

            switch (this.screenState) {
                case 0:
                    // Loading progress adds counters as the phase rises: images, then images and
                    // tables, then those plus the sprites built.
                    switch (this.phase) {
                        case 0:
                            this.progress = GameBaseCanvas.loadProgress;
                            break;
                        case 1:
                            this.progress = GameBaseCanvas.loadProgress
                                    + GameBaseCanvas.tablesLoaded;
                            break;
                        case 2:
                            this.progress = GameBaseCanvas.loadProgress
                                    + GameBaseCanvas.tablesLoaded + this.athleteIndex;
                            break;
                        default:
                            break;
                    }

                    drawLoadingBar(g, this.progress, this.loadTotal);
                    break;
                    
                case 1:
                    drawTitle(g);
                break;

                case 2:
                    drawMainMenu(g);
                break;

                case 3:
                    drawInfoText(g);
                break;

                case 4:
                    drawRaceSelect(g);
                break; 
                    
                // Painting screen 6 sets exitRequested, and the next run() call saves and quits.
                case 6:
                    this.clearPause();
                break;

                case 7:
                    this.drawRaceScene(g);
                    break;
                case 8:
                    this.drawPauseMenu(g);
                    break;

                case 9:
                    drawSettings(g, false);
                break;

                case 10:
                    this.drawTutorialText(g);
                break;

                case 11:
                    this.drawRestartMenu(g);
                break;

                case 12:
                    this.drawPlayerCountMenu(g);
                break;

                case 13:
                    this.drawPlayerSelect(g);
                break;
                    
                case 14:
                    this.drawPlayerIntro(g);
                break;

                case 15:
                    this.drawSprint(g);
                break;

                case 16:
                    this.drawSummary(g);
                break;

                case 17:
                    this.drawFinalResults(g);
                break;

                case 18:
                    this.drawDifficultyMenu(g);
                break;

                case 19:
                    drawGroupTracks(g); 
                break;
                    
                case 20:
                    drawGroupTimeResults(g);
                break;
                    
                case 21:
                    drawRankings(g);
                break;

                case 22:
                    drawResultsTable(g);
                break;

                case 23:
                    this.drawConfirmPanel(g);
                break;

                case 24:
                    drawPodium(g);
                break;

                case 25:
                    this.drawNameEntry(g);
                break;

                case 26:
                    this.drawHighscores(g);
                break;

                case 27:
                    drawSettings(g, true);
                break;

                default:
                break;
            }
        } catch (OutOfMemoryError error) {
            showRestartInfo();
        } catch (Exception ex) {
            showError(ex, 1);
        }
    }

    /**
     * Draws the title bar at the top of a panel and the hint bar 98 pixels lower; titles use
     * 8-pixel glyphs and hints 5-pixel glyphs, each centred. For OPTIONS, 7 * 8 = 56 pixels wide,
     * x is (width - 56) >> 1.
     */
    private void drawMenuTitle(Graphics g, int y) {
        int x;

        if (screenTitles[this.screenState] != null) {
            y = y + 1;
            x = (((this.getWidth() - 122) >> 1) + 4);
            g.setColor(0xC6F1FF);
            g.fillRect(x, y, 122, 8);
            x = (this.getWidth() - (screenTitles[this.screenState].length() << 3)) >> 1;

            this.drawText(screenTitles[this.screenState], x, y, 8, 9, 5);
        }

        y += 98;
        // A negative entry means the screen has no hint bar.
        int softKeyId = softKeyIds[this.screenState];
        if(softKeyId != -1) {
            x = (((this.getWidth() - 122) >> 1) + 4);
            g.setColor(0xC6F1FF);
            g.fillRect(x, y, 122, 8);
            int hintWidth = rivalKeyHints[softKeyId].length() * 5;
            x = (this.getWidth() - hintWidth) >> 1;
            this.drawText(rivalKeyHints[softKeyId], x, y, 5, 8, 6);
        }
    }

    /**
     * Draws a 100 by 20 frame with a fill proportional to i1 out of i2, then image 0 at the bottom
     * of the play area.
     */
    private void drawLoadingBar(Graphics g, int i1, int i2) {

        g.setColor(0xFFFFFF);
        g.fillRect(this.x, this.y, 176, 208);

        g.setColor(0x000000);

        int m12 = (this.getWidth() - 100) >> 1;
        int m15 = (this.getHeight() - 20) >> 1;
        int m13 = 93;

        // bar width: 93 * i1 / i2 in fixed point
        int m14 = FixedMath.toInt(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(m13), FixedMath.toFixed(i2)), FixedMath.toFixed(i1)));

        g.drawRect(m12, m15, 100, 20);
        g.setColor(0x404040);
        g.drawRect(m12 + 2, m15 + 2, 96, 16);
        g.setColor(0x808080);
        g.fillRect(m12 + 4, m15 + 4, m14, 13);

        m15 = this.y + 208 - this.getImageHeight(0);
        this.drawImage(0, this.x + 4, m15 - 4);
    }

    /**
     * Title screen: the prompt waits until titleOffset has climbed from negative to zero, then
     * blinks on 7 of every 16 frames.
     */
    private void drawTitle(Graphics g) {
        int textWidth, textY;
        String message = "PRESS ANY BUTTON";
        this.drawBackground(g);

        this.drawImage(3, this.x + 10, this.y + 70);
        this.drawImage(2, this.x, this.y + 114);

        if (this.titleOffset < 0) {
            this.titleOffset += 4;
        } else {
            textWidth = (this.getWidth() - (message.length() << 3)) >> 1;
            textY = this.y + 180;

            if ((this.frameTick & 0xF) < 7) {
                this.drawText(message, textWidth, textY, 8, 9, 5);
            }
        }
    }

    private void drawHeader() {
        this.drawImage(3, this.x + 10, this.y + 7);
        this.drawImage(2, this.x, this.y + 51);
    }

    /**
     * Main menu: draws the panel, the selection frame and the items at their current slide
     * positions, then moves the items one step.
     */
    private void drawMainMenu(Graphics g) {
        int menuWidth, menuHeight, menuX, menuY, menuIndexTemp;

        this.drawBackground(g);
        this.drawHeader();

        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;

        if (this.menuOpen) {
            this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, false);
        } else {
            this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        }

        menuY += 8;

        if(this.menuClosed) {
            int stringWidth = mainMenuItems[this.menuIndex].length() << 3;
            menuX = (this.getWidth() - stringWidth) >> 1;

            g.setColor(0x000000);
            // Each item is 12 pixels below the previous one, and the frame sits 2 pixels above the
            // text line of menuIndex.
            g.drawRect(menuX - 1, menuY + (this.menuIndex * 12) - 2, stringWidth + 3, 11);
        }
        for (menuIndexTemp = 0; menuIndexTemp < mainMenuItems.length; menuIndexTemp++) {
            // The blank OPTIONS row still takes its 12 pixels, so row positions keep matching
            // menuIndex * 12.
            if(menuIndexTemp == 3 && GameBaseCanvas.inputMode == 2) {
                menuY += 12;
            } else {
                menuX = this.xArray[menuIndexTemp];
                this.drawText(mainMenuItems[menuIndexTemp], menuX, menuY, 8, 9, 5);
                menuY += 12;
            }    
        }

        this.saveClip();
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;

        if (this.menuOpen) {
            this.scrollItems(mainMenuItems, this.xArray, false);

            // Once items are sliding out and the panel has finished its animation, the screen
            // switches to the race with fresh timers.
            if (this.panelOpen) {
                this.screenState = 7;
                this.resetRaceTimers();
                return;
            }
        } else {
            this.scrollItems(mainMenuItems, this.xArray, true);
        }
        this.restoreClip();
    }

    /**
     * Pause menu drawn over the frozen race scene, using the same row layout as the main menu.
     */
    private void drawPauseMenu(Graphics g) {
        int menuWidth, menuHeight, menuX, menuY;
        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1);
        
        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        menuY += 24;

        int stringWidth = pauseMenuItems[this.pauseCursor].length() << 3;
        int lineY = this.pauseCursor * 12;
        
        menuX = (this.getWidth() - stringWidth) >> 1;
        g.setColor(0x000000);
        g.drawRect(menuX - 1, menuY + lineY - 2, stringWidth + 3, 11);


        for (int i = 0; i < pauseMenuItems.length; i++) {
            if(i == 1 && GameBaseCanvas.inputMode == 2) {
                menuY += 12;
            } else {
                menuX = (this.getWidth() - (pauseMenuItems[i].length() << 3)) >> 1;
                this.drawText(pauseMenuItems[i], menuX, menuY, 8, 9, 5);
                menuY += 12;
            }
           
        }

        GameBaseCanvas.syncTimer();
    }

    /**
     * Settings panel; the main menu version also draws the background and logo header, the pause
     * version draws over the race.
     */
    private void drawSettings(Graphics g, boolean drawInGameScreen) {
        int menuWidth, menuHeight, menuX, menuY, stringWidth;

        if (drawInGameScreen) {
            this.drawBackground(g);
            this.drawHeader();

            menuY = ((this.getHeight() - 100) >> 1) + 36;
        }  else {
            menuY = ((this.getHeight() - 100) >> 1);
        }

        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        menuY += 24;

        stringWidth = settingsItems[this.settingsRow].length() << 3;
        menuX = (this.getWidth() - stringWidth) >> 1;
        g.setColor(0x000000);
        g.drawRect(menuX - 1, (menuY + (this.settingsRow * 12)) - 2,stringWidth + 3, 11);

        // Labels are rebuilt from the flags each frame, so a toggle shows on the next paint
        // without other bookkeeping.
        settingsItems[0] = "MUSIC " + (GameBaseCanvas.musicEnabled ? yesNoItems[0] : yesNoItems[1]);
        settingsItems[1] = "SOUND " + (GameBaseCanvas.sfxEnabled ? yesNoItems[0] : yesNoItems[1]);
        
        for(int i = 0; i < settingsItems.length; i++) {
            // The hidden music row keeps its 12 pixels so row positions still line up with
            // settingsRow.
            if (i == 0 &&  (GameBaseCanvas.inputMode == 1 || GameBaseCanvas.inputMode == 3)) {
                menuY += 12;
            } else {
                menuX = (this.getWidth() - (settingsItems[i].length() << 3)) >> 1;
                this.drawText(settingsItems[i], menuX, menuY, 8, 9, 5);
                menuY += 12;
            }
        }
    }

    private void drawConfirmPanel(Graphics g) {
        int menuWidth, menuHeight, menuX, menuY;
        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1);

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        menuY += 32;

        for (menuWidth = 0; menuWidth < this.pauseItems.length; menuWidth++) {
            menuX = (this.getWidth() - (this.pauseItems[menuWidth].length() << 3)) >> 1;
            this.drawText(this.pauseItems[menuWidth], menuX, menuY, 8, 9, 5);
            menuY += 12;
        }
    }

    /**
     * Podium: image 34 is cut into three horizontal strips and podiumPlace picks one, then the
     * player's name and place are written below.
     */
    private void drawPodium(Graphics g) {
        drawBackground(g);
        drawHeader();

        int menuWidth, menuHeight, menuX, menuY;
        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        menuX = (this.getWidth() - this.getImageWidth(34)) >> 1;
        this.drawImageClipRestore(34, this.podiumPlace, this.getImageWidth(34), this.getImageHeight(34) / 3,
                menuX, menuY - 4);

        menuY += 54;
        RaceCanvas.highscoreLines[1] = RaceCanvas.athleteNames[0];
        RaceCanvas.highscoreLines[3] = RaceCanvas.placeNames[this.podiumPlace] + " PLACE";

        for (menuWidth = 0; menuWidth < highscoreLines.length; menuWidth++) {
            menuX = (this.getWidth() - (highscoreLines[menuWidth].length() << 3)) >> 1;
            this.drawText(highscoreLines[menuWidth], menuX, menuY, 8, 9, 5);
            menuY += 12;
        }
    }

    /**
     * Practice race selector: shows the race picture and name for menuCursor.
     */
    private void drawRaceSelect(Graphics g) {
        drawBackground(g);
        drawHeader();

        int menuWidth, menuHeight, menuX, menuY;
        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        menuX += 16;
        menuY += 40;
        this.drawText("<          >", menuX, menuY, 8, 9, 5);

        menuY -= 32;
        menuX += 16;

        this.saveClip();

        // Races 0 and 1 share picture frame 0, race 2 uses frame 1, race 3 frame 2 and BACK frame
        // 3; every cursor except 3 and 4 also gets the small overlay image 8 with frame
        // menuCursor.
        if (this.menuCursor >= 0 && this.menuCursor <= 1) {
            this.drawImageClip(7, 0, 69, 70, menuX, menuY);
        } else if (this.menuCursor == 2) {
            this.drawImageClip(7, 1, 69, 70, menuX, menuY);
        }
        if (this.menuCursor == 3) {
            this.drawImageClip(7, 2, 69, 70, menuX, menuY);
        } else if (this.menuCursor == 4) {
            this.drawImageClip(7, 3, 69, 70, menuX, menuY);
        } else {
            this.drawImageClip(8, this.menuCursor, 33, 14, menuX + 27, menuY + 46);
        }

        this.restoreClip();

        menuWidth = raceNames[this.menuCursor].length() << 3;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY += (this.getImageHeight(7) >> 2) + 4;

        this.drawText(raceNames[this.menuCursor], menuX, menuY, 8, 9, 5);
    }
    
    /**
     * Multiplayer setup: for a player it shows the sprite preview, label and name with a frame on
     * the current row; on the START position it shows START instead.
     */
    private void drawPlayerSelect(Graphics g) {
        drawBackground(g);
        drawHeader();

        int menuWidth, menuHeight, menuX, menuY;
        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;
        
        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        this.drawText(this.modeTitles[0], menuX, menuY - 18, 8, 9, 5);
        this.drawText("<          >", menuX + 16, menuY + 40, 8, 9, 5);

        if (this.playerCursor != this.playerCount) {
            // Letters are changed here during paint, not in the key handler, so a held key keeps
            // stepping once per frame.
            this.updatePlayerName();
            nameLines[0] = "<PLAYER " + (this.playerCursor + 1) + " SET>";
            menuY += 5;

            menuX = (this.getWidth() - 38) >> 1;

            int playerId = this.lanePlayers[this.playerCursor];
            this.previewFrame = this.frameTick * 5;
            this.athletes[playerId].setState(3);
            this.athletes[playerId].setEnabled(false);
            this.athletes[playerId].update(menuX, menuY + 20, this.previewFrame);

            for (menuWidth = 0; menuWidth < nameLines.length; menuWidth++) {
                menuX = (this.getWidth() - (nameLines[menuWidth].length() << 3)) >> 1;
                this.drawText(nameLines[menuWidth], menuX, menuY, 8, 9, 5);
                if (menuWidth == 0) {
                    menuY += 66;
                } else {
                    menuY += 12;
                }
            }

            // The edit cursor is a white block over letter editCharIndex, 8 pixels per letter,
            // blinking with the frame counter.
            if(this.setupRow == 2 && this.playerEditing && (this.frameTick & 0xF) < 7) {
                g.setColor(0xFFFFFF);
                g.fillRect(menuX + (this.editCharIndex << 3) + 1, menuY - 12, 8, 9);
            }

            menuY = this.y;
            // Frame heights for rows 0, 1 and 2 at 93, 147 and 171 pixels below the area top; row
            // 1 instead frames the two arrows.
            switch (this.setupRow) {
                case 0:
                    menuY += 93;
                break;
                case 1:
                    menuY += 147;
                break;
                case 2:
                    menuY += 171;
                break;
                default:
                break;
            }

            if(this.setupRow != 1) {
                menuWidth = nameLines[this.setupRow].length() << 3;
                menuX = (this.getWidth() - menuWidth) >> 1;
        
                g.setColor(0x000000);
                g.drawRect(menuX - 1, menuY, menuWidth + 3, 11);
            } else {
                g.setColor(0x000000);
                int menuY2 = this.y + 128;

                g.drawRect(this.x + 44, menuY2, 10, 11);
                g.drawRect(this.x + 132, menuY2, 10, 11);
            }
        } else {
            String settingsString = "START";
            menuWidth = settingsString.length() << 3;
            menuX = (this.getWidth() - menuWidth) >> 1;
            menuX += 2;
            this.drawText(settingsString, menuX, this.y + 130, 8, 9, 5);
        } 
    }
    
    /**
     * Tournament name entry: sprite preview, name line and row frame, with the same blinking edit
     * cursor as multiplayer setup.
     */
    private void drawNameEntry(Graphics g) {
        int menuWidth, menuHeight, menuX, menuY;

        this.drawBackground(g);
        this.drawHeader();

        // The START hint appears only on the sprite row, because fire on that row starts the
        // tournament.
        if(this.nameRow == 0) {
            softKeyIds[25] = 3;         
        } else {
            softKeyIds[25] = -1;
        }

        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        this.drawText(this.modeTitles[1], menuX, menuY - 18, 8, 9, 5);
        this.drawText("<          >", menuX + 16, menuY + 40, 8, 9, 5);

        this.updateEditedName();
            
        menuY += 5;

        menuX = (this.getWidth() - 38) >> 1;

        int playerId = this.currentAthlete;
        this.previewFrame = this.frameTick * 5;
        this.athletes[playerId].setState(3);
        this.athletes[playerId].setEnabled(false);
        this.athletes[playerId].effect = false;
        this.athletes[playerId].update(menuX, menuY + 20, this.previewFrame);

        menuY += 66;
        for (menuWidth = 0; menuWidth < nameEditLines.length; menuWidth++) {
            menuX = (this.getWidth() - (nameEditLines[menuWidth].length() << 3)) >> 1;
            this.drawText(nameEditLines[menuWidth], menuX, menuY, 8, 9, 5);
            menuY += 12;
        }

        if(this.nameRow == 1 && this.nameEditing && (this.frameTick & 0xF) < 7) {
            g.setColor(0xFFFFFF);
            g.fillRect(menuX + (this.nameCharIndex << 3) + 1, menuY - 12, 8, 9);
        }

        menuY = this.y;
        switch (this.nameRow) {
            case 0:
                menuY += 147;
            break;
            case 1:
                menuY += 171;
            break;
            default:
            break;
        }

        if(this.nameRow != 0) {
            menuWidth = nameEditLines[this.nameRow].length() << 3;
            menuX = (this.getWidth() - menuWidth) >> 1;
    
            g.setColor(0x000000);
            g.drawRect(menuX - 1, menuY, menuWidth + 3, 11);
        } else {
            g.setColor(0x000000);
            int menuY2 = this.y + 128;

            g.drawRect(this.x + 44, menuY2, 10, 11);
            g.drawRect(this.x + 132, menuY2, 10, 11);
        }
    }

    // Edits the selected character of the player name; '[' stands for a space
    private void updatePlayerName() {
        // The name line is refreshed before editing, so the change made in this frame appears on
        // the next paint.
        nameLines[2] = String.valueOf(this.playerNames[this.playerCursor]);

        if(this.setupRow == 2) {
            char targetChar = this.playerNames[this.playerCursor][this.editCharIndex];
            // Letters step through 'A' to 'Z' and then '[' which stores a space; for example 'Z'
            // stepped forward becomes '[' and is saved as ' ', and a space stepped forward becomes
            // 'A'.
            if(targetChar == ' ') {
                targetChar = '[';
            }
            if (this.playerEditing) {
                if (super.keyStates[2]) {
                    targetChar++;
                    if (targetChar > '[') {
                        targetChar = 'A';
                    }
                } else if (super.keyStates[1]) {
                    targetChar--;
                    if (targetChar < 'A') {
                        targetChar = '[';
                    }
                }
            }
            if(targetChar == '[') {
                targetChar = ' ';
            }
            this.playerNames[this.playerCursor][this.editCharIndex] = targetChar;
        }
    }

    /**
     * Same letter stepping as updatePlayerName, applied to the tournament name.
     */
    private void updateEditedName() {
        nameEditLines[1] = String.valueOf(this.editedName);
        if (this.nameRow == 1) {
            char targetChar = this.editedName[this.nameCharIndex];
            if(targetChar == ' ') {
                targetChar = '[';
            }
            if (this.nameEditing) {
                if (super.keyStates[2]) {
                    targetChar++;
                    if (targetChar > '[') {
                        targetChar = 'A';
                    }
                } else if (super.keyStates[1]) {
                    targetChar--;
                    if (targetChar < 'A') {
                        targetChar = '[';
                    }
                }
            }
            if(targetChar == '[') {
                targetChar = ' ';
            }
            this.editedName[this.nameCharIndex] = targetChar;
        }
    }

    /**
     * Practice result: race name, formatted time and the three choices with a frame on the chosen
     * one.
     */
    private void drawRestartMenu(Graphics g) {
        int menuWidth, menuHeight, menuX, menuY;
        int currentTime = this.finalTime;
        String timeText = "TIME: ";

        drawBackground(g);
        drawHeader();

        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;
        
        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);

        String timeTxt = timeText + this.formatTime(currentTime);

        menuWidth = restartMenuItems[this.subMenuIndex + 4].length() << 3;
        menuX = (this.getWidth() - menuWidth) >> 1;

        g.setColor(0x000000);
        // The frame is placed on row subMenuIndex + 4, which is where the choices appear after the
        // 8-pixel text offset.
        g.drawRect(menuX - 1, menuY + ((this.subMenuIndex + 4) * 12) + 6 , menuWidth + 3, 11);

        restartMenuItems[0] = raceNames[this.menuCursor];
        restartMenuItems[2] = timeTxt;

        menuY += 8;

        for (int i = 0; i < restartMenuItems.length; i++) {
            menuX = (this.getWidth() - (restartMenuItems[i].length() << 3)) >> 1;
            this.drawText(restartMenuItems[i], menuX, menuY, 8, 9, 5);
            menuY += 12;
        }
    }

    /**
     * Next-player screen: player number, name and the race they are about to run.
     */
    private void drawPlayerIntro(Graphics g) {
        int menuWidth, menuHeight, menuX, menuY;
        drawBackground(g);
        drawHeader();

        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        this.drawText(this.modeTitles[0], menuX, menuY - 18, 8, 9, 5);
        raceResultLines[0] = "PLAYER #" + (this.resultPlayer + 1);
        raceResultLines[1] = String.valueOf(this.playerNames[this.resultPlayer]);

        raceResultLines[3] = RaceCanvas.raceNames[this.resultRace];
        menuY += 10;

        for (menuHeight = 0; menuHeight < raceResultLines.length; menuHeight++) {
            menuX = (this.getWidth() - (raceResultLines[menuHeight].length() << 3)) >> 1;
            this.drawText(raceResultLines[menuHeight], menuX, menuY, 8, 9, 5);
            menuY += 12;
        }
    }

    /**
     * Per-race multiplayer results in player order, not sorted; the last race shows CONTINUE
     * instead of NEXT DISCIPLINE.
     */
    private void drawSprint(Graphics g) {
        int menuWidth, menuHeight, menuX, menuY;

        drawBackground(g);
        drawHeader();

        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        this.drawText(this.modeTitles[0], menuX, menuY - 18, 8, 9, 5);

        if(this.resultRace != 3) {
            softKeyIds[15] = 2;
        } else {
            softKeyIds[15] = 1;
        }

        resultLines[0] =  RaceCanvas.raceNames[this.resultRace];
        // The starting height depends on the player count so that a longer list still fits inside
        // the panel.
        switch (this.playerCount) {
            case 2:
                menuY += 28;
            break;
            case 3:
                menuY += 24;
            break;
            case 4:
                menuY += 20;
            break;
            case 5:
                menuY += 16;
            break;
            case 6:
                menuY += 10;
            break;
            default:
            break;
        }
        for (int i = 0; i < 3; i++) {
            menuX = (this.getWidth() - (resultLines[i].length() << 3)) >> 1;
            this.drawText(resultLines[i], menuX, menuY, 8, 9, 5);
            menuY += 12;
        }
        // Rows from 3 onward are rebuilt every frame from playerTimes, one line per player as "n :
        // NAME - time".
        for (int i = 3; i < 3 + this.playerCount; i++) {
                    String time = this.formatTime(this.playerTimes[this.resultRace][i - 3]);
                    resultLines[i] = (i - 2) + " : "
                            + String.valueOf(this.playerNames[i - 3]) + " - "
                            + time;
            }


        menuY -= 10;

        for (int i = 3; i < 3 + this.playerCount; i++) {
            menuX = (this.getWidth() - resultLines[i].length() * 5) >> 1;
            this.drawText(resultLines[i], menuX, menuY, 5, 8, 6);
            menuY += 9;
        }
    }

    /**
     * Fills each race's summary column with every player's name and place, counting places from 1.
     */
    private void buildPlacings() {
        this.placings = new int[4][6];

        this.buildRankedPlacings();
        for (int race = 0; race < 4; race++) {
            for (int ranking = 0; ranking < this.playerCount; ranking++) {
                int playerId = this.placings[race][ranking];
                summaryRows[race][ranking + 2] = String.valueOf(this.playerNames[ranking]) + " : " +
                                        (playerId + 1) + ".PLACE";
            
            }
        }
    }

    /**
     * Each player's score is the sum of their 0-based positions in the four races, for example 0 +
     * 1 + 0 + 2 = 3, and sorting ascending puts the best player first; equal sums are not kept in
     * any fixed order.
     */
    private void buildTotalRanks() {
        this.totalRanks = new int[this.playerCount][2];
        for (int r = 0; r < this.playerCount; r++) {
            int score = 0;
            for (int i = 0; i < 4; i++) {
                    score += this.placings[i][r];
                }

            this.totalRanks[r][0] = r;       
            this.totalRanks[r][1] = score; 
        }

        this.sortPairs(this.totalRanks, 0, this.totalRanks.length - 1);
    }

    /**
     * For each race, sorts the player times ascending, then for each player finds the row where
     * that player landed, which is their position.
     */
    private void buildRankedPlacings() {
        int playerId = 0;
        int[][] standings = new int[this.playerCount][2];
        for (int race = 0; race < 4; race++) {
            for (int slot = 0; slot < this.playerCount; slot++) {
                int score = this.playerTimes[race][slot];
                standings[slot][0] = slot;
                standings[slot][1] = score;
            }

            this.sortPairs(standings, 0, standings.length - 1);
            for (int ranking = 0; ranking < standings.length; ranking++) {
                for (int i = 0; i < standings.length; i++) {
                    playerId = i;
                    if (standings[i][0] == ranking) {
                        break;
                    }
                }
                this.placings[race][ranking] = playerId;
            }
        }
    }

    // Quicksort of rows by their second column
    private void sortPairs(int[][] items, int left, int right) {
        // Partitions around the middle row's key, swapping whole rows so the other columns travel
        // with their key; the range must be non-empty, and equal keys have no guaranteed order.
        int pivot, i = left, j = right;
        pivot = items[(left + right) >> 1][1];

        for (;;) {
            while (items[i][1] < pivot) {
                i++;
            }

            while (pivot < items[j][1]) {
                j--;
            }
            if (i <= j) {
                int[] tempArray = items[i];
                items[i] = items[j];
                items[j] = tempArray;
                i++;
                j--;
            }
            if (i >= j) {
                break;
            }
        }
        if (left < j) {
            this.sortPairs(items, left, j);
        }
        if (i < right) {
            this.sortPairs(items, i, right);
        }
    }

    /**
     * Same partition sort applied to a plain int array, sorting ascending in place between left
     * and right.
     */
    private void sortInts(int[] items, int left, int right) {
        int pivot, i = left, j = right;
        pivot = items[(left + right) >> 1];

        for (;; ) {
            while (items[i] < pivot) {
                i++;
            }


            while (pivot < items[j]) {
                j--;
            }

            if (i <= j) {
                int tempArray = items[i];
                items[i] = items[j];
                items[j] = tempArray;
                i++;
                j--;
            }
            if (i >= j) {
                break;
            }
        }
        if (left < j) {
            this.sortInts(items, left, j);
        }
        if (i < right) {
            this.sortInts(items, i, right);
        }
    }

    /**
     * Summary: per-race places for the race chosen by summaryIndex, in small text under the
     * heading.
     */
    private void drawSummary(Graphics g) {
        int menuWidth, menuHeight, menuX, menuY;
        int stringSpace = 12;

        drawBackground(g);
        drawHeader();

        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        this.drawText(this.modeTitles[0], menuX, menuY - 18, 8, 9, 5);

        switch (this.playerCount) {
            case 2:
                menuY += 26;
            break;
            case 3:
                menuY += 22;
            break;
            case 4:
                menuY += 18;
            break;
            case 5:
                menuY += 14;
            break;
            case 6:
                menuY += 8;
            break;
            default:
            break;
        }


        for (int i = 0; i < summaryLines.length; i++) {
            menuX = (this.getWidth() - (summaryLines[i].length() << 3)) >> 1;
            this.drawText(summaryLines[i], menuX, menuY, 8, 9, 5);
            menuY += stringSpace;
        }

        stringSpace = 9;

        menuY -= 10;

        // Each summary table has two heading rows before the players, hence 2 + playerCount lines.
        for (int i = 0; i < 2 + this.playerCount; i++) {
            menuX = (this.getWidth() - summaryRows[this.summaryIndex][i].length() * 5) >> 1;
            this.drawText(summaryRows[this.summaryIndex][i], menuX, menuY, 5, 8, 6);
            menuY += stringSpace;
        }
    }

    /**
     * Final multiplayer ranking, read from totalRanks, which buildTotalRanks has already sorted.
     */
    private void drawFinalResults(Graphics g) {
        int menuWidth, menuHeight, menuX, menuY;
        int stringSpace = 12;

        drawBackground(g);
        drawHeader();

        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        this.drawText(this.modeTitles[0], menuX, menuY - 18, 8, 9, 5);

        switch (this.playerCount) {
            case 2:
                menuY += 28;
                break;
            case 3:
                menuY += 24;
                break;
            case 4:
                menuY += 20;
                break;
            case 5:
                menuY += 16;
                break;
            case 6:
                menuY += 10;
                break;
            default:
                break;
        }

        for (int i = 0; i < finalResultLines.length; i++) {
            menuX = (this.getWidth() - finalResultLines[i].length() * 8) >> 1;
            this.drawText(finalResultLines[i], menuX, menuY, 8, 9, 5);
            menuY += stringSpace;
        }

        stringSpace = 9;

        menuY -= 10;

        for (int i = 0; i < this.playerCount; i++) {
            int player = this.totalRanks[i][0];
            String rankingName = (i + 1) + " : "
                    + String.valueOf(this.playerNames[player]);
            menuX = (this.getWidth() - rankingName.length() * 5) >> 1;
            this.drawText(rankingName, menuX, menuY, 5, 8, 6);
            menuY += stringSpace;
        }
    }
    
    /**
     * Tournament menu: start, difficulty name and back, with a frame on the row chosen by
     * listCursor.
     */
    private void drawDifficultyMenu(Graphics g) {
        int menuWidth, menuHeight, menuX, menuY, difficultyIndex;

        drawBackground(g);
        drawHeader();

        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        this.drawText(this.modeTitles[1], menuX, menuY - 18, 8, 9, 5);

        difficultyIndex = 2;
        switch (this.difficulty) {
            case 0:
                difficultyIndex = 0;
                break;
            case 1:
                difficultyIndex = 1;
                break;
            case 2:
                difficultyIndex = 2;
                break;
            default:
                break;
        }
        difficultyItems[3] = difficultyNames[difficultyIndex];
        menuHeight = difficultyItems[this.listCursor].length() << 3;
        menuX = (this.getWidth() - menuHeight) >> 1;
        menuY += 16;

        g.setColor(0x000000);
        g.drawRect(menuX - 1, menuY + (this.listCursor * 12), menuHeight + 3, 11);

        menuY += 2;

        for (int i = 0; i < difficultyItems.length; i++) {
            menuX = (this.getWidth() - (difficultyItems[i].length() << 3)) >> 1;
            this.drawText(difficultyItems[i], menuX, menuY, 8, 9, 5);
            menuY += 12;
        }
    }

    /**
     * Multiplayer menu: start, player count and back, framing the row chosen by optionsCursor.
     */
    private void drawPlayerCountMenu(Graphics g) {
        drawBackground(g);
        drawHeader();

        int menuWidth, menuHeight, menuX, menuY;
        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);

        playerCountItems[3] = "<  " + this.playerCount + "  >";

        menuWidth = (playerCountItems[this.optionsCursor].length() << 3);
        menuX = ((this.getWidth() - menuWidth) >> 1);
        menuY += 4;

        g.setColor(0x000000);
        g.drawRect(menuX - 1, (menuY + (this.optionsCursor * 12) + 6), menuWidth + 3, 11);
        menuY += 8;
        for (int i = 0; i < playerCountItems.length; i++) {
            menuX = ((this.getWidth() - (playerCountItems[i].length() << 3)) >> 1);
            this.drawText(playerCountItems[i], menuX, menuY, 8, 9, 5);
            menuY += 12;
        }
    }

    // Splits the player (id 0) and nine random rivals into two groups of five
    private void initGroups() {
        // Fresh arrays for a new tournament; the times of all four races start at zero.
        this.groupTrackA = new int[5];
        this.groupTrackB = new int[5];
        this.groupScores = new int[4][5];
        this.groupTimes = new int[4][5];

        boolean[] used = new boolean[10];
        for (int i = 0; i < used.length; i++) {
            used[i] = false;
        }

        this.groupTrackA[0] = 0;

        for (int slot = 1; slot < 10; slot++) {
            int athleteId;
            do {
                 // The value 1 to 9 keeps id 0 for the player, and the used flags mean the nine
                 // slots receive the nine ids 1 to 9 in random order, so the loop always ends.
                 athleteId = (random.nextInt() & 0xFF) % 9 + 1;
            } while (used[athleteId]);

            used[athleteId] = true;

            if(athleteId > 9) {
                athleteId = 9;
            }

            if(slot < 5) {
                this.groupTrackA[slot] = athleteId;
            } else {
                this.groupTrackB[slot - 5] = athleteId;
            }
        }

        this.raceTable = new int[4][10][3];
        this.standings = new int[10][3];
        this.raceIndex = 0;
        this.menuCursor = 0;
    }
    
    /**
     * Group track list: race name, group letter on its colour and the five lane names.
     */
    private void drawGroupTracks(Graphics g) {
        drawBackground(g);
        drawHeader();

        int menuWidth, menuHeight, menuX, menuY;
        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        this.drawText(this.modeTitles[1], menuX, menuY - 18, 8, 9, 5);

        groupLines[0] = raceNames[this.raceIndex];
        groupLines[1] = "GROUP " + (this.group ? "B" : "A");

        menuY += 10;

        menuX = (this.getWidth() - (groupLines[1].length() << 3)) >> 1;

        // Group B is marked with one colour and group A with another, the same colours the ranking
        // tables use.
        if(this.group) {
            g.setColor(0x5AC0D4);
        } else {
            g.setColor(0xA4CA60);
        }

        g.fillRect(menuX - 1, menuY + 11, (groupLines[1].length() << 3) + 4, 9);

        for (int i = 0; i < groupLines.length; i++) {
            menuX = (this.getWidth() - (groupLines[i].length() << 3)) >> 1;
            this.drawText(groupLines[i], menuX, menuY, 8, 9, 5);
            menuY += 12;
        }

        menuX = ((this.getWidth() - 120) >> 1) + 15;

        for (int i = 0; i < 5; i++) {
            int athleteId;

            if(this.group) {
                athleteId = this.groupTrackB[i];
            } else {
                athleteId = this.groupTrackA[i];

            }

            this.drawText((i + 1) + ". TRACK : " + athleteNames[athleteId],
                    menuX, menuY, 5, 8, 6);
            menuY += 9;
        }
    }
    
    /**
     * Group time list: group A rows come from groupScores, group B rows from groupTimes.
     */
    private void drawGroupTimeResults(Graphics g) {
        drawBackground(g);
        drawHeader();

        int menuWidth, menuHeight, menuX, menuY;
        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        this.drawText(this.modeTitles[1], menuX, menuY - 18, 8, 9, 5);

        menuY += 10;

        groupTimeLines[0] = raceNames[this.raceIndex];


        groupTimeLines[1] = "GROUP " + (this.group ? "B" : "A") + " TIMES";

        menuX = (this.getWidth() - (groupTimeLines[1].length() << 3)) >> 1;

        if(this.group) {
            g.setColor(0x5AC0D4);
        } else {
            g.setColor(0xA4CA60);
        }

        g.fillRect(menuX - 1, menuY + 11, (groupTimeLines[1].length() << 3) + 4, 9);

        for (int i = 0; i < groupTimeLines.length; i++) {
            menuX = (this.getWidth() - (groupTimeLines[i].length() << 3)) >> 1;
            this.drawText(groupTimeLines[i], menuX, menuY, 8, 9, 5);
            menuY += 12;
        }

        for (int i = 0; i < 5; i++) {
            int athleteId;
            if(this.group) {
                athleteId = this.groupTrackB[i];
            } else {
                athleteId = this.groupTrackA[i];
            }
            if(athleteId == 9) {
                if(this.group) {
                    int substitute = this.groupTrackA[4];
                } else {
                    int substitute = this.groupTrackB[4];
                }
            }

            String time;
            if(this.group)
                time = this.formatTime(this.groupTimes[this.raceIndex][i]);
            else
                time = this.formatTime(this.groupScores[this.raceIndex][i]);

            String line = (i + 1) + "." + athleteNames[athleteId] + " " + time;
            this.drawText(line, (this.getWidth() - line.length() * 5) >> 1, menuY, 5, 8, 6);
            menuY += 9;
        }
    }
    
    /**
     * Combined ranking of both groups for the current race, with a colour square showing each
     * athlete's group.
     */
    private void drawRankings(Graphics g) {
        drawBackground(g);
        drawHeader();

        int menuWidth, menuHeight, menuX, menuY;
        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;

        if(this.raceIndex != 3) {
            softKeyIds[21] = 2;
        } else {
            softKeyIds[21] = 1;
        }

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);

        this.drawText(this.modeTitles[1], menuX, menuY - 18, 8, 9, 5);

        menuY += 8;

        menuX += 4;

        for (int i = 0; i < 10; i++) {
            int id = this.raceTable[this.raceIndex][i][0];
            int timeRace = this.raceTable[this.raceIndex][i][1];
            int group = this.raceTable[this.raceIndex][i][2];
            // Positions below 10 get a leading zero so every line starts with two digits.
            String placing = i < 9 ? "0" : "";

            if(group != 0) {
                g.setColor(0x5AC0D4);
            } else {
                g.setColor(0xA4CA60);
            }

            g.fillRect(menuX + 112, menuY, 8, 8);

            this.drawText(
                placing
                + (i + 1) + "."
                + athleteNames[id]
                + " "
                + this.formatTime(timeRace), menuX, menuY, 5, 8, 6);
            menuY += 8;
        }
    }
    
    /**
     * Overall tournament standings, ten rows of ids sorted by total points, with group colours.
     */
    private void drawResultsTable(Graphics g) {
        drawBackground(g);
        drawHeader();

        int menuWidth, menuHeight, menuX, menuY;
        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);

        this.drawText(this.modeTitles[1], menuX, menuY - 18, 8, 9, 5);

        menuY += 8;

        menuX += 4;

        for (int i = 0; i < 10; i++) {
            int id = this.standings[i][0];
            int group = this.standings[i][2];
            String placing = i < 9 ? "0" : "";

            if(group != 0) {
                g.setColor(0x5AC0D4);
            } else {
                g.setColor(0xA4CA60);
            }

            g.fillRect(menuX + 112, menuY, 8, 8);

            this.drawText(
                placing
                + (i + 1) + "."
                + athleteNames[id], menuX, menuY, 5, 8, 6);
            menuY += 8;
        }
    }
    
    // Takes the times of group A and fills in the ones of rivals that did not finish
    private void buildGroupScores() {
        // The player's time was set through setScore before this runs; the other lanes read their
        // sprites' scores, and id 9 reads the sprite of group B's last lane.
        for (int i = 0; i < this.groupTrackA.length; i++) {
            int id = this.groupTrackA[i];
            if(id == 9)
                id = this.groupTrackB[4];
            int score = this.athletes[id].getScore();
            this.groupScores[this.raceIndex][i] = score;
        }
        int[] snapshot = new int[this.groupScores[this.raceIndex].length];
        System.arraycopy(this.groupScores[this.raceIndex], 0, snapshot, 0, snapshot.length);
        this.sortInts(snapshot, 0, snapshot.length - 1);

        // After sorting, index 4 is the slowest of the five times, and it is the base for made-up
        // times.
        int base = snapshot[4];

        // Any lane still at 0 gets the base plus a random number of seconds from the difficulty
        // range; for easy difficulty and race 0 that adds 4000 to 6000 ms.
        int baseMin = difficultyTable[this.difficulty][(this.raceIndex << 1) + 0] * 1000;
        int baseMax = difficultyTable[this.difficulty][(this.raceIndex << 1) + 1] * 1000;

        for (int i = 0; i < this.groupScores[this.menuCursor].length; i++) {
            if(this.groupScores[this.raceIndex][i] == 0) {
                this.groupScores[this.raceIndex][i] = base
                        + FixedMath.wrapToRange(this.random.nextInt(), baseMin, baseMax);
            }
        }

        // Equal times are separated by adding 23 to 78 ms to the later lane, so the sort gives a
        // clear order.
        int changeMin = 23;
        int changeMax = 78;

        int s, sj, n;
        for (int i = 0; i < this.groupScores[this.raceIndex].length; i++) {
            s = this.groupScores[this.raceIndex][i];
            for (int j = 1; j < this.groupScores[this.raceIndex].length; j++) {
                if(j == i)
                    continue;
                sj = this.groupScores[this.raceIndex][j];
                n = FixedMath.wrapToRange(this.random.nextInt(), changeMin, changeMax);
                
                if(s == sj) {
                    this.groupScores[this.raceIndex][j] += n;
                }
            }
        }
    }

    /**
     * Same steps as buildGroupScores for group B, with id 9 reading the sprite of group A's last
     * lane.
     */
    private void buildGroupTimes() {
        for (int i = 0; i < this.groupTrackB.length; i++) {
            int id = this.groupTrackB[i];
            if(id == 9)
                id = this.groupTrackA[4];
            int score = this.athletes[id].getScore();
            this.groupTimes[this.raceIndex][i] = score;
        }
        int[] snapshot = new int[this.groupTimes[this.raceIndex].length];
        System.arraycopy(this.groupTimes[this.raceIndex], 0, snapshot, 0, snapshot.length);
        this.sortInts(snapshot, 0, snapshot.length - 1);

        int base = snapshot[4];

        // Here the range is read in seconds and scaled by 1000 when added, which gives the same
        // milliseconds as buildGroupScores.
        int baseMin = difficultyTable[this.difficulty][(this.raceIndex << 1) + 0];
        int baseMax = difficultyTable[this.difficulty][(this.raceIndex << 1) + 1];

        for (int i = 0; i < this.groupTimes[this.menuCursor].length; i++) {
            if(this.groupTimes[this.raceIndex][i] == 0) {
                this.groupTimes[this.raceIndex][i] = base
                        + (FixedMath.wrapToRange(this.random.nextInt(), baseMin, baseMax)
                        * 1000);
            }
        }


        int changeMin = 23;
        int changeMax = 78;

        int s, sj, n;
        for (int i = 0; i < this.groupTimes[this.raceIndex].length; i++) {
            s = this.groupTimes[this.raceIndex][i];
            for (int j = 0; j < this.groupTimes[this.raceIndex].length; j++) {
                if(j == i)
                    continue;
                sj = this.groupTimes[this.raceIndex][j];
                n = FixedMath.wrapToRange(this.random.nextInt(), changeMin, changeMax);

                if(s == sj) {
                    this.groupTimes[this.raceIndex][j] += n;
                }
            }
        }
    }

    // Simulates the times of group B from the range of group A's times, avoiding ties
    private void buildGroupTies() {
        int minSec = 0;
        int maxSec = 0;
        int minHund = 0;
        int maxHund = 0;
        int sec = 0;
        int hund = 0;
        int prevSec = 0;
        int prevHund = 0;
        int highestTime = 0;
        int lowestTime = 10066329;
        // The range comes from group A lanes 1 to 4, so the player's own time in lane 0 does not
        // set it; lowestTime starts high so any real time replaces it.
        for (int i = 1; i < this.groupScores[this.raceIndex].length; i++) {
            int newVal = this.groupScores[this.raceIndex][i];
            if (newVal < lowestTime) {
                lowestTime = newVal;
            }
            if (newVal > highestTime) {
                highestTime = newVal;
            }
        }

        for (int i = 0; i < this.groupTimes[this.raceIndex].length; i++) {
            int minTime = lowestTime;
            int maxTime = highestTime;
            minSec = minTime / 1000;
            maxSec = maxTime / 1000;

            // If all those times fall in one second, the range widens by a second each way and the
            // hundredths are limited to 66 to 99.
            if(minSec == maxSec) {
                maxSec++;
                minSec--;
                minHund = 66;
                maxHund = 99;
            } else {
                minHund = 0;
                maxHund = 99;
            }
            // Each lane must differ from the previous one in seconds; after 50 failed draws the
            // second is forced to prevSec + 1 so the loop ends.
            int safety = 0;
            while(sec == prevSec) {
                if(++safety > 50) {
                    sec = prevSec + 1;
                    continue;
                }
                sec = FixedMath.wrapToRange(this.random.nextInt(), minSec, maxSec);
            }
            prevSec = sec;

            for (; hund == prevHund; hund = FixedMath.wrapToRange(this.random.nextInt(), minHund, maxHund)) {}
            prevHund = hund;
            // Times are built from seconds and hundredths and stored in milliseconds, for example
            // 14 s and 37 hundredths give 14370.
            this.groupTimes[this.raceIndex][i] = (sec * 100 + hund) * 10;
         }

        // Second pass: any group B time equal to another B time is drawn again.
        for (int i = 0; i < this.groupTimes[this.raceIndex].length; i++) {
            int time = this.groupTimes[this.raceIndex][i];
            for (int j = 0; j < this.groupTimes[this.raceIndex].length; j++) {
                if(j != i && time == this.groupTimes[this.raceIndex][j]) {
                    int safety = 0;
                    while(sec == prevSec) {
                        if(++safety > 50) {
                            sec = prevSec + 1;
                            continue;
                        }
                        sec = FixedMath.wrapToRange(this.random.nextInt(), minSec, maxSec);
                    }
                    prevSec = sec;

                    for (; hund == prevHund; hund = FixedMath.wrapToRange(this.random.nextInt(), minHund, maxHund)) {}
                    prevHund = hund;
                    this.groupTimes[this.raceIndex][j] = (sec * 100 + hund) * 10;
                }
            }
        }
        // Third pass: any B time that matches an A time to 10 ms is drawn again, so the combined
        // ranking has no ties with the player's group.
        for (int i = 0; i < this.groupScores[this.raceIndex].length; i++) {
            int score = this.groupScores[this.raceIndex][i] / 10;

            for (int j = 0; j < this.groupTimes[this.raceIndex].length; j++) {
                if(score == this.groupTimes[this.raceIndex][j] / 10) {
                    int safety = 0;
                    while(sec == prevSec) {
                        if(++safety > 50) {
                            sec = prevSec + 1;
                            continue;
                        }
                        sec = FixedMath.wrapToRange(this.random.nextInt(), minSec, maxSec);
                    }
                    prevSec = sec;

                    for (; hund == prevHund; hund = FixedMath.wrapToRange(this.random.nextInt(), minHund, maxHund)) {}
                    prevHund = hund;
                    this.groupTimes[this.raceIndex][j] = (sec * 100 + hund) * 10;
                }
            }
        }
    }

    /**
     * Puts group A in rows 0 to 4 and group B in rows 5 to 9 of the current race with their group
     * marks, then sorts all ten by time.
     */
    private void buildGroupRecords() {
        for (int i = 0; i < 5; i++) {
            this.raceTable[this.raceIndex][i][0] = this.groupTrackA[i];
            this.raceTable[this.raceIndex][i][1] = this.groupScores[this.raceIndex][i];
            this.raceTable[this.raceIndex][i][2] = 0;
            this.raceTable[this.raceIndex][i + 5][0] = this.groupTrackB[i];
            this.raceTable[this.raceIndex][i + 5][1] = this.groupTimes[this.raceIndex][i];
            this.raceTable[this.raceIndex][i + 5][2] = 1;
        }
        this.sortPairs(this.raceTable[this.raceIndex], 0, this.raceTable[this.raceIndex].length - 1);
    }

    // Sums the placings of every athlete over the four races; sets the player's podium place
    private void buildGroupRank() {
        // An athlete's points are the sum of its 0-based positions over the four races, so 0 is
        // the best possible total.
        for (int i = 0; i < 10; i++) {
            int points = 0;
            for (int race = 0; race < 4; race++) {
                for (int j = 0; j < 10; j++) {
                    if(this.raceTable[race][j][0] == i) {
                        points += j;
                    }
                }
            }

            int group = 1;
            for (int k = 0; k < 5; k++) {
                if(this.groupTrackA[k] == i) {
                    group = 0;
                }
            }

            this.standings[i][0] = i;
            this.standings[i][1] = points;
            this.standings[i][2] = group;
        }

        this.sortPairs(this.standings, 0, this.standings.length - 1);

        int id;
        for (int i = 0; i < 10; i++) {
            id = this.standings[i][0];
        }

        // The player is id 0, so podiumPlace is the player's row when in the top three; otherwise
        // it gets the marker value that handleInfoConfirmKey tests for.
        if(this.standings[0][0] == 0) {
            this.podiumPlace = 0;
        } else if(this.standings[1][0] == 0) {
            this.podiumPlace = 1;
        } else if(this.standings[2][0] == 0) {
            this.podiumPlace = 2;
        }else {
            this.podiumPlace = -1162158419;
        }
    }

    /**
     * Info screen: eight lines from infoScroll onward in small centred text.
     */
    private void drawInfoText(Graphics g) {
        drawBackground(g);
        drawHeader();

        int menuWidth, menuHeight, menuX, menuY;
        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;
        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);

        menuY += 10;

        for (int i = 0; i < 8; i++) {
            menuX = (this.getWidth() - infoTexts[i + this.infoScroll].length() * 5) >> 1;
            this.drawText(infoTexts[i + this.infoScroll], menuX, menuY, 5, 8, 6);
            menuY += 10;
        }
    }

    /**
     * High score screen: race picture, holder name and best time for highscoreIndex, picked the
     * same way as the race selector.
     */
    private void drawHighscores(Graphics g) {
        drawBackground(g);
        drawHeader();

        int menuWidth, menuHeight, menuX, menuY;
        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = ((this.getHeight() - 100) >> 1) + 36;
        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);

        this.drawText("HIGHSCORE", menuX, menuY - 18, 8, 9, 5);

        this.saveClip();

        menuX += 32;
        menuY -= 2;

        if (this.highscoreIndex >= 0 && this.highscoreIndex <= 1) {
            this.drawImageClip(7, 0, 69, 70, menuX, menuY);
        } else if (this.highscoreIndex == 2) {
            this.drawImageClip(7, 1, 69, 70, menuX, menuY);
        }
        if (this.highscoreIndex == 3) {
            this.drawImageClip(7, 2, 69, 70, menuX, menuY);
        } else if (this.highscoreIndex == 4) {
            this.drawImageClip(7, 3, 69, 70, menuX, menuY);
        } else {
            this.drawImageClip(8, this.highscoreIndex, 33, 14, menuX + 27, menuY + 46);
        }

        this.restoreClip();

        menuY += (this.getImageHeight(7) >> 2) + 2;

        RaceCanvas.highscoreValues[0] = bestHolders[this.highscoreIndex];
        RaceCanvas.highscoreValues[1] = this.formatTime(bestTimes[this.highscoreIndex]);

        for (int i = 0; i < RaceCanvas.highscoreValues.length; i++) {
            menuX = (this.getWidth() - (RaceCanvas.highscoreValues[i].length() << 3)) >> 1;
            this.drawText(RaceCanvas.highscoreValues[i], menuX, menuY, 8, 9, 5);
            menuY += 12;
        }
    }

    /**
     * In-race help drawn over the paused race; the text set depends on whether menuCursor is a
     * flat or an obstacle race.
     */
    private void drawTutorialText(Graphics g) {
        int menuWidth, menuHeight, menuX, menuY;
        String[] items = null;

        menuWidth = 120;
        menuHeight = 82;
        menuX = (this.getWidth() - menuWidth) >> 1;
        menuY = (this.getHeight() - 100) >> 1;

        this.drawAnimatedPanel(g, menuX, menuY, menuWidth, menuHeight, true);
        menuY += 10;

        if(this.menuCursor == 0 || this.menuCursor == 1) {
            items = this.practiceHints;
        } else if(this.menuCursor == 2 || this.menuCursor == 3) {
            items = this.tournamentHints;
        }

        // Recording the line count here is what gives handleOptionsKey its scroll limit.
        this.helpLineCount = items.length;

        for (int i = 0; i < 8; i++) {
            menuX = (this.getWidth() - items[i + this.listScroll].length() * 5) >> 1;
            this.drawText(items[i + this.listScroll], menuX, menuY, 5, 8, 6);
            menuY += 10;
        }
    } 
    
    /**
     * Only raises the exit flag; run() performs the save and the quit.
     */
    private void clearPause() {
        this.exitRequested = true;
    }

    /**
     * One race frame: advances the scroll from drag, draws the layered track, handles obstacles
     * and the finish, moves the sprites, runs the start sequence and draws the clock.
     */
    private void drawRaceScene(Graphics g) {
        int y2 = this.y;

        if (this.gameStarted) {
            if (this.drag < 0) {
                this.drag = 0;
            }

            // The step is 18 - drag / 4 whole units scaled by the fps ratio; drag 64 gives 2 and
            // drag 0 gives 18 units per frame at a ratio of 1.
            this.stripAccum += FixedMath.multiply((18 - (this.drag >> 2)) << 16, 
                                                  this.fps);

           this.stripOffset = this.stripAccum >> 16;
        }

        // strokeIndex is the distance at the foreground scale; obstacles, the finish and the start
        // area are all measured against it.
        int strokeIndex = FixedMath.toInt(FixedMath.multiply(
                (this.stripOffset >> 2) << 16,
                196608));

        int bottomIndex = this.stripOffset % this.getImageWidth(11);
        int laneIndex = strokeIndex % this.getImageWidth(9);
        int tileIndex = (this.stripOffset >> 1) % this.getImageWidth(12);

        // Background layers scroll at different fractions of the distance: image 10 at a quarter,
        // image 12 at half, the five lane rows and the bottom strip faster.
        this.drawScrollingLayer(10, (this.stripOffset >> 2) % this.getImageWidth(10), y2);
        y2 += this.getImageHeight(10);

        this.drawScrollingLayer(12, tileIndex, y2);
        y2 += this.getImageHeight(12) + 1;

        for (int i = 0; i < 5; i++) {
            this.drawScrollingLayer(9, laneIndex, y2);
            y2 += this.getImageHeight(9);
        }

        this.drawScrollingLayer(11, bottomIndex, y2);
        this.drawPowerBar(strokeIndex);

        this.saveClip();

        this.drawTrackLines(g);
        this.drawLaneSlice(g, strokeIndex);
        
        this.restoreClip();

        this.drawTrackLanes(this.stripOffset);
        this.drawCrowd(g, strokeIndex);
        // Race events begin 264 units in, so obstacle and finish distances are measured from that
        // point.
        if (strokeIndex > 264) {
            this.checkRaceProgress(strokeIndex - 264);
        }

        if (this.finishVisible) {
            this.drawFinishLines(g, (strokeIndex - this.finishDistance) - 264);
        }

        // Outside the tournament only the player's sprite runs, in lane 2; group A in a tournament
        // shows all five lanes, with lane 0 holding groupTrackA[4].
        if (this.gameMode != 1) {
            int animX = this.x + this.hurdleX[2];
            int animY = this.y + this.hurdleY[2];
            this.athletes[this.currentAthlete].setStrength(this.drag);
            this.athletes[this.currentAthlete].update(animX, animY, this.stripOffset);
        } else if (!this.group) {
            for (int i = 0; i < 5; i++) {
                int currentAthleteId = this.groupTrackA[4 - i];
                int anim2X = this.x + this.hurdleX[i];
                int anim2Y = this.y + this.hurdleY[i];

                if(currentAthleteId == 9) {
                    currentAthleteId = this.groupTrackB[4];
                }
                this.athletes[this.currentAthlete].setStrength(this.drag);
                this.athletes[currentAthleteId].update(anim2X, anim2Y, this.stripOffset);
            }

            // Sprites that reach the finish distance get their scores locked to the current clock.
            this.moveAthletes(this.elapsedTime);
        }

        int imageX, imageY;
        if (!this.gameStarted) {
            if (!this.group) {
                // State 0 means fire has not been pressed yet, so the ready image is shown.
                if (this.athletes[this.currentAthlete].getState() == 0) {
                    imageX = (this.getWidth() - this.getImageWidth(20)) >> 1;
                    imageY = (this.getHeight() - this.getImageHeight(20)) >> 1;
                    this.drawImage(20, imageX, imageY);
                } else {
                    if (this.waitingForGo) {
                        this.goElapsed = GameBaseCanvas.getElapsedTime() - this.goTime;
                    }
                    if (this.startMarkSet) {
                        imageX = (this.getWidth() - this.getImageWidth(22)) >> 1;
                        imageY = (this.getHeight() - this.getImageHeight(22)) >> 1;
                        this.drawImage(22, imageX, imageY);

                        // After a false start the race restarts 3000 ms after the countdown began;
                        // returning skips the rest of this frame.
                        if (this.goElapsed > 3000) {
                            this.screenState = 7;
                            this.resetRaceTimers();
                            this.startRace();
                            return;
                        }
                    } else if(this.goElapsed > 1500 && this.goElapsed < 2000) {
                        imageX = (this.getWidth() - this.getImageWidth(21)) >> 1;
                        imageY = (this.getHeight() - this.getImageHeight(21)) >> 1;
                        this.drawImage(21, imageX, imageY);
                        this.waitingForGo = false;
                        if(!this.goSoundPlayed) {
                            this.soundStart(2);
                            for (int i = 0; i < this.athletes.length; i++) {
                                this.athletes[i].setTimeMark(GameBaseCanvas.getElapsedTime());
                            }
                            this.goSoundPlayed = true;
                        }
                    }
                }
            }
        } else if (!this.tutorialOn) {
            this.drag = 0;
        } else if(!this.group) {
            // Group B is never raced, so only group A and solo runs update drag from the strokes.
            this.updateSpeed();
        }

        this.drawTimerPanel(g, this.x, this.y);
        this.drawStartHints(g);
    }

    /**
     * Practice only: a panel with three start hints stays until fire is pressed, flat races using
     * entries 0 to 2 and obstacle races 3 to 5.
     */
    private void drawStartHints(Graphics g) {
        int x, y, w, h, index = 0;

        x = (this.getWidth() - 128) >> 1;      
        y = this.y + 44;    
            
        w = 120;
        h = 32;

        if(this.gameMode == 0 && !this.showHints) {
            switch (this.menuCursor) {
                case 0:
                    index = 0;
                    break;
                case 1:
                    index = 0;
                    break;
                case 2:
                    index = 3;
                    break;
                case 3:
                    index = 3;            
                    break;
                default:
                    break;
            }
            this.drawPanel(g, x, y, w, h);
            y += 7;
            for (int i = 0; i < 3; i++) {
                x = (this.getWidth() - this.startHints[i + index].length() * 5) >> 1;
                this.drawText(startHints[i + index], x, y, 5, 8, 6);
                y += 10;
            }
        }
    }

    /**
     * The finish point in scaled units is 20 per metre of the race plus the finish area width and
     * the 264-unit run-in; a sprite at or past it has its score fixed to time.
     */
    private void moveAthletes(int time) {
        int startX, finishX;
        startX = 20;
        switch (this.menuCursor) {
            case 0:
                // Example: the 100 metres race gives 20 * 100 = 2000 before the shared offset is
                // added.
                startX *= 100;
                break;
            case 1:
                startX *= 400;
                break;
            case 2:
                startX *= 110;
                break;
            case 3:
                startX *= 1000;
                break;
            default:
                break;
        }
                        
        // The middle term is the same threshold drawFinishLines uses, so sprites and the player
        // finish at the same point.
        finishX = startX + ((FixedMath.multiply(11534336, 85196) >> 16) + 264);
            
        for (int i = 0; i < this.athletes.length; i++) {
            if(this.athletes[i].getScaledDistance() >= finishX) {
                this.athletes[i].lockScore(time);
            }
        }
    }

    /**
     * Shows the finish once the race distance is reached and keeps the obstacles scrolling; the
     * thresholds 2000, 8000, 2200 and 20000 are 20 units per metre for 100, 400, 110 and 1000
     * metres.
     */
    private void checkRaceProgress(int distance) {
        int offset;
        int startX;
        int barX;
        int athleteX;
        switch (this.menuCursor) {
            case 0:
                if(distance >= 2000) {
                    this.finishVisible = true;
                }
            break;
            case 1:
                if(distance >= 8000) {
                    this.finishVisible = true;
                }
            break;
            case 2:
                if(distance >= 2200) {
                    this.finishVisible = true;
                    // Before the finish a hurdle re-enters from the right every 264 units; after
                    // it the offset follows the finish so the last hurdle scrolls off with the
                    // track.
                    offset = distance - this.finishDistance + 88;
                } else {
                    offset = distance % 264;
                }
                    
                startX = 176 - offset;
                for (int i = 0; i < 5; i++) {
                    this.hurdleBars[i].setX(startX, true);
                    this.hurdleBars[i].draw();
                }
                    
                this.moveHurdles(startX);
                // In modes other than practice every other sprite jumps when it comes within 40
                // pixels before or 10 after the bar.
                if(this.gameMode != 0) {
                    barX = this.hurdleBars[0].getX();
                    for (int i = 0; i < this.athletes.length; i++) {
                        if(i != this.currentAthlete) {
                            athleteX = this.athletes[i].getPositionX();
                            if(athleteX > (barX - 40) && athleteX < (barX + 10)) {
                                this.athletes[i].setState(4);
                            }
                        }
                    }
                }
            break;
            
            case 3:
                if(distance >= 20000) { 
                    offset = distance - this.finishDistance;
                    this.finishVisible = true;
                } else {
                    offset = distance % 264;
                }   
                    
                startX = 176 - offset;
                // An obstacle that leaves past x = -32 advances the steeplechase cycle once;
                // obstacleArmed is set again as soon as the next obstacle is on screen.
                if(startX < -32) {
                    if(this.obstacleArmed) {
                        this.hurdleCount++;
                        this.obstacleArmed = false;
                        this.hurdleHitPrev = false;
                        if(this.hurdleCount > 2) { 
                            this.hurdleCount = 0;
                        }
                    }
                } else {
                    this.obstacleArmed = true;
                }
                    
                this.handleHurdleHit(startX);
                if((this.hurdleCount == 0) | (this.hurdleCount == 1)) {
                    for (int i = 0; i < 5; i++) {
                        this.hurdleBars[i].setX(startX, true);
                        this.hurdleBars[i].draw();
                    }
                    if(this.gameMode != 0) {
                        barX = this.hurdleBars[0].getX();
                        for (int i = 0; i < this.athletes.length; i++) {
                            if(i != this.currentAthlete) {
                                athleteX = this.athletes[i].getPositionX();
                                if(athleteX > (barX - 40) && athleteX < (barX + 10)) {
                                    this.athletes[i].setState(4);
                                }
                            }
                        }
                    }
                    break;
                }
                // The third obstacle of the cycle is secondBar, with a narrower jump window for
                // the other sprites.
                if(this.hurdleCount == 2) {
                    this.secondBar.setX(startX, true);
                    this.secondBar.draw();

                    if(this.gameMode != 0) {
                        barX = this.secondBar.getX();
                        for (int i = 0; i < this.athletes.length; i++) {
                            if(i != this.currentAthlete) {
                                athleteX = this.athletes[i].getPositionX();
                                if(athleteX > (barX - 30) && athleteX < (barX + 10)) {
                                    this.athletes[i].setState(4);
                                }
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }

        // The first distance at which the finish is visible is kept so drawFinishLines can measure
        // from it.
        if(this.finishVisible && this.finishDistance == 0) {
            this.finishDistance = distance;
        }
    }
            
    // Hurdle collision for the hurdles race: hitting one slows the athlete down
    private void moveHurdles(int steeplechaseX) {
        // The player's lane is row 4 in the tournament and row 2 otherwise, matching where
        // createHurdles puts the collision box.
        int steeplechaseIndex;

        if(this.gameMode == 1) {
            steeplechaseIndex = 4;
        } else {
            steeplechaseIndex = 2;
        }
        // The collision window runs from 25 pixels before to 38 after hurdleBaseX; outside it the
        // latch is cleared for the next hurdle.
        if(steeplechaseX <= (this.hurdleBaseX - 25) || steeplechaseX >= (this.hurdleBaseX + 38)) {
            this.hurdleHitPrev = false;
        }
        if(Animation.intersects(this.hurdleBars[steeplechaseIndex], this.finishBar) != 0) {
            // A hit resets the stroke timing, so the rhythm has to be picked up again after the
            // obstacle.
            this.resetRaceTimers();
            if(!this.hurdleHitPrev) {
                this.hurdleHitPrev = true;

                // Moves drag toward 64 by shrinking the gap 64 - drag by a fixed-point factor,
                // then clamps it to 0 to 64.
                this.drag = 64 - (FixedMath.multiply((64 - this.drag) << 16, 39321) >> 16);
                       
                if(this.drag > 64) {
                    this.drag = 64;
                }

                if(this.drag < 0) {
                    this.drag = 0;
                }
                        
                // The knocked hurdle animation plays once from the start.
                this.hurdleBars[steeplechaseIndex].setAnimating(true);
                this.hurdleBars[steeplechaseIndex].setPaused(false);
                this.hurdleBars[steeplechaseIndex].setLoopLimit(1);
            }
        } else if(steeplechaseX > (this.hurdleBaseX - 25) && steeplechaseX < (this.hurdleBaseX + 38)
                && this.athletes[this.currentAthlete].getState() != 4) {
            this.resetRaceTimers();
            if(!this.hurdleHitPrev) {
                this.hurdleHitPrev = true;

                this.drag = 64 - (FixedMath.multiply((64 - this.drag) << 16, 39321) >> 16);

                if(this.drag > 64) {
                    this.drag = 64;
                }

                if(this.drag < 0) {
                    this.drag = 0;
                }

                this.hurdleBars[steeplechaseIndex].setAnimating(true);
                this.hurdleBars[steeplechaseIndex].setPaused(false);
                this.hurdleBars[steeplechaseIndex].setLoopLimit(1);
            }
        }

        // The animation stops on frame 2, the knocked pose, and returns to frame 0 once the hurdle
        // has left the screen.
        if(this.hurdleBars[steeplechaseIndex].getFrame() == 2) {
            this.hurdleBars[steeplechaseIndex].setPaused(true);
            this.hurdleHitPrev = false;
        }
        if(steeplechaseX < -28) {
            this.hurdleHitPrev = false;
            this.hurdleBars[steeplechaseIndex].setFrame(0);
        }   
    }

    // Obstacle collision for the steeplechase (hurdles and water jump)
    private void handleHurdleHit(int hurdleX) {
        int steeplechaseIndex;

        if(this.gameMode == 1) {
            steeplechaseIndex = 4;
        } else {
            steeplechaseIndex = 2;
            }

        // Hurdles 0 and 1 of the cycle react like moveHurdles; the third obstacle only slows the
        // athlete and has no animation.
        if((this.hurdleCount == 0) | (this.hurdleCount == 1)) {
            if(hurdleX <= (this.hurdleBaseX - 25) || hurdleX >= (this.hurdleBaseX + 38)) {
                this.hurdleHitPrev = false;
            }
            if(Animation.intersects(this.hurdleBars[steeplechaseIndex], this.finishBar) != 0) {
                this.resetRaceTimers();
                if(!this.hurdleHitPrev) {
                    this.hurdleHitPrev = true;
                       
                        this.drag = 64 - (FixedMath.multiply((64 - this.drag) << 16, 39321) >> 16);
                       
                        if(this.drag > 64) {
                            this.drag = 64;
                        }

                        if(this.drag < 0) {
                            this.drag = 0;
                        }
                       
                    this.hurdleBars[steeplechaseIndex].setAnimating(true);
                    this.hurdleBars[steeplechaseIndex].setPaused(false);
                    this.hurdleBars[steeplechaseIndex].setLoopLimit(1);
                }
            } else if(hurdleX > (this.hurdleBaseX - 25) && hurdleX < (this.hurdleBaseX + 38)) {
                if(this.athletes[this.currentAthlete].getState() != 4) {
                    this.resetRaceTimers();
                    if(!this.hurdleHitPrev) {
                        this.hurdleHitPrev = true;
                       
                        this.drag = 64 - (FixedMath.multiply((64 - this.drag) << 16, 39321) >> 16);
                       
                        if(this.drag > 64) {
                            this.drag = 64;
                        }

                        if(this.drag < 0) {
                            this.drag = 0;
                        }
                    }

                    this.hurdleBars[steeplechaseIndex].setAnimating(true);
                    this.hurdleBars[steeplechaseIndex].setPaused(false);
                    this.hurdleBars[steeplechaseIndex].setLoopLimit(1);   
                }
            } else {
                this.hurdleHitPrev = false;
            }
            
            if(this.hurdleBars[steeplechaseIndex].getFrame() == 2) {
                this.hurdleBars[steeplechaseIndex].setPaused(true);
            }
            if(hurdleX < -28) {
                this.hurdleHitPrev = false;
                this.hurdleBars[steeplechaseIndex].setFrame(0);
            }    
        } else if(this.hurdleCount == 2) {
            if(hurdleX > (this.hurdleBaseX - 25) && hurdleX < (this.hurdleBaseX + 38)) {
                if(this.athletes[this.currentAthlete].getState() != 4) {
                    this.resetRaceTimers();
                    if(!this.hurdleHitPrev) {
                        this.hurdleHitPrev = true;
                       
                        this.drag = 64 - (FixedMath.multiply((64 - this.drag) << 16, 39321) >> 16);
                       
                        if(this.drag > 64) {
                            this.drag = 64;
                        }

                        if(this.drag < 0) {
                            this.drag = 0;
                        }
                    }
                }
            } else {
                this.hurdleHitPrev = false;
            }
        }
    }

    /**
     * Draws image 13 and five copies of image 14 at the start line, shifted left by the distance;
     * nothing is drawn once they have scrolled past their own width.
     */
    private void drawPowerBar(int steeplechaseX) {
        int x = this.x - steeplechaseX;
        int y = this.y + 98;
        if(steeplechaseX > this.getImageWidth(13)) return;

        this.drawImage(13, x, y);
        y += this.getImageHeight(13);
        for (int i = 0; i < 5; i++) {
            this.drawImage(14, x, y);
            y += this.getImageHeight(14);
        }
    }

    /**
     * Draws the start area sprites for the five lanes and a two-pixel start line; it stops once
     * the distance passes 88.
     */
    private void drawCrowd(Graphics g, int startX) {
        int[] positionsOne = 
        {12, 106, 8, 123, 4, 140, 0, 157, -4, 174};
        int[] positionsTwo = 
        {18, 113, 14, 130, 10, 147, 6, 164, 2, 181};
        int[] positionsThree = 
        {49, 122, 49, 139, 49, 156, 49, 173, 49, 190};

        int x = this.x - startX;
        int y = this.y;

        if(startX > 88) return;

        int j = 0;
        for (int i = 0; i < 5; i++) {
            this.drawImage(26, x + positionsOne[j + 0], y + positionsOne[j + 1]);
            this.drawImage(23, x + positionsThree[j + 0], y + positionsThree[j + 1]);
            // Lane i gets frame 5 - i of image 27, so the top lane uses frame 5 and the bottom
            // lane frame 1.
            this.drawImageClipRestore(27, 5 - i, 8, 9, x + positionsTwo[j + 0], y + positionsTwo[j + 1]);
            j += 2;
        }
        g.drawLine(x + 87, y + 110, x + 87, y + 199);
        g.drawLine(x + 88, y + 110, x + 88, y + 199);
    }

    // Draws the finish area; once past it the result of the race is stored
    private void drawFinishLines(Graphics g, int startX) {
        int[] line1 = {117, 134, 151, 168, 185};
        int baseX = this.x + 176 - startX;
        int baseY = this.y;
        int lineX = 0;
        // The finish area width; crossing it freezes the time, and three times it ends the race.
        int threshold = FixedMath.multiply(11534336, 85196) >> 16;

        if(startX > threshold) {
            // The time is frozen only once, and the finish sound waits for the pending flag so it
            // plays a single time.
            if(!this.finished) {
                this.finalTime = this.elapsedTime;
                this.finished = true;
                this.finishSoundPending = true;
            }
            if(this.finishSoundPending) {
                this.soundStart(1); 
                this.finishSoundPending = false;
            }
    
            if(startX > threshold * 3) {
                this.finishVisible = false;
                this.finishDistance = 0;
                this.soundStop(1);
                this.soundStart(0);

                // Results are stored by mode: practice shows the result menu, the tournament
                // updates the best time and group A scores, and multiplayer records the player's
                // time and moves to the next player or to the race results.
                switch (this.gameMode) {
                    case 0:
                        this.screenState = 11;
                        break;
                    case 1:
                        if(!this.group) {
                            // Best times are kept per race, so a faster run replaces both the time
                            // and the holder name.
                            if(this.bestTimes[this.raceIndex] > this.finalTime) {
                                this.bestTimes[this.raceIndex] = this.finalTime;
                                this.bestHolders[this.raceIndex] = String.valueOf(this.editedName);
                            }
                            this.athletes[this.currentAthlete].setScore(this.finalTime);
                            this.screenState = 20;
                            this.buildGroupScores();
                            break;
                        }
                        this.screenState = 20;	
                        this.buildGroupTimes();
                    break;
                    case 2:
                        this.playerTimes[this.resultRace][this.resultPlayer] = this.finalTime;
                        
                        if(this.bestTimes[this.resultRace] > this.finalTime) {
                            this.bestTimes[this.resultRace] = this.finalTime;
                            this.bestHolders[this.resultRace] = String.valueOf(this.playerNames[this.resultPlayer]);
                        }
                            
                        // After the last player the results screen appears and resultPlayer starts
                        // again at 0 for the next race.
                        this.resultPlayer++;
                        if(this.resultPlayer >= this.playerCount) {
                            this.resultPlayer = 0;
                            this.screenState = 15;
                            break;
                        }
                        this.screenState = 14;
                    break;
                    default:
                    break;
                }
                return;
            }
        }

        // Five lane marks per row, 25 pixels apart, for each of the five lanes.
        for (int i = 0; i < 5; i++) {
            int x2 = 0;
            for (int j = 0; j < 5; j++) {
                lineX = baseX + x2;
                int lineY = baseY + line1[i];
                g.drawLine(lineX, lineY, lineX, lineY + 12);
                x2 += 25;
            }
        }

        int lineY = baseY + 114;
        this.drawImage(25, lineX + 6, lineY);
        lineX += 25;
        this.drawImage(24, lineX, this.y + 28);
        g.drawLine(lineX + 0, lineY, lineX + 0, lineY + 85);
        g.drawLine(lineX + 1, lineY, lineX + 1, lineY + 85);
        g.drawLine(lineX + 2, lineY, lineX + 2, lineY + 85);
    }

    // Key presses lower the drag, waiting raises it
    private void updateSpeed() {
        int speedChange;
        // A changed phase means a stroke arrived: an interval under 200 ms lowers drag by (200 -
        // interval) / 66, so 0 ms lowers it by 3 and 120 ms by 1.
        if(this.pressPhase != this.lastPressPhase) {
            this.lastPressPhase = this.pressPhase;
            int influenceRate;

            if(this.lastPressInterval < 200L) {
                influenceRate = (int) ((200L - this.lastPressInterval) / 66L);
            } else {
                influenceRate = 0;
            }
            speedChange = -influenceRate;
        } else {
            // With no stroke drag rises by the time since startTime divided by 200 on every frame,
            // so 450 ms without a stroke adds 2 per frame.
            speedChange = (int) (GameBaseCanvas.getElapsedTime() - this.startTime) / 200;
        }
        this.drag += speedChange;  
        if(this.drag < 0) {
            this.drag = 0;
        }

        if(this.drag > 64) {
            this.drag = 64;
        }
    }

    /**
     * Draws the speed meter and the race clock; the meter width grows with drag up to 75 pixels
     * and fills from the right.
     */
    private void drawTimerPanel(Graphics g, int x, int y) {
        int timerValue = 0;
        int progressWidth = FixedMath.multiply(this.drag << 16, 76800) >> 16;
        if(progressWidth > 75) {
            progressWidth = 75;
        }
        
        // The clock counts only after GO or a valid start; before that the start time keeps moving
        // so the display stays at zero.
        if(this.gameStarted | !this.waitingForGo) {
            timerValue = (int) (GameBaseCanvas.getElapsedTime() - this.raceClockStart);
        } else {
            this.raceClockStart = GameBaseCanvas.getElapsedTime();
        }
        this.drawImage(16, x, y);
        this.drawImage(15, x + 2, y + 17);
        
        g.setColor(0xFFFFFF);
        this.drawImage(17, x + 1, y + 3);
        g.setColor(0xCFFFFE);
        g.fillRect((x + 1) + 75 - progressWidth, y + 3, progressWidth, 12);
        this.drawImage(18, x + 1, y + 9);

        this.elapsedTime = timerValue;
        // After the finish the clock shows the frozen time, while elapsedTime keeps its live
        // value.
        if(this.finished) {
            timerValue = this.finalTime;
        }
        String timeText = this.formatTime(timerValue);
 
        this.drawSmallText(timeText, (this.x + 77) - timeText.length() * 9, this.y + 20);
    }

    // Formats milliseconds as MM:SS:hh
    private String formatTime(int rawMillis) {
        // Example: 129265 ms gives 2 minutes, 9 seconds and 26 hundredths, shown as 02:09:26.
        int minutes = rawMillis / 60000;
        int seconds = (rawMillis / 1000) % 60;
        int hundredths = (rawMillis % 1000) / 10;

        String hundredthsText;
        if(hundredths < 10) {
            hundredthsText = "0" + hundredths;
        } else {
            hundredthsText = Integer.toString(hundredths);
        }

        String secondsText;
        if(seconds < 10) {
            secondsText = "0" + seconds;
        } else {
            secondsText = Integer.toString(seconds);
        }

        String minutesText;
        if(minutes < 10) {
            minutesText = "0" + minutes;
        } else {
            minutesText = Integer.toString(minutes);
        }

        return minutesText + ":" + secondsText + ":" + hundredthsText;
    }

    /**
     * Large digit font: '0' to '9' use frames 0 to 9 and ':' frame 10, each 9 pixels wide; any
     * other character except a space repeats the previous frame.
     */
    private void drawSmallText(String text, int x, int y) {
        int digit = 0;
        this.saveClip();

        for (int i = 0; i < text.length(); i++) {
            int tx = x + 9 * i;
            char c = text.charAt(i);

            if (c >= '0' && c <= '9') {
                digit = c - '0';
            } else if (c == ':') {
                digit = 10;
            }

            if (c != ' ') {
                this.drawImageClip(19, digit, 9, 16, tx, y);
            }
        }

        this.restoreClip();
    }

    private void drawTrackLines(Graphics g) {
        int lineY;
        int[] lineYs = {114, 131, 148, 165, 182, 199};
        g.setColor(16777215);

        for (int i = 0; i < 6; i++) {
            lineY = this.y + lineYs[i];
            g.drawLine(this.x + 0, lineY, this.x + 176, lineY);
        }
    }

    private void drawLaneSlice(Graphics g, int offsetX) {
        // One vertical line moving left, repeating every 240 units; the clip set here keeps it
        // inside the lanes and is undone by the caller's restoreClip.
        int lineWidth = 176 - offsetX % 240;

        g.setColor(16777215);

        g.setClip(this.x + 0, this.y + 114, 176, 85);
        g.drawLine(this.x + lineWidth, this.y + 0, this.x + lineWidth, this.y + 196);
    }

    /**
     * Four 90-pixel frames of image 28 placed 110 apart scroll at half speed and repeat every 440;
     * past 264 a second copy enters from the right.
     */
    private void drawTrackLanes(int runnerStrokeIncrement) {
        int lineX = this.x;
        int lineY = this.y + 79;

        this.saveClip();

        int strokeIndex = (runnerStrokeIncrement >> 1) % 440;
        if(strokeIndex > 264) {
            for (int i = 0; i < 4; i++) {
                this.drawImageClip(28, i, 90, 17, (lineX - strokeIndex + 440), lineY);
                lineX += 110;
            }
        }

        lineX = this.x;
        for (int i = 0; i < 4; i++) {
            this.drawImageClip(28, i, 90, 17, lineX - strokeIndex, lineY);
            lineX += 110;
        }

        this.restoreClip();
    }

    private void drawScrollingLayer(int spriteIndex, int offsetX, int baseY) {
        // When the layer's right edge would leave a gap in the 176-pixel view, a second copy is
        // drawn right after it; an image 300 wide at offset 200 gets a second copy at x + 100.
        if (offsetX > this.getImageWidth(spriteIndex) - 176) {
            this.drawImage(spriteIndex, this.x - offsetX + this.getImageWidth(spriteIndex),
                    this.y + baseY);
        }

        this.drawImage(spriteIndex, this.x - offsetX, this.y + baseY);
    }

    // Places the menu items off screen to the left, each further out than the previous
    private void layoutItems(String[] items, int[] target) {
        // Item i starts at x minus its width minus 64 for each item from i to the end; with seven
        // items PRACTICE starts 64 + 448 pixels left of the area.
        int pixelsOffset = items.length << 6;
        int y;
        for (int i = 0; i < items.length; i++) {
            y = this.x - ((items[i].length() << 3) + pixelsOffset);
            pixelsOffset -= 64;
            target[i] = y;
        }
    }

    private void scrollItems(String[] items, int[] target, boolean forward) {
        int pixelsOffset = items.length << 6;
        int itemLength;

        int y;
        int newX = 0;
        
        // Items move right 16 pixels per frame until centred. In the main menu item 0 has the
        // longest way to go, so when it arrives the whole menu is in and keys are accepted.
        if(forward) {
            int moveItemSpeed = 16;
            itemLength = items.length;
            for (int i = 0; i < itemLength; i++) {
                newX = ((this.getWidth() - (items[i].length() << 3)) >> 1);

                if(target[i] < newX) {
                    target[i] += moveItemSpeed;
                }
                if(target[i] > newX) {
                    if(i == 0) {
                        this.menuClosed = true;
                    }
                    target[i] = newX;
                }
            }
        } else {
            // Items move back 16 pixels per frame to their layoutItems positions, each waiting
            // until the previous item has moved left of its own centre minus 16 pixels per row
            // index.
            int moveItemSpeed = 16;
            itemLength = items.length;
            for (int i = 0; i < itemLength; i++) {
                newX = ((this.getWidth() - (items[i].length() << 3)) >> 1);
                y = this.x - ((items[i].length() << 3) + pixelsOffset);
                pixelsOffset -= 64;

                int previousItem = 0;
                if(i != 0) {
                    previousItem = i - 1;
                }
                if(target[previousItem] > (newX - (i << 4)))
                    continue;
                if(target[i] > y) {
                    target[i] -= moveItemSpeed;
                }
                if(target[i] < y) {
                    target[i] = y;
                }
            }
        }
    }

    /**
     * 15 by 18 tiles of 12 pixels cover the 176 by 208 area; tile 0 is left white, and the
     * animation frame for the next paint is chosen after drawing.
     */
    private void drawBackground(Graphics g) {
        int index = currentTileFrame * 270;
        int startY = this.y;

        this.saveClip();
        g.setColor(0xFFFFFF);
        g.fillRect(this.x, this.y, 176, 208);

        for (int y = 0; y < 18; y++) {
            int txStart = this.x;
            for (int txIndex = 0; txIndex < 15; txIndex++) {
                byte tile = super.tables[0][index++];
                if (tile != 0) {
                    this.drawImageClip(1, tile, 12, 12, txStart, startY);
                }
                txStart += 12;
            }
            startY += 12;
        }

        this.restoreClip();
        this.drawImage(33, (this.getWidth() - this.getImageWidth(33)) >> 1, this.y + 198);
        currentTileFrame = (this.frameTick >> 1) & 15;
    }

    // Panel that grows (or shrinks) by 8 pixels per frame; the title is drawn once it is done
    private void drawAnimatedPanel(Graphics g, int x, int y, int w, int h, boolean opening) {
        // The panel gets 16 extra pixels of height for the title and hint bars, and moves up 8 to
        // make room.
        h = h + 16;
        y = y - 8;

        int panelWidth = this.menuW;
        int panelHeight = this.menuH;

        this.saveClip();
        this.drawImageClip(4, 0, 8, 8, x, y);

        int i = (panelWidth >> 3) - 1;
        for (int j = 0, nx = x + 8; j < i; j++, nx += 8) {
            this.drawImageClip(4, 6, 8, 8, nx, y);
            this.drawImageClip(4, 7, 8, 8, nx, y + panelHeight);
        }

        i = (panelHeight >> 3) - 1;
        for (int j = 0, ny = y + 8; j < i; j++, ny += 8) {
            this.drawImageClip(4, 4, 8, 8, x, ny);
            this.drawImageClip(4, 5, 8, 8, x + panelWidth, ny);
        }

        this.drawImageClip(4, 1, 8, 8, x + panelWidth, y);
        this.drawImageClip(4, 2, 8, 8, x + panelWidth, y + panelHeight);
        this.drawImageClip(4, 3, 8, 8, x, y + panelHeight);
        this.restoreClip();

        g.setColor(0xFFFFFF);
        g.fillRect(x + 8, y + 8, panelWidth - 8, panelHeight - 8);

        // Opening grows the width first, with the height held at 16, then the height; for a 120 by
        // 82 panel that is 15 width steps, then the height goes from 16 to 104 in 11 steps, then
        // panelOpen.
        if(opening) {
            if(this.menuW < w) {
                this.menuW += 8;
                this.menuH = 16;
            } else if(this.menuH < h) {
                this.menuH += 8;
            } else {
                this.panelOpen = true;
            }
        } else {
            // Closing shrinks the width down to 16 and then the height down to 8 before setting
            // panelOpen.
            if(this.menuW > 16) {
                this.menuW -= 8;
            } else if(this.menuH > 8) {
                this.menuH -= 8;
            } else {
                this.panelOpen = true;
            }
        }

        if(this.panelOpen) {
            this.drawMenuTitle(g, y + 2);
        }
    }

    /**
     * Same border tiles as drawAnimatedPanel at a fixed size: frames 0 to 3 are corners and 4 to 7
     * edges, with a white fill inside.
     */
    private void drawPanel(Graphics g, int x, int y, int w, int h) {
        int i, j, nx, ny;

        int panelWidth = w;
        int panelHeight = h;

        this.saveClip();
        this.drawImageClip(4, 0, 8, 8, x, y);

        i = (panelWidth >> 3) - 1;
        for (j = 0, nx = x + 8; j < i; j++, nx += 8) {
            this.drawImageClip(4, 6, 8, 8, nx, y);
            this.drawImageClip(4, 7, 8, 8, nx, y + panelHeight);
        }

        i = (panelHeight >> 3) - 1;
        for (j = 0, ny = y + 8; j < i; j++, ny += 8) {
            this.drawImageClip(4, 4, 8, 8, x, ny);
            this.drawImageClip(4, 5, 8, 8, x + panelWidth, ny);
        }

        this.drawImageClip(4, 1, 8, 8, x + panelWidth, y);
        this.drawImageClip(4, 2, 8, 8, x + panelWidth, y + panelHeight);
        this.drawImageClip(4, 3, 8, 8, x, y + panelHeight);
        this.restoreClip();

        g.setColor(0xFFFFFF);
        g.fillRect(x + 8, y + 8, panelWidth - 8, panelHeight - 8);
    }

    /**
     * One frame of the game loop: waits for the frame time, updates the frame counters, repaints
     * and queues itself again with callSerially; startGame runs it once on its own thread to start
     * the loop.
     */
    public void run() {
        try {
        if (this.screenState == 0) {
            // While loading, the loop only sleeps so startGame's loading gets the processor.
            GameBaseCanvas.sleepMillis(100);
        } else {
            this.waitFrame(20);

            // On the pause, settings and help screens prevTick follows the frame count minus
            // pauseStart, so on return frameTick continues from pauseStart rather than jumping
            // over the paused frames.
            if((this.screenState == 8) | (this.screenState == 9) | (this.screenState == 10)) {
                this.prevTick = this.getFrameCount() - this.pauseStart;
                this.frameTick = this.prevTick;
            } else {
                this.frameTick = this.getFrameCount() - this.prevTick;
                this.hdRenderedFrames++;

                if (this.hdRenderedFrames == 0) {
                    this.fps = 1;
                } else {
                    // Example: 30 frames over 20 iterations gives 30 * 65536 / 20 = 98304, a ratio
                    // of 1.5.
                    this.fps = (int) ((((long) (this.frameTick << 8) << 32) / (this.hdRenderedFrames << 8)) >> 16);
                }
            }
        }

        this.repaint();
        // Exit saves the records and stops the music before quitting, and no further frame is
        // queued.
        if(this.exitRequested) {
            this.exitRequested = true;
            this.saveData();
            this.soundStop(0);
            AXRMain.quit();
        } else {
            display.callSerially(this);
        }
        } catch (OutOfMemoryError error) {
            showRestartInfo();
        } catch(Exception ex) {
            showError(ex, 0);
        }
    }

    /**
     * Bitmap font: A to Z are glyphs 0 to 25, digits 26 to 35 and punctuation 36 to 58; an
     * unlisted character repeats the previous glyph, and spaces advance without drawing.
     */
    private void drawText(String text, int positionX, int positionY, int spriteWidth, int spriteHeight, int mapId) {
        int characterIndex = 0;
        this.saveClip();

        for (int i = 0; i < text.length(); i++) {
            int textX = positionX + (spriteWidth * i + 2);
            char textChar = text.charAt(i);
            if(textChar >= '0' && textChar <= '9') {
                characterIndex = textChar - '0' + 26;
            } else if(textChar >= 'A' && textChar <= 'Z') {
                characterIndex = textChar - 'A';
            } else if(textChar == '.') {
                characterIndex = 36;
            } else if(textChar == ',') {
                characterIndex = 37;
            } else if(textChar == '_') {
                characterIndex = 38;
            } else if(textChar == '/') {
                characterIndex = 39;
            } else if(textChar == '+') {
                characterIndex = 40;
            } else if(textChar == '-') {
                characterIndex = 41;
            } else if(textChar == '&') {
                characterIndex = 42;
            } else if(textChar == '!') {
                characterIndex = 43;
            } else if(textChar == '?') {
                characterIndex = 44;
            } else if(textChar == '#') {
                characterIndex = 45;
            } else if(textChar == '^') {
                characterIndex = 46;
            } else if(textChar == '(') {
                characterIndex = 47;
            } else if(textChar == ')') {
                characterIndex = 48;
            } else if(textChar == '[') {
                characterIndex = 49;
            } else if(textChar == ']') {
                characterIndex = 50;
            } else if(textChar == '\\') {
                characterIndex = 51;
            } else if(textChar == '=') {
                characterIndex = 52;
            } else if(textChar == ';') {
                characterIndex = 53;
            } else if(textChar == ':') {
                characterIndex = 54;
            } else if(textChar == '<') {
                characterIndex = 55;
            } else if(textChar == '>') {
                characterIndex = 56;
            } else if(textChar == '*') {
                characterIndex = 58;
            }
            if (textChar != ' ') {
                this.drawImageClip(mapId, characterIndex, spriteWidth, spriteHeight, textX, positionY);
            }
        }

        this.restoreClip();
    }

    /**
     * Losing the screen during a race opens the pause menu; on other screens except loading the
     * music stops.
     */
    protected void hideNotify() {
        if(this.screenState == 7) {
            this.pauseGame();
        } else if(this.screenState != 0) {
            this.soundStop(0);
        }
    }

    protected void showNotify() {
        // On the race, pause, help, settings and loading screens the music stays off and only a
        // repaint is asked for; any other screen restarts the music.
        if (this.screenState == 7) {
            this.repaint();
        } else if (this.screenState == 0) {
            this.repaint();
        } else if(this.screenState == 8) {
            this.repaint();
        } else if(this.screenState == 10) {
            this.repaint();
        } else if (this.screenState == 9) {
            this.repaint();
        } else {
            this.soundStart(0);
        }
    }

    /**
     * Loading order matters: the canvas and loop thread start first so the bar animates, then
     * images, tables, sprites and sound players are created, and resetMenu runs last because it
     * loops over the sprites.
     */
    public void startGame() {
		try {
                    this.phase = 0;
                    this.loadTotal = 53;
                    this.screenState = 0;

                    this.repaint();

                    this.display = midlet.display;
                    this.display.setCurrent(this);

                    this.gameThread = new Thread(this);
                    this.gameThread.start();
                    this.phase = 1;

                    GameBaseCanvas.loadProgress = 0;
                    this.loadImageRange(1, 35, false);

                    GameBaseCanvas.tablesLoaded = 0;
                    this.loadTableRange(0, 9, false);
                    this.phase = 2;

                    this.athletes = new AthleteSprite[9];
                    this.createAthletes();
                   
                    // Input mode 0 gets music and effects, modes 1 and 3 effects only, and mode 2
                    // no sound players at all; soundStart and soundStop follow the same split.
                    switch(GameBaseCanvas.inputMode) {
			case 0:
	                    soundA = new SoundPlayer(super.tables[8], 0);
	                    soundB = new SoundPlayer(super.tables[7], 0);
	                   
	                    soundMusic = new SoundPlayer(super.tables[6], 1);
	                    soundMusic.play(0);
				break;
			case 1:
	                    soundA = new SoundPlayer(super.tables[8], 0);
	                    soundB = new SoundPlayer(super.tables[7], 0);
			break;
			case 3:
	                    soundA = new SoundPlayer(super.tables[8], 0);
	                    soundB = new SoundPlayer(super.tables[7], 0);
			break;
			default:
			break;
                    }
	                System.gc();
	                this.startFrameTimer(20);
                    this.resetMenu();
	              
	                this.started = true;
		} catch (OutOfMemoryError error) {
            showRestartInfo();
		} catch (IllegalArgumentException error) {
            showRestartInfo();
        } catch(Exception ex) {
            showError(ex, 3);
        }
		
	}

    /**
     * Returns to the title screen and rewinds the panel animation, item positions, title slide and
     * race clock, and clears every sprite's effect.
     */
    private void resetMenu() {
        this.screenState = 1;
        this.menuW = 0;
        this.menuH = 0;
        this.panelOpen = false;
        this.menuClosed = false;

        this.layoutItems(mainMenuItems, xArray);
        this.titleOffset = this.x - 64;
        this.raceClockStart = GameBaseCanvas.getElapsedTime();
        for (int i = 0; i < this.athletes.length; i++) {
            this.athletes[i].effect = false;
        }
    }

    /**
     * Reads five records: holder names 4 x 8 bytes, best times 4 x 4 big-endian bytes, four
     * setting flags, six player names of 8 bytes and the tournament name of 8 bytes; any exception
     * makes saveData write the current values instead.
     */
    public void loadSaveData() {
        int offset = 0;
        int offset1 = 0;
        int offsetSettings = 0;

        byte[] names = null;
        byte[] times = null;
        byte[] saveSettings = null;
        byte[] absignedPlayerNames = null;
        byte[] userInputName = null;

		this.setStoreName("AthleteXXLRunning.xen");
		nameBuffer = new char[8];

        try {
            names = this.readRecord(1);
            times = this.readRecord(2);
            saveSettings = this.readRecord(3);
            absignedPlayerNames = this.readRecord(4);
            userInputName = this.readRecord(5);

            for (int l = 0; l < 4; l++) {
                for (int i2 = 0; i2 < 8; i2++) {
                    nameBuffer[i2] = (char) names[offset + i2];
                }
                offset += 8;
                bestHolders[l] = String.valueOf(nameBuffer);
                // Bytes are signed, so each shifted byte is masked to its own 8 bits; for example
                // bytes 0x00, 0x00, 0x37, 0xD9 rebuild 14297.
                int i3 = times[offset1 + 0];
                i3 = i3 << 24;
                i3 = i3 & 0xFF000000;

                int i4 = times[offset1 + 1];
                i4 = i4 << 16;
                i4 = i4 & 0x00FF0000;

                int i5 = times[offset1 + 2];
                i5 = i5 << 8;
                i5 = i5 & 0x0000FF00;

                int i6 = times[offset1 + 3];
                i6 = i6 & 0x000000FF;

                int i7 = i3 | i4 | i5 | i6;
                bestTimes[l] = i7;
                offset1 += 4;
            }


            for (int i8 = 0; i8 < 6; ) {
                for (int i9 = 0; i9 < 8; ) {
                    playerNames[i8][i9] = (char) absignedPlayerNames[offsetSettings + i9];
                    i9++;
                }
                offsetSettings += 8;
                i8++;
            }

            for (int i12 = 0; i12 < 8; ) {
                this.editedName[i12] = (char) userInputName[i12];
                i12++;
            }

            GameBaseCanvas.sfxEnabled = (saveSettings[0] == 1);
            GameBaseCanvas.musicEnabled = (saveSettings[1] == 1);
            GameBaseCanvas.running = (saveSettings[2] == 1);
            GameBaseCanvas.paused = (saveSettings[3] == 1);
        } catch (Exception error) {
            this.saveData();
        }
    }

    /**
     * Writes the same five records in the layout loadSaveData reads; only the low 8 bits of each
     * name character are kept.
     */
    public void saveData() {
        int offset = 0;
        int offset1 = 0;
        int offsetSettings = 0;

        int timeValue;

        byte[] names = null;
        byte[] times = null;
        byte[] saveSettings = null;
        byte[] absignedPlayerNames = null;
        byte[] userInputName = null;
                
		this.setStoreName("AthleteXXLRunning.xen");
		this.createStore(null);
		
		names = new byte[32];
        times = new byte[16];

        absignedPlayerNames = new byte[48];
        userInputName = new byte[8];

    		saveSettings = new byte[4];
            saveSettings[0] = (byte) (GameBaseCanvas.sfxEnabled ? 1 : 0);
            saveSettings[1] = (byte) (GameBaseCanvas.musicEnabled ? 1 : 0);
            saveSettings[2] = (byte) (GameBaseCanvas.running ? 1 : 0);
            saveSettings[3] = (byte) (GameBaseCanvas.paused ? 1 : 0);

            for (int l = 0; l < 4; l++) {
                for (int i2 = 0; i2 < 8; i2++) {
                    names[offset + i2] = (byte) bestHolders[l].charAt(i2);
                }
                offset += 8;
                timeValue = bestTimes[l];

                // Each time is split into four bytes, most significant first, the reverse of the
                // rebuild in loadSaveData.
                times[offset1 + 0] = (byte) ((timeValue & 0xFF000000) >> 24);
                times[offset1 + 1] = (byte) ((timeValue & 0x00FF0000) >> 16);
                times[offset1 + 2] = (byte) ((timeValue & 0x0000FF00) >> 8);
                times[offset1 + 3] = (byte) (timeValue & 0x000000FF);
                offset1 += 4;
            }

            for (int i8 = 0; i8 < 6; ) {
                for (int i9 = 0; i9 < 8; ) {
                    absignedPlayerNames[offsetSettings + i9] = (byte) this.playerNames[i8][i9];
                    i9++;
                }
                offsetSettings += 8;
                i8++;
            }

            for (int i12 = 0; i12 < 8; ) {
                userInputName[i12] = (byte) this.editedName[i12];
                i12++;
            }

    		
            this.writeRecord(names, 1);
            this.writeRecord(times, 2);
            this.writeRecord(saveSettings, 3);


            this.writeRecord(absignedPlayerNames, 4);
            this.writeRecord(userInputName, 5);
    }
    
	/**
	 * Resets the race state for menuCursor's race: drag starts at 64, the slowest, with the
	 * countdown waiting and no finish seen.
	 */
	private void startRace() {
		this.drag = 64;
		this.gameStarted = false;
		this.hurdleBaseX = 49;
		this.stripOffset = 0;
		this.stripAccum = 0;
		this.waitingForGo = true;
		this.startMarkSet = false;
		this.goElapsed = 0;
		this.goTime = 0;
		this.obstacleArmed = true;
		this.hurdleCount = 0;
		// Row of athleteParams for this race and difficulty; the steeplechase on the hardest level
		// gives 3 * 3 + 2 = 11, the last row.
		int paramRow = this.menuCursor * 3 + this.difficulty;
		this.resetRaceTimers();
		this.resetRace();
		this.soundStop(0);
		// In the tournament every sprite gets fresh random parameters for this race; other modes
		// only reset and disable each sprite.
		if (this.gameMode == 1) {
			for (int i = 0; i < this.athletes.length; i++) {
				int p1 = FixedMath.wrapToRange(this.random.nextInt(), this.athleteParams[paramRow][0], this.athleteParams[paramRow][1]);
				int p2 = FixedMath.wrapToRange(this.random.nextInt(), this.athleteParams[paramRow][2], this.athleteParams[paramRow][3]) * 100;
				int p3 = FixedMath.wrapToRange(this.random.nextInt(), this.athleteParams[paramRow][4], this.athleteParams[paramRow][5]) * 100;
				int p4 = FixedMath.wrapToRange(this.random.nextInt(), this.athleteParams[paramRow][6], this.athleteParams[paramRow][7]);
				int p5 = FixedMath.wrapToRange(this.random.nextInt(), this.athleteParams[paramRow][8], this.athleteParams[paramRow][9]);
				this.athletes[i].resetRun();
				this.athletes[i].setState(0);
				this.athletes[i].effect = true;
				this.athletes[i].setAiParams(p1, p2, p3, p4, p5);
				System.out.println(p1);
				this.athletes[i].startRun();
			}
			this.currentAthlete = 0;
		} else {
			for (int i = 0; i < this.athletes.length; i++) {
				this.athletes[i].resetRun();
				this.athletes[i].setState(0);
				this.athletes[i].effect = true;
				this.athletes[i].startRun();
				this.athletes[i].setEnabled(false);
			}
		}
		this.finishVisible = false;
		this.finishDistance = 0;
		this.finished = false;
		this.raceFlag = false;
		// Obstacles exist only for the hurdles and the steeplechase.
		if ((this.menuCursor == 2) | (this.menuCursor == 3)) {
			this.createHurdles();
		}
		this.goSoundPlayed = false;
		this.athletes[this.currentAthlete].setEnabled(false);
		this.showHints = false;
		// Outside the tournament the race is always run as group A, so race input is accepted.
		if (this.gameMode != 1) {
			this.group = false;
		}
		this.listScroll = 0;
	}

	/**
	 * Keeps the last fps and restarts the frame timer and every counter, so the next fps ratio is
	 * measured from zero.
	 */
	private void resetRace() {
		if (this.fps != 0) {
			this.bestFps = this.fps;
		}
		this.startFrameTimer(20);
		this.frameTick = 0;
		this.hdRenderedFrames = 0;
		this.prevTick = 0;
		this.pauseStart = 0;
		this.pauseFrames = 0;
		this.gapFrames = 0;
	}

	/**
	 * Builds the nine sprites, giving each a different laneStats row by drawing until an unused
	 * row comes up; athleteIndex feeds the loading bar.
	 */
	private void createAthletes() {
		int athleteIndex;

		boolean[] flags = new boolean[9];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
		
		lastAthleteIndex = -1L;
		for (int i = 0; i < this.athletes.length; i++) {
			this.athleteIndex = i;
			do {
				athleteIndex = (random.nextInt() & 0xFF) % 9;
			} while (flags[athleteIndex]);
			
			flags[athleteIndex] = true;
			this.athletes[i] = new AthleteSprite(this, RaceCanvas.laneStats[athleteIndex], true);
			this.athletes[i].setState(3);
			this.athletes[i].effect = false;
			lastAthleteIndex = i;
		}
	}

	/**
	 * Places the invisible collision box at the player's lane and the five hurdle bars at x = 264
	 * on rows 17 pixels apart, reusing bars built on earlier races.
	 */
	private void createHurdles() {
		int x = 264;

        int[] yTable = {
            92, 109, 126, 143, 160
        };

        this.finishBar = new Animation(32, this);
        this.finishBar.setVisible(false);
        
        this.secondBar = new Animation(31, this);
        this.secondBar.setVisible(true);

        // The player runs in lane 4 in the tournament and lane 2 otherwise, so the collision box
        // follows that lane.
        if(this.gameMode == 1) {
            this.finishBar.setPosition(this.hurdleBaseX, this.hurdleY[4], true);
        }
        else {
            this.finishBar.setPosition(this.hurdleBaseX, this.hurdleY[2], true);
        }

        this.finishBar.updateBox(50, 30);

        this.secondBar.setPosition(x, 114, true);
        this.secondBar.updateBox(50, 20);
                
        for (int i = 0; i < 5; i++) {
            if(this.hurdleBars[i] == null) {
                this.hurdleBars[i] = new Animation(30, 3, 200, this);
            }
            this.hurdleBars[i].setVisible(true);
            this.hurdleBars[i].setAnimating(false);
            this.hurdleBars[i].setPosition(x, yTable[i], true);
            this.hurdleBars[i].updateBox(50, 50);
            this.hurdleBars[i].setLoopLimit(1);
        }
	}

	/**
	 * Records the moment of pausing; run() uses pauseStart to keep frameTick still while paused.
	 */
	private void pauseGame() {
        this.gapFrames = GameBaseCanvas.getElapsedTime();
        this.pauseStart = this.frameTick;
        this.screenState = 8;
    }

    // Gives every multiplayer lane a random athlete, never the same one twice in a row
    private void assignLanePlayers() {
        // Also clears multiplayer progress; lastPlayer starts at 0, so the first lane never gets
        // sprite 0, and later lanes only differ from the lane before them.
        int lastPlayer = 0;

        this.lanePlayers = new int[6];
        this.playerTimes = new int[4][6];

        this.resultPlayer = 0;
        this.resultRace = 0;

        this.menuCursor = 0;
        this.playerCursor = 0;
        this.setupRow = 0;
        this.editCharIndex = 0;

        int candidate, minRandom, maxRandom;
        for (int i = 0; i < 6; i++) {
            candidate = (random.nextInt() & 0xFF) % 8;
            minRandom = 0;
            maxRandom = 7;
            for (; candidate == lastPlayer; candidate = FixedMath.wrapToRange(random.nextInt(), minRandom, maxRandom)) {}
            lastPlayer = candidate;
            this.lanePlayers[i] = candidate;
        }
    }

    /**
     * Index 0 plays the music, 1 the finish sound and 2 the GO sound; each mode only calls the
     * players startGame created for that mode.
     */
    private void soundStart(int index) {
        switch(GameBaseCanvas.inputMode) {
			case 0:
                switch(index) {
                    case 0:
                        this.soundMusic.play(0);
                    break;
                    case 1:
                        this.soundB.play(1);
                    break;
                    case 2:
                        this.soundA.play(1);
                    break;
                    default:
                    break;
                }
			break;
			case 1:
                switch(index) {
                    case 1:
                        this.soundB.play(1);
                    break;
                    case 2:
                        this.soundA.play(1);
                    break;
                    default:
                    break;
                }
			break;
			case 3:
                switch(index) {
                    case 1:
                        this.soundB.play(1);
                    break;
                    case 2:
                        this.soundA.play(1);
                    break;
                    default:
                    break;
                }
			break;
			default:
			break;
        }
    }

    /**
     * Mirrors soundStart: index 0 stops the music, 1 and 2 the effects, and input mode 2 does
     * nothing.
     */
    private void soundStop(int index) {
        switch(GameBaseCanvas.inputMode) {
			case 0:
                switch(index) {
                    case 0:
                        this.soundMusic.stop();
                    break;
                    case 1:
                        this.soundB.stop();
                    break;
                    case 2:
                        this.soundA.stop();
                    break;
                    default:
                    break;
                }
			break;
			case 1:
                switch(index) {
                    case 1:
                        this.soundB.stop();
                    break;
                    case 2:
                        this.soundA.stop();
                    break;
                    default:
                    break;
                }
			break;
			case 3:
                switch(index) {
                    case 1:
                        this.soundB.stop();
                    break;
                    case 2:
                        this.soundA.stop();
                    break;
                    default:
                    break;
                }
			break;
			default:
			break;
        }
    }
}
