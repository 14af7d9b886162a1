/*
 * Runs a single race of a top-down tile-map driving game on a MIDP canvas. It loads a level map
 * from a jar resource, moves the car with 16.16 fixed-point physics and tile-based wall collision,
 * records checkpoint and finish times against per-track targets or a stored ghost race, and paints
 * a scrolling view. update() steps a state machine (LOADING, COUNTDOWN, SHOWING_TIME, then
 * FINISHING, SHOWING_FINISH or TIMEOUT). paintRace() reads that state, moves COUNTDOWN on to
 * racing and calls back into the canvas when the race ends. The background sits in an offscreen
 * image used as a ring buffer of 64-pixel tiles, so scrolling redraws only the newly exposed row
 * or column. setState() must come before update(), and loadImages() before any painting, because
 * drawTile reads the images array.
 */
package com.sellaza.games.XRally;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map geometry is in 64-pixel tiles, so shifts by 6 convert between pixels and tile indexes. Car
 * position and speed use 16.16 fixed point, where 0x10000 is 1.0; shifting by 16 converts to whole
 * pixels.
 */
public class RaceEngine {
    // image indexes
    static int ul1Index = 0;
    /**
     * Each index field selects the entry of imageNames, and so of images, at the same position.
     * For example, roadIndex 4 picks "road_h".
     */
    static int ul2Index = 1;
    static int ul3Index = 2;
    static int ul4Index = 3;
    static int roadIndex = 4;
    static int grassIndex = 5;
    static int hurdleIndex = 6;
    static int carIndex = 7;
    static int startIndex = 8;
    static int finishIndex = 9;
    static int checkpointIndex = 10;
    static int pauseIndex = 11;
    static int count3Index = 12;
    static int count2Index = 13;
    static int count1Index = 14;
    static int goIndex = 15;
    static int grassBumpIndex = 16;
    static int treeIndex = 17;
    static int rocksIndex = 18;

    /**
     * Order must match the index fields above. Each name is loaded as "/<name>.png" from the jar
     * root.
     */
    static final String[] imageNames = {
      "UL1","UL2","UL3","UL4",
      "road_h","grass","hurdle_down",
      "car_short","start","finish","checkpoint", "pause_big",
      "3","2","1","go",
      "grass_bump", "tree", "rocks"
    };
    /**
     * Parallel to imageNames. A slot stays as it was (null before the first load) when its
     * resource cannot be read, because loadImages ignores the IOException.
     */
    Image[] images = new Image[imageNames.length];

    /**
     * Images are stored in the jar and these functions allocate images when required and free
     * them when not.
     */
    void loadImages() {
      // Each image is loaded on its own, so one missing PNG does not stop the rest from loading.
      for (int i=0;i<imageNames.length;i++) {
        try {
          images[i] = Image.createImage("/" + imageNames[i] + ".png");
        }
        catch (IOException e) {
        }
      }
    }
    /**
     * Dropping every reference lets the images be collected. loadImages must run again before the
     * next paint, since drawTile dereferences these slots.
     */
    void releaseImages() {
      for (int i=0;i<imageNames.length;i++) {
        images[i] = null;
      }
      // Only a hint to the VM; it does not guarantee that memory is reclaimed.
      System.gc();
    }

    /**
     * Owning canvas. It supplies the font, the stored ghost race times and the
     * onRaceEnded/onRaceFinished callbacks.
     */
    XRallyCanvas game;

    /**
     * One flag per countdown stage. Slot 0 is set at 1 s, 1 at 2 s, 2 at 3 s and 3 at 4 s. The
     * array is static and so shared by all instances; initLevel clears it for each race.
     */
    static boolean[] countdownShown = {false,false,false,false};

    /**
     * Race modes. In timeout, each segment between checkpoints must be driven within a target
     * time. In ghostRace, each checkpoint time is compared with a stored race.
     */
    static final int timeout = 0;
    static final int ghostRace = 1;

    /**
     * Indexes into keysHeld. setKey maps the game's key codes 2 to 7 onto them.
     */
    public static final int FORWARDS = 0;
    public static final int BACKWARDS = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;
    public static final int PIT_LEFT = 4;
    public static final int PIT_RIGHT = 5;
    boolean[] keysHeld = {false, false, false, false, false, false};

    /**
     * mode holds timeout or ghostRace; state holds one of the constants below.
     */
    int mode;
    int state;
    /**
     * LOADING is handled entirely by the next update(). SHOWING_TIME is the normal driving state.
     * TIMEOUT still allows driving so that a checkpoint can be reached.
     */
    static final int LOADING            = 0;
    static final int COUNTDOWN          = 1;
    static final int SHOWING_TIME       = 2;
    static final int FINISHING          = 3;
    static final int SHOWING_FINISH     = 4;
    static final int TIMEOUT            = 5;

    // rotation implemented using sine wave array... index wraps - using modular arithmetic
    static int[] sinTable = {0,25079,46340,60547,65536,60547,46340,25079,0,-25079,-46340,-60547,-65536,-60547,-46340,-25079};

    /**
     * Flat triples of (tile column, tile row, passed flag), in row-major map order. The flag
     * becomes 1 once that checkpoint has fired.
     */
    int[] checkpoints;

    /**
     * Map size in tiles. mapData holds one tile code per tile, row-major, so tile (x, y) is
     * mapData[y*mapWidth+x].
     */
    int mapWidth;
    int mapHeight;
    byte[] mapData;

    /**
     * Overwritten in the constructor and then again by initBuffers, which sizes the ring buffer
     * from them.
     */
    int viewCols = 2;
    int viewRows = 2;


    /**
     * Value of elapsed when the latest checkpoint was crossed, 0 at the start. The timeout
     * countdown for the current segment is measured from it.
     */
    long checkpointStart;
    /**
     * Wall-clock time when the current timing began. It is set when the countdown starts and reset
     * when racing starts, so race times start from zero at GO.
     */
    long stateStart;
    long finishTime;
    /**
     * Milliseconds since stateStart, refreshed by every update() outside LOADING, including the
     * finishing and timeout states.
     */
    long elapsed;
    boolean timeDeltaVisible = false;
    boolean checkpointVisible = false;
    /**
     * Holds an elapsed value, not a wall-clock time; drawTimers compares it with elapsed.
     */
    long checkpointShownAt;
    long timeOutAt;

    /**
     * Set once the car has stopped while in TIMEOUT. paintRace waits for it before showing the
     * time-out message.
     */
    boolean timedOut = false;

    int levelIndex;
    int checkpointCount;
    /**
     * Absolute difference from the ghost at the last checkpoint. timeDeltaAhead holds the sign,
     * which drawTime shows as '-' or '+'.
     */
    long timeDelta;
    boolean timeDeltaAhead = false;
    long savedTime;
    long ghostTime = 0;
    /**
     * Milliseconds allowed for the current segment: the difference between consecutive cumulative
     * entries of the track's times.
     */
    long targetTime;
    /**
     * Speed at the end of the last updatePhysics. A value of 0 in TIMEOUT is taken to mean the car
     * has come to rest.
     */
    int speedSnapshot;
    /**
     * Whole-pixel top-left of the 32x32 car in map coordinates, truncated from camFixedX/camFixedY
     * after each physics step.
     */
    int playerX;
    int playerY;
    /**
     * 0 before any throttle input. It is -1 after a negative acceleration (FORWARDS) and 1 after a
     * positive one. It selects the speed cap in applySteer.
     */
    int steerDir;
    int steerSign; // is +1 or -1 depending on which way the car is turned
    /**
     * Heading as 16.16 cosine and sine, refreshed from sinTable by advanceSteer.
     */
    int cosAngle = 0x10000; // 1.0
    int sinAngle = 0x0000;
    int maxX;
    int maxY;

    /**
     * angleIndex selects the movement heading in sinTable (16 steps). angleIndexAlt selects the
     * car sprite frame. The two differ by 8, a half turn, while speed is negative, because
     * applySteer flips only angleIndex when the travel direction reverses.
     */
    int angleIndex;
    int angleIndexAlt;

    // collisions can occur with 1, 2 or 3 objects at once.  This requires having the limits
    // of the immediate area.
    int rightLimit;
    /**
     * Pixel limits around the car's tile, recomputed by loadTileNeighbors at the start of each
     * physics step. They default to the map edges.
     */
    int bottomLimit;
    int leftLimit;
    int topLimit;
    /**
     * Inset corner points of the solid diagonal neighbour tiles (upper-left, upper-right,
     * lower-left and the lower-right "corner"). They are read only while the matching has* flag is
     * true.
     */
    int wallLeftX;
    int wallLeftY;
    boolean hasLeftWall;
    int wallRightX;
    int wallRightY;
    boolean hasRightWall;
    int wallBottomX;
    int wallBottomY;
    boolean hasBottomWall;
    int cornerX;
    int cornerY;
    boolean hasCorner;

    /**
     * Set by setKey so the next update() turns the car at once, without waiting for the 75 ms
     * repeat interval.
     */
    private boolean steerLeftPending = false;
    private boolean steerRightPending = false;
    private boolean pitLeftPending = false;
    private boolean pitRightPending = false;

	/**
	 * Time of the last turn step per key. While a key is held, a further step is taken once more
	 * than 75 ms have passed.
	 */
	private long lastSteerLeftTime = System.currentTimeMillis();
	private long lastSteerRightTime = System.currentTimeMillis();
	private long lastPitLeftTime = System.currentTimeMillis();
	private long lastPitRightTime = System.currentTimeMillis();

