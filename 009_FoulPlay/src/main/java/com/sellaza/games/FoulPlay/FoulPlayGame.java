package com.sellaza.games.FoulPlay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * FoulPlayGame - ResourceCanvas subclass that runs the game loop and renders the menus.
 *
 * Responsibilities:
 * - Render the loading and menu screens while no match is running.
 * - Provide menu rendering and input menu navigation.
 * - Draw the selected UI highlight for menu items.
 * - Load and save settings and high scores.
 */
public class FoulPlayGame extends ResourceCanvas implements Runnable {
   //game state ..
   int state = -1;
   
   //saved settings
   //true, if music is enabled
   boolean musicEnabled = true;
   //true, if sound is enabled
   boolean sfxEnabled = true;
   //true, if hints are enabled
   boolean hintsEnabled = true;
   
   //selected string group ..
   int savedLevel = 0;

   //game thread
   private Thread gameThread;

   //a reference to midlet ..
   FoulPlayMain midlet;

   //music and sounds
   SoundManager soundManager;

   //stores if application finished execution or not
   private boolean finished = false;

   //screen translation ..
   int offsetX = 0;
   int offsetY = 0;
   
   //the running instance ..
   static FoulPlayGame current;
   
   //used for clearing remaining screen when transitions ..
   boolean needsClear = true;

   //the screen rect available for the menu list ..
   static int marginX = 0;
   static int panelY = 0;
   static int panelHeight = 0;
   static int panelWidth = 0;
   static {
      //the screen rect available for the menu list ..
      marginX = 4;
      // This gives panelWidth 119, and the line below gives panelHeight 92, so the menu panel
      // spans y 57..149.
      panelWidth = 123 - marginX;
      panelY = 57;
      panelHeight = 149 - panelY;
   }
   
   //scroll offset for the read only lists ..
   private int scrollOffset = 0;
   //scroll offset used for high scores list ..
   int listScroll = 0;
   
   //menu highlight setup
   static int barWidth = 0;
   static int lineHeight = 0;
   static {
      //the highlight region
      //width ..
      barWidth = 90;
      //height ..
      lineHeight = 10;
   }
   
   //match ..
   GameScreen match;

   //flag for clearing the name entry screen ..
   private boolean blank = false;
   //last time the name char blinked ..
   private long lastBlinkTime;
   
   //last time the frame was drawn ..
   private long frameTime2 = 0;
   
   // the time when the current state was started ..
   private long stateStartTime = 0;
   
   // score passed to the high-score check state ..
   private int pendingScore;
   
   //music and sounds to load at the start ..
   static final String[] soundFiles2 = new String[] {
      "/song.mid",
      "/whistle_start.wav",
      "/kick_05s.wav"
   };
   //parameter passed with each music/sound ..
   static final int[] soundLoops2 = new int[] {
      0,1,1
   };
   
   //keep track of score and player rank ..
   int score;
   int rank;
   
   //entered player name ..
   String playerName = "AAA";
   //current name position in string ..
   private int nameCursor;
   //flag for name blinking ..
   private boolean cursorVisible;
    
   // list of available high scores' names ..
   static String[] highNames = new String[] {
      "XEN", "DEX","XEN", "DEX","XEN", "DEX","XEN", "DEX","XEN", "DEX"
   };
   // list of available high scores ..
   static int[] highScores = new int[] {
      4000, 3000, 2000, 1000, 900, 800, 700, 600, 500, 400
   };

   //total 5 items in main menu ..
   static final int[] mainMenuItems = new int[] {
      // play settings high-scores text-page quit
      0,     1,   2,         3, 4,
   };
   //total 4 items for pause menu ..
   static final int[] pauseMenuItems = new int[] {
      // resume settings text-page abort
      5,     1,       3,        6,
   };
   //total 5 items for settings menu ..
   static final int[] settingsItems = new int[] {
      // level   music    sfx	hints back
      19,     7,      8, 9, 10,
   };
   /**
    * Entries 0, 1 and 2 match screen numbers 0 (main), 1 (settings) and 2 (pause).
    */
   static final int[][] menuItems = new int[][] {
      // main settings;
      mainMenuItems,  settingsItems,
      // pause
      pauseMenuItems, new int[]{}, new int[]{},
      new int[]{}, new int[]{},new int[]{},new int[]{},new int[]{},
   };

   // game screen to display for state 2
   // 0 = main-menu;
   // 1 = settings
   // 2 = pause
   // 3 = high-scores
   // 4 = scrolling text
   // 5 = name entry
   // 6 = result
   // 7 = message
   // 8 = levels selection
   // 9 = quit confirmation
   // 10 = abort confirmation
   private int screen = -1;
   // selected menu cursor
   private int cursor = 0;
   //remember the previous screen (to return to from sub screens),  
   private int previousScreen = -1;
   //remember the previous cursor (to return to from sub screens),  
   private int previousCursor = 0;
   //return screen ..
   private int returnScreen = -1;
      
   /**
    * Moves the value up or down by the pressed action, wrapping around the given interval.
    * @param value the value to move
    * @param lowerBound the minimum value returned
    * @param upperBound maximum value return
    * @return the moved value, upperBound when moving up from lowerBound or lowerBound when moving down from upperBound
    */
   private int wrapCursor(int value, int lowerBound, int upperBound) {
      //up
      if (super.pressedAction == 4) {
         // Action 4 moves up and action 5 moves down, and both wrap. Example with bounds 0..4: up
         // from 0 gives 4 and down from 4 gives 0. Any other action returns the value unchanged.
         if (value > lowerBound) {
            value--;
         } else {
            value = upperBound;
         }
      } else {
         //down
         if (super.pressedAction == 5) {
            if (value < upperBound) {
               value++;
            } else {
               value = lowerBound;
            }
         }
	  }
      return value;
   }
   
