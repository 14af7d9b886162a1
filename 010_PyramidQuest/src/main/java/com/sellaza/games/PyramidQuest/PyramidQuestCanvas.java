/*
 * Runs one box-pushing puzzle level at a time. loadLevelData reads a level's flag bytes from
 * /out.dat. loadLevel draws the fixed walls, floor and targets once into levelImage and builds
 * cellGrid and the boxPositions list. paint draws that image offset by the camera, with the player
 * and boxes on top. Key presses go through movePlayer and stepPlayer, which change positions and
 * counters before updateCamera and repaint. The state field selects both input handling and
 * drawing: TITLE is the playing state, GAME asks run to load a level, and COMPLETE, MAP and FINALE
 * are between-level screens.
 */
package com.sellaza.games.PyramidQuest;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PyramidQuestCanvas extends FullCanvas implements Runnable {
  Thread thread;

  Image levelImage;

  Image[] playerIdleImages = new Image[4];
  Image[] playerPushImages = new Image[4];
  Image[] playerWalkImages = new Image[4];

  Image wallImage, boxImage, targetImage, backgroundImage, onTargetImage, mapImage;
  Image finalImage, statusBarImage, fontImage, floorImage;

  boolean running = false;

  int playerX;
  int playerY;
  int playerCol;
  int playerRow;
  int scrollX;        // map scrolling offset
  int scrollY;
  int pushCount, moveCount;

  /**
   * Snapshot of the player cell, box positions and counters taken just before the latest push.
   * undoMove restores it once, so only one push can be taken back.
   */
  int savedCol, savedRow;
  int[] savedBoxPositions;
  int savedMoves, savedPushes;
  boolean boxPushed=false, canUndo=false;
  int tileWidth=10, tileHeight=10;

  /**
   * Top-left of the visible window in levelImage pixels, set by updateCamera; scrollX/scrollY are
   * added on top of it when the view is panned.
   */
  int cameraX, cameraY;
  int screenWidth, screenHeight;
  int mapWidthPx, mapHeightPx;

  boolean mapReady=false;
  boolean checkSolved=false;
  boolean levelComplete=false;
  long completeTime;
  boolean moveLocked=false;
  boolean levelStarted=false;

  int level=0, bestLevel;

  /**
   * Fixed terrain per [row][col]: WALL, BLANK, TARGET or 0. Boxes and the player are not stored
   * here, so a box's cell keeps the floor or target value under it.
   */
  int cellGrid[][];

  final static int TITLE=0;
  final static int GAME=1;
  final static int FINALE=2;
  final static int MAP=3;
  final static int COMPLETE=4;

  final static int TOPLEFT=0;

  // cell flags, used both in the level data and in the cell grid
  final static int BLANK=1;
  final static int WALL=2;
  final static int BOX=4;
  final static int TARGET=8;
  final static int PLAYER_START=16;

  /**
   * Box coordinates as col,row pairs, so box i is at [2i] and [2i+1]. prevBoxPositions is a
   * per-step copy used to fill the undo snapshot.
   */
  int[] boxPositions, prevBoxPositions;
  int state=TITLE;

  int walkFrame=0;
  /**
   * One (dx,dy) pair per facing value: 0 up, 1 down, 2 left, 3 right, matching what movePlayer
   * assigns.
   */
  int[] dirDeltas={ 0,-1, 0,1, -1,0, 1,0 };
  int facing=0;
  /**
   * x,y pixel offsets of the marker on mapImage. markIndex picks a pair and is set to level/10, so
   * five pairs cover indexes 0 to 4.
   */
  int[] levelMarkOffsets= { 18,25, 31,38, 73,30, 59,21, 35,12 };
  int markIndex;

  Display display;
  GameCanvas game;

  int offsetX, offsetY;

  public PyramidQuestCanvas(GameCanvas game) {
	this.game = game;
	display = this.game.display;
	screenWidth = getWidth();
	screenHeight = getHeight();
  }

  /**
   * Level 0 opens on the map screen. A key press there sets GAME, and run then reloads the level
   * and switches to play.
   */
  void startLevel(int level1) {
	level=level1;
	loadLevel(false);
	if (level==0) {
	  markIndex=0;
	  state=MAP;
	} else {
	  state=TITLE;
	}

	display.setCurrent(this);
	startThread();
  }

  boolean threadRunning=false;
  /**
   * run reads this flag after each tick; once it is false, run stops requeuing itself and clears
   * thread so startThread can create a new one.
   */
  void stopThread() {
	threadRunning=false;
  }

  boolean moving=false;
  boolean pushing=false;

  void loadImages() throws IOException {
	playerIdleImages[0]=Image.createImage("/images/player_up_01.png");
	playerIdleImages[1]=Image.createImage("/images/player_up_02.png");
	playerIdleImages[2]=Image.createImage("/images/player_down_01.png");
	playerIdleImages[3]=Image.createImage("/images/player_down_02.png");

	playerPushImages[0]=Image.createImage("/images/player_push_left_01.png");
	playerPushImages[1]=Image.createImage("/images/player_push_left_02.png");
	playerPushImages[2]=Image.createImage("/images/player_push_right_01.png");
	playerPushImages[3]=Image.createImage("/images/player_push_right_02.png");

	playerWalkImages[0]=Image.createImage("/images/player_walk_left_01.png");
	playerWalkImages[1]=Image.createImage("/images/player_walk_left_02.png");
	playerWalkImages[2]=Image.createImage("/images/player_walk_right_01.png");
	playerWalkImages[3]=Image.createImage("/images/player_walk_right_02.png");

	wallImage = Image.createImage("/images/wall.png");
	boxImage = Image.createImage("/images/block.png");
	targetImage = Image.createImage("/images/target.png");
	onTargetImage = Image.createImage("/images/on_target.png");
	backgroundImage = Image.createImage("/images/background.png");
	statusBarImage = Image.createImage("/images/status.png");
	fontImage = Image.createImage("/images/fonts.png");
	floorImage = Image.createImage("/images/bg_tile.png");
	mapImage = Image.createImage("/images/map.png");
	finalImage = Image.createImage("/images/final.jpg");
  }

  /**
   * With retry false, the level bytes are re-read and cellGrid and the box arrays are reallocated.
   * With retry true, those are reused and only the picture and positions are rebuilt.
   * statusBarImage must already be loaded, since its height sets the visible map area.
   */
  void loadLevel(boolean retry) {
	System.gc();
	mapReady=false;
	pushing=false;

	checkSolved=false;
	canUndo=false;
	pushCount=0;
	moveCount=0;
	moveLocked=false;

	moveLocked=false;

	levelComplete=false;
	levelImage=null;
	System.gc();

	// A level that cannot be read ends the application.
	if (!retry && !loadLevelData(level)) {
		PyramidQuestMain.quitApp();
		return;
	}

	int visibleMapHeight = screenHeight - statusBarImage.getHeight();
	offsetX=0;
	offsetY=0;

	// Maps narrower than the screen are centred. For example, a 128 px screen and 8 columns of 10
	// px give offsetX = (128-80)/2 = 24, and mapWidthPx becomes the full screen width.
	if (levelWidth*tileWidth < screenWidth) {
		mapWidthPx = screenWidth;
		offsetX = (screenWidth - (levelWidth*tileWidth)) / 2;
	} else {
		mapWidthPx = levelWidth*tileWidth;
	}

	if (levelHeight*tileHeight < visibleMapHeight) {
		mapHeightPx = visibleMapHeight;
		offsetY = (visibleMapHeight - (levelHeight*tileHeight)) / 2;
	} else {
		mapHeightPx = levelHeight*tileHeight;
	}

	levelImage = DirectUtils.createImage(mapWidthPx, mapHeightPx, 0xffffff);

	int count=0;

	if (!retry) cellGrid=null;
	if (!retry) cellGrid=new int[levelHeight][levelWidth];

	// Boxes are counted first so the position arrays can be sized at two ints per box.
	int boxCount=0;
	for (int row=0; row<levelHeight; row++) {
	  for (int col=0; col<levelWidth; col++) {
		if ((levelData[col+row*levelWidth] & BOX)==BOX) boxCount++;
	  }
	}

	if (!retry) boxPositions = new int[boxCount*2];
	if (!retry) prevBoxPositions = new int[boxCount*2];
	if (!retry) savedBoxPositions = new int[boxCount*2];

	Graphics g = levelImage.getGraphics();
	g.setClip(0,0,levelImage.getWidth(),levelImage.getHeight());

	// draw background pattern (fill all of image)
	for (int col=0;col<levelImage.getWidth()/tileWidth+1;col++) {
		for (int row=0;row<levelImage.getHeight()/tileHeight+1;row++) {
			g.drawImage(backgroundImage, col*tileWidth,row*tileHeight,TOPLEFT);
		}
	}

	// adjust clipping for map size
	g.clipRect(0,0,mapWidthPx, mapHeightPx);

	int boxIndex=0;
	// Flags are tested in the order WALL, BLANK, BOX, TARGET, so the first match decides the cell.
	// A cell with none of them is drawn as floor but gets no grid value, and stepPlayer treats
	// such a cell as impassable.
	for (int row=0; row<levelHeight; row++) {
	  for (int col=0; col<levelWidth; col++) {
		count++;
		if ((levelData[count-1] & WALL)==WALL) {
		  g.drawImage(wallImage, col*tileWidth+offsetX, row*tileHeight+offsetY, TOPLEFT);
		  cellGrid[row][col]=WALL;
		} else if ((levelData[count-1] & BLANK)==BLANK) {
		  g.drawImage(floorImage, col*tileWidth+offsetX, row*tileHeight+offsetY, TOPLEFT);
		  cellGrid[row][col]=BLANK;
		} else if ((levelData[count-1] & BOX)==BOX) {
		  if ((levelData[count-1] & TARGET)==TARGET) {
			g.drawImage(floorImage, col*tileWidth+offsetX, row*tileHeight+offsetY, TOPLEFT);
			g.drawImage(targetImage, col*tileWidth+offsetX, row*tileHeight+offsetY, TOPLEFT);
			cellGrid[row][col]=TARGET;
			// A box cell records the box in boxPositions but only the floor or target under it in
			// the grid, because drawMap draws boxes on every frame.
			boxPositions[boxIndex*2]=col;
			boxPositions[boxIndex*2+1]=row;
			boxIndex++;
		  } else {
			g.drawImage(floorImage, col*tileWidth+offsetX, row*tileHeight+offsetY, TOPLEFT);
			cellGrid[row][col]=BLANK;
			boxPositions[boxIndex*2]=col;
			boxPositions[boxIndex*2+1]=row;
			boxIndex++;
		  }
		} else if ((levelData[count-1] & TARGET)==TARGET) {
			g.drawImage(floorImage, col*tileWidth+offsetX, row*tileHeight+offsetY, TOPLEFT);
			g.drawImage(targetImage, col*tileWidth+offsetX, row*tileHeight+offsetY, TOPLEFT);
			cellGrid[row][col]=TARGET;
		} else {
			g.drawImage(floorImage, col*tileWidth+offsetX, row*tileHeight+offsetY, TOPLEFT);
		}

		// The player start may share a cell with a target. playerX/playerY are in pixels without
		// the centring offset, which is added at draw time.
		if ((levelData[count-1] & PLAYER_START)==PLAYER_START) {
			playerCol=col;
			playerRow=row;
			playerX=col*tileWidth;
			playerY=row*tileHeight;

			if ((levelData[count-1] & TARGET)==TARGET) {
				cellGrid[row][col]=TARGET;
			} else {
				cellGrid[row][col]=BLANK;
			}
		}
	  }

	}

	mapReady=true;
	// checkSolved lets drawMap draw the boxes and test for completion.
	checkSolved=true;

	updateCamera();
	levelStarted=true;

	System.gc();
  }

  /**
   * Centres the view on the player tile and clamps it to the map. Example: a 128 px view, a 200 px
   * map, playerX 150 and offsetX 0 give 150-64+5 = 91, which is clamped to 200-128 = 72.
   */
  void updateCamera() {
	scrollX=0;
	scrollY=0;
	int visibleMapWidth = screenWidth;
	int visibleMapHeight = screenHeight - statusBarImage.getHeight();

	int cameraTargetX = (playerX + offsetX) - (visibleMapWidth>>1) + (tileWidth/2);
	int cameraTargetY = (playerY+offsetY) - (visibleMapHeight>>1) + (tileHeight/2);

	if (mapWidthPx>visibleMapWidth) {
	  int mapXMax = mapWidthPx-visibleMapWidth;
	  if (cameraTargetX<0) cameraTargetX=0;
	  if (cameraTargetX>0 && cameraTargetX>mapXMax) cameraTargetX=mapXMax;
	} else {
	  cameraTargetX=-(visibleMapWidth-mapWidthPx>>1);
	}

	if (mapHeightPx>visibleMapHeight) {
	  int mapYMax = mapHeightPx-visibleMapHeight;
	  if (cameraTargetY<0) cameraTargetY=0;
	  if (cameraTargetY>0 && cameraTargetY>mapYMax) cameraTargetY=mapYMax;
	} else {
	  cameraTargetY=-(visibleMapHeight-mapHeightPx>>1);
	}

	cameraX=cameraTargetX;
	cameraY=cameraTargetY;
  }

  /**
   * Performs one tick. The thread made by startThread runs it first; after that each tick requeues
   * itself on the display's event thread through callSerially, so ticks follow every frameDelay
   * ms.
   */
  public synchronized void run() {
	switch (state) {
	  case TITLE:
		// drawMap refreshes completeTime on every repaint while levelComplete holds, so the
		// results screen appears 1500 ms after the last drawn frame of the solved level.
		if (levelComplete && System.currentTimeMillis()-completeTime>1500) {
		  state=COMPLETE;
		  repaint();
		}
		break;

	  // GAME is a one-tick request: it loads the current level and immediately hands over to
	  // TITLE, the playing state.
	  case GAME:
		levelComplete=false;
		loadLevel(false);
		state=TITLE;
		repaint();
		break;

	  default:;
	}

	try {
	  Thread.sleep(frameDelay);
	} catch (InterruptedException ie) {}

	// Full backlight is re-applied every tick while game.options[2] is set.
	if (game.options[2]) {
		DeviceControl.setLights(0,100);
	}

	if (threadRunning) {
		display.callSerially(this);
	} else {
		thread=null;
	}
  }

  final int frameDelay = 50;
  public void startThread() {
	if (thread == null) {
	  thread = new Thread(this);
	  threadRunning=true;
	  thread.start();
	}
  }

  public void paint(Graphics g) {
	switch (state) {
	  case TITLE:
		if (mapReady) {

		  // The top 10 pixels are kept for the status bar. The pan offset shifts only the map
		  // drawing and is undone before the HUD is drawn.
		  g.clipRect(0,10,screenWidth,screenHeight-10);
		  g.translate(-scrollX,-scrollY);
		  drawMap(g);

		  g.translate(scrollX, scrollY);
		  g.setClip(0,0, screenWidth, screenHeight);
		  drawHud(g);

		}
		break;

	  case FINALE:
		g.drawImage(finalImage, (screenWidth-finalImage.getWidth())/2, (screenHeight-finalImage.getHeight())/2, TOPLEFT);
		break;

	  case MAP:
		int offset1x = (screenWidth - mapImage.getWidth())/2;
		int offset1y = (screenHeight - mapImage.getHeight())/2;
		g.drawImage(mapImage, offset1x, offset1y, TOPLEFT);
		// playerIdleImages[3], a down-facing frame, serves as the position marker.
		g.drawImage(playerIdleImages[3], offset1x+levelMarkOffsets[markIndex*2], offset1y+levelMarkOffsets[markIndex*2+1], TOPLEFT);
		break;

	  case COMPLETE:
		g.drawImage(game.menuImage, (screenWidth-game.menuImage.getWidth())>>1,
			(screenHeight-game.menuImage.getHeight())>>1, TOPLEFT);
		// Three 8 px text lines are centred vertically, starting here.
		int fntOffsetY = 8+(screenHeight - 24)/2;

		game.drawText(g, "MISSION "+(level+1), fntOffsetY, 0, 0, false);
		game.drawText(g, "MOVE #"+moveCount, fntOffsetY+8, 0, 0, false);
		game.drawText(g, "PUSH #"+pushCount, fntOffsetY+16, 0, 0, false);
		break;

	  default:;
	}
  }

  /**
   * Draws levelImage shifted by the camera and placed below the status bar, then the player, then
   * every box. A box on a TARGET cell uses onTargetImage; when no box is off a target,
   * levelComplete is set.
   */
  void drawMap(Graphics g) {
	if (levelImage!=null) {
	  g.translate(-cameraX,-cameraY + statusBarImage.getHeight());
	  g.drawImage(levelImage,0,0,TOPLEFT);

	  switch (facing) {
		case 0:
		case 1:
		  // The image index is facing*2+walkFrame, so up uses 0-1 and down uses 2-3. Left and
		  // right subtract 2 from facing to index the push or walk arrays.
		  g.drawImage(playerIdleImages[facing*2+walkFrame],playerX+offsetX,playerY+offsetY,TOPLEFT);
		  break;
		case 2:
		case 3:
		  if (pushing) g.drawImage(playerPushImages[(facing-2)*2+walkFrame],playerX+offsetX,playerY+offsetY,TOPLEFT);
		  else g.drawImage(playerWalkImages[(facing-2)*2+walkFrame],playerX+offsetX,playerY+offsetY,TOPLEFT);
		  break;
	  }

	  // stepPlayer clears this flag while it moves boxes and sets it again afterwards.
	  if (checkSolved) {
		int count3=0;
		int col, row;
		boolean solved=true;
		for (count3=0; count3<boxPositions.length/2; count3++) {
		  col=boxPositions[count3*2];
		  row=boxPositions[count3*2+1];

		  if ((cellGrid[row][col] & TARGET)==TARGET) {
			g.drawImage(onTargetImage,col*tileWidth+offsetX, row*tileHeight+offsetY,TOPLEFT);
		  } else {
			g.drawImage(boxImage, col*tileWidth+offsetX, row*tileHeight+offsetY, TOPLEFT);
			solved=false;
		  }
		}
		if (solved) {
		  levelComplete=true;
		}
	  }

	  g.translate(cameraX,cameraY-10);

	  // While the level counts as complete, vibration (if options[0] is on) is started on every
	  // paint.
	  if (levelComplete) {
		completeTime=System.currentTimeMillis();

		try {
			if (game.options[0]) DeviceControl.startVibra(50, 500);
		} catch (Exception e) {}
	  }
	}
  }

  /**
   * Level, moves and pushes are drawn right-aligned at fixed x offsets in the status bar. Counts
   * above 999 show as 999 to fit three digits.
   */
  void drawHud(Graphics g) {
	  int drawX = (screenWidth - statusBarImage.getWidth()) >>1;
	  g.drawImage(statusBarImage, drawX, 0,TOPLEFT);
	  drawNumber(level+1, drawX+24, 1, g);
	  drawNumber(moveCount>999 ? 999:moveCount, drawX+57+3, 1, g);
	  drawNumber(pushCount>999 ? 999:pushCount, drawX+57+5+34, 1, g);
  }

  /**
   *  Draws a number with its last digit ending at x, using the digit font strip
   *
   *@param  n  number to be drawn
   *@param  x  right edge of the number
   *@param  y  y position to draw
   */
  protected void drawNumber(int n, int x, int y, Graphics g) {
	int digit;

	int origClipX = g.getClipX();
	int origClipY = g.getClipY();
	int origClipWidth = g.getClipWidth();
	int origClipHeight = g.getClipHeight();

	// Digits are drawn right to left through a 5x8 clip window; shifting the strip left by 5*digit
	// brings that glyph under the window. For n=42 and x=30, the 2 is clipped to x 25-30 with the
	// strip at 15, then the 4 is clipped to 20-25 with the strip at 0. The do-while draws a single
	// 0 for n=0.
	int pos=5;
	do {
	  digit = n % 10;
	  g.clipRect(x-pos,y,5,8);
	  g.drawImage(fontImage, x-pos-(5*digit), y,TOPLEFT);
	  // The saved clip is restored after each digit because clipRect can only narrow the current
	  // clip.
	  g.setClip(origClipX, origClipY, origClipWidth, origClipHeight);
	  pos+=5;
	  n /= 10;
	} while (n > 0);
  }


  public void keyPressed(int key) {
	int gameAction;
	switch (state) {
	  case TITLE:
		// Input is ignored until the map is ready and once the level is solved, so moves cannot
		// interrupt the completion delay.
		if (mapReady && !levelComplete) {
		  gameAction=getGameAction(key);
		  switch (gameAction) {
			case UP:
			case DOWN:
			case LEFT:
			case RIGHT:
			  movePlayer(gameAction);
			  break;
			case FIRE:
			  undoMove();
			  break;
			default:
			  switch (key) {
				case KEY_NUM8:
				  movePlayer(DOWN);
				  break;
				case KEY_NUM2:
				  movePlayer(UP);
				  break;
				case KEY_NUM4:
				  movePlayer(LEFT);
				  break;
				case KEY_NUM6:
				  movePlayer(RIGHT);
				  break;
				case KEY_NUM5:
				// FullCanvas gives -6 and -7 to the left and right soft keys.
				case -6:
				  undoMove();
				  break;

				  case -7:
				  case KEY_NUM0:
				  game.showPauseMenu();
				  break;

				// Keys 1, 3, 7 and 9 pan the view by one tile without moving the player.
				case KEY_NUM1:
				  scrollMap(0,-1);
				  break;
				case KEY_NUM3:
				  scrollMap(-1,0);
				  break;
				case KEY_NUM7:
				  scrollMap(0,1);
				  break;
				case KEY_NUM9:
				  scrollMap(1,0);
				  break;
			  }
		  }
		}

		break;

	  case FINALE:
		game.returnToMainMenu();
		break;

	  case MAP:
		// The next run tick sees GAME and loads the level.
		state=GAME;
		return;

	  case COMPLETE:
		gameAction=getGameAction(key);
		boolean keyPressed=false;
		switch (gameAction) {
		  case FIRE:
			keyPressed=true;
			break;
		  default:
			switch (key) {
			  case KEY_NUM5:
			  case -6:
				keyPressed=true;
				break;
			}
		  }

		  if (keyPressed) {
			// Level 50 ends the game with the finale and wraps level back to 0. Every tenth level
			// shows the map with the marker at level/10; other levels load directly.
			level++;
			pushCount=0;
			if (level==50) {
			  level--;
			  state=FINALE;
			  level=0;
			  repaint();
			} else if (level%10==0 && level!=0) {
			  markIndex=level/10;
			  state=MAP;
			  repaint();
			} else {
			  state=GAME;
			}

			// bestLevel only grows, and each new value is copied into game.maxLevel and
			// game.level.
			if (level>bestLevel) {
			  bestLevel=level;
			  game.maxLevel=bestLevel;
			  game.level=bestLevel;
			}
		  }
		  break;

	  default:;
	}
  }

  /**
   * Adds one tile in the given direction and clamps so that cameraX+scrollX stays between 0 and
   * mapWidthPx-screenWidth. An axis whose map fits on the screen does not scroll.
   */
  void scrollMap(int x, int y) {
	if (mapWidthPx>screenWidth) {
	  scrollX+=x*tileWidth;
	  if (-scrollX>cameraX) scrollX=-cameraX;
	  if (scrollX>(mapWidthPx-screenWidth)-cameraX) scrollX=(mapWidthPx-screenWidth)-cameraX;
	}

	if (mapHeightPx>(screenHeight-10)) {
	  scrollY+=(y)*tileHeight;
	  if (-scrollY>cameraY) scrollY=-cameraY;
	  if (scrollY>(mapHeightPx-(screenHeight-10))-cameraY) scrollY=(mapHeightPx-(screenHeight-10))-cameraY;
	}

	repaint();
  }

  public void movePlayer(int action) {
	// While the view is panned, the first direction key only snaps it back to the camera and does
	// not move the player.
	if (scrollX!=0 || scrollY!=0) {
		scrollX=0;
		scrollY=0;
		repaint();
	} else {
		switch (action) {
			case UP:
				facing=0;
				break;
			case DOWN:
				facing=1;
				break;
			case LEFT:
				facing=2;
				break;
			case RIGHT:
				facing=3;
				break;
			default:
				return;
		}

		stepPlayer();
		// walkFrame alternates between 0 and 1 on every attempted step, even a blocked one.
		walkFrame=(walkFrame+1)%2;
		updateCamera();
		repaint();
	}
  }

  /**
   * With no saved push, this only recentres a panned view. Otherwise the snapshot is restored and
   * canUndo is cleared, so a second press only recentres.
   */
  void undoMove() {
	  if (!canUndo) {
		  scrollX=0;
		  scrollY=0;
		  repaint();
	  } else {
		  playerCol=savedCol;
		  playerRow=savedRow;
		  playerX = playerCol * tileWidth;
		  playerY = playerRow * tileHeight;
		  for (int i=0; i<boxPositions.length; i++) boxPositions[i] = savedBoxPositions[i];

		  moveCount = savedMoves;
		  pushCount = savedPushes;

		  canUndo=false;
		  updateCamera();
		  repaint();
	  }
  }

  public void stepPlayer() {
	int row, col, row2, col2;

	col = playerCol + dirDeltas[2*facing];
	row = playerRow + dirDeltas[2*facing+1];

	// Steps that would leave the grid are ignored.
	if (col<0 || row<0 || row>cellGrid.length-1 || col>cellGrid[row].length-1) return;
	// save old values
	int oldX=playerCol;
	int oldY=playerRow;

	// save box positions
	for (int i=0;i<prevBoxPositions.length;i++) prevBoxPositions[i] = boxPositions[i];

	// Only BLANK and TARGET cells can be entered. WALL and cells with grid value 0 fall to
	// default, and nothing changes.
	switch (cellGrid[row][col]) {
	  case BLANK:
	  case TARGET:
		boolean doMove=true;
		boolean doPush=false;
		checkSolved=false;
		pushing=false;
		// A box on the target cell moves one more cell in the same direction, but only if that
		// cell is BLANK or TARGET and holds no other box. Otherwise doMove stays false and the
		// player stays put.
		for (int j=0;j<boxPositions.length/2;j++) {
		  if (boxPositions[j*2] == col && boxPositions[j*2+1] == row) {
			  pushing=true;
			  boolean isBlocked=false;
			  col2 = col + dirDeltas[2 * facing];
			  row2 = row + dirDeltas[2 * facing + 1];

			  // check whether another box occupies the cell behind this one
			  for (int k = 0; k < boxPositions.length / 2; k++) {
				if (boxPositions[k * 2] == col2 && boxPositions[k * 2 + 1] == row2) {
					isBlocked = true;
					// Setting k to the loop bound ends the search at the first blocking box.
					k = boxPositions.length / 2;
				}
			  }

			  doMove = false;
			  if (!isBlocked && ((cellGrid[row2][col2] & TARGET) == TARGET || (cellGrid[row2][col2] & BLANK) == BLANK)) {
				// move box
				doMove = true;

				boxPositions[j * 2] = col2;
				boxPositions[j * 2 + 1] = row2;

				if ((cellGrid[row2][col2] & TARGET) == TARGET) {
					try {
						// A tone plays when a box lands on a target and options[1] is on.
						if (game.options[1]) new Sound(2637, 500).play(1);
					} catch (Exception e) {}
				}
				// Ending the j loop here means at most one box moves per step.
				j = boxPositions.length / 2;
				pushCount++;
				doPush=true;
				boxPushed = true;
			  }
			}
		}

		checkSolved = true;
		if (doPush) {
			// remember the state before the push for undo
			savedMoves = moveCount;
			// pushCount was already incremented for this push, so one is taken off to store the
			// count from before it.
			savedPushes = pushCount-1;
			savedCol = oldX;
			savedRow = oldY;
			for (int i=0; i<prevBoxPositions.length; i++) savedBoxPositions[i] = prevBoxPositions[i];
			canUndo=true;
		}

		// move player unless a box blocked the way
		if (doMove) {
			// Pushes count only in pushCount; plain steps count in moveCount.
			if (!doPush) moveCount++;
			playerX = col * tileWidth;
			playerY = row * tileHeight;
			playerCol=col;
			playerRow=row;
		}
		break;
	  default:;
	}
  }

  byte[] levelData;
  int levelWidth;
  int levelHeight;

  /**
   * Skips 8 leading bytes of /out.dat. Each level follows as a width byte, a height byte and
   * width*height flag bytes, so reaching level n skips the bodies and size bytes of the first n
   * levels. Returns false at end of stream or on a short read; an IOException is rethrown as a
   * RuntimeException.
   */
  boolean loadLevelData(int targetLevel) {
	try {
		System.gc();

		InputStream is = getClass().getResourceAsStream("/out.dat");
		is.skip(8);

		// read returns -1 at end of stream, and the byte cast keeps that value as -1 for the
		// check.
		byte w = (byte)is.read();
		if (w==-1) return false;
		byte h = (byte)is.read();
		if (h==-1) return false;

		int skipCount=w*h;

		for (int i=0; i<targetLevel; i++) {
			is.skip(skipCount);
			// read another w/h for next iteration
			w = (byte)is.read();
			if (w==-1) return false;
			h = (byte)is.read();
			if (h==-1) return false;
			skipCount=w*h;
		}

		levelData=null;
		byte[] newLevelData = readLevelBytes(is, w, h);

		if (newLevelData!=null) {
			levelData=newLevelData;
			levelWidth=w;
			levelHeight=h;
		} else {
			return false;
		}

		is.close();
		is=null;

		System.gc();
		return true;
	} catch (IOException e) {
		throw new RuntimeException(e.getMessage());
	}
  }

  /**
   * A single read call must fill the whole buffer. Any shorter count returns null, and
   * loadLevelData then reports failure.
   */
  byte[] readLevelBytes(InputStream stream, int width, int height) {
	byte[] data=new byte[width*height];
	try {
		int readed = stream.read(data);
		if (readed!=width*height) {
			return null;
		}
	} catch (IOException e) {
		return null;
	}
	return data;
  }
}