	/**
	 * 16.16 scale of this frame's time step, capped at 6.0 by update().
	 */
	int frameDelta;

	/**
	 * Elapsed time recorded at each checkpoint and, in the last used slot, at the finish. It is
	 * copied into the track's stored times on a new best.
	 */
	private int[] checkpointTimes;

    /**
     * Reused by drawTime so each frame rebuilds the text without allocating a new buffer.
     */
    StringBuffer timeText = new StringBuffer();

    /**
     * 16.16 car position that the physics integrates. playerX and playerY are derived from it.
     */
    int camFixedX;
    int camFixedY;
    /**
     * 16.16 signed speed. Movement uses its magnitude along the heading; the sign only decides
     * when applySteer reverses the heading.
     */
    int speed;

    /**
     * Car position before the last physics step. scrollCamera scrolls by the difference between
     * this and the current position.
     */
    int prevX;
    int prevY;

    RaceEngine(XRallyCanvas game) {
      this.game = game;
      viewCols = XRallyCanvas.baseWidth / 64;
      viewRows = XRallyCanvas.baseHeight / 64;
      // Allocates the offscreen image and ring arrays once per engine; levels reuse them.
      initBuffers();
    }

    /**
     * Builds a race from the map. It finds the start tile and counts checkpoints, allocates the
     * checkpoint tables, resets physics, places the car and fully redraws the view. Map code 18
     * marks the start tile; if several exist, the last one in row-major order wins, and with none
     * the car starts at pixel (0, 0).
     */
    private void initLevel() {
      System.gc();
      loadMap();

      int playerStartX = 0;
      int playerStartY = 0;

      int noCheckpoints = 0;
      int x;
      int y;
      for (y=0;y<mapHeight;y++) {
        for (x=0;x<mapWidth;x++) {
          if (mapData[y*mapWidth+x] == 18) {
            playerStartX = x * 64;
            playerStartY = y * 64;
          }
          if (mapData[y*mapWidth+x] == 20) {
            noCheckpoints++;
          }
        }
      }

      // The first pass sized this array, so the second pass fills it exactly, one triple per
      // code-20 tile.
      checkpoints = new int[noCheckpoints * 3];
      int checkpointIndex = 0;
      for (y=0;y<mapHeight;y++) {
        for (x=0;x<mapWidth;x++) {
          if (mapData[y*mapWidth+x] == 20) {
            checkpoints[checkpointIndex * 3] = x;
            checkpoints[checkpointIndex * 3 + 1] = y;
            checkpoints[checkpointIndex * 3 + 2] = 0;
            checkpointIndex++;
          }
        }
      }
      // One slot per cumulative track time. saveBestTimes treats a race as complete when
      // checkpointCount reaches length-1, so the last slot is for the finish.
      checkpointTimes = new int[XRallyCanvas.trackTimes[levelIndex].length];

      // The first segment's target is the first cumulative time itself, because the segment starts
      // from zero.
      targetTime = ((long)XRallyCanvas.trackTimes[levelIndex][0]) - 0;
      resetPhysics();


      maxX = ((mapWidth * 64) - 32) << 13; // subtracting the image size...
      maxY = ((mapHeight * 64) - 32) << 13; // subtracting the image size...

      // Places the car inside its start tile. For a start tile at column 3 and row 5, the start
      // pixel (192, 320) becomes (208, 332).
      playerX = playerStartX + 8 + 8;
      playerY = playerStartY + 8 + 4;

      // Seeds the fixed-point position from the pixel start, with no fractional part.
      camFixedX = playerX << 16;
      camFixedY = playerY << 16;

      scrollCamera();

      timedOut = false;
      timeDeltaVisible = false;
      checkpointVisible = false;
      checkpointCount = 0;
      checkpointStart = 0;
      elapsed = 0;

      for (int i=0;i<countdownShown.length;i++) { countdownShown[i] = false; }
      for (int i=0;i<keysHeld.length;i++) { keysHeld[i] = false; }
      prevX = playerX;
      prevY = playerY;
      // Recentres the view on the car and redraws the whole offscreen buffer, replacing any
      // scrolling done above. It must come after the map and prevX are set.
      updateCamera();
    }

    /**
     * Reads "/map<levelIndex+1>.map", for example "/map1.map" for level 0. The format is a width
     * byte, a height byte, then width*height tile codes row-major. It returns false only if a
     * header read reports end of stream; other exceptions are ignored and it returns true.
     */
    private boolean loadMap() {
    	System.gc();
    	try {
	    	System.gc();
	      InputStream map_input = getClass().getResourceAsStream("/map" + (levelIndex + 1) + ".map");
	      // The header is kept as a signed byte, so a size byte above 127 would become negative
	      // here.
	      byte width = (byte) map_input.read();
	      if (width == -1) return false;
	      byte height = (byte) map_input.read();
	      if (height == -1) return false;
	      // Releasing the old map first lets it be collected before the new array is allocated.
	      mapData = null;
	      mapData = new byte[width * height];
	      mapWidth = width;
	      mapHeight = height;

	      int bytesRead = 0;
	      int totalBytesRead = 0;
	      // read() may return fewer bytes than asked for, so reading continues at the filled
	      // offset until the array is full or the stream ends.
	      do {
	        try {
	          bytesRead = map_input.read(mapData, totalBytesRead, mapData.length - totalBytesRead);
	        }
	        catch (IOException e) {
	        }
	        totalBytesRead += bytesRead;
	      } while (bytesRead != -1 && totalBytesRead < mapData.length);
	      try {
	        map_input.close();
	        map_input = null;
	      }
	      catch (IOException e) {
	        // nothing much to do now.
	        e.printStackTrace();
	      }
    	}
    	catch (Exception ex) {

    	}
      System.gc();
      return true;
    }




    void drawCar(Graphics g) {
        int m = sinTable.length;
        // Maps the heading onto one of 16 sprite frames. At the start angleIndexAlt is 4, giving
        // (16-4+8)%16 = 4. The car is drawn at its map position minus the scroll, which gives
        // screen coordinates.
        drawTile(g, ((m - angleIndexAlt + 8) % m), playerX - scrollX, playerY-scrollY);
    }


    /**
     * et is the race's elapsed time. The checkpoint message shows for 1 s and the ghost delta for
     * 3 s after checkpointShownAt; each flag clears itself once its time has passed. The running
     * race time is always drawn at the top.
     */
    void drawTimers(Graphics g, long et) {
      if (checkpointVisible) {
        if (et - checkpointShownAt < 1000) {
           drawTile(g,46,0,0);
        }
        else {
          checkpointVisible = false;
        }
      }
      if (timeDeltaVisible) {
        // The delta is drawn on the bottom line, where drawTime adds the ahead/behind sign in
        // ghost mode.
        if (et - checkpointShownAt < 3000) {
          drawTime(g, timeDelta, false);
        }
        else {
          timeDeltaVisible = false;
        }
      }
      long tt;
      switch (mode) {
      case ghostRace:
          drawTime(g, et, true);
          break;
      case timeout:
          // Time left in the current segment. For example, with targetTime 20000, checkpointStart
          // 15000 and et 30000, 5000 ms remain.
          tt = targetTime - (et - checkpointStart);
          if (tt < 0) {
            tt = 0;
            // The state changes here during painting: the race enters TIMEOUT on the first frame
            // the remaining time goes negative, and held keys are dropped.
            state = TIMEOUT;
           	for (int i=0;i<keysHeld.length;i++) { keysHeld[i] = false; }
          }
          drawTime(g, tt, false);
          drawTime(g, et, true);
          break;
      }
    }

    /**
     * Nothing but the clip is set in LOADING. In every other state the background is drawn from
     * the ring buffer, then the car, then the overlays for the state.
     */
    protected void paintRace(Graphics g) {
      g.setClip(0, 0, XRallyCanvas.baseWidth, XRallyCanvas.baseHeight);
      switch (state) {
      case FINISHING:
      case TIMEOUT:
      case COUNTDOWN:
      case SHOWING_TIME:
      case SHOWING_FINISH:
        // drawClipped restores this clip after each piece, so it must cover the whole screen
        // before the background is drawn.
        clipX = 0;
        clipY = 0;
        clipWidth = XRallyCanvas.baseWidth;
        clipHeight = XRallyCanvas.baseHeight;
        drawHud(g, drawOffsetX, drawOffsetY);
        drawCar(g);
        switch (state) {
        case COUNTDOWN:
          // When the 5 s countdown ends, racing begins and stateStart is reset, so the race timer
          // starts from zero.
          if (drawCountdown(g, elapsed)) {
            state = SHOWING_TIME;
            stateStart = System.currentTimeMillis();
          }
         	if (mode == timeout) {
         	  drawTime(g, targetTime, false);
         	}
          drawTime(g, 0, true);
          break;
        case SHOWING_TIME:
          drawTimers (g, elapsed);
          break;
        case FINISHING:
        case SHOWING_FINISH:
          // "FINISH" shows for 3 s after the finish. After that, every paint while still in this
          // state calls the canvas: onRaceEnded in ghost mode, onRaceFinished(false) in timeout
          // mode.
          if (elapsed - finishTime < 3000) {
            drawTile(g,47,0,0);
          }
          else {
            switch (mode) {
	          case ghostRace:
                game.onRaceEnded();
	            break;
	          case timeout:
                game.onRaceFinished(false);
	            break;
	          }
          }
          // draw time
        	drawTime(g, finishTime, true);
          break;
        // Nothing extra is drawn until the car has stopped (timedOut). Then "TIME OUT" shows for 3
        // s, after which each paint calls onRaceFinished(true).
        case TIMEOUT:
          if (timedOut) {
          	drawTime(g, finishTime, true);
            if (elapsed - timeOutAt < 3000) {
	            drawTile(g,45,0,0);
            }
            else {
              game.onRaceFinished(true);
            }
          }
        	break;
        }
      }

      // The pause icon shows only during the countdown and normal racing.
      if (state == SHOWING_TIME || state == COUNTDOWN) {
          g.drawImage(images[pauseIndex], XRallyCanvas.baseWidth - images[pauseIndex].getWidth() - 2, XRallyCanvas.baseHeight - images[pauseIndex].getHeight() - 2, 0);
      }
    }