   /**
    * Creates FoulPlayGame.
    * @param title midlet reference
    */
   FoulPlayGame(FoulPlayMain title) {
      midlet = title;
      //init display method ..
      display = Display.getDisplay(FoulPlayMain.instance);
      //remember the running instance ..
      current = this;
   }
   
   /**
    * Start the game loop.
    */
   void startLoop() {
      //init screen size
      initScreenSize();
      //translation to center viewport ..
      offsetX = (screenWidth - virtualWidth) / 2;
      // Centers the virtual area. Example: a screenWidth of 176 with a virtualWidth of 128 gives
      // an offsetX of 24. The offset is negative when the screen is smaller than the virtual area.
      offsetY = (screenHeight - virtualHeight) / 2;
      //time when title was started
      stateStartTime = System.currentTimeMillis();
      //change state
      state = 0;
      //clear screen ..
      needsClear = true;
      finished = false;
      //start game thread
      gameThread = new Thread(this);
      gameThread.start();
   }

   //requests the pause menu ..
   void pauseGame() {
      // Clears the action so the key that paused the game is not handled again by the pause menu.
      state = 5;
      //reset button state ..
      super.pressedAction = -1;
   }
   
   void setPendingScore(int score) {
      pendingScore = score;
      state = 6;
   }
   
   //return to title ..
   void showTitle() {
      //reclaim memory ..
      System.gc();
      // match must be non-null here. The abort confirmation that calls this is only reachable from
      // the pause menu, which only opens while a match exists.
      match.state = 5;
      super.pressedAction = -1;
      state = 2;
      screen = 0;
      cursor = 0;
      //release sounds and restart the music ..
      stopSounds();
      // Releases the effect slots 1 and 2 and prepares slot 0 again, because createMatch released
      // the music when the match started.
      playMusic2();
      if (musicEnabled) {
         soundManager.play(0, -2);
      }
   }

   /**
    * Game render entry point.
    * @param g graphics instance to use for rendering
    */
   public void paint(Graphics g) {
      render(g);
   }

   /**
    * Renders the current game frame to the given graphics instance.
    *
    * @param g the graphics instance to render to
    */
   public void render(Graphics g) {
      //clear the whole screen when requested ..
      if (needsClear) {
         // Clears the whole physical screen before any translation, so the margins outside the
         // centered virtual area are painted too. Afterwards the flag is reset and only the
         // virtual area is redrawn.
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         //do not clear next frame ..
         needsClear = false;
      }
      switch (state) {
         case 1:
            //translate ..
            g.translate(offsetX, offsetY);
            //background
            drawImageAligned(g, 28, 0, 0, true, true);
            //we only draw the logo once and do not refresh ..
            if (images[30] != null) {
               int x2 = 0;
               int y2 = 0;
               drawImageAligned(g, 30, 0, 51, false, false);
               //clear the logo image ..
               images[30] = null;
               //reclaim memory
               System.gc(); 
            }
            //remove translation ..
            g.translate(-offsetX, -offsetY);
            //bottom text ..
            int textHeight = font.getGlyphHeight();
            // Drawn after the translation is removed, so the y position is measured from the
            // bottom of the physical screen.
            font.drawWrappedIndexed(g, 13, 0, virtualWidth, screenHeight - textHeight - 1, 0);
            break;
         case 2:
            //translate ..
            g.translate(offsetX, offsetY);
            //background
            drawImageAligned(g, 28, 0, 0, true, true);
            //menu items
            drawScreen(g);
            //remove translation ...
            g.translate(-offsetX, -offsetY);
            break;
         case 3:
            //bottom text ..
            int glyphHeight = font.getGlyphHeight();
            font.drawWrappedIndexed(g, 13, 0, virtualWidth, screenHeight - glyphHeight, 1);
            break;
         case 4:
            //match
            match.render(g);
            break;
      }
   }
   
   /**
    * Renders menu screens.
    * @param g the graphics instance to use
    */
   private void drawScreen(Graphics g) {
      switch (screen) {
      case 0:
         //main menu
         drawMainMenu(g);
         break;
      case 1:
         //settings
         drawSettings(g);
         break;
      case 2:
         //pause
         drawPauseMenu(g);
         break;
      case 3:
         //high-scores
         drawHighScores(g);
         break;
      case 4:
         //read-only, scrolling list
         drawScrollList(g);
         break;
      case 5:
         //name entry
         drawNameEntry(g);
         break;
      case 6:
         //result
         drawResult(g);
         break;
      case 7:
         //message
         drawInfo(g);
         break;
      case 8:
         //levels selection
         drawLevelList(g);
         break;
      case 9:
         //quit confirmation
         drawLogo(g);
         break;
      case 10:
         //abort confirmation
         drawHelpPage(g);
         break;
      }
   }
   
   /**
    * Renders softkey labels.
    */
   void drawSoftKeys(Graphics g, int left, int right) {
      int margin = 4;
      int margin2 = 0;
      //left
      if (left != -1) {
         font.drawWrappedIndexed(g, left, margin, virtualWidth - margin, screenHeight - offsetY - font.getGlyphHeight() - margin2, 1);
      }
      //right
      if (right != -1) {
         font.drawWrappedIndexed(g, right, margin, virtualWidth - margin, screenHeight - offsetY - font.getGlyphHeight() - margin2, 2);
      }
   }
   
   /**
    * Renders level selection screen.
    * @param g graphics instance
    */
   private void drawLevelList(Graphics g) {
      int margin = 2;
      int listHeight = font.getGlyphHeight();
      //draw level names ..
      int counted = font.strings.length;
      // One row per string group in font.strings. The row index is the group index passed to
      // selectStringGroup.
      int y = panelY + (panelHeight - (counted * listHeight)) / 2;
      for (int i = 0; i < counted; i++) {
         drawTextItem(g, font.strings[i], y, cursor == i ? 1 : 0, 0);
         y += lineHeight;
      }
      //draw soft key labels ..
      drawSoftKeys(g, 26, -1);
   }
   
