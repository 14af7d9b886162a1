package com.sellaza.games.AthleteXXLThrowing;

import com.sellaza.common.BaseCanvas;
import com.sellaza.common.SoundPlayer;

import java.util.Random;

import javax.microedition.lcdui.Display;

/**
 * Main game class handling gameplay for AthleteXXLThrowing.
 * This class manages the state machine, physics, and rendering for all game modes.
 */
public class ThrowingGame extends BaseCanvas implements Runnable {

	public static int frameDelay = 14;

	private int menuIndex2;

	private boolean[] keyStates;

	private Random random;

	private boolean isReady;

	public int currentImage;

	private int gameState;

	private Display display;

	private boolean exitRequested;

	private boolean[] athleteFlags;

	private boolean isFirstRun;

	public boolean paused2;

	private AXXLTMain midlet;

	private Thread gameThread;

	private int attempt3;

	private long startTime2;

	private int lastAimValue;

	private int dragFactor;

	public int savedScore;

	private SoundPlayer soundPlayer;

	private SoundPlayer musicPlayer;

	public int maxThrows;

	public int panelX;

	private int animFrame2;

	private int attempt2;

	private boolean active;

	private int headerOffset;

	private boolean exitRequested2;

	private int nextScreen;

	private String[] mainMenuItems = {"PRACTICE", "TOURNAMENT", "MULTIPLAYER", "OPTIONS", "HELP", "HIGHSCORES", "EXIT"};
	private int[] mainMenuPositions; // computed vertical positions for main menu

	private int lastKey;

	private int[] attemptOrder;

	private int scrollPos;

	private static final String[] letterLabels = {
		"AAAAA", "BBBB", "CCCC", "DDDD", "EEEE", "FFFF", "GGGG", "HHHH", "IIII", "JJJJ", "KKKK", "LLLL", "MMMM", "NNNN", "OOOO", "  BACK  "
	};

	private long elapsedTime2;

	private static String[] helpTextEmpty;

	private static String[] athleteNames2;

	private static String[] hintTexts;

	private boolean pendingStart;

	private int flightTime;

	private int flightStep;

	private int aimAngle;

	private int stepSize;

	private int acceleration;

	private int selectedDiscipline;

	private long holdStart;

	int resultIndex;

	int flightOffset;

	private long startMillis = 0;

	private int throwPhase;

	private int attemptCount;

	private long totalHoldTime;

	private long lastHoldDuration;

	private long aimTimer;

	private int phase;

	private int meterWidth;

	private long holdTimer;

	private int hammerRotation;

	long attemptStartTime;

	private int dialogPhase;

	public int trackWidth;

	public int bronzeThreshold;

	public long angleOffset;

	private int throwProgress;

	private int attemptCount2;

	private String[] keyHints;

	private boolean isShowingResult;

	int x;

	int y;

	private int pressCount;

	private int holdDuration;

	private int runStartX;

	private int distance;

	private int angle;

	private char[] nameBuffer;

	private int[] bestScoreByRound;

	private String[] bestNamesByDiscipline;

	private boolean finished;

	private int pressLimit;

	private int holdLimit;

	private final int fixedValue;

	int[] speedBaseLevels;

	int[] powerBaseLevels;

	int[] angleBaseLevels;

	int[] distanceLevels;

	int cameraY;

	int cameraX;

	private int[] order2;

	private char[] bestName;

	private char[][] playerNames;		// six stored names, 8 chars each

	private int roundIndex;

