/*
 * Runs a J2ME rally game's menus, race hand-off, score storage and background music from one
 * GameCanvas. run() does one frame of work and then queues itself again through
 * Display.callSerially. keyPressed sends each mapped key action to a handler chosen by screenState
 * and menuState, and paint draws whatever those two fields select. Races are handed to a
 * RaceEngine: SCR_RECOVER_RACE loads the race images and sets the engine state, while SCR_ONESHOT
 * followed by SCR_LOAD_MENU swaps back to the menu images. Reference times, medal limits, best
 * times, settings and championship totals are written in a fixed field order to records 1 and 2 of
 * the "xrally" RecordStore.
 */
package com.sellaza.games.XRally;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.sellaza.games.Bang_the_Corner.RallyCanvas;
import com.sellaza.games.Bang_the_Corner.TextRenderer;

public class XRallyCanvas extends GameCanvas implements Runnable {

	/**
	 * Highest track index the replay menu lets the player pick. onRaceFinished raises it, with 9
	 * as the cap, and it is saved in the times record.
	 */
	int maxUnlocked=0;
	/**
	 * One of the SCR_* constants. It selects what run does each frame and what paint draws.
	 */
	int screenState=0;
	/**
	 * Championship track being raced. It indexes trackTimes for the standings and is saved in the
	 * progress record.
	 */
	int trackIndex =0;
	Thread gameThread;
	int lastMenuState;
	int previousState;
	/**
	 * Sub-screen shown while screenState is SCR_CANVAS. drawScreen or drawFrame and keyPressed
	 * each switch on it, so a new value needs a case in each.
	 */
	int menuState;
	int mainCursor=1;
	int trackCursor;
	int optionCursor;
	int startCursor;
	int modeRow;
	int modeIndex;
	int subCursor;
	int continueChoice;
	int replayCursor;
	int currentTrack;
	int pendingAction;
	int optionsCursor;
	int continueCursor;
	/**
	 * True when record 2 holds a championship in progress. It makes the mode screen open menu 16
	 * before starting a race.
	 */
	boolean hasSavedRace=false;
	/**
	 * When set, run stops queuing itself after the current frame.
	 */
	boolean exitRequested;
	int raceChoice;

	/**
	 * Layout size that every drawing routine centres on. initGame sets it to 176x204.
	 */
	static int screenWidth;
	static int screenHeight;

	XRallyMain midlet;
	RaceEngine engine;
	Random rand;

	static int baseWidth;
	static int baseHeight;

	Display display;

	/**
	 * Both flags are saved in the times record. soundOn is also cleared by pauseRace when the app
	 * is hidden while a menu is showing.
	 */
	boolean introShown=true;
	boolean soundOn=true;
	TextRenderer font;
	/**
	 * Glyph cell size handed to the font renderer. rowHeight spaces menu rows 4 px further apart
	 * than text lines.
	 */
	static int charWidth=8;
	static int lineHeight=15;
	static int rowHeight=19;

	/**
	 * Player's 0-based championship place from rankOfTime. drawRaceStart uses it to choose between
	 * a picture, a medal or a numeric place.
	 */
	int resultStage;
	/**
	 * Number of rows the standings tables are scrolled down. The handlers keep it within
	 * 0..maxScroll.
	 */
	int scrollOffset;
	int maxScroll;

	/**
	 * Vertical band for menu content. contentHeight below is 172-33=139 px.
	 */
	static int topMargin=33;
	static int bottomY=172;

	boolean raceOver;
	long lastFrameTime;

	/**
	 * 16.16 fixed-point ratio of the last frame's length to 50 ms. 65536 means 1.0, and run passes
	 * it to engine.update.
	 */
	int frameScale=65536;
	private int frameSleep=0;
	/**
	 * When set, drawFrame clears the whole clip to black once. Otherwise it draws over the
	 * previous frame.
	 */
	boolean needsRedraw=true;
	/**
	 * True when a single race counted and currentTrack was moved on. It selects the result labels
	 * and makes drawRaceHud read the previous track's medal row.
	 */
	boolean canContinue=false;
	/**
	 * Set to 1 only after a counted finish on track 9. It is the lower bound for continueChoice,
	 * so then only the second item can be selected.
	 */
	int resultFlag=0;
	/**
	 * Medal slot from recordRank: 0..2 is a medal and 3 means none. A new single race presets it
	 * to 3.
	 */
	int rankPlace;
	static int contentHeight=bottomY-topMargin;
	/**
	 * Width of the orange selection bar. It is centred, so on 176 px its left edge is
	 * (176-156)/2=10.
	 */
	static int highlightWidth=156;
	int listScroll;
	/**
	 * Last action produced by mapKey, or -1 for none. The handlers read this value instead of raw
	 * key codes.
	 */
	int keyAction=-1;
	/**
	 * Arguments stored for the SCR_RECOVER_RACE frame. That frame passes them to engine.setState
	 * once the race images are loaded.
	 */
	private int resumeTrack;
	private int resumeMode;
	/**
	 * Set by the exit prompt. run then destroys the midlet, and pauseRace leaves soundOn alone.
	 */
	boolean quitRequested=false;

	public XRallyCanvas(XRallyMain _midlet) {
		// Passing false keeps key events flowing to keyPressed and keyReleased instead of
		// suppressing game-action keys.
		super(false);
		this.setFullScreenMode(true);
		midlet=_midlet;
	}

	/**
	 * Sets the layout, loads only the intro image and starts a thread for the first frame; later
	 * frames arrive through callSerially. display must be set before run queues itself.
	 */
	void initGame() {
		screenWidth=176;
		screenHeight=208;

		
		screenWidth=176;
		screenHeight=204;
		baseWidth=screenWidth;
		baseHeight=screenHeight;
		
		display = Display.getDisplay(XRallyMain.instance);
		// Group 0 holds only the intro image, so drawFrame can show it while run's -3 case loads
		// everything else.
		loadImages(0);
		startCursor=0;
		modeRow=0;
		modeIndex=0;
		continueChoice=0;

		// Rows the standings can scroll: 12 racers plus the player make 13 rows, 139/15 gives 9
		// visible rows, so 13-9=4.
		maxScroll=racerNames.length+1- (bottomY-topMargin) / lineHeight;

		rand=new Random();

		lastFrameTime=System.currentTimeMillis();
		exitRequested=false;
		// Makes the first run do the heavy loading in its -3 case.
		menuState=-3;
		gameThread=new Thread(this);
		gameThread.start();
	}

	/**
	 * Handles the end of a single race. With a false argument the finish counts: the best time,
	 * medal rank and unlock are updated, and currentTrack moves on if a later track exists. Either
	 * way it shows result menu 8 after the SCR_ONESHOT and SCR_LOAD_MENU frames.
	 */
	void onRaceFinished(boolean conditionOK) {
		this.canContinue=false;
		this.needsRedraw=true;
		this.raceOver=conditionOK;
		this.menuState=8;
		this.continueChoice=0;
		this.resultFlag=0;
		if(!raceOver) {
			// A zero entry means no time yet, so any finish replaces it.
			if((int)engine.finishTime<bestTimes[currentTrack]||bestTimes[currentTrack]==0) {
				bestTimes[currentTrack]=(int)engine.finishTime;
			}
			rankPlace=recordRank((int)engine.finishTime,currentTrack);
			// A new track is unlocked only when the player finished the furthest unlocked one. On
			// track 9 (the last of ten) resultFlag is raised instead.
			if(maxUnlocked==currentTrack) {
				if(maxUnlocked<9) {
					maxUnlocked++;
				} else {
					resultFlag= 1;
					continueChoice=1;
				}
			}
			// Because currentTrack advances here, drawRaceHud reads this result's medal row at
			// currentTrack-1 while canContinue is set.
			if(currentTrack<9) {
				currentTrack++;
				canContinue=true;
				resultFlag= 0;
				continueChoice=0;
			}
		}
		screenState=SCR_ONESHOT;
		repaint();
	}

	protected void showNotify() {
	}

	protected void hideNotify() {
		// Losing the screen during a race opens the pause menu; in the menus it stops the music.
		pauseRace(System.currentTimeMillis());
	}

	/**
	 * Handles a championship race end. After the last track (levelIndex 9) the race is added to
	 * the totals at once and final screen 12 is shown. Other tracks save progress and show race
	 * standings 10, and handleStandingsKey adds their totals later.
	 */
	void onRaceEnded() {
		this.needsRedraw=true;

		if(engine.levelIndex==9) {
			recordRace(engine.finishTime,engine.levelIndex,true);
			resultStage=rankOfTime(totalTime);
			menuState=12;

			// The championship is over, so there is nothing left to resume from record 2.
			hasSavedRace=false;
		} else {
			hasSavedRace=true;
			saveProgress();
			menuState=10;
		}
		// Record 1 is rewritten in both branches so the new hasSavedRace value persists.
		saveTimes();
		this.scrollOffset=0;
		screenState=SCR_ONESHOT;
		repaint();
	}