   /**
    * Renders result screen.
    * @param g graphics instance
    */
   private void drawResult(Graphics g) {
      int margin = 2;
      int height = font.getGlyphHeight();
      //center ..
      int y = panelY + (panelHeight - (5 * height + 4 * margin)) / 2;
      String player = playerName;
      String score2 = String.valueOf(score);
      String ranks = String.valueOf(rank);
      // The placeholders are filled in the order name, score, rank.
      String text = BitmapFont.substitutePlaceholders(font.currentStrings[16], player, score2, ranks);
      font.drawWrapped(g, text, marginX + 2, marginX + panelWidth - 4, y, 0);
      drawSoftKeys(g, 27, -1);
   }
   
   /**
    * Renders name entry screen.
    * @param g graphics instance
    */
   private void drawNameEntry(Graphics g) {
      if (!blank) {
         int margin2 = 4;
         //total height with margin ...
         int total = (2 * font.getGlyphHeight()) + (margin2 * 1);
         int y = panelY + (panelHeight - total) / 2;
         //player name label
         font.drawWrappedIndexed(g, 14, 0, virtualWidth, y, 0);
         //gap between lines
         y += font.getGlyphHeight() + margin2;
         //name characters
         int lineWidth = (3 * font.getGlyphWidth()) + (2 * margin2);
         int x = 0;
         x = (virtualWidth - lineWidth) / 2;
         //draw each character ..
         for (int i = 0; i < 3; ++i, x += font.getGlyphWidth() + margin2) {
            // The character under the cursor is skipped while cursorVisible is true. updateMenu
            // toggles that flag every 500 ms, which makes the character blink.
            if (!(nameCursor == i && cursorVisible)) {
               font.drawWrapped(g, playerName.charAt(i) + "", x, virtualWidth, y, 1);
            }
         }
      } else {
         //clear ..
         g.setColor(0, 0, 0);
         //fill entire screen...
         g.fillRect(0, 0, virtualWidth, virtualHeight);
      }
      //soft keys ..
      drawSoftKeys(g, 0, 10);
   }
   
   /**
    * Renders the quit confirmation.
    * @param g graphics instance
    */
   private void drawLogo(Graphics g) {
      //render question and yes/no
      drawBanner(g, 17);
      //render soft keys ..
      drawSoftKeys(g, 26, 10);
   }
   
   /**
    * Renders the abort confirmation.
    * @param g graphics instance
    */
   private void drawHelpPage(Graphics g) {
      //render question and yes/no
      drawBanner(g, 18);
      //render soft keys ..
      drawSoftKeys(g, 26 ,10);
   }
   
   /**
    * Renders the scrolling text screen.
    * @param g graphics instance
    */
   private void drawScrollList(Graphics g) {
      int listHeight = font.getGlyphHeight();
      int charWidth = font.getGlyphWidth();
      //text width, centered by the part that doesn't fit a whole character ..
      int textWidth = panelWidth - 4;
      // Centers the pixels left over after whole characters. Example: a width of 115 with 7-pixel
      // glyphs fits 16 characters (112 pixels), leaving 3 pixels, so x2 is 1.
      int x2 = (textWidth - textWidth / charWidth * charWidth) / 2;
      //draw as many lines as we can ..
      int visible = panelHeight / listHeight; 
      int msgId = 28;
      int lineCount2 = font.measureWrapped(msgId, marginX + 2 + x2, panelY, textWidth, panelHeight);
      // Allows scrolling until one line past the end. Example: 20 wrapped lines with 11 visible
      // gives a maxScroll of 10.
      int maxScroll = lineCount2 - visible + 1;
      // updateMenu increments scrollOffset without an upper limit, so the limit is applied here at
      // draw time.
      if (scrollOffset > maxScroll) {
         scrollOffset = maxScroll;
      }
      //center lines ..
      int y3 = (panelHeight - (visible * listHeight)) / 2;
      font.drawWrappedFromLine(g, msgId, marginX + 2 + x2, panelY + y3, textWidth, panelHeight, scrollOffset, 1);
      //render soft keys ..
      drawSoftKeys(g, -1, 10);
   }
   
   /**
    * Renders high scores.
    * @param g graphics instance
    */
   private void drawHighScores(Graphics g) {
      //lines per window ..
      int listHeight = font.getGlyphHeight();
      int codeHeight = panelHeight;
      int y = panelY;
      int visible = codeHeight / listHeight;
      int counted = highNames.length;
      //center lines ..
      int py = y - (listScroll * listHeight);
      if (visible >= counted) {
         py += (codeHeight - (counted * listHeight)) / 2;
      } else {
         py += (codeHeight - (visible * listHeight)) / 2;
      }
      //display high score names and right aligned scores
      StringBuffer adjust = new StringBuffer("");
      StringBuffer adjust2 = new StringBuffer("");
      for (int i = 0; i < counted; ++i) {
         adjust.setLength(0);
         adjust2.setLength(0);
         adjust2.append(highScores[i]);
         // Left-pads the score to 9 characters so the scores line up on the right. Example: 4000
         // gets 5 spaces.
         int pad = 9 - adjust2.length();
         for (int j = 0; j < pad; j++) {
            adjust.append(' ');
         }
         adjust.append(adjust2);
         if (i + 1 == 10) {
            adjust.append('~');
         }
         int y2 = py + i * listHeight;
         //draw vertically in bounds only
         if (y2 >= y && (y2 + listHeight) <= (y + codeHeight)) {
            font.drawWrapped(g, (i + 1) + ". " + highNames[i] + adjust, 0, virtualWidth, y2, 0);
         }
      }
      //soft keys ..
      drawSoftKeys(g, -1, 10);
   }