	/**
	 * Called when the canvas is hidden: state 7 is left for state 8 and the sound is stopped.
	 */
	protected void hideNotify() {
		if (gameState > 0) {
			if (gameState == 7) {
				if (dialogPhase < 2) {
					// A dialogPhase below 2 takes the value 7; any other value is set back to 1.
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
				// Both timers restart so time spent hidden is not counted.
				startTime2 = System.currentTimeMillis();
				attemptStartTime = System.currentTimeMillis();
			}
			repaint();
		}
		// Sound is stopped in every state, including before the game has started.
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
	}

	protected void showNotify() {
	}

	public void startGame2() {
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
			// The canvas is shown and its thread started before tables and images load, so screen
			// 0 is what gets painted during loading.
			display.setCurrent(this);
			gameThread = new Thread(this);
			gameThread.start();

			sleep(1000);
			isFirstRun = true;
			currentImage = 0;
            tablesLoaded = 0;
            // Tables must be loaded first, since the players below use entries 11 and 12.
            loadTables(0,13,false);

			// On is3660 no players are created and both stay null.
			if (!is3660) {
				soundPlayer = new SoundPlayer(tables[11], 1);
				musicPlayer = new SoundPlayer(tables[12], 0);
           }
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
			// panelX must already be set by the layout and athlete setup above.
			headerOffset = panelX - 64;

			nextScreen = 1;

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
	// These two option flags default to on; they are saved this way when the records cannot be
	// read.
	keyStates[0] = (true);
	keyStates[1] = (true);

    byte[] nameData = null, scoreData = null, configData = null, multiData = null, multiNameData = null;

	setRecordName("AthleteXXLThrowing.xen");

	nameBuffer = new char[8];

	try {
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
			// bestNamesByDiscipline, bestScoreByRound, playerNames and bestName are filled in
			// place and must be allocated before this runs.
			bestNamesByDiscipline[i] = String.valueOf(nameBuffer);
			// big-endian int from 4 bytes
			int temp = (scoreData[scoreOffset + 0] << 24) & 0xFF000000 |
				(scoreData[scoreOffset + 1] << 16) & 0x00FF0000 |
				(scoreData[scoreOffset + 2] << 8) & 0x0000FF00 |
				(scoreData[scoreOffset + 3]) & 0x000000FF;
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
			keyStates[i] = (configData[i] == 1);

		}
	} catch (Exception e) {
		// Any failure, including a missing record or one shorter than expected, writes back
		// whatever is in memory, so values read before the failure are kept and the rest are
		// stored as they are.
		saveResources();
	}

}

	/**
	 * Writes names, scores, option flags and stored names to the record store.
	 */
	public void saveResources() {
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
			// Each stored name must be at least 8 chars long, or charAt throws; each char keeps
			// only its low byte.
			nameData[nameOffset + t] = (byte) bestNamesByDiscipline[i].charAt(t);
		}
		nameOffset += 8;

		int value = bestScoreByRound[i];
		// The cast keeps only the low 8 bits, so the arithmetic shift of a negative value still
		// stores the right byte; 1000 is written as 00 00 03 E8.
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

	// A dragFactor of 0 leaves savedScore as it is.
	if (dragFactor != 0) savedScore = dragFactor;

