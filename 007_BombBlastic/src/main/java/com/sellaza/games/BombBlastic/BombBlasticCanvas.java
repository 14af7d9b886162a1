package com.sellaza.games.BombBlastic;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BombBlasticCanvas extends FullCanvas implements Runnable {

	// Image Assets
	Image levelImage;			// background for the level
	Image unbreakableBlockImage, breakableBlockImage;
	Image[] groundImages;  // 0 = crossroad, 1 = horizontal, 2 = vertical
	Image[] exitImages;
	Image bonusBombImage, bonusExplosionImage, bonusMinesImage;
	Image bonusRemoteBombImage, bonusLifeImage, bonusTimeImage, bonusSpeedImage;
	Image[] bombImages; // Ticking Bomb Animation
	Image[] explosionImages; // Explosion Animation
	Image[] policeImages; // Police Animation
	Image[] enemyImages; // Enemy Animation
	Image[] playerImages; // Player Animation
	
	Display display; // Reference to Display
	int viewX, viewY;

	boolean readyToStart = false;
	boolean infoScreen = false;

	int state = -1;

	boolean[] key = {false, false, false, false}; // up, down, left, right
	boolean justPressedBomb = false;

	// Basic Level Data
	// cell bit flags: 1 floor, 2 solid wall, 4 breakable block, 8 bomb, 0x10 kills the player,
	// 0x20-0x1000 bonuses (0x80 exit), 0x2000 enemy
	int[][] backgroundLayout;
	/**
	 * Changing these also requires changing the 210x210 level image.
	 */
	final byte TILE_WIDTH = 10, TILE_HEIGHT = 10;
	byte COLUMNS, ROWS;

	Thread gameThread; // Thread for our Inner Loop Update
	Vector bombs = new Vector();
	Vector explosions = new Vector();
	Vector enemies = new Vector();
	Vector badBoys = new Vector();

	// Player
	int playerPixelX; // PlayerX * TILE_WIDTH
	int playerPixelY; // PlayerY * TILE_HEIGHT
	int playerX; // Number of TILES over
	int playerY; // Number of TILES down
	int playerLastX; // start column of the level
	int playerLastY; // start row of the level
	boolean playerMoved = false; // has a bomb been placed since the level started?

	CountdownHud statusBar;
	int statusBarHeight;
	int statusBarScreenCenterX;

	int exitX, exitY; // location of exit for this level
	int currentExitImage;
	int exitAnimationDelay;

	boolean enemiesLeld = false;
	boolean allBadGoodsDead = false;

	Random rand = new Random();

	int SCR_W;
	int SCR_H;

	// We periodically repaint(clip) this image to the screen.  Optimisation!
	Graphics lowerGraphics;
	int levelImageWidth;
	int levelImageHeight;

	String addPower = "";

	MenuCanvas menu;

	int[] pauseScreenX = {0, 96, 96, 0};
	int[] pauseScreenY = {0, 0, 65, 65};

	Random rndSeed = new Random();

	int type;

	// starting points
	// [n][y][x]
	int[][][] thprep = {{{4, 0, 2}, {0, 1, -1}, {2, -1, -1}}, {{2, 0, 4}, {-1, 1, 0}, {-1, -1, 2}}, {{-1, -1, 2}, {-1, 1, 0}, {2, 0, 4}}, {{2, -1, -1}, {0, 1, -1}, {4, 0, 2}}};

	/**
	 * Uses the levelData codes (1 wall, 2 block, 4 start), not the backgroundLayout bit flags.
	 */
	byte[][] levelData; // the actual level data
	byte[][] returnArray; // reference to the above or use to access level temporarely

	/**
	 * Each row applies from its mission number until the next row's. The columns map to bonus
	 * flags in renderLevel.
	 */
	int[][] terms = {
		//mission time enemies bombs flame mines life remote timebonus ninja ghost frozen
		{1,   160,  1,   0,   0,  0,   0,   0,   0,   0,   0,   0},
		{2,   140,  2,   1,   0,  0,   0,   0,   0,   0,   0,   0},
		{3,   120,  3,   1,   0,  0,   0,   0,   0,   0,   0,   0},
		{4,   120,  3,   1,   1,  0,   0,   0,   0,   0,   0,   0},
		{5,   120,  3,   1,   1,  0,   1,   0,   0,   0,   0,   0},
		{6,   135,  4,   2,   1,  2,   0,   0,   0,   0,   0,   0},
		{11,  150,  4,   2,   2,  2,   1,   0,   1,   0,   0,   0},
		{14,  150,  5,   2,   2,  3,   1,   1,   1,   0,   1,   0},
		{17,  150,  6,   3,   2,  3,   0,   1,   1,   1,   1,   0},
		{18,  165,  7,   3,   2,  3,   1,   1,   1,   1,   1,   1},
	};

	/**
	 * Must stay parallel to terms: entry i is shown only on the exact mission that starts row i.
	 */
	String[] introText = {"", "WEAPON BOMBS", "", "WEAPON FLAME", "",
			"WEAPON MINES", "TIME BONUS", "REMOTE BOMB", "NINJA MODE", ""};

	int playerFrame = 0; // 0-1
	int playerAnimationDelay = 0; // on repeat up to 5
	int direction; // UP = 0, DOWN = 2, LEFT = 4, RIGHT = 6

	/**
	 * Pairs of dx,dy in key order up, down, left, right.
	 */
	byte walkingDir[] = {0, -1, 0, 1, -1, 0, 1, 0};

	int animationDelayMax = 5; // walk steps needed to move one tile
	int walkCount;

	long timbon; // time bonus of the finished mission

	byte maxBombs = 1;
	byte bombRange = 1;
	byte bombsLived = 0;
	int lainBombs = 0;
	boolean spaceLead = false;
	boolean ninja = false;

	byte lives = 4; // How many lives do we have
	int points = 0; // extra points for the player
	int justBeenPoints = 0; // points earned in the current attempt

	boolean timesup = false;
	boolean moveKeyUsed = false;

	public BombBlasticCanvas(Display display, MenuCanvas menu) {
		this.display = display;
		SCR_W = getWidth();
		SCR_H = getHeight();

		this.menu = menu;
		pauseScreenX[1] = SCR_W;
		pauseScreenX[2] = SCR_W;
		pauseScreenY[2] = SCR_H;
		pauseScreenY[3] = SCR_H;
	}

	Image loadImage(String filename) {
		Image image = null;
		try {
			// Returns null if the file can't be read.
			image = Image.createImage("/"+filename+".png");
		}
		catch (IOException ioe) {
		}
		return image;
	}

	/**
	 * levelImage and backgroundLayout are sized for the largest level: 21 tiles of 10 pixels.
	 */
	void loadImages() {
		// Create Our Levels Background (for fast use!)  Optimisation!
		levelImage = Image.createImage(210, 210);

		// Called Once, Creates Image Objects for our game
		backgroundLayout = new int[21][21];

		// Load Single Images
		unbreakableBlockImage = loadImage("block_unbreakable");

		// Group Images
		groundImages = new Image[3];
		groundImages[0] = loadImage("ground_crossroad");
		groundImages[1] = loadImage("ground_horizontal");
		groundImages[2] = loadImage("ground_vertical");

		// Load Image arrays
		policeImages = new Image[8];
		policeImages[0] = loadImage("enemy_police_up1");
		policeImages[1] = loadImage("enemy_police_up2");
		policeImages[2] = loadImage("enemy_police_down1");
		policeImages[3] = loadImage("enemy_police_down2");
		policeImages[4] = loadImage("enemy_police_left1");
		policeImages[5] = loadImage("enemy_police_left2");
		policeImages[6] = loadImage("enemy_police_right1");
		policeImages[7] = loadImage("enemy_police_right2");

		enemyImages = new Image[8]; // ENEMY ANIMATION
		enemyImages[0] = loadImage("enemy_up1");
		enemyImages[1] = loadImage("enemy_up2");
		enemyImages[2] = loadImage("enemy_down1");
		enemyImages[3] = loadImage("enemy_down2");
		enemyImages[4] = loadImage("enemy_left1");
		enemyImages[5] = loadImage("enemy_left2");
		enemyImages[6] = loadImage("enemy_right1");
		enemyImages[7] = loadImage("enemy_right2");

		playerImages = new Image[8]; // PLAYER ANIMATION
		playerImages[0] = loadImage("player_up1");
		playerImages[1] = loadImage("player_up2");
		playerImages[2] = loadImage("player_down1");
		playerImages[3] = loadImage("player_down2");
		playerImages[4] = loadImage("player_left1");
		playerImages[5] = loadImage("player_left2");
		playerImages[6] = loadImage("player_right1");
		playerImages[7] = loadImage("player_right2");

		explosionImages = new Image[2];
		explosionImages[0] = loadImage("explosion1");
		explosionImages[1] = loadImage("explosion2");

		breakableBlockImage = loadImage("block_breakable");

		exitImages = new Image[2];
		exitImages[0] = loadImage("exit1");
		exitImages[1] = loadImage("exit2");

		bonusExplosionImage = loadImage("bonus_explosion2");
		bonusBombImage = loadImage("bonus_bomb1");
		bonusMinesImage = loadImage("bonus_item-step_mines");
		bonusRemoteBombImage = loadImage("bonus_item-remote_bomb");
		bonusLifeImage = loadImage("bonus_item-life");
		bonusTimeImage = loadImage("bonus_item-time_up");
		bonusSpeedImage = loadImage("bonus_item-speed");

		bombImages = new Image[3];
		for (int i = 1; i <= 3; i++) { bombImages[i - 1] = loadImage("bomb_"+i); }

		Image[] statusBarNumbers = new Image[10];
		for (int i = 0; i < 10; i++) { statusBarNumbers[i] = loadImage(""+i); }
		Image statusBarImage = loadImage("status_bar");
		statusBar = new CountdownHud(statusBarImage, statusBarNumbers);
		statusBar.setLives(0);
		// The level area starts 3 pixels above the bottom of the status bar image, so those rows
		// overlap.
		statusBarHeight = statusBar.background.getHeight() - 3;
		statusBarScreenCenterX = (SCR_W - statusBar.background.getWidth()) / 2;

		// Clean Memory
		System.gc();
	}

	/**
	 * savedData[1] is the mission, [2] the points, [3] the lives (shown as the status bar's bomb count).
	 */
	void restoreSavedGame(int savedData[]) {
		points = savedData[2];
		lives = (byte) savedData[3];
		justBeenPoints = 0;
		statusBar.setLives(points);
		statusBar.setBombCount(savedData[3]);
		statusBar.state = savedData[1];

		int i = 0;
		for(int q=0;q<terms.length;q++){
			if(terms[q][0] > statusBar.state){
				i = q-1;
				q = terms.length;
			}
		}

		if(statusBar.state == terms[i][0]){
			addPower = introText[i];
		}
		else{
			addPower = "";
		}

		resetPowerups();
		initNewGameThread();
	}

	void retryLevel() {
		// Removes only the points earned in the failed attempt.
		points -= justBeenPoints; // reset and substract points
		justBeenPoints = 0;
		statusBar.setLives(points);

		resetPowerups();
		initNewGameThread();
	}

	void startNewGame() {
		addPower = "";

		points = 0;
		justBeenPoints = 0;
		lives = 4;
		resetPowerups();

		statusBar.reset();
		initNewGameThread();
	}

	// takes care of setting state etc
	private void initNewGameThread() {
		state = 0; // info screen
		infoScreen = true;
		readyToStart = false;
		backgroundCleared = false;
		paused = false;

		display.setCurrent(this);
		loadLevel(true);
		gameThread = new Thread(this);
		gameThread.start();

		this.repaint();
		repaintPlayer = true;
		System.gc();
	}

	/**
	 * Mixes column, row (weighted 57), mission and the clock in 10-second steps over five rounds
	 * with the factor doubling (1, 2, 4, 8, 16). Summing into a long keeps five ints from
	 * overflowing.
	 */
	public long cellSeed(int col, int row){
		long seedy = 0;
		int seedNum = 5;
		int k = 1;
		int cnt = 1;
		int m = 0;
		for(int n=0;n<seedNum;n++){
			long seed = (col*k+row*k*57)+(statusBar.state*3)+(System.currentTimeMillis()/10000);
			rndSeed.setSeed(seed);
			seedy += (long) rndSeed.nextInt();
			k = k*2;
			cnt = cnt + (cnt*2);
		}

		return seedy;
	}

	// HandHeld MakeLevel, in here we create our map and applies some basic rules to it.
	byte[][] makeLevel() {
		int taelkler=0;
		// Size grows by two every third mission (columns) or fourth mission (rows), capped at 21.
		// Mission 7 gives 15 columns and 13 rows. The sizes stay odd, so the border falls on even
		// indices like the pillars.
		int xval = ((statusBar.state / 3) * 2);
		if(xval > 10){xval = 10;}
		int yval = ((statusBar.state / 4) * 2);
		if(yval > 10){yval = 10;}

		COLUMNS = ((byte) (11 + xval));
		ROWS = ((byte) (11 + yval));

		if (levelData==null) {
			levelData = new byte[21][21];
		}
		for (int i2 = 0; i2 < 21; i2++) {
			for (int i3 = 0; i3 < 21; i3++) {
				levelData[i2][i3] = 0;
			}
		}
		byte[][] l0 = levelData; // point to the old level data
		for (int k = 0; k < ROWS; k++) {
			for (int j = 0; j < COLUMNS; j++) {
				// In levelData, 1 is a solid wall, 2 a breakable block, 4 the player start and 0
				// open floor. Cells with both indices even are fixed pillars.
				if (j == 0 || j == COLUMNS - 1 || k == 0 || k == ROWS - 1) { // draws a WALL around the map
					l0[k][j] = 1;
				} else if (j % 2 == 1 || k % 2 == 1) //blocks
				{
					l0[k][j] = 0;
					// Values 61 to 99 pass, so roughly 39% of the open cells get a breakable
					// block.
					if (Math.abs(cellSeed(j,k) % 100L) > 60L) {
						l0[k][j] |= 2;
					}
				} else {
					l0[k][j] = 1;
				}
			}

		}

		type = Math.abs(rand.nextInt() % 4);
		int x=0;
		int y=0;
		if (type == 0) {
			x = 1;
			y = 1;
		} else if (type == 1) {
			x = COLUMNS - 4;
			y = 1;
		} else if (type == 2) {
			x = COLUMNS - 4;
			y = ROWS - 4;
		} else if (type == 3) {
			x = 1;
			y = ROWS - 4;
		}
		// Stamps the 3x3 corner pattern for this type. Cells holding -1 keep what the generator
		// put there.
		for (int i2 = 0; i2 < 3; i2++) {
			for (int i3 = 0; i3 < 3; i3++) {
				if(thprep[type][i3][i2] != -1){
					l0[i3 + y][i2 + x] = (byte) thprep[type][i3][i2];
				}
			}
		}

		return l0;
	}

	void releaseEntities(boolean rendercell) {
		// Unpaint and Release all bombs etc
		for (int j1 = 0; j1 < bombs.size(); j1++) {
			AnimatedSprite tempbomb = (AnimatedSprite) bombs.elementAt(j1);
			if (rendercell) {
				tempbomb.applyToCell();
			}
			tempbomb.release();
			tempbomb = null;
		}
		bombs.removeAllElements();
		bombs.trimToSize();

		// On a retry, enemies are painted out but not released.
		for (int j1 = 0; j1 < enemies.size(); j1++) {
			Roamer tempbomb = (Roamer) enemies.elementAt(j1);
			if (rendercell) {
				tempbomb.paintCell();
			} else {
				tempbomb.release();
			}
			tempbomb = null;
		}
		if (!rendercell) {
			enemies.removeAllElements();
		}
		enemies.trimToSize();

		for (int j1 = 0; j1 < badBoys.size(); j1++) {
			Roamer tempbomb = (Roamer) badBoys.elementAt(j1);
			if (rendercell) {
				tempbomb.paintCell();
			}
			tempbomb.release();
			tempbomb = null;
		}
		badBoys.removeAllElements();
		badBoys.trimToSize();

		for (int j1 = 0; j1 < explosions.size(); j1++) {
			ExplosionBlast tempbomb = (ExplosionBlast) explosions.elementAt(j1);
			if (rendercell) {
				tempbomb.paintAll();
			}
			tempbomb.release();
			tempbomb = null;
		}
		explosions.removeAllElements();
		explosions.trimToSize();

		System.gc();
	}

	void loadLevel(boolean repaintBackground) {
		moveKeyUsed = false;
		timesup = false;
		maxBombs = 1;
		bombRange = 1;
		bombsLived = 0;
		lainBombs = 0;
		spaceLead = false;
		ninja = false;
		if (repaintBackground) {
			returnArray = null;
			returnArray = makeLevel();
			releaseEntities(false);
			renderLevel(true);
			enemiesLeld = false;
			allBadGoodsDead = false;
		} else {
			// On a retry the enemies are painted out but stay listed, because renderLevel(false)
			// reads their count and ghost/frozen flags before replacing them.
			releaseEntities(true);
			renderLevel(false);
		}

		// Request lowerGraphics for this level we've just drawn
		lowerGraphics = null;
		lowerGraphics = levelImage.getGraphics();

		checkCurrentScrXY();
		System.gc();

		// reset keys
		for (int k = 0; k < key.length; k++) {
			key[k] = false;
		}
		justPressedBomb = false;

		// Reset Timer and reset ourself
		statusBar.start(System.currentTimeMillis());

		// Clean Memory so we know where we stand
		System.gc();
	}

	void renderLevel(boolean repaintBackground) {
		byte[][] layoutData = returnArray; // point to the old level data

		if (repaintBackground) {
			Graphics lg = levelImage.getGraphics(); // grab the graphics for our image
			lowerGraphics = lg; // assign the graphics to our background
			levelImageWidth = (COLUMNS * TILE_WIDTH); // set the width
			levelImageHeight = (ROWS * TILE_HEIGHT); // set the height

			// Clear all before us (think context switching!)
			lg.setColor(0, 0, 0);
			lg.fillRect(0, 0, (COLUMNS * TILE_WIDTH), (ROWS * TILE_HEIGHT));

			for (int k = 0; k < ROWS; k++) {
				for (int j = 0; j < COLUMNS; j++) { // run through this level

					if (layoutData[k][j] == 1) { // Wall Tile, Draw a Wall
						backgroundLayout[k][j] = 2; // 2 is OCCUPIED
						lg.drawImage(unbreakableBlockImage, (j * TILE_WIDTH), (k * TILE_HEIGHT), 0);
					} else if ((layoutData[k][j] & 2) == 2) {
						// A breakable cell is floor|block (1|4). Blowing the block leaves plain
						// floor.
						backgroundLayout[k][j] = 5; // breakable block
						lg.drawImage(breakableBlockImage, (j * TILE_WIDTH), (k * TILE_HEIGHT), 0);
					} else {
						backgroundLayout[k][j] = 1; // floor
						drawFloorTile(j, k);
					}

					if((layoutData[k][j] & 4) == 4){
						playerX = j;
						playerY = k;
					}
				}
			}

			System.gc();

			lg = null;

			int z = 0; // level idx
			// Picks the last terms row whose mission is not above the current one. Mission 8 stops
			// at the row for mission 11 and uses the row for mission 6. If no row is higher, z
			// stays 0, hence the override below.
			for(int q=0;q<terms.length;q++){
				if(terms[q][0] > statusBar.state){
					z = q-1;
					q = terms.length;
				}
			}

			if (statusBar.state >= terms[(terms.length-1)][0]) {
				z = (terms.length-1);
			}

			int timez = terms[z][1];
			// Each extra column or row adds 3 seconds. Mission 7 is 15x13, so 135 + (4 + 2) * 3 =
			// 153 s.
			timez += (((COLUMNS-11)+(ROWS-11))*3);

			statusBar.setDurationSeconds(timez);

			for(int q=0;q<terms[z][3];q++){
				placeItems(32,layoutData,COLUMNS,ROWS);
			}

			for(int q=0;q<terms[z][4];q++){
				placeItems(64,layoutData,COLUMNS,ROWS);
			}

			for(int q=0;q<terms[z][5];q++){
				placeItems(256, layoutData,COLUMNS,ROWS);
			}

			for(int q=0;q<terms[z][6];q++){
				placeItems(1024, layoutData,COLUMNS,ROWS);
			}

			if(terms[z][7] > 0){
				placeItems(512, layoutData,COLUMNS,ROWS);
			}

			for(int q=0;q<terms[z][8];q++){
				placeItems(2048, layoutData,COLUMNS,ROWS);
			}

			if(terms[z][9] > 0){
				placeItems(4096, layoutData,COLUMNS,ROWS);
			}

			exitX = -1;
			exitY = -1;
			placeItems(128,layoutData,COLUMNS,ROWS); // place exit!

			// assign the enemies to the Grid
			for (int k = 0; k < terms[z][2]; k++) {

				boolean foundPlace = true;

				do{
					int l = Math.abs(rand.nextInt() % (COLUMNS)); // random pos
					int mj = Math.abs(rand.nextInt() % (ROWS));

					// Enemies never start in the player's row or column, nor on a block, wall or
					// another enemy. The loop retries until such a cell turns up.
					if((l!=playerX)&&(mj!=playerY)){
						int tile = backgroundLayout[mj][l];
						if (((tile & 4)!= 4)&&((tile & 0x2000)!= 0x2000)&&((tile & 2)!= 2)) {
							backgroundLayout[mj][l] |= 0x2000; // add enemy
							foundPlace = false;
							// Add a new Enemy to the Level
							Roamer badboy = new Roamer(enemyImages,this,rand);
							badboy.setPosition(l,mj);
							enemies.addElement(badboy);
						}
					}

				}while(foundPlace);
			}

			// Re-Assign the Enemies on the Field
			for (int k = 0; k < enemies.size(); k++) {
				Roamer badboy = (Roamer) enemies.elementAt(k);
				badboy.reset();
			}

			// Rows with ghost or frozen set need at least one or two enemies respectively.
			if (terms[z][10] > 0) {
				Roamer badboy = (Roamer) enemies.elementAt(0);
				badboy.ghost = true;
			}

			if (terms[z][11] > 0) {
				Roamer badboy = (Roamer) enemies.elementAt(1);
				badboy.frozen = true;
			}
		} else {
			int x=0;
			int y=0;
			if (type == 0) {
				x = 1;
				y = 1;
			} else if (type == 1) {
				x = COLUMNS - 4;
				y = 1;
			} else if (type == 2) {
				x = COLUMNS - 4;
				y = ROWS - 4;
			} else if (type == 3) {
				x = 1;
				y = ROWS - 4;
			}
			Graphics g = lowerGraphics;
			g.setClip(0, 0, COLUMNS * TILE_WIDTH, ROWS * TILE_HEIGHT);

			for (int i2 = 0; i2 < 3; i2++) {
				for (int i3 = 0; i3 < 3; i3++) {
					if(thprep[type][i3][i2] != -1){
						if (thprep[type][i3][i2] == 1) { // Wall Tile, Draw a Wall
							backgroundLayout[i3 + y][i2 + x] = 2; // 2 is OCCUPIED
							g.drawImage(unbreakableBlockImage, ((i2 + x) * TILE_WIDTH), ((i3 + y) * TILE_HEIGHT), 0);
						} else if ((thprep[type][i3][i2] & 2) == 2) {
							backgroundLayout[i3 + y][i2 + x] = 5; // breakable block
							g.drawImage(breakableBlockImage, ((i2 + x) * TILE_WIDTH), ((i3 + y) * TILE_HEIGHT), 0);
						} else if((thprep[type][i3][i2] & 4) == 4){
							playerX = i2 + x;
							playerY = i3 + y;
						}
						else {
							backgroundLayout[i3 + y][i2 + x] = 1; // floor
							drawFloorTile(i2 + x, i3 + y);
						}
					}
				}
			}

			g = null;


			boolean ghost = false;
			boolean frozen = false;

			// A retry keeps the number of regular enemies still alive, but gives them new random
			// cells.
			int chxc = enemies.size();

			// Erase the enemies
			for (int k = 0; k < enemies.size(); k++) {
				Roamer badboy = (Roamer) enemies.elementAt(k);
				if(badboy.frozen == true){frozen=true;}
				if(badboy.ghost == true){ghost=true;}
				badboy.paintCell();
				badboy.release();
			}
			enemies.removeAllElements();
			enemies.trimToSize();

			// assign the enemies to the Grid
			for (int k = 0; k < chxc; k++) {
				boolean foundPlace = true;

				do{
					int l = Math.abs(rand.nextInt() % (COLUMNS)); // random pos
					int mj = Math.abs(rand.nextInt() % (ROWS));

					if((l!=playerX)&&(mj!=playerY)){
						int tile = backgroundLayout[mj][l];
						if (((tile & 4)!= 4)&&((tile & 0x2000)!= 0x2000)&&((tile & 2)!= 2)) {
							backgroundLayout[mj][l] |= 0x2000; // add enemy
							foundPlace = false;
							// Add a new Enemy to the Level
							Roamer badboy = new Roamer(enemyImages,this,rand);
							badboy.setPosition(l,mj);
							enemies.addElement(badboy);
						}
					}

				}while(foundPlace);
			}

			// Re-Assign the Enemies on the Field
			for (int k = 0; k < enemies.size(); k++) {
				Roamer badboy = (Roamer) enemies.elementAt(k);
				badboy.reset();
			}

			// The ghost and frozen roles pass to slots 0 and 1 of the new list, when that many
			// enemies remain.
			if (ghost&&enemies.size()>0) {
				Roamer badboy = (Roamer) enemies.elementAt(0);
				badboy.ghost = true;
			}

			if (frozen&&enemies.size()>1) {
				Roamer badboy = (Roamer) enemies.elementAt(1);
				badboy.frozen = true;
			}
		}

		// -- Draw the Exit
		if((exitX != -1)&&(exitY != -1)){ // exit != -1
			backgroundLayout[exitY][exitX] |= 0x80; // add exit

			// An exit still hidden under a block is marked in the layout but not drawn.
			if ((backgroundLayout[exitY][exitX] & 4)!= 4) { // not under a breakable block
				Graphics g = levelImage.getGraphics();
				g.drawImage( exitImages[0], (exitX * TILE_WIDTH), (exitY * TILE_HEIGHT), 0);
				g = null;
			}
		}

		// Position Bomberman
		playerPixelX = (playerX * TILE_WIDTH); // PLAYER X ON SCREEN
		playerPixelY = (playerY * TILE_HEIGHT); // PLAYER Y ON SCREEN
		playerLastX = playerX;
		playerLastY = playerY;
		playerMoved = false;
		checkCurrentScrXY();

		System.gc();
	}

	void placeItems(int number, byte[][] fg2,int max_x,int max_y){

		// Items are hidden under breakable blocks; the exit (128) is never placed
		// in the player's row or column

		boolean foundPlace = true;

		// Keeps drawing random cells until one qualifies, so the level must still hold a free
		// breakable block inside the border.
		do{
			int ranX = Math.abs(rand.nextInt() % (max_x)); // random pos
			int ranY = Math.abs(rand.nextInt() % (max_y));

			if((ranX > 0)&&(ranY > 0)&&(ranX < (max_x-1))&&(ranY < (max_y-1))&&((backgroundLayout[ranY][ranX] & 4) == 4)){
				// A bare breakable cell is floor|block = 5, and 5 ^ 4 ^ 1 = 0. Any item already
				// hidden there leaves bits set, so each block hides at most one item.
				int do_it = backgroundLayout[ranY][ranX] ^ 4 ^ 1; // some initial conditions
				if((do_it & 0x80) == 0x80){do_it=-1;} // no bonus on top my exit please
				if((do_it & 0x20) == 0x20){do_it=-1;}
				if((do_it & 0x40) == 0x40){do_it=-1;}
				if((do_it & 0x100) == 0x100){do_it=-1;}
				if((do_it & 0x200) == 0x200){do_it=-1;}
				if((do_it & 0x400) == 0x400){do_it=-1;}
				if((do_it & 0x800) == 0x800){do_it=-1;}
				if((do_it & 0x1000) == 0x1000){do_it=-1;}

				// The exit is refused in the player's start row or column; other items may go
				// anywhere a block stands.
				if(!((do_it == 0)&&(number == 128)&&((ranX == playerX)||(ranY == playerY)))){

					if(do_it == 0){ // passes the tests
						backgroundLayout[ranY][ranX] |= number; // add bonus or stuff
						foundPlace = false;
						if(number == 128){
							exitX = ranX;
							exitY = ranY;
						}
					}
				}
			}

		}while(foundPlace);
	}

	void drawFloorTile(int posX, int posY) {
		if (posX % 2 == 1 && posY % 2 == 1) { // crossroad
			lowerGraphics.drawImage(groundImages[0],
					(posX * TILE_WIDTH),
					(posY * TILE_HEIGHT), 0);
		}
		else if (posX % 2 == 0 && posY % 2 == 1) { // horizontal
			lowerGraphics.drawImage(groundImages[1],
					(posX * TILE_WIDTH),
					(posY * TILE_HEIGHT), 0);
		}
		else if (posX % 2 == 1 && posY % 2 == 0) { // vertical
			lowerGraphics.drawImage(groundImages[2], (posX
					* TILE_WIDTH), (posY * TILE_HEIGHT), 0);
		}
	}

	public void paint(Graphics g) {

		// While a confirm is pending outside state 0, painting waits for run to switch screens.
		if ((readyToStart) && state != 0) {
			return; // drawing is out of context right now...
		}

		if (!backgroundCleared) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, SCR_W, SCR_H);
			backgroundCleared = true;
		}

		if(this.levelImage != null){
			g.clipRect(0,0+statusBarHeight,SCR_W,SCR_H-statusBarHeight);
			// Offsets the level by the view and pushes it below the status bar. The translate is
			// undone after the player is drawn.
			g.translate(-viewX, -viewY+statusBarHeight);

			g.drawImage( levelImage, 0, 0,  0);


			// Paint Bomberman Animation Stage 1-2
			int playerImage = direction+playerFrame;
			// Drawn one pixel above its tile.
			g.drawImage( this.playerImages[playerImage], playerPixelX, playerPixelY-1, 0);

			g.translate(viewX, viewY-statusBarHeight);
			g.setClip(0,0,SCR_W,SCR_H);

		}

		if(statusBar != null){
			g.translate(statusBarScreenCenterX, 0);
			statusBar.render(g);
			g.translate(-statusBarScreenCenterX, 0);
		}


		if (infoScreen) {
			drawIntroScreen(g); // Dark*

			int stage;

			switch(state){
			case 0: // new level
				stage = statusBar.state;
				drawMissionBanner(g,true,stage);
				break;
			case 6: // return to start
				stage = statusBar.state;
				drawMissionPoints(g,stage,statusBar.lives);
				break;
			case 5: // new level screen
				stage = statusBar.state;
				drawMissionBanner(g,false,stage);
				break;
			case 3: //caught
				drawCaughtMessage(g);
				break;
			case 4: //game over
				drawAllLivesLost(g);
				break;
			}
		}
	}

	// darkens the screen and draws the menu background on top
	void drawIntroScreen(Graphics g) {
		DirectGraphics dg=DirectUtils.getDirectGraphics(g);
		// Covers the whole screen with an ARGB colour of alpha 0x44, so the level shows through
		// dimly.
		dg.fillPolygon(pauseScreenX,0,pauseScreenY,0,4,0x44444444);
		g.drawImage(menu.menuBackground, (SCR_W-menu.menuBackground.getWidth())>>1,(SCR_H-menu.menuBackground.getHeight())>>1, 0);
	}

	void drawMissionPoints(Graphics g,int stage,int points){

		int stageTextY = (SCR_H-16)>>1;

		String mText = "MISSION "+stage;

		MenuCanvas.drawText(g, mText, stageTextY, 0, 0, false);
		mText = null;

		mText = "POINTS "+points;

		MenuCanvas.drawText(g, mText, stageTextY+8, 0, 0, false);
		mText = null;

	}

	void drawCaughtMessage(Graphics g){
		int stageTextY = (SCR_H-24)>>1;

		String mText = "GOT YOU!";

		MenuCanvas.drawText(g, mText, stageTextY, 0, 0, false);
		mText = null;

		mText = "ONE LIFE";

		MenuCanvas.drawText(g, mText, stageTextY+8, 0, 0, false);
		mText = null;

		mText = "LOST";

		MenuCanvas.drawText(g, mText, stageTextY+16, 0, 0, false);
		mText = null;
	}

	void drawAllLivesLost(Graphics g){
		int stageTextY = (SCR_H-24)>>1;

		String mText = "ALL LIVES";

		MenuCanvas.drawText(g, mText, stageTextY, 0, 0, false);
		mText = null;

		mText = "LOST";

		MenuCanvas.drawText(g, mText, stageTextY+8, 0, 0, false);
		mText = null;

		mText = "GAME OVER";

		MenuCanvas.drawText(g, mText, stageTextY+16, 0, 0, false);
		mText = null;
	}

	void drawMissionBanner(Graphics g,boolean start, int stage){

		int stageTextY;
		String mText;

		if(start){
			int add = 0;

			if(addPower.equals("")){
				// Text lines are 8 pixels high; subtracting 8 per line centres the block of lines.
				stageTextY = ((SCR_H-8)>>1);
			}
			else{
				stageTextY = ((SCR_H-16)>>1);
			}

			mText = "MISSION "+stage;

			MenuCanvas.drawText(g, mText, stageTextY, 0, 0, false);
			mText = null;

			if(!addPower.equals("")){
				mText = addPower;

				MenuCanvas.drawText(g, mText, stageTextY+8, 0, 0, false);
				mText = null;
			}
		}
		else{
			int add = 0;
			if(!addPower.equals("")){add=4;}else{add=3;}

			if(addPower.equals("")){
				stageTextY = (SCR_H-24)>>1;
			}
			else{
				stageTextY = (SCR_H-32)>>1;
			}

			mText = "MISSION OK!";

			MenuCanvas.drawText(g, mText, stageTextY, 0, 0, false);
			mText = null;

			mText = "TIME BONUS "+timbon;

			MenuCanvas.drawText(g, mText, stageTextY+8, 0, 0, false);
			mText = null;

			mText = "NEW MISSION "+stage;

			MenuCanvas.drawText(g, mText, stageTextY+16, 0, 0, false);
			mText = null;

			if(!addPower.equals("")){
				mText = addPower;

				MenuCanvas.drawText(g, mText, stageTextY+24, 0, 0, false);
				mText = null;
			}
		}
	}

	// check if the tile is a wall
	boolean isWalkable(int posX, int posY, boolean wallPass) {
		// safety clause!
		if (posX < 0 || posY < 0 || posY >= backgroundLayout.length || posX >= backgroundLayout[posY].length) {
			return false;
		}
		if (wallPass == false) {
			// Bombs (8) are not checked, so the player can walk over them. With wallPass, only
			// solid walls stop the player.
			return ((backgroundLayout[posY][posX] & 2) != 2 && (backgroundLayout[posY][posX] & 4) != 4);
		} else {
			return ((backgroundLayout[posY][posX] & 2) != 2);
		}
	}

	boolean isOnScreen(int x1, int y1, int w1,int h1){
		if((x1+w1-viewX >= 0)&&(y1+h1-viewY >= 0)&&((x1-viewX) < SCR_W)&&((y1-viewY) < SCR_H)){
			return true;
		}
		return false;
	}

	boolean backgroundCleared = false;

	/**
	 * Runs a single frame, not a loop. It is first started on a fresh thread, then requeues itself
	 * with display.callSerially until paused, so each frame runs after pending paint and key
	 * events.
	 */
	public void run(){
		long lastTime = System.currentTimeMillis();
		boolean requestRepaint = false;

		requestRepaint = stepPlayer();

		// Reasserts the backlight every frame while that option is on.
		if(menu.optionValues[1]){
			DeviceControl.setLights(0,100);
		}

		switch(state){

		case 0:  // bit of prep before we give control!

			if(readyToStart){

				state = 2; // move to playing stage
				requestRepaint = true;

				if(statusBar != null){
					statusBar.setBombCount(lives);
					statusBar.start(System.currentTimeMillis());
				}

				infoScreen = false;
				readyToStart = false;
				backgroundCleared = false;

				repaintPlayer = true;
				System.gc();
			}

			break;

		case 2: // default playing state

			statusBar.tick(lastTime);

			// Only set once time has run out and no regular enemies remain.
			if(allBadGoodsDead){ // exit flashing
				exitAnimationDelay++;
				// Every fifth frame, about 250 ms at the 50 ms frame pace.
				if(exitAnimationDelay == 5){
					exitAnimationDelay = 0;
					currentExitImage = (currentExitImage + 1) % 2;
					lowerGraphics.drawImage( exitImages[currentExitImage], (exitX * TILE_WIDTH), (exitY * TILE_HEIGHT), 0);
					requestRepaint = true;
				}
			}

			// -- Draw and move ALL bombs -- //
			if(updateBombs(lastTime)){
				requestRepaint = true;
			}

			// -- Draw and Move ALL explosions -- //
			if(updateExplosions(lastTime)){
				requestRepaint = true;
			}

			// -- Draw and move Enemies -- //
			if(updateEnemies()){
				requestRepaint = true;
			}

			// Until the first bomb of the level is dropped, a bomb request on the start cell is
			// dropped.
			if(playerMoved == false){
				if((playerX==playerLastX)&&(playerY==playerLastY)){
					justPressedBomb = false;
				}
			}

			if(justPressedBomb){

				justPressedBomb = false;
				playerMoved = true;

				// -- Detonates the newest remote bomb first -- //
				boolean allowed = true;

				// A press first detonates the newest remote bomb (stateTicks 1). In that case no
				// new bomb is laid.
				for (int j1 = bombs.size()-1;j1>=0; --j1) {
					AnimatedSprite cachebomb = (AnimatedSprite)bombs.elementAt(j1);
					if ((cachebomb.stateTicks==1)) {
						explodeBombByIndex(j1,cachebomb.col,cachebomb.row);
						j1 = -1;
						allowed = false;
					}
				}

				if((backgroundLayout[playerY][playerX] & 4)==4){ // no bomb inside a breakable block
					allowed = false;
				}

				// -- We see if we can actually put a bomb! -- //
				if((backgroundLayout[playerY][playerX] & 8)!=8 && allowed){ // can we put a bomb?
					AnimatedSprite bomb = createBomb(bombImages,lastTime,this);
					if(bomb != null){
						requestRepaint = true;
						bomb.setPosition(playerPixelX,playerPixelY,playerX,playerY); // place it 'bang on bomber'

						bomb.draw(lowerGraphics);
						bombs.addElement(bomb);

						// Set once per cell, which keeps the XOR in updateBombs paired with it.
						backgroundLayout[playerY][playerX] |= 8;
					}
				}

			}

			// -- Checks to see if there's anything on top of us -- //
			handlePlayerCell();

			if(statusBar.isDirty()){
				requestRepaint = true;
			}

			if(timesup == false){
				if(!statusBar.hasTimeLeft(lastTime)){ // we ran out of time... for now!
					spawnPoliceAtExit();
				}
			}

			break;

		case 3: // lost a life - BomberMan is no more!

				if(updateEnemies()){ // move bombs etc around
					requestRepaint = true;
				}
				if(updateBombs(lastTime)){
					requestRepaint = true;
				}
				if(updateExplosions(lastTime)){
					requestRepaint = true;
				}

				if(readyToStart){
					loseLife(); // take a life
					statusBar.setBombCount(lives);
					// A short pause before the level is reset.
					try{Thread.sleep(200);}catch(Exception e){}
					state = 2;

					loadLevel(false);

					requestRepaint = true;
					infoScreen = false;
					readyToStart = false;
					timbon = 0;
					backgroundCleared = false;
					System.gc();
					justBeenPoints=0;
				}

				break;

		case 4: // The REAL Game Over!

			if(updateEnemies()){ // move bombs etc around
				requestRepaint = true;
			}
			if(updateBombs(lastTime)){
				requestRepaint = true;
			}
			if(updateExplosions(lastTime)){
				requestRepaint = true;
			}

			if(readyToStart){

				this.infoScreen = false;
				this.readyToStart = false;

				state = 6; // stage 6 == back to begin state so just spawn setup screen and wait for key event
				infoScreen = true;

				requestRepaint = true;

				justBeenPoints = 0;

			}
			break;

		case 5: // new level screen

			if(updateEnemies()){ // move bombs etc around
				requestRepaint = true;
			}
			if(updateBombs(lastTime)){
				requestRepaint = true;
			}
			if(updateExplosions(lastTime)){
				requestRepaint = true;
			}

			if(readyToStart){

				try{Thread.sleep(200);}
				catch(Exception e){}

				points += timbon;
				statusBar.setLives(points);

				justBeenPoints = 0;
				timbon = 0;

				state = 2 ;

				loadLevel(true);

				requestRepaint = true;

				infoScreen = false;
				readyToStart = false;
				backgroundCleared = false;
				System.gc();

			}

			break;

		case 6: // very last screen

			if(readyToStart){
				this.infoScreen = false;
				this.readyToStart = false;
				menu.startGame(statusBar.lives);
				paused = true;
				System.gc();
				justBeenPoints=0;
			}

			break;
		}

		if(paused == false){
			long delay = System.currentTimeMillis() - lastTime;
			if ( delay < 0 ) { delay = 0; }
			if ( delay < 50 ) {
				try {
					Thread.sleep( 50 - delay );
				} catch ( InterruptedException ignore ) {
				}
			}

			if (requestRepaint||repaintPlayer) {
				this.repaint();
				repaintPlayer = false;
			}

			display.callSerially(this);
		}
		else{
			gameThread = null;
			System.gc();
		}

	}

	void handlePlayerCell(){

		int lp = backgroundLayout[playerY][playerX];

		if(((lp & 0x10)!=0x10)&&((lp & 0x2000)!=0x2000)){

			if((lp & 1)==1){  // cancel everything else if there's a bonus to be had!

				int evalp = lp ^ 1;
				boolean playDing = false;

				// evalp is the cell with the floor bit removed, so a case only matches when
				// exactly one other bit is set. A pickup at 0x21 gives 32, but the same item still
				// under a block (0x25 gives 0x24) or under a bomb matches nothing and stays put.
				switch(evalp){
				case 32:
					playDing = true;
					backgroundLayout[playerY][playerX] ^= 0x20;
					increaseMaxBombs();
					break;
				case 64:
					playDing = true;
					backgroundLayout[playerY][playerX] ^= 0x40;
					increaseBombRange();
					break;
				case 128: // exit point

					// Only regular enemies must be gone; police don't block the exit.
					if(enemies.size() == 0){
						backgroundLayout[playerY][playerX] ^= 0x80; // remove the exit
						infoScreen = true;
						readyToStart = false;
						// The clock's minutes and seconds, divided by ten. For example, 2:35 gives
						// 155 / 10 = 15 points.
						timbon = (statusBar.minutes*60+statusBar.seconds);
						timbon = (timbon/10);
						statusBar.state = statusBar.state+1;

						int i = 0;
						for(int q=0;q<terms.length;q++){
							if(terms[q][0] > statusBar.state){
								i = q-1;
								q = terms.length;
							}
						}

						if(statusBar.state == terms[i][0]){
							addPower = introText[i];
						}
						else{
							addPower = "";
						}

						state = 5; // level finished
						// reset movement and shit
						for(int q=0;q<key.length;q++){
							key[q] = false;
						}
						justPressedBomb = false;
						walkCount=0;
						resetPowerups();
					}

					break;
				case 256:
					playDing = true;
					backgroundLayout[playerY][playerX] ^= 0x100;
					lainBombs++;
					break;
				case 512:
					playDing = true;
					backgroundLayout[playerY][playerX] ^= 0x200;
					spaceLead = true;
					break;
				case 1024:
					playDing = true;
					backgroundLayout[playerY][playerX] ^= 0x400;
					++lives;
					statusBar.setBombCount(lives);
					break;
				case 2048:
					playDing = true;
					backgroundLayout[playerY][playerX] ^= 0x800;
					statusBar.totalTime += 20*1000;
					break;
				case 4096:
					playDing = true;
					backgroundLayout[playerY][playerX] ^= 0x1000;
					ninja = true;
					break;

				default:
					// do nothing, just walk
					break;
				}

				if(playDing){

					// Redraws a block if the item was taken through one, otherwise the floor.
					if((backgroundLayout[playerY][playerX] & 4)==4){
						lowerGraphics.drawImage(breakableBlockImage, (playerX * TILE_WIDTH), (playerY * TILE_HEIGHT), 0);
					}
					else{
						drawFloorTile(playerX, playerY);
					}
				}
			}
		}
		else{
			// caught by an enemy or an explosion
			try{
				if(menu.optionValues[0]){
					DeviceControl.startVibra(50,500);
				}
			}
			catch(Exception e){}
			// The last life goes straight to game over.
			if(lives > 1){
				state = 3; // wait for enter to progress
				statusBar.setBombCount(lives);
			}
			else{
				state = 4; // Game Over!
			}
			infoScreen = true; // enable info screen!
			for(int q=0;q<key.length;q++){
				key[q] = false;
			}
			justPressedBomb = false;
			walkCount=0;
		}

	}

	// explodes the bomb lying on the given cell
	void explodeBombAt(int destX, int destY){
		boolean exploded = false;

		AnimatedSprite cachebomb = null;
		// Stops at the first bomb on the cell; bomb placement allows only one per cell.
		for (int j1 = 0; j1 < bombs.size() && exploded==false; j1++) {
			cachebomb = (AnimatedSprite)bombs.elementAt(j1);
			if ((cachebomb.col == destX) && (cachebomb.row == destY)) {
				cachebomb.reset();
				exploded = true;
			}
		}
	}

	boolean updateBombs(long lastTime){
		boolean repaint = false;

		// -- Step 1. Go through bomboes and see if they've exploded
		for (int j1 = bombs.size()-1; j1>=0; --j1) {
			AnimatedSprite cachebomb = (AnimatedSprite)bombs.elementAt(j1);
			if (cachebomb.isFinished(lastTime)) { // We have Exploding times / timing bombs etc..

				// Remove Bomb from Bomb List
				bombs.removeElementAt(j1);
				// Restarts from the newest bomb after a removal, so indices stay valid and every
				// remaining bomb is checked again in this frame.
				j1 = bombs.size();
				backgroundLayout[cachebomb.row][cachebomb.col] ^= 8; // remove the bomb

				// Add Explosion Place to our lists
				ExplosionBlast newExplosion = cachebomb.spawn(explosionImages,lastTime);
				explosions.addElement(newExplosion);

				cachebomb.release();
				cachebomb=null;

				repaint = true;

				// A blast created after pauseGame must be paused too, because resumeGame resumes
				// every explosion in the list.
				if(paused){
					long now = System.currentTimeMillis();
					newExplosion.pause(now);
				}
			}
			else{
				if(isOnScreen(cachebomb.x,cachebomb.y,TILE_WIDTH,TILE_HEIGHT)){ // only animate bombs on screen
					if(cachebomb.updateFrame(lastTime)){
						repaint = true;
					}
				}
			}
		}
		return repaint;
	}

	public void explodeBombByIndex(int j1,int destX, int destY){

		if((j1 < bombs.size())&&(j1 >= 0)){ // ignore invalid index
			AnimatedSprite newBomb = (AnimatedSprite)bombs.elementAt(j1);

			// Remove Bomb from Bomb List
			bombs.removeElementAt(j1);
			// destX and destY must be this bomb's cell, since the XOR clears the bomb bit there.
			backgroundLayout[destY][destX] ^= 8; // remove the bomb

			// Add Explosion Place to our lists
			ExplosionBlast newExplosion = newBomb.spawn(explosionImages,System.currentTimeMillis());
			explosions.addElement(newExplosion);
			newExplosion = null;
			newBomb = null;

		}
	}

	// draw and remove explosions
	boolean updateExplosions(long lastTime){
		boolean repaint = false;

		for (int exp = explosions.size()-1; exp>=0; --exp) {
			ExplosionBlast exploder = (ExplosionBlast)explosions.elementAt(exp);
			if (exploder.repaintIfDue(lastTime)) { // time to clean exploder
				explosions.removeElementAt(exp); // remove explosion from list
				exp=explosions.size();
				exploder.release();
				exploder=null;
				repaint = true;
			}
			else if(exploder.animate(lastTime)){
				repaint = true;
			}
		}
		return repaint;
	}


	// Steps movement for a walking character.  Basic tetranomic movement
	boolean stepPlayer() {

		boolean repaint = false;

		// Walking the Real Walk
		for (int k = 0; k < 4; k++) {

			if (key[k]) {
				// Key index times two gives both the base of the player's two-frame images and the
				// dx,dy pair in walkingDir.
				direction = (k << 1);

				playerAnimationDelay++;
				if (playerAnimationDelay == 5) { // 5 = a nice speed
					playerAnimationDelay = 0;
					playerFrame++;
					playerFrame %= 2;
					repaint = true;
				}

				if (isWalkable(playerX + walkingDir[direction],
						playerY + walkingDir[direction + 1], ninja )) { // is the tile we want to move to walkable or will we meet with walls?

					// -- Compute Walking Step -- //

					walkCount++;
					repaint = true;
					// walk over until walked the current animation speed
					if (walkCount == animationDelayMax) { // _only step when true_
						walkCount = 0;
						playerX+=walkingDir[direction];
						playerY+=walkingDir[direction+1];
						playerPixelX  = playerX*TILE_WIDTH;
						playerPixelY = playerY*TILE_HEIGHT;
					}
				}
				else{ // we can't walk this way so let's stop
					// A blocked direction is dropped, so the key must be pressed again.
					key[k] = false;
				}

				if (repaint==true){
					checkCurrentScrXY();
				}
				return repaint;
			}
		}
		return repaint;
	}

	void setMoveKey(int gKey, boolean goDown) {

		if(infoScreen){return;}

		moveKeyUsed = true;

		if (gKey == Canvas.LEFT) { key[2] = goDown;}
		else if (gKey == Canvas.RIGHT) { key[3] = goDown;}
		else if (gKey == Canvas.UP) { key[0] = goDown;}
		else if (gKey== Canvas.DOWN) { key[1] = goDown;}

		// Resetting here makes the next held step wait a full five frames.
		walkCount=0;

		if (goDown) { // animate using a simple switch
			playerAnimationDelay=0;
			playerFrame++;
			playerFrame %= 2;

			for (int k = 0; k < 4; k++) {
				if (key[k]) {  // which Point of the Compass is it
					direction = (k << 1);
					// A press steps one tile at once; holding then continues through stepPlayer.
					if (isWalkable(this.playerX+walkingDir[direction],this.playerY+walkingDir[direction + 1], ninja )) {
						// try and walk first.
						this.playerX += walkingDir[direction];
						this.playerY += walkingDir[direction + 1];
						this.playerPixelX = (this.playerX*TILE_WIDTH); // place on TILE_WIDTH
						this.playerPixelY = (this.playerY*TILE_HEIGHT);
						repaintPlayer = true;
						checkCurrentScrXY();
					}
					else{
						key[k] = false;
					}
					return;
				}
			}
		}

	}

	// centres the view on the player, clamped to the level (or centres a small level)
	void checkCurrentScrXY() {
		int viewHeight = SCR_H - statusBarHeight;
		// The +5 is half a tile, so the middle of the player's tile is centred. Column 3 on a
		// 128-pixel screen gives 30 - 64 + 5 = -29, clamped to 0.
		int scrollX = playerPixelX - (SCR_W >> 1) + 5;
		int scrollY = playerPixelY - (viewHeight >> 1) + 5;

		if (levelImageWidth > SCR_W) {
			int maxX = levelImageWidth - SCR_W;
			if (scrollX < 0) {
				scrollX = 0;
			}
			if (scrollX > 0 && scrollX > maxX) {
				scrollX = maxX;
			}
		} else {
			// Shift binds looser than minus, so this is -((SCR_W - levelImageWidth) >> 1). On a
			// 128-pixel screen an 11-column level (110 px) gives -9, centring it.
			scrollX = -(SCR_W - levelImageWidth >> 1);
		}

		if (levelImageHeight > viewHeight) {
			int maxY = levelImageHeight - viewHeight;
			if (scrollY < 0) {
				scrollY = 0;
			}
			if (scrollY > 0 && scrollY > maxY) {
				scrollY = maxY;
			}
		} else {
			scrollY = -(viewHeight - levelImageHeight >> 1);
		}

		viewX = scrollX;
		viewY = scrollY;
	}

	protected void keyPressed(int keyCode) {
		switch (keyCode) {
		// Opens the menu, except on the game over screen.
		case -7:
		case Canvas.KEY_NUM0:
			if (state != 4) {
				pauseGame();
				menu.showPauseMenu();
			}
			return;
		case -6:
		case Canvas.KEY_NUM5:
			if (infoScreen) {
				readyToStart = true;
				break;
			}
			// Bombs are accepted only after a move key has been used in this level.
			if (moveKeyUsed) {
				justPressedBomb = true;
			}
			break;
		case Canvas.KEY_NUM2:
			setMoveKey(Canvas.UP, true);
			break;
		case Canvas.KEY_NUM4:
			setMoveKey(Canvas.LEFT, true);
			break;
		case Canvas.KEY_NUM6:
			setMoveKey(Canvas.RIGHT, true);
			break;
		case Canvas.KEY_NUM8:
			setMoveKey(Canvas.DOWN, true);
			break;
		default:
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				setMoveKey(Canvas.UP, true);
				break;
			case Canvas.LEFT:
				setMoveKey(Canvas.LEFT, true);
				break;
			case Canvas.RIGHT:
				setMoveKey(Canvas.RIGHT, true);
				break;
			case Canvas.DOWN:
				setMoveKey(Canvas.DOWN, true);
				break;
			case Canvas.FIRE:
				if (infoScreen) {
					readyToStart = true;
					break;
				}
				if (moveKeyUsed) {
					justPressedBomb = true;
				}
				break;
			default:
				break;
			}
			break;
		}
	}

	protected void keyReleased(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM2:
			setMoveKey(Canvas.UP, false);
			break;
		case Canvas.KEY_NUM4:
			setMoveKey(Canvas.LEFT, false);
			break;
		case Canvas.KEY_NUM6:
			setMoveKey(Canvas.RIGHT, false);
			break;
		case Canvas.KEY_NUM8:
			setMoveKey(Canvas.DOWN, false);
			break;
		default:
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				setMoveKey(Canvas.UP, false);
				break;
			case Canvas.LEFT:
				setMoveKey(Canvas.LEFT, false);
				break;
			case Canvas.RIGHT:
				setMoveKey(Canvas.RIGHT, false);
				break;
			case Canvas.DOWN:
				setMoveKey(Canvas.DOWN, false);
				break;
			default:
				break;
			}
			break;
		}
	}

	void spawnPoliceAtExit(){

		// Set first so the police are spawned only once per attempt.
		timesup = true;

		if((backgroundLayout[exitY][exitX] & 4) == 4){ // clear a breakable block off the exit
			backgroundLayout[exitY][exitX] ^= 4;
		}

		if(enemies.size() == 0){
			allBadGoodsDead = true;
		}

		// Lets updateEnemies open the exit later, once the last regular enemy is gone.
		enemiesLeld = true;

		// Spawn 4 police at the exit
		for (int k = 0; k < 4; k++) {

			// Add a new Enemy to the Level
			Roamer badboy = new Roamer(policeImages,this,rand);
			badboy.setPosition(exitX,exitY);
			badboy.reset();
			// Each officer's stepDelay is from 3 to 5.
			badboy.stepDelay = (3 + Math.abs(rand.nextInt() % 3));
			badboy.chasing = true;
			backgroundLayout[exitY][exitX] |= 0x2000; // add enemy
			badBoys.addElement(badboy);
		}

	}

	public void increaseMaxBombs(){
		// Caps the bomb count at 3.
		if(maxBombs < 3){
			++maxBombs;
		}
	}

	// frees a bomb slot once a counted bomb is gone
	public void releaseBombSlot(AnimatedSprite bomb){
		// Mines never took a slot. The clamp keeps the count from going negative.
		if(bomb.stateTicks == 2){return;}
		bombsLived--;
		if(bombsLived < 0){
			bombsLived = 0;
		}
	}

	public void increaseBombRange(){
		// Caps the blast range at 4.
		if(bombRange < 4){
			++bombRange;
		}
	}

	public byte loseLife(){
		--lives; // take one life
		resetPowerups(); // reset everything
		return lives;
	}

	public void resetPowerups(){
		maxBombs = 1; // start with just one
		bombRange = 1; // start with the smallest bomb possible
		lainBombs = 0; // zip up the bomb supply
		spaceLead = false; // turn hit space for mines off
		ninja = false; // turn ninja mode (walls are good!) off
	}

	// returns a new bomb, or null if we have reached the max limit of bombs available
	public AnimatedSprite createBomb(Image[] bombImages,long spawnTime,BombBlasticCanvas canvas) {
		if(bombsLived>=maxBombs){return null;}

		AnimatedSprite returnMe = new AnimatedSprite(bombImages,spawnTime,2*1000L,bombRange,this);

		// Mines (stateTicks 2) come before remote bombs. Otherwise the bomb keeps its default
		// timed state with a 2 s fuse.
		if(lainBombs>0){
			returnMe.stateTicks = 2;
			--lainBombs;
		}
		else if(spaceLead){
			returnMe.stateTicks = 1;
		}
		// Mines never count against maxBombs, and releaseBombSlot skips them for the same reason.
		if(returnMe.stateTicks != 2){++bombsLived;}

		return returnMe;
	}


	//MIDlet Style!!

	protected void hideNotify() {
		// Only a game in progress is paused when the canvas is hidden.
		if(state!=2){return;}
		pauseGame();
		hiddenWhilePlaying = true;
	}

	protected void showNotify() {
		if(hiddenWhilePlaying&&(resumeGame)==false){
			hiddenWhilePlaying = false;
			resumeGame();
			repaintPlayer= true;
		}
	}

	private boolean paused = false;

	public void resumeGame() {
		if(paused==false){return;}
		display.setCurrent(this);

		long now = System.currentTimeMillis();

		state = savedState; // revert back to this state
		if((state == 2)||(state == 3)||(state == 4)){
			for(int i=0;i<bombs.size();i++){
				((AnimatedSprite)bombs.elementAt(i)).resume(now);
			}
			for(int i=0;i<explosions.size();i++){
				((ExplosionBlast)explosions.elementAt(i)).resume(now);
			}

			// Moves the countdown start forward by the time spent paused, so paused time isn't
			// counted.
			statusBar.startTime = (statusBar.startTime+(now-statusBar.lastCheck));

		}

		repaintPlayer= true;

		paused = false;
		gameThread = new Thread(this);
		gameThread.start();
	}

	long pauseTime = 0;
	public void pauseGame() {
		if(paused){return;}
		paused = true; // don't do any more
		long now = System.currentTimeMillis();
		pauseTime = now;

		for(int i=0;i<bombs.size();i++){
			((AnimatedSprite)bombs.elementAt(i)).pause(now);
		}
		for(int i=0;i<explosions.size();i++){
			((ExplosionBlast)explosions.elementAt(i)).pause(now);
		}

		statusBar.lastCheck = now;

		// reset movement and shit
		for(int q=0;q<key.length;q++){
			key[q] = false;
		}
		justPressedBomb = false;
		walkCount=0;
		playerPixelX  = playerX*TILE_WIDTH;
		playerPixelY = playerY*TILE_HEIGHT;

		// Saved last, after timers and keys are frozen; resumeGame restores it.
		savedState = state;
	}

	public void spawnEnemies(int number,int posX,int posY){

		for (int k = 0; k < number; k++) {
			// Add a new Enemy to the Level
			Roamer badboy = new Roamer(enemyImages,this,rand);
			badboy.setPosition(posX,posY);
			badboy.reset();
			backgroundLayout[posY][posX] |= 0x2000; // add enemy
			enemies.addElement(badboy);
		}

	}

	boolean hiddenWhilePlaying = false;
	boolean resumeGame = false;

	private int savedState;

	// add points for things
	void addScore(int pointValue){
		// justBeenPoints lets retryLevel take back what this attempt earned.
		this.points += pointValue;
		this.justBeenPoints += pointValue;
		// The status bar's setLives is given the points, and setBombCount the lives.
		statusBar.setLives(points);
	}

	public void spawnEnemyPair(int posX,int posY){

		// The new pair are regular enemies, so the exit closes until they are killed.
		this.allBadGoodsDead = false;

		for (int k = 0; k < 2; k++) {
			// Add a new Enemy to the Level
			Roamer badboy = new Roamer(enemyImages,this,rand);
			badboy.setPosition(posX,posY);
			badboy.reset();
			backgroundLayout[posY][posX] |= 0x2000; // add enemy
			enemies.addElement(badboy);
		}

	}

	boolean repaintPlayer = false;

	boolean updateEnemies(){
		boolean repaint = false;

		// -- all regular enemies gone after the time ran out: open the exit
		if(enemies.isEmpty() && enemiesLeld){
			// Only after time has run out does an empty enemy list open the exit.
			allBadGoodsDead = true;
		}

		if(updateEnemyList(enemies)){
			repaint = true;
		}

		if(updateEnemyList(badBoys)){
			repaint = true;
		}
		return repaint;
	} // end function


	boolean updateEnemyList(Vector listOfThem){
		if(listOfThem.isEmpty()){return false;}

		boolean repaint = false;
		boolean fireEvent=false;
		for (int j1 = 0; j1 < listOfThem.size();j1++) { // cop set
			Roamer enemy = (Roamer)listOfThem.elementAt(j1);
			if(enemy.update()){
				if(enemy.paint(lowerGraphics)){repaint=true;}
			}
			if(enemy.erased){fireEvent=true;}
		}

		//Now remove the kills
		if(fireEvent){
			// either crashed into a bomb
			// got killed by a monster
			// or caught by cops
			for (int j1 = 0; j1 < listOfThem.size();) { // cop set
				// Erased enemies are removed in a second pass so the update pass never sees
				// shifting indices. A regular enemy scores 3 and a police officer 9.
				Roamer enemy = (Roamer)listOfThem.elementAt(j1);
				if(enemy.erased){
					if(listOfThem==enemies){
						addScore(3);
					}
					if(listOfThem==badBoys){
						addScore(9);
					}
					listOfThem.removeElementAt(j1);
					enemy.release();
					enemy=null;
				}
				else{
					j1++;
				}
			}
		}
		return repaint;
	}

}