   /**
    * Renders pause menu.
    * @param g graphics instance
    */
   private void drawPauseMenu(Graphics g) {
      int counted = pauseMenuItems.length;
      int y = panelY + (panelHeight - (counted * lineHeight)) / 2;
      for (int i = 0; i < counted; i++) {
         drawItem(g, pauseMenuItems[i], y, cursor == i ? 1 : 0, 0);
         y += lineHeight;
      }
      //draw soft key labels ..
      drawSoftKeys(g, 26, 6);
   }
   
   /**
    * Renders the message text screen.
    * @param g graphics instance
    */
   private void drawInfo(Graphics g) {
      int margin = 2;
      //center ..
      int y = panelY;
      y += (panelHeight - (3 * lineHeight)) / 2;
      font.drawWrappedIndexed(g, 15, marginX, panelWidth, y, 0);
      //render soft keys ..
      drawSoftKeys(g, 27, -1);
   }
   
   /**
    * Renders application settings.
    * @param g graphics instance
    */
   private void drawSettings(Graphics g) {
      int counted = settingsItems.length;
      // center all lines vertically ..
      int y = panelY + (panelHeight - (counted * lineHeight)) / 2;
      String line = "";
      for (int i = 0; i < counted; i++) {
         //add if music is on/off if item index is 1
         if (i == 1) {
            //music is enabled/disabled ..
            int index3 = musicEnabled ? 11 : 12; //ON, OFF
            line = font.currentStrings[settingsItems[i]] + " " + font.currentStrings[index3];
         } else if (i == 2) {
            //sfx is enabled/disabled ..
            int index3 = sfxEnabled ? 11 : 12; //ON, OFF
            line = font.currentStrings[settingsItems[i]] + " " + font.currentStrings[index3];
         } else if (i == 3) {
            //hints are enabled/disabled ..
            int index3 = hintsEnabled ? 11 : 12; //ON, OFF
            line = font.currentStrings[settingsItems[i]] + " " + font.currentStrings[index3];
         } else {
            line = font.currentStrings[settingsItems[i]];
         }
         drawTextItem(g, line, y, cursor == i ? 1 : 0, 0);
         y += lineHeight;
      }
      //draw soft key labels ..
      drawSoftKeys(g, 26, 10);
   }
   
   /**
    * Renders main menu.
    * @param g graphics instance
    */
   private void drawMainMenu(Graphics g) {
      int counted = mainMenuItems.length;
      int y = panelY + (panelHeight - (counted * lineHeight)) / 2;
      for (int i = 0; i < counted; i++) {
         drawItem(g, mainMenuItems[i], y, cursor == i ? 1 : 0, 0);
         y += lineHeight;
      }
      //draw soft key labels ..
      drawSoftKeys(g, 26, 4);
   }
   
   /**
    * Renders a question text with yes/no items.
    * @param g graphics instance
    * @param msgId the string index of the question
    */
   private void drawBanner(Graphics g, int msgId) {
      int x = virtualWidth >> 3;
      int y1, y2;
      // Narrow screens reserve 5 lines so the question gets 3 lines instead of 2. The yes item
      // sits at cursor 0 and no at cursor 1, matching the confirmation handlers.
      if (virtualWidth > 96) {
         //center 4 lines heights vertical ..
         y1 = panelY + (panelHeight - (4 * lineHeight)) / 2;
         y2 = y1 + 2 * lineHeight;
      } else {
         //center 5 lines heights vertical ..
         y1 = panelY + (panelHeight - (5 * lineHeight)) / 2;
         y2 = y1 + 3 * lineHeight;
      }
      //question
      font.drawWrappedIndexed(g, msgId, x, virtualWidth - x, y1, 0);
      //yes/no
      drawItem(g, 29, y2, cursor == 0 ? 1 : 0, 0);
      drawItem(g, 30, y2 + lineHeight, cursor == 1 ? 1 : 0, 0);
   }
   
   /**
    * Draws a highlight for the selected menu item.
    * @param g graphics to use for drawing
    * @param y the y position to draw the selected item
    */
   void drawHighlight(Graphics g, int y) {
      //adjust y ..
      int fontHeight = font.getGlyphHeight();
      // Raises the bar by half the gap between lineHeight and glyph height so the text sits
      // centered in it. Example: a lineHeight of 10 with a glyph height of 8 raises it by 1 pixel.
      y -= (lineHeight - fontHeight) / 2;
      int x = (virtualWidth - barWidth) >> 1;
      //frame
      g.setColor(0, 0, 0);
      g.drawRect(x, y, barWidth, lineHeight);
      //highlight
      g.setColor(255, 174, 0);
      // drawRect covers barWidth + 1 pixels, so the fill is inset by one pixel on each side and
      // covers only the interior.
      g.fillRect(x + 1, y + 1, barWidth - 1, lineHeight - 1);
   }

   /**
    * Draws a highlighted item from selection list.
    * @param g graphics to use for drawing data
    * @param id the string index of the item to draw
    * @param y the y position to draw on
    * @param selected <c>1</c> if the item should be highlighted, <c>0</c> otherwise
    * @param align the text alignment
    * @return count of drawn lines
    */
   private int drawItem(Graphics g, int id, int y, int selected, int align) {
      //highlight
      if (selected == 1) {
         drawHighlight(g, y);
      }
      font.drawWrappedIndexed(g, id, 0, virtualWidth, y, align);
      return 1;
   }
   
   /**
    * Draws a highlighted item from selection list.
    * @param g graphics to use for drawing data
    * @param s item to draw
    * @param y the y position to draw on
    * @param selected <c>1</c> if the item should be highlighted, <c>0</c> otherwise
    * @param align the text alignment
    * @return count of drawn lines
    */
   private int drawTextItem(Graphics g, String s, int y, int selected, int align) {
      //highlight
      if (selected == 1) {
         drawHighlight(g, y);
      }
      font.drawWrapped(g, s, 0, virtualWidth, y, align);
      return 1;
   }

