package com.sellaza.games.HeadSkiCup2005;

import com.sellaza.games.common.BaseCanvas;
import com.sellaza.games.common.FixedMath;
import com.sellaza.games.common.SoundPlayer;
import com.sellaza.games.common.Sprite;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkiRaceCanvas extends BaseCanvas
  implements Runnable
{
  /**
   * Value handed to drawProgressBar while screenState is 23, rebuilt on each paint from
   * loadProgress and the other counters selected by stageIndex.
   */
  private int progress;
  /**
   * Selects both the key handler in keyPressed and the painter in paint; 0 is the title shown
   * while loading, 7 the running race, 8 to 10 the pause screens and 23 the loading bar.
   */
  private int screenState = 0;

  /**
   * Screen that fire returns to from the about text: 2 when it was opened from the main menu
   * (state 4) and 8 when opened from the pause menu (state 10).
   */
  private int nextScreenState;
  private Display display;
  /**
   * Polled by run after each repaint; once it is set, run stops the music, saves and quits instead
   * of scheduling the next frame.
   */
  private boolean quitRequested = false;
  private Font textFont;
  private HCMain midlet;
  private Thread gameThread;
  /**
   * Timer frames counted since the last resetTimers, less frameLag. It times the push-off
   * animation, the idle poses, the blinking prompts and the length of a rock bump.
   */
  private int raceTicks;
  /**
   * raceTicks captured at the moment of pausing. While a pause screen is up, run sets frameLag to
   * the elapsed frames minus this value, so after resuming raceTicks carries on from the paused
   * count instead of jumping by the frames spent paused.
   */
  private int pausedFrame;
  /**
   * Frames subtracted from getElapsedFrames to get raceTicks; only run changes it, during the
   * pause states, and resetTimers clears it.
   */
  private int frameLag;
  private int frameCount;
  /**
   * Fixed-point ratio of raceTicks to frameCount computed by run, that is timer frames per loop
   * pass. Every speed, angle step and steering step is multiplied by it, so motion keeps pace with
   * the timer when passes run slowly.
   */
  private int speedFactor;
  /**
   * Last nonzero speedFactor, saved by resetTimers. updateSkier uses it while the skier waits at
   * the start, when the tick counters are being reset on every frame and speedFactor itself is not
   * meaningful.
   */
  private int baseSpeed;
  /**
   * Total that the loading bar measures loaded items against.
   */
  private int menuItemCount;
  /**
   * Millisecond stamp the race clock counts from. getRaceTime stamps it again on every frame
   * before the push-off, so the clock reads 0 on the first skiing frame.
   */
  private int startTime2;
  /**
   * Milliseconds spent on the pause screen, subtracted from the race clock. On pausing, pauseStamp
   * becomes now minus pauseOffset, and drawPauseScreen sets pauseOffset to now minus pauseStamp; a
   * first pause at 10000 painted again at 13000 removes 3000 ms from the time.
   */
  private int pauseOffset;
  private int pauseStamp;
  // sound and music as they were when the canvas was hidden; null while it is shown
  private boolean[] soundBeforeHide;
  /**
   * Distance of the previous frame; positionDelta is the difference, and gates, obstacles, snow
   * patches and flakes scroll by it or by a fraction of it.
   */
  private int prevPosition;
  private int positionDelta;
  /**
   * Left edge of the 176 by 208 layout centred on the screen; on a 240 pixel wide display it is
   * (240 - 176) >> 1 = 32.
   */
  public int originX;
  public int originY;
  /**
   * Record store name used by both loadSaveData and saveData.
   */
  private String saveFileName;
  /**
   * Pre-formatted lines of the two record lists: five heading lines, then five lines per track
   * (105 in all) or four lines per slope (45 in all).
   */
  private String[] worldCupLines;
  private String[] deepSnowLines;
  public static String versionText;
  public static String copyrightText;
  public static String creditsText;
  public static String helpText;
  public static String aboutText;
  /**
   * Shared random source for weather, idle poses, steering jitter, opponent times and snow.
   * generateCourseRoute reseeds it with the slope index, so every draw after a slope setup follows
   * from that seed.
   */
  private Random random;
  /**
   * Skier pitch kept between 0 and 180. updateSkier halves it before FixedMath.sin, so it sets the
   * forward speed; pushing raises it, while braking, knocks and the finish glide lower it.
   */
  private int targetAngle;
  /**
   * Fixed-point running value whose integer part becomes targetAngle, so increments smaller than
   * one unit still add up over frames.
   */
  private int angleVelocity;
  /**
   * Fixed-point travelled distance; distance is this value shifted right by 12.
   */
  private int angleAccumulator;
  private int distance;
  /**
   * Set once the half-speed ground layer has scrolled past both ramp images; until then the ramp
   * is drawn around the skier and no gates or obstacles are processed.
   */
  private boolean landed;
  /**
   * True from the push-off until the finish line is crossed; only then does getRaceTime read the
   * system clock.
   */
  private boolean skiing;
  /**
   * Set, with skiing cleared, when the skier passes the finish line; getRaceTime then keeps
   * returning the frozen elapsedTime.
   */
  private boolean crashed;
  /**
   * Set once distance passes finishTarget; drawGameFrame then runs updateSkier in its glide-out
   * branch instead of reading keys.
   */
  private boolean raceOver;
  /**
   * Race time in milliseconds without penalties, written by getRaceTime while skiing.
   */
  private int elapsedTime;
  private int mainMenuSel;
  private int gameMenuSel;
  private int pauseMenuSel = 0;

  private int confirmSel;

  private int extraMenuSel;

  private int worldCupSel;
  private int yesNoSel;

  private int extraSel;
  private int resultSel;
  /**
   * Slope index 0 to 9 used in gameMode 2; it picks the obstacle layout, the background, the
   * record entry and the unlock check.
   */
  private int selectedLevel;
  /**
   * Track index 0 to 19 used in gameModes 0 and 1; it picks the gate layout, the background and
   * the record entries.
   */
  private int levelIndex;

  private int listScroll;
  /**
   * First shown line of the total ranking list (state 17), moved in steps of 5 like listScroll.
   */
  private int deepSnowSel;
  /**
   * First shown line of the track record list (state 21), a multiple of 5 from 0 to 100.
   */
  private int worldCupScroll;
  /**
   * First shown line of the slope record list (state 22), a multiple of 4 from 0 to 40.
   */
  private int deepSnowScroll;
  /**
   * First shown line of the about text, shared by states 4 and 10.
   */
  private int scrollOffset;
  /**
   * Cursor of the two-item sound screen, used both from the main menu (state 5) and from the pause
   * menu (state 9).
   */
  private int optionIndex;
  private int optionMenuSel;
  /**
   * Gates missed in the current race; each adds penaltyMultiplier milliseconds on the result
   * screens and in the ranking.
   */
  private int penalty;
  private int penaltyMultiplier;
  /**
   * Skier position in layout pixels; the obstacle and jitter code clamps skierY between 102 and
   * 178.
   */
  private int skierX;
  private int skierY;
  /**
   * Current state of the skier machine in updateSkier; it also indexes skierAnimFrames for the
   * frame sequence, and edge bands and obstacle hits force it to 7.
   */
  private int skierAnimState;
  private int savedAnimState;
  private int turnDelta;
  /**
   * 0 is the single track with tip pages, 1 the 20-track series against generated racers and 2 the
   * obstacle slopes; it chooses gates or obstacles, the result screen and which record table
   * applies.
   */
  private int gameMode;
  /**
   * Page of GameTexts.tutorialLines drawn over the race in gameMode 0; keys other than the menu
   * key step it up to the last page, after which introDone is set.
   */
  private int tipIndex;
  /**
   * Zero-based place of the player (racer 0) in the final total standings, shown by
   * drawCourseRanking.
   */
  private int bestRunIndex;
  /**
   * Frame of the weather image 48 on the course cards, 3 minus the weather roll of pickRaceSeed.
   */
  private int weatherType;
  private int snowFlakeSpeed;
  private int currentTime2;
  /**
   * Frame of the gauge sprite: 0 when the next gate lies wholly below the skier's feet on screen,
   * 1 when it lies wholly above them, 2 when the feet are between the flags or no gate is ahead.
   */
  private int collisionSide;
  /**
   * Frames since the last missed gate; the warning sprite returns to frame 0 once it passes 25.
   */
  private int missCounter;
  /**
   * Angle the finish glide starts from; drawSkierCourse and drawSkierSlope move targetAngle from
   * it down to 0 over the 217 pixels after finishTarget.
   */
  private int cameraTarget;
  /**
   * Distance at which the finish sequence starts, derived from the last gate in setupLevel or from
   * the end of the last obstacle row in setupWorldCupLevel.
   */
  private int finishTarget;
  /**
   * Screen the back item of a course card leads to: 6 when opened from the mode menu, 12 when the
   * single-track card was opened from its result screen.
   */
  private int menuReturnState;
  private int stageIndex;
  /**
   * Index of the first of the four obstacle rows kept in view in gameMode 2.
   */
  private int obstacleRowIndex;
  /**
   * Time the skier last moved during the glide-out; updateSkier leaves the race 5 s after the
   * skier comes to rest at x 104.
   */
  private int crashTimeStamp;
  /**
   * Guards one-time record updates on the result screens, which repaint every frame; prepareRace
   * and the slope-mode exit clear it.
   */
  private boolean bestFlag;

  /**
   * Per-flake fall step in pixels per frame.
   */
  private int[] snowFlakeTimers;

  /**
   * Best single-track times in milliseconds, one per track, shown on the single-track card.
   */
  private int[] bestTimes;
  /**
   * One row per racer, [racer id, summed milliseconds], accumulated over the series; sorting
   * reorders the rows.
   */
  private int[][] totalSplits;
  /**
   * Series record per track in milliseconds; worldCupCourses holds the playerNames index of each
   * record's holder.
   */
  private int[] worldCupBestTimes;
  private int[] worldCupCourses;
  private int[] deepSnowBestTimes;
  /**
   * Rows [racer id, milliseconds] for the current series race; before sorting, row 0 is the player
   * (id 0) and rows 1 to 29 the generated racers.
   */
  private int[][] courseSplits;
  private String[] totalResultLines;
  private String[] levelResultLines;
  /**
   * Flake positions with the fields swapped: y holds the horizontal pixel and x the vertical one.
   */
  private Point[] snowFlakes;
  /**
   * Horizontal positions of ten snow patches: 0 to 5 lie in the near band and move at full speed,
   * 6 to 9 in the far band at half speed.
   */
  private int[] snowPatchX;
  /**
   * The four obstacle rows in view, each [x, type, y]; the row arrays are shared with
   * obstacleRows, so x changes made here persist there.
   */
  private int[][] visibleObstacles;
  /**
   * 29 racer ids; computeCourseTimes gives entry i - 1 to generated racer row i.
   */
  private int[] courseOrder;
  /**
   * Gates as flat triples [x, top y, gap to the bottom flag]; checkObstacleHits scrolls the x
   * values in place.
   */
  protected int[] obstacleData;
  /**
   * Flag sprites: 0 and 1 draw top flags, 2 and 3 bottom flags, with the 0/2 pair and the 1/3 pair
   * alternating between even and odd gates.
   */
  private Sprite[] obstacleSprites;
  /**
   * Sprite drawn for each of the four rows in view, chosen from the row type by
   * updateVisibleObstacles.
   */
  private Sprite[] visibleObstacleSprites;
  private Sprite treeSprite;
  private Sprite rockSprite;
  private Sprite jumpSprite;
  /**
   * Small hit area that updateObstacleSprite places at the skier's feet for obstacle tests.
   */
  private Sprite skierHitbox;
  private Sprite snowSprite;
  /**
   * Gate feedback icon: frame 2 after a miss, frame 0 after 25 clean frames and again once the
   * finish is passed.
   */
  private Sprite warningSprite;
  private SoundPlayer soundPlayer;
  private int snowFlakeCount;
  /**
   * Obstacle rows [x, type, lane y] built by generateCourseRoute.
   */
  private int[][] obstacleRows;
  private Sprite skierSprite;
  /**
   * Image of the race background; spriteIndex2 is the far ground layer. prepareRace picks both
   * from the course index mod 3.
   */
  private int spriteIndex;
  private int spriteIndex2;
  /**
   * 96 by 65 off-screen course map drawn by drawSlopeLines and copied onto the course cards.
   */
  private Image bufferImage;
  private Graphics bufferGraphics;
  /**
   * Keeps skier state 9 from restarting the sprite's loop on every frame while the push key stays
   * held.
   */
  private boolean turnSignalSet;
  /**
   * True until the first frame past finishTarget, which sets up the glide-out once.
   */
  private boolean firstRun;
  /**
   * Lets a rock hit stamp turnStart only at the start of a bump.
   */
  private boolean firstTurn;
  /**
   * Lets a tree or jump hit switch the skier to state 7 once; state 7 clears it when the angle has
   * settled.
   */
  private boolean turnSoundFired;
  private int turnStart;
  /**
   * True during a rock bump of up to 30 ticks; updateSkier returns before reading keys while it is
   * set.
   */
  private boolean turning;
  /**
   * Set by drawDeepSnowCard when the shown slope is above highestUnlocked; activateWorldCupItem
   * refuses to start a race while it is set.
   */
  private boolean locked;
  /**
   * In gameMode 0 the race does not move until the tip pages are done; the other modes set it at
   * once in prepareRace.
   */
  private boolean introDone;
  /**
   * Marks that the skier is already inside the top or bottom edge band, so state 7 is forced only
   * on entering it.
   */
  private boolean nearTop;
  private boolean nearBottom;
  /**
   * Set on the slope result screen when the time beats the record; the continue item then moves on
   * to the next slope.
   */
  private boolean newRecordFlag;
  /**
   * Flipped on every paint of the about screens, so held keys scroll one line every second frame.
   */
  boolean blinkFlag;
  boolean showDownArrow;
  boolean showUpArrow;
  /**
   * Last id passed to playSound or stopSound.
   */
  private int soundId;
  /**
   * Highest slope index that may be started; a record on that slope raises it by one, up to 9, and
   * it is saved as record 6.
   */
  private int highestUnlocked;
  /**
   * Image ids loaded for a race and unloaded after it; prepareRace overwrites the first two
   * entries with the background images of the chosen course.
   */
  private int[] deepSnowMenuIds = { 
    0, 0, 6, 7, 8, 16, 17, 20, 21, 22, 
    23, 39, 50, 24, 26, 27, 28, 29, 33, 34, 
    35, 36, 37, 38, 43, 44, 45, 12, 32 };
  /**
   * Menu images loaded in startGame and left out of both sets swapped around a race: pointer 4,
   * big font 5, panel 30 and scroll arrows 49.
   */
  private static final int[] levelMenuIds;
  /**
   * Menu images swapped out for the race set by startDeepSnowLoad and loaded again by
   * startWorldCupLoad; it includes the map background 31 and the weather icons 48.
   */
  private static final int[] worldCupMenuIds;
  private static final int[] titleImages;
  /**
   * Frame sequences indexed by skierAnimState 0 to 8.
   */
  public static final int[][] skierAnimFrames;
  /**
   * Gate patterns: eight variants of five gates, each gate a triple of column, row and gap, so 120
   * values per table; generateTrack reads variant * 15 onward.
   */
  private static final int[] easyObstacles;
  private static final int[] mediumObstacles;
  private static final int[] hardObstacles;
  private Sprite speedGaugeSprite;

  public SkiRaceCanvas(HCMain midlet)
  {
    this.saveFileName = "RTLSA.xen";

    this.midlet = midlet;
    this.display = this.midlet.display;
    this.quitRequested = false;
    // Centres the fixed 176 by 208 layout; paint recomputes both values on every frame.
    this.originX = (getWidth() - 176 >> 1);
    this.originY = (getHeight() - 208 >> 1);
    sfxEnabled = true;
    musicEnabled = true;
    // MIDP constants for a proportional face, plain style and small size.
    this.textFont = Font.getFont(64, 0, 8);
    this.raceTicks = 0;
    this.frameCount = 0;
    allocate();
    initTables();
    this.screenState = 0;
    this.random = new Random(System.currentTimeMillis());
    // Held-key flags written by updateKey; updateSkier reads 1 and 2 for steering up and down, 3
    // for lowering the angle and 4 for raising it.
    this.keyStates = new boolean[5];
    // The record arrays must exist before loadSaveData, because its defaults are written straight
    // into them.
    this.bestTimes = new int[20];
    this.deepSnowBestTimes = new int[10];
    this.worldCupBestTimes = new int[20];
    this.worldCupCourses = new int[20];
    // The background (image 1) and the loading-bar frame (image 0) are loaded ahead of the title
    // image so the title and the bar can be drawn.
    loadImageWithRepaint(1, false);
    loadImageWithRepaint(0, false);
    this.progress = 0;
    loadProgress = 0;
    loadImages(titleImages, false);
    loadSaveData();
    // Receives the course map drawn by drawSlopeLines before it is copied onto a card.
    this.bufferImage = Image.createImage(96, 65);
    this.bufferGraphics = this.bufferImage.getGraphics();
    // One missed gate costs 1000 ms on the result screens and in the ranking.
    this.penaltyMultiplier = 1000;
  }

  /**
   * Replaces the screen with a form listing the exception, the screen state and free and total
   * memory in kilobytes (shifted right by 10). place tells which entry point caught it: 0 run, 1
   * paint, 2 keyPressed, 3 startGame.
   */
  private final void showError(Exception exception, int place)
  {
    String newline = "\n";
    String platform = System.getProperty("microedition.platform");
    long freeMemory = Runtime.getRuntime().freeMemory();
    long totalMemory = Runtime.getRuntime().totalMemory();
    freeMemory >>= 10;
    totalMemory >>= 10;
    exception.printStackTrace();
    Form form = new Form("Error!");
    Display errorDisplay = Display.getDisplay(this.midlet);
    form.append(new StringBuffer().append("Exeption:").append(newline).toString());
    form.append(new StringBuffer().append("\"").append(exception.toString()).append("\"").append(newline).toString());
    form.append(new StringBuffer().append("Thrown from:").append(newline).toString());
    form.append(new StringBuffer().append("\"").append(exception.getClass()).append("\"").append(newline).toString());
    form.append(new StringBuffer().append("Reason:").append(newline).toString());
    form.append(new StringBuffer().append("\"").append(exception.getMessage()).append("\"").append(newline).toString());
    form.append(new StringBuffer().append("MIDlet Info:").append(newline).toString());
    form.append(new StringBuffer().append(this.midlet.version).append(newline).toString());
    form.append(new StringBuffer().append("P: ").append(place).append(newline).toString());
    form.append(new StringBuffer().append("L: ").append(this.screenState).append(newline).toString());
    form.append(new StringBuffer().append("Memory info:").append(newline).toString());
    form.append(new StringBuffer().append("A: ").append(freeMemory).append(newline).toString());
    form.append(new StringBuffer().append("T: ").append(totalMemory).append(newline).toString());
    form.append(new StringBuffer().append("V: ").append(platform).append(newline).toString());
    errorDisplay.setCurrent(form);
  }

  /**
   * Shown instead of the game when any entry point catches an OutOfMemoryError.
   */
  private final void showRestartNotice()
  {
    String newline = "\n";
    Form form = new Form("Info!");
    Display noticeDisplay = Display.getDisplay(this.midlet);
    form.append(new StringBuffer().append("Please restart").append(newline).toString());
    form.append(new StringBuffer().append("your device and").append(newline).toString());
    form.append(new StringBuffer().append("start application again.").append(newline).toString());
    noticeDisplay.setCurrent(form);
  }

  /**
   * Updates the held-key flags first, so the race loop, which reads keyStates on the next frame,
   * sees the press; then routes the press by screenState. Exceptions are caught here so a failing
   * handler shows the error form instead of ending the application.
   */
  protected final void keyPressed(int keyCode)
  {
    try
    {
      updateKey(keyCode, true);
      switch (this.screenState)
      {
      // Any key on the press-key screen opens the main menu with its cursors and list scrolls
      // reset.
      case 1:
        this.screenState = 2;
        resetRaceInput();
        break;
      case 2:
        handleMainMenuKey(keyCode);
        break;
      case 3:
        handleOptionMenuKey(keyCode);
        break;
      case 4: case 10:
        handleResultKey(keyCode);
        break;
      case 5:
        handleSoundMenuKey(keyCode, true);
        break;
      case 6:
        handleGameMenuKey(keyCode);
        break;
      case 7:
        // The menu key pauses the race: pauseStamp and pausedFrame let the clock and the tick
        // count resume without counting the time spent paused.
        if (isMenu(keyCode))
        {
          this.pauseStamp = ((int)System.currentTimeMillis() - this.pauseOffset);
          this.pausedFrame = this.raceTicks;
          this.screenState = 8;
          stopSound(this.soundId);
          break;
        }
        // In gameMode 0 other keys page through the tips; a key on the last page lets the race
        // start.
        if (this.gameMode != 0)
          break;
        if (this.tipIndex < GameTexts.tutorialLines.length - 1)
        {
          this.tipIndex += 1;
          break;
        }
        this.introDone = true;
        break;
      case 8:
        handlePauseKey(keyCode);
        break;
      case 9:
        handleSoundMenuKey(keyCode, false);
        break;
      case 11:
        handleLevelKey(keyCode);
        break;
      case 12:
        handleConfirmKey(keyCode);
        break;
      case 13:
        handleFrameKey(keyCode);
        break;
      case 14:
        // Any key on the win screen restarts the music and returns to the press-key screen.
        playSound(0);
        this.screenState = 1;
        break;
      case 15:
        handleSettingsKey(keyCode);
        break;
      case 16:
        handleTrackKey(keyCode);
        break;
      case 17:
        handleTrackScrollKey(keyCode);
        break;
      case 18:
        if (!isFire(keyCode))
          break;
        this.screenState = 1;
        break;
      case 19:
        handleWorldCupKey(keyCode);
        break;
      case 20:
        handleExtraKey(keyCode);
        break;
      case 21:
        handleWorldCupScrollKey(keyCode);
        break;
      case 22:
        handleDeepSnowScrollKey(keyCode);
        break;
      default:
        break;
      }
      return;
    }
    catch (OutOfMemoryError outOfMemory)
    {
      showRestartNotice();
      return;
    }
    catch (Exception exception)
    {
      showError(exception, 2);
      return;
    }
  }

  /**
   * Clears the held flag, so steering, pushing and braking stop on release.
   */
  protected final void keyReleased(int keyCode)
  {
    updateKey(keyCode, false);
  }

  protected final void keyRepeated(int keyCode)
  {
  }

  /**
   * Moves the cursor over the five main menu items, wrapping from 0 to 4 and back; fire runs the
   * selected item.
   */
  private final void handleMainMenuKey(int keyCode)
  {
    if (isUp(keyCode))
    {
      this.mainMenuSel -= 1;
      if (this.mainMenuSel < 0)
      {
        this.mainMenuSel = 4;
        return;
      }
    }
    else if (isDown(keyCode))
    {
      this.mainMenuSel += 1;
      if (this.mainMenuSel > 4)
      {
        this.mainMenuSel = 0;
        return;
      }
    }
    else if (isFire(keyCode))
    {
      activateMainItem();
    }
  }

  /**
   * Scrolls the track record list one track entry of five lines at a time, between 0 and length -
   * 5 = 100; fire returns to the records menu.
   */
  private final void handleWorldCupScrollKey(int keyCode)
  {
    if (isUp(keyCode))
    {
      if (this.worldCupScroll > 0)
      {
        this.worldCupScroll -= 5;
        return;
      }
    }
    else if (isDown(keyCode))
    {
      if (this.worldCupScroll < this.worldCupLines.length - 5)
      {
        this.worldCupScroll += 5;
        return;
      }
    }
    else if (isFire(keyCode))
    {
      this.screenState = 3;
      this.worldCupScroll = 0;
    }
  }

  /**
   * Scrolls the slope record list one slope entry of four lines at a time; fire returns to the
   * records menu.
   */
  private final void handleDeepSnowScrollKey(int keyCode)
  {
    if (isUp(keyCode))
    {
      if (this.deepSnowScroll > 0)
      {
        this.deepSnowScroll -= 4;
        return;
      }
    }
    else if (isDown(keyCode))
    {
      if (this.deepSnowScroll < this.deepSnowLines.length - 5)
      {
        this.deepSnowScroll += 4;
        return;
      }
    }
    else if (isFire(keyCode))
    {
      this.screenState = 3;
      this.deepSnowScroll = 0;
    }
  }

  /**
   * Fire leaves an about screen for nextScreenState and rewinds its scroll so the text starts from
   * the top next time.
   */
  private final void handleResultKey(int keyCode)
  {
    if (isFire(keyCode))
    {
      this.screenState = this.nextScreenState;
      this.scrollOffset = 0;
    }
  }

  /**
   * Two-item cursor for the sound screen; fromMainMenu tells activateSoundItem whether to switch
   * the music at once and where back leads.
   */
  private final void handleSoundMenuKey(int keyCode, boolean fromMainMenu)
  {
    if (isUp(keyCode))
    {
      this.optionIndex -= 1;
      if (this.optionIndex < 0)
      {
        this.optionIndex = 1;
        return;
      }
    }
    else if (isDown(keyCode))
    {
      this.optionIndex += 1;
      if (this.optionIndex > 1)
      {
        this.optionIndex = 0;
        return;
      }
    }
    else if (isFire(keyCode))
    {
      activateSoundItem(fromMainMenu);
    }
  }

  /**
   * Cursor over the four items of the mode menu, wrapping at both ends.
   */
  private final void handleGameMenuKey(int keyCode)
  {
    if (isUp(keyCode))
    {
      this.gameMenuSel -= 1;
      if (this.gameMenuSel < 0)
      {
        this.gameMenuSel = 3;
        return;
      }
    }
    else if (isDown(keyCode))
    {
      this.gameMenuSel += 1;
      if (this.gameMenuSel > 3)
      {
        this.gameMenuSel = 0;
        return;
      }
    }
    else if (isFire(keyCode))
    {
      activateGameItem();
    }
  }

  /**
   * Cursor over the three items of the records menu, wrapping at both ends.
   */
  private final void handleOptionMenuKey(int keyCode)
  {
    if (isUp(keyCode))
    {
      this.optionMenuSel -= 1;
      if (this.optionMenuSel < 0)
      {
        this.optionMenuSel = 2;
        return;
      }
    }
    else if (isDown(keyCode))
    {
      this.optionMenuSel += 1;
      if (this.optionMenuSel > 2)
      {
        this.optionMenuSel = 0;
        return;
      }
    }
    else if (isFire(keyCode))
    {
      activateOptionItem();
    }
  }

  private final void handleTrackKey(int keyCode)
  {
    if (isUp(keyCode))
    {
      if (this.listScroll > 0)
      {
        this.listScroll -= 5;
        return;
      }
    }
    else if (isDown(keyCode))
    {
      if (this.listScroll < 74)
      {
        this.listScroll += 5;
        return;
      }
    }
    else if (isFire(keyCode))
    {
      if (this.levelIndex == 0)
      {
        if (this.levelIndex == 19)
        {
          finishRace();
          return;
        }
        this.levelIndex += 1;
        setupLevel();
        this.screenState = 13;
        return;
      }
      this.screenState = 17;
    }
  }

  /**
   * Scrolls the total ranking like handleTrackKey; fire after the 20th track ends the series
   * through finishRace, otherwise it shows the next track card.
   */
  private final void handleTrackScrollKey(int keyCode)
  {
    if (isUp(keyCode))
    {
      if (this.deepSnowSel > 0)
      {
        this.deepSnowSel -= 5;
        return;
      }
    }
    else if (isDown(keyCode))
    {
      if (this.deepSnowSel < 74)
      {
        this.deepSnowSel += 5;
        return;
      }
    }
    else if (isFire(keyCode))
    {
      if (this.levelIndex == 19)
      {
        finishRace();
        return;
      }
      this.levelIndex += 1;
      setupLevel();
      this.screenState = 13;
    }
  }

  /**
   * Cursor over the four pause items, wrapping at both ends.
   */
  private final void handlePauseKey(int keyCode)
  {
    if (isUp(keyCode))
    {
      this.pauseMenuSel -= 1;
      if (this.pauseMenuSel < 0)
      {
        this.pauseMenuSel = 3;
        return;
      }
    }
    else if (isDown(keyCode))
    {
      this.pauseMenuSel += 1;
      if (this.pauseMenuSel > 3)
      {
        this.pauseMenuSel = 0;
        return;
      }
    }
    else if (isFire(keyCode))
    {
      activatePauseItem();
    }
  }

  /**
   * Single-track card: up and down pick start or back, left and right cycle the 20 tracks with
   * wrapping, and setupLevel then rebuilds the gates, weather and map for the new track.
   */
  private final void handleLevelKey(int keyCode)
  {
    if (isUp(keyCode))
    {
      this.yesNoSel -= 1;
      if (this.yesNoSel < 0)
      {
        this.yesNoSel = 1;
        return;
      }
    }
    else if (isDown(keyCode))
    {
      this.yesNoSel += 1;
      if (this.yesNoSel > 1)
      {
        this.yesNoSel = 0;
        return;
      }
    }
    else if (isLeft(keyCode))
    {
      this.levelIndex -= 1;
      if (this.levelIndex < 0)
      {
        this.levelIndex = 19;
      }
      setupLevel();
      return;
    }
    else if (isRight(keyCode))
    {
      this.levelIndex += 1;
      if (this.levelIndex > 19)
      {
        this.levelIndex = 0;
      }
      setupLevel();
      return;
    }
    else if (isFire(keyCode))
    {
      activateLevelItem();
    }
  }

  /**
   * Slope card: up and down pick start or back, left and right cycle the ten slopes with wrapping,
   * and setupWorldCupLevel rebuilds the rows, weather and map.
   */
  private final void handleWorldCupKey(int keyCode)
  {
    if (isUp(keyCode))
    {
      this.worldCupSel -= 1;
      if (this.worldCupSel < 0)
      {
        this.worldCupSel = 1;
        return;
      }
    }
    else if (isDown(keyCode))
    {
      this.worldCupSel += 1;
      if (this.worldCupSel > 1)
      {
        this.worldCupSel = 0;
        return;
      }
    }
    else if (isLeft(keyCode))
    {
      this.selectedLevel -= 1;
      if (this.selectedLevel < 0)
      {
        this.selectedLevel = 9;
      }
      setupWorldCupLevel();
      return;
    }
    else if (isRight(keyCode))
    {
      this.selectedLevel += 1;
      if (this.selectedLevel > 9)
      {
        this.selectedLevel = 0;
      }
      setupWorldCupLevel();
      return;
    }
    else if (isFire(keyCode))
    {
      activateWorldCupItem();
    }
  }

  /**
   * Two-item cursor on the series track card (state 13).
   */
  private final void handleFrameKey(int keyCode)
  {
    if (isUp(keyCode))
    {
      this.resultSel -= 1;
      if (this.resultSel < 0)
      {
        this.resultSel = 1;
        return;
      }
    }
    else if (isDown(keyCode))
    {
      this.resultSel += 1;
      if (this.resultSel > 1)
      {
        this.resultSel = 0;
        return;
      }
    }
    else if (isFire(keyCode))
    {
      activateResultItem();
    }
  }

  /**
   * Two-item cursor on the single-track result screen (state 12).
   */
  private final void handleConfirmKey(int keyCode)
  {
    if (isUp(keyCode))
    {
      this.confirmSel -= 1;
      if (this.confirmSel < 0)
      {
        this.confirmSel = 1;
        return;
      }
    }
    else if (isDown(keyCode))
    {
      this.confirmSel += 1;
      if (this.confirmSel > 1)
      {
        this.confirmSel = 0;
        return;
      }
    }
    else if (isFire(keyCode))
    {
      activateConfirmItem();
    }
  }

  /**
   * Two-item cursor on the slope result screen (state 20).
   */
  private final void handleExtraKey(int keyCode)
  {
    if (isUp(keyCode))
    {
      this.extraMenuSel -= 1;
      if (this.extraMenuSel < 0)
      {
        this.extraMenuSel = 1;
        return;
      }
    }
    else if (isDown(keyCode))
    {
      this.extraMenuSel += 1;
      if (this.extraMenuSel > 1)
      {
        this.extraMenuSel = 0;
        return;
      }
    }
    else if (isFire(keyCode))
    {
      activateExtraItem();
    }
  }

  /**
   * Two-item cursor on the series race result screen (state 15).
   */
  private final void handleSettingsKey(int keyCode)
  {
    if (isUp(keyCode))
    {
      this.extraSel -= 1;
      if (this.extraSel < 0)
      {
        this.extraSel = 1;
        return;
      }
    }
    else if (isDown(keyCode))
    {
      this.extraSel += 1;
      if (this.extraSel > 1)
      {
        this.extraSel = 0;
        return;
      }
    }
    else if (isFire(keyCode))
    {
      activateSettingsItem();
    }
  }

  /**
   * Runs the main menu item: mode menu, sound screen, records menu, about text or quit.
   */
  private final void activateMainItem()
  {
    switch (this.mainMenuSel)
    {
    case 0:
      this.screenState = 6;
      break;
    case 1:
      this.optionIndex = 0;
      this.screenState = 5;
      break;
    case 2:
      this.screenState = 3;
      break;
    // Opens the about text with both arrows shown; fire later returns to the main menu.
    case 3:
      this.showDownArrow = true;
      this.showUpArrow = true;
      this.screenState = 4;
      this.nextScreenState = 2;
      break;
    case 4:
      // The quit itself happens in run at the end of the current pass.
      this.quitRequested = true;
      break;
    default:
      break;
    }
  }

  private final void activateGameItem()
  {
    switch (this.gameMenuSel)
    {
    // Starts a series at track 0. generateCourseOrder allocates the ranking tables that
    // computeCourseTimes fills after each race, so it must run before the first race ends.
    case 0:
      this.levelIndex = 0;
      generateCourseOrder();
      setupLevel();
      this.screenState = 13;
      this.gameMode = 1;
      break;
    // Single track: card 11 whose back item leads to the mode menu, with gameMode 0 turning on the
    // tip pages.
    case 1:
      this.levelIndex = 0;
      setupLevel();
      this.penaltyMultiplier = 1000;
      this.screenState = 11;
      this.menuReturnState = 6;
      this.gameMode = 0;
      break;
    // Slopes start at slope 0 with the lock cleared, showing card 19.
    case 2:
      this.selectedLevel = 0;
      this.locked = false;
      setupWorldCupLevel();
      this.penaltyMultiplier = 1000;
      this.screenState = 19;
      this.menuReturnState = 6;
      this.gameMode = 2;
      break;
    case 3:
      this.screenState = 2;
      break;
    default:
      break;
    }
  }

  /**
   * Each record list is rebuilt just before it is shown, so it holds the current times.
   */
  private final void activateOptionItem()
  {
    switch (this.optionMenuSel)
    {
    case 0:
      buildWorldCupLines();
      this.screenState = 21;
      break;
    case 1:
      buildDeepSnowLines();
      this.screenState = 22;
      break;
    case 2:
      this.screenState = 2;
      break;
    default:
      break;
    }
  }

  private final void activateSoundItem(boolean fromMainMenu)
  {
    switch (this.optionIndex)
    {
    case 0:
      // Flips the music flag; on the main-menu sound screen the music starts or stops at once,
      // from the pause menu only the flag changes.
      musicEnabled = !musicEnabled;
      if (fromMainMenu)
      {
        if (musicEnabled)
        {
          playSound(0);
          return;
        }
        stopSound(0);
        return;
      }
      break;
    // Back returns to the main menu or to the pause menu, depending on where the sound screen was
    // opened.
    case 1:
      if (fromMainMenu)
      {
        this.screenState = 2;
        return;
      }
      this.screenState = 8;
      break;
    default:
      break;
    }
  }

  private final void activatePauseItem()
  {
    switch (this.pauseMenuSel)
    {
    // Resume returns to the race; the paused milliseconds already sit in pauseOffset, so the clock
    // continues from where it stopped.
    case 0:
      if (this.soundId != 0)
      {
        playSound(this.soundId);
      }
      this.screenState = 7;
      break;
    case 1:
      this.optionIndex = 0;
      this.screenState = 9;
      break;
    // About text over the pause panel; fire returns to the pause menu.
    case 2:
      this.showDownArrow = true;
      this.showUpArrow = true;
      this.screenState = 10;
      this.nextScreenState = 8;
      break;
    // Abandons the race: the race images are swapped back for the menu set, the music restarts and
    // the press-key screen is shown.
    case 3:
      startWorldCupLoad();
      playSound(0);
      this.screenState = 1;
      break;
    default:
      break;
    }
  }

  private final void activateLevelItem()
  {
    switch (this.yesNoSel)
    {
    // Starts the race: the menu music stops and prepareRace loads the race images and enters state
    // 7.
    case 0:
      stopSound(0);
      prepareRace();
      break;
    // Back returns to the screen the card was opened from, as recorded in menuReturnState.
    case 1:
      if (this.menuReturnState == 6)
      {
        this.screenState = 6;
        break;
      }

      if (this.menuReturnState == 12)
      {
        this.screenState = 12;
        return;
      }
      break;
    default:
      break;
    }
  }

  private final void activateWorldCupItem()
  {
    switch (this.worldCupSel)
    {
    // A locked slope cannot be started. setupWorldCupLevel runs again so the rows and the row
    // index start fresh; generateCourseRoute seeds with the slope index, so the layout matches the
    // card.
    case 0:
      if (this.locked) {
        break;
      }
      setupWorldCupLevel();
      stopSound(0);
      prepareRace();
      break;
    case 1:
      if (this.menuReturnState == 6)
      {
        this.screenState = 6;
        break;
      }

      if (this.menuReturnState == 20)
      {
        if (this.selectedLevel != 0)
        {
          this.selectedLevel -= 1;
        }
        this.screenState = 20;
      }
      break;
    default:
      break;
    }
  }

  /**
   * computeCourseTimes runs before either choice, ranking the race just finished against the
   * generated racers, adding it to the totals and updating the track record.
   */
  private final void activateSettingsItem()
  {
    computeCourseTimes();
    switch (this.extraSel)
    {
    // Moves on to the next track card, or ends the series with finishRace after the 20th track.
    case 0:
      if (this.levelIndex != 19)
      {
        this.levelIndex += 1;
        setupLevel();
        this.screenState = 13;
      }
      else
      {
        finishRace();
      }
      break;
    // Opens the race ranking from its first line.
    case 1:
      this.listScroll = 0;
      this.deepSnowSel = 0;
      this.screenState = 16;
      break;
    default:
      break;
    }
  }

  private final void activateExtraItem()
  {
    switch (this.extraMenuSel)
    {
    // After a new record, continue moves to the next slope (at most slope 9); otherwise it shows
    // the same slope again.
    case 0:
      if (this.newRecordFlag)
      {
        this.selectedLevel += 1;
      }
      if (this.selectedLevel > 9)
      {
        this.selectedLevel = 9;
      }
      setupWorldCupLevel();
      this.screenState = 19;
      this.menuReturnState = 6;
      break;
    // Rebuilds the slope record list so the main menu's records show the new time.
    case 1:
      buildDeepSnowLines();
      this.screenState = 2;
      break;
    default:
      break;
    }
  }

  private final void activateConfirmItem()
  {
    switch (this.confirmSel)
    {
    // Opens the single-track card, whose back item then returns to this result screen.
    case 0:
      setupLevel();
      this.screenState = 11;
      this.menuReturnState = 12;
      break;
    case 1:
      this.screenState = 2;
      break;
    default:
      break;
    }
  }

  private final void activateResultItem()
  {
    switch (this.resultSel)
    {
    // Races the same series track; the menu music is stopped first.
    case 0:
      stopSound(0);
      prepareRace();
      break;
    case 1:
      this.screenState = 6;
      break;
    default:
      break;
    }
  }

  /**
   * Draws the screen chosen by screenState. For the race (state 7) drawing also advances the game,
   * so the simulation moves one step per painted frame.
   */
  public final void paint(Graphics g)
  {
    try
    {
      // Stores the current Graphics in the shared field that drawing code such as updateSnowFlakes
      // uses, so it must be set before any drawing.
      super.graphics = g;
      g.setClip(0, 0, getWidth(), getHeight());
      this.originX = (getWidth() - 176 >> 1);
      this.originY = (getHeight() - 208 >> 1);
      g.setColor(0);
      g.setFont(this.textFont);
      switch (this.screenState)
      {
      case 0:
        drawTitleScreen();
        break;
      case 1:
        drawMainMenuScreen();
        break;
      case 2:
        drawGameMenuScreen();
        break;
      case 3:
        drawOptionsScreen();
        break;
      case 4:
        drawPauseMenu();
        break;
      case 5:
        drawSoundScreen(true);
        break;
      case 6:
        drawLevelScreen();
        break;
      case 7:
        drawGameFrame();
        break;
      case 8:
        drawPauseScreen();
        break;
      case 9:
        drawSoundScreen(false);
        break;
      case 10:
        drawPauseScroll();
        break;
      case 11:
        drawCourseCard(g);
        break;
      case 12:
        drawResultScreen();
        break;
      case 13:
        drawCourseCardEnd(g);
        break;
      case 14:
        drawCreditsScreen();
        break;
      case 15:
        drawWorldCupResult();
        break;
      case 16:
        drawTrackList();
        break;
      case 17:
        drawTrackRanking();
        break;
      case 18:
        drawCourseRanking();
        break;
      case 19:
        drawDeepSnowCard(g);
        break;
      case 20:
        drawDeepSnowResult();
        break;
      case 21:
        drawDeepSnowList();
        break;
      case 22:
        drawRankingList();
        break;
      // Loading bar: the counters added into progress depend on stageIndex.
      case 23:
        switch (this.stageIndex)
        {
        case 0:
          this.progress = loadProgress;
          break;
        case 1:
          this.progress = (loadProgress + tablesLoaded);
          break;
        case 2:
          this.progress = (loadProgress + tablesLoaded + this.soundId);
          break;
        default:
          break;
        }
        drawProgressBar(g, this.progress, this.menuItemCount);
        break;
      default:
        break;
      }
      return;
    }
    catch (OutOfMemoryError outOfMemory)
    {
      showRestartNotice();
      return;
    }
    catch (Exception exception)
    {
      showError(exception, 1);
      return;
    }
  }

  /**
   * Clears the screen to white and draws a red bar of up to 86 pixels inside frame image 0, scaled
   * by loaded / total with FixedMath; it is forced to full at or past total and to empty at zero
   * or below.
   */
  private final void drawProgressBar(Graphics g, int loaded, int total)
  {
    int barX = getWidth() - getImageWidth(0) >> 1;
    int barY = this.originY + 100;
    int step = FixedMath.div(FixedMath.toFixed(86), FixedMath.toFixed(total));
    int barWidth = FixedMath.toInt(FixedMath.mul(step, FixedMath.toFixed(loaded)));
    g.setColor(16777215);
    g.fillRect(0, 0, getWidth(), getHeight());
    if (loaded >= total)
    {
      barWidth = 86;
    }

    if (loaded <= 0)
    {
      barWidth = 0;
    }

    g.setColor(16711680);
    // The bar sits 7 px right of and 6 px below the frame's top-left corner.
    g.fillRect(barX + 7, barY + 6, barWidth, 8);
    drawImage(0, barX, barY);
  }

  /**
   * Title shown while loading: the background plus image 51 centred on the screen.
   */
  private final void drawTitleScreen()
  {
    drawImage(1, this.originX, this.originY);
    drawImage(51, getWidth() - getImageWidth(51) >> 1, getHeight() - getImageHeight(51) >> 1);
  }

  /**
   * Press-key screen: the background, logo image 2 raised 8 px above centre and a blinking prompt
   * near the bottom.
   */
  private final void drawMainMenuScreen()
  {
    int pressKeyX = getWidth() - getImageWidth(3) >> 1;
    drawImage(1, this.originX, this.originY);
    int logoX = getWidth() - getImageWidth(2) >> 1;
    int logoY = getHeight() - getImageHeight(2) >> 1;
    logoY -= 8;
    drawImage(2, logoX, logoY);
    // blinking "press key" prompt
    if ((this.raceTicks & 0x10) < 7)
    {
      drawImage(3, pressKeyX, this.originY + 190);
    }
  }

  /**
   * Main menu. Each label is centred by its length times the 10 px glyph step of drawBigText; a
   * 4-letter label on a 176 px wide screen starts at (176 - 40) >> 1 = 68. The pointer moves 20 px
   * per item to match the text spacing.
   */
  private final void drawGameMenuScreen()
  {
    int logoX = getWidth() - getImageWidth(47) >> 1;
    int logoY = getHeight() - getImageHeight(47) >> 1;
    int textY = this.originY + 93;
    int pointerX = getWidth() - getImageWidth(4) >> 1;
    int pointerY = textY - 1;
    logoY -= 58;
    drawImage(1, this.originX, this.originY);
    drawImage(47, logoX, logoY);
    drawImage(30, this.originX + 7, this.originY + 88);
    drawImage(4, pointerX, pointerY + this.mainMenuSel * 20);
    for (int i = 0; i < GameTexts.mainMenuItems.length; i++)
    {
      int textX = getWidth() - GameTexts.mainMenuItems[i].length() * 10 >> 1;
      drawBigText(GameTexts.mainMenuItems[i], textX, textY, 5);
      textY += 20;
    }
  }

  private final void drawSoundScreen(boolean fromMainMenu)
  {
    int textY = this.originY + 94;
    int pointerX = getWidth() - getImageWidth(4) >> 1;
    int pointerY = textY - 1;
    // From the main menu the full background and logo are drawn; from the pause menu only the
    // panel, centred in the layout.
    if (fromMainMenu)
    {
      int logoX = getWidth() - getImageWidth(47) >> 1;
      int logoY = getHeight() - getImageHeight(47) >> 1;
      logoY -= 58;
      getImageWidth(30);
      getImageHeight(30);
      drawImage(1, this.originX, this.originY);
      drawImage(47, logoX, logoY);
      drawImage(30, this.originX + 7, this.originY + 88);
    }
    else
    {
      int panelX = this.originX + (176 - getImageWidth(30) >> 1);
      int panelY = this.originY + (208 - getImageHeight(30) >> 1);
      textY = panelY + 8;
      pointerY = textY - 1;
      drawImage(30, panelX, panelY);
    }
    pointerY += 20;
    drawImage(4, pointerX, pointerY + this.optionIndex * 20);
    // The first item is rebuilt on each paint from the music label plus yes or no, written into
    // the shared GameTexts.backItems array.
    GameTexts.backItems[0] = new StringBuffer().append(GameTexts.musicItems[0]).append(musicEnabled ? GameTexts.yesNoItems[0] : GameTexts.yesNoItems[1]).toString();
    textY += 20;
    for (int i = 0; i < GameTexts.backItems.length; i++)
    {
      int textX = getWidth() - GameTexts.backItems[i].length() * 10 >> 1;
      drawBigText(GameTexts.backItems[i], textX, textY, 5);
      textY += 20;
    }
  }

  /**
   * Records menu with three items, the pointer and text both 16 px lower than on the main menu.
   */
  private final void drawOptionsScreen()
  {
    int logoX = getWidth() - getImageWidth(47) >> 1;
    int logoY = getHeight() - getImageHeight(47) >> 1;
    int textY = this.originY + 94;
    int pointerX = getWidth() - getImageWidth(4) >> 1;
    int pointerY = textY - 1;
    logoY -= 58;
    drawImage(1, this.originX, this.originY);
    drawImage(47, logoX, logoY);
    drawImage(30, this.originX + 7, this.originY + 88);
    pointerY += 16;
    drawImage(4, pointerX, pointerY + this.optionMenuSel * 20);
    textY += 16;
    for (int i = 0; i < GameTexts.cupItems.length; i++)
    {
      int textX = getWidth() - GameTexts.cupItems[i].length() * 10 >> 1;
      drawBigText(GameTexts.cupItems[i], textX, textY, 5);
      textY += 20;
    }
  }

  /**
   * Mode menu with the four GameTexts.trackTypeItems, selected by gameMenuSel.
   */
  private final void drawLevelScreen()
  {
    int logoX = getWidth() - getImageWidth(47) >> 1;
    int logoY = getHeight() - getImageHeight(47) >> 1;
    int textY = this.originY + 86;
    int pointerX = getWidth() - getImageWidth(4) >> 1;
    int pointerY = textY - 1;
    logoY -= 58;
    drawImage(1, this.originX, this.originY);
    drawImage(47, logoX, logoY);
    drawImage(30, this.originX + 7, this.originY + 88);
    pointerY += 16;
    drawImage(4, pointerX, pointerY + this.gameMenuSel * 20);
    textY += 16;
    for (int i = 0; i < GameTexts.trackTypeItems.length; i++)
    {
      int textX = getWidth() - GameTexts.trackTypeItems[i].length() * 10 >> 1;
      drawBigText(GameTexts.trackTypeItems[i], textX, textY, 5);
      textY += 20;
    }
  }

  private final void drawResultScreen()
  {
    int logoX = getWidth() - getImageWidth(47) >> 1;
    int logoY = getHeight() - getImageHeight(47) >> 1;
    int textY = this.originY + 94;
    int seconds = this.elapsedTime / 1000;
    int millis = this.elapsedTime % 1000;
    String timeText;
    // Milliseconds are padded to three digits: 45200 ms gives "TIME 45.200", 45045 gives "TIME
    // 45.045" and 45005 gives "TIME 45.005".
    if (millis < 10)
    {
      timeText = new StringBuffer().append("TIME ").append(seconds).append(".00").append(millis).toString();
    }
    else if (millis < 100)
    {
      timeText = new StringBuffer().append("TIME ").append(seconds).append(".0").append(millis).toString();
    }
    else
    {
      timeText = new StringBuffer().append("TIME ").append(seconds).append(".").append(millis).toString();
    }
    String penaltyText = new StringBuffer().append("PENALTY ").append(this.penalty).append("X").append(this.penaltyMultiplier).toString();
    // Each missed gate adds penaltyMultiplier ms. For example, 45200 + 3 × 1000 gives 48200, shown
    // as "TOTAL 48.200". prepareRace clears bestFlag, so only the first paint after the race
    // compares the total with the raced track's record: CHOOSE TRACK can change levelIndex and
    // BACK returns here.
    int total = this.elapsedTime + this.penalty * this.penaltyMultiplier;
    if (!this.bestFlag && total < this.bestTimes[this.levelIndex])
    {
      this.bestTimes[this.levelIndex] = total;
    }
    this.bestFlag = true;
    int totalSeconds = total / 1000;
    int totalMillis = total % 1000;
    String totalText;
    if (totalMillis < 10)
    {
      totalText = new StringBuffer().append("TOTAL ").append(totalSeconds).append(".00").append(totalMillis).toString();
    }
    else if (totalMillis < 100)
    {
      totalText = new StringBuffer().append("TOTAL ").append(totalSeconds).append(".0").append(totalMillis).toString();
    }
    else
    {
      totalText = new StringBuffer().append("TOTAL ").append(totalSeconds).append(".").append(totalMillis).toString();
    }
    logoY -= 58;
    drawImage(1, this.originX, this.originY);
    drawImage(47, logoX, logoY);
    drawImage(30, this.originX + 7, this.originY + 88);
    drawBigText(timeText, getWidth() - timeText.length() * 10 >> 1, textY, 5);
    textY += 16;
    drawBigText(penaltyText, getWidth() - penaltyText.length() * 10 >> 1, textY, 5);
    textY += 16;
    drawBigText(totalText, getWidth() - totalText.length() * 10 >> 1, textY, 5);
    textY += 18;
    // The pointer steps 16 px per item (confirmSel << 4), matching the 16 px text step below.
    drawImage(4, getWidth() - getImageWidth(4) >> 1, textY - 1 + (this.confirmSel << 4));
    for (int i = 0; i < GameTexts.chooseTrackItems.length; i++)
    {
      int textX = getWidth() - GameTexts.chooseTrackItems[i].length() * 10 >> 1;
      drawBigText(GameTexts.chooseTrackItems[i], textX, textY, 5);
      textY += 16;
    }
  }

  private final void drawDeepSnowResult()
  {
    int logoX = getWidth() - getImageWidth(47) >> 1;
    int logoY = getHeight() - getImageHeight(47) >> 1;
    // Slope races have no gates, so only the run time is shown and compared; the comparison uses
    // currentTime2, the last value getRaceTime returned.
    int textY = this.originY + 106;
    int seconds = this.elapsedTime / 1000;
    int millis = this.elapsedTime % 1000;
    String timeText;
    if (millis < 10)
    {
      timeText = new StringBuffer().append("TIME ").append(seconds).append(".00").append(millis).toString();
    }
    else if (millis < 100)
    {
      timeText = new StringBuffer().append("TIME ").append(seconds).append(".0").append(millis).toString();
    }
    else
    {
      timeText = new StringBuffer().append("TIME ").append(seconds).append(".").append(millis).toString();
    }
    // paint runs every frame. bestFlag is cleared when this screen is entered (in updateSkier and
    // prepareRace) and set once the record is stored, so it is applied at most once per visit.
    if (this.currentTime2 < this.deepSnowBestTimes[this.selectedLevel])
    {
      this.newRecordFlag = true;
      if (!this.bestFlag)
      {
        this.deepSnowBestTimes[this.selectedLevel] = this.currentTime2;
        // a new record unlocks the next slope
        if (this.highestUnlocked <= this.selectedLevel)
        {
          this.highestUnlocked = (this.selectedLevel + 1);
          if (this.highestUnlocked > 9)
          {
            this.highestUnlocked = 9;
          }
        }
        this.bestFlag = true;
      }
    }
    else if (!this.bestFlag)
    {
      this.newRecordFlag = false;
    }
    logoY -= 58;
    drawImage(1, this.originX, this.originY);
    drawImage(47, logoX, logoY);
    drawImage(30, this.originX + 7, this.originY + 88);
    drawBigText(timeText, getWidth() - timeText.length() * 10 >> 1, textY, 5);
    textY += 28;
    // The pointer steps 16 px per item with extraMenuSel.
    drawImage(4, getWidth() - getImageWidth(4) >> 1, textY - 1 + (this.extraMenuSel << 4));
    for (int i = 0; i < GameTexts.chooseTrackItems.length; i++)
    {
      int textX = getWidth() - GameTexts.chooseTrackItems[i].length() * 10 >> 1;
      drawBigText(GameTexts.chooseTrackItems[i], textX, textY, 5);
      textY += 16;
    }
  }

  private final void drawWorldCupResult()
  {
    int logoX = getWidth() - getImageWidth(47) >> 1;
    int logoY = getHeight() - getImageHeight(47) >> 1;
    int textY = this.originY + 94;
    // After the 20th track the first choice reads GameTexts.resultItems[0], otherwise
    // resultItems[1]; the choice is written into the shared rankingItems array on every paint.
    if (this.levelIndex == 19)
    {
      GameTexts.rankingItems[0] = GameTexts.resultItems[0];
    }
    else
    {
      GameTexts.rankingItems[0] = GameTexts.resultItems[1];
    }
    int seconds = this.elapsedTime / 1000;
    int millis = this.elapsedTime % 1000;
    String timeText;
    if (millis < 10)
    {
      timeText = new StringBuffer().append("TIME ").append(seconds).append(".00").append(millis).toString();
    }
    else if (millis < 100)
    {
      timeText = new StringBuffer().append("TIME ").append(seconds).append(".0").append(millis).toString();
    }
    else
    {
      timeText = new StringBuffer().append("TIME ").append(seconds).append(".").append(millis).toString();
    }
    String penaltyText = new StringBuffer().append("PENALTY ").append(this.penalty).append("X").append(this.penaltyMultiplier).toString();
    // This total is only displayed; computeCourseTimes stores it when an item is chosen on this
    // screen.
    int total = this.elapsedTime + this.penalty * this.penaltyMultiplier;
    int totalSeconds = total / 1000;
    int totalMillis = total % 1000;
    String totalText;
    if (totalMillis < 10)
    {
      totalText = new StringBuffer().append("TOTAL ").append(totalSeconds).append(".00").append(totalMillis).toString();
    }
    else if (totalMillis < 100)
    {
      totalText = new StringBuffer().append("TOTAL ").append(totalSeconds).append(".0").append(totalMillis).toString();
    }
    else
    {
      totalText = new StringBuffer().append("TOTAL ").append(totalSeconds).append(".").append(totalMillis).toString();
    }
    logoY -= 58;
    drawImage(1, this.originX, this.originY);
    drawImage(47, logoX, logoY);
    drawImage(30, this.originX + 7, this.originY + 88);
    drawBigText(timeText, getWidth() - timeText.length() * 10 >> 1, textY, 5);
    textY += 16;
    drawBigText(penaltyText, getWidth() - penaltyText.length() * 10 >> 1, textY, 5);
    textY += 16;
    drawBigText(totalText, getWidth() - totalText.length() * 10 >> 1, textY, 5);
    textY += 18;
    drawImage(4, getWidth() - getImageWidth(4) >> 1, textY - 1 + (this.extraSel << 4));
    for (int i = 0; i < GameTexts.rankingItems.length; i++)
    {
      int textX = getWidth() - GameTexts.rankingItems[i].length() * 10 >> 1;
      drawBigText(GameTexts.rankingItems[i], textX, textY, 5);
      textY += 16;
    }
  }

  /**
   * Race ranking page: five lines of levelResultLines starting at listScroll.
   */
  private final void drawTrackList()
  {
    int logoX = getWidth() - getImageWidth(47) >> 1;
    int logoY = getHeight() - getImageHeight(47) >> 1;
    int textY = this.originX + 94;
    logoY -= 58;
    drawImage(1, this.originX, this.originY);
    drawImage(47, logoX, logoY);
    drawImage(30, this.originX + 7, this.originY + 88);
    textY += 8;
    for (int i = 0; i < 5; i++)
    {
      int textX = getWidth() - this.levelResultLines[(i + this.listScroll)].length() * 10 >> 1;
      drawBigText(this.levelResultLines[(i + this.listScroll)], textX, textY, 5);
      textY += 16;
    }
  }

  private final void drawCourseRanking()
  {
    int logoX = getWidth() - getImageWidth(47) >> 1;
    int logoY = getHeight() - getImageHeight(47) >> 1;
    int textY = this.originX + 94;
    int pointerX = getWidth() - getImageWidth(4) >> 1;
    logoY -= 58;
    GameTexts.rankMessage[1] = new StringBuffer().append(Integer.toString(this.bestRunIndex + 1)).append(".").toString();
    drawImage(1, this.originX, this.originY);
    drawImage(47, logoX, logoY);
    drawImage(30, this.originX + 7, this.originY + 88);
    drawImage(4, pointerX, textY + 72 - 1);
    textY += 8;
    for (int i = 0; i < 5; i++)
    {
      int textX = getWidth() - GameTexts.rankMessage[i].length() * 10 >> 1;
      drawBigText(GameTexts.rankMessage[i], textX, textY, 5);
      textY += 16;
    }
  }

  /**
   * Total ranking page: five lines of totalResultLines starting at deepSnowSel.
   */
  private final void drawTrackRanking()
  {
    int logoX = getWidth() - getImageWidth(47) >> 1;
    int logoY = getHeight() - getImageHeight(47) >> 1;
    int textY = this.originX + 94;
    logoY -= 58;
    drawImage(1, this.originX, this.originY);
    drawImage(47, logoX, logoY);
    drawImage(30, this.originX + 7, this.originY + 88);
    textY += 8;
    for (int i = 0; i < 5; i++)
    {
      int textX = getWidth() - this.totalResultLines[(i + this.deepSnowSel)].length() * 10 >> 1;
      drawBigText(this.totalResultLines[(i + this.deepSnowSel)], textX, textY, 5);
      textY += 16;
    }
  }

  private final void drawPauseScreen()
  {
    int panelX = this.originX + (176 - getImageWidth(30) >> 1);
    int panelY = this.originY + (208 - getImageHeight(30) >> 1);
    int textY = panelY + 16;
    int pointerX = getWidth() - getImageWidth(4) >> 1;
    int pointerY = textY - 1;
    drawImage(30, panelX, panelY);
    drawImage(4, pointerX, pointerY + this.pauseMenuSel * 20);
    for (int i = 0; i < GameTexts.pauseItems.length; i++)
    {
      int textX = getWidth() - GameTexts.pauseItems[i].length() * 10 >> 1;
      drawBigText(GameTexts.pauseItems[i], textX, textY, 5);
      textY += 20;
    }
    // Runs on every paint while paused, so pauseOffset keeps growing by the paused time, which
    // getRaceTime later subtracts.
    this.pauseOffset = ((int)(System.currentTimeMillis() - this.pauseStamp));
  }

  /**
   * About text from the main menu: six lines from scrollOffset, scrolled while up or down is held,
   * with the up arrow hidden at the top and the down arrow at the last start line,
   * aboutText.length - 6; for 10 lines the offset runs 0 to 4.
   */
  private final void drawPauseMenu()
  {
    int logoX = getWidth() - getImageWidth(47) >> 1;
    int logoY = getHeight() - getImageHeight(47) >> 1;
    int textY = this.originX + 94;
    logoY -= 58;
    // scroll only every second frame
    if (this.blinkFlag)
    {
      if (this.keyStates[1])
      {
        if (this.scrollOffset > 0)
        {
          this.scrollOffset -= 1;
        }
      }
      else if (this.keyStates[2] && this.scrollOffset < GameTexts.aboutText.length - 6)
      {
        this.scrollOffset += 1;
      }
    }
    if (this.scrollOffset == 0)
    {
      this.showUpArrow = false;
      this.showDownArrow = true;
    }
    else if (this.scrollOffset == GameTexts.aboutText.length - 6)
    {
      this.showDownArrow = false;
      this.showUpArrow = true;
    }
    else
    {
      this.showDownArrow = true;
      this.showUpArrow = true;
    }
    this.blinkFlag = (!this.blinkFlag);
    drawImage(1, this.originX, this.originY);
    drawImage(47, logoX, logoY);
    drawImage(30, this.originX + 7, this.originY + 88);
    if (this.showUpArrow)
    {
      int arrowX = getWidth() - getImageWidth(49) >> 1;
      drawFrame(49, 0, getImageWidth(49), getImageHeight(49) >> 1, arrowX, textY - 15);
    }
    for (int i = 0; i < 6; i++)
    {
      int textX = getWidth() - GameTexts.aboutText[(i + this.scrollOffset)].length() * 10 >> 1;
      drawBigText(GameTexts.aboutText[(i + this.scrollOffset)], textX, textY, 5);
      textY += 16;
    }
    if (this.showDownArrow)
    {
      int arrowX = getWidth() - getImageWidth(49) >> 1;
      drawFrame(49, 1, getImageWidth(49), getImageHeight(49) >> 1, arrowX, textY + 5);
    }
  }

  /**
   * About text over the pause panel: the same held-key scrolling and arrow flags as drawPauseMenu,
   * without drawing the arrows.
   */
  private final void drawPauseScroll()
  {
    int panelX = this.originX + (176 - getImageWidth(30) >> 1);
    int panelY = this.originY + (208 - getImageHeight(30) >> 1);
    int textY = panelY + 2;
    if (this.blinkFlag)
    {
      if (this.keyStates[1])
      {
        if (this.scrollOffset > 0)
        {
          this.scrollOffset -= 1;
        }
      }
      else if (this.keyStates[2] && this.scrollOffset < GameTexts.aboutText.length - 6)
      {
        this.scrollOffset += 1;
      }
    }
    if (this.scrollOffset == 0)
    {
      this.showUpArrow = false;
      this.showDownArrow = true;
    }
    else if (this.scrollOffset == GameTexts.aboutText.length - 6)
    {
      this.showDownArrow = false;
      this.showUpArrow = true;
    }
    else
    {
      this.showDownArrow = true;
      this.showUpArrow = true;
    }
    this.blinkFlag = (!this.blinkFlag);
    drawImage(30, panelX, panelY);
    for (int i = 0; i < 6; i++)
    {
      int textX = getWidth() - GameTexts.aboutText[(i + this.scrollOffset)].length() * 10 >> 1;
      drawBigText(GameTexts.aboutText[(i + this.scrollOffset)], textX, textY, 5);
      textY += 16;
    }
  }

  /**
   * Track record list: five lines from worldCupScroll, with the up arrow hidden at 0 and the down
   * arrow at length - 5 = 100, where handleWorldCupScrollKey stops.
   */
  private final void drawDeepSnowList()
  {
    int logoX = getWidth() - getImageWidth(47) >> 1;
    int logoY = getHeight() - getImageHeight(47) >> 1;
    int textY = this.originX + 94;
    logoY -= 58;
    if (this.worldCupScroll == 0)
    {
      this.showUpArrow = false;
      this.showDownArrow = true;
    }
    else if (this.worldCupScroll == this.worldCupLines.length - 5)
    {
      this.showDownArrow = false;
      this.showUpArrow = true;
    }
    else
    {
      this.showDownArrow = true;
      this.showUpArrow = true;
    }
    drawImage(1, this.originX, this.originY);
    drawImage(47, logoX, logoY);
    drawImage(30, this.originX + 7, this.originY + 88);
    if (this.showUpArrow)
    {
      int arrowX = getWidth() - getImageWidth(49) >> 1;
      drawFrame(49, 0, getImageWidth(49), getImageHeight(49) >> 1, arrowX, textY - 15);
    }
    textY += 8;
    for (int i = 0; i < 5; i++)
    {
      int textX = getWidth() - this.worldCupLines[(i + this.worldCupScroll)].length() * 10 >> 1;
      drawBigText(this.worldCupLines[(i + this.worldCupScroll)], textX, textY, 5);
      textY += 16;
    }
    if (this.showDownArrow)
    {
      int arrowX = getWidth() - getImageWidth(49) >> 1;
      drawFrame(49, 1, getImageWidth(49), getImageHeight(49) >> 1, arrowX, textY + 14);
    }
  }

  /**
   * Slope record list: four lines from deepSnowScroll; the down arrow is hidden at length - 6 + 1
   * = 40, where handleDeepSnowScrollKey stops.
   */
  private final void drawRankingList()
  {
    int logoX = getWidth() - getImageWidth(47) >> 1;
    int logoY = getHeight() - getImageHeight(47) >> 1;
    int textY = this.originX + 94;
    logoY -= 58;
    if (this.deepSnowScroll == 0)
    {
      this.showUpArrow = false;
      this.showDownArrow = true;
    }
    else if (this.deepSnowScroll == this.deepSnowLines.length - 6 + 1)
    {
      this.showDownArrow = false;
      this.showUpArrow = true;
    }
    else
    {
      this.showDownArrow = true;
      this.showUpArrow = true;
    }
    drawImage(1, this.originX, this.originY);
    drawImage(47, logoX, logoY);
    drawImage(30, this.originX + 7, this.originY + 88);
    if (this.showUpArrow)
    {
      int arrowX = getWidth() - getImageWidth(49) >> 1;
      drawFrame(49, 0, getImageWidth(49), getImageHeight(49) >> 1, arrowX, textY - 15);
    }
    textY += 8;
    for (int i = 0; i < 4; i++)
    {
      int textX = getWidth() - this.deepSnowLines[(i + this.deepSnowScroll)].length() * 10 >> 1;
      drawBigText(this.deepSnowLines[(i + this.deepSnowScroll)], textX, textY, 5);
      textY += 16;
    }
    if (this.showDownArrow)
    {
      int arrowX = getWidth() - getImageWidth(49) >> 1;
      drawFrame(49, 1, getImageWidth(49), getImageHeight(49) >> 1, arrowX, textY + 29);
    }
  }

  private final void drawCourseCard(Graphics g)
  {
    int textY = this.originY + 32;
    int mapX = this.originX + 40;
    int mapY = this.originY + 71;
    int pointerX = getWidth() - getImageWidth(4) >> 1;
    int pointerY = textY - 1;
    mapY -= 8;
    // The track record, formatted without the "TIME " prefix that is added below.
    int seconds = this.bestTimes[this.levelIndex] / 1000;
    int millis = this.bestTimes[this.levelIndex] % 1000;
    String timeText;
    if (millis < 10)
    {
      timeText = new StringBuffer().append(seconds).append(".00").append(millis).toString();
    }
    else if (millis < 100)
    {
      timeText = new StringBuffer().append(seconds).append(".0").append(millis).toString();
    }
    else
    {
      timeText = new StringBuffer().append(seconds).append(".").append(millis).toString();
    }
    drawImage(1, this.originX, this.originY);
    // Title and time are written into the shared GameTexts.startItems, whose later entries are the
    // two selectable lines.
    GameTexts.startItems[0] = GameTexts.trackNames[this.levelIndex];
    GameTexts.startItems[1] = new StringBuffer().append("TIME ").append(timeText).toString();
    drawImage(4, pointerX, pointerY - 20);
    int titleX = getWidth() - GameTexts.startItems[0].length() * 10 >> 1;
    drawBigText(GameTexts.startItems[0], titleX, textY - 20, 5);
    int weatherX = getWidth() - "WEATHER".length() * 10 >> 1;
    drawBigText("WEATHER", weatherX - 14, textY + 4, 5);
    weatherX += 60;
    drawFrame(48, this.weatherType, getImageWidth(48), getImageHeight(48) >> 2, weatherX, textY);
    textY += 104;
    // The pointer lands beside the third or fourth listed line: the loop places them 20 and 36 px
    // below textY (steps of 16, then 4, then 16), and textY - 13 + (sel + 2) * 16 gives +19 or
    // +35, one pixel above each.
    drawImage(4, pointerX, textY - 13 + (this.yesNoSel + 2) * 16);
    for (int i = 0; i < GameTexts.startItems.length - 1; i++)
    {
      int textX = getWidth() - GameTexts.startItems[(i + 1)].length() * 10 >> 1;
      drawBigText(GameTexts.startItems[(i + 1)], textX, textY, 5);
      if (i == 1)
      {
        textY += 4;
      }
      else
      {
        textY += 16;
      }
    }
    drawImage(40, this.originX + 24, this.originY + 87);
    drawImage(41, this.originX + 143, this.originY + 87);
    // Anchor 20 is TOP | LEFT in MIDP Graphics, so the map's top-left corner sits at mapX, mapY.
    g.drawImage(this.bufferImage, mapX, mapY, 20);
    // Track number printed in the map's top-left corner.
    drawBigText(Integer.toString(this.levelIndex + 1), mapX + 4, mapY + 4, 5);
  }

  private final void drawDeepSnowCard(Graphics g)
  {
    int textY = this.originY + 32;
    int mapX = this.originX + 40;
    int mapY = this.originY + 71;
    int pointerX = getWidth() - getImageWidth(4) >> 1;
    int pointerY = textY - 1;
    mapY -= 8;
    int seconds = this.deepSnowBestTimes[this.selectedLevel] / 1000;
    int millis = this.deepSnowBestTimes[this.selectedLevel] % 1000;
    String timeText;
    if (millis < 10)
    {
      timeText = new StringBuffer().append(seconds).append(".00").append(millis).toString();
    }
    else if (millis < 100)
    {
      timeText = new StringBuffer().append(seconds).append(".0").append(millis).toString();
    }
    else
    {
      timeText = new StringBuffer().append(seconds).append(".").append(millis).toString();
    }
    drawImage(1, this.originX, this.originY);
    GameTexts.startItems[0] = GameTexts.slopeNames[this.selectedLevel];
    GameTexts.startItems[1] = new StringBuffer().append("TIME ").append(timeText).toString();
    drawImage(4, pointerX, pointerY - 20);
    int titleX = getWidth() - GameTexts.startItems[0].length() * 10 >> 1;
    drawBigText(GameTexts.startItems[0], titleX, textY - 20, 5);
    int weatherX = getWidth() - "WEATHER".length() * 10 >> 1;
    drawBigText("WEATHER", weatherX - 14, textY + 4, 5);
    weatherX += 60;
    drawFrame(48, this.weatherType, getImageWidth(48), getImageHeight(48) >> 2, weatherX, textY);
    textY += 104;
    drawImage(4, pointerX, textY - 13 + (this.worldCupSel + 2) * 16);
    for (int i = 0; i < GameTexts.startItems.length - 1; i++)
    {
      int textX = getWidth() - GameTexts.startItems[(i + 1)].length() * 10 >> 1;
      drawBigText(GameTexts.startItems[(i + 1)], textX, textY, 5);
      if (i == 1)
      {
        textY += 4;
      }
      else
      {
        textY += 16;
      }
    }
    drawImage(40, this.originX + 24, this.originY + 87);
    drawImage(41, this.originX + 143, this.originY + 87);
    g.drawImage(this.bufferImage, mapX, mapY, 20);
    drawBigText(Integer.toString(this.selectedLevel + 1), mapX + 4, mapY + 4, 5);
    // Painting also decides the lock: a slope above highestUnlocked gets a "LOCKED" label and sets
    // locked, which blocks the start item until another slope is shown.
    if (this.selectedLevel > this.highestUnlocked)
    {
      drawBigText("LOCKED", getWidth() - "LOCKED".length() * 10 >> 1, getHeight() - 15 >> 1, 5);
      this.locked = true;
      return;
    }
    this.locked = false;
  }

  /**
   * Series track card with the series record, weather and map; images 40 and 41 are not drawn
   * because this screen's key handler has no left or right keys for changing the track.
   */
  private final void drawCourseCardEnd(Graphics g)
  {
    int textY = this.originY + 32;
    int mapX = this.originX + 40;
    int mapY = this.originY + 71;
    int pointerX = getWidth() - getImageWidth(4) >> 1;
    int pointerY = textY - 1;
    mapY -= 8;
    int seconds = this.worldCupBestTimes[this.levelIndex] / 1000;
    int millis = this.worldCupBestTimes[this.levelIndex] % 1000;
    String timeText;
    if (millis < 10)
    {
      timeText = new StringBuffer().append(seconds).append(".00").append(millis).toString();
    }
    else if (millis < 100)
    {
      timeText = new StringBuffer().append(seconds).append(".0").append(millis).toString();
    }
    else
    {
      timeText = new StringBuffer().append(seconds).append(".").append(millis).toString();
    }
    drawImage(1, this.originX, this.originY);
    GameTexts.courseCardItems[0] = GameTexts.trackNames[this.levelIndex];
    GameTexts.courseCardItems[1] = new StringBuffer().append("TIME ").append(timeText).toString();
    drawImage(4, pointerX, pointerY - 20);
    int titleX = getWidth() - GameTexts.courseCardItems[0].length() * 10 >> 1;
    drawBigText(GameTexts.courseCardItems[0], titleX, textY - 20, 5);
    int weatherX = getWidth() - "WEATHER".length() * 10 >> 1;
    drawBigText("WEATHER", weatherX - 14, textY + 4, 5);
    weatherX += 60;
    drawFrame(48, this.weatherType, getImageWidth(48), getImageHeight(48) >> 2, weatherX, textY);
    textY += 104;
    drawImage(4, pointerX, textY - 13 + (this.resultSel + 2) * 16);
    for (int i = 0; i < GameTexts.courseCardItems.length - 1; i++)
    {
      int textX = getWidth() - GameTexts.courseCardItems[(i + 1)].length() * 10 >> 1;
      drawBigText(GameTexts.courseCardItems[(i + 1)], textX, textY, 5);
      if (i == 1)
      {
        textY += 4;
      }
      else
      {
        textY += 16;
      }
    }
    g.drawImage(this.bufferImage, mapX, mapY, 20);
    drawBigText(Integer.toString(this.levelIndex + 1), mapX + 4, mapY + 4, 5);
  }

  /**
   * Win screen: the winning lines, the trophy image 42 under the pointer and a blinking prompt;
   * any key returns to the press-key screen.
   */
  private final void drawCreditsScreen()
  {
    int textY = this.originY + 8;
    int pointerX = getWidth() - getImageWidth(4) >> 1;
    int pointerY = textY + 36;
    int pressKeyX = getWidth() - getImageWidth(3) >> 1;
    int pressKeyY = this.originY + 184;
    int trophyX = this.originX + (176 - getImageWidth(42) >> 1);
    int trophyY = pointerY + 20;
    drawImage(1, this.originX, this.originY);
    drawImage(4, pointerX, pointerY);
    for (int i = 0; i < GameTexts.winMessage.length; i++)
    {
      int textX = getWidth() - GameTexts.winMessage[i].length() * 10 >> 1;
      drawBigText(GameTexts.winMessage[i], textX, textY, 5);
      textY += 18;
    }
    drawImage(42, trophyX, trophyY);
    if ((this.raceTicks & 0x10) < 7)
    {
      drawImage(3, pressKeyX, pressKeyY);
    }
  }

  private final void drawGameFrame()
  {
    // In gameMode 0 the race stays frozen until the tips are done. When updateSkier returns true
    // it has already chosen a result screen and reloaded the menu images, so this frame is not
    // drawn.
    if (this.introDone)
    {
      if (!this.raceOver)
      {
        updateSkier(true);
      }
      else if (updateSkier(false))
      {
        return;
      }
    }
    // parallax offsets of the ground and background layers
    int nearOffset = this.distance % getImageWidth(12);
    // Parallax: the near layer scrolls with distance, the far layer at half and the back layer at
    // a quarter; with distance 500 and a 352 px wide image 12, the near offset is 148 and the far
    // offset 250.
    int farOffset = (this.distance >> 1) % getImageWidth(12);
    int backOffset = (this.distance >> 2) % getImageWidth(this.spriteIndex2);
    int raceTime = getRaceTime();
    drawImage(this.spriteIndex, this.originX, this.originY);
    int layerY = 208 - getImageHeight(12);
    drawGroundSprite(12, nearOffset, layerY);
    layerY -= getImageHeight(12);
    drawGroundSprite(12, farOffset, layerY);
    layerY -= getImageHeight(this.spriteIndex2);
    drawGroundSprite(this.spriteIndex2, backOffset, layerY);
    int startOffset = farOffset;
    // The ramp counts as left once the half-speed offset exceeds the widths of the two ramp
    // images; gates and obstacles are processed only after that.
    if (farOffset > getImageWidth(22) + getImageWidth(23))
    {
      this.landed = true;
    }

    if (this.landed && !this.raceOver)
    {
      if (this.gameMode != 2)
      {
        // checkObstacleHits must run before drawObstacles, because it scrolls the gate positions
        // the drawing reads; drawObstacles also draws the skier between its two passes.
        checkObstacleHits();
        drawObstacles();
      }
      else
      {
        // On slopes updateVisibleObstacles draws the obstacles and runs the hit tests, then the
        // skier is drawn on top.
        updateVisibleObstacles();
        redrawSkierSprite();
      }
    }
    if (this.distance < this.finishTarget)
    {
      drawSnowPatches();
    }
    // Past the finish target the first frame starts the glide-out with angle 90, camera target 90
    // and skier state 2; the finish scenery is drawn on every later frame.
    if (this.distance > this.finishTarget)
    {
      this.warningSprite.setFrame(0);
      if (this.firstRun)
      {
        this.firstRun = false;
        this.cameraTarget = 90;
        this.turnSoundFired = false;
        this.skierAnimState = 2;
        this.targetAngle = 90;
        this.turning = false;
      }
      this.raceOver = true;
      if (this.gameMode != 2)
      {
        drawSkierCourse(this.finishTarget);
      }
      else
      {
        drawSkierSlope(this.finishTarget);
      }
    }
    if (!this.landed)
    {
      // Before landing the skier is drawn between the back ramp image 23 and the front ramp image
      // 22, so the front part covers it.
      int rampY = this.originY + (208 - getImageHeight(22));
      drawImage(23, this.originX - startOffset + 50, rampY - 30);
      this.skierSprite.draw();
      drawImage(22, this.originX - startOffset - 13, rampY + 7);
    }
    updateSnowFlakes(this.snowFlakeSpeed);
    drawImage(16, this.originX + 2, this.originY + 3);
    // Clock digits: drawSmallText skips the space between seconds and milliseconds, leaving a gap,
    // so 12045 ms reads "12 045".
    int seconds = raceTime / 1000;
    int millis = raceTime % 1000;
    String timeText;
    if (millis < 10)
    {
      timeText = new StringBuffer().append(seconds).append(" 00").append(millis).toString();
    }
    else if (millis < 100)
    {
      timeText = new StringBuffer().append(seconds).append(" 0").append(millis).toString();
    }
    else
    {
      timeText = new StringBuffer().append(seconds).append(" ").append(millis).toString();
    }
    drawSmallText(timeText, this.originX + 24, this.originY + 6);
    this.speedGaugeSprite.setFrame(this.collisionSide);
    // The gate gauge and warning icon are shown only in the gate modes.
    if (this.gameMode != 2)
    {
      this.speedGaugeSprite.draw();
      this.warningSprite.draw();
    }
    if ((this.gameMode == 0) && (!this.introDone))
    {
      drawCountdown();
    }
  }

  /**
   * Draws the current tip page on the centred panel in gameMode 0.
   */
  private final void drawCountdown()
  {
    int panelX = getWidth() - getImageWidth(30) >> 1;
    int panelY = getHeight() - getImageHeight(30) >> 1;
    drawImage(30, panelX, panelY);
    panelY += 6;
    // Tips are centred vertically for a six-line panel: n lines start (6 - n) * 8 px lower, so 4
    // lines start 16 px below the panel top plus 6.
    int textY = panelY + (6 - GameTexts.tutorialLines[this.tipIndex].length << 3);
    for (int i = 0; i < GameTexts.tutorialLines[this.tipIndex].length; i++)
    {
      int textX = getWidth() - GameTexts.tutorialLines[this.tipIndex][i].length() * 10 >> 1;
      drawBigText(GameTexts.tutorialLines[this.tipIndex][i], textX, textY, 5);
      textY += 16;
    }
  }

  /**
   * Draws the skier; drawObstacles calls it between its two passes so flags above the skier stay
   * behind it.
   */
  private final void flushSkierSprite()
  {
    this.skierSprite.draw();
  }

  /**
   * Returns the race clock in milliseconds and mirrors it into currentTime2. While skiing it is
   * now minus startTime2 minus pauseOffset: started at 1000000, now 1045000 with 3000 ms paused
   * gives 42000. After the finish it stays frozen at elapsedTime; before the push-off it is 0 and
   * startTime2 follows the clock.
   */
  private final int getRaceTime()
  {
    int time;
    if (this.skiing)
    {
      time = (int)(System.currentTimeMillis() - this.startTime2) - this.pauseOffset;
      this.elapsedTime = time;
    }
    else if (this.crashed)
    {
      time = this.elapsedTime;
    }
    else
    {
      time = 0;
      this.startTime2 = (int)System.currentTimeMillis();
    }
    this.currentTime2 = time;
    return time;
  }

  /**
   * Draws one horizontally scrolling layer at the given offset.
   */
  private final void drawGroundSprite(int image, int offset, int y)
  {
    // tiles the layer horizontally when it scrolls past its own width
    if (offset > getImageWidth(image) - 176)
    {
      // Worked case: a 352 px wide image at offset 200 exceeds 352 - 176 = 176, so a second copy
      // at originX + 152 fills the right side.
      drawImage(image, this.originX - offset + getImageWidth(image), this.originY + y);
    }

    drawImage(image, this.originX - offset, this.originY + y);
  }

  private final void drawSkierCourse(int finishPosition)
  {
    int offsetIndex = 0;
    // Pixels travelled past finishTarget, capped at 217, where the angle reaches 0 and the skier
    // stops advancing.
    int travelled = this.distance - finishPosition;
    if (travelled > 217)
    {
      travelled = 217;
      this.targetAngle = 0;
    }
    if (travelled < 217)
    {
      // The angle moves from cameraTarget toward 0 in proportion to travelled / 217, slowing the
      // skier as it nears the end of the finish area.
      int ratio = FixedMath.div(FixedMath.toFixed(travelled), FixedMath.toFixed(217));
      this.targetAngle = FixedMath.toInt(FixedMath.lerp(FixedMath.toFixed(this.cameraTarget), 0, ratio));
    }

    if (this.targetAngle < 0)
    {
      this.targetAngle = 0;
    }

    // The finish structure starts 217 px right of originX + 48 and moves left one pixel per pixel
    // travelled.
    int finishX = this.originX + 48 + 217 - travelled;
    int finishY = this.originY + 28;
    int[] partOffsets = { 
      0, -18, -31, 95, -56, 22, -56, 125 };
    int[] partImages = { 28, 29, 27, 26 };
    // The first two structure parts are drawn behind the skier and the last two, after it, in
    // front.
    for (int i = 0; i < 2; i++)
    {
      drawImage(partImages[i], finishX + partOffsets[(offsetIndex + 0)], finishY + partOffsets[(offsetIndex + 1)]);
      offsetIndex += 2;
    }
    // From 200 px travelled on, the snow sprite drawn at skierX, skierY replaces the skier.
    if (travelled < 200)
    {
      this.skierSprite.draw();
    }
    else if ((travelled >= 200) && (travelled < 205))
    {
      this.snowSprite.setPosition(this.skierX, this.skierY, true);
      this.snowSprite.draw();
    }
    else
    {
      this.snowSprite.setPosition(this.skierX, this.skierY, true);
      this.snowSprite.draw();
    }
    for (int i = 2; i < 4; i++)
    {
      drawImage(partImages[i], finishX + partOffsets[(offsetIndex + 0)], finishY + partOffsets[(offsetIndex + 1)]);
      offsetIndex += 2;
    }
    // The finish line is slanted: its x is interpolated from finishX + 21 at height finishY + 95
    // to finishX - 38 at finishY + 154 by the skier's feet height. Once the skier's right edge (x
    // + 56) passes it, skiing is cleared and crashed set, which freezes the clock.
    int skierRight = this.skierSprite.getX() + 56;
    int skierFeet = this.skierSprite.getY() + 23;
    if (finishX - 38 < skierRight)
    {
      int ratio = FixedMath.div(FixedMath.toFixed(skierFeet - (finishY + 95)), FixedMath.toFixed(finishY + 154 - (finishY + 95)));
      int lineX = FixedMath.toInt(FixedMath.lerp(FixedMath.toFixed(finishX + 21), FixedMath.toFixed(finishX - 38), ratio));
      if (lineX < skierRight)
      {
        this.skiing = false;
        this.crashed = true;
      }
    }
  }

  /**
   * Finish sequence for slopes: the same glide and finish-line test as drawSkierCourse, with three
   * copies of image 29 all drawn behind the skier.
   */
  private final void drawSkierSlope(int finishPosition)
  {
    int offsetIndex = 0;
    int travelled = this.distance - finishPosition;
    if (travelled > 217)
    {
      travelled = 217;
      this.targetAngle = 0;
    }
    if (travelled < 217)
    {
      int ratio = FixedMath.div(FixedMath.toFixed(travelled), FixedMath.toFixed(217));
      this.targetAngle = FixedMath.toInt(FixedMath.lerp(FixedMath.toFixed(this.cameraTarget), 0, ratio));
    }

    if (this.targetAngle < 0)
    {
      this.targetAngle = 0;
    }

    int finishX = this.originX + 48 + 217 - travelled;
    int finishY = this.originY + 28;
    int[] partOffsets = { 
      -31, 95, -84, 148, -3, 67 };
    int[] partImages = { 
      29, 29, 29 };
    int partCount = partImages.length;
    for (int i = 0; i < partCount; i++)
    {
      drawImage(partImages[i], finishX + partOffsets[(offsetIndex + 0)], finishY + partOffsets[(offsetIndex + 1)]);
      offsetIndex += 2;
    }
    if (travelled < 200)
    {
      this.skierSprite.draw();
    }
    else if ((travelled >= 200) && (travelled < 205))
    {
      this.snowSprite.setPosition(this.skierX, this.skierY, true);
      this.snowSprite.draw();
    }
    else
    {
      this.snowSprite.setPosition(this.skierX, this.skierY, true);
      this.snowSprite.draw();
    }
    int skierRight = this.skierSprite.getX() + 56;
    int skierFeet = this.skierSprite.getY() + 23;
    if (finishX - 38 < skierRight)
    {
      int ratio = FixedMath.div(FixedMath.toFixed(skierFeet - (finishY + 95)), FixedMath.toFixed(finishY + 154 - (finishY + 95)));
      int lineX = FixedMath.toInt(FixedMath.lerp(FixedMath.toFixed(finishX + 21), FixedMath.toFixed(finishX - 38), ratio));
      if (lineX < skierRight)
      {
        this.skiing = false;
        this.crashed = true;
      }
    }
  }

  /**
   * Advances one frame of skier physics and input; returns true only when the glide-out has ended
   * and a result screen was chosen. Distance is always advanced first, so the world keeps
   * scrolling during rock bumps and the glide-out.
   */
  private final boolean updateSkier(boolean racing)
  {
    boolean finished = false;
    // Until the push-off the tick counters are reset on every frame, so raceTicks counts from 0
    // for the start animation, and the speed falls back to baseSpeed.
    if (!this.skiing)
    {
      resetTimers();
      this.speedFactor = this.baseSpeed;
    }
    // Travel grows with FixedMath.sin of half the angle times speedFactor, so a larger angle means
    // a faster skier.
    this.angleAccumulator = FixedMath.add(this.angleAccumulator, FixedMath.mul(FixedMath.sin(this.targetAngle >> 1), this.speedFactor));
    this.prevPosition = this.distance;
    this.distance = (this.angleAccumulator >> 12);
    this.positionDelta = (this.distance - this.prevPosition);
    // During a rock bump no keys are read and the skier state is left as it is.
    if (this.turning)
    {
      return false;
    }
    if (!racing)
    {
      // after the finish line: steer to the middle and glide out
      int skierTop = this.skierSprite.getY();
      if (this.gameMode != 2)
      {
        // Outside gameMode 2 the skier is also steered 2 px per frame toward y 118.
        if (skierTop < 118)
        {
          this.skierY += 2;
          this.skierSprite.setY(this.skierY, true);
        }
        else if (skierTop > 118)
        {
          this.skierY -= 2;
          this.skierSprite.setY(this.skierY, true);
        }
      }

      // Glides right to x 104; crashTimeStamp is refreshed while moving, so the 5 s wait starts
      // once x 104 is reached.
      if (this.skierX < 104)
      {
        int step = FixedMath.mul(FixedMath.toFixed(2), this.speedFactor);
        if (step < 65536)
        {
          step = 65536;
        }
        this.skierX = FixedMath.toInt(FixedMath.add(FixedMath.toFixed(this.skierX), step));
        this.skierSprite.setX(this.skierX, true);
        this.crashTimeStamp = (int)System.currentTimeMillis();
      }
      else if ((int)System.currentTimeMillis() - this.crashTimeStamp > 5000)
      {
        // After 1.5 s more, the menu images are reloaded, the music restarts and the mode's result
        // screen is chosen: 12 single track, 15 series, 20 slopes, the last with bestFlag cleared
        // so its record check runs once.
        sleep(1500);
        finished = true;
        startWorldCupLoad();
        playSound(0);
        if (this.gameMode == 0)
        {
          this.screenState = 12;
        }
        else if (this.gameMode == 1)
        {
          this.screenState = 15;
        }
        else if (this.gameMode == 2)
        {
          this.bestFlag = false;
          this.screenState = 20;
        }
      }
      return finished;
    }
    try
    {
      switch (this.skierAnimState)
      {
      // Waiting at the start; key 4 pushes off at angle 45 and starts the race clock.
      case 0:
        if (this.keyStates[4])
        {
          this.skierAnimState = 1;
          this.skierSprite.setFrame(0);
          this.skiing = true;
          this.targetAngle = 45;
          this.angleVelocity = FixedMath.toFixed(this.targetAngle);
        }
        break;
      // Push-off animation timed by raceTicks: ticks 0 to 14 show frame 0 raised 4 px, 15 to 64
      // frame 1, 65 to 160 a frame every 12 ticks (tick 100 gives (100 - 65) / 12 = 2), then state
      // 2. Steering is allowed after tick 15.
      case 1:
        if (this.targetAngle < 180)
        {
          this.angleVelocity = FixedMath.add(this.angleVelocity, this.speedFactor);
          this.targetAngle = FixedMath.toInt(this.angleVelocity);
          if (this.targetAngle > 180)
          {
            this.targetAngle = 180;
          }
        }
        if ((this.raceTicks >= 0) && (this.raceTicks < 15))
        {
          this.skierSprite.setFrame(0);
          this.skierSprite.setY(this.skierY - 4, true);
        }
        else if ((this.raceTicks >= 15) && (this.raceTicks < 65))
        {
          this.skierSprite.setFrame(1);
        }
        else if ((this.raceTicks >= 65) && (this.raceTicks < 161))
        {
          this.skierSprite.setFrame((this.raceTicks - 65) / 12);
        }
        else
        {
          this.skierAnimState = 2;
        }
        if (this.raceTicks > 15)
        {
          if (this.keyStates[1] && !this.keyStates[2])
          {
            this.skierAnimState = 4;
            this.skierSprite.setFrame(0);
            break;
          }
          if (this.keyStates[2] && !this.keyStates[1])
          {
            this.skierAnimState = 5;
            this.skierSprite.setFrame(0);
          }
        }
        break;
      // Riding: key 4 raises the angle up to 180 and picks state 2 below 45 or state 3 otherwise,
      // key 3 enters braking (state 8), up or down alone steers, and with no key the idle poses
      // below run.
      case 2:
      case 3:
        if (this.keyStates[4])
        {
          if (this.targetAngle < 180)
          {
            this.angleVelocity = FixedMath.add(this.angleVelocity, this.speedFactor);
            this.targetAngle = FixedMath.toInt(this.angleVelocity);
            if (this.targetAngle > 180)
            {
              this.targetAngle = 180;
            }
          }
          if ((this.targetAngle > 0) && (this.targetAngle < 45))
          {
            this.skierAnimState = 2;
            this.skierSprite.setFrame(0);
            break;
          }
          this.skierAnimState = 3;
          this.skierSprite.setFrame(0);
          break;
        }
        if (this.keyStates[3])
        {
          this.skierAnimState = 8;
          this.skierSprite.setFrame(0);
          break;
        }
        if (this.keyStates[1] && !this.keyStates[2])
        {
          this.skierAnimState = 4;
          this.skierSprite.setFrame(0);
          break;
        }
        if (this.keyStates[2] && !this.keyStates[1])
        {
          this.skierAnimState = 5;
          this.skierSprite.setFrame(0);
          break;
        }
        // idle: occasional random pose changes
        int choice;
        int interval;
        // The interval works as a bit mask: (raceTicks & interval) == 0 holds when all its bits
        // are clear in raceTicks, so 288 = 256 + 32 needs bits 5 and 8 clear.
        if ((choice = (this.random.nextInt() & 0xF) >> 2) == 0)
        {
          interval = 288;
        }
        else if (choice == 1)
        {
          interval = 352;
        }
        else if (choice == 2)
        {
          interval = 512;
        }
        else
        {
          interval = 576;
        }
        if ((this.raceTicks & interval) == 0)
        {
          int pose;
          if ((pose = (this.random.nextInt() & 0xF) >> 2) == 0)
          {
            this.skierSprite.setFrame(0);
            this.skierSprite.setY(this.skierY, true);
          }
          else if (pose == 1)
          {
            this.skierSprite.setFrame(1);
            this.skierSprite.setY(this.skierY - 1, true);
          }
          else if (pose == 2)
          {
            this.skierSprite.setFrame(1);
            this.skierSprite.setY(this.skierY, true);
          }
          else
          {
            this.skierSprite.setFrame(0);
            this.skierSprite.setY(this.skierY - 1, true);
          }
        }
        // Holds for ticks 0 to 255 of every 1024 (bits 8 and 9 clear); the idle animation of state
        // 6 then plays once or twice before the saved state returns.
        if ((this.raceTicks & 0x300) == 0)
        {
          int repeats = (this.random.nextInt() & 0x1) + 1;
          this.savedAnimState = this.skierAnimState;
          this.skierAnimState = 6;
          this.skierSprite.setPaused(false);
          this.skierSprite.setPlaying(true);
          this.skierSprite.setRepeatLimit(repeats);
        }
        break;
      // Up held: the skier climbs 4 × speedFactor per frame while skierY is above 102; releasing
      // returns to state 2 or 3 by angle.
      case 4:
        if (!this.keyStates[1])
        {
          if ((this.targetAngle > 0) && (this.targetAngle < 45))
          {
            this.skierAnimState = 2;
            this.skierSprite.setFrame(0);
            break;
          }
          this.skierAnimState = 3;
          this.skierSprite.setFrame(0);
          break;
        }
        this.skierAnimState = 4;
        this.skierSprite.setFrame(0);
        if (this.skierY > 102)
        {
          int step = FixedMath.mul(FixedMath.toFixed(4), this.speedFactor);
          this.skierY -= FixedMath.toInt(step);
        }
        this.skierSprite.setY(this.skierY, true);
        break;
      // Down held: the skier descends while skierY is below 162, or below 178 on slopes, where
      // checkSkierEdges does not run.
      case 5:
        if (!this.keyStates[2])
        {
          if ((this.targetAngle > 0) && (this.targetAngle < 45))
          {
            this.skierAnimState = 2;
            this.skierSprite.setFrame(0);
            break;
          }
          this.skierAnimState = 3;
          this.skierSprite.setFrame(0);
          break;
        }
        this.skierAnimState = 5;
        this.skierSprite.setFrame(0);
        if (this.gameMode != 2)
        {
          if (this.skierY < 162)
          {
            int step = FixedMath.mul(FixedMath.toFixed(4), this.speedFactor);
            this.skierY += FixedMath.toInt(step);
          }
        }
        else if (this.skierY < 178)
        {
          int step = FixedMath.mul(FixedMath.toFixed(4), this.speedFactor);
          this.skierY += FixedMath.toInt(step);
        }
        this.skierSprite.setY(this.skierY, true);
        break;
      // Idle animation; once the sprite reports it finished, playback stops and the saved state
      // resumes. Steering interrupts it.
      case 6:
        if (this.skierSprite.isFinished())
        {
          this.skierAnimState = this.savedAnimState;
          this.skierSprite.setPaused(true);
          this.skierSprite.setPlaying(false);
        }
        if (this.keyStates[1] && !this.keyStates[2])
        {
          this.skierAnimState = 4;
          this.skierSprite.setFrame(0);
          break;
        }
        if (this.keyStates[2] && !this.keyStates[1])
        {
          this.skierAnimState = 5;
          this.skierSprite.setFrame(0);
        }
        break;
      // Knocked state from edge bands, trees or jumps: the angle drops each frame with a 2 px
      // jitter until it is 16 or less, then riding resumes at 16 and another hit can knock again.
      case 7:
        if (this.targetAngle > 16)
        {
          randomizeSkierAngle();
          this.angleVelocity = FixedMath.sub(this.angleVelocity, FixedMath.mul(this.speedFactor, 524288));
          this.targetAngle = FixedMath.toInt(this.angleVelocity);
          break;
        }
        this.turnSoundFired = false;
        this.skierAnimState = 2;
        this.targetAngle = 16;
        break;
      // Braking while key 3 is held lowers the angle to no less than 16 and picks frame 0 above
      // 90, 1 from 26 to 90 and 2 from 17 to 25. After release, key 4 at an angle from 16 to 89
      // starts state 9; any other angle returns to state 3.
      case 8:
        if (this.keyStates[3])
        {
          if (this.targetAngle > 16)
          {
            this.angleVelocity = FixedMath.sub(this.angleVelocity, FixedMath.mul(this.speedFactor, 131072));
            this.targetAngle = FixedMath.toInt(this.angleVelocity);
          }
          if (this.targetAngle < 16)
          {
            this.targetAngle = 16;
          }
          if ((this.targetAngle <= 180) & (this.targetAngle > 90))
          {
            this.skierSprite.setFrame(0);
          }
          else if ((this.targetAngle <= 90) & (this.targetAngle > 25))
          {
            this.skierSprite.setFrame(1);
          }
          else if ((this.targetAngle > 16) & (this.targetAngle <= 25))
          {
            this.skierSprite.setFrame(2);
          }
        }
        else if ((this.targetAngle < 90) && (this.targetAngle >= 16))
        {
          if (this.keyStates[4])
          {
            this.skierAnimState = 9;
            this.skierSprite.setFrame(0);
            this.turnSignalSet = false;
          }
        }
        else
        {
          this.skierAnimState = 3;
          this.skierSprite.setFrame(0);
        }
        if (this.keyStates[1] && !this.keyStates[2])
        {
          this.skierAnimState = 4;
          this.skierSprite.setFrame(0);
          break;
        }
        if (this.keyStates[2] && !this.keyStates[1])
        {
          this.skierAnimState = 5;
          this.skierSprite.setFrame(0);
        }
        break;
      // Key 4 held: the looping animation is started once and the angle rises to 180; on release
      // the loop stops and riding resumes by angle.
      case 9:
        if (this.keyStates[4])
        {
          if (!this.turnSignalSet)
          {
            this.skierSprite.setPaused(false);
            this.skierSprite.setPlaying(true);
            this.skierSprite.setRepeatLimit(-1);
            this.turnSignalSet = true;
          }
          if (this.targetAngle < 180)
          {
            this.angleVelocity = FixedMath.add(this.angleVelocity, this.speedFactor);
            this.targetAngle = FixedMath.toInt(this.angleVelocity);
            if (this.targetAngle > 180)
            {
              this.targetAngle = 180;
            }
          }
        }
        else
        {
          this.skierSprite.setPaused(true);
          this.skierSprite.setPlaying(false);
          this.turnSignalSet = false;
          if ((this.targetAngle > 0) && (this.targetAngle < 45))
          {
            this.skierAnimState = 2;
            this.skierSprite.setFrame(0);
          }
          else
          {
            this.skierAnimState = 3;
            this.skierSprite.setFrame(0);
          }
        }
        if (this.keyStates[1] && !this.keyStates[2])
        {
          this.skierAnimState = 4;
          this.skierSprite.setFrame(0);
          break;
        }
        if (this.keyStates[2] && !this.keyStates[1])
        {
          this.skierAnimState = 5;
          this.skierSprite.setFrame(0);
        }
        break;
      default:
        break;
      }
      // The frame sequence follows the state this frame ended in.
      this.skierSprite.setSequence(skierAnimFrames[this.skierAnimState]);
    }
    catch (ArrayIndexOutOfBoundsException exception)
    {
    }
    // Edge bands are checked only in the gate modes.
    if (this.gameMode != 2)
    {
      checkSkierEdges();
    }
    return false;
  }

  /**
   * A top band above originY + 106 and a bottom band below originY + 160 each knock the skier into
   * state 7 once on entry and add a jitter on every frame spent inside.
   */
  private final void checkSkierEdges()
  {
    int skierTop;
    if ((skierTop = this.skierSprite.getY()) < this.originY + 106)
    {
      if (!this.nearTop)
      {
        this.nearTop = true;
        this.skierAnimState = 7;
      }
      randomizeSkierSteer(skierTop);
    }
    else
    {
      this.nearTop = false;
    }
    if (skierTop > this.originY + 208 - 48)
    {
      if (!this.nearBottom)
      {
        this.nearBottom = true;
        this.skierAnimState = 7;
      }
      randomizeSkierSteer(skierTop);
      return;
    }
    this.nearBottom = false;
  }

  /**
   * Moves the skier sprite 2 px up or down, chosen by bit 3 of a random value, clamped to y 102 to
   * 172.
   */
  private final void randomizeSkierSteer(int skierTop)
  {
    int direction = (this.random.nextInt() & 0xF) >> 3;
    int newY = 1;
    if (direction == 0)
    {
      newY = skierTop + 2;
    }
    else if (direction == 1)
    {
      newY = skierTop - 2;
    }
    if (newY > 172)
    {
      newY = 172;
    }
    if (newY < 102)
    {
      newY = 102;
    }
    this.skierSprite.setY(newY, true);
  }

  /**
   * One pass of the game loop: it updates the tick counters, requests a repaint and reschedules
   * itself. Errors are caught here, so a failure shows the error or restart form instead of ending
   * the thread silently.
   */
  public final void run()
  {
    try
    {
      // While loading, each pass only sleeps 100 ms and repaints, so the title stays up while
      // startGame loads.
      if (this.screenState == 0)
      {
        sleep(100);
      }
      else
      {
        limitFrameRate(20);
        // While paused, frameLag tracks the elapsed frames so raceTicks resumes from pausedFrame
        // afterwards.
        if ((this.screenState == 8) || (this.screenState == 10) || (this.screenState == 9))
        {
          this.frameLag = (getElapsedFrames() - this.pausedFrame);
          this.raceTicks = this.frameLag;
        }
        else
        {
          try
          {
            this.raceTicks = (getElapsedFrames() - this.frameLag);
          }
          catch (ArithmeticException exception)
          {
          }
          this.frameCount += 1;
          if (this.frameCount == 0)
          {
            this.speedFactor = 1;
          }
          else
          {
            // Average timer frames per pass; 40 ticks over 20 passes gives a ratio of 2 in
            // FixedMath units.
            this.speedFactor = FixedMath.div(FixedMath.toFixed(this.raceTicks), FixedMath.toFixed(this.frameCount));
          }
        }
      }
      repaint();
      if (this.quitRequested)
      {
        this.quitRequested = true;
        stopSound(0);
        saveData();
        HCMain.quit();
      }
      else
      {
        // callSerially runs this Runnable again after the queued repaint is serviced, so the loop
        // advances one painted frame per pass.
        this.display.callSerially(this);
      }
      return;
    }
    catch (OutOfMemoryError outOfMemory)
    {
      showRestartNotice();
      return;
    }
    catch (Exception exception)
    {
      showError(exception, 0);
      return;
    }
  }

  protected final void hideNotify()
  {
    // Hiding the canvas turns sound off until it is shown again, and pauses a running race the
    // same way as the menu key. HCMain hides it on pause and again on resume.
    if (soundBeforeHide == null)
    {
      soundBeforeHide = new boolean[] { sfxEnabled, musicEnabled };
    }
    sfxEnabled = false;
    musicEnabled = false;
    if (this.screenState == 7)
    {
      stopSound(this.soundId);
      this.pauseStamp = ((int)System.currentTimeMillis() - this.pauseOffset);
      this.pausedFrame = this.raceTicks;
      this.screenState = 8;
    }
    else if (this.screenState != 0)
    {
      stopSound(0);
    }
    repaint();
  }

  /**
   * Restores the sound flags saved by hideNotify and repaints; a race hidden while running stays
   * in the pause menu (state 8) that hideNotify switched to.
   */
  protected final void showNotify()
  {
    if (soundBeforeHide != null)
    {
      sfxEnabled = soundBeforeHide[0];
      musicEnabled = soundBeforeHide[1];
      soundBeforeHide = null;
    }
    if (this.screenState == 7)
    {
      repaint();
      return;
    }
    if (this.screenState == 0)
    {
      repaint();
      return;
    }
    if (this.screenState == 8)
    {
      repaint();
      return;
    }
    if (this.screenState == 10)
    {
      repaint();
      return;
    }
    if (this.screenState == 9)
    {
      repaint();
      return;
    }
    repaint();
  }

  /**
   * Swaps the race images for the menu set behind the loading bar.
   */
  private final void startWorldCupLoad()
  {
    loadProgress = 0;
    unloadImages(this.deepSnowMenuIds);
    // serviceRepaints forces the bar to be painted before the blocking loads start.
    this.screenState = 23;
    repaint();
    serviceRepaints();
    // The background image 1 is loaded again because startDeepSnowLoad unloads it.
    loadImageWithRepaint(1, true);
    this.menuItemCount = worldCupMenuIds.length;
    this.stageIndex = 0;
    loadProgress = 0;
    loadImages(worldCupMenuIds, true);
  }

  /**
   * Frees the background and the menu set, then loads the race set, including the two backgrounds
   * prepareRace placed at its start.
   */
  private final void startDeepSnowLoad()
  {
    loadProgress = 0;
    unloadImage(1);
    unloadImages(worldCupMenuIds);
    this.screenState = 23;
    repaint();
    serviceRepaints();
    this.menuItemCount = this.deepSnowMenuIds.length;
    this.stageIndex = 0;
    loadProgress = 0;
    loadImages(this.deepSnowMenuIds, true);
  }

  /**
   * Brings up the canvas and the loop, loads images, sound and saved data, and ends on the
   * press-key screen with music playing.
   */
  public final void startGame()
  {
    try
    {
      this.menuItemCount = 53;
      repaint();
      this.stageIndex = 0;
      this.display = this.midlet.display;
      // The canvas is shown and the loop thread started before loading, so the title keeps
      // painting during the loads.
      this.display.setCurrent(this);
      this.gameThread = new Thread(this);
      this.gameThread.start();
      this.progress = 0;
      loadProgress = 0;
      loadImages(worldCupMenuIds, false);
      this.progress = 0;
      loadProgress = 0;
      loadImages(levelMenuIds, false);
      tablesLoaded = 0;
      // Table 0 holds the data initSound hands to SoundPlayer.
      loadTable(0);
      // Keeps the title on screen for at least 5 s before the menus.
      sleep(5000);
      loadSaveData();
      buildWorldCupLines();
      buildDeepSnowLines();
      this.menuItemCount = 1;
      this.progress = 0;
      // Press-key screen; the title image is freed, the music starts and the frame timer runs at
      // 20.
      this.screenState = 1;
      unloadImages(titleImages);
      initSound();
      playSound(0);
      startFrameTimer(20);
      return;
    }
    catch (OutOfMemoryError outOfMemory)
    {
      showRestartNotice();
      return;
    }
    catch (Exception exception)
    {
      showError(exception, 3);
      return;
    }
  }

  private final void initSound()
  {
    this.soundId = 0;
    this.soundPlayer = new SoundPlayer(this.tables[0], 1);
  }

  /**
   * Only id 0 has playback, and only with music enabled; soundId is recorded either way, and
   * activatePauseItem reads it on resume.
   */
  private final void playSound(int soundId)
  {
    this.soundId = soundId;
    switch (soundId)
    {
    case 0:
      if (!musicEnabled)
      {
        return;
      }
      this.soundPlayer.play(0);
      break;
    default:
      break;
    }
  }

  /**
   * Errors from the player are ignored, so stopping when nothing plays is harmless.
   */
  private final void stopSound(int soundId)
  {
    this.soundId = soundId;
    try
    {
      switch (soundId)
      {
      case 0:
        this.soundPlayer.stop();
        break;
      default:
        break;
      }
      return;
    }
    catch (Exception exception)
    {
      return;
    }
  }

  /**
   * Draws text in 10 by 15 glyphs from a frame strip, advancing 10 px per character. A to Z map to
   * frames 0 to 25, digits to 26 to 35 ('7' gives 55 - 48 + 26 = 33), and the listed punctuation
   * and umlauts to 36 to 56. Spaces advance without drawing.
   */
  private final void drawBigText(String text, int x, int y, int fontImage)
  {
    int glyph = 0;
    for (int i = 0; i < text.length(); i++)
    {
      int glyphX = x + 10 * i;
      char ch;
      if (((ch = text.charAt(i)) >= '0') && (ch <= '9'))
      {
        glyph = ch - 48 + 26;
      }
      else if ((ch >= 'A') && (ch <= 'Z'))
      {
        glyph = ch - 65;
      }
      else if (ch == '.')
      {
        glyph = 36;
      }
      else if (ch == ',')
      {
        glyph = 37;
      }
      else if (ch == '_')
      {
        glyph = 38;
      }
      else if (ch == '/')
      {
        glyph = 39;
      }
      else if (ch == '+')
      {
        glyph = 40;
      }
      else if (ch == '-')
      {
        glyph = 41;
      }
      else if (ch == '&')
      {
        glyph = 42;
      }
      else if (ch == '!')
      {
        glyph = 43;
      }
      else if (ch == '?')
      {
        glyph = 44;
      }
      else if (ch == '#')
      {
        glyph = 45;
      }
      else if (ch == '*')
      {
        glyph = 46;
      }
      else if (ch == '(')
      {
        glyph = 47;
      }
      else if (ch == ')')
      {
        glyph = 48;
      }
      else if (ch == '[')
      {
        glyph = 49;
      }
      else if (ch == ']')
      {
        glyph = 50;
      }
      else if (ch == '\u00c4')
      {
        glyph = 51;
      }
      else if (ch == '=')
      {
        glyph = 52;
      }
      else if (ch == ';')
      {
        glyph = 53;
      }
      else if (ch == ':')
      {
        glyph = 54;
      }
      else if (ch == '\u00d6')
      {
        glyph = 55;
      }
      else if (ch == '\u00dc')
      {
        glyph = 56;
      }
      if (ch != ' ')
      {
        drawFrame(fontImage, glyph, 10, 15, glyphX, y);
      }
    }
  }

  /**
   * Draws digits in 9 by 12 cells of image 17, advancing 9 px per character; spaces leave a gap.
   */
  private final void drawSmallText(String text, int x, int y)
  {
    int digit = 0;
    for (int i = 0; i < text.length(); i++)
    {
      int glyphX = x + 9 * i;
      char ch;
      if (((ch = text.charAt(i)) >= '0') && (ch <= '9'))
      {
        digit = ch - 48;
      }
      if (ch != ' ')
      {
        drawFrame(17, digit, 9, 12, glyphX, y);
      }
    }
  }

  /**
   * Builds the track record list: five heading lines, then per track a blank, "n.NAME", the
   * holder's name, the time and a blank, 5 + 20 × 5 = 105 lines.
   */
  private final void buildWorldCupLines()
  {
    int line = 5;
    if (this.worldCupLines == null)
    {
      this.worldCupLines = new String[105];
    }
    this.worldCupLines[0] = " ";
    this.worldCupLines[1] = " ";
    this.worldCupLines[2] = "WORLD CUP:";
    this.worldCupLines[3] = " ";
    this.worldCupLines[4] = " ";
    for (int j = 0; j < 20; j++)
    {
      int seconds = this.worldCupBestTimes[j] / 1000;
      int millis = this.worldCupBestTimes[j] % 1000;
      String timeText;
      if (millis < 10)
      {
        timeText = new StringBuffer().append(seconds).append(".00").append(millis).toString();
      }
      else if (millis < 100)
      {
        timeText = new StringBuffer().append(seconds).append(".0").append(millis).toString();
      }
      else
      {
        timeText = new StringBuffer().append(seconds).append(".").append(millis).toString();
      }
      int course = this.worldCupCourses[j];
      this.worldCupLines[(line++)] = " ";
      this.worldCupLines[(line++)] = new StringBuffer().append(j + 1).append(".").append(GameTexts.trackNames[j]).toString();
      // The holder's name comes from playerNames by the index saved in worldCupCourses.
      this.worldCupLines[(line++)] = GameTexts.playerNames[course];
      this.worldCupLines[(line++)] = timeText;
      this.worldCupLines[(line++)] = " ";
    }
  }

  /**
   * Builds the slope record list: five heading lines, then per slope a blank, "n.NAME", the time
   * and a blank, 5 + 10 × 4 = 45 lines.
   */
  private final void buildDeepSnowLines()
  {
    int line = 5;
    if (this.deepSnowLines == null)
    {
      this.deepSnowLines = new String[45];
    }
    this.deepSnowLines[0] = " ";
    this.deepSnowLines[1] = " ";
    this.deepSnowLines[2] = "DEEP SNOW:";
    this.deepSnowLines[3] = " ";
    this.deepSnowLines[4] = " ";
    for (int j = 0; j < 10; j++)
    {
      int seconds = this.deepSnowBestTimes[j] / 1000;
      int millis = this.deepSnowBestTimes[j] % 1000;
      String timeText;
      if (millis < 10)
      {
        timeText = new StringBuffer().append(seconds).append(".00").append(millis).toString();
      }
      else if (millis < 100)
      {
        timeText = new StringBuffer().append(seconds).append(".0").append(millis).toString();
      }
      else
      {
        timeText = new StringBuffer().append(seconds).append(".").append(millis).toString();
      }
      this.deepSnowLines[(line++)] = " ";
      this.deepSnowLines[(line++)] = new StringBuffer().append(j + 1).append(".").append(GameTexts.slopeNames[j]).toString();
      this.deepSnowLines[(line++)] = timeText;
      this.deepSnowLines[(line++)] = " ";
    }
  }

  /**
   * Reads records 1 to 6: single-track bests, slope bests, series bests, series record holders,
   * the two sound flags and the unlock level. Defaults are set first, and an exception while
   * reading or decoding ends the load keeping whatever was already set.
   */
  private final void loadSaveData()
  {
    int offset = 0;
    initSaveDefaults();
    setStoreName(this.saveFileName);
    try
    {
      byte[] bestRecord = readRecord(1);
      byte[] deepSnowRecord = readRecord(2);
      byte[] worldCupRecord = readRecord(3);
      byte[] courseRecord = readRecord(4);
      byte[] settingsRecord = readRecord(5);
      byte[] unlockRecord = readRecord(6);
      // values are stored as big-endian 32-bit ints
      for (int level = 0; level < 20; level++)
      {
        // The masks strip the sign extension of Java bytes: bytes 00 00 B0 F2 decode to 0xB0F2 =
        // 45298 ms, while without & 0xFF the byte F2 would read as -14 and spoil the upper bits.
        int value = bestRecord[(offset + 0)] << 24 & 0xFF000000 | bestRecord[(offset + 1)] << 16 & 0xFF0000
            | bestRecord[(offset + 2)] << 8 & 0xFF00 | bestRecord[(offset + 3)] & 0xFF;
        this.bestTimes[level] = value;
        value = worldCupRecord[(offset + 0)] << 24 & 0xFF000000 | worldCupRecord[(offset + 1)] << 16 & 0xFF0000
            | worldCupRecord[(offset + 2)] << 8 & 0xFF00 | worldCupRecord[(offset + 3)] & 0xFF;
        this.worldCupBestTimes[level] = value;
        value = courseRecord[(offset + 0)] << 24 & 0xFF000000 | courseRecord[(offset + 1)] << 16 & 0xFF0000
            | courseRecord[(offset + 2)] << 8 & 0xFF00 | courseRecord[(offset + 3)] & 0xFF;
        this.worldCupCourses[level] = value;
        offset += 4;
      }
      int slopeOffset = 0;
      for (int slope = 0; slope < 10; slope++)
      {
        int value = deepSnowRecord[(slopeOffset + 0)] << 24 & 0xFF000000 | deepSnowRecord[(slopeOffset + 1)] << 16 & 0xFF0000
            | deepSnowRecord[(slopeOffset + 2)] << 8 & 0xFF00 | deepSnowRecord[(slopeOffset + 3)] & 0xFF;
        this.deepSnowBestTimes[slope] = value;
        slopeOffset += 4;
      }
      // Each flag is stored as byte 1 for on and 0 for off.
      sfxEnabled = settingsRecord[0] == 1;
      musicEnabled = settingsRecord[1] == 1;
      this.highestUnlocked = unlockRecord[0] << 24 & 0xFF000000 | unlockRecord[1] << 16 & 0xFF0000
          | unlockRecord[2] << 8 & 0xFF00 | unlockRecord[3] & 0xFF;
      return;
    }
    catch (Exception exception)
    {
      return;
    }
  }

  /**
   * Writes the six records read by loadSaveData: 80 bytes each for the three per-track tables, 40
   * for the slopes, 2 flag bytes and 4 bytes for the unlock level.
   */
  public final void saveData()
  {
    int offset = 0;
    setStoreName(this.saveFileName);
    createStore((String)null);
    byte[] bestRecord = new byte[80];
    byte[] deepSnowRecord = new byte[40];
    byte[] worldCupRecord = new byte[80];
    byte[] courseRecord = new byte[80];
    byte[] settingsRecord = new byte[2];
    byte[] unlockRecord = new byte[4];
    settingsRecord[0] = (byte)(sfxEnabled ? 1 : 0);
    settingsRecord[1] = (byte)(musicEnabled ? 1 : 0);
    for (int level = 0; level < 20; level++)
    {
      int value = this.bestTimes[level];
      // Each int is split into four bytes, high byte first; 45298 is written as 00 00 B0 F2.
      bestRecord[(offset + 0)] = (byte)((value & 0xFF000000) >> 24);
      bestRecord[(offset + 1)] = (byte)((value & 0xFF0000) >> 16);
      bestRecord[(offset + 2)] = (byte)((value & 0xFF00) >> 8);
      bestRecord[(offset + 3)] = (byte)(value & 0xFF);
      value = this.worldCupBestTimes[level];
      worldCupRecord[(offset + 0)] = (byte)((value & 0xFF000000) >> 24);
      worldCupRecord[(offset + 1)] = (byte)((value & 0xFF0000) >> 16);
      worldCupRecord[(offset + 2)] = (byte)((value & 0xFF00) >> 8);
      worldCupRecord[(offset + 3)] = (byte)(value & 0xFF);
      value = this.worldCupCourses[level];
      courseRecord[(offset + 0)] = (byte)((value & 0xFF000000) >> 24);
      courseRecord[(offset + 1)] = (byte)((value & 0xFF0000) >> 16);
      courseRecord[(offset + 2)] = (byte)((value & 0xFF00) >> 8);
      courseRecord[(offset + 3)] = (byte)(value & 0xFF);
      offset += 4;
    }
    int slopeOffset = 0;
    for (int slope = 0; slope < 10; slope++)
    {
      int value = this.deepSnowBestTimes[slope];
      deepSnowRecord[(slopeOffset + 0)] = (byte)((value & 0xFF000000) >> 24);
      deepSnowRecord[(slopeOffset + 1)] = (byte)((value & 0xFF0000) >> 16);
      deepSnowRecord[(slopeOffset + 2)] = (byte)((value & 0xFF00) >> 8);
      deepSnowRecord[(slopeOffset + 3)] = (byte)(value & 0xFF);
      slopeOffset += 4;
    }
    int highestUnlocked = this.highestUnlocked;
    unlockRecord[0] = (byte)((highestUnlocked & 0xFF000000) >> 24);
    unlockRecord[1] = (byte)((highestUnlocked & 0xFF0000) >> 16);
    unlockRecord[2] = (byte)((highestUnlocked & 0xFF00) >> 8);
    unlockRecord[3] = (byte)(highestUnlocked & 0xFF);
    writeRecord(bestRecord, 1);
    writeRecord(deepSnowRecord, 2);
    writeRecord(worldCupRecord, 3);
    writeRecord(courseRecord, 4);
    writeRecord(settingsRecord, 5);
    writeRecord(unlockRecord, 6);
  }

  /**
   * Resets the main and mode menu cursors and the list scrolls when the press-key screen is left.
   */
  private final void resetRaceInput()
  {
    this.mainMenuSel = 0;
    this.gameMenuSel = 0;
    this.worldCupScroll = 0;
    this.scrollOffset = 0;
  }

  private final void prepareRace()
  {
    // Backgrounds cycle every three courses: track 4 gives 4 % 3 = 1, so images 14 and 10.
    if (this.gameMode != 2)
    {
      this.spriteIndex = (13 + this.levelIndex % 3);
      this.spriteIndex2 = (9 + this.levelIndex % 3);
    }
    else
    {
      this.spriteIndex = (13 + this.selectedLevel % 3);
      this.spriteIndex2 = (9 + this.selectedLevel % 3);
    }
    // Placing the backgrounds in the race image list lets startDeepSnowLoad load them with the
    // rest and unload them after the race.
    this.deepSnowMenuIds[0] = this.spriteIndex;
    this.deepSnowMenuIds[1] = this.spriteIndex2;
    startDeepSnowLoad();
    this.startTime2 = (int)System.currentTimeMillis();
    this.targetAngle = 0;
    this.distance = 0;
    this.angleAccumulator = 0;
    this.landed = false;
    this.skiing = false;
    this.skierX = 26;
    this.skierY = 130;
    // Sprites are created on the first race and reused; each race resets their visibility, scale,
    // position and playback.
    if (this.skierSprite == null)
    {
      this.skierSprite = new Sprite(24, 9, 300, this);
    }
    this.skierSprite.setVisible(true);
    this.skierSprite.setScale(60, 40);
    this.skierSprite.setSequence(skierAnimFrames[0]);
    this.skierSprite.setPosition(this.skierX, this.skierY, true);
    this.skierSprite.setPlaying(false);
    if (this.snowSprite == null)
    {
      this.snowSprite = new Sprite(39, this);
    }
    this.snowSprite.setVisible(true);
    if (this.speedGaugeSprite == null)
    {
      this.speedGaugeSprite = new Sprite(6, 3, 1000, this);
    }
    this.speedGaugeSprite.setVisible(true);
    this.speedGaugeSprite.setPlaying(false);
    // The gauge sits in the bottom-right corner, two gauge widths and heights in from the layout
    // edges.
    int gaugeX = 176 - (this.speedGaugeSprite.getWidth() << 1);
    int gaugeY = 208 - (this.speedGaugeSprite.getHeight() << 1);
    this.speedGaugeSprite.setPosition(gaugeX, gaugeY, true);
    if (this.obstacleSprites == null)
    {
      this.obstacleSprites = new Sprite[4];
      this.obstacleSprites[0] = new Sprite(7, 2, 1000, this);
      this.obstacleSprites[1] = new Sprite(8, 2, 1000, this);
      this.obstacleSprites[2] = new Sprite(7, 2, 1000, this);
      this.obstacleSprites[3] = new Sprite(8, 2, 1000, this);
    }
    if (this.gameMode != 2)
    {
      for (int k = 0; k < 4; k++)
      {
        this.obstacleSprites[k].setVisible(true);
        this.obstacleSprites[k].setPlaying(false);
        this.obstacleSprites[k].setScale(100, 50);
      }
    }
    else
    {
      if (this.visibleObstacleSprites == null)
      {
        this.visibleObstacleSprites = new Sprite[4];
      }
      if (this.jumpSprite == null)
      {
        this.jumpSprite = new Sprite(43, this);
      }
      this.jumpSprite.setVisible(true);
      this.jumpSprite.setScale(100, 100);
      if (this.rockSprite == null)
      {
        this.rockSprite = new Sprite(44, this);
      }
      this.rockSprite.setVisible(true);
      this.rockSprite.setScale(100, 100);
      if (this.treeSprite == null)
      {
        this.treeSprite = new Sprite(45, this);
      }
      this.treeSprite.setVisible(true);
      this.treeSprite.setScale(100, 100);
      if (this.skierHitbox == null)
      {
        this.skierHitbox = new Sprite(50, this);
      }
      this.skierHitbox.setScale(100, 100);
    }
    if (this.warningSprite == null)
    {
      this.warningSprite = new Sprite(32, 3, 1000, this);
    }
    this.warningSprite.setVisible(true);
    this.warningSprite.setPlaying(false);
    // The warning icon sits at the top right, lined up with the gauge's column.
    int warningX = 176 - (this.speedGaugeSprite.getWidth() << 1);
    int warningY = this.originY + (this.speedGaugeSprite.getHeight() >> 1) + 1;
    this.warningSprite.setPosition(warningX, warningY, true);
    this.raceOver = false;
    this.crashed = false;
    this.skierAnimState = 0;
    this.collisionSide = 2;
    this.penalty = 0;
    this.firstRun = true;
    this.introDone = false;
    // Snow arrays are sized by the snowFlakeCount chosen by the last pickRaceSeed, which ran when
    // the card was set up.
    resetObstacleArrays();
    resetTimers();
    this.tipIndex = 0;
    if (this.gameMode == 0)
    {
      this.introDone = false;
    }
    else
    {
      this.introDone = true;
    }
    this.positionDelta = 0;
    this.turning = false;
    this.firstTurn = true;
    this.turnSoundFired = false;
    this.obstacleRowIndex = 0;
    // Entering the race; bestFlag is cleared so the following result screen stores its record
    // once.
    this.screenState = 7;
    this.bestFlag = false;
  }

  /**
   * Rolls the weather: index 0 gives 100 flakes falling 10 px per frame with weather frame 3,
   * index 3 gives 5 flakes at 1 px with frame 0.
   */
  private final void pickRaceSeed()
  {
    int[] snowFlakesCount = {100, 70, 30, 5};
    int[] snowFlakesSpeed = {10, 6, 3, 1};
    int weatherIndex = this.random.nextInt() & 0x3;
    this.snowFlakeCount = snowFlakesCount[weatherIndex];
    this.snowFlakeSpeed = snowFlakesSpeed[weatherIndex];
    this.weatherType = 3 - weatherIndex;
  }

  /**
   * Drops the old flake arrays before allocating new ones; the Points are created lazily by
   * updateSnowFlakes.
   */
  private final void resetObstacleArrays()
  {
    this.snowFlakes = null;
    this.snowFlakeTimers = null;
    System.gc();
    this.snowFlakes = new Point[this.snowFlakeCount];
    this.snowFlakeTimers = new int[this.snowFlakeCount];
  }

  /**
   * Restarts the frame timer and clears the tick and pause counters for a fresh clock.
   */
  private final void resetTimers()
  {
    // Keeps the last real speedFactor, since updateSkier reuses it while the counters restart.
    if (this.speedFactor != 0)
    {
      this.baseSpeed = this.speedFactor;
    }
    startFrameTimer(20);
    this.raceTicks = 0;
    this.frameCount = 0;
    this.frameLag = 0;
    this.pausedFrame = 0;
    this.pauseOffset = 0;
    this.pauseStamp = 0;
  }

  /**
   * Builds gates as [x, y, gap] triples, five per segment, so the array holds segments × 15
   * values. Each segment picks the easy, medium or hard table by a 0 to 99 roll against the
   * cumulative chances and one of eight variants; the fixed seed makes a track's gates the same
   * every time.
   */
  private final int[] generateTrack(int segments, int easyChance, int mediumChance, int hardChance, int spacing, int seed)
  {
    int[] gates = new int[segments * 5 * 3];
    Random trackRandom = new Random(seed);
    int pos = 0;
    int scaledX = 100;
    int segmentScaledX = 144179;
    for (int i = 0; i < segments; i++)
    {
      int roll;
      // nextInt() % 100 lies in -99 to 99; flipping the sign gives 0 to 99.
      if ((roll = trackRandom.nextInt() % 100) < 0)
      {
        roll *= -1;
      }
      int[] pattern = null;
      // Chances are cumulative: with 60, 40, 0 a roll of 0 to 59 picks easy and 60 to 99 medium.
      if (roll < easyChance)
      {
        pattern = easyObstacles;
      }
      if ((roll >= easyChance) && (roll < easyChance + mediumChance))
      {
        pattern = mediumObstacles;
      }
      if ((roll >= easyChance + mediumChance) && (roll < easyChance + mediumChance + hardChance))
      {
        pattern = hardObstacles;
      }
      int variant;
      if ((variant = trackRandom.nextInt() % 8) < 0)
      {
        variant *= -1;
      }
      for (int j = 0; j < 15; j += 3)
      {
        try
        {
          int column = pattern[(variant * 5 * 3 + j + 0)];
          int row = pattern[(variant * 5 * 3 + j + 1)];
          int gap = pattern[(variant * 5 * 3 + j + 2)];
          // Column 2, spacing 120 and segment start 100 give 340 before FixedMath scaling; row 3
          // gives y 3 × 16 + 76 = 124 and gap 4 gives 4 × 10 + 2 = 42 px between flags.
          gates[(pos + 0)] = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(column * spacing + scaledX), segmentScaledX));
          gates[(pos + 1)] = (row * 16 + 76);
          gates[(pos + 2)] = (gap * 10 + 2);
          pos += 3;
        }
        catch (Exception exception)
        {
          exception.printStackTrace();
        }
      }
      // The next segment starts five spacings further on.
      scaledX += spacing * 5;
    }
    return gates;
  }

  /**
   * Sets up one track: gate count, difficulty mix, spacing and seed per track index, a new weather
   * roll, and the map curve.
   */
  private final void setupLevel()
  {
    pickRaceSeed();
    int[] gates = null;
    int curve = 0;
    switch (this.levelIndex)
    {
    case 0:
      gates = generateTrack(5, 60, 40, 0, 120, 112);
      curve = 6;
      break;
    case 1:
      gates = generateTrack(5, 70, 30, 0, 120, 111);
      curve = 4;
      break;
    case 2:
      gates = generateTrack(5, 20, 40, 40, 100, 115);
      curve = 10;
      break;
    case 3:
      gates = generateTrack(5, 60, 20, 20, 100, 113);
      curve = -5;
      break;
    case 4:
      gates = generateTrack(5, 40, 30, 30, 100, 114);
      curve = -9;
      break;
    case 5:
      gates = generateTrack(6, 0, 60, 40, 90, 117);
      curve = -11;
      break;
    case 6:
      gates = generateTrack(6, 0, 50, 50, 80, 118);
      curve = 12;
      break;
    case 7:
      gates = generateTrack(6, 0, 20, 80, 60, 119);
      curve = -8;
      break;
    case 8:
      gates = generateTrack(7, 0, 10, 90, 60, 121);
      curve = 20;
      break;
    case 9:
      gates = generateTrack(6, 0, 20, 80, 60, 120);
      curve = 8;
      break;
    case 10:
      gates = generateTrack(6, 0, 20, 80, 70, 140);
      curve = -18;
      break;
    case 11:
      gates = generateTrack(6, 0, 20, 80, 70, 130);
      curve = -21;
      break;
    case 12:
      gates = generateTrack(6, 0, 20, 80, 70, 150);
      curve = 14;
      break;
    case 13:
      gates = generateTrack(6, 0, 0, 100, 70, 170);
      curve = 13;
      break;
    case 14:
      gates = generateTrack(6, 0, 20, 80, 70, 160);
      curve = -20;
      break;
    case 15:
      gates = generateTrack(6, 0, 0, 100, 70, 190);
      curve = 16;
      break;
    case 16:
      gates = generateTrack(6, 0, 0, 100, 70, 180);
      curve = -12;
      break;
    case 17:
      gates = generateTrack(4, 0, 0, 100, 70, 240);
      curve = 16;
      break;
    case 18:
      gates = generateTrack(5, 0, 0, 100, 70, 230);
      curve = -15;
      break;
    case 19:
      gates = generateTrack(6, 0, 0, 100, 70, 220);
      curve = -18;
      break;
    default:
      break;
    }
    copyObstacles(gates);
    // The map is redrawn only outside the race, since the cards are the only screens that show it.
    if (this.screenState != 7)
    {
      drawSlopeLines(curve);
    }
    // The finish is placed from the last gate's x, obstacleData[length - 3], scaled by a constant
    // through FixedMath.
    this.finishTarget = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(this.obstacleData[(this.obstacleData.length - 3)]), 163839));
  }

  /**
   * Keeps an own copy of the gates, because checkObstacleHits scrolls the x values in place during
   * the race.
   */
  private final void copyObstacles(int[] gates)
  {
    try
    {
      this.obstacleData = null;
      this.obstacleData = new int[gates.length];
      System.arraycopy(gates, 0, this.obstacleData, 0, gates.length);
      return;
    }
    catch (Exception exception)
    {
      return;
    }
  }

  /**
   * Sets up one slope: later slopes have more rows set closer together, from 60 rows 220 to 230 px
   * apart on slope 0 to 150 rows 40 to 50 px apart on slope 9. finishTarget becomes the position
   * after the last row.
   */
  private final void setupWorldCupLevel()
  {
    int curve = 0;
    pickRaceSeed();
    switch (this.selectedLevel)
    {
    case 0:
      this.finishTarget = generateCourseRoute(this.selectedLevel, 60, 220, 230);
      curve = 4;
      break;
    case 1:
      this.finishTarget = generateCourseRoute(this.selectedLevel, 90, 180, 190);
      curve = 6;
      break;
    case 2:
      this.finishTarget = generateCourseRoute(this.selectedLevel, 80, 200, 210);
      curve = -5;
      break;
    case 3:
      this.finishTarget = generateCourseRoute(this.selectedLevel, 70, 160, 170);
      curve = -9;
      break;
    case 4:
      this.finishTarget = generateCourseRoute(this.selectedLevel, 100, 140, 150);
      curve = 10;
      break;
    case 5:
      this.finishTarget = generateCourseRoute(this.selectedLevel, 110, 100, 110);
      curve = -11;
      break;
    case 6:
      this.finishTarget = generateCourseRoute(this.selectedLevel, 120, 120, 130);
      curve = 12;
      break;
    case 7:
      this.finishTarget = generateCourseRoute(this.selectedLevel, 130, 80, 90);
      curve = -8;
      break;
    case 8:
      this.finishTarget = generateCourseRoute(this.selectedLevel, 140, 60, 70);
      curve = 8;
      break;
    case 9:
      this.finishTarget = generateCourseRoute(this.selectedLevel, 150, 40, 50);
      curve = 20;
      break;
    default:
      break;
    }

    if (this.screenState != 7)
    {
      drawSlopeLines(curve);
    }
    this.obstacleRowIndex = 0;
  }

  private final int generateCourseRoute(int seed, int rows, int minGap, int maxGap)
  {
    // The first row sits at x 100.
    int position = 100;
    int[] laneY = { 
      122, 129, 136, 143, 150, 156, 
      161, 165, 170, 174, 177, 181, 
      185, 189, 193, 197 };
    int lane = 0;
    int prevLane = 0;
    int gap = 0;
    int prevGap = 0;
    int type = 0;
    int prevType = 0;
    this.obstacleRows = ((int[][])null);
    System.gc();
    this.obstacleRows = new int[rows][3];
    this.visibleObstacles = new int[4][3];
    // Reseeding with the slope index gives each slope the same rows every time, and fixes all
    // later draws from the shared random as well.
    this.random.setSeed(seed);
    // each value is re-rolled until it differs from the previous row
    for (int row = 0; row < rows; row++)
    {
      while (type == prevType)
      {
        type = FixedMath.wrap(this.random.nextInt(), 1, 4);
      }
      prevType = type;
      this.obstacleRows[row][0] = position;
      this.obstacleRows[row][1] = type;
      while (lane == prevLane)
      {
        lane = FixedMath.wrap(this.random.nextInt(), 0, laneY.length);
      }
      prevLane = lane;
      this.obstacleRows[row][2] = laneY[lane];
      while (gap == prevGap)
      {
        gap = FixedMath.wrap(this.random.nextInt(), minGap, maxGap);
      }
      prevGap = gap;
      // Gaps of 225 and then 228 put rows at 100 and 325, leaving position 553 for the next row.
      position += gap;
    }
    return position;
  }

  /**
   * Ranks the series race just finished: the player's time with penalties against 29 generated
   * times, then the totals, the list lines and the track record.
   */
  private final void computeCourseTimes()
  {
    int rangeIndex = 0;
    int[] timeRanges = { 
      0, 1000, 750, 1500, 1250, 2000, 1750, 3000, 2500, 4000, 
      3500, 5000, 4500, 6000 };
    // Row 0 is the player, id 0, with the penalty milliseconds added.
    this.courseSplits[0][0] = 0;
    this.courseSplits[0][1] = (this.elapsedTime + this.penalty * this.penaltyMultiplier);
    int bestTime = this.worldCupBestTimes[this.levelIndex];
    // opponents get the best time plus a random delay that grows with their rank group
    for (int i = 1; i < 30; i++)
    {
      // rangeIndex advances after rows 5, 9, 13, 17, 21 and 25, so rows 1 to 5 add 0 to 1000 ms to
      // the record, rows 6 to 9 750 to 1500 ms, and so on up to rows 26 to 29 with 4500 to 6000
      // ms.
      int minDelay = timeRanges[(rangeIndex + 0)];
      int maxDelay = timeRanges[(rangeIndex + 1)];
      if (((i - 1) % 4 == 0) && (i != 1))
      {
        rangeIndex += 2;
      }
      int opponentTime = bestTime + FixedMath.toInt(FixedMath.add(FixedMath.mul(this.random.nextInt() & 0xFFFF, maxDelay - minDelay << 16), minDelay << 16));
      // Because generateCourseOrder fills courseOrder in groups of four, each group of racers
      // shares a delay range; racer 29 is in entry 28 and gets row 29's range.
      this.courseSplits[i][0] = this.courseOrder[(i - 1)];
      this.courseSplits[i][1] = opponentTime;
    }
    sortSplits(this.courseSplits, 0, this.courseSplits.length - 1);
    sortTotalTimes();
    buildSplitLines();
    // After sorting, row 0 is the fastest racer; if it beats the record, its time and id become
    // the new record and holder.
    if (this.courseSplits[0][1] < this.worldCupBestTimes[this.levelIndex])
    {
      this.worldCupBestTimes[this.levelIndex] = this.courseSplits[0][1];
      this.worldCupCourses[this.levelIndex] = this.courseSplits[0][0];
    }
  }

  /**
   * Adds each race time to the total row with the same racer id, then sorts the totals and
   * rebuilds their lines.
   */
  private final void sortTotalTimes()
  {
    for (int i = 0; i < 30; i++)
    {
      int racer = this.courseSplits[i][0];
      int time = this.courseSplits[i][1];
      for (int m = 0; m < 30; m++)
      {
        if (racer == this.totalSplits[m][0])
        {
          this.totalSplits[m][1] += time;
          break;
        }
      }
    }
    sortSplits(this.totalSplits, 0, this.totalSplits.length - 1);
    buildTotalLines();
  }

  /**
   * Builds the race ranking: five heading lines, then "place:NAME" and the time for each of 30
   * racers, with a blank after every even zero-based place, 5 + 60 + 15 = 80 lines.
   */
  private final void buildSplitLines()
  {
    int line = 5;
    if (this.levelResultLines == null)
    {
      this.levelResultLines = new String[80];
    }
    this.levelResultLines[0] = " ";
    this.levelResultLines[1] = " ";
    this.levelResultLines[2] = new StringBuffer().append(this.levelIndex + 1).append(".").append(GameTexts.trackNames[this.levelIndex]).append(":").toString();
    this.levelResultLines[3] = " ";
    this.levelResultLines[4] = " ";
    for (int j = 0; j < 30; j++)
    {
      int seconds = this.courseSplits[j][1] / 1000;
      int millis = this.courseSplits[j][1] % 1000;
      String timeText;
      if (millis < 10)
      {
        timeText = new StringBuffer().append(seconds).append(".00").append(millis).toString();
      }
      else if (millis < 100)
      {
        timeText = new StringBuffer().append(seconds).append(".0").append(millis).toString();
      }
      else
      {
        timeText = new StringBuffer().append(seconds).append(".").append(millis).toString();
      }
      int racer = this.courseSplits[j][0];
      this.levelResultLines[(line++)] = new StringBuffer().append(j + 1).append(":").append(GameTexts.playerNames[racer]).toString();
      this.levelResultLines[(line++)] = timeText;
      if ((j % 2 == 0) && (j != 1))
      {
        this.levelResultLines[(line++)] = " ";
      }
    }
  }

  /**
   * Builds the total ranking in the same 80-line layout as buildSplitLines.
   */
  private final void buildTotalLines()
  {
    int line = 5;
    if (this.totalResultLines == null)
    {
      this.totalResultLines = new String[80];
    }
    this.totalResultLines[0] = " ";
    this.totalResultLines[1] = " ";
    this.totalResultLines[2] = "TOTAL RESULTS:";
    this.totalResultLines[3] = " ";
    this.totalResultLines[4] = " ";
    for (int j = 0; j < 30; j++)
    {
      int seconds = this.totalSplits[j][1] / 1000;
      int millis = this.totalSplits[j][1] % 1000;
      String timeText;
      if (millis < 10)
      {
        timeText = new StringBuffer().append(seconds).append(".00").append(millis).toString();
      }
      else if (millis < 100)
      {
        timeText = new StringBuffer().append(seconds).append(".0").append(millis).toString();
      }
      else
      {
        timeText = new StringBuffer().append(seconds).append(".").append(millis).toString();
      }
      int racer = this.totalSplits[j][0];
      this.totalResultLines[(line++)] = new StringBuffer().append(j + 1).append(":").append(GameTexts.playerNames[racer]).toString();
      this.totalResultLines[(line++)] = timeText;
      if ((j % 2 == 0) && (j != 1))
      {
        this.totalResultLines[(line++)] = " ";
      }
    }
  }

  /**
   * Ends a series: saves, refreshes the record list and finds the player's place (racer 0) in the
   * sorted totals; first place shows the win screen (14), any other the placing screen (18).
   */
  private final void finishRace()
  {
    saveData();
    buildWorldCupLines();
    for (int i = 0; i < this.courseSplits.length; i++)
    {
      if (this.totalSplits[i][0] == 0)
      {
        this.bestRunIndex = i;
        break;
      }
    }
    if (this.totalSplits[0][0] == 0)
    {
      this.screenState = 14;
      return;
    }

    this.screenState = 18;
  }

  /**
   * Starts a series with fresh race and total tables and a new racer order.
   */
  private final void generateCourseOrder()
  {
    this.courseSplits = new int[30][2];
    this.totalSplits = new int[30][2];
    this.courseOrder = new int[29];
    int[] groupCounts = { 
      0, 0, 0, 0, 0, 0, 0 };
    // spread racers 1..28 randomly over seven groups of four
    for (int i = 0; i < 28; i++)
    {
      int racer = i + 1;
      int group;
      do
      {
        // Draws random groups until one with room is found; 28 racers fill the seven groups of
        // four exactly.
        group = (this.random.nextInt() & 0xFF) % 7;
      }
      while (groupCounts[group] >= 4);
      int slot = groupCounts[group];
      groupCounts[group] += 1;
      this.courseOrder[(group * 4 + slot)] = racer;
    }
    // Racer 29 is always the last entry, so it always gets the slowest delay range.
    this.courseOrder[28] = 29;
    // Total row i belongs to racer i, so row 0 is the player.
    for (int i = 0; i < 30; i++)
    {
      this.totalSplits[i][0] = i;
      this.totalSplits[i][1] = 0;
    }
  }

  /**
   * Quicksort of rows low to high by time, ascending, with the middle row as pivot; whole rows are
   * swapped so each id stays with its time.
   */
  private final void sortSplits(int[][] splits, int low, int high)
  {
    int i = low;
    int j = high;
    int pivot = splits[(low + high >> 1)][1];
    do
    {
      while (splits[i][1] < pivot)
      {
        i++;
      }

      while (pivot < splits[j][1])
      {
        j--;
      }

      if (i <= j)
      {
        int[] swap = splits[i];
        splits[i] = splits[j];
        splits[j] = swap;
        i++;
        j--;
      }
    }
    while (i < j);
    if (low < j)
    {
      sortSplits(splits, low, j);
    }
    if (i < high)
    {
      sortSplits(splits, i, high);
    }
  }

  /**
   * Draws the course map into bufferImage: a red spline through six points, a green square at the
   * start and a blue square at the end.
   */
  private final void drawSlopeLines(int curve)
  {
    // Anchor 20 is TOP | LEFT, so map image 31 fills the buffer from its corner.
    this.bufferGraphics.drawImage(this.images[31], 0, 0, 20);
    Point[] points = new Point[6];
    for (int j = 0; j < 6; j++)
    {
      points[j] = new Point();
    }
    this.bufferGraphics.setColor(16711680);
    // Fields are used swapped: y is horizontal and x vertical, moving down in 10 px steps from 2
    // to 52. The curve shifts the horizontal positions: curve 6 gives 72, 57, 56, 36, 43 and 28.
    points[0].y = (70 + curve / 3);
    points[0].x = 2;
    points[1].y = (60 - curve / 2);
    points[1].x = 12;
    points[2].y = (50 + curve);
    points[2].x = 22;
    points[3].y = (40 - curve * 2 / 3);
    points[3].x = 32;
    points[4].y = (35 + curve * 4 / 3);
    points[4].x = 42;
    points[5].y = (40 - curve * 2);
    points[5].x = 52;
    // Five pieces of four steps each; the first and last repeat an end point so the curve reaches
    // points 0 and 5, and each step is drawn three times 1 px apart horizontally for a 3 px line.
    for (int j = 0; j < 4; j++)
    {
      Point from = bezierPoint(points[0], points[0], points[1], points[2], j, 4);
      Point to = bezierPoint(points[0], points[0], points[1], points[2], j + 1, 4);
      this.bufferGraphics.drawLine(from.y - 1, from.x, to.y - 1, to.x);
      this.bufferGraphics.drawLine(from.y, from.x, to.y, to.x);
      this.bufferGraphics.drawLine(from.y + 1, from.x, to.y + 1, to.x);
    }
    for (int j = 0; j < 4; j++)
    {
      Point from = bezierPoint(points[0], points[1], points[2], points[3], j, 4);
      Point to = bezierPoint(points[0], points[1], points[2], points[3], j + 1, 4);
      this.bufferGraphics.drawLine(from.y - 1, from.x, to.y - 1, to.x);
      this.bufferGraphics.drawLine(from.y, from.x, to.y, to.x);
      this.bufferGraphics.drawLine(from.y + 1, from.x, to.y + 1, to.x);
    }
    for (int j = 0; j < 4; j++)
    {
      Point from = bezierPoint(points[1], points[2], points[3], points[4], j, 4);
      Point to = bezierPoint(points[1], points[2], points[3], points[4], j + 1, 4);
      this.bufferGraphics.drawLine(from.y - 1, from.x, to.y - 1, to.x);
      this.bufferGraphics.drawLine(from.y, from.x, to.y, to.x);
      this.bufferGraphics.drawLine(from.y + 1, from.x, to.y + 1, to.x);
    }
    for (int j = 0; j < 4; j++)
    {
      Point from = bezierPoint(points[2], points[3], points[4], points[5], j, 4);
      Point to = bezierPoint(points[2], points[3], points[4], points[5], j + 1, 4);
      this.bufferGraphics.drawLine(from.y - 1, from.x, to.y - 1, to.x);
      this.bufferGraphics.drawLine(from.y, from.x, to.y, to.x);
      this.bufferGraphics.drawLine(from.y + 1, from.x, to.y + 1, to.x);
    }
    for (int j = 0; j < 4; j++)
    {
      Point from = bezierPoint(points[3], points[4], points[5], points[5], j, 4);
      Point to = bezierPoint(points[3], points[4], points[5], points[5], j + 1, 4);
      this.bufferGraphics.drawLine(from.y - 1, from.x, to.y - 1, to.x);
      this.bufferGraphics.drawLine(from.y, from.x, to.y, to.x);
      this.bufferGraphics.drawLine(from.y + 1, from.x, to.y + 1, to.x);
    }
    this.bufferGraphics.setColor(65280);
    this.bufferGraphics.fillRect(points[0].y - 2, points[0].x, 4, 4);
    this.bufferGraphics.setColor(255);
    this.bufferGraphics.fillRect(points[5].y - 3, points[5].x - 3, 6, 6);
    this.bufferGraphics.setColor(16711680);
  }

  // spline point at step/steps between p1 and p2, using p0 and p3 as neighbours
  private final Point bezierPoint(Point p0, Point p1, Point p2, Point p3, int step, int steps)
  {
    // The points are combined as a cubic a0·t³ + a1·t² + a2·t + p1 with t = step / steps; at t = 0
    // this is p1 and at t = 1 the first three terms sum to p2 - p1, so the piece ends at p2.
    Point result = new Point();
    Point[] coefficients = new Point[4];
    for (int i = 0; i < 4; i++)
    {
      coefficients[i] = new Point();
    }
    coefficients[0].y = (p3.y - p2.y - (p0.y - p1.y));
    coefficients[0].x = (p3.x - p2.x - (p0.x - p1.x));
    coefficients[1].y = (p0.y - p1.y - coefficients[0].y);
    coefficients[1].x = (p0.x - p1.x - coefficients[0].x);
    coefficients[2].y = (p2.y - p0.y);
    coefficients[2].x = (p2.x - p0.x);
    // coefficients[3] refers to p1 itself; it is only read.
    coefficients[3] = p1;
    int[] stepPowers = new int[4];
    int[] stepsPowers = new int[4];
    stepPowers[0] = 1;
    stepPowers[1] = step;
    stepPowers[2] = (step * step);
    stepPowers[3] = (step * step * step);
    stepsPowers[0] = 1;
    stepsPowers[1] = steps;
    stepsPowers[2] = (steps * steps);
    stepsPowers[3] = (steps * steps * steps);
    // Each term is divided separately, so integer division rounds every term toward zero on its
    // own.
    result.y = (coefficients[0].y * stepPowers[3] / stepsPowers[3] + coefficients[1].y * stepPowers[2] / stepsPowers[2] + coefficients[2].y * stepPowers[1] / stepsPowers[1] + coefficients[3].y);
    result.x = (coefficients[0].x * stepPowers[3] / stepsPowers[3] + coefficients[1].x * stepPowers[2] / stepsPowers[2] + coefficients[2].x * stepPowers[1] / stepsPowers[1] + coefficients[3].x);
    return result;
  }

  /**
   * Scrolls all gates and finds the first gate still ahead of the skier, setting the gauge frame
   * and running the miss check for that gate alone.
   */
  private final void checkObstacleHits()
  {
    int halfFlag = getImageHeight(7) >> 1;
    try
    {
      int found = 0;
      int gateIndex = -1;
      for (int m = 0; m < this.obstacleData.length; m += 3)
      {
        // Every gate moves left by half the frame's travel.
        this.obstacleData[m] -= (this.positionDelta >> 1);
        int skierBottom = this.skierY + this.skierSprite.getHeight();
        // the first gate ahead of the skier decides the direction indicator
        if ((this.obstacleData[m] > this.skierX) && (found == 0))
        {
          this.collisionSide = 2;
          if ((this.obstacleData[(m + 1)] + halfFlag < skierBottom) && (this.obstacleData[(m + 1)] + this.obstacleData[(m + 2)] + halfFlag > skierBottom))
          {
            this.collisionSide = 2;
          }
          if ((this.obstacleData[(m + 1)] + halfFlag > skierBottom) && (this.obstacleData[(m + 1)] + this.obstacleData[(m + 2)] + halfFlag > skierBottom))
          {
            this.collisionSide = 0;
          }
          if ((this.obstacleData[(m + 1)] + halfFlag < skierBottom) && (this.obstacleData[(m + 1)] + this.obstacleData[(m + 2)] + halfFlag < skierBottom))
          {
            this.collisionSide = 1;
          }
          gateIndex = m;
          checkCollision(gateIndex);
          found = 1;
        }
      }
      // With no gate ahead the gauge shows the neutral frame 2.
      if (gateIndex == -1)
      {
        this.collisionSide = 2;
      }
      return;
    }
    catch (Exception exception)
    {
      return;
    }
  }

  /**
   * Keeps four obstacle rows in view on slopes, scrolls and draws them and runs their hit tests.
   */
  private final void updateVisibleObstacles()
  {
    // The view start follows a quarter of the distance, 100 px back.
    int viewStart = (this.distance >> 2) - 100;
    int rowIndex;
    // The window stops moving once its start index reaches rows - 5.
    if ((rowIndex = this.obstacleRowIndex) != this.obstacleRows.length - 1 - 4)
    {
      for (int m = 0; m < 4; m++)
      {
        this.visibleObstacles[m] = this.obstacleRows[(rowIndex + m)];
        int rowX = this.visibleObstacles[m][0];
        switch (this.visibleObstacles[m][1])
        {
        case 1:
          this.visibleObstacleSprites[m] = this.treeSprite;
          break;
        case 2:
          this.visibleObstacleSprites[m] = this.rockSprite;
          break;
        case 3:
          this.visibleObstacleSprites[m] = this.jumpSprite;
          break;
        default:
          break;
        }
        // A row more than 48 px behind the view start moves the window on by one.
        if (rowX < viewStart - 48)
        {
          this.obstacleRowIndex += 1;
        }
      }
    }
    for (int m = 0; m < 4; m++)
    {
      int rowX = this.visibleObstacles[m][0];
      int type = this.visibleObstacles[m][1];
      int rowY = this.visibleObstacles[m][2];
      // Rows move by the full travel; the screen x, 224 - (224 + (viewStart - newX)), equals newX
      // - viewStart, so view start 100 and row x 260 draw at 160.
      int newX = rowX - this.positionDelta;
      this.visibleObstacles[m][0] = newX;
      this.visibleObstacleSprites[m].setPosition(224 - (224 + (viewStart - newX)), rowY, true);
      this.visibleObstacleSprites[m].draw();
      // No hit tests once the race is over.
      if (!this.raceOver)
      {
        updateObstacleSprite(type, m);
      }
    }
  }

  /**
   * Tests the skier's feet against one visible obstacle and applies its effect: type 2 starts a
   * bump, types 1 and 3 knock the skier into state 7 with a jitter.
   */
  private final void updateObstacleSprite(int type, int slot)
  {
    int bumped = 0;
    int direction = this.random.nextInt() & 0x1;
    Sprite obstacle = this.visibleObstacleSprites[slot];
    // The hit area sits 2 px right of and 19 px below the skier's position.
    this.skierHitbox.setPosition(this.skierX + 2, this.skierY + 19, true);
    if (Sprite.intersects(this.skierHitbox, obstacle) != 0)
    {
      if (type == 2)
      {
        this.turning = true;
        bumped = 1;
        if (this.firstTurn)
        {
          this.turnStart = this.raceTicks;
          this.firstTurn = false;
        }
      }
      else if (type == 3)
      {
        if (!this.turnSoundFired)
        {
          this.turnSoundFired = true;
          this.skierAnimState = 7;
        }
        randomizeSkierAngle();
      }
      else if (type == 1)
      {
        if (!this.turnSoundFired)
        {
          this.turnSoundFired = true;
          this.skierAnimState = 7;
        }
        randomizeSkierAngle();
      }
    }
    // While bumping, every frame of contact moves the skier angle >> 5 px in a random direction,
    // so an angle of 160 moves 5 px.
    if (this.turning)
    {
      this.turnDelta = (this.raceTicks - this.turnStart);
      if (bumped != 0)
      {
        if (direction == 0)
        {
          this.skierY -= (this.targetAngle >> 5);
        }
        else
        {
          this.skierY += (this.targetAngle >> 5);
        }
      }
      // After 30 ticks the bump ends, and the next contact starts timing again.
      if (this.turnDelta > 30)
      {
        this.turning = false;
        this.firstTurn = true;
      }
    }
    if (this.skierY > 178)
    {
      this.skierY = 178;
    }
    if (this.skierY < 102)
    {
      this.skierY = 102;
    }
    this.skierSprite.setY(this.skierY, true);
  }

  /**
   * Moves skierY 2 px down or up, chosen by bit 3 of a random value, clamped to 102 to 178; the
   * caller applies it to the sprite.
   */
  private final void randomizeSkierAngle()
  {
    int direction;
    if ((direction = (this.random.nextInt() & 0xF) >> 3) == 0)
    {
      this.skierY += 2;
    }
    else if (direction == 1)
    {
      this.skierY -= 2;
    }
    if (this.skierY > 178)
    {
      this.skierY = 178;
    }
    if (this.skierY < 102)
    {
      this.skierY = 102;
    }
  }

  /**
   * Draws the gates in two passes around the skier for depth.
   */
  private final void drawObstacles()
  {
    int index = 0;
    // Only gates between one flag width left of the layout and its right edge are drawn.
    int leftBound = this.originX - this.obstacleSprites[0].getWidth();
    int rightBound = this.originX + 176;
    int skierTop = this.skierSprite.getY();
    if (this.obstacleData == null)
    {
      return;
    }
    updateOverlapState();
    // flags above the skier are drawn first, the rest after the skier
    for (int n = 0; n < this.obstacleData.length; n += 3)
    {
      if ((this.obstacleData[n] < rightBound) && (this.obstacleData[n] > leftBound))
      {
        if (this.obstacleData[(n + 1)] < skierTop)
        {
          // Gate index parity alternates between the two flag sprite pairs.
          if ((index & 0x1) == 0)
          {
            this.obstacleSprites[0].setPosition(this.obstacleData[n], this.obstacleData[(n + 1)], true);
            this.obstacleSprites[0].draw();
          }
          else
          {
            this.obstacleSprites[1].setPosition(this.obstacleData[n], this.obstacleData[(n + 1)], true);
            this.obstacleSprites[1].draw();
          }
        }
        // The bottom flag is placed 2 px right of the top flag and gap pixels below it.
        if (this.obstacleData[(n + 1)] + this.obstacleData[(n + 2)] < skierTop)
        {
          if ((index & 0x1) == 0)
          {
            this.obstacleSprites[2].setPosition(this.obstacleData[n] + 2, this.obstacleData[(n + 1)] + this.obstacleData[(n + 2)], true);
            this.obstacleSprites[2].draw();
          }
          else
          {
            this.obstacleSprites[3].setPosition(this.obstacleData[n] + 2, this.obstacleData[(n + 1)] + this.obstacleData[(n + 2)], true);
            this.obstacleSprites[3].draw();
          }
        }
      }
      index++;
    }
    // The skier goes between the passes, so flags above its top are behind it and the rest in
    // front.
    flushSkierSprite();
    int frontIndex = 0;
    for (int n = 0; n < this.obstacleData.length; n += 3)
    {
      if ((this.obstacleData[n] < rightBound) && (this.obstacleData[n] > leftBound))
      {
        if (this.obstacleData[(n + 1)] >= skierTop)
        {
          if ((frontIndex & 0x1) == 0)
          {
            this.obstacleSprites[0].setPosition(this.obstacleData[n], this.obstacleData[(n + 1)], true);
            this.obstacleSprites[0].draw();
          }
          else
          {
            this.obstacleSprites[1].setPosition(this.obstacleData[n], this.obstacleData[(n + 1)], true);
            this.obstacleSprites[1].draw();
          }
        }
        if (this.obstacleData[(n + 1)] + this.obstacleData[(n + 2)] >= skierTop)
        {
          if ((frontIndex & 0x1) == 0)
          {
            this.obstacleSprites[2].setPosition(this.obstacleData[n] + 2, this.obstacleData[(n + 1)] + this.obstacleData[(n + 2)], true);
            this.obstacleSprites[2].draw();
          }
          else
          {
            this.obstacleSprites[3].setPosition(this.obstacleData[n] + 2, this.obstacleData[(n + 1)] + this.obstacleData[(n + 2)], true);
            this.obstacleSprites[3].draw();
          }
        }
      }
      frontIndex++;
    }
  }

  private final void redrawSkierSprite()
  {
    flushSkierSprite();
  }

  /**
   * Sets frame 1 on each flag sprite touching the skier and frame 0 otherwise, using the positions
   * the sprites were last given.
   */
  private final void updateOverlapState()
  {
    for (int i = 0; i < 4; i++)
    {
      if (Sprite.intersects(this.skierSprite, this.obstacleSprites[i]) == 0)
      {
        this.obstacleSprites[i].setFrame(0);
      }
      else
      {
        this.obstacleSprites[i].setFrame(1);
      }
    }
  }

  /**
   * Counts a miss when the skier's centre crosses the gate's right edge this frame outside the
   * span from the top flag's middle to the bottom flag's middle.
   */
  private final void checkCollision(int gateIndex)
  {
    int skierCenterX = this.skierSprite.getX() + (this.skierSprite.getWidth() >> 1);
    int skierCenterY = this.skierSprite.getY() + (this.skierSprite.getHeight() >> 1);
    // The gate span runs from the middle of the top flag to the middle of the bottom flag.
    int gateTop = this.obstacleData[(gateIndex + 1)] + (this.obstacleSprites[0].getHeight() >> 1);
    int gateRight = this.obstacleData[gateIndex] + 2 + this.obstacleSprites[0].getWidth();
    int gateBottom = this.obstacleData[(gateIndex + 1)] + this.obstacleData[(gateIndex + 2)] + (this.obstacleSprites[0].getHeight() >> 1);
    // passing the gate line outside the two flags counts as a missed gate
    if ((skierCenterX <= gateRight) && (skierCenterX + (this.positionDelta >> 1) > gateRight) && (
      (skierCenterY < gateTop) || (skierCenterY > gateBottom)))
    {
      // Worked case: right edge 100, centre x 98 and travel 8 give 98 + 4 = 102 > 100, a crossing;
      // a centre y of 80 with a span starting at 90 counts one miss.
      this.penalty += 1;
      this.warningSprite.setFrame(2);
      this.missCounter = 0;
      return;
    }

    // A gate is checked on every frame it is the next gate ahead; frames without a miss count
    // toward clearing the warning icon.
    this.missCounter += 1;
    if (this.missCounter > 25)
    {
      this.warningSprite.setFrame(0);
    }
  }

  /**
   * Scrolls and draws ten snow patches in two bands as ground detail.
   */
  private final void drawSnowPatches()
  {
    if (this.snowPatchX == null)
    {
      this.snowPatchX = new int[10];
      for (int i = 0; i < 10; i++)
      {
        // nextInt() % 352 keeps the sign, so patches start anywhere from -351 to 351.
        this.snowPatchX[i] = (this.random.nextInt() % 352);
      }
    }
    for (int i = 0; i < 10; i++)
    {
      if (i > 5)
      {
        this.snowPatchX[i] -= (this.positionDelta >> 1);
      }
      else
      {
        this.snowPatchX[i] -= this.positionDelta;
      }
      // A patch past -48 comes back between 176 and 703, off the right side.
      if (this.snowPatchX[i] < -48)
      {
        int offset;
        if ((offset = this.random.nextInt() % 528) < 0)
        {
          offset = -offset;
        }
        this.snowPatchX[i] = (offset + 176);
      }
      // Only patches left of 176 are drawn; the far band sits at originY + 50 + i, the near band
      // at originY + 156 + i and is hidden on slopes, using image 20 or 21 by index parity.
      if (this.snowPatchX[i] < 176)
      {
        int variant = i & 0x1;
        if (i > 5)
        {
          drawImage(18 + variant + 2, this.originX + this.snowPatchX[i], this.originY + 50 + i);
        }
        else if (this.gameMode != 2)
        {
          drawImage(18 + variant + 2, this.originX + this.snowPatchX[i], this.originY + 156 + i);
        }
      }
    }
  }

  /**
   * Moves and draws the falling snow for this frame.
   */
  private final void updateSnowFlakes(int fallSpeed)
  {
    int flakeCount = this.snowFlakeCount;
    this.graphics.setColor(16777215);
    for (int j = 0; j < flakeCount; j++)
    {
      // New flakes start above the top, 8 px higher per index, so they enter in a stagger.
      if (this.snowFlakes[j] == null)
      {
        this.snowFlakes[j] = new Point();
        int startX;
        if ((startX = this.random.nextInt() % 176) < 0)
        {
          startX = -startX;
        }
        this.snowFlakes[j].y = startX;
        this.snowFlakes[j].x = (-j << 3);
        int extraSpeed;
        if ((extraSpeed = this.random.nextInt() & 0x2) < 0)
        {
          extraSpeed = -extraSpeed;
        }
        // Fall step is fallSpeed plus 0 or 2, since & 2 leaves only bit 1.
        this.snowFlakeTimers[j] = (fallSpeed + extraSpeed);
      }
      else
      {
        this.snowFlakes[j].x += this.snowFlakeTimers[j];
        // Flakes drift left with a quarter of the travel and wrap at 176.
        this.snowFlakes[j].y -= (this.positionDelta >> 2);
        if (this.snowFlakes[j].y < 0)
        {
          this.snowFlakes[j].y += 176;
        }
        // A flake below 208 starts again at the top at a new column.
        if (this.snowFlakes[j].x > 208)
        {
          this.snowFlakes[j] = new Point();
          int startX;
          if ((startX = this.random.nextInt() % 170 + 3) < 0)
          {
            startX = -startX;
          }
          this.snowFlakes[j].y = startX;
          this.snowFlakes[j].x = 0;
          int extraSpeed;
          if ((extraSpeed = this.random.nextInt() & 0x2) < 0)
          {
            extraSpeed = -extraSpeed;
          }
          this.snowFlakeTimers[j] = (fallSpeed + extraSpeed);
        }
      }
      if (this.snowFlakes[j] != null)
      {
        // Sway from the fall height: x = 40 gives ((40 / 6) % 6 - 3) << 1 = -6; odd flakes mirror
        // it.
        int sway = this.snowFlakes[j].x / 6 % 6 - 3 << 1;
        if ((j & 0x1) == 1)
        {
          sway = -sway;
        }
        if ((j & 0x1) == 1)
        {
          // (x >> 2 & 2) flips every 8 px of fall, switching between the two images of a flake.
          if ((this.snowFlakes[j].x >> 2 & 0x2) == 0)
          {
            drawImage(33, this.originX + (this.snowFlakes[j].y + sway - 1), this.originY + (this.snowFlakes[j].x - 1));
            drawImage(34, this.originX + (this.snowFlakes[j].y - 1), this.originY + (this.snowFlakes[j].x - 1));
          }
          else
          {
            drawImage(35, this.originX + (this.snowFlakes[j].y + sway), this.originY + (this.snowFlakes[j].x - 1));
          }
        }
        else if ((this.snowFlakes[j].x >> 2 & 0x2) == 0)
        {
          drawImage(36, this.originX + (this.snowFlakes[j].y + sway), this.originY + (this.snowFlakes[j].x - 1));
        }
        else
        {
          drawImage(37, this.originX + (this.snowFlakes[j].y + sway - 1), this.originY + (this.snowFlakes[j].x - 1));
          drawImage(38, this.originX + (this.snowFlakes[j].y - 1), this.originY + (this.snowFlakes[j].x - 1));
        }
      }
    }
  }

  /**
   * Fills the record tables with defaults before any saved data is read.
   */
  private final void initSaveDefaults()
  {
    int course = 0;
    int prevCourse = 0;
    int[] defaultTimes = { 
      55282, 55641, 46678, 47203, 47125, 50109, 47438, 41760, 42172, 43015, 
      46120, 42078, 46672, 48172, 46656, 46312, 45937, 35015, 40426, 47406 };
    int[] defaultSlopeTimes = { 
      47390, 57017, 56014, 44156, 50484, 43930, 53723, 38921, 34516, 32447 };
    for (int level = 0; level < 20; level++)
    {
      // Both track tables start at the listed time plus 2000 ms, and slopes at their time plus
      // 10000 ms.
      this.bestTimes[level] = (defaultTimes[level] + 2000);
      this.worldCupBestTimes[level] = (defaultTimes[level] + 2000);
      // random record holder from 1 to 28, never the same one twice in a row
      while (course == prevCourse)
      {
        course = FixedMath.toInt(FixedMath.add(FixedMath.mul(this.random.nextInt() & 0xFFFF, 28 << 16), 1 << 16));
      }
      prevCourse = course;
      this.worldCupCourses[level] = course;
    }
    for (int slope = 0; slope < 10; slope++)
    {
      this.deepSnowBestTimes[slope] = (defaultSlopeTimes[slope] + 10000);
    }
    // Only slope 0 is open on first start; only the effects flag is reset here, while the music
    // flag keeps its current value.
    this.highestUnlocked = 0;
    sfxEnabled = true;
  }

  /**
   * Fills the image-id lists, the skier frame sequences and the three gate pattern tables.
   */
  static
  {
    levelMenuIds = new int[] { 
      4, 5, 30, 49 };
    worldCupMenuIds = new int[] { 
      2, 47, 3, 31, 42, 48, 40, 41 };
    titleImages = new int[] { 51 };
    skierAnimFrames = new int[][] { 
      { 0 }, { 1, 2, 3, 0, 1, 2, 0, 1, 2, 0, 1, 3 }, { 4, 5 }, { 2, 3 }, { 6 }, { 7 }, { 0, 1, 2 }, { 4, 8, 0 }, { 0, 1, 2 } };
    easyObstacles = new int[] { 
      1, 2, 3, 2, 2, 4, 3, 4, 2, 4, 
      4, 2, 5, 4, 2, 1, 1, 4, 2, 2, 
      4, 3, 2, 4, 4, 1, 4, 5, 1, 4, 
      1, 1, 3, 2, 1, 5, 3, 2, 3, 4, 
      2, 3, 5, 1, 5, 1, 2, 3, 2, 2, 
      3, 3, 1, 3, 4, 1, 3, 5, 1, 3, 
      1, 2, 3, 2, 3, 3, 3, 2, 3, 4, 
      3, 3, 5, 2, 3, 1, 1, 5, 2, 1, 
      5, 3, 3, 3, 4, 3, 3, 5, 3, 3, 
      1, 2, 3, 2, 2, 3, 3, 2, 3, 4, 
      1, 5, 5, 1, 5, 1, 2, 4, 2, 2, 
      4, 3, 2, 3, 4, 2, 3, 5, 1, 5 };

    mediumObstacles = new int[] { 
      1, 1, 2, 2, 3, 2, 3, 4, 2, 4, 
      2, 2, 5, 1, 2, 1, 1, 3, 2, 3, 
      3, 3, 1, 3, 4, 1, 2, 5, 4, 2, 
      1, 4, 2, 2, 1, 2, 3, 1, 2, 4, 
      3, 3, 5, 2, 3, 1, 2, 3, 2, 1, 
      3, 3, 2, 3, 4, 3, 3, 5, 1, 3, 
      1, 2, 3, 2, 3, 3, 3, 3, 3, 4, 
      1, 3, 5, 3, 3, 1, 3, 3, 2, 3, 
      3, 3, 3, 3, 4, 1, 3, 5, 1, 3, 
      1, 2, 4, 2, 1, 4, 3, 2, 3, 4, 
      1, 4, 5, 1, 5, 1, 2, 3, 2, 1, 
      3, 3, 2, 3, 4, 3, 3, 5, 1, 5 };

    hardObstacles = new int[] { 
      1, 4, 2, 2, 1, 2, 3, 3, 2, 4, 
      3, 3, 5, 1, 2, 1, 1, 2, 2, 4, 
      2, 3, 1, 2, 4, 3, 2, 5, 1, 2, 
      1, 1, 2, 2, 3, 3, 3, 1, 5, 4, 
      2, 3, 5, 1, 2, 1, 2, 3, 2, 1, 
      3, 3, 2, 3, 4, 3, 3, 5, 1, 2, 
      1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 
      2, 3, 5, 1, 3, 1, 1, 2, 2, 3, 
      3, 3, 1, 2, 4, 4, 2, 5, 1, 3, 
      1, 3, 3, 2, 3, 3, 3, 1, 3, 4, 
      3, 3, 5, 1, 3, 1, 1, 2, 2, 2, 
      2, 3, 4, 2, 4, 1, 2, 5, 1, 5 };
  }
}