	startFrameTimer(frameDelay);
	attempt3 = 0;
	lastAimValue = 0;
	startTime2 = 0;
	lastFrameTime = 0;
}

	private void setupStage() {
	finished = false;
	elapsedTime2 = 0;
	startMillis = 0;
	isShowingResult = false;
	isReady = false;
	phase = 0;
	y = 0;
	elapsedTime = 0;

	// reset the values of the selected discipline
	if (selectedDiscipline == 3) {
		isReady = false;
		resetTiming();
		throwPhase = 1;
		attemptCount2 = 0;
		throwProgress = 0;
		x = 0;
		holdDuration = 0;
		pressCount = 0;
		meterWidth = 0;
		holdTimer = 0;
		holdStart = 0;
		cameraX = 0;
		cameraY = 0;
		hammerRotation = 0;
		// 5898240 is 90 * 65536; stepSize and acceleration use the same scale, 1 and -1 times
		// 65536.
		aimAngle = 5898240;
		elapsedTime2 = 0;
		stepSize = 65536;
		flightOffset = 0;
		hammerRotation = 0;
		acceleration = -65536;
		flightTime = 0;
		flightStep = 0;

	} else if (selectedDiscipline == 2) {
		resetTiming();
		throwPhase = 1;
		x = 0;
		attemptCount2 = 0;
		hammerRotation = 0;
		throwProgress = 0;
		flightStep = 0;
		flightTime = 0;
		holdDuration = 0;
		meterWidth = 0;
		pressCount = 0;
		holdStart = holdTimer = 0;
		elapsedTime2 = 0;
		cameraX = 0;
		cameraY = 0;
		aimAngle = 5898240;
		stepSize = 65536;
		acceleration = -65536;

	} else if (selectedDiscipline == 0) {
		resetTiming();
		throwPhase = 1;
		hammerRotation = 0;
		attemptCount2 = 0;
		throwProgress = 0;
		x = 0;
		flightOffset = 0;
		holdDuration = 0;
		pressCount = 0;
		meterWidth = 0;
		flightStep = 0;
		flightTime = 0;
		holdStart = holdTimer = 0;
		elapsedTime2 = 0;
		cameraX = 0;
		cameraY = 0;
		aimAngle = 5898240;
		stepSize = 65536;
		acceleration = -65536;

	} else if (selectedDiscipline == 1) {
		meterWidth = 0;
		holdTimer = 0;
		throwProgress = 0;
		attemptCount2 = 0;
		// Discipline 1 starts in throwPhase 3 with a run start of 72; the others start in
		// throwPhase 1.
		throwPhase = 3;
		resetTiming();
		runStartX = 72;
		attemptCount = 0;
		distance = 0;
		angle = 0;
		cameraX = 0;
		cameraY = 0;
		aimAngle = 5898240;
		stepSize = 65536;
		flightOffset = 0;
		hammerRotation = 0;
		acceleration = -65536;
		flightTime = 0;
		flightStep = 0;
	}
}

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
				// A duration of 0 is the "not yet measured" marker checked in handleKeyDown and
				// handleKeyUp, so a measured hold is never left at 0.
				if (holdDuration == 0) {
					holdDuration = 1;
				}
				// holdStart of 0 means no hold is running; handleKeyDown only measures when it is
				// above 10.
				holdStart = 0;
				throwPhase = 2;
			}

		} else if (throwPhase == 2 && pressCount < pressLimit) {
			// While in the press phase each call adds one press until pressLimit, independent of
			// key input.
			pressCount++;
			attemptCount++;
			lastHoldDuration = System.currentTimeMillis() - aimTimer;
			totalHoldTime += lastHoldDuration;
		}
	}
}

	private void setupPowerLevel(int level) {
      if (level == 2) {
         // nextInt() % n can be negative, so the spread is -(n-1)..n-1: level 2 gives 25..27
         // presses, and holdLimit at level 0 is 748 + (-339..339), i.e. 409..1087 ms.
         pressLimit = 27 - 1 + random.nextInt() % 2;
      } else {
         pressLimit = powerBaseLevels[level] + random.nextInt() % 3;
      }

	int[] times1 = {
		1000 - 660,
			1000 - 796,
			1000 - 920
	};
	// level must be 0..2, since times1 has three entries.
	holdLimit = 748 + random.nextInt() % times1[level];
}

	private void setupSpeedLevel(int level) {
      if (level == 2) {
         pressLimit = 23 - 1 + random.nextInt() % 2;
      } else {
         pressLimit = speedBaseLevels[level] + random.nextInt() % 3;
      }

	int[] times = {
		1000 - 660,
			1000 - 796,
			1000 - 920
	};
	holdLimit = 748 + random.nextInt() % times[level];
}

	private void setupAngleLevel(int level) {
      if (level == 2) {
         pressLimit = 36 - 1 + random.nextInt() % 2;
      } else {
         pressLimit = angleBaseLevels[level] + random.nextInt() % 3;
      }

	int[] times = {
		1000 - 660,
			1000 - 796,
			1000 - 920
	};
	holdLimit = 930 + random.nextInt() % times[level];
}

	private void setupTargetLevel(int level) {
      if (level == 2) {
         distance = (39 - random.nextInt() % 2) * 40;
         angle = 40 * 40;
      } else {
         distance = (62 - distanceLevels[level] - random.nextInt() % 3) * 40;
         angle = 40 * 40;
      }

	angleOffset = distanceLevels[level] + random.nextInt() % 2;
	// width must not be 0, or the % below throws ArithmeticException; that needs trackWidth -
	// bronzeThreshold of at least 2.
	int width = (trackWidth - bronzeThreshold) >> 1;
	pressLimit = bronzeThreshold + width + random.nextInt() % width - 70;
	int[] times1 = {
		1000 - 835,
			1000 - 896,
			1000 - 965
	};
	holdLimit = 500 + random.nextInt() % times1[level];
	// Setting finished stops key handling in throwPhase 0 from marking the athlete ready.
	finished = true;
}

	private void handleKeyDown(int keys) {
	// Phase 4 ignores all keys; updateThrowPhase also skips it.
	if (phase == 4) return;
	switch (throwPhase) {
		case 0:
			// Any key except key 0 marks the athlete ready and records when that happened.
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
				// Key presses are capped at 36, the highest pressLimit that setupAngleLevel can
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

	private void handleKeyUp(int keys) {
	if ((throwPhase == 1 || throwPhase == 3)) {
		// A new hold only starts when no duration was measured and no hold is running, so
		// releasing the key twice does not restart timing.
		if (isLeftPressed(keys) && !(holdDuration != 0) && !(holdStart != 0)  ) {
			throwPhase = 1;
			startMillis = holdStart = System.currentTimeMillis();
			phase = 1;
		}
	}
}

}