   /**
    * Game loop.
    */
   public void run() {
      // game loop;
      do {
         // Throttles against the previous frame's start time before recording the new one, so the
         // wait covers the whole previous frame.
         throttleFrame(frameTime2);
         // the frame time ..
         frameTime2 = System.currentTimeMillis();
         switch (state) {
         case 0:
            //load font, images and settings ..
            initGame();
            stateStartTime = System.currentTimeMillis();
            break;
         case 1:
            //load game resources ..
            loadResources();
            //go to welcome screen ..
            stateStartTime = System.currentTimeMillis();
            break;
         case 2:
            //menu state
            updateMenu();
            break;
         case 3:
            //create game
            createMatch();
            stateStartTime = System.currentTimeMillis();
            break;
         case 4:
            //match
            match.onPointer(super.pressedAction, super.timeScale);
            // A select press (action 0) is cleared after the match has seen it once, so it acts a
            // single time. Other actions stay set until keyReleased clears them.
            if (super.pressedAction == 0) {
               super.pressedAction = -1;
            }
            break;
         case 5:
            //go to pause menu ..
            enterMainMenu();
            stateStartTime = System.currentTimeMillis();
            break;
         case 6:
            //check for high score ..
            checkHighScore();
            stateStartTime = System.currentTimeMillis();
            break;
         case 7:
            //resume game after pause ..
            resumeMatch();
            stateStartTime = System.currentTimeMillis();
            break;
         }
         //repaint game frame ..
         repaint();
         serviceRepaints();
         //check if we need to quit
      } while (!finished);
      //clean up thread reference ..
      gameThread = null;
      //terminate the game ..
      midlet.destroyApp(false);
      midlet.notifyDestroyed();
   }
   
   /**
    * Displays highscore (if any) and go to main menu.
    */
   private void checkHighScore() {
      //reclaim memory
      unloadImageGroup(2);
      loadImageGroup(1);
      //check for high score ..
      if (pendingScore > -1000) {
         if (insertHighScore(pendingScore)) {
            // score is set only when the result reached the table, since the result screen
            // displays it.
            score = (int)pendingScore;
            //result screen
            state = 2;
            screen = 6;
            cursor = 0;
         } else {
            //main menu
            state = 2;
            screen = 0;
            cursor = 0;
         }
      } else {
         state = 2;
         screen = 7;
         cursor = 0;
      }
      // Saves after every match so a new high score persists even if the application is closed
      // from the menu.
      saveSettings();
      
      stopSounds();
      playMusic2();
      if (musicEnabled) {
         soundManager.play(0, -2);
      }
      //reset state ..
      super.pressedAction = -1;
   }

   /**
    * Opens the pause menu.
    */
   private void enterMainMenu() {
      // If loading fails, state stays at 5, so the game loop calls this again on the next frame.
      try {
         // The match images are unloaded before the menu images are loaded, so both groups are
         // never held in memory at once.
         unloadImageGroup(2);
         loadImageGroup(1);
         //pause menu
         state = 2;
         screen = 2;
         cursor = 0;
         //reset state ..
         super.pressedAction = -1;
      } catch (Exception re) {
         System.out.println("something else");
         re.printStackTrace();
      } catch (OutOfMemoryError oome) {
         System.out.println("out of memory");
         oome.printStackTrace();
      }
   }
   
   /**
    * Returns back to match.
    */
   private void resumeMatch() {
      //reclaim memory ..
      unloadImageGroup(1);
      // The same unload-then-load order as enterMainMenu, in the other direction.
      loadImageGroup(2);
      //resume animation ..
      match.resume();
      //give the focus back to the game ..
      state = 4;
   }
   
   /**
    * Creates or restarts the game.
    */
   private void createMatch() {
      //stop main menu ..
      stopMusic();
      //reclaim memory
      unloadImageGroup(1);
      // Music is released before the effects are prepared. The match reuses the existing
      // GameScreen through match.reset() instead of allocating a new one.
      loadImageGroup(2);
      playSounds();
	  try {
	     //allocate the game ..
	     if (match == null) {
	        match = new GameScreen(this);
	     } else {
	        //reuse the already created match ..
	        match.reset();
	     }
	     match.start();
	  } catch (OutOfMemoryError oome) {
	     oome.printStackTrace();
	     ResourceCanvas.showMessage(display, "OutOfMemory", "Please restart your device and start application again. Starting match failed. " + oome.getMessage());
	     gameThread = null;
	     state = -1;
	     return;
	  }
	  //give the focus to the game ..
      state = 4;
   }
   
   /**
    * Updates title/main menu screen.
    */
   private void updateMenu() {
      // blink cursor only during name entry ..
      if (screen == 5 && (frameTime2 - lastBlinkTime) > 500) {
         lastBlinkTime = frameTime2;
         cursorVisible = !cursorVisible;
      }
      if (screen == 4) {
	      //scrolling ..
         switch (super.pressedAction) {
            //up
         case 4:
            // The lower bound is enforced here; the upper bound is enforced in drawScrollList.
            if (scrollOffset > 0) scrollOffset--;
            break;
            //down
         case 5:
            scrollOffset++;
            break;
         }
      }
   }
   