    /**
     * Only records the level and mode. The map is loaded by the next update(), which sees LOADING.
     */
    void setState(int levelIndex, int mode) {
      state = LOADING;
      this.levelIndex = levelIndex;
      this.mode = mode;
    }

    public void update(int frameDelta) {
        // Caps the frame step whenever its integer part exceeds 6. For example, 0x80000 (8.0)
        // becomes 0x60000 (6.0), while 0x6FFFF passes unchanged.
        if (frameDelta >> 16 > 6) {
            frameDelta = 0x60000;
        }
        this.frameDelta = frameDelta;
        long currentTime = System.currentTimeMillis();
        // elapsed is left alone during LOADING because stateStart is set only after the level
        // loads.
        if (state != LOADING) {
          elapsed = currentTime - stateStart;
        }
        switch (state) {
        // Loading happens inside an update, so the countdown clock starts only after the map and
        // buffers are ready. COUNTDOWN has no case here, so the car and keys are frozen until
        // paintRace moves the state on to racing.
        case LOADING:
            initLevel();
            stateStart = System.currentTimeMillis();
            state = COUNTDOWN;
            break;
        // No key handling here: the finish cleared keysHeld, and the car coasts to a stop under
        // friction.
        case FINISHING:
        case SHOWING_FINISH:
          // the car keeps moving after crossing the finish line
          updatePhysics(frameDelta);
          break;
        case TIMEOUT:
        // TIMEOUT shares the driving code, so the player can still move and, by reaching a
        // checkpoint, return to SHOWING_TIME.
        case SHOWING_TIME:
          // FORWARDS accelerates by -2 and BACKWARDS by +2 per frame unit. applySteer turns the
          // sign of speed into a direction of travel.
          if (keysHeld[FORWARDS]) {
            applySteer(-2, frameDelta);
          }
          if (keysHeld[BACKWARDS]) {
              applySteer(2, frameDelta);
          }
          // The first step is immediate because of the pending flag. After that the car turns one
          // 22.5-degree step for each 75 ms the key stays held. advanceSteer does nothing while
          // speed is 0.
          if (keysHeld[LEFT]) {
        	if (currentTime - lastSteerLeftTime > 75) {
        		steerLeftPending = true;
        	}
        	if (steerLeftPending) {
                advanceSteer(-1);
                steerLeftPending = false;
                lastSteerLeftTime = currentTime;
        	}
          }
          if (keysHeld[RIGHT]) {
        	  if (currentTime - lastSteerRightTime > 75) {
        		steerRightPending = true;
        	  }
        	  if (steerRightPending) {
        	    advanceSteer(1);
        	    steerRightPending = false;
        	    lastSteerRightTime = currentTime;
        	  }
          }
          // The pit keys combine a turn step with a forward push of -1, half the FORWARDS rate,
          // applied once per 75 ms step rather than every frame.
          if (keysHeld[PIT_LEFT]) {
          	if (currentTime - lastPitLeftTime > 75) {
          		pitLeftPending = true;
          	}
          	if (pitLeftPending) {
          	    advanceSteer(-1);
          	    applySteer(-1, frameDelta);
          	    pitLeftPending = false;
          	    lastPitLeftTime = currentTime;
          	}
        	}
              if (keysHeld[PIT_RIGHT]) {
          	if (currentTime - lastPitRightTime > 75) {
          		pitRightPending = true;
          	}
          	if (pitRightPending) {
          	    advanceSteer(1);
          	    applySteer(-1, frameDelta);
          	    pitRightPending = false;
          	    lastPitRightTime = currentTime;
          	}
        	}

          // Physics must run before the checks below so they see this frame's position;
          // scrollCamera relies on prevX and prevY set by it.
          updatePhysics(frameDelta);
          scrollCamera();
          // Tile holding the car's top-left pixel. For example, playerX 200 gives column 3.
          int checkX = (playerX >> 6);
          int checkY = (playerY >> 6);
          int i=0;
          int checkpointsLength = checkpoints.length / 3;
          for (i=0;i<checkpointsLength;i++) {
            // Each checkpoint fires once because of its flag. The loop breaks after a hit, so at
            // most one checkpoint counts per update.
            if (checkpoints[i*3+2] == 0 && checkX == checkpoints[i*3] && checkY == checkpoints[i*3 + 1]) {
              checkpointTimes[checkpointCount] = (int) elapsed;
              checkpoints[i*3+2] = 1;
              checkpointVisible = true;
              checkpointShownAt = elapsed;
              // Next segment's allowance from the cumulative track times. With times {20000,
              // 45000, 70000}, passing the first checkpoint gives 25000. checkpointCount is
              // incremented only after this read.
              targetTime = (((long)XRallyCanvas.trackTimes[levelIndex][checkpointCount+1])
            		  - ((long)XRallyCanvas.trackTimes[levelIndex][checkpointCount]))
            		  - 0;
              checkpointStart = elapsed;
              // Reaching a checkpoint after running out of time resumes the race with the new
              // allowance.
              if (state == TIMEOUT) {
               	state = SHOWING_TIME;
              }
              switch (mode) {
              case timeout:
               	checkpointCount++;
               	break;
              case ghostRace:
                  // The ghost's time at this checkpoint is read using the count from before the
                  // increment. For example, ghost 30000 and elapsed 31500 give -1500, which is
                  // stored as 1500 with timeDeltaAhead false and shown with '+'.
                  loadGhost(checkpointCount++);
                  timeDelta = (ghostTime - elapsed);
                  if (timeDelta < 0) {
                    timeDeltaAhead = false;
                    timeDelta = -timeDelta;
                  }
                  else {
                    timeDeltaAhead = true;
                  }
                  timeDeltaVisible = true;
                  break;
              }
              break;
            }
          }
          // The finish test looks at the tile one row below the car's top-left, in the same
          // column, clamped to the map. For example, playerY 300 gives row (364>>6) = 5.
          int bottomY = (playerY + 64) >> 6;
          if (bottomY >= mapHeight) {
            bottomY = mapHeight - 1;
          }
          if (checkX >= mapWidth) {
            checkX = mapWidth - 1;
          }
          // Map code 19 ends the race wherever it is reached. This includes TIMEOUT, because this
          // code runs in both driving states.
          if (mapData[bottomY*mapWidth+checkX] == 19) {
            // The finish time goes into the slot after the last checkpoint recorded, before
            // saveBestTimes compares it.
            finishTime = (long) elapsed;
            checkpointTimes[checkpointCount] = (int) elapsed;
            saveBestTimes();
            switch (mode) {
                case timeout:
                  state = FINISHING;
            		  break;
                case ghostRace:
                    state = SHOWING_FINISH;
                  break;
              }

           	for (i=0;i<keysHeld.length;i++) { keysHeld[i] = false; }
          }


          // The timeout completes only once friction has brought the car to rest, and only once,
          // because of the timedOut flag.
          if (state == TIMEOUT && !timedOut) {
            if (speedSnapshot == 0) {
              timedOut = true;
              timeOutAt = elapsed;
              finishTime = elapsed;
            }
          }

          break;
        }
    }

    /**
     * Stores a new best only if every checkpoint was passed (checkpointCount equals the last slot
     * index) and the finish beats the stored finish. It then copies all splits, so later races in
     * timeout mode use them as targets.
     */
    void saveBestTimes() {
      if (checkpointCount == checkpointTimes.length-1
          && checkpointTimes[checkpointTimes.length-1] < XRallyCanvas.trackTimes[levelIndex][checkpointTimes.length-1]) {
        // save it
        for (int i=0;i<XRallyCanvas.trackTimes[levelIndex].length;i++) {
          XRallyCanvas.trackTimes[levelIndex][i] = checkpointTimes[i];
        }
      }
    }