	/**
	 * Has two roles. When menus are showing (SCR_CANVAS) it only silences music. In any other
	 * screen state it freezes the race and opens pause menu 7.
	 */
	void pauseRace(long now) {
		if(this.screenState==SCR_CANVAS) {
			// Clearing soundOn stops playMusic from being called again when menus reload. A quit
			// in progress leaves the saved preference unchanged.
			if(!quitRequested) soundOn=false;
			stopMusic();

		} else {
			this.needsRedraw=true;
			// keyReleased does not forward keys outside SCR_RACE, so held keys are cleared here;
			// otherwise the car would keep steering after resume.
			for(int i=0;i<engine.keysHeld.length;i++) {
				engine.keysHeld[i]=false;
			}
			// resumeRace later subtracts this timestamp to remove the paused time.
			engine.savedTime=now;
			menuState=7;
			subCursor=0;


			this.screenState=SCR_CANVAS;


		}
	}

	void resumeRace() {
		// Shifts the race clock by the paused time. Paused at 10000 ms and resumed at 13000 ms,
		// stateStart moves 3000 ms later, so times measured from it exclude the pause.
		engine.stateStart+=System.currentTimeMillis()-engine.savedTime;
		screenState=SCR_RACE;
		frameScale=65536;
	}

	/**
	 * Aims for about 50 ms per frame. There is always a 10 ms sleep, then a top-up sleep only when
	 * it exceeds 10 ms. Example: a gap of 20 ms gives scale 1.0 and a 30 ms sleep. A gap of 75 ms
	 * gives divideFixed(75<<16, 50<<16)=98304, which is 1.5.
	 */
	long updateFrameTiming(long last) {
		long now;
		long delta;
		try { 
		    Thread.sleep(10); 
		} catch (InterruptedException ie){ }
		now=System.currentTimeMillis();
		frameSleep=0;
		delta=now-last;
		if(delta>50) {
			// 3276800 is 50<<16, so frameScale becomes delta/50 in 16.16 form.
			frameScale=divideFixed((int)delta<<16,3276800);
		} else {
			frameScale=64*1024;
		}
		frameSleep=0;
		if(delta<=50) {
			frameSleep=50-(int)delta;
		}
		if(frameSleep>10) {
			try { Thread.sleep(frameSleep); }
		catch (InterruptedException ie){
		}
		}
		return delta;

	}

	/**
	 * Fixed-point addition and subtraction need no rescaling because both operands share the 16.16
	 * scale.
	 */
	public static final int addFixed(int a, int b) {
		return (a+b);
	}

	public static final int subtractFixed(int a, int b) {
		return (a-b);
	}

	/**
	 * 16.16 multiply done in long so the product cannot overflow. Example: 1.5*2.0 is
	 * 98304*131072>>16=196608, which is 3.0.
	 */
	public static final int multiplyFixed(int a, int b) {
		return (int) ( ((long)a)*b >> 16);
	}

	/**
	 * Shifting the dividend up 32 bits and the quotient down 16 yields a 16.16 result. A zero
	 * divisor returns 0 instead of throwing.
	 */
	public static final int divideFixed(int a, int b) {
		return b!=0 ? (int)((((long)a)<<32) /b >>16) : 0;
	}

	/**
	 * Performs one frame and then queues itself on the event thread, so menus, loading and racing
	 * all run as a chain of single steps.
	 */
	public void run() {


		// Timing comes first so frameScale reflects the gap since the previous frame.
		updateFrameTiming(lastFrameTime);
		lastFrameTime=System.currentTimeMillis();

		switch(screenState) {
		case SCR_CANVAS: {
			switch(menuState) {

			// Order matters here. trackTimes must exist before RaceEngine, backupTimes and
			// rankTable use it. The backup is taken before loadTimes overwrites the values, so
			// restoreTimes returns to the resource values. The font needs images[1], and the saved
			// trackCursor is clamped to the strings that were actually loaded.
			case -3: {
				loadTrackData();
				engine =new RaceEngine(this);
				backupTimes();
				if(initStore()) {
					loadTimes();
				}
				loadImages(1);
				loadImages(2);
				font=new TextRenderer();
				RallyCanvas.canvasWidth=screenWidth;
				RallyCanvas.canvasHeight=screenHeight;
				font.setFont(images[1],charWidth,lineHeight);
				font.loadStrings();
				if(this.trackCursor<0) this.trackCursor=0;
				if(this.trackCursor>=font.strings.length) this.trackCursor=font.strings.length-1;
				font.loadPage(trackCursor);

				needsRedraw=true;
				lastMenuState=-1;
				initAudio();
				if(soundOn) playMusic();
				// After loading, the string list (-2) is shown first. Its select key leads to
				// lastMenuState, which is -1, the main menu.
				menuState=-2;
				System.gc();
				break;
			}
			// Only the lower bound of listScroll is enforced here. drawFrame clamps the upper
			// bound once it has measured the page.
			case 2: {
				// credits scrolling
				switch (keyAction) {
				case 4: {
					if(listScroll>0) {
						listScroll--;
					}
					break;
				}
				case 5: {
					listScroll++;
					break;
				}
			}
				break;
			}
			}
			break;
		}
		case SCR_RACE: {
			// The engine scales its motion by frameScale so longer frames move further.
			engine.update(this.frameScale);
			break;
		}
		case SCR_RECOVER_RACE: {
			// Music stops and the menu images in group 2 are released before the race images load.
			// The engine state is then set from the stored resume values.
			stopMusic();
			unloadImages(2);
			engine.loadImages();

			engine.setState(resumeTrack,resumeMode);
			screenState=SCR_RACE;
			break;
		}
		case SCR_LOAD_MENU: {
			// Reverse of the recover step: race images are released before the menu images are
			// reloaded.
			engine.releaseImages();
			loadImages(2);
			if(soundOn) playMusic();

			needsRedraw=true;
			screenState= SCR_CANVAS;
			break;
		}
		case SCR_ONESHOT: {
			// Holds for exactly one frame. The repaint at the end of run then shows the loading
			// text of SCR_LOAD_MENU before the next frame does the loading.
			screenState=SCR_LOAD_MENU;
			break;
		}
		case SCR_RESUME_STANDINGS: {
			// Forces a full black clear before returning to the menus.
			needsRedraw=true;
			screenState= SCR_CANVAS;
			break;
		}
		}
		// Skipping callSerially ends the frame chain.
		if(exitRequested) {
			exitRequested=false;

			gameThread=null;
		} else {
			repaint();
			display.callSerially(this);
		}
		// After the last frame the midlet is torn down. Any exception is ignored.
		if(quitRequested) {
			try {
				midlet.destroyApp(false);
				midlet.notifyDestroyed();
			} catch (Exception e) { }	
		}
	}

	/**
	 * The three loading states draw only string page 29 at the bottom of a black screen.
	 */
	public void paint(Graphics g) {
		switch(this.screenState) {
		case SCR_CANVAS: {
			drawFrame(g);
			break;
		}
		case SCR_RACE: {
			engine.paintRace(g);
			break;
		}
		case SCR_RECOVER_RACE:
		case SCR_LOAD_MENU:
		case SCR_RESUME_STANDINGS: {
			g.setColor(0,0,0);
			g.fillRect(0,0,g.getClipWidth(),baseHeight);
			g.setColor(255,255,255);
			Font f=Font.getDefaultFont();
			g.setFont(f);
			int YPos = baseHeight-f.getHeight();
			String r = font.pages[29];
			g.drawString(r,0,YPos,0);
			break;
		}
		}
	}

	/**
	 * Values of screenState; run, paint, keyPressed and keyReleased all switch on them.
	 */
	final static int SCR_CANVAS=0;
	final static int SCR_RACE=1;
	final static int SCR_RECOVER_RACE=2;
	final static int SCR_LOAD_MENU=3;
	final static int SCR_ONESHOT=4;
	final static int SCR_RESUME_STANDINGS=5;

	private int imageWidth(int id) {
		return images[id].getWidth();
	}

	private int imageHeight(int id) {
		return images[id].getHeight();
	}

	/**
	 * A true centring flag replaces the given coordinate: (screenWidth - image width)>>1.
	 */
	private void drawImageAt(Graphics g,int id,int x,int y,boolean centerX,boolean centerY) {
		if(centerX) {
			x=screenWidth-images[id].getWidth()>>1;
		}
		if(centerY) {
			y=screenHeight-images[id].getHeight()>>1;
		}
		g.drawImage(images[id], x,y,0);
	}

