/*
 * Runs one race of a top-down rally game: it loads a tile map, places the car on the start tile,
 * moves the car each frame, and draws the track, car, timers and popups. setup picks the level and
 * mode and sets state 0. The first update call then loads the level and starts the countdown.
 * render ends the countdown and, after a finish or time-out popup, calls back into RallyCanvas.
 * Positions, speed, angles and frame time are 16.16 fixed point, and tiles are 64 pixels square,
 * so a pixel coordinate shifted right by 6 is its tile. All drawing goes through drawSprite, whose
 * integer index picks an image or a text.
 */
package com.sellaza.games.Bang_the_Corner;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public class RaceView {

   /**
    * Popup texts, picked in drawSprite by sprite index 45 (TIME OUT), 46 (CHECKPOINT) and 47
    * (FINISH).
    */
   static final String[] messages = {"TIME OUT", "CHECKPOINT", "FINISH"};

   /**
    * Repeat flags for the four heading keys. setKey sets one whenever its key changes, so update
    * acts on the next frame. update sets it again once 75 ms have passed since the matching time
    * field, while the key stays held.
    */
   private boolean throttleUpPending = false;
   private boolean throttleDownPending = false;
   private boolean brakeUpPending = false;
   private boolean brakeDownPending = false;
   private long throttleUpTime = System.currentTimeMillis();
   private long throttleDownTime = System.currentTimeMillis();
   private long brakeUpTime = System.currentTimeMillis();
   private long brakeDownTime = System.currentTimeMillis();

   /**
    * Loaded as "/<name>.png" by loadImages; the position of each name must match the *_IMG index
    * constants below.
    */
   static final String imageNames[] =
        {"turn", "road_h", "road_v", "grass", "rocks",
        "tree", "grass_bump", "hurdle_down","hurdle_up",
        "hurdle_left","hurdle_right","timerfonts", "tracknamesfonts",
        "3_2_1_go", "car", "start", "finish","checkpoint",
        "pause_big"
   };

   static int TURN_IMG = 0; // There are four turn images combined into one.
   static int ROADH_IMG = 1;
   static int ROADV_IMG = 2;
   static int GRASS_IMG = 3;
   static int ROCKS_IMG = 4;
   static int TREE_IMG = 5;
   static int GRASSBUMPIMG = 6;
   static int HDOWN_IMG = 7;
   static int HUP_IMG = 8;
   static int HLEFT_IMG = 9;
   static int HRIGHT_IMG = 10;
   static int TIMERFONT_IMG = 11;
   static int TRACKNAMEFONT_IMG = 12;
   static int COUNTDOWN_IMG = 13;
   static int CAR_IMG = 14;
   static int START_IMG = 15;
   static int FINISH_IMG = 16;
   static int CHECKPOINT_IMG = 17;
   static int PAUSE_BIG_IMG = 18;

   /**
    * Duration of the last frame in 16.16, after the clamp in update.
    */
   int frameTime;

   RallyCanvas canvas;

   Image[] images = new Image[imageNames.length];

   int state;  // 0: not started.  1: countdown. 2: running. 3: finished (time trial). 4: finished (ghost race). 5: timed out.

   int mode;   // 0: time trial. 1: race ghost.

   /**
    * Elapsed race time in ms at each checkpoint, with the finish time in the last slot; sized like
    * this level's row of RallyCanvas.trackTimes.
    */
   private int[] splitTimes;

   /**
    * Number of tiles drawn on each side of the car's tile; the constructor recomputes these from
    * the screen size.
    */
   int visibleTilesX = 2;
   int visibleTilesY = 2;

   int levelIndex;

   /**
    * Row-major tile kinds, mapWidth per row. Adding 16 gives the drawSprite index: 0-15 are turn
    * pieces, 16 and 17 road, 18 start, 19 finish, 20 checkpoint. Any value above 20 is solid to
    * the car in updateWallCorners.
    */
   byte[] tiles;
   int mapWidth;
   int mapHeight;

   /**
    * World pixel of the view's top-left corner; negative when the map is smaller than the view on
    * that axis.
    */
   int cameraX;
   int cameraY;

   // state info

   int[] checkpoints;

   // held actions, indexed 0..5 (set through setKey)
   boolean[] keyHeld = {false, false, false, false, false, false};

   /**
    * Elapsed time at the last checkpoint; the time-trial countdown is measured from here.
    */
   long checkpointTime;

   /**
    * Set when the countdown begins and set again at GO, so elapsed restarts from 0 when the race
    * starts running.
    */
   long countdownStart;
   /**
    * Static, so all instances share it; startLevel clears it so each of the four countdown tones
    * plays once per race.
    */
   static boolean[] beepPlayed = {false, false, false, false};

   long finishTime;
   long elapsed;

   boolean showDeltaMsg = false;
   boolean showCheckpointMsg = false;
   /**
    * Both the CHECKPOINT popup (1000 ms) and the ghost delta (3000 ms) are timed from this elapsed
    * value.
    */
   long checkpointMsgTime;

   long timeOutTime;
   boolean timedOut = false;

   int checkpointIndex;

   /**
    * Absolute gap in ms to the ghost at the last checkpoint; deltaAhead tells which side of the
    * ghost the player is on.
    */
   long deltaTime;
   long ghostTime = 0;
   boolean deltaAhead = false;
   long lapStartTime;
   /**
    * Time allowed to reach the next checkpoint in time trial: the first trackTimes entry at the
    * start, then the difference between consecutive entries.
    */
   long targetTime;

   // car state

   int carX;
   int carY;

   /**
    * 16.16 position of the car's top-left corner. carX and carY hold the whole-pixel parts and are
    * refreshed at the end of moveCar.
    */
   int carXFixed;
   int carYFixed;

   final static int FRACTION_BITS = 13;
   /**
    * 1.0 in the 16.16 format.
    */
   final static int FIXED_ONE = 1 << 16;

   int prevCarX, prevCarY;

   /**
    * Set to -1 by a negative steer and to 1 by a positive one; it is 0 only after resetCar. In
    * steer it picks the speed cap.
    */
   int driftDirection;
   int lastDriftDirection;

   /**
    * Direction factors in 16.16: moveCar scales the x step by sinAngle and the y step by cosAngle.
    * resetCar sets them directly; shiftHeading recomputes them from headingIndex.
    */
   int sinAngle = FIXED_ONE;
   int cosAngle = 0;
   /**
    * moveCar moves by the absolute value of speed, so reversing is done by turning headingIndex
    * half a circle in steer. lastSpeed is speed after the last moveCar and feeds the time-out
    * check in update.
    */
   int speed;
   int lastSpeed;

   int worldMaxX;
   int worldMaxY;

   /**
    * Both are 0..15 in steps of 22.5 degrees. headingIndex drives motion and gets the +8 half-turn
    * flips in steer. altHeadingIndex changes only in shiftHeading and picks the car frame, so the
    * drawn car keeps facing the same way when the motion flips.
    */
   int headingIndex;
   int altHeadingIndex;

   /**
    * Sine of k*22.5 degrees for k = 0..15 in 16.16; 65536 is 1.0 and 46340 is about 0.7071.
    */
   static int[] sinTable = {0, 25079, 46340, 60547, 65536, 60547, 46340, 25079, 0, -25079, -46340, -60547, -65536, -60547,
         -46340, -25079};

   /**
    * Pixel limits for the car's 32x32 box, rebuilt on every moveCar by updateWallCorners from the
    * tiles around the car.
    */
   int wallRight;
   int wallBottom;
   int wallLeft;
   int wallTop;

   /**
    * Inner corner points taken from solid diagonal neighbour tiles; each is valid only while its
    * has* flag is true.
    */
   int cornerLeftX, cornerLeftY, cornerRightX, cornerRightY, cornerBottomLeftX, cornerBottomLeftY, cornerBottomRightX, cornerBottomRightY;
   boolean hasLeftCorner, hasRightCorner, hasBottomLeftCorner, hasBottomRightCorner;

   int viewWidth;
   int viewHeight;

   /**
    * Sixteen (x, y) pairs, one per turn tile kind, giving the 64x64 cell of that kind in the
    * 256x256 turn sheet. Each group of four pairs covers one 128x128 quadrant.
    */
   int[] spriteOffsets = { 0,0,64,0,0,64,64,64, 128,0,192,0,128,64,192,64, 0,128,64,128,0,192,64,192, 128,128,192,128,128,192,192,192 };

   /**
    * An image that fails to load is skipped and leaves a null slot.
    */
   void loadImages() {
      for (int i = 0; i < imageNames.length; i++) {
         try {
            images[i] = Image.createImage("/" + imageNames[i] + ".png");
         }
         catch (IOException ioe) {

         }
      }

      // build the 256x256 turn sheet from four orientations of the turn tile
      Image turns = Image.createImage(256, 256);
      Graphics g = turns.getGraphics();
      g.setClip(0, 0, 256, 256);
      // Each call copies the 128-pixel-wide turn image into one quadrant using the MIDP Sprite
      // transform codes: 2 mirror at (0,0), 0 none at (128,0), 3 rotate 180 at (0,128), 1 mirror
      // plus rotate 180 at (128,128).
      g.drawRegion(images[TURN_IMG], 0, 0, images[TURN_IMG].getWidth(), images[TURN_IMG].getHeight(), 2, 0, 0, 0);
      g.drawRegion(images[TURN_IMG], 0, 0, images[TURN_IMG].getWidth(), images[TURN_IMG].getHeight(), 0, 128, 0, 0);
      g.drawRegion(images[TURN_IMG], 0, 0, images[TURN_IMG].getWidth(), images[TURN_IMG].getHeight(), 3, 0, 128, 0);
      g.drawRegion(images[TURN_IMG], 0, 0, images[TURN_IMG].getWidth(), images[TURN_IMG].getHeight(), 1, 128, 128, 0);
      // The turn slot now holds the composed sheet, which drawSprite indexes through
      // spriteOffsets.
      images[TURN_IMG] = turns;
   }

   RaceView(RallyCanvas canvas) {

      this.canvas = canvas;

      viewWidth = RallyCanvas.fullWidth;
      viewHeight = RallyCanvas.fullHeight;

      // Integer division, so a 176-pixel view gives 2 tiles, and drawTiles covers 5 tiles per axis
      // around the car.
      visibleTilesX = viewWidth / 64;
      visibleTilesY = viewHeight / 64;

   }

   /**
    * Loads the map, finds the start and checkpoints, sizes the split and target times, and resets
    * car, camera, timers, beeps and keys. It must run before any movement, because moveCar and
    * update index tiles, checkpoints and splitTimes.
    */
   private void startLevel() {
      int tileY, tileX, offset;

      System.gc();
      loadMap();

      int startTileX = 0;
      int startTileY = 0;
      int checkpointCount = 0;

      // First pass: the last start tile found in row-major order wins, and checkpoint tiles are
      // counted so the array can be sized.
      for (tileY = 0; tileY < mapHeight; tileY++) {
         for (tileX = 0; tileX < mapWidth; tileX++) {
            if (tiles[tileY * mapWidth + tileX] == 18) {
               startTileX = tileX * 64;
               startTileY = tileY * 64;
            }
            if (tiles[tileY * mapWidth + tileX] == 20) {
               checkpointCount++;
            }
         }
      }

      // Three ints per checkpoint: tile x, tile y and a passed flag (0 or 1). Checkpoints are
      // matched by position, not by this order.
      checkpoints = new int[checkpointCount*3];
      int found = 0;

      for (tileY = 0; tileY < mapHeight; tileY++) {
         for (tileX = 0; tileX < mapWidth; tileX++) {
            if (tiles[tileY * mapWidth + tileX] == 20) {
               offset = found*3;
               checkpoints[offset] = tileX;
               checkpoints[offset + 1] = tileY;
               checkpoints[offset + 2] = 0;
               found++;
            }
         }
      }

      // One slot per trackTimes entry: one per checkpoint and then the finish.
      splitTimes = new int[RallyCanvas.trackTimes[levelIndex].length];

      targetTime = RallyCanvas.trackTimes[levelIndex][0] + 0;  // no extra time

      resetCar();

      worldMaxX = (mapWidth * 64) - 32 << FRACTION_BITS;
      worldMaxY = (mapHeight * 64) - 32 << FRACTION_BITS;

      // The car's top-left corner sits 16 pixels right and 12 down from the start tile's corner;
      // the fixed-point copies must match before moveCar runs.
      carX = startTileX + 16;
      carY = startTileY + 12;
      carXFixed = carX << 16;
      carYFixed = carY << 16;

      // The camera depends on the car position, so this must follow the placement above.
      updateCamera();

      timedOut = false;
      showDeltaMsg = false;
      showCheckpointMsg = false;
      checkpointIndex = 0;

      checkpointTime = 0;
      elapsed = 0;

      for(int i=0;i<beepPlayed.length;i++)
         beepPlayed[i]=false;

      for (int i = 0; i < keyHeld.length; i++) {
         keyHeld[i] = false;
      }

      prevCarX = carX;
      prevCarY = carY;

   }

   /**
    * Map format: one byte for the width, one for the height, then width*height tile bytes row by
    * row. It returns false when the two header bytes are missing; any other exception is swallowed
    * and it returns true.
    */
   private boolean loadMap() {
      System.gc();

      try {
         System.gc();

         InputStream inputstream = this.getClass().getResourceAsStream("/map" + (levelIndex + 1) + ".map");

         byte mw = (byte)inputstream.read();
         if (mw == -1)
            return false;

         byte mh = (byte)inputstream.read();
         if (mh == -1)
            return false;

         tiles=null;
         // The old map is dropped before the new one is allocated, so both are never held at once.
         tiles = new byte[mw*mh];

         mapWidth = mw;
         mapHeight = mh;

         int len = 0;
         int p = 0;

         // read may return fewer bytes than asked, so this loops until the array is full or the
         // stream ends.
         do {
            try {
               len = inputstream.read(tiles, p, tiles.length-p);
            }
            catch (IOException ioe) {

            }

            p+=len;

         } while ( ( len != -1 ) && ( p < tiles.length ) );

         try {
            inputstream.close();
            inputstream = null;

         }
         catch (IOException ioe) {
            ioe.printStackTrace();
         }

      } catch (Exception e) {

      }

      System.gc();

      return true;
   }

   /**
    * Draws the tiles within visibleTilesX/Y of the car's tile, at world pixel minus camera,
    * skipping any outside the map.
    */
   void drawTiles(Graphics g) {
      int centerTileX = carX >> 6;
      int centerTileY = carY >> 6;

      int tileKind = 16;

      int sx, sy;

      for (int y = centerTileY - visibleTilesY; y <= centerTileY + visibleTilesY; y++) {
         if (y >= 0 && y < mapHeight) {
            int rowOffset = y * mapWidth;
            for (int x = centerTileX - visibleTilesX; x <= centerTileX + visibleTilesX; x++) {
               if (x >= 0 && x < mapWidth) {
                  // A tile kind plus 16 is its drawSprite index; for example, checkpoint kind 20
                  // becomes 36, the checkpoint image.
                  tileKind = tiles[rowOffset + x];
                  sx = (x << 6) - cameraX;
                  sy = (y << 6) - cameraY;

                  if ((sx >= -63 || sx < viewWidth) && (sy >= -63 || sy < viewHeight))
                     drawSprite(g, tileKind + 16, sx, sy);
               }
            }
         }
      }
   }

   void drawCar(Graphics g) {
      // Maps altHeadingIndex to one of 16 car frames; the starting index 4 gives (16 - 4 + 8) % 16
      // = 4, and index 0 gives 8.
      int index = (sinTable.length - altHeadingIndex + 8) % sinTable.length;

      drawSprite(g, index, carX - cameraX, carY - cameraY);
   }

   /**
    * Draws the checkpoint popup, the ghost delta and the timers during a running race. In
    * time-trial mode it also sets state 5 and releases every key once the checkpoint allowance
    * runs out, so this render step changes race state.
    */
   void drawState(Graphics g, long currentTime) {


      long remainingt;

      if (showCheckpointMsg) {
         if (currentTime - checkpointMsgTime < 1000) {
            drawSprite(g, 46, 0, 0);
         } else {
            showCheckpointMsg = false;
         }
      }

      if (showDeltaMsg) {
         remainingt = currentTime - checkpointMsgTime;
         if (remainingt < 3000) {
            drawTimer(g, deltaTime, false);
         } else {
            showDeltaMsg = false;
         }
      }

      switch (mode) {
         case 0:
            // Example: with targetTime 20000, checkpointTime 5000 and currentTime 18000, 7000 ms
            // remain; at 25001 the value goes below zero.
            remainingt = targetTime - (currentTime - checkpointTime);
            if (remainingt < 0) {
               remainingt = 0;
               state = 5;

               for (int i = 0; i < keyHeld.length; i++) {
                  keyHeld[i] = false;
               }
            }

            // The remaining time is drawn at the bottom and the total race time at the top.
            drawTimer(g, remainingt, false);
            drawTimer(g, currentTime, true);

            break;

         case 1:
            drawTimer(g, currentTime, true);

            break;
      }

   }

   /**
    * Draws the game view. Besides drawing, it moves the countdown into state 2 and, once a finish
    * or time-out popup has shown for 3000 ms, hands the race back to RallyCanvas.
    */
   protected void render(Graphics g) {

      g.setClip(0, 0, viewWidth, viewHeight);

      switch (state) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            drawTiles(g);
            drawCar(g);

            switch (state) {
               case 1:
                  // At GO, countdownStart is reset so elapsed, and so the race clock, restarts
                  // from 0 on the next update.
                  if (drawCountdown(g, elapsed)) {
                     state = 2;
                     countdownStart = System.currentTimeMillis();
                  }

                  // During the countdown, time trial shows the full first allowance at the bottom
                  // and a zero race clock at the top.
                  if (mode == 0)
                     drawTimer(g, targetTime, false);

                  drawTimer(g, 0, true);
                  break;

               case 2:
                  drawState(g, elapsed);
                  break;

               case 3:
               case 4:
                  // FINISH shows for 3000 ms after finishTime; from then on render hands control
                  // to the canvas, the ghost race through handleRaceEnd and the time trial through
                  // finishRace(false).
                  if (elapsed - finishTime < 3000) {
                     drawSprite(g, 47, 0, 0);
                  } else if (mode == 1) {
                     canvas.handleRaceEnd();
                  } else if (mode == 0) {
                     canvas.finishRace(false);
                  }

                  drawTimer(g, finishTime, true);
                  break;

               case 5:
                  // The TIME OUT popup waits until update has seen the car stop and set timedOut
                  // and timeOutTime.
                  if (timedOut) {
                     drawTimer(g, finishTime, true);

                     if (elapsed - timeOutTime < 3000) {
                        drawSprite(g, 45, 0, 0);
                     } else {
                        canvas.finishRace(true);
                     }
                  }
                  break;
            }
            break;
      }

      // The pause icon is drawn in the bottom-right corner only while counting down or racing.
      if (state == 2 || state == 1) {
         g.drawImage(images[PAUSE_BIG_IMG], viewWidth - images[PAUSE_BIG_IMG].getWidth() - 2, viewHeight - images[PAUSE_BIG_IMG].getHeight() - 2, 0);
      }

   }

   /**
    * Only records level and mode; the level itself is loaded by the next update, because state 0
    * triggers startLevel.
    */
   void setup(int level, int mode) {
      state = 0;
      levelIndex = level;
      this.mode = mode;
   }

   public void update(int last_frameTime) {
      // Clamp the frame time to at most 6.0 (16.16 fixed point).

      if( last_frameTime >> 16 > 6)
         last_frameTime = 393216;

      // Only the whole-number part is tested, so a frame time of 6.5 passes through unchanged.
      frameTime = last_frameTime;

      long t = System.currentTimeMillis();

      if (state != 0) {
         // In state 1 this counts from the start of the countdown; after GO it counts race time.
         elapsed = t - countdownStart;
      }

      switch (state) {
         case 0:
            // State 0 loads the level on the first update after setup. State 1 has no case here,
            // so the car stays still during the countdown.
            startLevel();

            countdownStart = System.currentTimeMillis();
            state = 1;

            break;

         case 2:
         case 5:

            // Steering keys act on every frame they are held. A negative step lowers speed and a
            // positive one raises it, and steer handles turning around.
            if (keyHeld[0]) {
               steer(-2, last_frameTime);
            }

            if (keyHeld[1]) {
                steer(2, last_frameTime);
            }

	         // The heading keys turn by one 22.5-degree step at once, then again every 75 ms while
	         // held, counted from the time field that setKey or this block last set.
	         if(keyHeld[2]) {
		         if (t - throttleUpTime > 75) {
                  throttleUpPending = true;
		         }

               if(throttleUpPending) {
                  shiftHeading(-1);
                  throttleUpPending = false;
                  throttleUpTime = t;
               }
            }

	         if(keyHeld[3]) {
               if (t - throttleDownTime > 75) {
                  throttleDownPending = true;
               }

               if(throttleDownPending) {
                  shiftHeading(1);
                  throttleDownPending = false;
                  throttleDownTime = t;
               }
            }

            // The two brake keys turn the heading like keys 2 and 3 and also steer by -1, with the
            // same 75 ms repeat.
            if(keyHeld[4]) {
               if (t - brakeUpTime > 75) {
                  brakeUpPending = true;
               }

               if(brakeUpPending) {
                  shiftHeading(-1);
                  steer(-1, last_frameTime);
                  brakeUpPending = false;
                  brakeUpTime = t;
               }
            }

            if(keyHeld[5]) {
               if (t - brakeDownTime > 75) {
                  brakeDownPending = true;
               }

               if(brakeDownPending) {
                  shiftHeading(1);
                  steer(-1, last_frameTime);
                  brakeDownPending = false;
                  brakeDownTime = t;
               }
            }

            // The car moves before the camera and before the checkpoint and finish tests, so those
            // tests use this frame's position.
            moveCar(last_frameTime);

            updateCamera();

            // The tile under the car's top-left corner; for example, carX 200 is tile 3.
            int tx = carX >> 6;
            int ty = carY >> 6;

            int slen = checkpoints.length / 3;
            int offset;

            for (int i = 0; i < slen; i++) {
               offset = i*3;
               // Only a checkpoint not yet passed counts, and the break below limits each frame to
               // one checkpoint.
               if (checkpoints[offset + 2] == 0 && tx == checkpoints[offset] && ty == checkpoints[offset + 1]) {

                  splitTimes[checkpointIndex] = (int) elapsed;

                  checkpoints[offset + 2] = 1;
                  showCheckpointMsg = true;
                  checkpointMsgTime = elapsed;
                  // The next allowance is the gap between consecutive record splits; for example,
                  // trackTimes 20000 then 35000 gives 15000 ms from this checkpoint.
                  targetTime = RallyCanvas.trackTimes[levelIndex][checkpointIndex + 1] - RallyCanvas.trackTimes[levelIndex][checkpointIndex]+0;
                  checkpointTime = elapsed;
                  // Reaching a checkpoint after the time ran out but before the car stopped
                  // resumes the race.
                  if (state == 5)
                     state = 2;

                  switch (mode) {
                     case 0:
                        // time trial mode
                        checkpointIndex++;
                        break;

                     // The ghost split is read with the index before the increment, so it lines up
                     // with splitTimes[checkpointIndex].
                     case 1:
                        // ghost mode
                        loadGhostTime(checkpointIndex++);

                        // Example: ghost 30000 and player 28500 gives 1500 with deltaAhead true;
                        // player 31000 gives 1000 with deltaAhead false.
                        deltaTime = ghostTime - elapsed;
                        if (deltaTime < 0) {
                           deltaAhead = false;
                           deltaTime = -deltaTime;
                        } else {
                           deltaAhead = true;
                        }

                        showDeltaMsg = true;
                        break;
                  }

                  break;

               }
         }

         // The finish test looks one tile row below the car's tile, clamped to the map's last row
         // and column.
         int tileY = (carY + 64) >> 6;

         if (tileY >= mapHeight)
            tileY = mapHeight - 1;

         if (tx >= mapWidth)
            tx = mapWidth - 1;

         if (tiles[tileY * mapWidth + tx] == 19) {

            finishTime = elapsed;
            splitTimes[checkpointIndex] = (int) elapsed;

            // The record is offered only when every checkpoint has been passed, that is when the
            // finish split is in the last slot.
            if (checkpointIndex == splitTimes.length - 1)
               saveSplitTimes();

            switch (mode) {
               case 0:
                  state = 3;
                  break;
               case 1:
                  state = 4;
                  break;
            }

            // Keys are released so nothing carries over into the finish state.
            for (int i = 0; i < keyHeld.length; i++) {
               keyHeld[i] = false;
            }

         }

         // A time-out is confirmed only once the car has come to rest; until then the player can
         // still reach a checkpoint.
         if (state == 5 && !timedOut) {
            if (lastSpeed == 0) {
               timedOut = true;
               timeOutTime = elapsed;
               finishTime = elapsed;
            }
         }

         break;

         case 3:
            // still animating. need to drift car to a halt.
         case 4:
            // After the finish, the car only coasts: moveCar applies friction with no key input.
            moveCar(last_frameTime);
            break;
      }

   }

   /**
    * playerTimes is read as a flat table with one row of trackTimes-length splits per player; the
    * row is chosen by playerOrder[0].
    */
   void loadGhostTime(int index) {
      int tl = RallyCanvas.trackTimes[levelIndex].length;
      ghostTime = canvas.playerTimes[(canvas.playerOrder[0]*tl) + index];
   }

   void saveSplitTimes() {
      int s = splitTimes.length;

      // The stored splits for this level are replaced only when the new finish time is strictly
      // lower.
      if (splitTimes[s-1] < RallyCanvas.trackTimes[levelIndex][s-1]) {
         // improved race time!
         for (int i = 0; i < RallyCanvas.trackTimes[levelIndex].length; i++) {
            RallyCanvas.trackTimes[levelIndex][i] = splitTimes[i];
         }
      }
   }

   /**
    * Runs the countdown from the time since countdown start: frame 2 at 1-2 s, frame 1 at 2-3 s,
    * frame 0 at 3-4 s and frame 3 at 4-5 s. It returns true from 5 s on.
    */
   private boolean drawCountdown(Graphics g, long t) {

      int x = viewWidth - 60;
      int y = viewHeight - 24;

      x = x >> 1;
      y = y >> 1;

      if (t >= 5000) {
         return true;
      }
      else if (t >= 4000) {
         drawSprite(g, 48+3, 0, 0);
         if(!beepPlayed[3]) {
            // playTone takes a MIDI note, a duration in ms and a volume. Each tone plays once per
            // race, guarded by its beepPlayed slot, and only when sound is on.
            beepPlayed[3]=true;
            if(canvas.soundEnabled)
               try { Manager.playTone(100,500,100); } catch(Exception e) { }
          }
      }
      else if (t >= 3000) {
         drawSprite(g, 48+0, 0, 0);
         if(!beepPlayed[2]) {
            beepPlayed[2]=true;
            if(canvas.soundEnabled)
               try { Manager.playTone(96,300,100); } catch(Exception e) { }
          }
      }
      else if(t >= 2000) {
         drawSprite(g, 48+1, 0, 0);
         if(!beepPlayed[1]) {
            beepPlayed[1]=true;
            if(canvas.soundEnabled)
               try { Manager.playTone(96,300,100); } catch(Exception e) { }
          }
      }
      else if(t >= 1000) {
         drawSprite(g, 48+2, 0, 0);
         if(!beepPlayed[0]) {
            beepPlayed[0]=true;
            if(canvas.soundEnabled)
               try { Manager.playTone(96,300,100); } catch(Exception e) { }
          }
      }

      // The track name sprite is 65 plus the level, drawn a quarter of the way down the view.
      drawSprite(g, 65+levelIndex, 0, (viewHeight - 11) >> 2);

      return false;
   }

   /**
    * Draws t milliseconds as minutes:seconds:hundredths with eight 15-pixel glyphs, at the top
    * when right is true and at the bottom otherwise.
    */
   private void drawTimer(Graphics g, long t, boolean right) {

      int y = right?0:viewHeight-13;

      // Example: t = 83456 gives 83 s and 45 hundredths, so min 1 and sec 23 are drawn as
      // 01:23:45.
      int tx = (int)(t/1000);
      int ms = (int)(t-(tx*1000))/10;

      int min = (int)(tx/60);
      int sec = (int)(tx%60);

      // The eight glyphs span about 120 pixels and are centred; the ghost delta is shifted 15
      // pixels left to make room for its sign glyph.
      int x = (viewWidth - 120 + ((!right && mode==1)?-15:0)) >> 1;
      int xx = viewWidth - x;
      int dd;

      // digits are drawn right to left
      xx-=15;
      // The pairs run right to left: hundredths, separator (sprite 64), seconds, separator,
      // minutes. Each step adds one more pixel, so glyphs are spaced 14 pixels apart.
      drawSprite(g, 52 + (dd=(ms%100)%10), xx, y);
      drawSprite(g, 52 + (ms%100-dd)/10, (xx-=15)+1, y);

      drawSprite(g, 64, (xx-=15)+2, y);

      drawSprite(g, 52 + (dd=sec%10), (xx-=15)+3, y);
      drawSprite(g, 52 + (sec-dd)/10, (xx-=15)+4, y);

      drawSprite(g, 64, (xx-=15)+5, y);

      drawSprite(g, 52 + (dd=min%10), (xx-=15)+6, y);
      drawSprite(g, 52 + (min-dd)/10, (xx-=15)+7, y);

      xx-=15;

      // In ghost mode the bottom timer is the delta, led by glyph 63 when ahead of the ghost and
      // glyph 62 when behind.
      if(!right && mode==1) {
         if(deltaAhead)
            drawSprite(g, 52+11, xx+9, y);
         else
            drawSprite(g, 52+10, xx+9, y);
      }

   }

   /**
    * Releases every held action except the given index, so at most one action stays held after a
    * press.
    */
   void releaseKeysExcept(int excludeKey) {

      for(int i=0;i<6;i++)
         if(excludeKey!=i)
            keyHeld[i] = false;
   }

   /**
    * Maps input codes to actions: 4 and 5 steer (actions 0 and 1), 2 and 3 turn the heading (2 and
    * 3), 6 and 7 brake-turn (4 and 5). Any other code is ignored.
    */
   void setKey(int key, boolean pressed) {

      switch(key) {

         case 4:
            keyHeld[0] = pressed;

            if(pressed) {
               releaseKeysExcept(0);
            }
            break;

         case 5:
            keyHeld[1] = pressed;

            if(pressed) {
               releaseKeysExcept(1);
            }
            break;

         case 2:
            keyHeld[2] = pressed;

            if(pressed) {
               releaseKeysExcept(2);
            }

            // Set on both press and release, so the next update turns at once if the key is still
            // held, and the 75 ms repeat counts from here.
            throttleUpPending = true;
            throttleUpTime = System.currentTimeMillis();

            break;

         case 3:
            keyHeld[3] = pressed;

            if(pressed) {
               releaseKeysExcept(3);
            }

            throttleDownPending = true;
            throttleDownTime = System.currentTimeMillis();
            break;

          case 6:
            keyHeld[4] = pressed;

            if(pressed) {
               releaseKeysExcept(4);
            }

            brakeUpPending = true;
            brakeUpTime = System.currentTimeMillis();
            break;

         case 7:
            keyHeld[5] = pressed;

            if(pressed) {
               releaseKeysExcept(5);
            }

            brakeDownPending = true;
            brakeDownTime = System.currentTimeMillis();
            break;

      }

   }

   /**
    * Centres the car's 32x32 box in the view and clamps to the map edges.
    */
   void updateCamera() {

      int x = carX + 16;
      int y = carY + 16;

      int mw = mapWidth << 6;
      int mh = mapHeight << 6;

      int w = viewWidth;
      int h = viewHeight;

      x -= (w >> 1);
      y -= (h >> 1);

      // Example: a 176-wide view on a 640-pixel map has a limit of 464, so a car at x 50 gives 66
      // - 88 = -22, clamped to 0.
      if(w < mw) {
         int wd = mw - w;
         if (x < 0) {
            x = 0;
         }
         if (x > 0 && x > wd){
            x = wd;
         }
      }
      else {
         // When the map is no wider than the view, it is centred, with a negative camera offset.
         x = -((mw - w) >> 1);
      }

      if(h < mh) {
         int hd = mh - h;
         if (y < 0) {
            y = 0;
         }
         if (y > 0 && y > hd){
            y = hd;
         }

      }
      else {
         y = -((mh - h) >> 1);
      }

      cameraX = x;
      cameraY = y;
   }

   /**
    * Puts the car at rest at heading 4 with x-only direction factors; position is left to the
    * caller.
    */
   void resetCar() {
      driftDirection = 0;
      lastDriftDirection = 0;
      sinAngle = FIXED_ONE;
      cosAngle = 0;
      lastSpeed = 0;
      headingIndex = 4;
      altHeadingIndex = 4;
      speed = 0;
   }

   /**
    * Changes speed by s times frame time. When the sign of speed no longer matches driftDirection,
    * it turns headingIndex half a circle, then caps speed by direction.
    */
   void steer(int s, int fr) {

      // Example: s = 2 and fr = 1.0 (65536) add 131072, that is 2.0.
      speed += RallyCanvas.multiplyFixed(s << 16, fr);
      int slen = sinTable.length;

      // The first steer after a reset fixes the direction. A negative step also turns the heading
      // around: 4 becomes 12, so shiftHeading gives cosAngle -1.0, while a positive step keeps
      // heading 4 with cosAngle 1.0.
      if(driftDirection == 0) {
         if(s < 0) {
            headingIndex = (headingIndex+8) % slen;
            driftDirection = -1;
            lastDriftDirection = -1;

         }
         else {
            driftDirection = 1;
            lastDriftDirection = 1;
         }
      }
      else {
         // Speed crossing zero swaps the direction and flips the heading by 8, so moveCar, which
         // uses the absolute speed, keeps moving along the signed direction.
         if(speed > 0) {
            if (driftDirection < 0) {
               driftDirection = 1;
               headingIndex = (headingIndex + 8) % slen;
            }
         }
         else
            if(speed < 0) {
               if (driftDirection > 0) {
                  driftDirection = -1;
                  headingIndex = (headingIndex + 8) % slen;
               }
         }
      }

      // With zero step this only recomputes sinAngle and cosAngle from headingIndex, and does
      // nothing if speed is 0.
      shiftHeading(0);

      // clip speed

      int maxv1 = 622592;
      // Caps: 622592 (9.5) for direction -1 and 196608 (3.0) for direction 1.
      int maxv2 = 196608;

      if(driftDirection == -1) {
         if (speed > maxv1)
            speed = maxv1;
         if (speed < -maxv1)
            speed = -maxv1;
      }
      else
         if(driftDirection == 1) {
            if (speed > maxv2)
               speed = maxv2;
            if (speed < -maxv2)
               speed = -maxv2;
      }

   }

   /**
    * Turns both heading indices by s steps of 22.5 degrees and recomputes the direction factors. s
    * is -1, 0 or 1, so one wrap by 16 keeps them in 0..15.
    */
   void shiftHeading(int s) {

       // no drifting when the car is at rest!
       if(speed == 0) {
          return;
       }

       altHeadingIndex += s;
       headingIndex += s;

       int slen = sinTable.length;

       if(headingIndex >= slen)
         headingIndex -= slen;
       else
         if(headingIndex < 0)
            headingIndex += slen;

       if(altHeadingIndex >= slen)
         altHeadingIndex -= slen;
       else
         if(altHeadingIndex < 0)
            altHeadingIndex += slen;

       // sinTable[h + 4] is the sine shifted by 90 degrees; it drives x, and sinTable[h] drives y.
       // Example: heading 4 gives sinAngle 0 and cosAngle 65536.
       sinAngle = sinTable[(headingIndex+4) % slen];
       cosAngle = sinTable[headingIndex];

   }

   /**
    * Moves the car one frame: it rebuilds walls, steps the position by speed and direction,
    * applies friction, clamps the 32x32 box to the walls, then rounds corners if no wall was hit.
    * Hitting a wall slows the car further.
    */
   void moveCar(int t) {
       // Walls are taken around the tile holding the point 8 pixels right of and below the car's
       // top-left corner.
       int x1 = ((carXFixed >> 16) + 8) >> 6;
       int y1 = ((carYFixed >> 16) + 8) >> 6;

       updateWallCorners(x1, y1);

       int dx;
       int dy;
       int step;

       if (speed != 0) {
          step = RallyCanvas.multiplyFixed(sinAngle, Math.abs(speed));
          dx = RallyCanvas.multiplyFixed(step, t);
          dy = RallyCanvas.multiplyFixed(RallyCanvas.multiplyFixed(cosAngle,Math.abs(speed)), t);
          carXFixed = RallyCanvas.addFixed(carXFixed, dx);
          carYFixed = RallyCanvas.addFixed(carYFixed, dy);
       }

       // Friction of 0.125 per unit of frame time; at frame time 1.0 a speed of 3.0 stops after 24
       // frames with no input. A wall contact adds 0.25 more.
       int decel = RallyCanvas.multiplyFixed(8192, t);
       int brakeStep = RallyCanvas.multiplyFixed(16384, t);

       // Friction only brings speed towards zero, never past it.
       if (speed > 0) {
          speed = RallyCanvas.subtractFixed(speed, decel);
          if (speed < 0) {
             speed = 0;
          }
       } else {
          speed = RallyCanvas.addFixed(speed, decel);
          if (speed > 0) {
             speed = 0;
          }
       }

       boolean offscreen = false;

       int maxOffscreen = 0;
       int ix = carXFixed >> 16;
       int iy = carYFixed >> 16;

       // Each side clamps the box inside the walls and marks a hit. The right and bottom tests use
       // the 32-pixel box size.
       if (ix < wallLeft) {
          maxOffscreen = wallLeft - ix;
          carXFixed = wallLeft << 16;
          offscreen = true;
       }

       int carw = 32;
       int carh = 32;

       if ((carXFixed >> 16) + carw > wallRight) {

          int delta = ((carXFixed >> 16) + carw) - wallRight;
          if (delta > maxOffscreen) maxOffscreen = delta;

          carXFixed = (wallRight - carw) << 16;
          offscreen = true;
       }

       if ((carYFixed >> 16) < wallTop) {

          int delta = wallTop - (carYFixed >> 16);
          if (delta > maxOffscreen) maxOffscreen = delta;

          carYFixed = wallTop << 16;
          offscreen = true;
       }

       if ((carYFixed >> 16) + carh > wallBottom) {

          int delta = ((carYFixed >> 16) + carh) - wallBottom;
          if (delta > maxOffscreen) maxOffscreen = delta;

          carYFixed = (wallBottom - carh) << 16;
          offscreen = true;
       }

       // corners are only rounded when no wall was hit
       if (!offscreen) {
          ix = carXFixed >> 16;
          iy = carYFixed >> 16;

          // Top-left corner: if the box's top-left lies up-left of the corner point, it is pushed
          // out along the axis with less overlap. Example: corner (193,193) and box at (185,190)
          // overlap by 8 in x and 3 in y, so y moves to 193.
          if (hasLeftCorner) {

             if (ix < cornerLeftX && iy == cornerLeftY) {
                carYFixed = cornerLeftY << 16;
             } else if (ix == cornerLeftX && iy < cornerLeftY) {
                carXFixed = cornerLeftX << 16;
             } else if (ix <= cornerLeftX && iy <= cornerLeftY) {

                if ((cornerLeftX - ix) > (cornerLeftY - iy)) {
                   // we're off the corner to the left
                   carYFixed = cornerLeftY << 16;
                } else if ((cornerLeftX - ix) < (cornerLeftY - iy)) {
                   // we're off the corner to the top
                   carXFixed = cornerLeftX << 16;
                } else {
                   // On a tie both axes go to the corner. When neither the left nor the top
                   // neighbour is solid (only the diagonal is), y is set one pixel above it.
                   if (wallLeft != cornerLeftX && wallTop != cornerLeftY) {
                      carXFixed = cornerLeftX << 16;
                      carYFixed = (cornerLeftY - 1) << 16;
                   } else {
                      carXFixed = cornerLeftX << 16;
                      carYFixed = cornerLeftY << 16;
                   }
                }
             }
          }

          if (hasRightCorner) {

             if ((ix + carw) > cornerRightX && iy == cornerRightY) {
                carYFixed = cornerRightY << 16;
             } else if ((ix + carw) == cornerRightX && iy < cornerRightY) {
                carXFixed = (cornerRightX - carw) << 16;
             } else if ((ix + carw) >= cornerRightX && iy <= cornerRightY) {

                if (((ix + carw) - cornerRightX) > (cornerRightY - iy)) {
                   // we're off the corner to the right
                   carYFixed = cornerRightY << 16;
                } else if (((ix + carw) - cornerRightX) < (cornerRightY - iy)) {
                   // we're off the corner to the top
                   carXFixed = (cornerRightX - carw) << 16;
                } else {
                   if (wallRight != cornerRightX && wallTop != cornerRightY) {
                      carXFixed = (cornerRightX - carw) << 16;
                      carYFixed = (cornerRightY - 1) << 16;
                   } else {
                      carXFixed = (cornerRightX - carw) << 16;
                      carYFixed = cornerRightY << 16;
                   }
                }
             }
          }

          if (hasBottomLeftCorner) {

             if (ix < cornerBottomLeftX && (iy + carh) == cornerBottomLeftY) {
                carYFixed = (cornerBottomLeftY - carh) << 16;
             } else if (ix == cornerBottomLeftX && (iy + carh) > cornerBottomLeftY) {
                carXFixed = cornerBottomLeftX << 16;
             } else if (ix <= cornerBottomLeftX && (iy + carh) >= cornerBottomLeftY) {

                if ((cornerBottomLeftX - ix) < ((iy + carh) - cornerBottomLeftY)) {
                   // we're off the corner to the left
                   carXFixed = cornerBottomLeftX << 16;
                } else if ((cornerBottomLeftX - ix) > ((iy + carh) - cornerBottomLeftY)) {
                   // we're off the corner to the bottom
                   carYFixed = (cornerBottomLeftY - carh) << 16;
                } else {
                   if (wallLeft != cornerBottomLeftX && wallBottom != cornerBottomLeftY) {
                      carXFixed = cornerBottomLeftX << 16;
                      carYFixed = (cornerBottomLeftY - carh + 1) << 16;
                   } else {
                      carXFixed = cornerBottomLeftX << 16;
                      carYFixed = (cornerBottomLeftY - carh) << 16;
                   }
                }
             }
          }

          if (hasBottomRightCorner) {
             if ((ix + carw) > cornerBottomRightX && (iy + carh) == cornerBottomRightY) {
                carYFixed = (cornerBottomRightY - carh) << 16;
             } else if ((ix + carw) == cornerBottomRightX && (iy + carh) > cornerBottomRightY) {
                carXFixed = (cornerBottomRightX - carh) << 16;
             } else if ((ix + carw) >= cornerBottomRightX && (iy + carh) >= cornerBottomRightY) {

                if (((ix + carw) - cornerBottomRightX) > ((iy + carh) - cornerBottomRightY)) {
                   // we're off the corner to the right
                   carYFixed = (cornerBottomRightY - carh) << 16;
                } else if (((ix + carw) - cornerBottomRightX) < ((iy + carh) - cornerBottomRightY)) {
                   // we're off the corner to the bottom
                   carXFixed = (cornerBottomRightX - carw) << 16;
                } else {
                   if (wallRight != cornerBottomRightX && wallBottom != cornerBottomRightY) {
                      carXFixed = (cornerBottomRightX - carw) << 16;
                      carYFixed = (cornerBottomRightY - carh + 1) << 16;
                   } else {
                      carXFixed = (cornerBottomRightX - carw) << 16;
                      carYFixed = (cornerBottomRightY - carh) << 16;
                   }
                }
             }
          }
       }

       // A wall contact removes brakeStep on top of friction, again stopping at zero.
       if (offscreen) {

          if (speed > 0) {
             speed = RallyCanvas.subtractFixed(speed, brakeStep);
             if (speed < 0) {
                speed = 0;
             }
          } else {
             speed = RallyCanvas.addFixed(speed, brakeStep);
             if (speed > 0) {
                speed = 0;
             }
          }
       }

       // The pixel fields are updated only after all clamping, so drawing and checkpoint tests see
       // the corrected position.
       prevCarX = carX;
       prevCarY = carY;
       carX = carXFixed >> 16;
       carY = carYFixed >> 16;

       lastSpeed = speed;

   }

   /**
    * Rebuilds the walls and corners from the tile at (x1, y1), clamped into the map, and its eight
    * neighbours. A neighbour above 20 is solid, and its wall sits one pixel inside the car's tile;
    * the map edge is the wall otherwise.
    */
   void updateWallCorners(int x1, int y1) {

      if(x1 >= mapWidth)
         x1 = mapWidth - 1;

      if(x1 < 0)
         x1 = 0;

      if(y1 >= mapHeight)
         y1 = mapHeight - 1;

      if(y1 < 0)
         y1 = 0;

      wallLeft = 0;

      // Example: in tile column 3 with a solid left neighbour, wallLeft is 193; with a solid right
      // neighbour, wallRight is 255.
      if(x1-1 >= 0)
         if(tiles[y1 * mapWidth + (x1-1)] > 20) {
            wallLeft = (x1 << 6) + 1;
       }

      wallRight = mapWidth << 6;

      if(x1+1 < mapWidth)
         if(tiles[y1 * mapWidth + (x1+1)] > 20) {
            wallRight = ((x1+1) << 6) - 1;
       }

      hasLeftCorner = false;
      hasRightCorner = false;

      wallTop = 0;

      // The row above gives the top wall and the two upper corners. Each corner is the inner
      // corner of the car's tile next to a solid diagonal tile.
      if(y1-1 >= 0) {
         int zx = ((y1 - 1) * mapWidth);

         if(tiles[zx + x1] > 20)
            wallTop = (y1 << 6) + 1;

         if(x1+1 < mapWidth)
            if(tiles[zx + (x1+1)] > 20) {
               cornerRightX = ((x1+1) << 6) - 1;
               cornerRightY = (y1 << 6) + 1;

               hasRightCorner = true;
            }

         if(x1-1 >= 0)
            if(tiles[zx + (x1-1)] > 20) {
               cornerLeftX = (x1 << 6) + 1;
               cornerLeftY = (y1 << 6) + 1;

               hasLeftCorner = true;
            }

       }

       hasBottomLeftCorner = false;
       hasBottomRightCorner = false;

       // The row below gives the bottom wall and the two lower corners in the same way.
       wallBottom = mapHeight << 6;

       if(y1+1 < mapHeight) {

          if(tiles[(y1+1) * mapWidth + x1] > 20)
          wallBottom = ((y1+1) << 6) - 1;

          if(x1+1 < mapWidth)
             if(tiles[(y1+1) * mapWidth + (x1+1)] > 20) {
                cornerBottomRightX = ((x1+1) << 6) - 1;
                cornerBottomRightY = ((y1+1) << 6) - 1;

                hasBottomRightCorner = true;
             }

          if(x1-1 >= 0)
             if(tiles[(y1+1) * mapWidth + (x1-1)] > 20) {
                cornerBottomLeftX = (x1 << 6) + 1;
                cornerBottomLeftY = ((y1+1) << 6) - 1;

                hasBottomLeftCorner = true;
             }

       }

   }

   /**
    * Sprite indices: 0-15 car frames, 16-31 turn cells, 32-36 and 41-44 plain tiles, 37-40
    * hurdles, 45-47 popups, 48-51 countdown frames, 52-64 timer glyphs, 65-74 track names. Any
    * other index draws nothing.
    */
   void drawSprite(Graphics g, int drawIndex, int x, int y) {


      // turn
      if(drawIndex >= 16 && drawIndex <= 31) {
         // Each strip draw narrows the clip to one cell, shifts the sheet so that cell lands at
         // (x, y), then restores the full-view clip.
         g.clipRect(x, y, 64, 64);
         g.drawImage(images[TURN_IMG],x - spriteOffsets[(drawIndex - 16) << 1], y - spriteOffsets[((drawIndex - 16) << 1) + 1], 0);
         g.setClip(0, 0, viewWidth, viewHeight);
      }
      // hurdle state
      else
         if(drawIndex >= 37 && drawIndex <= 40) {
         switch(drawIndex) {
            case 37:    // HUP_STATE
               g.drawImage(images[HUP_IMG], x, y, 0);
               break;
            case 38:    // HRIGHT_STATE
               g.drawImage(images[HRIGHT_IMG], x, y, 0);
               break;
            case 39:    // HLEFT_STATE
               g.drawImage(images[HLEFT_IMG], x, y, 0);
               break;
            case 40:    // HDOWN_STATE
               g.drawImage(images[HDOWN_IMG], x, y, 0);
               break;
         }
      }
      // tile
      else
         if((drawIndex >= 32 && drawIndex <= 36)||(drawIndex >= 41 && drawIndex <= 44)) {
         int tile_index = (drawIndex-32)<<1;

         switch(drawIndex) {

            case 32:       // ROADH_TILE
               g.drawImage(images[ROADH_IMG], x, y, 0);
               break;
            case 33:
               g.drawImage(images[ROADV_IMG], x, y, 0);
               break;
            case 34:
               g.drawImage(images[START_IMG], x, y, 0);
               break;
            case 35:
               g.drawImage(images[FINISH_IMG], x, y, 0);
               break;
            case 36:
               g.drawImage(images[CHECKPOINT_IMG], x, y, 0);
               break;
            case 41:
               g.drawImage(images[GRASS_IMG], x, y, 0);
               break;
            case 42:
               g.drawImage(images[ROCKS_IMG], x, y, 0);
               break;
            case 43:
               g.drawImage(images[GRASSBUMPIMG], x, y, 0);
               break;
            case 44:
               g.drawImage(images[TREE_IMG], x, y, 0);
               break;
       	}
       }
      // car
      else
         if(drawIndex >= 0 && drawIndex <= 15) {

         // The car sheet is one row of 36x36 frames, so frame n starts at n * 36.
         g.clipRect(x, y, 36, 36);

         g.drawImage(images[CAR_IMG],x - drawIndex * 36, y, 0);
         g.setClip(0, 0, viewWidth, viewHeight);
      }
      // "time"
      else
         if(drawIndex >= 52 && drawIndex <= 64) {

         // Timer glyphs are 15x13 cells in one row; 52-61 are digits, 62 and 63 the delta signs,
         // and 64 the separator.
         g.clipRect(x, y, 15, 13);
         g.drawImage(images[TIMERFONT_IMG],x-((drawIndex-52)*15), y, 0);
         g.setClip(0, 0, viewWidth, viewHeight);
      }
      else // name of rally
         if(drawIndex >= 65 && drawIndex <= 74) {
         // Track names come from the canvas renderer's pages, from entry 37 onwards, centred
         // horizontally.
         drawText(g, canvas.renderer.pages[37+(drawIndex-65)], 0, y, true, false);
      }
      else // popups
         if(drawIndex >= 45 && drawIndex <= 47) {
         int msg_index = 0;

         switch(drawIndex) {
            case 45:
               msg_index = 0;
               break;
            case 46:
               msg_index = 1;
               break;
            case 47:
               msg_index = 2;
               break;
         }

         drawText(g, messages[msg_index], 0, 0, true, true);
       }
       // countdown popup
       else
          if(drawIndex >= 48 && drawIndex <= 51) {

            // Countdown frames are 60x24 cells, drawn centred in the view and offset by (x, y).
            int w = viewWidth - 60;
            int h = viewHeight - 24;

            w = w >> 1;
            h = h >> 1;

            g.clipRect(x+w, y+h, 60, 24);
            g.drawImage(images[COUNTDOWN_IMG],(x+w)-((drawIndex-48)*60), (y+h), 0);
            g.setClip(0, 0, viewWidth, viewHeight);
          }

   }

   /**
    * Draws text centred on the chosen axes with the track-name font: 17 pixels across and 11 down
    * per letter. Only A-Z are drawn; any other character leaves a gap.
    */
   final void drawText(Graphics g, String text, int sx, int sy, boolean alignH, boolean alignV) {

      text = text.toUpperCase();

      int x1 = sx;
      int y1 = sy;
      int size = 0;

      int offset2;
      int index = -1;
      int textLength = text.length();

      int charWidth = 17;
      int charHeight = 11;

      if(alignH) {
         // Example: 8 letters on a 176-wide view start at (176 - 136) / 2 = 20.
         x1 = (viewWidth - (textLength * charWidth)) >> 1;
      }

      if(alignV) {
         y1 = (viewHeight - charHeight) >> 1;
      }

      // The caller's clip is saved and restored after each letter, so the text stays inside any
      // clip already set.
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();

      for(int i=0;i<textLength;i++) {

         offset2=-1;

         char p = text.charAt(i);

         if(p >= 'A' && p <= 'Z') {
            // The font is one column of letters, each 11 pixels below the last; 'C' is shifted up
            // by 22.
            offset2 = (p-'A') * charHeight;
         }

         if(offset2 != -1) {

            g.clipRect(x1+(i*charWidth), y1, charWidth, charHeight);
            g.drawImage(images[TRACKNAMEFONT_IMG],(x1+(i*charWidth)), (y1-offset2), 0);
            g.setClip(cx, cy, cw, ch);

         }

      }

   }

}