    /**
     * Stages run from 0 to 999 ms (banner only) through "3", "2", "1" and "GO" at one-second steps
     * from 1000 ms. It returns true from 5000 ms without drawing anything, which ends the
     * countdown. The level banner is drawn with every stage.
     */
    private boolean drawCountdown(Graphics g, long elapsed) {
        int countdownWidth = XRallyCanvas.baseWidth - 60;
        int countdownHeight = XRallyCanvas.baseHeight - 24;
        int x = countdownWidth >> 1;
        int y = countdownHeight >> 1;

        if (elapsed >= 5000) {
            return true;
        }
        else if (elapsed >= 4000) {
            drawTile(g,51,0,0);
            if (!countdownShown[3]) {
                countdownShown[3] = true;
                if (game.introShown) {
                }
            }
        }
        else if (elapsed >= 3000) {
            drawTile(g,48,0,0);
            if (!countdownShown[2]) {
                countdownShown[2] = true;
                if (game.introShown) {
                }
            }
        }
        else if (elapsed >= 2000) {
            drawTile(g,49,0,0);
            if (!countdownShown[1]) {
                countdownShown[1] = true;
                if (game.introShown) {
                }
            }
        }
        else if (elapsed >= 1000) {
            drawTile(g,50,0,0);
            if (!countdownShown[0]) {
                countdownShown[0] = true;
                if (game.introShown) {
                }
            }
        }
        // Tile 65+levelIndex is the level banner; drawTile maps it to a font page.
        drawTile(g,65 + levelIndex,0, (XRallyCanvas.baseHeight - 11) >> 2);
        return false;
    }

    void loadGhost(int checkpoint) {
      int off = XRallyCanvas.trackTimes[levelIndex].length;
      // raceTimes holds one block of entries per stored race, as many entries as the track has
      // times. The ghost is race raceOrder[0]. For example, with 4 entries per race, race 2 and
      // checkpoint 1 give index 9.
      ghostTime = (long) game.raceTimes[(game.raceOrder[0] * off) + checkpoint];
    }

    /**
     * Formats t milliseconds as MM:SS:CC, each field zero-padded to two digits, on a white box
     * centred horizontally. The top line is used for the race clock and the bottom line for
     * targets and deltas.
     */
    private void drawTime(Graphics g, long t, boolean top) {
        int timeY = top?0:XRallyCanvas.baseHeight - game.font.getCharHeight();
        long totalSecs = t / 1000;
        int mins = (int) (totalSecs / 60);
        int secs = (int) (totalSecs % 60);
        // The last field is hundredths of a second. For example, t 83456 gives 1 minute, 23
        // seconds and (83456-83000)/10 = 45, so the text is "01:23:45".
        int millis = (int) (t - ((mins*60 + secs) * 1000)) / 10;
        timeText.setLength(0);
        if (mins < 10) {
          timeText = timeText.append('0');
        }
        timeText = timeText.append(mins).append(':');
        if (secs < 10) {
          timeText = timeText.append('0');
        }
        timeText = timeText.append(secs).append(':');
        if (millis < 10) {
          timeText = timeText.append('0');
        }
        timeText = timeText.append(millis);
        // The sign applies only to the bottom line in ghost mode, where drawTimers shows the
        // checkpoint delta.
        if (!top && mode == ghostRace) {
          // if its running below the top timer we can signify + or -
          // on actual time relative to the 'ghost'.
          if (timeDeltaAhead) {
        	  timeText = timeText.insert(0, '-');
          }
          else {
        	  timeText = timeText.insert(0, '+');
          }
        }
        g.setColor(255,255,255);
        // Box width assumes a fixed width for every character in the font.
        int timeWidth = timeText.length() * game.font.charWidth;
        g.fillRect((XRallyCanvas.baseWidth - timeWidth) / 2, timeY, timeWidth, game.font.getCharHeight());
        game.font.drawText(g, timeText.toString(), 0, XRallyCanvas.baseWidth, timeY, 0);
      }

	/**
	 * Only one control key counts as held at a time; a new press clears all the others.
	 */
	void releaseOtherKeys(int key) {
		for (int i=0;i<6;i++) {
			if (key != i) {
				keysHeld[i] = false;
			}
		}
	}

	/**
	 * Maps key codes 2 to 7 onto LEFT, RIGHT, FORWARDS, BACKWARDS, PIT_LEFT and PIT_RIGHT. Any
	 * other code is ignored.
	 */
	void setKey(int key, boolean press) {
		switch (key) {
	      case 2:
	          keysHeld[LEFT] = press;
	          if (press) {
	        	  releaseOtherKeys(LEFT);
	          }
	          // The pending flag and timestamp are set on release as well as on press. update()
	          // acts on them only while keysHeld is true.
	          steerLeftPending = true;
	          lastSteerLeftTime = System.currentTimeMillis();
	          break;
	      case 3:
	          keysHeld[RIGHT] = press;
	          if (press) {
	        	  releaseOtherKeys(RIGHT);
	          }
	          steerRightPending = true;
	          lastSteerRightTime = System.currentTimeMillis();
	          break;
	      case 4:
	          keysHeld[FORWARDS] = press;
	          if (press) {
	        	  releaseOtherKeys(FORWARDS);
	          }
	          break;
	      case 5:
	          keysHeld[BACKWARDS] = press;
	          if (press) {
	        	  releaseOtherKeys(BACKWARDS);
	          }
	          break;
	      case 6:
	          keysHeld[PIT_LEFT] = press;
	          if (press) {
	        	  releaseOtherKeys(PIT_LEFT);
	          }
	          pitLeftPending = true;
	          lastPitLeftTime = System.currentTimeMillis();
	          break;
	      case 7:
	          keysHeld[PIT_RIGHT] = press;
	          if (press) {
	        	  releaseOtherKeys(PIT_RIGHT);
	          }
	          pitRightPending = true;
	          lastPitRightTime = System.currentTimeMillis();
	          break;
	      }
	}

    /**
     * The view follows the car only when the car is past the screen centre and moving further away
     * from it. For example, if the car is left of centre and moved 3 pixels left, the view scrolls
     * left by 3. Otherwise the car drifts back toward the centre.
     */
    void scrollCamera() {
        int hc = XRallyCanvas.baseWidth >> 1;
        int vc = XRallyCanvas.baseHeight >> 1;

        // The +8 offset puts the tested point inside the car rather than at its top-left corner.
        if (playerX - scrollX + 8 < hc) {
        	if (playerX < prevX) {
        		scrollLeft(prevX - playerX);
        	}
        	else if (playerX > prevX) {
        	}
        }
        else if (playerX - scrollX + 8 > hc) {
          	if (playerX < prevX) {
          	}
          	else if (playerX > prevX) {
        		scrollRight(playerX - prevX);
          	}
        }
        if (playerY - scrollY + 8 < vc) {
          	if (playerY < prevY) {
          		scrollUp(prevY - playerY);
          	}
          	else if (playerY > prevY) {
          	}
        }
        else if (playerY - scrollY + 8 > vc) {
          	if (playerY < prevY) {
          	}
          	else if (playerY > prevY) {
          		scrollDown(playerY - prevY);
          	}
        }
    }

    /**
     * The heading starts at angleIndex 4, the peak of sinTable, so the first movement is along +y
     * until a throttle input flips it. cosAngle and sinAngle here are replaced by advanceSteer
     * before any movement, because nothing moves while speed is 0.
     */
    void resetPhysics() {
      steerDir = 0; // STEER_NONE;
      steerSign = 0;
      cosAngle = 0x10000;
      sinAngle = 0x0000;
      speedSnapshot = 0;
      angleIndex = 4;
      angleIndexAlt = 4;
      speed = 0;
    }
    /**
     * rv is the acceleration in whole units (shifted into 16.16) scaled by the frame step f. It
     * chooses the travel direction, reversing the heading by a half turn (8 steps) when the sign
     * of speed crosses the current direction, then applies the speed cap for that direction.
     */
    void applySteer(int rv, int f) {
            speed += XRallyCanvas.multiplyFixed(rv << 16, f);
            int m = sinTable.length;
            // First throttle input: a negative rv reverses angleIndex once, so FORWARDS from the
            // start heading 4 gives heading 12, where sin is -1 and the car moves toward smaller
            // y.
            if (steerDir == 0) {
              if (rv < 0) {
                angleIndex = (angleIndex + 8) % m;
                steerDir = -1; // STEER_LEFT;
                steerSign = -1;
              }
              else {
                steerDir = 1; // STEER_RIGHT;
                steerSign = 1;
              }
            }
            else {
                // The heading flips only when speed has actually changed sign against steerDir.
                // Slowing toward zero keeps the direction.
                if (speed > 0 && steerDir < 0) {
                    steerDir = 1;
                    angleIndex = (angleIndex + 8) % m;
                }
                else if (speed < 0 && steerDir > 0) {
                    steerDir = -1;
                    angleIndex = (angleIndex + 8) % m;
                }
            }

            // advanceSteer(0) only refreshes cosAngle and sinAngle from the possibly flipped
            // angleIndex; it does not turn.
            advanceSteer(0);

            // limit the speed for the current direction
            int maxLeftSpeed = 0x98000;
            int maxRightSpeed = 0x30000;

            // The cap is 0x98000 (9.5) for direction -1 and 0x30000 (3.0) for direction 1, in both
            // signs. Nothing is capped while steerDir is still 0.
            if (steerDir == -1) {
              if (speed > maxLeftSpeed) { speed = maxLeftSpeed; }
              if (speed < -maxLeftSpeed) { speed = -maxLeftSpeed; }
            }
            else if (steerDir == 1) {
              if (speed > maxRightSpeed) { speed = maxRightSpeed; }
              if (speed < -maxRightSpeed) { speed = -maxRightSpeed; }
            }
          }
          /**
           * dir is -1, 0 or +1 steps of sinTable's 16 entries. Both indexes wrap into 0 to 15; for
           * example, 15+1 becomes 0. Nothing changes while speed is 0, so the car cannot turn in
           * place.
           */
          void advanceSteer(int dir) {
            if (speed != 0) {
              angleIndexAlt += dir; // direction
              angleIndex += dir; // direction
              int m = sinTable.length;
              if (angleIndex >= m) angleIndex -= m;
              else if (angleIndex < 0) angleIndex += m;
              if (angleIndexAlt >= m) angleIndexAlt -= m;
              else if (angleIndexAlt < 0) angleIndexAlt += m;
              // A quarter turn is 4 of the 16 steps, so cos reads 4 entries ahead of sin.
              cosAngle = sinTable[(angleIndex + 4) % m]; // cos is 90 degrees shifted from sin
              sinAngle = sinTable[angleIndex];
            }
          }