	// soft key labels in the bottom corners; -1 leaves a side empty
	void drawSelectionBars(Graphics g,int left,int right) {
		// The last argument, 1 or 2, places each label at the left or right end of the same span,
		// 4 px in from the edges and 3 px above the bottom.
		int separation=4;
		int verticalOffset=3;
		if(left!= -1) {
			font.drawPage(g,left,separation,screenWidth-separation,screenHeight-font.getCharHeight()-verticalOffset,1);
		}
		if(right!= -1) {
			font.drawPage(g,right,separation,screenWidth-separation,screenHeight-font.getCharHeight()-verticalOffset,2);
		}
	}


	/**
	 * Draws the SCR_CANVAS menus. Most states get the background image and then drawScreen, case
	 * 12 draws only its own screen, and the -3 and 2 cases draw themselves.
	 */
	void drawFrame(Graphics g) {
		if(needsRedraw) {
			g.setColor(0,0,0);
			g.fillRect(0,0,g.getClipWidth(),g.getClipHeight());
			needsRedraw=false;
		}
		// Centres the 176x204 layout when the clip is a different size. A 176x208 clip gives an
		// offset of (204-208)>>1=-2, so content shifts 2 px down, and the translation is undone at
		// the end.
		int trXofs=(screenWidth-g.getClipWidth())>>1;
		int trYofs=(screenHeight-g.getClipHeight())>>1;
		g.translate(-trXofs,-trYofs);

		switch (menuState) {
			case -3: {
				// The intro image is drawn once and then group 0 is freed. Later frames find
				// images[5] null and draw nothing.
				if(images[5]!=null) {
					drawImageAt(g,5,0,0,true,true);
					unloadImages(0);
					System.gc();
				}
				break;
			}
		case -2:
		case -1:
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 13:
		case 14:
		case 15:
		case 16:
			// menu background, then the screen itself
			drawImageAt(g,0,0,0,true,true);
		// The final screen draws its own background, so it skips the shared one above.
		case 12: {
			drawScreen(g);
			break;
		}
		case 2: 
		{
			drawImageAt(g,0,0,0,true,true);
			int rowVisible=contentHeight/font.getCharHeight();
			// Largest useful scroll is the measured line count minus visible rows plus one.
			// vertOfs centres the whole visible lines in the band.
			int maxScroll=font.measurePage(30,3,topMargin,screenWidth-6,contentHeight)-rowVisible+1;
			if(listScroll>maxScroll) {
				listScroll=maxScroll;
			}
			int vertOfs=(contentHeight-rowVisible*font.getCharHeight())/2;
			font.drawPageLines(g,30,3,topMargin+vertOfs,screenWidth-6,contentHeight,listScroll,1);
			drawSelectionBars(g,-1,6);
			break;
		}
		}
		g.translate(trXofs,trYofs);
	}

	public void drawScreen(Graphics g) {
		// Resets the clip to the whole layout, since earlier drawing may have narrowed it.
		g.setClip(0, 0, screenWidth, screenHeight);

		switch (menuState) {
		case -2: {
			drawTrackList(g);
			break;
		}
		case -1: {
			drawStartMenu(g);
			break;
		}
		case 1: {
			drawOptionsMenu(g);
			break;
		}
		case 5: {
			drawNewGameMenu(g);
			break;
		}
		case 6: {
			drawSplash(g);
			break;
		}
		case 7: {
			drawPauseMenu(g);
			break;
		}
		case 8: {
			drawRaceHud(g);
			break;
		}
		case 9: {
			drawResultHud(g);
			break;
		}
		case 10: {
			drawStandings(g);
			break;
		}
		case 11: {
			drawTotalStandings(g);
			break;
		}
		case 12: {
			drawRaceStart(g);
			break;
		}
		case 13: {
			drawContinueMenu(g);
			break;
		}
		case 14: {
			drawExitPrompt(g);
			break;
		}
		case 15: {
			drawRestartPrompt(g);
			break;
		}
		case 16: {
			drawModeMenu(g);
			break;
		}
		}
	}

	private void drawModeMenu(Graphics g) {
		int count=endItems.length;
		// Rows are centred in the band. For three items: 33+((139-57)>>1)=74.
		int top=topMargin+(contentHeight-rowHeight*count>>1);
		for(int i=0;i<count;i++) {
			drawMenuItem(g,endItems[i],top+rowHeight*i,optionCursor==i?3:2,0);
		}
		drawSelectionBars(g,47,6);
	}

	private void drawExitPrompt(Graphics g) {
		// Screens 96 px wide or less reserve four text rows instead of three. On 176 px:
		// textTop=33+(139-95)/2=55 and itemsTop=55+57=112.
		int margin=screenWidth>>3;
		int textTop;
		int itemsTop;
		if(screenWidth>96) {
			textTop=topMargin+(contentHeight-rowHeight*5)/2;
			itemsTop=textTop+rowHeight*3;
		} else {
			textTop=topMargin+(contentHeight-rowHeight*6)/2;
			itemsTop=textTop+rowHeight*4;
		}
		font.drawPage(g,33,margin,screenWidth-margin,textTop,0);
		drawMenuItem(g,24,itemsTop,mainCursor==0?3:2,0);
		drawMenuItem(g,25,itemsTop+rowHeight,mainCursor==1?3:2,0);
		drawSelectionBars(g,47,6);
	}

	private void drawRestartPrompt(Graphics g) {
		// Same layout as the exit prompt, with text page 36.
		int margin=screenWidth>>3;
		int textTop;
		int itemsTop;
		if(screenWidth>96) {
			textTop=topMargin+(contentHeight-rowHeight*5)/2;
			itemsTop=textTop+rowHeight*3;
		} else {
			textTop=topMargin+(contentHeight-rowHeight*6)/2;
			itemsTop=textTop+rowHeight*4;
		}
		font.drawPage(g,36,margin,screenWidth-margin,textTop,0);
		drawMenuItem(g,24,itemsTop,mainCursor==0?3:2,0);
		drawMenuItem(g,25,itemsTop+rowHeight,mainCursor==1?3:2,0);
		drawSelectionBars(g,47,6);
	}

	void drawTrackList(Graphics g) {
		// One row per loaded string, centred vertically, with the bar behind trackCursor's row.
		int count=font.strings.length;
		int top=topMargin+(contentHeight-rowHeight*count>>1);
		for(int i=0;i<font.strings.length;i++) {
			int rowTop=top+rowHeight*i;
			if(trackCursor==i) {
				drawHighlightBar(g,rowTop);
			}
			font.drawText(g,font.strings[i],0,screenWidth,rowTop,0);
		}
		drawSelectionBars(g,47,-1);
	}

	void drawStartMenu(Graphics g) {
		int count=mainItems.length;
		int top=topMargin+(contentHeight-rowHeight*count>>1);
		for(int i=0;i<count;i++) {
			drawMenuItem(g,mainItems[i],top+rowHeight*i,startCursor==i?3:2,0);
		}
		drawSelectionBars(g,47,2);
	}

	/**
	 * Row 2 appends on or off text (page 21 or 22). Row 1 is skipped when the options were opened
	 * from pause menu 7, leaving a gap.
	 */
	void drawOptionsMenu(Graphics g) {
		int count=optionItems.length;
		int top=topMargin+(contentHeight-rowHeight*count>>1);
		for(int i=0;i<count;i++) {
			if(i==2) {
				drawMenuText(g,font.pages[optionItems[i]]+(soundOn?font.pages[21]:font.pages[22]),
						top+rowHeight*i,optionsCursor==i?3:2,0);
			} else if(previousState!=7||i!=1) {
				// the second entry is hidden when opened from the pause menu
				drawMenuText(g,font.pages[optionItems[i]],top+rowHeight*i,optionsCursor==i?3:2,0);
			}
		}
		drawSelectionBars(g,47,6);
	}

	void drawNewGameMenu(Graphics g) {
		// The border image sits over image 3 at x 23 or 91 to mark modeIndex. The first row's
		// label follows the same choice.
		drawImageAt(g,3,22,60,false,false);
		int firstState=modeRow==0?3:2;
		int secondState=modeRow==1?3:2;
		if(modeIndex==0) {
			drawImageAt(g,4,23,61,false,false);
			drawMenuItem(g,modeItems[0],bottomY-rowHeight*2,firstState,0);
		} else if(modeIndex==1) {
			drawImageAt(g,4,91,61,false,false);
			drawMenuItem(g,modeItems[1],bottomY-rowHeight*2,firstState,0);
		}
		drawMenuItem(g,modeItems[2],bottomY-rowHeight*1,secondState,0);
		drawSelectionBars(g,47,6);
	}

	void drawContinueMenu(Graphics g) {
		int step=rowHeight;
		int top=topMargin+(contentHeight>>2);
		// drawMenuItem returns 1, so the items land two rows and then one more row below the
		// heading.
		int itemTop=top+step*2*drawMenuItem(g,23,top,2,0);
		drawMenuItem(g,25,itemTop+step*drawMenuItem(g,24,itemTop,continueCursor==0?3:2,0),continueCursor==1?3:2,0);
		drawSelectionBars(g,47,6);
	}