   /**
    * Loads game resources.
    */
   private void loadResources() {
      try {
         loadPalettes();
         loadImageGroup(3);
         prepareImages();
         //init song and sound
         loadSounds();
         playMusic2();
         if (musicEnabled) {
            soundManager.play(0, -2);
         }
      } catch (OutOfMemoryError oome) {
         oome.printStackTrace();
         ResourceCanvas.showMessage(super.display, "OutOfMemory", "Please restart your device and start application again. Loading resource failed. " + oome.getMessage());
         gameThread = null;
         state = -1;
         return;
      }
      //menu selection setup
      //width ..
      barWidth = 90;
      //height ..
      lineHeight = 10;
      
      //level selection
      state = 2;
      // After the level is chosen at startup, returnScreen 0 sends the player to the main menu.
      // The cursor starts on the saved level.
      previousScreen = 0;
      returnScreen = 0;
      screen = 8;
      cursor = savedLevel;
      super.pressedAction = -1;
   }
   
   /**
    * Releases the palettes once the recoloured match images are loaded.
    */
   private void prepareImages() {
      unloadPalettes();
   }
   
   /**
    * Loads game and logo resources.
    */
   private void initGame() {
      System.gc();
      loadFont();
      try {
         loadImageGroup(0);
         loadImageGroup(1);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      // Settings are loaded before the string group is selected, so the saved level takes effect.
      loadSettings();
      //select the saved string group
      font.selectStringGroup(savedLevel);
      state = 1;
   }

   /**
    * Initialize sounds;
    */
   private void loadSounds() {
      //manager
      soundManager = new SoundManager();
      soundManager.init();
      // Each file is paired with the loop value at the same index. Slot 0 is the music and slots
      // 1-2 are the effects, as used by playSounds and stopSounds.
      soundManager.loadSounds(soundFiles2, soundLoops2);
   }
   
   /**
    * Prepares the background music.
    */
   void playMusic2() {
      soundManager.prepare(0, midlet);
   }
   
   /**
    * Releases the background music.
    */
   void stopMusic() {
      soundManager.release(0);
   }
   
   /**
    * Prepares the sound effects.
    */
   void playSounds() {
      for (int i = 1; i <= 2; i++) {
         soundManager.prepare(i, midlet);
      }
   }
   
   /**
    * Releases the sound effects.
    */
   void stopSounds() {
     for (int i = 1; i <= 2; i++) {
        soundManager.release(i);
     }
   }
   
   /**
    * Event when key was released.
    * @param keyCode key scancode of value released
    */
   public void keyReleased(int keyCode) {
      // Any key release clears the action, so a held action ends when the key is released.
      super.pressedAction = -1;
   }
   
   /**
    * Overriden method from canvas ..
    */
   public void keyPressed(int keyCode) {
      if (finished) {
         return;
      }
      //remap key code to action
      translateKey(keyCode);
      //pause the running match ..
      if (state == 4) {
         // Action 1 pauses the match. The thread then sees state 5 and opens the pause menu. All
         // other keys stay in pressedAction for match.onPointer.
         if (match != null && super.pressedAction == 1) {
            match.pause(System.currentTimeMillis());
            pauseGame();
         }
         return;
      } else if (state != 2) {
         return;
      }
      switch (screen) {
      case 0:
         handleMenuInput();
         break;
      case 1:
         handleSettingsInput();
         break;
      case 2:
         handlePauseInput();
         break;
      case 3:
         handleHighScoreInput();
         break;
      case 4:
         handleListInput();
         break;
      case 5:
         handleNameInput();
         break;
      case 6:
         handleResultInput();
         break;
      case 7:
         handleHelpInput2();
         break;
      case 8:
         handleLevelInput();
         break;
      case 9:
         handleQuitInput();
         break;
      case 10:
         handleConfirmInput();
         break;
      }
   }
   
   /**
    * Handles input in abort confirmation dialog.
    */
   private void handleConfirmInput() {
      switch (super.pressedAction) {
      case 0:
         //confirm selection
         switch (cursor) {
            //yes
            case 0:
               showTitle();
               break;
            //no
            case 1:
               screen = previousScreen;
               cursor = previousCursor;
               break;
         }
         break;
      case 4:
         //up
      case 5:
         //down
         cursor = wrapCursor(cursor, 0, 1);
         break;
         //exit confirmation screen, go back
      case 1:
         screen = previousScreen;
         cursor = previousCursor;
         break;
      }
   }
   

   /**
    * Handles input in quit dialog.
    */
   private void handleQuitInput() {
      switch (super.pressedAction) {
      case 0:
         //confirm selection
         switch (cursor) {
            //yes
            case 0:
               finished = true;
               break;
            //no
            case 1:
               screen = previousScreen;
               cursor = previousCursor;
               break;
         }
         break;
      case 4:
         //up
      case 5:
         //down
         cursor = wrapCursor(cursor, 0, 1);
         break;
         //exit confirmation screen, go back to main-menu
      case 1:
         screen = previousScreen;
         cursor = previousCursor;
         break;
      }
   }
   
   /** Handles input for levels screen.
    */
   private void handleLevelInput() {
      switch (super.pressedAction) {
      case 0:
         //confirm selection
         //save current setting and apply
         savedLevel = (int)cursor;
         font.selectStringGroup(savedLevel);
         //return to the previous screen ..
         screen = returnScreen;
         cursor = 0;
         break;
      case 4:
         //up
      case 5:
         //down
         cursor = wrapCursor(cursor, 0, font.strings.length - 1);
         break;
      }
   }
   
   /**
    * Handles input for the message screen.
    */
   private void handleHelpInput2() {
      switch (super.pressedAction) {
      case 0:
         //exit message screen, go back to main-menu
         screen = 0;
         cursor = 0;
         break;
      }
   }
   
   /**
    * Handles input for the result screen.
    */
   private void handleResultInput() {
      switch (super.pressedAction) {
      case 0:
         //exit result screen, go back to main-menu
         screen = 0;
         cursor = 0;
         break;
      }
   }
   
   /**
    * Handles input for high-scores list.
    */
   private void handleHighScoreInput() {
      switch (super.pressedAction) {
      case 1:
         screen = previousScreen;
         cursor = previousCursor;
         break;
      case 4:
         //up
         if (listScroll > 0) listScroll--;
         break;
      case 5:
         //down
         int height = font.getGlyphHeightAt(0);
         // The maximum scroll is the number of rows minus the visible rows. Example: 92 / 8 = 11
         // visible rows for 10 names gives -1, so the list does not scroll.
         int maxHelpScroll = highNames.length - (panelHeight / height);
         if (listScroll < maxHelpScroll) {
            listScroll++;
         }
         break;
      }
   }
   
   /** Handles input lists, where no selection is used ..
    */
   private void handleListInput() {
      switch (super.pressedAction) {
         case 1:
           //exit list screen, go back
           screen = previousScreen;
           cursor = previousCursor;
           break;
      }
   }
   
   /**
    * Handles input for pause menu.
    */
   private void handlePauseInput() {
      switch (super.pressedAction) {
         case 0:
            //confirm selection
            switch (cursor) {
               //resume
               case 0:
                  // Clears the select press so it does not reach the match once it resumes.
                  super.pressedAction = -1;
                  //resume
                  state = 7;
                  break;
               //settings
               case 1:
                  previousScreen = screen;
                  previousCursor = cursor;
                  screen = 1;
                  cursor = 0;
                  break;
               //text page
               case 2:
                  previousScreen = screen;
                  previousCursor = cursor;
                  screen = 4;
                  cursor = 0;
                  break;
               //abort
               case 3:
                  previousScreen = screen;
                  previousCursor = cursor;
                  screen = 10;
                  // Confirmation dialogs open with the cursor on the no item.
                  cursor = 1;
                  break;
            }
            break;
         case 4:
            //up
         case 5:
            //down
            cursor = wrapCursor(cursor, 0, pauseMenuItems.length - 1);
            break;
         case 1:
            previousScreen = screen;
            previousCursor = cursor;
            screen = 10;
            cursor = 1;
            break;
      }
   }
   
   /**
    * Handles input for application settings.
    */
   private void handleSettingsInput() {
      switch (super.pressedAction) {
         case 0:
            //confirm selection
            switch (cursor) {
               //levels, select
               case 0:
                  returnScreen = screen;
                  screen = 8;
                  cursor = savedLevel;
                  break;
               //music
               case 1:
                  musicEnabled = !musicEnabled;
                  // Music starts or stops immediately only when settings was opened from the main
                  // menu. From the pause menu only the flag changes, because createMatch released
                  // the music slot when the match began.
                  if (previousScreen == 0) {
                     if (musicEnabled) {
                        soundManager.play(0, -2);
                     } else {
                        soundManager.stop(0);
                     }
                  }
                  break;
               //sfx
               case 2:
                  sfxEnabled = !sfxEnabled;
                  break;
               //hints on/off
               case 3:
                  hintsEnabled = !hintsEnabled;
                  break;
               //back
               case 4:
                  screen = previousScreen;
                  cursor = previousCursor;
                  break;
            }
            break;
         case 4:
            //up
         case 5:
            //down
            cursor = wrapCursor(cursor, 0, settingsItems.length - 1);
            break;
         case 1:
            screen = previousScreen;
            cursor = previousCursor;
            break;
      }
   }
   
   /**
    * Handles input for main menu.
    */
   private void handleMenuInput() {
      switch (super.pressedAction) {
      case 0:
         //confirm selection
         switch (cursor) {
            //play new game
            case 0:
               //name entry ..
               previousScreen = screen;
               previousCursor = cursor;
               screen = 5;
               cursor = 0;
               // Restarts the blink timer so the cursor blinks on a full period after entry.
               lastBlinkTime = System.currentTimeMillis();
               break;
            //settings
            case 1:
               previousScreen = screen;
               previousCursor = cursor;
               screen = 1;
               cursor = 0;
               break;
            //high scores
            case 2:
               previousScreen = screen;
               previousCursor = cursor;
               screen = 3;
               cursor = 0;
               break;
            //text page
            case 3:
               previousScreen = screen;
               previousCursor = cursor;
               screen = 4;
               cursor = 0;
               break;
            //quit
            case 4:
               previousScreen = screen;
               previousCursor = cursor;
               screen = 9;
               cursor = 1;
               break;
         }
         break;
      case 1:
         previousScreen = screen;
         previousCursor = cursor;
         screen = 9;
         cursor = 1;
         break;
      case 4:
         //up
      case 5:
         //down
         cursor = wrapCursor(cursor, 0, mainMenuItems.length - 1);
         break;
      }
   }
   
   /**
    * Handles input for name entry screen
    */
   private void handleNameInput() {
      switch (super.pressedAction) {
      case 0:
         //accept and start the match
         state = 3;
         needsClear = true;
         break;
      case 1:
         //return to main menu
         screen = 0;
         cursor = 0;
         break;
         //move name cursor left
      case 2:
         // The name cursor wraps within the three positions 0..2.
         if (nameCursor == 0) {
            nameCursor = 2;
         } else {
            nameCursor--;
         }
         break;
         //move name cursor right
      case 3:
         if (nameCursor == 2) {
            nameCursor = 0;
         } else {
            nameCursor++;
         }
         break;
      case 4:
         //go backwards in alphabet
         char[] name = playerName.toCharArray();
         // Letters wrap from A to Z and from Z to A. A character outside that range just steps by
         // one.
         if (name[nameCursor] == 'A') {
            name[nameCursor] = 'Z';
         } else {
            name[nameCursor]--; 
         }
         playerName = String.valueOf(name);
         break;
      case 5:
         //go forwards in alphabet
         name = playerName.toCharArray();
         if (name[nameCursor] == 'Z') {
            name[nameCursor] = 'A';
         } else {
            name[nameCursor]++; 
         }
         playerName = String.valueOf(name);
         break;
      }
   }
   
   /**
    * Inserts high score into list of 10 best.
    * @param score player score
    * @returns <c>true</c> if player came to top 10, <c>false</c> otherwise
    */
   private boolean insertHighScore(int score) {
      // Builds an 11-slot copy of the table with the new score appended last. It bubble-sorts the
      // copy in descending order and copies only the first 10 back, so the lowest entry drops off.
      // Example: if the table ends in 500, 400 and the new score is 450, it lands 10th and 400 is
      // dropped.
      boolean best = false; 
      String nameX = String.valueOf(playerName);
      //add elements to array
      int[] scores = new int[highNames.length + 1];
      String[] names = new String[highNames.length + 1];
      System.arraycopy(highScores, 0, scores, 0, highScores.length); 
      System.arraycopy(highNames, 0, names, 0, highNames.length);
      scores[scores.length - 1] = score;
      names[names.length - 1] = nameX;
      //sort scores
      int swapped = 0;
      do {
         swapped = 0;
         for (int i = 0; i < scores.length - 1; i++) {
            int a = scores[i];
            int b = scores[i + 1];
            String a2 = names[i];
            String b2 = names[i + 1];
            // The swap happens only on strictly smaller scores, so equal scores keep their order
            // and the appended entry stays below any existing entry with the same score.
            if (a < b) {
               scores[i] = b;
               scores[i + 1] = a;
               names[i] = b2;
               names[i + 1] = a2;
               //count swaps ..
               swapped++;
            }
         }
         
      } while (swapped != 0);
      int index = 0;
      // Only the first 10 positions are searched, so a score that sorted into the 11th slot
      // returns false and leaves the table unchanged.
      for (int i = 0; i < scores.length - 1; i++) {
         //find this score
         if (scores[i] == score && names[i].compareTo(nameX) == 0) {
            // The rank is 1-based and is at most 10 here, so the byte cast keeps its value.
            rank = (byte)(i + 1);
            best = true;
            break;
         }
      }
      if (best) {
         //copy new scores ..
         System.arraycopy(names, 0, highNames, 0, highNames.length);
         System.arraycopy(scores, 0, highScores, 0, highScores.length); 
      }
      //remove references
      names = null;
      scores = null;
      
      return best;
   }
   
   /**
    * Loads game settings from record store.
    */
   void loadSettings() {
      RecordStore rs = null;
      byte[] data = null;
      try {
         rs = RecordStore.openRecordStore("foulplay", true);
         //first use ..
         if (rs.getNumRecords() == 1) {
            data = rs.getRecord(1);
         }
         rs.closeRecordStore();
         rs = null;
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      }
      if (data == null) {
         return;
      }
      //get records to streams ..
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      try {
         try {
            // Fields are read in exactly the order saveSettings writes them. Changing either
            // method alone breaks the stored record. If a read fails partway, the fields read so
            // far keep their loaded values and the rest keep their defaults.
            playerName = dis.readUTF();
            musicEnabled = dis.readBoolean();
            sfxEnabled = dis.readBoolean();
            hintsEnabled = dis.readBoolean();
            savedLevel = dis.readInt();
            for (int i = 0; i < highNames.length; i++) {
               highNames[i] = dis.readUTF();
               highScores[i] = dis.readInt();
            }
            dis.close();
            dis = null;
            bais = null;
         } catch (IOException e) {
            e.printStackTrace();
         }
      } finally {
         dis = null;
         bais = null;         
      }
   }
   
   /**
    * Saves game settings to record store.
    */
   void saveSettings() {
      //temporary storage ..
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      //serialize settings ..
      DataOutputStream dos = new DataOutputStream(baos);
      byte[] data = null;
      try {
         // The write order here must match the read order in loadSettings.
         dos.writeUTF(String.valueOf(playerName));
         dos.writeBoolean(musicEnabled);
         dos.writeBoolean(sfxEnabled);
         dos.writeBoolean(hintsEnabled);
         dos.writeInt(savedLevel);
         for (int i = 0; i < highNames.length; i++) {
            dos.writeUTF(highNames[i]);
            dos.writeInt(highScores[i]);
         }
         //write data ..
         data = baos.toByteArray();
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            dos.close();
         } catch (IOException e2) {
            e2.printStackTrace();
         }
         dos = null;
         baos = null;
      }
      RecordStore rs = null;
      //write into store ..
      try {
         rs = RecordStore.openRecordStore("foulplay", true);
         // The first save adds the record, which becomes ID 1. Later saves overwrite that same ID,
         // which is the one loadSettings reads.
         if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
         } else {
            rs.setRecord(1, data, 0, data.length);
         }
         rs.closeRecordStore();
         rs = null;
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (rs != null) {
            try {
               rs.closeRecordStore();
            } catch (RecordStoreException e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Overriden method from canvas ..
    */
   public void showNotify() {
      // Forces a full repaint, including the margins, after the canvas becomes visible again.
      needsClear = true;
   }
   
   /**
    * Overriden method from canvas ..
    */
   public void hideNotify() {
      handlePause(System.currentTimeMillis());
   }

   /**
    * Pauses the match or stops the music when the canvas gets hidden.
    * @param timeStamp time of the event that invoked this method
    */
   void handlePause(long timeStamp) {
      needsClear = true;
      //pause game if it is on display ..
      if (state == 4) {
         if (match != null) {
            match.pause(timeStamp);
         }
         return;
      }
      //skip while the match state is -1 ..
      if (match != null && match.state == -1) {
         return;
      }
      // When the canvas is hidden outside a match, the music is stopped and the setting is
      // switched off. It therefore stays off after the canvas is shown again, until the player
      // turns it back on in settings.
      if (musicEnabled) {
         if (soundManager != null) {
            soundManager.stop(0);
         }
         //turn the music setting off unless the game is finishing ..
         if (!finished) {
            musicEnabled = false;
         }
      }
   }
   
}