          /**
           * Runs one physics step in order: load wall limits for the car's current tile, move
           * along the heading by |speed|, apply friction, push out of straight walls, otherwise
           * resolve the diagonal neighbours, brake on a straight hit, then publish the pixel
           * position.
           */
          void updatePhysics(int f) {
            // The tile is taken from the car's top-left plus 8 pixels, using the position before
            // this step's movement.
            loadTileNeighbors(((camFixedX >> 16) + 8) >> 6, ((camFixedY >> 16) + 8) >> 6);

            if (speed != 0) {
              // move along the current heading
              int v = Math.abs(speed);
              int sx = XRallyCanvas.multiplyFixed(cosAngle, v);
              int sy = XRallyCanvas.multiplyFixed(sinAngle, v);
              camFixedX = XRallyCanvas.addFixed(camFixedX, XRallyCanvas.multiplyFixed(sx, f));
              camFixedY = XRallyCanvas.addFixed(camFixedY, XRallyCanvas.multiplyFixed(sy, f));
            }
            // Friction (0x2000, 1/8) and collision braking (0x4000, 1/4) are scaled by the frame
            // step. Each moves speed toward zero and is clamped there, so they never reverse the
            // sign.
            int friction = XRallyCanvas.multiplyFixed(0x02000, f);
            int brake = XRallyCanvas.multiplyFixed(0x04000, f);
            if (speed > 0) {
              speed = XRallyCanvas.subtractFixed(speed, friction);
              if (speed < 0) { speed = 0; }
            }
            else {
              speed = XRallyCanvas.addFixed(speed, friction);
              if (speed > 0) { speed = 0; }
            }
            int collisionFrames = 0;
            int collisionPlusSpeed = 0;
            // The car is a 32-pixel square (mx). Left and top use its top-left, right and bottom
            // its far edges. For example, leftLimit 129 and carLeft 120 snap the car to x 129.
            int carLeft = (camFixedX >> 16);
            if (carLeft < leftLimit) { collisionPlusSpeed = leftLimit - carLeft; camFixedX = leftLimit << 16; collisionFrames = 1; }
            int mx2 = 32;
            int mx = 32;
            int playerRP = (camFixedX >> 16) + mx2;
            if (playerRP > rightLimit) {
              if (playerRP - rightLimit > collisionPlusSpeed) { collisionPlusSpeed = playerRP - rightLimit; }
              camFixedX = (rightLimit - mx2) << 16;
              collisionFrames = 1;
            }

            int carTop = camFixedY >> 16;
            if (carTop < topLimit) { if (topLimit - carTop > collisionPlusSpeed) { collisionPlusSpeed = topLimit - carTop; } camFixedY = topLimit << 16; collisionFrames = 1; }
            int playerBP = (camFixedY >> 16) + mx;
            if (playerBP > bottomLimit) {
              if (playerBP - bottomLimit > collisionPlusSpeed) { collisionPlusSpeed = playerBP - bottomLimit; }
              camFixedY = (bottomLimit - mx) << 16;
              collisionFrames = 1;
            }

            // Diagonal neighbours are checked only when no straight limit was hit this step.
            if (collisionFrames == 0) {
              // no straight collision - check the diagonal neighbours
              int playerxi = camFixedX >> 16;
              int playeryi = camFixedY >> 16;

              // The upper-left neighbour matters only when the car's top-left is above and to the
              // left of the inset corner point. In the overlap case the car moves along the axis
              // with the smaller overlap. For example, with the wall at (129, 129) and the car at
              // (120, 125), the x overlap is 9 and the y overlap is 4, so y becomes 129.
              if (hasLeftWall) {
                if (playerxi < wallLeftX && playeryi == wallLeftY) {
                  camFixedY = wallLeftY <<16;
                }
                else if (playerxi == wallLeftX && playeryi < wallLeftY) {
                  camFixedX = wallLeftX <<16;
                }
                else if (playerxi <= wallLeftX && playeryi <= wallLeftY) {
                  // corner collision: cancel the larger overlap
                  if (wallLeftX - playerxi > wallLeftY - playeryi) {
                    // x collision is bigger
                    camFixedY = wallLeftY << 16;
                  }
                  else if (wallLeftX - playerxi < wallLeftY - playeryi) {
                    camFixedX = wallLeftX << 16;
                  }
                  else if (leftLimit == wallLeftX || topLimit == wallLeftY) {
                    camFixedX = wallLeftX << 16;
                    camFixedY = (wallLeftY << 16);
                  }
                  else {
                    // On a tie not on a straight limit, x snaps to the wall and y stops one pixel
                    // short of it.
                    camFixedX = wallLeftX << 16;
                    camFixedY = (wallLeftY - 1) << 16;
                  }
                }
              }
              // Same resolution for the upper-right neighbour, using the car's right edge (x+32).
              if (hasRightWall) {
                if (playerxi + mx > wallRightX && playeryi == wallRightY) {
                  camFixedY = wallRightY <<16;
                }
                else if (playerxi + mx == wallRightX && playeryi < wallRightY) {
                  camFixedX = (wallRightX - mx) <<16;
                }
                else if (playerxi + mx >= wallRightX && playeryi <= wallRightY) {
                  // corner collision: cancel the larger overlap
                  if (playerxi + mx - wallRightX > wallRightY - playeryi) {
                    // x collision is bigger
                    camFixedY = wallRightY << 16;
                  }
                  else if (playerxi + mx - wallRightX < wallRightY - playeryi) {
                    camFixedX = (wallRightX - mx) << 16;
                  }
                  else if (rightLimit == wallRightX || topLimit == wallRightY) {
                    camFixedX = (wallRightX - mx) << 16;
                    camFixedY = (wallRightY << 16);
                  }
                  else {
                    camFixedX = (wallRightX - mx) << 16;
                    camFixedY = (wallRightY - 1) << 16;
                  }
                }
              }
              // Same resolution for the lower-left neighbour, with y snaps keeping the car's
              // bottom edge on the wall line.
              if (hasBottomWall) {
                // Both the car and the wall are defined by their top-left corner, so the car's
                // top-left is shifted to its bottom-left to compare with the bottom wall
                if (playerxi < wallBottomX && playeryi + mx == wallBottomY) {
                  camFixedY = (wallBottomY - mx) <<16;
                }
                else if (playerxi == wallBottomX && playeryi + mx > wallBottomY) {
                  camFixedX = wallBottomX <<16;
                }
                else if (playerxi <= wallBottomX && playeryi + mx >= wallBottomY) {
                  // corner collision (bottom-left): cancel the larger overlap
                  if (wallBottomX - playerxi < playeryi + mx - wallBottomY) {
                    camFixedX = wallBottomX <<16;
                  }
                  else if (wallBottomX - playerxi > playeryi + mx - wallBottomY) {
                    // x collision is bigger
                    camFixedY = (wallBottomY - mx) << 16;
                  }
                  else if (leftLimit == wallBottomX || bottomLimit == wallBottomY) {
                    camFixedX = wallBottomX <<16;
                    camFixedY = (wallBottomY - mx) << 16;
                  }
                  else {
                    camFixedX = wallBottomX <<16;
                    camFixedY = (wallBottomY - mx + 1) << 16;
                  }
                }
              }
              // Same resolution for the lower-right neighbour, using both far edges of the car.
              if (hasCorner) {
                if (playerxi + mx > cornerX && playeryi + mx == cornerY) {
                  camFixedY = (cornerY - mx) <<16;
                }
                else if (playerxi + mx == cornerX && playeryi + mx > cornerY) {
                  camFixedX = (cornerX - mx) <<16;
                }
                else if (playerxi + mx >= cornerX && playeryi + mx >= cornerY) {
                  // corner collision (bottom-right): cancel the larger overlap
                  if (playerxi + mx - cornerX > playeryi + mx - cornerY) {
                    // x collision is bigger
                    camFixedY = (cornerY - mx) << 16;
                  }
                  else if (playerxi + mx - cornerX < playeryi + mx - cornerY) {
                    camFixedX = (cornerX - mx) << 16;
                  }
                  else if (rightLimit == cornerX || bottomLimit == cornerY) {
                    camFixedX = (cornerX - mx) << 16;
                    camFixedY = (cornerY - mx) << 16;
                  }
                  else {
                    camFixedX = (cornerX - mx) << 16;
                    camFixedY = (cornerY - mx + 1) << 16;
                  }
                }
              }
            }
            // Extra braking applies only to straight-limit hits; diagonal snaps above leave
            // collisionFrames at 0.
            if (collisionFrames != 0) {
              if (speed > 0) {
                speed = XRallyCanvas.subtractFixed(speed, brake);
                if (speed < 0) { speed = 0; }
              }
              else {
                speed = XRallyCanvas.addFixed(speed, brake);
                if (speed > 0) { speed = 0; }
              }
            }

            // prevX and prevY keep the position from before this step for scrollCamera.
            prevX = playerX;
            prevY = playerY;
            playerX = (camFixedX >> 16);
            playerY = (camFixedY >> 16);
            speedSnapshot = speed;
          }