	/**
	 * raceChoice 1 and 2 lay extra images over the base one. 3 clips the base to its top 39 rows
	 * and adds image 12.
	 */
	void drawSplash(Graphics g) {
		int left=(screenWidth-images[7].getWidth())/2;
		int top=(screenHeight-images[7].getHeight())/2;
		switch(raceChoice) {
		case 0: {
			drawImageAt(g,7,left,top,false,false);
			break;
		}
		case 1: {
			drawImageAt(g,7,left,top,false,false);
			drawImageAt(g,8,left+50,top+3,false,false);
			drawImageAt(g,9,left+91,top+44,false,false);
			break;
		}
		case 2: {
			drawImageAt(g,7,left,top,false,false);
			drawImageAt(g,10,left+50,top+3,false,false);
			drawImageAt(g,11,left+91,top+44,false,false);
			break;
		}
		case 3: {
			g.setClip(left,top,images[7].getWidth(),39);
			drawImageAt(g,7,left,top,false,false);
			g.setClip(0,0,screenWidth,screenHeight);
			drawImageAt(g,12,left+50,top+3,false,false);
			break;
		}
		}
		drawSelectionBars(g,47,6);
	}

	void drawPauseMenu(Graphics g) {
		int count=subItems.length;
		int top=topMargin+(contentHeight-rowHeight*count)/2;
		for(int i=0;i<count;i++) {
			drawMenuItem(g,subItems[i],top+rowHeight*i,subCursor==i?3:2,0);
		}
		drawSelectionBars(g,47,8);
	}

	/**
	 * Shows the finish time and medal only when the race counted. Below that are two action rows,
	 * whose labels and selectability follow canContinue and resultFlag.
	 */
	void drawRaceHud(Graphics g) {
		if(!raceOver) {
			font.drawPage(g,15,3,screenWidth,topMargin,1);
			font.drawText(g,formatTime(engine.finishTime),3,screenWidth,topMargin+lineHeight,1);
			int medalWidth=imageWidth(2)/3;
			int medalHeight=imageHeight(2);
			if(rankPlace>=0&&rankPlace<=2) {
				g.clipRect(screenWidth-medalWidth-3,topMargin+3,medalWidth,medalHeight);
				// The medal image is a strip of three. The clip shows one cell, and the image is
				// shifted left by rankPlace cells, so place 1 shows the middle medal.
				drawImageAt(g,2,screenWidth-medalWidth-3-rankPlace*medalWidth,topMargin+3,false,false);
				g.setClip(0,0,screenWidth,screenHeight);
			}
		}
		boolean showRecord=true;
		if(!canContinue&&resultFlag==1) {
			drawMenuItem(g,10,bottomY-2*rowHeight,2,0);
			drawMenuItem(g,9,bottomY-rowHeight,3,0);
		} else if(!canContinue&&resultFlag==0) {
			drawMenuItem(g,11,bottomY-2*rowHeight,continueChoice==0?3:2,0);
			drawMenuItem(g,9,bottomY-rowHeight,continueChoice==1?3:2,0);
			showRecord=false;
		} else if(canContinue&&resultFlag==0) {
			drawMenuItem(g,12,bottomY-2*rowHeight,continueChoice==0?3:2,0);
			drawMenuItem(g,9,bottomY-rowHeight,continueChoice==1?3:2,0);
		}
		if(showRecord) {
			// Six ints per track; base+1 is the first medal slot's time.
			int base=(canContinue?currentTrack-1:currentTrack)*3*2;
			font.drawPage(g,16,3,screenWidth,topMargin+2*lineHeight,1);
			font.drawText(g,formatTime((long)rankTable[base+1]),3,screenWidth,topMargin+3*lineHeight,1);
		}
		drawSelectionBars(g,47,9);
	}

	/**
	 * Replay screen (menu 9). It shows the first medal earned on currentTrack, checking flags at
	 * base, base+2 and base+4, then the best time and the track name from page 37+currentTrack.
	 */
	void drawResultHud(Graphics g) {
		font.drawPage(g,16,3,screenWidth,topMargin,1);
		int base=currentTrack*3*2;
		font.drawText(g,formatTime((long)rankTable[base+1]),3,screenWidth,topMargin+lineHeight,1);
		int medalWidth=images[2].getWidth()/3;
		int medalX=-1;
		if(rankTable[base]==1) {
			medalX=0;
		} else if(rankTable[base+2]==1) {
			medalX=medalWidth;
		} else if(rankTable[base+4]==1) {
			medalX=2*medalWidth;
		}
		if(medalX!=-1) {
			g.clipRect(screenWidth-medalWidth-3,topMargin+3,medalWidth,images[2].getHeight());
			g.drawImage(images[2],screenWidth-medalWidth-3-medalX,topMargin+3,0);
			g.setClip(0,0,screenWidth,screenHeight);
		}
		if(bestTimes[currentTrack]!=0) {
			font.drawPage(g,17,3,screenWidth,topMargin+2*lineHeight,1);
			font.drawText(g,formatTime((long)bestTimes[currentTrack]),3,screenWidth,topMargin+3*lineHeight,1);
		}
		drawMenuText(g,"< "+font.pages[37+currentTrack]+" >",bottomY-2*rowHeight,replayCursor==0?3:2,0);
		drawMenuItem(g,6,bottomY-rowHeight,replayCursor==1?3:2,0);
		drawSelectionBars(g,47,6);
	}

	void drawStandings(Graphics g) {
		// 139/15 gives 9 rows, and (139-135)/2=2 px centres them.
		int rows=(bottomY-topMargin)/lineHeight;
		int vofs=(bottomY-topMargin-rows*lineHeight)/2;
		// With stride equal to the lap count, drawTable reads each racer's last entry.
		drawTable(g,raceTimes,raceOrder,trackTimes[trackIndex].length,engine.finishTime,topMargin+vofs,bottomY-vofs);
		drawSelectionBars(g,49,-1);
	}

	void drawTotalStandings(Graphics g) {
		int rows=(bottomY-topMargin)/lineHeight;
		int vofs=(bottomY-topMargin-rows*lineHeight)/2;
		// Totals hold one value per racer, so stride is 1.
		drawTable(g,playerTotals,totalOrder,1,totalTime,topMargin+vofs,bottomY-vofs);
		if(pendingAction==0) {
			drawSelectionBars(g,48,-1);
		} else if(pendingAction==1) {
			drawSelectionBars(g,9,-1);
		}
	}

	/**
	 * Stage 0 (first place) shows only a black screen with image 6. Stages 1 and 2 show medal
	 * cells 1 and 2. Stages above 2 print the place, 1-based, under page 13.
	 */
	void drawRaceStart(Graphics g) {
		int top=0;
		if(resultStage==0) {
			g.setColor(0,0,0);
			g.fillRect(0,0,screenWidth,screenHeight);
			if(images[6]!=null) {
				drawImageAt(g,6,0,0,true,true);
			}
		}
		if(resultStage>0) {
			drawImageAt(g,0,0,0,true,true);
		}
		int medalWidth=imageWidth(2)/3;
		int medalHeight=imageHeight(2);
		if(resultStage==1||resultStage==2) {
			int left=screenWidth-medalWidth>>1;
			// top centres the medal plus one text line. The medal sits 10 px below the line.
			top=screenHeight-(medalHeight+lineHeight)>>1;
			g.clipRect(left,top+lineHeight+10,medalWidth,medalHeight);
			drawImageAt(g,2,left-resultStage*medalWidth,top+lineHeight+10,false,false);
			g.setClip(0,0,screenWidth,screenHeight);
		}
		if(resultStage>0) {
			if(resultStage>2) {
				int textTop=topMargin+(contentHeight-3*lineHeight)/2;
				drawMenuItem(g,13,textTop,2,0);
				drawMenuText(g,""+(resultStage+1)+".",textTop+font.getCharHeight()*2,2,0);
			} else {
				drawMenuItem(g,13,top,2,0);
			}
			drawSelectionBars(g,49,-1);
		}
	}

