/*
 * Runs the game's front end on a full-screen canvas: an intro slideshow, then the main, start,
 * options, pause and help screens drawn with a bitmap font. A single int state picks what paint
 * draws and how keyPressed reacts. The intro is driven by run, which is started once on its own
 * thread and then requeued through Display.callSerially about every 100 ms until the intro ends.
 * Options and the highest unlocked level are read from and written to a one-record RMS store. The
 * game itself is handed to a PyramidQuestCanvas built here, which shares level, options and the
 * pause and return calls.
 */
package com.sellaza.games.PyramidQuest;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Help text, one 8-pixel row per entry; the longest line is 16 characters, 96 pixels in the
     * 6-pixel font. Empty entries give blank rows because drawText skips characters it has no
     * glyph for.
     */
    private static String[] helpLines = {
            "THE QUEST OF",
            "YOUR EXPEDITION",
            "IS TO FIND THE",
            "TOMB OF PHARAOH",
            "RAMSES II WHERE",
            "ANCIENT",
            "EGYPTIANS",
            "HID HIS",
            "PROFOUND",
            "KNOWLEDGE",
            "THIS LOST",
            "WISDOM COULD BE",
            "A HOPE FOR OUR",
            "PRESENT WORLD",
            "AND WAY TO",
            "YOUR GLORY",
            "",
            "MOVE STONES",
            "TO THE MARKED",
            "POSITIONS",
            "",
            "CONTROLS",
            "2 MOVE UP",
            "8 MOVE DOWN",
            "4 MOVE LEFT",
            "6 MOVE RIGHT",
            "MAP SCROLLING",
            "WITH KEYS 1 OR 7",
            "OR 3 OR 9",
            "USE 5 TO UNDO",
            "THE LAST MOVE",
    };

    /**
     * Shown next to each option, index 0 when the option is on.
     */
    private final static String[] yesno = {"YES", "NO"};
    private final static String[] mainMenuItems = {"START", "OPTIONS", "HELP", "QUIT"};
    private final static String[] startMenuItems = {"PLAY", "LEVEL ", "BACK"};
    /**
     * Order matches the options array: index 0 vibra, 1 sound, 2 light; the options screen adds a
     * BACK row at index 3.
     */
    private final static String[] optionsMenuItems = {"VIBRA", "SOUND", "LIGHT"};
    private final static String[] pauseMenuItems = {"RESUME", "RESTART", "OPTIONS", "EXIT"};

    /**
     * Menu states use small values and intro states start at 1000, so keyPressed can test state >
     * STATE_MENU to catch every intro state.
     */
    private final static int STATE_MENU = 2; // Main menu screen
    private final static int STATE_OPTIONS = 3; // Options menu screen
    private final static int STATE_HELP = 4; // Help screen
    private final static int STATE_PAUSE = 5; // Pause screen
    private final static int STATE_LEVELS = 7; // Start menu screen

    private Thread gameThread;
    /**
     * State to return to when leaving the options screen, either the main menu or the pause menu.
     */
    private int previousState;

    private final static int INTRO_BLACK = 1000; // Background only
    private final static int INTRO_LOGO = 1001; // Logo slide
    private final static int INTRO_PRESENTS = 1002; // Presents slide
    private final static int INTRO_TITLE = 1003; // Background scroll
    private final static int INTRO_FINISH = 1004; // Title slide

    /**
     * Current screen, one of the STATE_ or INTRO_ constants; read by paint, run and keyPressed.
     */
    int state;

    int mainSelection;
    private int optionsSelection;
    private int playSelection;
    private int pauseSelection;

    /**
     * Set when the intro ends or is skipped; the next run tick then stops requeueing itself.
     */
    private boolean switchPending;

    /**
     * Saved option flags, all on until loadSettings finds a stored record.
     */
    boolean options[] = new boolean[]{true, true, true,};

    /**
     * Highest level the player may pick, 0 to 49 after loadSettings; level is the chosen one,
     * 0-based and shown as level + 1.
     */
    int maxLevel;
    int level;

    PyramidQuestMain midlet;
    Display display;

    /**
     * Intro background, logo, presents and title images, released once the intro is over.
     */
    Image introImages[] = new Image[4];
    Image menuImage;
    Image menuMaskImage;

    /**
     * Static so the static drawText can reach the selector and font images.
     */
    static Image selectImage;
    static Image fontImage;

    int canvasWidth, canvasHeight;
    /**
     * Help scroll in rows, 0 or negative: -3 starts drawing three lines up, hiding the first
     * three.
     */
    private int scrollOffset;

    /**
     * Time of the last intro tick, used to space ticks at least 100 ms apart.
     */
    private long lt;
    private long stateStart;
    /**
     * Pixels of the intro background hidden above the top edge; it counts down to 0 during
     * INTRO_TITLE.
     */
    private int introScroll;

    PyramidQuestCanvas menuCanvas;

    static int spare = 0;

    /**
     * Canvas size is stored before loadAssets because loadAssets uses canvasHeight to set the
     * starting intro scroll.
     */
    public GameCanvas(PyramidQuestMain m) {
        midlet = m;
        display = Display.getDisplay(midlet);

        canvasWidth = getWidth();
        canvasHeight = getHeight();
        loadAssets();
    }

    /**
     * Loads images, creates the game canvas, applies saved settings and starts the intro. Image
     * load failures are caught and ignored. Settings must load before bestLevel and the backlight
     * are set, so both use the saved values.
     */
    private void loadAssets() {
        switchPending = false;
        try {
            introImages[0] = Image.createImage("/images/intro.jpg");
            introImages[1] = Image.createImage("/images/intro_sellaza.png");
            introImages[2] = Image.createImage("/images/intro_presents.png");
            introImages[3] = Image.createImage("/images/intro_title.png");

            menuImage = Image.createImage("/images/menu.png");
            menuMaskImage = Image.createImage("/images/menu_mask.png");
            fontImage = Image.createImage("/images/fonts_menu.png");

            selectImage = Image.createImage("/images/select.png");
        } catch (Exception e) {
        }

        //*** Collects unused garbage
        System.gc();

        // Drawing the background at y = -introScroll shows its bottom part first; with a 160-pixel
        // image on an 80-pixel canvas this starts at 80 and reveals the top as it counts down.
        introScroll = introImages[0].getHeight() - canvasHeight;
        mainSelection = 0;
        optionsSelection = 0;

        menuCanvas = new PyramidQuestCanvas(this);
        try {
            menuCanvas.loadImages();
        } catch (Exception e) {
        }

        //*** Collects unused garbage
        System.gc();

        //Read the saved preferences file to get max levels and options
        loadSettings();

        //Give the max levels finished option to the menu
        menuCanvas.bestLevel = maxLevel;
        // The LIGHT option turns the backlight fully on (100) or off (0).
        DeviceControl.setLights(0, options[2] ? 100 : 0);

        // The 1-second INTRO_BLACK timer counts from this moment.
        stateStart = System.currentTimeMillis();
        state = INTRO_BLACK;

        //The intro animation runs on a separate thread
        gameThread = new Thread(this);
        gameThread.start();

        display.setCurrent(this);
        repaint();
    }

    /**
     * Shows this canvas as the pause menu with RESUME selected.
     */
    void showPauseMenu() {
        state = STATE_PAUSE;
        pauseSelection = 0;
        display.setCurrent(this);
        repaint();
    }

    /**
     * Stops the game canvas's thread and shows the main menu on this canvas.
     */
    void returnToMainMenu() {
        menuCanvas.stopThread();
        state = STATE_MENU;
        pauseSelection = 0;
        display.setCurrent(this);
        repaint();
    }

    /**
     * Paints the current screen depending on state
     */
    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        //Draw the background image behind most menus
        g.setColor(0x000000);

        // The full background goes behind every menu screen but not behind help or the intro,
        // which draw their own screens or stay black.
        if (state != STATE_HELP && state != INTRO_BLACK && state != INTRO_LOGO && state != INTRO_PRESENTS
                && state != INTRO_TITLE && state != INTRO_FINISH) {
            g.drawImage(menuImage, (canvasWidth - menuImage.getWidth()) >> 1,
                    (canvasHeight - menuImage.getHeight()) >> 1,
                    Graphics.TOP | Graphics.LEFT);
        }
        switch (state) {
            case STATE_OPTIONS:
            case STATE_MENU:
            case STATE_PAUSE:
            case STATE_LEVELS:
                g.drawImage(menuMaskImage,
                        (canvasWidth - 56) / 2, 0,
                        Graphics.TOP | Graphics.LEFT);
                drawMenu(g);
                break;
            case STATE_HELP:
                drawHelp(g);
                break;
            // INTRO_BLACK and INTRO_TITLE draw only the background; the other intro states lay a
            // centred slide over it.
            case INTRO_BLACK:
                g.drawImage(introImages[0],
                        (canvasWidth - introImages[0].getWidth()) >> 1,
                        -introScroll, Graphics.TOP | Graphics.LEFT);
                break;

            case INTRO_LOGO:
                g.drawImage(introImages[0],
                        (canvasWidth - introImages[0].getWidth()) >> 1,
                        -introScroll, Graphics.TOP | Graphics.LEFT);

                g.drawImage(introImages[1],
                        (canvasWidth - introImages[1].getWidth()) >> 1,
                        (canvasHeight - introImages[1].getHeight()) >> 1,
                        Graphics.TOP | Graphics.LEFT);
                break;

            case INTRO_PRESENTS:
                g.drawImage(introImages[0],
                        (canvasWidth - introImages[0].getWidth()) >> 1,
                        -introScroll, Graphics.TOP | Graphics.LEFT);

                g.drawImage(introImages[2],
                        (canvasWidth - introImages[2].getWidth()) >> 1,
                        (canvasHeight - introImages[2].getHeight()) >> 1,
                        Graphics.TOP | Graphics.LEFT);
                break;

            case INTRO_TITLE:
                g.drawImage(introImages[0],
                        (canvasWidth - introImages[0].getWidth()) >> 1,
                        -introScroll, Graphics.TOP | Graphics.LEFT);
                break;

            case INTRO_FINISH:
                g.drawImage(introImages[0],
                        (canvasWidth - introImages[0].getWidth()) >> 1,
                        -introScroll, Graphics.TOP | Graphics.LEFT);

                g.drawImage(introImages[3],
                        (canvasWidth - introImages[3].getWidth()) >> 1,
                        (canvasHeight - introImages[3].getHeight()) >> 1,
                        Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Each menu is centred vertically in 8-pixel rows, and the selected row gets selector arrows.
     * On an 80-pixel canvas the main menu starts at y = 8 + (80 - 32) / 2 = 32, giving rows at 32,
     * 40, 48 and 56.
     */
    private void drawMenu(Graphics g) {

        int selectOffset = 8;
        int y = canvasHeight;
        int i;

        switch (state) {
            case STATE_MENU:
                y = selectOffset + ((canvasHeight - 8 * mainMenuItems.length) / 2);
                for (i = 0; i < mainMenuItems.length; i++) {
                    drawText(g, mainMenuItems[i], y + (i << 3), 0, 0, (mainSelection == i));
                }
                break;
            case STATE_OPTIONS:
                // One extra row is reserved for BACK so the options list and its BACK row are
                // centred together.
                y = selectOffset + ((canvasHeight - 8 * (optionsMenuItems.length + 1)) / 2);
                for (i = 0; i < optionsMenuItems.length; i++) {
                    drawText(g, optionsMenuItems[i] + " "
                            + (options[i] ? yesno[0] : yesno[1]), y + (i << 3), 0, 0, (optionsSelection == i));
                }
                //Used the last element as the back option
                drawText(g, "BACK", y + (optionsMenuItems.length << 3), 0, 0, (optionsSelection == optionsMenuItems.length));
                break;

            case STATE_PAUSE:
                y = selectOffset + ((canvasHeight - 8 * pauseMenuItems.length) / 2);
                for (i = 0; i < pauseMenuItems.length; i++) {
                    drawText(g, pauseMenuItems[i], y + (i << 3), 0, 0, (pauseSelection == i));
                }
                break;
            case STATE_LEVELS:
                y = selectOffset + ((canvasHeight - 8 * startMenuItems.length) / 2);
                for (i = 0; i < startMenuItems.length; i++) {

                    if (i == 1)//Level
                    {
                        // The level row shows the 1-based number, so level 0 reads LEVEL 1.
                        drawText(g, startMenuItems[i] + (level + 1), y + (i << 3), 0, 0, (playSelection == i));
                    } else {
                        drawText(g, startMenuItems[i], y + (i << 3), 0, 0, (playSelection == i));
                    }
                }
                break;
        }
    }

    /**
     * Draws text
     *
     * @param g canvas Graphics
     * @param t text
     * @param y y coords of text
     * @param centre alignment: 0 centred, 1 left edge at xp, 2 right edge at xp
     * @param xp x point
     * @param operate show selector for menu items
     */
    static void drawText(Graphics g, String t, int y,
            int centre, int xp, boolean operate) {
        int x = 0, u, c = -1;

        // clipRect only narrows the current clip, so the incoming clip is saved here and put back
        // after each glyph.
        int pcx = g.getClipX(); //preset clipping area
        int pcy = g.getClipY();
        int pcw = g.getClipWidth();
        int pch = g.getClipHeight();

        //Draw text centred on screen
        if (centre == 0) {
            x = (96 - t.length() * 6) >> 1;
        }
        //Draw text at point, left of text at xp coordinate
        if (centre == 1) {
            x = xp;
        }
        //Draw text at point, right of text at xp coordinate
        if (centre == 2) {
            x = xp - t.length() * 6;
        }

        int xx;
        char ch;
        for (u = 0; u < t.length(); u++) {
            xx = -1;
            //Get the next character from the string
            ch = t.charAt(u);
            //Convert ASCII to array location for font image
            if (ch >= 'A' && ch <= 'Z') {
                // Offsets are glyph index times 8: A to Z are 0 to 25, digits 26 to 35 (so '5' is
                // (5 + 26) * 8 = 248), and '!', '_' and '#' are 36, 37 and 38.
                xx = ((ch - 65) << 3);
            }
            if (ch >= '0' && ch <= '9') {
                xx = ((ch - 48 + 26) << 3);
            }
            if (ch == '!') {
                xx = 288;
            }
            if (ch == '_') {
                xx = 296;
            }
            if (ch == '#') {
                xx = 304;
            }

            //Check to see if character is present in font
            if (xx != -1) {
                c = x + u * 6;
                g.clipRect(c, y, 6, 8);    //clip the drawing area of the canvas
                g.drawImage(fontImage, c, y - xx, Graphics.TOP | Graphics.LEFT);
                g.setClip(pcx, pcy, pcw, pch);
            }

        }
        //If operate is true then show selection arrows around text
        if (operate) {
            // One arrow goes 12 pixels left of the text and one just past its last character.
            g.drawImage(selectImage, x - 12, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(selectImage, x + t.length() * 6, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawHelp(Graphics g) {
        int x = 0;
        int y = 0;

        y += (scrollOffset << 3);

        g.clipRect(x, 0, canvasWidth, canvasHeight);
        for (int i = 0; i < helpLines.length; i++) {
            if (y >= 0 && y < 0 + canvasHeight) {
                drawText(g, helpLines[i], y, 0, 0, false);
            }
            y += 8;
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * One intro tick. The first runs on gameThread; later ones are queued with callSerially after
     * a repaint, so they run on the display's event thread. Each state waits its set time, counted
     * from stateStart, then moves on: black 1 s, logo 2 s, presents 2 s, title scroll, finish 4 s,
     * then the main menu.
     */
    public void run() {
        long time = System.currentTimeMillis();
        long ellapsed = time - lt;

        // Sleeps so ticks are at least 100 ms apart. On the first tick lt is 0, so no sleep
        // happens.
        if (ellapsed < 100) {
            try {
                Thread.sleep(100 - ellapsed);
            } catch (InterruptedException e) {
            }
        }

        switch (state) {

            case INTRO_BLACK:

                if ((time - stateStart) > 1000) {
                    stateStart = time;
                    state = INTRO_LOGO;
                    repaint();
                }
                break;

            case INTRO_LOGO:

                if ((time - stateStart) > 2000) {
                    stateStart = time;
                    state = INTRO_PRESENTS;
                    repaint();
                }
                break;

            case INTRO_PRESENTS:

                if ((time - stateStart) > 2000) {
                    stateStart = time;
                    state = INTRO_TITLE;
                    repaint();
                }
                break;

            case INTRO_TITLE:

                // The background moves one pixel per tick, about 10 pixels a second. stateStart is
                // not reset here, so the 3 seconds count from when INTRO_TITLE began; if the
                // scroll took longer, the finish slide follows on the next tick.
                if (introScroll > 0) {
                    introScroll--;
                } else if ((time - stateStart) > 3000) {
                    state = INTRO_FINISH;
                    stateStart = time;
                }
                repaint();
                break;

            case INTRO_FINISH:

                if ((time - stateStart) > 4000) {
                    state = STATE_MENU;
                    switchPending = true;
                    // The intro images are dropped once the menu takes over; no menu or help state
                    // draws them.
                    introImages[0] = null;
                    introImages[1] = null;
                    introImages[2] = null;
                    introImages[3] = null;
                    introImages = null;
                    System.gc();

                    repaint();

                }
                break;

        }

        // When the intro is over, the tick is not requeued, which ends the loop. Otherwise the
        // time is stored for the next spacing check and the tick is queued again.
        if (switchPending) {
            switchPending = false;
            gameThread = null;
            repaint();
            state = STATE_MENU;

            System.gc();
        } else {
            lt = time;
            repaint();
            display.callSerially(this);
        }
    }

    /**
     * Key codes 50, 52, 53, 54 and 56 are the 2, 4, 5, 6 and 8 keys, used next to the game
     * actions. Key code -6 or 5 acts as select, and -7 goes back. Each block below can run for the
     * same key press, so a key matching several tests is handled by each.
     */
    protected void keyPressed(int keyCode) {

        int ga = getGameAction(keyCode);

        if (keyCode == -6 || keyCode == 53) {
            if (state > STATE_MENU) {
                // Selecting during the intro skips it the same way run ends it: the menu state,
                // switchPending and released images.
                if (state == INTRO_BLACK || state == INTRO_LOGO || state == INTRO_PRESENTS || state == INTRO_TITLE || state == INTRO_FINISH) {
                    state = STATE_MENU;
                    switchPending = true;
                    introImages[0] = null;
                    introImages[1] = null;
                    introImages[2] = null;
                    introImages[3] = null;
                    introImages = null;
                    System.gc();

                    repaint();
                }
            }

            if (state == STATE_MENU) {
                switch (mainSelection) {
                    case 0:
                        state = STATE_LEVELS;
                        playSelection = 0;
                        break;
                    case 1:
                        previousState = state;
                        state = STATE_OPTIONS;
                        break;
                    case 2:
                        state = STATE_HELP;
                        scrollOffset = 0;
                        break;
                    case 3:
                        // Quitting clears the screen, waits 100 ms, then destroys and ends the
                        // MIDlet; any failure is ignored.
                        display.setCurrent(null);
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        try{
                        midlet.destroyApp(false);
                        midlet.notifyDestroyed();
                        } catch (Exception e) {
                        }
                        break;
                }
                repaint();
            } else if (state == STATE_HELP) {
                state = STATE_MENU;
            } else if (state == STATE_OPTIONS) {
                // Index 3 is the BACK row; it returns to the main or pause menu and resets the
                // cursor. Any other row flips its option.
                if (optionsSelection == optionsMenuItems.length) {
                    state = previousState;
                    optionsSelection = 0;
                } else {
                    toggleOption();
                }
            } else if (state == STATE_PAUSE) {
                if (pauseSelection == 2)//Options
                {
                    previousState = state;
                    state = STATE_OPTIONS;
                } else if (pauseSelection == 0)//Resume
                {
                    // RESUME and RESTART return at once, skipping the repaint below, since the
                    // game canvas is now shown.
                    display.setCurrent(menuCanvas);
                    return;
                } else if (pauseSelection == 3)//Exit
                {
                    state = STATE_MENU;
                    playSelection = 0;
                    menuCanvas.stopThread();
                } else if (pauseSelection == 1)//Restart
                {
                    // Restart sets the game canvas state to 0 and reloads the level with true
                    // before showing it again.
                    menuCanvas.state = 0;
                    menuCanvas.loadLevel(true);
                    display.setCurrent(menuCanvas);
                    return;
                }
            } else if (state == STATE_LEVELS) {
                // Selecting the level row does nothing; the level is changed with left and right.
                if (playSelection == 1)//Level
                {
                    return;
                }
                if (playSelection == 0)//Start
                {
                    menuCanvas.startLevel(level);
                    return;
                }
                if (playSelection == 2)//Back
                {
                    state = STATE_MENU;
                }
            }
            repaint();
        }

        if (keyCode == -7) {
            if (state == STATE_HELP) {
                state = STATE_MENU;
            } else if (state == STATE_LEVELS) {
                state = STATE_MENU;
            } else if (state == STATE_OPTIONS) {
                state = previousState;
                optionsSelection = 0;
            }
            repaint();
        }

        // Up moves the cursor and wraps from the first row to the last. In help it scrolls back
        // toward 0, never above it.
        if (ga == GameCanvas.UP || keyCode == 50) {
            if (state == STATE_MENU) {
                if (mainSelection > 0) {
                    mainSelection--;
                } else {
                    mainSelection = 3;
                }
            } else if (state == STATE_OPTIONS) {
                if (optionsSelection > 0) {
                    optionsSelection--;
                } else {
                    optionsSelection = optionsMenuItems.length;
                }
            } else if (state == STATE_PAUSE) {
                if (pauseSelection > 0) {
                    pauseSelection--;
                } else {
                    pauseSelection = pauseMenuItems.length - 1;
                }
            } else if (state == STATE_LEVELS) {
                if (playSelection > 0) {
                    playSelection--;
                } else {
                    playSelection = 2;
                }
            } else if (state == STATE_HELP) {
                if (scrollOffset < 0) {
                    scrollOffset++;
                }
            }
            repaint();
        }

        if (ga == GameCanvas.DOWN || keyCode == 56) {
            if (state == STATE_MENU) {
                if (mainSelection < 3) {
                    mainSelection++;
                } else {
                    mainSelection = 0;
                }
            } else if (state == STATE_OPTIONS) {
                if (optionsSelection < optionsMenuItems.length) {
                    optionsSelection++;
                } else {
                    optionsSelection = 0;
                }
            } else if (state == STATE_PAUSE) {
                if (pauseSelection < pauseMenuItems.length - 1) {
                    pauseSelection++;
                } else {
                    pauseSelection = 0;
                }
            } else if (state == STATE_LEVELS) {
                if (playSelection < 2) {
                    playSelection++;
                } else {
                    playSelection = 0;
                }
            } else if (state == STATE_HELP) {
                // Down stops when the last help line reaches the bottom row: with 31 lines and 80
                // pixels (10 rows) the lowest offset is -21.
                if (scrollOffset > -(helpLines.length - canvasHeight / 8)) {
                    scrollOffset--;
                }
            }
            repaint();
        }

        // Left and right both flip the selected option on the options screen. On the level row
        // they change level within 0 to maxLevel.
        if (keyCode == 52 || keyCode == 54 || ga == GameCanvas.LEFT || ga == GameCanvas.RIGHT) {
            if (state == STATE_OPTIONS) {
                toggleOption();
            } else if (state == STATE_LEVELS && playSelection == 1) {
                if (keyCode == 52 || ga == GameCanvas.LEFT) {
                    if (level > 0) {
                        level--;
                    }
                } else {
                    if (keyCode == 54 || ga == GameCanvas.RIGHT) {
                        if (level < maxLevel) {
                            level++;
                        }
                    }
                }
            }
            repaint();
        }
    }

    /**
     * The bounds check keeps the BACK row, index 3, from toggling anything.
     */
    private void toggleOption() {
        if (optionsSelection >= 0 && optionsSelection < options.length) {
            options[optionsSelection] = !options[optionsSelection];
        }
    }

    /**
     * Reads record 1 as one byte per option (1 means on) followed by the best level. A record of
     * any other length, or none at all, leaves the defaults, since getRecord's exception is
     * caught. The level is clamped to 0 to 49 and also becomes the selected level.
     */
    void loadSettings() {
        try {
            //Open the rms record store, create it if it doesn't exist
            RecordStore rs = RecordStore.openRecordStore("pyramidquest", true);
        try {
            //Read the saved record
            byte[] cb = rs.getRecord(1);

            //Test to see if there are enough "elements" in the saved array
            if (cb != null && cb.length == options.length + 1) {
                //Read the options and update the options array
                for (int i = 0; i < options.length; i++) {
                    options[i] = cb[i] == 1;
                }

                //Read best level from array
                maxLevel = cb[cb.length - 1];
                if (maxLevel < 0) {
                    maxLevel = 0;
                }
                if (maxLevel > 49) {
                    maxLevel = 49;
                }
                level = maxLevel;
            }
        } catch (Exception e) {
        }
            // The store is closed even when reading the record fails, because the inner catch
            // handles read errors first.
            rs.closeRecordStore();
            rs = null;
            System.gc();
        } catch (Exception ee) {
        }
        System.gc();
    }

    /**
     * Writes the same layout loadSettings reads: three option bytes and maxLevel as one byte,
     * which holds 0 to 49. getNextRecordID of 1 means no record was ever added, so the record is
     * added; otherwise record 1 is overwritten.
     */
    void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("pyramidquest", true);
            if (rs == null) {
                return;
            }

            byte[] cb = new byte[options.length + 1];
            for (int i = 0; i < options.length; i++) {
                cb[i] = (byte) (options[i] ? 1 : 0);
            }
            cb[cb.length - 1] = (byte) maxLevel;
            try {
                if (rs.getNextRecordID() == 1) {
                    rs.addRecord(cb, 0, cb.length);
                } else {
                    rs.setRecord(1, cb, 0, cb.length);
                }
            } catch (Exception e) {
            }
            rs.closeRecordStore();
            rs = null;

        } catch (Exception ee) {
        }
    }
}