          /**
           * playA and playB are the car's tile column and row, clamped into the map. Tile codes
           * above 20 are solid. For column 2, a solid left neighbour gives leftLimit 129 and a
           * solid right neighbour gives rightLimit 191, each one pixel inside the car's own tile.
           */
          void loadTileNeighbors(int playA, int playB) {
            // check all tiles around the current one for where the boundaries are.
            if (playA >= mapWidth) { playA = mapWidth - 1; }
            if (playA < 0) { playA = 0; }
            if (playB >= mapHeight) { playB = mapHeight - 1; }
            if (playB < 0) { playB = 0; }
            int s;
            // Limits fall back to the map edges on each call, so walls seen in an earlier tile do
            // not remain.
            leftLimit = 0;
            if (playA - 1 >= 0) {
              s = mapData[playB*mapWidth+(playA-1)];
              if (s > 20) {
                leftLimit = (playA<<6)+1;
              }
            }
            rightLimit = mapWidth << 6;
            if (playA + 1 < mapWidth) {
              s = mapData[playB*mapWidth+(playA+1)];
              if (s > 20) {
                rightLimit = ((playA+1)<<6)-1;
              }
            }
            // Diagonal flags are reset on each call; the coordinates are left alone but are read
            // only behind the flags.
            hasLeftWall = false;
            hasRightWall = false;
            topLimit = 0;
            if (playB - 1 >= 0) {
              int offQueue = (playB-1)*mapWidth;
              s = mapData[offQueue+playA];
              if (s > 20) {
            	topLimit = ((playB)<<6)+1;
              }
              if (playA+1 < mapWidth) {
                s = mapData[offQueue+(playA+1)];
                if (s > 20) {
                  wallRightX = ((playA+1)<<6)-1;
                  wallRightY = ((playB)<<6)+1;
                  hasRightWall = true;
                }
              }
              if (playA-1 >= 0) {
                s = mapData[offQueue+(playA-1)];
                if (s > 20) {
                  wallLeftX = ((playA)<<6)+1;
                  wallLeftY = ((playB)<<6)+1;
                  hasLeftWall = true;
                }
              }
            }
            // The lower neighbours set bottomLimit and the two lower diagonal points in the same
            // way as the upper ones.
            hasBottomWall = false;
            hasCorner = false;
            bottomLimit = mapHeight << 6;
            if (playB + 1 < mapHeight) {
              int offQueue = (playB+1)*mapWidth;
              s = mapData[offQueue+playA];
              if (s > 20) {
            	bottomLimit = ((playB+1)<<6)-1;
              }
              if (playA+1 < mapWidth) {
                s = mapData[offQueue+(playA+1)];
                if (s > 20) {
                  cornerX = ((playA+1)<<6)-1;
                  cornerY = ((playB+1)<<6)-1;
                  hasCorner = true;
                }
              }
              if (playA-1 >= 0) {
                s = mapData[offQueue+(playA-1)];
                if (s > 20) {
                  wallBottomX = ((playA)<<6)+1;
                  wallBottomY = ((playB+1)<<6)-1;
                  hasBottomWall = true;
                }
              }
            }
          }


  // for each group of four corner tiles: the image used for each tile, then the transform
  private static final int[][] tileDirs = {{0,1,2,3,0},{1,0,3,2,2},{2,3,0,1,1},{3,2,1,0,3}};

  /**
   * Draws one numbered tile at screen position (x, y). Ranges: 0 to 15 are car frames; 16 to 44
   * are map codes plus 16; 45 to 47 are messages; 48 to 51 are countdown images; 52 to 64 draw
   * nothing; 65 to 74 are level banners.
   */
  void drawTile(Graphics g, int tile, int x, int y) {
    // For map codes 0 to 15, t>>2 picks a row of tileDirs and t%4 the image within it, with the
    // row's last entry as the drawRegion transform. For example, tile 22 gives t 6 and row
    // {1,0,3,2,2}, which means image 3 with transform 2.
    if (tile >= 16 && tile <= 31) {
      tile -= 16;
      g.drawRegion(images[tileDirs[tile>>2][tile % 4]], 0, 0, 64, 64, tileDirs[tile>>2][4], x, y, 0);
    }
    // Hazards
    else if (tile >= 37 && tile <= 40) {
      // Hazard tiles draw grass, then a 64x20 hurdle strip turned by carOffsets. An offset of 44
      // (64-20) moves the strip to the right edge for hazard 1 and to the bottom edge for hazard
      // 3.
      g.drawImage(images[grassIndex], x, y, 0);
      tile -= 37;
      int vertOffset = 0;
      if (tile == 1) {
        vertOffset = 44;
      }
      int vertOffset1 = 0;
      if (tile == 3) {
        vertOffset1 = 44;
      }

      g.drawRegion(images[hurdleIndex], 0, 0, 64, 20, carOffsets[tile], x + vertOffset, y + vertOffset1, 0);
    }
    // car in motion
    else if (tile >= 0 && tile <= 15) {
      tile -= 0;
      // The sprite image holds 4 frames 32 pixels wide. tile%4 picks the frame and tile/4 picks
      // one of four rotations from frameOffsets, giving 16 headings.
      int tx = tile % 4;
      int ty = tile / 4;
      g.drawRegion(images[carIndex], tx<<5,0,32,32, frameOffsets[ty], x, y, 0);
    }
    else if ((tile >= 32 && tile <= 36) || tile >= 41 && tile <= 44) {
      switch (tile) {
      case 32: // horizontal road
        g.drawImage(images[roadIndex], x, y, 0);
        break;
      case 33: // vertical road
        // Transform 5 is Sprite.TRANS_ROT90, so the horizontal road image also serves as the
        // vertical road.
        g.drawRegion(images[roadIndex], 0, 0, 64, 64, 5, x, y, 0);
        break;
      case 34: // vertical road with start line
        g.drawRegion(images[roadIndex], 0, 0, 64, 64, 5, x, y, 0);
        g.drawImage(images[startIndex], x, y, 0);
        break;
      case 35: // vertical road with finish line
        g.drawRegion(images[roadIndex], 0, 0, 64, 64, 5, x, y, 0);
        g.drawImage(images[finishIndex], x, y + 20, 0);
        break;
      case 36: // vertical road with checkpoint line
        g.drawRegion(images[roadIndex], 0, 0, 64, 64, 5, x, y, 0);
        g.drawImage(images[checkpointIndex], x, y + 28, 0);

        break;

      // grassy
      case 41: // grass
        g.drawImage(images[grassIndex], x, y, 0);
        break;
      case 42: // rocks
        g.drawImage(images[rocksIndex], x, y, 0);
        break;
      case 43: // bump
          g.drawImage(images[grassBumpIndex], x, y, 0);
          break;
      case 44: // tree
          g.drawImage(images[treeIndex], x, y, 0);
          break;
      }
    }
    else if (tile >= 52 && tile <= 64) {
        // nothing is drawn for these
    }
    else if (tile >= 65 && tile <= 74) {
        // level banner
        tile = 37 + (tile - 65);
        // Banner tiles 65 to 74 map onto font pages 37 to 46, drawn on a white box at a quarter of
        // the screen height.
        int textHeight = game.font.getCharHeight();
        int timeWidth = game.font.pages[tile].length() *
                      game.font.charWidth;
        g.setColor(255,255,255);
        g.fillRect((XRallyCanvas.baseWidth - timeWidth) / 2, (XRallyCanvas.baseHeight - textHeight) / 4, timeWidth, textHeight);
        game.font.drawText(g, game.font.pages[tile], 0, XRallyCanvas.baseWidth, (XRallyCanvas.baseHeight - textHeight) / 4, 0);
    }
    else if  (tile >= 45 && tile <= 47) {
        int ti = 0;
        switch (tile) {
          case 45:
            ti = 0;
            break;
          case 46:
            ti = 1;
            break;
          case 47:
            ti = 2;
            break;
        }
        // Tiles 45, 46 and 47 show "TIME OUT", "CHECKPOINT" and "FINISH" centred on the screen.
        int timeWidth = timeMessages[ti].length() * game.font.charWidth;
        int textHeight = game.font.getCharHeight();
        g.setColor(255,255,255);
        g.fillRect((XRallyCanvas.baseWidth - timeWidth) / 2, (XRallyCanvas.baseHeight - textHeight) / 2, timeWidth, textHeight);
        game.font.drawText(g, timeMessages[ti], 0, XRallyCanvas.baseWidth, (XRallyCanvas.baseHeight - game.font.getCharHeight()) / 2, 0);
    }
    else if (tile >= 48 && tile <= 51) {
      int ri = 0;
      switch (tile) {
        case 48:
          ri = count1Index;
          break;
        case 49:
          ri = count2Index;
          break;
        case 50:
          ri = count3Index;
          break;
        case 51:
          ri = goIndex;
          break;
      }
      // Tiles 48, 49 and 50 show the "1", "2" and "3" images and 51 shows "go", all centred on the
      // screen.
      g.drawImage(images[ri], ((XRallyCanvas.baseWidth - images[ri].getWidth()) >> 1), ((XRallyCanvas.baseHeight - images[ri].getHeight()) >> 1), 0);
    }
  }
  /**
   * Sprite transform per hurdle orientation, indexed by the hazard tile minus 37.
   */
  private static final int[] carOffsets = {3,6,5,0};
  /**
   * Sprite transform per group of four car frames (none, 270, 180 and 90 degrees).
   */
  private static final int[] frameOffsets = {0,6,3,5};