	// ranking table with the player's row inserted where the time fits
	void drawTable(Graphics g,long[] times,int[] order,int stride,long playerTime,int top,int bottom) {
		// Merges the player into the racers' sorted order. The player row goes before the first
		// racer whose time is equal or greater. index-- makes the same racer appear on the
		// following row.
		boolean playerShown=false;
		int index=0;
		int row=0;
		while(index<racerNames.length) {
			int rowY=row*lineHeight-scrollOffset*lineHeight;
			// stride-1 picks the last entry of that racer's block.
			long time=times[order[index]*stride+(stride-1)];
			String name=racerNames[order[index]];
			if(!playerShown&&playerTime<=time) {
				playerShown=true;
				index--;
				// Only rows that lie wholly inside [top,bottom] are drawn, so scrollOffset hides
				// leading rows.
				if(rowY+top>=top&&rowY+top+lineHeight<=bottom) {
					g.setColor(128,0,0);
					g.fillRect(6,rowY+top,screenWidth-12,lineHeight);
					font.drawPage(g,14,6,screenWidth,rowY+top,1);
					String timeText=formatTime(playerTime);
					font.drawText(g,timeText,0,screenWidth-3,rowY+top,2);
				}
			} else if(rowY+top>=top&&rowY+top+lineHeight<=bottom) {
				String timeText=formatTime(time);
				font.drawText(g,name,6,screenWidth,rowY+top,1);
				font.drawText(g,timeText,0,screenWidth-3,rowY+top,2);
			}
			index++;
			row++;
		}
		// A player slower than everyone takes the row after the last racer.
		if(!playerShown) {
			int rowY=racerNames.length*lineHeight-scrollOffset*lineHeight;
			if(rowY+top>=top&&rowY+top+lineHeight<=bottom) {
				g.setColor(128,0,0);
				g.fillRect(6,rowY+top,screenWidth-12,lineHeight);
				font.drawPage(g,14,6,screenWidth,rowY+top,1);
				String timeText=formatTime(playerTime);
				font.drawText(g,timeText,0,screenWidth-6,rowY+top,2);
			}
		}
	}

	// mm:ss:hh
	String formatTime(long millis) {
		// Example: 83456 ms gives 83 s, so 1 min 23 s, and (83456-83000)/10=45 gives "01:23:45".
		long seconds=millis/1000;
		int minutes=(int)(seconds/60);
		int secs=(int)(seconds%60);
		int hundredths=(int)(millis-(minutes*60+secs)*1000)/10;
		return (minutes<10?"0"+minutes:""+minutes)+":"
				+(secs<10?"0"+secs:""+secs)+":"
				+(hundredths<10?"0"+hundredths:""+hundredths);
	}

	void drawHighlightBar(Graphics g,int y) {
		// The 21 px box is centred on a 15 px text row, so it starts 3 px above it.
		int boxHeight=21;
		int vofs=(boxHeight-lineHeight)/2;
		int top=y-vofs;
		int left=(screenWidth-highlightWidth)>>1;
		g.setColor(0,0,0);
		g.drawRect(left,top,highlightWidth,boxHeight);
		g.setColor(255,174,0);
		g.fillRect(left+1,top+1,highlightWidth-1,boxHeight-1);
	}

	/**
	 * The return value is always 1 row; drawContinueMenu multiplies it into positions.
	 */
	private int drawMenuItem(Graphics g,int id,int top,int state,int align) {
		int height=1;
		if(state==MNU_SELECTED) {
			drawHighlightBar(g,top);
		}
		font.drawPage(g,id,3,screenWidth-3,top,align);
		return height;
	}

	private int drawMenuText(Graphics g,String s,int top,int state,int align) {
		int height=1;
		if(state==MNU_SELECTED) {
			drawHighlightBar(g,top);
		}
		font.drawText(g,s,3,screenWidth-3,top,align);
		return height;
	}

	// key actions: 0 select, 1 back, 2 left, 3 right, 4 up, 5 down, 6 key 1, 7 key 3
	void mapKey(int keyCode) {
		// Key codes 21 and 22 are tested before getGameAction, so they map to select and back on
		// any device.
		keyAction=-1;

		switch (keyCode) {
		case 21: {
			keyAction = 0;
			return;
		}
		case 22: {
			keyAction = 1;
			return;
		}
		}

		int action = getGameAction(keyCode);

		switch (action) {
		case Canvas.UP: {
			keyAction = 4;
			break;
		}
		case Canvas.LEFT: {
			keyAction = 2;
			break;
		}
		case Canvas.RIGHT: {
			keyAction = 3;
			break;
		}
		case Canvas.DOWN: {
			keyAction = 5;
			break;
		}
		case Canvas.FIRE: {
			keyAction = 0;
			break;
		}
		}

		// Number keys are consulted only when the key has no game action.
		if (keyAction != -1) return;
		
		switch (keyCode) {
		case Canvas.KEY_NUM1: {
			keyAction = 6;
			break;
		}
		case Canvas.KEY_NUM2: {
			keyAction = 4;
			break;
		}
		case Canvas.KEY_NUM3: {
			keyAction = 7;
			break;
		}
		case Canvas.KEY_NUM4: {
			keyAction = 2;
			break;
		}
		case Canvas.KEY_NUM5: {
			keyAction = 0;
			break;
		}
		case Canvas.KEY_NUM6: {
			keyAction = 3;
			break;
		}
		case Canvas.KEY_NUM8: {
			keyAction = 5;
			break;
		}
		}
}

	/**
	 * Up and down wrap around. With min 0 and max 3, up from 0 gives 3 and down from 3 gives 0.
	 * Other keys return the value unchanged.
	 */
	private int stepCursor(int key, int value, int min, int max) {
		switch(key) {
			case 4: {
				if(value>min) {
					value--;
				} else {
					value=max;
				}
			} break;
			case 5: {
				if(value<max) {
					value++;
				} else {
					value=min;
				}
			} break;
		}
		return value;
	}

	void handleTrackKey() {
		switch(keyAction) {
			case 0: {
				// Loads the chosen string page, then returns to whichever menu opened this list.
				font.loadPage(trackCursor);
				menuState= lastMenuState;
			} break;
			case 4:
			case 5: {
				trackCursor=stepCursor(keyAction,trackCursor,0,font.strings.length-1);
			} break;
		}
	}

	/**
	 * Main menu. Both back and the last item open exit prompt 14 with the cursor on its second
	 * row, which returns here.
	 */
	void handleNewGameKey() {
		switch(keyAction) {
			case 0: {
				switch(startCursor) {
				case 0: {
					menuState=5;
					modeRow=0;
					modeIndex=0;
					break;
				}
				case 1: {
					previousState=menuState;
					menuState=1;
					optionsCursor=0;
					break;
				}
				case 2: {
					previousState=menuState;
					menuState=2;
					listScroll=0;
					break;
				}
				case 3: {
					mainCursor=1;
					menuState=14;
					break;
				}
				}
			} break;
			case 1: {
				mainCursor=1;
				menuState=14;
			} break;
			case 4:
			case 5: {
				startCursor=stepCursor(keyAction,startCursor,0,mainItems.length-1);
			} break;
		}
	}

	void handleOptionsKey() {
		switch(keyAction) {
			case 0: {
				switch(optionsCursor) {
				case 0: {
					lastMenuState=menuState;
					menuState=-2;
					break;
				}
				case 1: {
					continueCursor=1;
					menuState=13;
					break;
				}
				case 2: {
					soundOn=!soundOn;
					// Opened from the pause menu, only the flag changes. Otherwise the music
					// follows it at once.
					if(previousState!=7) {
						if(soundOn) playMusic(); else stopMusic();
					}
					break;
				}
				case 3: {
					menuState=previousState;
					break;
				}
				}
			} break;
			case 1: {
				menuState=previousState;
			} break;
			// When row 1 is hidden the cursor jumps over it: up from 2 lands on 0, down from 0
			// lands on 2.
			case 4: {
				if(optionsCursor>0) optionsCursor--; else optionsCursor=optionItems.length-1;
				if(previousState==7&&optionsCursor==1) optionsCursor--;
			} break;
			case 5: {
				if(optionsCursor<optionItems.length-1) optionsCursor++; else optionsCursor=0;
				if(previousState==7&&optionsCursor==1) optionsCursor++;
			} break;
		}
	}

	/**
	 * Menu 13. The first item restores trackTimes from the backup taken at startup; both items
	 * return to options.
	 */
	void handleModeKey() {
		switch(keyAction) {
			case 0: {
				switch(continueCursor) {
				case 0: {
					this.restoreTimes();
					break;
				}
				case 1: {
					break;
				}
				default: return;
				}
				menuState=1;
			} break;
			case 1: {
				menuState=1;
			} break;
			case 4:
			case 5: {
				continueCursor=stepCursor(keyAction,continueCursor,0,1);
			} break;
		}
	}

	/**
	 * Pause menu. Back and the last item open quit prompt 15.
	 */
	void handleSubMenuKey() {
		switch(keyAction) {
			case 0: {
				switch(subCursor) {
				case 0: {
					resumeRace();
					break;
				}
				case 1: {
					optionsCursor=0;
					previousState=menuState;
					menuState=1;
					break;
				}
				case 2: {
					previousState=menuState;
					menuState=2;
					break;
				}
				case 3: {
					mainCursor=1;
					menuState=15;
					break;
				}
				}
			} break;
			case 1: {
				mainCursor=1;
				menuState=15;
			} break;
			case 4:
			case 5: {
				subCursor=stepCursor(keyAction,subCursor,0,subItems.length-1);
			} break;
		}
	}

	/**
	 * Mode screen (menu 5). Left and right toggle modeIndex only on the first row, and the second
	 * row returns to the main menu.
	 */
	void handleRaceKey() {
		switch(keyAction) {
			case 0: {
				if(modeRow==0) {
					if(modeIndex==0) {
						menuState=9;
						replayCursor=0;
					} else if(modeIndex==1) {
						// A saved championship offers resume-or-new menu 16 first.
						if(hasSavedRace) {
							menuState=16;
							optionCursor=0;

						} else {
							menuState=6;
							raceChoice=0;
						}
					}
					break;
				} else {
					menuState=-1;
					startCursor=0;
				}
			} break;
			case 1: {
				menuState=-1;
				startCursor=0;
			} break;
			case 2: {
				if(modeRow==0) modeIndex=(modeIndex+1)%2;
			} break;
			case 3: {
				if(modeRow==0) modeIndex=(modeIndex+1)%2;
			} break;
			case 4:
			case 5: {
				modeRow=stepCursor(keyAction,modeRow,0,1);
			} break;
		}
	}

	/**
	 * Menu 6. raceChoice 3 acts as back. Other values start a race: single mode reruns
	 * currentTrack in engine mode 0, and championship mode starts track 0 with fresh totals in
	 * mode 1.
	 */
	void handleModeChoiceKey() {
		switch(keyAction) {
			case 0: {
				if(raceChoice==3) {
					if(modeIndex==0) {
						menuState=9;
					} else if(modeIndex==1) {
						menuState=5;
					}
				} else {
					if(modeIndex==0) {
						canContinue=false;
						rankPlace=3;
						resumeTrack=currentTrack;
						resumeMode=0;
						screenState= SCR_RECOVER_RACE;
					} else if(modeIndex==1) {
						trackIndex=0;
						resetStandings();
						shuffleRacers(trackIndex);
						resumeTrack=trackIndex;
						resumeMode=1;
						screenState= SCR_RECOVER_RACE;
					}
				}
				break;
			}
			case 1: {

				if(modeIndex==0) {
					menuState=9;
				} else if(modeIndex==1) {
					menuState=5;
				}
				break;
			}
			case 2: {

				// Left and right reuse stepCursor by rewriting keyAction as up or down.
				keyAction=4;
				raceChoice=stepCursor(keyAction,raceChoice,0,3);
				break;
			}
			case 3: {
				keyAction=5;
				raceChoice=stepCursor(keyAction,raceChoice,0,3);
				break;
			} 
			case 4:
			case 5: {
				raceChoice=stepCursor(keyAction,raceChoice,0,3);
				break;
			}
	}
	}

	void handleResultKey() {
		switch(keyAction) {
			case 0: {
				if(continueChoice==0) {
					canContinue=false;
					screenState= SCR_RECOVER_RACE;
					resumeMode=0;
					resumeTrack=currentTrack;
					repaint();
				} else if(continueChoice==1) {
					menuState=5;
				}
			} break;
			case 1: {
				menuState=5;
			} break;
			case 4:
			case 5: {
				// With resultFlag 1 the range is 1..1, so the cursor cannot reach the first item.
				continueChoice=stepCursor(keyAction,continueChoice,resultFlag,1);
			} break;
		}
	}

	void handleReplayKey() {
		switch(keyAction) {
			case 0: {
				if(replayCursor==0) {
					menuState=6;
					raceChoice=0;
				} else if(replayCursor==1) {
					menuState=5;
				} 
			} break;
			case 1: {
				menuState=5;
			} break;
			// Left and right step currentTrack with wrap across 0..maxUnlocked.
			case 2: {
				keyAction=4;
				currentTrack=stepCursor(keyAction,currentTrack,0,maxUnlocked);
			} break;
			case 3: {
				keyAction=5;
				currentTrack=stepCursor(keyAction,currentTrack,0,maxUnlocked);
			} break;
			case 4:
			case 5: {
				replayCursor=stepCursor(keyAction,replayCursor,0,1);
			} 
			break;
		}
	}


	void handleStandingsKey() {
		switch(keyAction) {
			case 0: {
				// Track 9 was already added to the totals in onRaceEnded. Calling recordRace again
				// would count it twice.
				if(trackIndex!=9) {
					recordRace(engine.finishTime,trackIndex,true);
				}
				scrollOffset=0;
				menuState=11;
			} break;
			case 4: {
				if(scrollOffset>0) {
					scrollOffset--;
				}
			} break;
			case 5: {
				if(scrollOffset<maxScroll) {
					scrollOffset++;
				}
			} break;
		}
	}

	void handleFinalKey() {
		switch(keyAction) {
			case 0: {
				// pendingAction 0 moves on to the next track. 1, set by the final screen, returns
				// to the main menu. It is reset so later championships start at 0.
				if(pendingAction==0) {
					scrollOffset=0;
					trackIndex++;
					shuffleRacers(trackIndex);
					resumeTrack=trackIndex;
					resumeMode=1;
					screenState= SCR_RECOVER_RACE;
					repaint();
				} else if(pendingAction==1) {
					scrollOffset=0;
					menuState=-1;
					startCursor=0;
				}
				pendingAction=0;
			} break;
			case 4: {
				if(scrollOffset>0) {
					scrollOffset--;
				}
			} break;
			case 5: {
				if(scrollOffset<maxScroll) {
					scrollOffset++;
				}
			} break;
		}
	}

	void handleRecordKey() {
		switch(keyAction) {
			case 0: {
				// From final screen 12 the standings are shown again. pendingAction 1 makes menu
				// 11 end at the main menu.
				screenState= SCR_RESUME_STANDINGS;
				menuState=10;
				pendingAction=1;
				scrollOffset=0;
				break;
			}
		}
	}

	private void handleExitKey() {
		switch(keyAction) {
			case 0: {
				if(mainCursor==0) {
					exitRequested=true;
					quitRequested=true;
				} else if(mainCursor==1) {
					menuState=-1;
				}
			} break;
			case 1: {
				menuState=-1;
			} break;
			case 4:
			case 5: {
				mainCursor=stepCursor(keyAction,mainCursor,0,1);
			} break;
		}
	}

	private void handleContinueKey() {
		switch(keyAction) {
			case 0: {
				if(mainCursor==0) {
					// Quitting a championship past track 0 saves it for later. Quitting on track 0
					// clears the saved flag.
					if(engine.mode==1&&trackIndex>0) {
						hasSavedRace=true;
						saveProgress();
					} else if(engine.mode==1&&trackIndex==0) {
						hasSavedRace=false;
					}
					saveTimes();
					menuState=5;
					screenState= SCR_LOAD_MENU;
					repaint();
				} else if(mainCursor==1) {
					menuState=7;
				}
			} break;
			case 1: {
				menuState=7;
			} break;
			case 4:
			case 5: {
				mainCursor=stepCursor(keyAction,mainCursor,0,1);
			} break;
		}
	}

	private void handleOptionKey() {
		switch(keyAction) {
			case 0: {
				switch(optionCursor) {
				case 0: {
					// resetStandings must come first so playerTotals exists for loadProgress to
					// fill. Racer times are then regenerated for the restored track.
					trackIndex=0;
					resetStandings();
					loadProgress();
					shuffleRacers(trackIndex);
					resumeTrack=trackIndex;
					resumeMode=1;
					screenState= SCR_RECOVER_RACE;
					repaint();
					break;
				}
				case 1: {
					raceChoice=0;
					menuState=6;
					break;
				}
				case 2: {
					menuState=5;
					break;
				}
				}
			} break;
			case 1: {

				menuState=5;
			} break;
			case 4:
			case 5: {
				optionCursor=stepCursor(keyAction,optionCursor,0,endItems.length-1);
			} break;
		}
	}

	/**
	 * During a race the released key's action is sent to the engine as released. In menus the
	 * pending action is cleared.
	 */
	protected void keyReleased(int keyCode) {
		switch (screenState ) {
			case SCR_CANVAS: {
				keyAction=-1;
				break;
			}
			case SCR_RACE: {
				mapKey(keyCode);
				engine.setKey(keyAction,false);
				break;
			}
		}
}
	protected void keyPressed(int keyCode) {
		mapKey(keyCode);

		switch (screenState) {
			case SCR_RACE: {
				// Keys reach the engine only in engine state 2. Back pauses in states 1 or 2.
				if(engine.state==2) {
					engine.setKey(keyAction,true);
				}
				if(keyAction==1&&(engine.state==2||engine.state==1)) {
					pauseRace(System.currentTimeMillis());
				}
				break;
			}

			case SCR_CANVAS: {
				switch(menuState) {
				case -2: {
					handleTrackKey();
					break;
				}
				case -1: {
					handleNewGameKey();
					break;

				}
				case 1: {
					handleOptionsKey();

					break;

				}
				case 2: {
					if(keyAction==1) {
						menuState=previousState;
						} 
							break;

				}
				case 5: {
					handleRaceKey();

					break;

				}
				case 6: {
					handleModeChoiceKey();

					break;

				}
				case 7: {
					handleSubMenuKey();

					break;
				}
				case 8: {
					handleResultKey();

					break;

				}
				case 9: {
					handleReplayKey();

					break;

				}
				case 10: {
					handleStandingsKey();

					break;

				}
				case 11: {
					handleFinalKey();

					break;

				}
				case 12: {
					handleRecordKey();
					break;

				}
				case 13: {
					handleModeKey();

					break;
				}
				case 14: {
					handleExitKey();

					break;
				}
				case 15: {
					handleContinueKey();

					break;
				}
				case 16: {
					handleOptionKey();

					break;
				}
				}

				break;

			}
		}
	}