  static final String[] timeMessages = {
      "TIME OUT",
      "CHECKPOINT",
      "FINISH"
  };
    // scroll position in pixels
    int scrollX;
    /**
     * Map pixel shown at the screen's top-left.
     */
    int scrollY;

    /**
     * Clip that drawClipped restores after each piece; paintRace sets it to the full screen.
     */
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;

    // in tiles
    int tileCol;
    /**
     * Map tile column and row of the first visible ring-buffer slot.
     */
    int tileRow;

    // in pixels - positive number means tiles need to be moved up or to the left
    int drawOffsetX;
    /**
     * Screen offset of the first visible slot, zero or negative. For example, scrollX 200 with
     * tileCol 3 gives -200+192 = -8.
     */
    int drawOffsetY;

    /**
     * Full recentre: sets the scroll from the car, refills the ring indexes with consecutive map
     * tiles, redraws the whole offscreen image, then refines the scroll and draw offsets.
     */
    private void updateCamera() {
      // The +16 is half the car's width, so the car's centre lands in the middle of the screen.
      scrollX = playerX - (XRallyCanvas.baseWidth >> 1) + 16;
      scrollY = playerY - (XRallyCanvas.baseHeight >> 1) + 16;

      // don't scroll off left edge
      if (scrollX < 0) { scrollX = 0; }
      // don't scroll off right edge
      if (scrollX + (viewCols << 6) > (mapWidth << 6)) { scrollX = scrollX - ((scrollX + (viewCols << 6)) - (mapWidth << 6)); }
      // don't scroll off top edge
      if (scrollY < 0) { scrollY = 0; }
      // don't scroll off bottom edge
      if (scrollY + (viewRows << 6) > (mapHeight << 6)) { scrollY = scrollY - (scrollY + (viewRows << 6) - (mapHeight << 6)); }
      // In the ring, slot colRing is a spare that is not shown; the visible slots run from
      // colRing+1 around to colRing-1. rowRing works the same way.
      tileCol = (scrollX >> 6);
      tileRow = (scrollY >> 6);

      // use the colBuf values as the pointers to the ringBuffer area being drawn
      int lowestCol = tileCol;
      colRing = colBuf.length - 1;
      if (tileCol < 0) {
        lowestCol = 0;
      }
      // Near the far edge the window is pulled back so all slots hold real map columns. For
      // example, with mapWidth 10, 4 view columns and tileCol 7, colRing becomes 0 and the slots
      // hold columns 5 to 9.
      if (tileCol + viewCols >= mapWidth) {
        colRing = 0;
        lowestCol = mapWidth - viewCols - 1;
      }

      for (int i=0;i<=viewCols;i++) {
        colBuf[i] = i + lowestCol;
      }

      rowRing = rowBuf.length - 1;
      int lowestRow = tileRow;
      if (tileRow < 0) {
        lowestRow = 0;
      }
      if (tileRow + viewRows >= mapHeight) {
        rowRing = 0;
        lowestRow = mapHeight - viewRows - 1;
      }
      for (int i=0;i<=viewRows;i++) {
        rowBuf[i] = i+lowestRow;
      }
      // Draws every slot, including the spare, so later scrolling only has to replace one row or
      // column.
      drawVisibleRows();

      // With the car right of centre, scrollX grows by the excess so the car sits exactly at half
      // the screen width. For example, with a half-width of 60 and the car 70 pixels in, scrollX
      // grows by 10. It is then clamped to the map's right edge.
      if (playerX - scrollX > (XRallyCanvas.baseWidth >> 1)) {
        scrollX -= ((XRallyCanvas.baseWidth >> 1) - (playerX - scrollX));
      }
      if (scrollX + XRallyCanvas.baseWidth > mapWidth*64) {
        scrollX -= ((scrollX + XRallyCanvas.baseWidth) - (mapWidth*64));
      }
      if (playerY - scrollY > (XRallyCanvas.baseHeight >> 1)) {
          scrollY -= ((XRallyCanvas.baseHeight >> 1) - (playerY - scrollY));
      }
      if (scrollY + XRallyCanvas.baseHeight > mapHeight*64) {
        scrollY -= ((scrollY + XRallyCanvas.baseHeight) - (mapHeight*64));
      }

      // The draw offsets must be recomputed after the scroll adjustments above so the buffer and
      // the scroll agree.
      drawOffsetX = -scrollX + (tileCol << 6);
      drawOffsetY = -scrollY + (tileRow << 6);
    }

    /**
     * Moves the visible window one column right (dir 1) or left (dir -1). It returns false at the
     * map edge, when the last or first visible column has no neighbour in that direction. On
     * success tileCol is adjusted by the caller.
     */
    private boolean shiftColumns(int dir) {
      int b = colBuf.length;
      // any screen shift that would cause 'wrapping' of map data must prevent this action
      if (colBuf[colRing-1 < 0 ? b - 1 : colRing-1] + dir == mapWidth) {
        return false;
      }
      if (colBuf[(colRing + 1) % b] + dir < 0) { // trying to shift left when on the far left edge
        return false;
      }
      // The spare slot advances with the window and wraps around the array.
      colRing += dir; // 1 or -1, to displace correctly
      if (colRing < 0) {
        colRing = b - 1;
      }
      else if (colRing == b) {
        colRing = 0;
      }
      // m is the slot after the new spare and n the slot before it.
      int m = colRing + 1;
      if (m == b) m = 0;
      int n = colRing - 1;
      if (n < 0) n = b-1;

      // On a move right, the slot before the spare receives the column b-2 past the first visible
      // one, which is the new rightmost column. On a move left, the slot after the spare receives
      // the new leftmost column.
      if (dir == 1) {
        // on the right scrolling the left column must be re-drawn
        int colNew = colBuf[m] + (b - 2);
        // The redraw is skipped when the slot already holds that column, for example on the first
        // move after updateCamera, which filled the spare.
        if (colBuf[n] != colNew) {
          colBuf[n] = colNew;
          drawColumn(n, colNew);
        }
      } else if (dir == -1) {
        // on the left scrolling the right column must be redrawn
        int colNew = colBuf[n] - (b - 2);
        if (colBuf[m] != colNew) {
          colBuf[m] = colNew;
          drawColumn(m, colNew);
        }
      }
      return true;
    }

    /**
     * Row version of shiftColumns, with the same spare-slot rules using rowBuf, rowRing and
     * mapHeight.
     */
    private boolean shiftRows(int dir) {
      int b = rowBuf.length;
      if (rowBuf[rowRing-1 < 0 ? b - 1 : rowRing-1] + dir == mapHeight) {
        return false;
      }
      if (rowBuf[(rowRing + 1) % b] + dir < 0) { // trying to shift up when on the top edge
        return false;
      }
      rowRing += dir;
      if (rowRing < 0) {
        rowRing = b - 1;
      }
      else if (rowRing == b) {
        rowRing = 0;
      }
      int m = rowRing + 1;
      if (m == b) m = 0;
      int n = rowRing - 1;
      if (n < 0) n = b-1;
      if (dir == 1) {
        // scrolling down the top row must be re-drawn
        int rowNew = rowBuf[m] + (b - 2);
        if (rowBuf[n] != rowNew) {
          rowBuf[n] = rowNew;
          drawRow(n, rowNew);
        }
      } else if (dir == -1) {
        // scrolling up the bottom row must be redrawn
        int rowNew = rowBuf[n] - (b - 2);
        if (rowBuf[m] != rowNew) {
          rowBuf[m] = rowNew;
          drawRow(m, rowNew);
        }
      }
      return true;
    }


    /**
     * Renders every slot of the ring into the offscreen image at slot*64, regardless of ring
     * order.
     */
    private void drawVisibleRows() {
      for (int i = 0; i < rowBuf.length; i++)  {
        int si = rowBuf[i];
        for (int j = 0; j < colBuf.length; j++) {
          int sj = colBuf[j];
          byte tile = mapData[sj+si*mapWidth];
          // Map codes are drawn as tile ids 16 higher.
          drawTile(offGraphics, tile + 16, (j << 6), (i << 6));
        }
      }
    }

    /**
     * row is the buffer slot and rowIndex the map row. Each slot's column comes from the current
     * colBuf.
     */
    private void drawRow(int row, int rowIndex) {
      int y = row << 6;
      int rowStart = rowIndex * mapWidth;
      for (int j=0;j<colBuf.length;j++) {
        byte tile = mapData[rowStart + colBuf[j]];
        drawTile(offGraphics, tile + 16, (j << 6), y);
      }
    }