	/**
	 * Record 2 layout: one long per racer total, then trackIndex as an int, then totalTime as a
	 * long. loadProgress reads the same order. The result is null if writing fails.
	 */
	byte[] serializeProgress() {
		byte[] record=null;
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream outp=new DataOutputStream(baos);
		try {
			if(playerTotals!=null) {
				for(int i=0;i<playerTotals.length;i++) {
					outp.writeLong(playerTotals[i]);
				}
			}
			outp.writeInt(trackIndex);
			outp.writeLong(totalTime);
			record=baos.toByteArray();
		} catch(IOException e) {
		} finally {
			if(outp!=null) {
				try {
					outp.close();
				} catch (IOException ex) {
				}
				baos=null;
				outp=null;
			}
		}
		return record;
	}

	void saveProgress() {
		byte[] data=serializeProgress();
		RecordStore rms=null;
		try {
			// Record ID 2 is the progress record created second by initStore.
			rms=RecordStore.openRecordStore("xrally",true);
			rms.setRecord(2,data,0,data.length);
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (rms != null) {
				try {
					rms.closeRecordStore();
				} catch (RecordStoreException rse) {
				}
			}
		}
	}

	/**
	 * Needs playerTotals allocated beforehand. If the record is missing the fields are left
	 * unchanged, and short data stops reading partway.
	 */
	private void loadProgress() {
		byte[] data=null;
		try {
			RecordStore rms=RecordStore.openRecordStore("xrally",true);
			data=rms.getRecord(2);
			rms.closeRecordStore();
			rms=null;
		} catch (RecordStoreException ex){
		} catch (Exception e){
		}
		if(data==null) return;
		ByteArrayInputStream baos=new ByteArrayInputStream(data);
		DataInputStream inp=new DataInputStream(baos);

		try{
			try{
				for(int i=0;i<playerTotals.length;i++) {
					playerTotals[i]=inp.readLong();
				}
				trackIndex=inp.readInt();
				totalTime=inp.readLong();
				inp.close();
			}
			catch (IOException ioe) {
			}
		} finally {
			if(inp!=null){
				inp=null;
				data=null;
				baos=null;
			}
		}
	}

	/**
	 * Record 1 layout: best times, rank table and all reference times as ints, then maxUnlocked,
	 * two flags, trackCursor as a byte and hasSavedRace. loadTimes must read in the same order.
	 */
	byte[] serializeTimes() {
		byte[] record=null;
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream outp=new DataOutputStream(baos);

		try {
			for(int i=0;i<bestTimes.length;i++) {
				outp.writeInt(bestTimes[i]);
			}

			for(int i=0;i<rankTable.length;i++) {
				outp.writeInt(rankTable[i]);
			}

			for(int i=0;i<trackTimes.length;i++) {
				for(int j=0;j<trackTimes[i].length;j++) {
					outp.writeInt(trackTimes[i][j]);
				}
			}
			outp.writeInt(maxUnlocked);

			outp.writeBoolean(introShown);
			outp.writeBoolean(soundOn);

			outp.writeByte(trackCursor);

			outp.writeBoolean(hasSavedRace);

			record=baos.toByteArray();
		} catch(IOException e) {
		} finally {
			if(outp!=null) {
				try {
					outp.close();
				} catch (IOException ex) {
				}
				baos=null;
				outp=null;
			}
		}
		return record;
	}

	void saveTimes() {
		byte[] data=serializeTimes();
		RecordStore rms=null;
		try {
			rms=RecordStore.openRecordStore("xrally",true);
			rms.setRecord(1,data,0,data.length);
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (rms != null) {
				try {
					rms.closeRecordStore();
				} catch (RecordStoreException rse) {
				}
			}
		}
	}

	// creates both records on first start; true if saved data already exists
	private boolean initStore() {
		// On first start the two records are added in order, so they get IDs 1 and 2, which every
		// setRecord and getRecord call relies on.
		boolean exists=false;
		try {
			RecordStore rs = RecordStore.openRecordStore("xrally",true);

			if (rs.getNumRecords()==0) {
				byte[] bestTimes=serializeTimes();
				rs.addRecord(bestTimes,0,bestTimes.length);
				byte[] currentState=serializeProgress();
				rs.addRecord(currentState,0,currentState.length);
			} else {
				exists=true;
			}
			rs.closeRecordStore();
			rs = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	/**
	 * Overwrites the tables and settings from record 1. The array lengths come from the loaded
	 * resource, so the record must have been written with the same shapes.
	 */
	private void loadTimes() {
		byte[] data=null;
		try {
			RecordStore rms=RecordStore.openRecordStore("xrally",true);
			data=rms.getRecord(1);
			rms.closeRecordStore();
			rms=null;
		} catch (RecordStoreException ex){
		} catch (Exception e){
		}
		if(data==null) return;
		ByteArrayInputStream baos=new ByteArrayInputStream(data);
		DataInputStream inp=new DataInputStream(baos);

		try{
			try {
				for(int i=0;i<bestTimes.length;i++) {
					bestTimes[i]=inp.readInt();
				}

				for(int i=0;i<rankTable.length;i++) {
					rankTable[i]=inp.readInt();
				}
				for(int i=0;i<trackTimes.length;i++) {
					for(int j=0;j<trackTimes[i].length;j++) {
						trackTimes[i][j]=inp.readInt();
					}
				}

				maxUnlocked=inp.readInt();

				introShown=inp.readBoolean();

				soundOn=inp.readBoolean();

				trackCursor=inp.readByte();

				hasSavedRace=inp.readBoolean();

				inp.close();
			}
			catch (IOException ioe) {
			}
		} finally {
			if(inp!=null){
				inp=null;
				data=null;
				baos=null;
			}
		}
	}

	/**
	 * Reads /tracktimes.dat: a byte track count, then for each track a byte entry count followed
	 * by that many ints.
	 */
	private void loadTrackData() {
		InputStream inp=getClass().getResourceAsStream("/tracktimes.dat");
		DataInputStream dis=new DataInputStream(inp);
		try {
    		int tracks=dis.readByte();
    		trackTimes=new int[tracks][];
			for(int i=0;i<tracks;i++) {
				int range=dis.readByte();
				trackTimes[i]=new int[range];
	   			for(int j=0;j<range;j++) {
	   				trackTimes[i][j]=dis.readInt();
				}
			}
		} catch(Exception e) {
    		e.printStackTrace();
		}
		try {
    		dis.close();
		} catch(IOException e) {
    		e.printStackTrace();
		}
		inp=null;
		// three medal slots per track: flag and time limit each
		rankTable=new int[trackTimes.length*6];
		// Each track's three medal limits are its last reference time plus 0, 2000 and 4000 ms. A
		// 60000 ms reference gives 60000, 62000 and 64000.
		int tracksPlus6=rankTable.length/6;

		for(int i=0;i<tracksPlus6;i++) {
			int start=i*6;
			int tracks=trackTimes[i].length;
			int time=trackTimes[i][tracks-1];
			rankTable[start]=0;
			rankTable[start+1]=time;
			rankTable[start+2]=0;
			rankTable[start+3]=time+2000;
			rankTable[start+4]=0;
			rankTable[start+5]=time+4000;
		}
	}
	int[][] timesBackup;

	/**
	 * Deep copy, so later changes to trackTimes leave the backup intact.
	 */
	void backupTimes() {
		timesBackup=new int[trackTimes.length][];
		for(int i=0;i<timesBackup.length;i++) {
			timesBackup[i]=new int[trackTimes[i].length];
			for(int j=0;j<timesBackup[i].length;j++) {
				timesBackup[i][j]=trackTimes[i][j];
			}
		}
	}

	void restoreTimes() {
		for(int i=0;i<trackTimes.length;i++) {
			for(int j=0;j<trackTimes[i].length;j++) {
				 trackTimes[i][j]=timesBackup[i][j];
			}
		}
	}


	/**
	 * The racer count (12) sets the size of every standings array and table.
	 */
	static final String[] racerNames=new String[] {
		"Mc Rally",
		"Eric Soon",
		"Liotti",
		"Naakinem",
		"Inglobi",
		"Lousee",
		"Dele T.",
		"Skollborg",
		"Stansham",
		"Storlap",
		"Batch",
		"Qallmer"
	};

	/**
	 * One entry per track (ten). Zero means no best time yet.
	 */
	static int[] bestTimes=new int[] {
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0
	};

	static int[][] trackTimes;
	static int[] rankTable;


	/**
	 * Both totals arrays are indexed by racer. raceTimes holds one block of lap entries per racer,
	 * and the order arrays are racer indices sorted by time.
	 */
	long[] playerTotals;
	long[] raceTimes;
	int[] raceOrder;
	int[] totalOrder;
	long totalTime;

	/**
	 * Entries are TextRenderer page indices, not strings.
	 */
	private static final int[] mainItems=new int[] {
		0, 1, 26, 2
	};

	private static final int[] modeItems=new int[] {
		3, 4, 6
	};

	private static final int[] optionItems=new int[] {
		32, 5, 28, 6
	};

	private static final int[] subItems=new int[] {
		7, 1, 26, 8
	};

	private static final int[] extraItems=new int[] {
		6
	};

	private static final int[] endItems=new int[] {
		34, 35, 6
	};

	/**
	 * Position in this list is the index into images and imageGroups.
	 */
	private static final String[] gfxNames=new String[] {
		"menu.png",
		
		"fonts.png",
		"medale.png",
		"select_mode.png",
		"select_border.png",
		"intro.png",
		"congratulations.png",
		"car_1_all.png","car_2.png","car_2_params.png","car_3.png","car_3_params.png","car_back.png"
	};

	static Image[] images=new Image[gfxNames.length];


	/**
	 * Allocates the totals on first use and zeroes them afterwards.
	 */
	void resetStandings() {
		totalTime=0;
		if(playerTotals==null) {
			playerTotals=new long[racerNames.length];
		} else {
			for(int i=0;i<playerTotals.length;i++) {
				playerTotals[i]=0;
			}
		}
	}

	/**
	 * Builds AI times for one track by adding a per-racer offset to every reference entry. Racers
	 * 0-4 get i*1000 plus 0-499 ms, and the rest 5000-9999 ms. Example: racer 2 with a 60000
	 * reference gets about 62000-62499.
	 */
	void shuffleRacers(int trackIndex) {
		int laps=trackTimes[trackIndex].length;
		raceTimes=new long[racerNames.length*laps];
		for(int i=0;i<racerNames.length;i++) {
			int advance=0;
			int startStartPos=0;
			if(i<5) {
				advance=i*1000+(Math.abs(rand.nextInt())%500);
			} else {
				advance=5000+(Math.abs(rand.nextInt())%5000);
			}
			for(int j=0;j<laps;j++) {
				raceTimes[i*laps+j]=trackTimes[trackIndex][j]+advance;
			}
		}

		if(raceOrder==null) {
			raceOrder=new int[racerNames.length];
		}
		for(int i=0;i<racerNames.length;i++) {
			raceOrder[i]=i;
		}

		boolean completed;
		do {
			completed=true;
			for(int i=0;i<racerNames.length-1;i++) {
				if(raceTimes[raceOrder[i]*laps]>raceTimes[raceOrder[i+1]*laps]) {
					int temp=raceOrder[i];
					raceOrder[i]=raceOrder[i+1];
					raceOrder[i+1]=temp;
					// After a swap the scan stops and restarts from the front. It repeats until a
					// full pass makes no swap.
					i=racerNames.length;
					completed=false;
				}
			}
		} while(!completed);
	}

	/**
	 * Adds (or, with add false, removes) every racer's last entry for the track and the player's
	 * time, then re-sorts totalOrder.
	 */
	void recordRace(long elapsed,int trackIndex,boolean add) {
		int laps=trackTimes[trackIndex].length;
		for(int i=0;i<playerTotals.length;i++) {
			if(add) {
				playerTotals[i]+=raceTimes[i*laps+laps-1];
			} else {
				playerTotals[i]-=raceTimes[i*laps+laps-1];
			}
		}
		if(add) {
			totalTime+=elapsed;
		} else {
			totalTime-=elapsed;
		}
		if(totalOrder==null) {
			totalOrder=new int[racerNames.length];
		}
		for(int i=0;i<racerNames.length;i++) {
			totalOrder[i]=i;
		}

		boolean completed;
		do {
			completed=true;
			for(int i=0;i<racerNames.length-1;i++) {
				if(playerTotals[totalOrder[i]]>playerTotals[totalOrder[i+1]]) {
					int temp=totalOrder[i];
					totalOrder[i]=totalOrder[i+1];
					totalOrder[i+1]=temp;
					i=racerNames.length;
					completed=false;
				}
			}
		} while(!completed);
	}

	/**
	 * Returns the first medal slot whose limit is at least the time, flags it and tightens that
	 * limit to the time. If none qualifies it returns MEDAL_COUNT. Example: limits 60000, 62000,
	 * 64000 and time 61500 give slot 1.
	 */
	int recordRank(int time,int trackIndex) {
		int score;
		for(score=0;score<MEDAL_COUNT;score++) {
			int index=trackIndex*MEDAL_COUNT*2+score*2;
			if(time<=rankTable[index+1]) {
				rankTable[index]=1;
				rankTable[index+1]=time;
				return score;
			}
		}
		return MEDAL_COUNT;
	}

	/**
	 * 0-based place of the player's total among the sorted racer totals. Ties go to the player.
	 */
	int rankOfTime(long time) {
		for(int i=0;i<racerNames.length;i++) {
			if(time<=playerTotals[totalOrder[i]]) {
				return i;
			}
		}
		return racerNames.length;
	}


	private final static int MNU_SELECTED=3;
	private final static int MEDAL_COUNT=3;

	/**
	 * Group 0 is the intro, 1 the menu background and font, and 2 the remaining menu art freed
	 * during races.
	 */
	static final int[][] imageGroups=new int[][] {
		new int[] { 5 },
		new int[] { 0,1 },
		new int[] { 6,7,8,9,10,11,12,3,4,2 }
	};

	/**
	 * Skips images already loaded. A failed load is printed and left null.
	 */
	static final void loadImages(int group) {
		for(int i=0;i<imageGroups[group].length;i++) {
			int id=imageGroups [group][i];
			try {
				if(images[id]==null) {
					images[id]=Image.createImage("/"+gfxNames[id]);
   				}
			} catch(IOException e) {
				System.out.println("image name: /"+gfxNames [id]);
				e.printStackTrace();
			}
		}
	}

	static final void unloadImages(int group) {
		for(int i=0;i<imageGroups[group].length;i++) {
			int id= imageGroups[group][i];
			images[id]=null;
		}
		System.gc();
	}
	
    private Player player;
    private VolumeControl volumeControl;
    private ByteArrayInputStream midiStream;
    private byte[] midiData;
	
    /**
     * playMusic and stopMusic swallow every exception, so a missing player just stays silent.
     */
    void initAudio() {
		loadAudio();
	}
    
    void playMusic() {
		try {
			startPlayback();
		} catch (Exception ex) {
		}
	}
    
    void stopMusic() {
		try {
			stopPlayback();
		} catch (Exception ex) {
		}
	}
    
    void loadMidi() {
		if(midiData == null) {
			InputStream is = getClass().getResourceAsStream("/XRally"+".mid");

			// Reads the MIDI resource into a fixed 19891-byte buffer and loops until the end of
			// the stream or until the buffer is full.
			midiData = new byte[19891];
		
			final int size = midiData.length;
			int read = 0;
			int count = 0;
			do {
				try {
					count = is.read(midiData, read, size-read);
				} catch (IOException ex) {
				}
				read += count;
			} while(count != -1 && read < size);
	
			try { 
				is.close();
				is = null;
			} catch(Exception e) { }
		}
	}
	
    void createPlayer() {
		try {
			midiStream = new ByteArrayInputStream(midiData);
			
			// Prefetching here lets later starts begin without setup. The volume control may be
			// absent.
			player = Manager.createPlayer(midiStream, "audio/midi");
	
			player.prefetch();
			
			volumeControl = (VolumeControl)player.getControl("VolumeControl");
		} catch(Exception ex) {
		}
	}
	
	void loadAudio() {
		loadMidi();
		createPlayer();
	}
	
    public void startPlayback() throws Exception {
		// A loop count of -1 repeats the tune until it is stopped.
		player.setLoopCount(-1);
		player.start();
		
		if (volumeControl != null) {
		    volumeControl.setLevel(90);
		}
	}

	public void stopPlayback() throws Exception {
	    // Rewinding makes the next start play from the beginning.
	    player.stop();
    	player.setMediaTime(0L);
    }
}