    /**
     * col is the buffer slot and colIndex the map column. Each slot's row comes from the current
     * rowBuf.
     */
    private void drawColumn(int col, int colIndex) {
      int x = col << 6;
      for (int i=0;i<rowBuf.length;i++) {
        byte tile = mapData[rowBuf[i] * mapWidth + colIndex];
        drawTile(offGraphics, tile + 16, x, (i << 6));
      }
    }

    /**
     * One 64-pixel cell per colBuf/rowBuf slot, sized once in initBuffers.
     */
    private Image offImage; // determined during initialization
    private Graphics offGraphics; // determined during initialization

    /**
     * Map column held by each horizontal buffer slot. colRing is the index of the hidden spare
     * slot.
     */
    private int[] colBuf;
    private int colRing;

    /**
     * Map row held by each vertical buffer slot. rowRing is the index of the hidden spare slot.
     */
    private int[] rowBuf;
    private int rowRing;

    // draws the relevant part of the Image built up from ring buffer data onto the canvas
    private void drawHud(Graphics g, int hx, int hy) {
      // The visible run starts after the spare slot. When it wraps past the end of the array it is
      // drawn as two pieces placed side by side, and likewise for rows, so up to four drawClipped
      // calls are made. For example, with 5 slots and colRing 2, slots 3 and 4 (128 pixels) are
      // drawn first and slots 0 and 1 to their right.
      int numCols = colBuf.length;
      int colStart = colRing + 1;
      if (colStart == numCols) colStart = 0;
      int numRows = rowBuf.length;
      int rowStart = rowRing + 1;
      if (rowStart == numRows) rowStart = 0;
      // The run wraps unless the spare is slot 0 (visible slots 1 to end) or the last slot
      // (visible slots 0 to b-2).
      if (colStart >= colRing && colRing != 0) {
        // the visible columns wrap around the end of the ring buffer
        int leftSrcX = colStart << 6;
        int leftWidth = (numCols - colStart) << 6;
        int rightSrcX = 0;
        int rightWidth = colRing << 6;
        // Both axes wrap, so the four quadrants are drawn separately, each placed after the pieces
        // before it.
        if (rowStart >= rowRing && rowRing != 0) {
          int topSrcY = rowStart << 6;
          int topHeight = (numRows - rowStart) << 6;
          int bottomSrcY = 0;
          int bottomHeight = rowRing << 6;
          drawClipped(g, leftSrcX, topSrcY, hx, hy, leftWidth, topHeight);
          drawClipped(g, leftSrcX, bottomSrcY, hx, hy + topHeight, leftWidth, bottomHeight);
          drawClipped(g, rightSrcX, bottomSrcY, hx + leftWidth, hy + topHeight, rightWidth, bottomHeight);
          drawClipped(g, rightSrcX, topSrcY, hx + leftWidth, hy, rightWidth, topHeight);
        }
        else {
          int srcY;
          int height;
          if (rowRing == 0) {
            srcY = rowStart << 6;
            height = (numRows - rowStart) << 6;
          }
          else {
            srcY = rowStart << 6;
            height = (rowRing - rowStart) << 6;
          }
          drawClipped(g, leftSrcX, srcY, hx, hy, leftWidth, height);
          drawClipped(g, rightSrcX, srcY, hx + leftWidth, hy, rightWidth, height);
        }
      }
      else {
        // The columns are contiguous, so only the rows may need splitting.
        int srcX;
        int width;
        if (colRing == 0) {
          srcX = colStart << 6;
          width = (numCols - colStart) << 6;
        }
        else {
          srcX = colStart << 6;
          width = (colRing - colStart) << 6;
        }
        if (rowStart >= rowRing && rowRing != 0) {
          int topSrcY = rowStart << 6;
          int topHeight = (numRows - rowStart) << 6;
          int bottomSrcY = 0;
          int bottomHeight = rowRing << 6;
          drawClipped(g, srcX, topSrcY, hx, hy, width, topHeight);
          drawClipped(g, srcX, bottomSrcY, hx, hy + topHeight, width, bottomHeight);
        }
        else {
          int srcY;
          int height;
          if (rowRing == 0) {
            srcY = rowStart << 6;
            height = (numRows - rowStart) << 6;
          }
          else {
            srcY = rowStart << 6;
            height = (rowRing - rowStart) << 6;
          }
          drawClipped(g, srcX, srcY, hx, hy, width, height);
        }
      }
    }

    // copies the area (srcX, srcY, w, h) of the offscreen image to (x, y), clipped to the clip area
    private void drawClipped(Graphics g, int srcX, int srcY, int x, int y, int w, int h) {
      // imageX and imageY position the whole offscreen image so that source point (srcX, srcY)
      // lands on (x, y). For example, srcX 128 and x -10 give imageX -138.
      int imageX = x - srcX;
      int imageY = y - srcY;
      // The destination is trimmed to the screen, from 0 to clipWidth and clipHeight. Nothing is
      // drawn when a dimension becomes empty.
      if (x < 0) {
        w += x;
        x = 0;
        if (w <= 0) return;
      }
      if (x + w > clipWidth) {
        w -= (x + w) - clipWidth;
        if (w <= 0) return;
      }
      if (y < 0) {
        h += y;
        y = 0;
        if (h <= 0) return;
      }
      if (y + h > clipHeight) {
        h -= (y + h) - clipHeight;
        if (h <= 0) return;
      }
      // Clipping to the destination rectangle makes the full-image draw show only the requested
      // piece.
      g.setClip(x, y, w, h);
      g.drawImage(offImage, imageX, imageY, 0);
      // Restores the screen clip for the next piece and for the overlays drawn later.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    /**
     * Sizes the view one tile larger than the screen, plus one more if the screen is not a
     * multiple of 64, and adds one spare slot on each axis. For example, a 176-pixel width gives
     * 2+1+1 = 4 columns, 5 slots and a 320-pixel-wide image.
     */
    void initBuffers() {
      int subPixelWidth = XRallyCanvas.baseWidth;
      int subPixelHeight = XRallyCanvas.baseHeight;
      viewCols = (subPixelWidth >> 6) + 1;
      if (subPixelWidth % 64 != 0) {
        viewCols += 1;
      }
      viewRows = (subPixelHeight >> 6) + 1;
      if (subPixelHeight % 64 != 0) {
        viewRows += 1;
      }
      colBuf = new int[viewCols + 1];
      rowBuf = new int[viewRows + 1];

      // Image.createImage(width, height) gives a mutable image, so its Graphics can be kept for
      // redrawing tiles.
      offImage = Image.createImage((viewCols + 1) << 6, (viewRows + 1) << 6);
      offGraphics = offImage.getGraphics();
    }

    /**
     * Does nothing at the top of the map and clamps scrollY at 0. A new row is pulled in above
     * once the first visible slot's top edge has reached the screen top.
     */
    private void scrollUp(int by) {
      if (scrollY >0) {
        scrollY -= by;
        if (scrollY < 0) { scrollY = 0; }
        // The shift can be refused at the map's top edge, in which case tileRow stays.
        if (drawOffsetY >= 0) {
          if (shiftRows(-1)) {
            tileRow -= 1;
          }
        }
        drawOffsetY = -scrollY + (tileRow << 6);
      }
    }
    /**
     * Does nothing once the screen bottom reaches the map's bottom, and clamps scrollY so the
     * bottom stays one pixel inside the map.
     */
    private void scrollDown(int by) {
      int j = mapHeight << 6;
      if (scrollY + XRallyCanvas.baseHeight < j) {
        scrollY += by;
        if (scrollY + XRallyCanvas.baseHeight >= j) { scrollY = (j - 1) - XRallyCanvas.baseHeight; }
        int k = offImage.getHeight();
        // Shifts when the rows shown in the buffer (its height minus the spare slot) are about to
        // end above the screen bottom. For example, with a 320-pixel buffer and a 200-pixel
        // screen, the shift happens at drawOffsetY -55.
        if (drawOffsetY <= -((k - 64) - XRallyCanvas.baseHeight - 1)) {
          if (shiftRows(1)) {
            tileRow += 1;
          }
        }
        drawOffsetY = -scrollY + (tileRow << 6);
      }
    }
    /**
     * Column version of scrollUp: stops at scrollX 0 and pulls in a column on the left once the
     * first visible slot reaches the screen's left edge.
     */
    private void scrollLeft(int by) {
      if (scrollX > 0) {
        scrollX -= by;
        if (scrollX < 0) { scrollX = 0; }
        if (drawOffsetX >= 0) {
          if (shiftColumns(-1)) tileCol -= 1;
        }

        drawOffsetX = -scrollX + (tileCol << 6);
      }
    }
    /**
     * Column version of scrollDown: stops at the map's right edge and pulls in a column once the
     * buffered columns are about to end before the screen's right edge.
     */
    private void scrollRight(int by) {
      int j = mapWidth << 6;
      if (scrollX + XRallyCanvas.baseWidth < j) {
        scrollX += by;
        if (scrollX + XRallyCanvas.baseWidth >= j) { scrollX = (j - 1) - XRallyCanvas.baseWidth; }
        int k = offImage.getWidth();
        if (drawOffsetX <= -((k - 64) - XRallyCanvas.baseWidth - 1)) {
          if (shiftColumns(1)) {
            tileCol += 1;
          }
        }
        drawOffsetX = -scrollX + (tileCol << 6);
      }
    }
}
