/*
 * Runs an adventure game on a 130 by 130 canvas, where a self-rescheduling tick in run takes the
 * last key press and routes it by the state field to a menu or scene handler. drawState uses the
 * same state field to pick what to draw. A script Interpreter drives the scenes through
 * onScriptEvent, which maps numeric event codes onto SceneRenderer calls, image loading, music and
 * dialogs. handleSceneClick calls back into the script with chapter-suffixed function names such
 * as Look2. Text comes from a TextArchive and is drawn with two bitmap fonts whose glyph tables
 * are built from width arrays. Sound settings and game progress persist in two record stores.
 */
package com.sellaza.games.Adventure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.sellaza.games.common.GameScreen;
import com.sellaza.games.common.MidiPlayer;

import sqsc.Interpreter;

/**
 * Extends GameScreen, which supplies the shared images array and the image, key and timer helpers
 * used here; implementing Runnable lets the same object serve as its own frame tick through
 * Display.callSerially.
 */
public final class AdventureGame extends GameScreen implements Runnable {
    /**
     * One of the STATE_ constants below; dispatchKey and drawState both switch on it, so a new
     * screen needs a case in each. It starts at 0, which matches no case, so nothing is handled or
     * drawn until loadAssets sets STATE_SPLASH.
     */
    private int state;

    /**
     * Index into midiPlayers of the track last started, or 666 when none is current; stopMusic
     * returns early on 666, so that value must never be a real track number.
     */
    private int currentTrack;

    /**
     * Owning MIDlet; supplies the display and the info text shown on the error form.
     */
    private AdvMain midlet;

    public Display display;

    /**
     * Thread that makes only the first call to run; later ticks come from callSerially on the
     * display thread.
     */
    public Thread gameThread;

    /**
     * Frame count computed each tick in run; see there for how it is measured.
     */
    private int frameTime;

    /**
     * Never assigned in this class, so it stays 0 and run's elapsedTicks is the raw
     * getElapsedFrames value.
     */
    private int startTime2;

    /** Frame counter */
    private int frameCount;

    /**
     * Gates every track except 0 in playMusic; written second in the settings record.
     */
    public boolean soundEnabled = true;

    /**
     * Gates track 0 in playMusic and is toggled by the options menu; written first in the settings
     * record, before soundEnabled.
     */
    public boolean musicEnabled = true;

    /** Music and sound as they were when the canvas was last hidden; null until then */
    private boolean[] settingsBeforeHide;

    /**
     * False on the two platform strings checked in the constructor; playMusic then records the
     * track but never starts a player.
     */
    boolean midiReady;

    /**
     * Set by any change that must show; paint draws only while it is set and clears it before
     * drawing, so a change made during a draw is kept for the next paint.
     */
    boolean repaintNeeded;

    /**
     * Source of every displayed string; menus, script events and the options label all look
     * strings up by numeric id.
     */
    TextArchive textArchive;

    /** Image slot of the current scene background */
    int backgroundSlot;

    /** Current overlay slot (0 = none) */
    int activeSlot;

    /**
     * While set, script events 2 and 3 show no text; event 22 sets it around a chapter re-run, and
     * event 24 sets it and leaves it set.
     */
    boolean inputLocked = false;

    /**
     * Created once by initScript and reused afterwards; its vars and varCount are what
     * saveProgress and loadProgress copy.
     */
    public Interpreter script;

    /**
     * Makes ensureLoaded allocate images only on its first call; it is never cleared here.
     */
    boolean slotLoaded;

    /**
     * Set by keyPressed and cleared by run after dispatch, so at most one key is handled per tick
     * and a newer press before the tick replaces keyCode.
     */
    boolean keyPending = false;

    int keyCode;

    /** Frames painted since the last key press */
    int idleFrames;

    /**
     * Image slot drawn by drawSplash; loadAssets steps it from 8 to 9 to 10.
     */
    int splashImage;

    /**
     * Makes drawSplash draw each splash image once; the image is unloaded after that draw, so this
     * flag must be cleared before the next slot is shown.
     */
    boolean splashDrawn = false;

    /**
     * Fill drawn behind the splash image: black for the first image, white from the second on.
     */
    int fillColor = 0;

    /**
     * This menu and the ones below are built on first show and reused; their background is image
     * 11, which loadAssets loads and this class never unloads.
     */
    Menu mainMenu;

    Menu startMenu;

    Menu loadMenu;

    Menu optionsMenu;

    /**
     * True when options was entered from the main menu, so back returns there and a music toggle
     * restarts track 0; false when it was entered from the action menu.
     */
    boolean returnToAction;

    Menu actionMenu;

    Menu confirmMenu;

    Menu talkMenu;

    /**
     * True when the talk menu was opened from the action menu, so its back command returns there
     * instead of to the main menu.
     */
    boolean fromInventory = false;

    Menu dialogMenu;

    Menu inventoryMenu;

    /**
     * Draws the scene and turns key actions into hotspots; loadAssets sizes it to the 130 by 130
     * canvas.
     */
    SceneRenderer sceneView;

    /**
     * Item id kept from the last use (kind 2) or inventory (kind 5) hotspot; kind 6 hotspots pass
     * it back to the script as the second object.
     */
    int selectedItem;

    /** Current chapter index */
    int gameChapter = 0;

    /**
     * Ten text ids collected by script event 20 for event 21 to pick from; argCount is the fill
     * level.
     */
    int[] scriptArgs;

    /**
     * Reset by showRandomLine and by the start menu; an eleventh addArg before a reset indexes
     * past the array, and onScriptEvent's catch reports the exception.
     */
    int argCount = 0;

    /**
     * Created on first use and seeded from the clock.
     */
    private Random random;

    /**
     * Players indexed by track number; allocated by script event 13 and filled lazily by
     * playMusic.
     */
    private MidiPlayer[] midiPlayers;

    /**
     * Record store for the two sound flags; record 1 holds them.
     */
    String saveStoreName = "Adventure_sherlock_2";

    /**
     * Record store for the script variables followed by the chapter; record 1 holds them.
     */
    String progressStoreName = "Adventure_sherlock_1";

    /**
     * Updated only while the action menu is open; see run.
     */
    int elapsedTicks = 0;

    /**
     * While set, each tick forces the title state; resumeTitle clears it on the first key.
     */
    private boolean titleShown = false;

    /**
     * Row n+1 lists the widths of the glyphs in smallFontRows[n], in their order in the font
     * image, so each row's length must equal its string's length: row 1 has 18 widths for 18
     * characters.
     */
    private static final char[][] smallFontWidths = new char[][] {
    // [0] = {row count, row height}, followed by the glyph widths of each row
            {5, 7},
            {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5},
            {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5},
            {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5},
            {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5},
            {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5}
};

    /**
     * Characters on each strip row of the small-font image; buildFontTables reads only the first
     * five rows, so the final empty string is never read.
     */
    private static final String[] smallFontRows = new String[] {
            "!\"#$%&'()*+,-./012", "3456789:;<=>?@ABCD", "EFGHIJKLMNOPQRST",
            "UVWXYZ[\\]_abcdefgh", "hijklmnopqrstuvwxyz",
            ""
    };

    /**
     * Indexed by character code masked to 8 bits; null for characters the font lacks, and those
     * measure and draw as zero width.
     */
    private GlyphInfo[] smallFontGlyphs;

    /**
     * Same layout as smallFontWidths: 4 rows of 10-pixel-high glyphs, each 6 pixels wide, and row
     * 1 holds 19 widths for the 19 characters of its string.
     */
    private static final char[][] largeFontWidths = new char[][] {
    // [0] = {row count, row height}, followed by the glyph widths of each row
            {4, 10},
            {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
            {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
            {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
            {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6}
};

    /**
     * Characters missing here, such as '?' or 'z', get null glyphs in font 0.
     */
    private static final String[] largeFontRows = new String[] {
            "!,.0123456789:ABCDE", "FGHIJKLMNOPQRSTU", "VWXYZ_abcdefghij",
            "klmnopqrstuvwxy", ""
    };

    /**
     * Large-font counterpart of smallFontGlyphs, read when font is 0.
     */
    private GlyphInfo[] largeFontGlyphs;

    /**
     * Font 0 selects the large font and any other value the small one; ev is passed on as
     * drawAlignedText's align.
     */
    public final void drawText(int font, Graphics g, String str, int x, int y, int ev) {
        drawAlignedText(g, str, x, y, ev, font);
    }

    /**
     * Row height of the font: 10 for font 0, otherwise 7.
     */
    public final int glyphHeight(int font) {
        return (font == 0 ? largeFontWidths[0][1] : smallFontWidths[0][1]);
    }

    public final int measureText(String str, int font) {
        return textWidth(str, font);
    }

    public final StringBuffer[] wrapText(StringBuffer sb, int font, int width) {
        return splitLines(sb, font, width);
    }

    /**
     * Handler the Interpreter calls for each script event, registered by initScript; code selects
     * the action and arg1 and arg2 are its operands, while arg3 to arg5 are read by no case. A
     * failure in any case is shown on the error form with the code and first two arguments, and
     * the method returns 0 in every case.
     */
    public final int onScriptEvent(int code, int arg1, int arg2, int arg3, int arg4, int arg5) {
        try {
            switch (code) {
            // Jumps to chapter arg1, requesting garbage collection before that chapter's Init
            // script runs.
            case 9:
                System.gc();
                startChapter(arg1);
                break;
            case 0: // ADD_CLASS
                // Lookup and add each have their own catch, so a failed lookup still reaches
                // addClass with a null name and both failures are reported.
                String className = null;
                try {
                    className = textArchive.getString(arg1);
                } catch (Exception e1) {
                    showError(e1, "GetString() failed");
                }
                try {
                    sceneView.addClass(className);
                } catch (Exception e1) {
                    showError(e1, "AddClass() failed");
                }
                break;
            case 1: // ADD_ITEM
                String itemStr = null;
                try {
                    // arg2 serves both as the text id and as addItem's third argument.
                    itemStr = textArchive.getString(arg2);
                } catch (Exception e1) {
                    showError(e1, "GetString() failed");
                }
                try {
                    sceneView.addItem(arg1, itemStr, arg2);
                } catch (Exception e1) {
                    showError(e1, "Additem() failed");
                }
                break;
            case 14:
                sceneView.addTitle(textArchive.getString(arg1), arg1);
                break;
            case 16:
                sceneView.clearTitles();
                break;
            case 17:
                // Script image numbers map to GameScreen slots 15 and up, so overlay n lives in
                // slot n+15; the previous overlay is unloaded unless activeSlot is 0, which stands
                // for none. Example: switching from overlay 2 to overlay 5 unloads slot 17 and
                // loads slot 20.
                if (activeSlot != 0) {
                    unloadImage(activeSlot + 15);
                }
                loadImage(arg1 + 15);
                activeSlot = arg1;
                sceneView.setOverlay(GameScreen.images[arg1 + 15]);
                break;
            case 10:
                // Unlike activeSlot, backgroundSlot holds the absolute slot, so the test against
                // 15 keeps a slot below 15 from being unloaded; background 3 ends up in slot 18.
                if (backgroundSlot >= 15) {
                    unloadImage(backgroundSlot);
                }
                loadImage(arg1 + 15);
                sceneView.setBackground(GameScreen.images[arg1 + 15]);
                backgroundSlot = arg1 + 15;
                break;
            case 5:
                sceneView.setItemValue(arg1, arg2);
                break;
            case 18:
                sceneView.setItemMode(arg1, arg2);
                break;
            case 6:
                sceneView.setItemFlag(arg1, arg2);
                break;
            case 7:
                sceneView.addOption(arg1, textArchive.getString(arg2), arg2);
                break;
            case 8:
                sceneView.endOptions();
                break;
            case 2:
                // Text (2) and message (3) events are dropped while inputLocked, so the chapter
                // re-run in event 22 does not show them again.
                if (!inputLocked) {
                    sceneView.showText(textArchive.getString(arg1));
                }
                break;
            case 15:
                sceneView.setCaption(textArchive.getString(arg1));
                break;
            case 3:
                if (!inputLocked) {
                    sceneView.showMessage(textArchive.getString(arg1));
                }
                break;
            case 20:
                // Events 20 and 21 work as a pair: 20 queues a text id, and 21 shows one queued id
                // at random and empties the queue.
                addArg(arg1);
                break;
            case 21:
                showRandomLine();
                break;
            case 11:
                ensureLoaded(arg1);
                break;
            case 19:
                sceneView.clearItems();
                break;
            case 22:
                // Re-runs the current chapter's Init script on a reset scene with text suppressed,
                // then unlocks input.
                inputLocked = true;
                sceneView.reset();
                script.call(new StringBuffer().append("Init").append(gameChapter).toString());
                inputLocked = false;
                break;
            case 24:
                // Resets the scene and paints it at once through serviceRepaints; inputLocked
                // stays set until a later event 22 clears it.
                inputLocked = true;
                sceneView.reset();
                repaintNeeded = true;
                repaint();
                serviceRepaints();
                break;
            case 12:
                playMusic(arg1);
                break;
            case 13:
                allocMidiPlayers(arg1);
                break;
            case 23:
                showDialog(arg1);
                break;
            }

        } catch (Exception e1) {
            showError(e1,
                    new StringBuffer().append("SQSC Event failed: ").append(code).append(" ").append(arg1)
                            .append(" ").append(arg2).toString());
        }

        return 0;
    }

    /**
     * Creates the interpreter from /Data/Script.sqc on first use and resets it on later calls,
     * then runs GlobalInit; it must run before startChapter, which calls the chapter's Init
     * function on this interpreter. Failures go to the error form, labelled with the current
     * chapter.
     */
    public final void initScript() {
        try {
            if (script == null) {
                script = new Interpreter("/Data/Script.sqc");
                script.setHandler(this);
            } else {
                script.reset();
            }
            script.call("GlobalInit");
        } catch (Exception e1) {
            showError(e1, new StringBuffer().append("Init").append(gameChapter).append(" failed")
                    .toString());
        }
    }

    /**
     * Everything starts from here: once the font tables and argument buffer are ready, start()
     * loads all assets and plays the title music before the constructor returns.
     */
    public AdventureGame(AdvMain midlets) {
        state = 0;
        midlet = midlets;
        display = midlets.display;
        frameTime = 0;
        frameCount = 0;
        super.logModel();
        midiReady = true;
        try {
            // Music is left off on platforms whose name contains either substring; any exception
            // here leaves midiReady true.
            if (platform.indexOf("3660") != -1
                    || platform.indexOf("N_GAGE") != -1)
                midiReady = false;
        } catch (Exception ex) {
        }
        buildFontTables();
        // 666 marks no current track for stopMusic.
        currentTrack = 666;
        // Must exist before any script event 20 arrives; sized for ten queued text ids.
        scriptArgs = new int[10];
        start();
    }

    /**
     * Passes slot+15 to allocateImages on the first call only; later calls do nothing, whatever
     * their slot, so the first request fixes the size.
     */
    private void ensureLoaded(int slot) {
        if (!slotLoaded) {
            super.allocateImages(slot + 15);
            slotLoaded = true;
        }
    }

    /**
     * Loads data in a fixed order while the tick loop paints: text before the scene renderer and
     * script, settings before any music, then a three-image splash paced by 1.4 second sleeps.
     * Images 0 and 1 are the font strips, 2 to 7 go to the scene renderer and 12 is the title
     * picture.
     */
    private void loadAssets() {
        repaintNeeded = true;
        textArchive = new TextArchive("/Data/Text.dat", "/Data/Text.idx", 0);
        sceneView = new SceneRenderer(130, 130, this, 87, 39, true);
        initScript();
        try {
            // A failure while reading settings falls back to both sounds on.
            loadSettings();
        } catch (Exception ex) {
            soundEnabled = true;
            musicEnabled = true;
        }

        // Slots 8 to 10 are the splash images and slot 11 is the menu background.
        loadImage(8);
        loadImage(9);
        loadImage(10);
        loadImage(11);
        // Slot 8 is drawn first on black, then slots 9 and 10 on white, each after 1400 ms;
        // clearing splashDrawn is what lets drawSplash draw the next image.
        splashImage = 8;
        fillColor = 0;
        state = STATE_SPLASH;
        repaintNeeded = true;
        loadImage(0);
        loadImage(1);
        GameScreen.sleep(1400);
        splashImage++;
        splashDrawn = false;
        fillColor = 0xffffff;
        repaintNeeded = true;
        GameScreen.sleep(1400);
        splashImage++;
        splashDrawn = false;
        repaintNeeded = true;

        loadImage(2);
        // Images 2 to 7 go to the scene renderer with key 0 in the order 2, 3, 4, 6, 5, 7; image 5
        // is loaded before 6 but registered after it.
        sceneView.addImage(0, GameScreen.images[2]);
        loadImage(3);
        sceneView.addImage(0, GameScreen.images[3]);
        loadImage(4);
        sceneView.addImage(0, GameScreen.images[4]);
        loadImage(5);
        loadImage(6);
        sceneView.addImage(0, GameScreen.images[6]);
        sceneView.addImage(0, GameScreen.images[5]);
        loadImage(7);
        sceneView.addImage(0, GameScreen.images[7]);

        GameScreen.sleep(1400);
        // Image 12 is drawn by drawTitle and unloaded by resumeTitle.
        loadImage(12);
    }

    /**
     * Replaces the canvas with a Form listing the message, the exception text, class and message,
     * the MIDlet info, the current state, free and total memory and the platform string. Shifting
     * by 10 turns bytes into kilobytes: 1,048,576 free bytes show as 1024.
     */
    private void showError(Exception e1, String message) {
        String error = "\n";
        String where = System.getProperty("microedition.platform");
        long freeMemory = Runtime.getRuntime().freeMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        freeMemory >>= 10;
        totalMemory >>= 10;
        e1.printStackTrace();
        Form form = new Form("Error!");
        Display dis = Display.getDisplay(midlet);
        form.append(new StringBuffer().append(message).append(error).toString());
        form.append(new StringBuffer().append("Exeption:").append(error).toString());
        form.append(new StringBuffer().append("\"").append(e1.toString()).append("\"").append(error)
                .toString());
        form.append(new StringBuffer().append("Thrown from:").append(error).toString());
        form.append(new StringBuffer().append("\"").append(e1.getClass()).append("\"").append(error)
                .toString());
        form.append(new StringBuffer().append("Reason:").append(error).toString());
        form.append(new StringBuffer().append("\"").append(e1.getMessage()).append("\"").append(
                error).toString());
        form.append(new StringBuffer().append("MIDlet Info:").append(error).toString());
        form.append(new StringBuffer().append(midlet.info).append(error).toString());
        form.append(new StringBuffer().append("State: ").append(state).append(error).toString());
        form.append(new StringBuffer().append("Memory info:").append(error).toString());
        form.append(new StringBuffer().append("").append(freeMemory).append(error).toString());
        form.append(new StringBuffer().append("").append(totalMemory).append(error).toString());
        form.append(new StringBuffer().append("").append(where).append(error).toString());
        dis.setCurrent(form);
    }

    /**
     * State codes for the state field; 3 and 10 are unused.
     */
    static final int STATE_SCENE = 1;
    static final int STATE_MAIN_MENU = 4;
    static final int STATE_LOAD_MENU = 5;
    static final int STATE_START_MENU = 6;
    static final int STATE_OPTIONS_MENU = 7;
    static final int STATE_TALK_MENU = 8;
    static final int STATE_INVENTORY = 9;
    static final int STATE_ACTION_MENU = 2;
    static final int STATE_CONFIRM_MENU = 11;
    static final int STATE_MESSAGE = 14;
    static final int STATE_SPLASH = 12;

    static final int STATE_TITLE = 13;

    /**
     * Runs on the event thread and only records the key; dispatch waits for the next run tick.
     * Resetting idleFrames lets paint count frames since the last press.
     */
    protected final void keyPressed(int keyCode) {
        this.keyCode = keyCode;
        keyPending = true;
        idleFrames = 0;
    }

    /**
     * Releases and repeats are ignored, so holding a key produces one action.
     */
    protected final void keyReleased(int keyCode) {
    }

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * Routes a pending key press to the handler of the current state.
     */
    private void dispatchKey(int keyCode) {
        // STATE_SPLASH returns before repaintNeeded is set, so keys during the splash cause no
        // redraw; every other state, including ones without a case, requests a repaint.
        switch (state) {
        case STATE_SCENE:
            handleSceneClick(keyCode);
            break;
        case STATE_MAIN_MENU:
            updateMainMenu(keyCode);
            break;
        case STATE_START_MENU:
            updateStartMenu(keyCode);
            break;
        case STATE_LOAD_MENU:
            updateLoadMenu(keyCode);
            break;
        case STATE_OPTIONS_MENU:
            updateOptionsMenu(keyCode);
            break;
        case STATE_ACTION_MENU:
            updateActionMenu(keyCode);
            break;
        case STATE_TALK_MENU:
            updateTalkMenu(keyCode);
            break;
        case STATE_INVENTORY:
            updateInventoryMenu(keyCode);
            break;
        case STATE_MESSAGE:
            updateDialog(keyCode);
            break;
        case STATE_CONFIRM_MENU:
            updateConfirmMenu(keyCode);
            break;
        case STATE_TITLE:
            resumeTitle(keyCode);
            break;
        case STATE_SPLASH:
            return;
        }
        repaintNeeded = true;
    }

    /**
     * Redraws the current state when a repaint is needed.
     */
    public final void paint(Graphics graphics0) {
        try {
            // The clip covers the full 130 by 130 canvas before drawing; drawSprite narrows it for
            // each glyph and restores it afterwards.
            graphics0.setClip(0, 0, 130, 130);
            // Draws only while repaintNeeded is set; otherwise the call just counts a frame in
            // idleFrames.
            if (repaintNeeded) {
                repaintNeeded = false;
                drawState(graphics0);
            }
            idleFrames++;
        } catch (Exception e) {
            showError(e, "Paint failed");
        }
    }

    /**
     * Uses the same state switch as dispatchKey, and states without a case draw nothing; errors
     * show the error form labelled paint2.
     */
    protected final void drawState(Graphics g) {
        try {
            switch (state) {
            case STATE_SCENE:
                drawScene(g);
                break;
            case STATE_MAIN_MENU:
                drawMainMenu(g);
                break;
            case STATE_START_MENU:
                drawStartMenu(g);
                break;
            case STATE_LOAD_MENU:
                drawLoadMenu(g);
                break;
            case STATE_OPTIONS_MENU:
                drawOptionsMenu(g);
                break;
            case STATE_INVENTORY:
                drawInventoryMenu(g);
                break;
            case STATE_ACTION_MENU:
                drawActionMenu(g);
                break;
            case STATE_TALK_MENU:
                drawTalkMenu(g);
                break;
            case STATE_MESSAGE:
                drawDialog(g);
                break;
            case STATE_CONFIRM_MENU:
                drawConfirmMenu(g);
                break;
            case STATE_SPLASH:
                drawSplash(g);
                break;
            case STATE_TITLE:
                drawTitle(g);
                break;
            }
        } catch (Exception e) {
            showError(e, "paint2 failed");
        }
    }

    /**
     * Draws splashImage centred on a fill of fillColor, once, then unloads it, so later paints
     * leave the screen alone until loadAssets clears splashDrawn for the next slot. Example: an 80
     * by 40 image is placed at (25, 45).
     */
    public final void drawSplash(Graphics g) {
        if (!splashDrawn) {
            g.setColor(fillColor);
            g.fillRect(0, 0, 130, 130);
            drawImage(g, splashImage, (130 - getImageWidth(splashImage)) / 2,
                    (130 - getImageHeight(splashImage)) / 2);
            unloadImage(splashImage);
            splashDrawn = true;
        }
    }

    /**
     * Centres title image 12 and draws an empty small-font line centred at x 65, y 120, which is
     * 130 minus the 10-pixel large-font row height.
     */
    public final void drawTitle(Graphics g) {
        int yOff = 0;
        int y = 130 - largeFontWidths[0][1] * 1;
        drawImage(g, 12, (130 - getImageWidth(12)) / 2, (130 - getImageHeight(12)) / 2);
        drawAlignedText(g, "", 65, y, 1, 1);
    }

    /**
     * Any key leaves the title: clearing titleShown stops run from forcing STATE_TITLE again, and
     * image 12 is unloaded before the main menu takes over.
     */
    public final void resumeTitle(int keyCode) {
        titleShown = false;
        unloadImage(12);
        showMainMenu();
    }

    /**
     * Maps a key to a navigation action: -1 none, 1 up, 2 down, 3 left, 4 right, 6 right soft key,
     * 0 fire. Later checks win, so a fire key ends as 0 even though an earlier check set 5.
     */
    public final int getKeyAction(int keyCode) {
        int action = -1;
        if (isUpKey(keyCode))
            action = 1;
        if (isDownKey(keyCode))
            action = 2;
        if (isLeftKey(keyCode))
            action = 3;
        if (isRightKey(keyCode))
            action = 4;
        if (isFireKey(keyCode))
            action = 5;
        if (isRightSoftKey(keyCode))
            action = 6;
        if (isFireKey(keyCode))
            action = 0;
        return action;
    }

    /**
     * Builds the menu once, with items returning codes 1 to 5, a left command returning 10 and a
     * right command returning 11 that reuses item 5's text; updateMainMenu switches on these
     * codes.
     */
    public final void showMainMenu() {
        if (mainMenu == null) {
            mainMenu = new Menu(this, 130, 130);
            mainMenu.addItem(textArchive.getString(0), 1, 2, 0);
            mainMenu.addItem(textArchive.getString(1), 2, 2, 0);
            mainMenu.addItem(textArchive.getString(2), 3, 2, 0);
            mainMenu.addItem(textArchive.getString(3), 4, 2, 0);
            mainMenu.addItem(textArchive.getString(4), 5, 2, 0);
            mainMenu.setLeftCommand(textArchive.getString(5), 10);
            mainMenu.setRightCommand(textArchive.getString(4), 11);
            mainMenu.setBackground(GameScreen.images[11]);
        }
        state = STATE_MAIN_MENU;
    }

    public final void drawMainMenu(Graphics g) {
        mainMenu.draw(g);
    }

    /**
     * Item 5 and the right soft command (11) both open the load menu, whose second item saves
     * settings and exits. Option 2 sets returnToAction so the options screen comes back here.
     */
    public final void updateMainMenu(int keyCode) {
        int navigation = getKeyAction(keyCode);
        switch (mainMenu.handleAction(navigation)) {
        case 1:
            showStartMenu();
            break;
        case 2:
            showOptionsMenu(false);
            returnToAction = true;
            break;
        case 3:
            showTalkMenu(false);
            break;
        case 4:
            showInventoryMenu();
            break;
        case 5:
        case 11:
            showLoadMenu();
            break;
        }
    }

    /**
     * Two items: 1 starts at chapter 0 and 2 resumes the saved chapter; 11 goes back.
     */
    public final void showStartMenu() {
        if (startMenu == null) {
            startMenu = new Menu(this, 130, 130);
            startMenu.addItem(textArchive.getString(18), 1, 2, 0);
            startMenu.addItem(textArchive.getString(19), 2, 2, 0);
            startMenu.setText(textArchive.getString(20));
            startMenu.setLeftCommand(textArchive.getString(5), 10);
            startMenu.setRightCommand(textArchive.getString(21), 11);
            startMenu.setBackground(GameScreen.images[11]);
        }
        state = STATE_START_MENU;
    }

    public final void drawStartMenu(Graphics g) {
        startMenu.draw(g);
    }

    public final void updateStartMenu(int keyCode) {
        int navigation = getKeyAction(keyCode);
        // Clears any text ids left queued for script event 21 by an earlier game.
        argCount = 0;
        switch (startMenu.handleAction(navigation)) {
        case 1:
            // The title music is stopped and the script reset and GlobalInit run before the
            // chapter's Init function is called.
            stopMusic();
            initScript();
            startChapter(0);
            state = STATE_SCENE;
            break;
        case 2:
            stopMusic();
            initScript();
            // loadProgress runs after initScript, so the saved variables and chapter it writes are
            // in place when startChapter calls that chapter's Init.
            loadProgress(true);
            startChapter(gameChapter);
            state = STATE_SCENE;
            break;
        case 11:
            showMainMenu();
            break;
        }
    }

    /**
     * Confirmation screen reached from the main menu: item 1 and back return, and item 2 saves the
     * sound settings and exits.
     */
    public final void showLoadMenu() {
        if (loadMenu == null) {
            loadMenu = new Menu(this, 130, 130);
            loadMenu.addItem(textArchive.getString(17), 1, 2, 0);
            loadMenu.addItem(textArchive.getString(16), 2, 2, 0);
            loadMenu.setText(textArchive.getString(22));
            loadMenu.setLeftCommand(textArchive.getString(5), 10);
            loadMenu.setRightCommand(textArchive.getString(21), 11);
            loadMenu.setBackground(GameScreen.images[11]);
        }
        state = STATE_LOAD_MENU;
    }

    public final void drawLoadMenu(Graphics g) {
        loadMenu.draw(g);
    }

    public final void updateLoadMenu(int keyCode) {

        int navigation = getKeyAction(keyCode);
        switch (loadMenu.handleAction(navigation)) {
        case 1:
        case 11:
            showMainMenu();
            break;
        case 2:
            // Settings are written before exitApp is called; stopMusic runs only if exitApp
            // returns.
            saveSettings();
            AdvMain.exitApp();
            stopMusic();
            break;
        }
    }

    /**
     * With refresh set, an existing menu is cleared and refilled so item 1 shows text 25 or 26 for
     * the current musicEnabled; otherwise a built menu is reused unchanged.
     */
    public final void showOptionsMenu(boolean refresh) {
        if (optionsMenu == null || refresh) {
            if (optionsMenu == null) {
                optionsMenu = new Menu(this, 130, 130);
            } else {
                optionsMenu.clear();
            }
            optionsMenu.addItem(new StringBuffer().append(textArchive.getString(23)).append(
                    musicEnabled ? textArchive.getString(25) : textArchive.getString(26)).toString(), 1, 2, 0);
            optionsMenu.setText(textArchive.getString(27));
            optionsMenu.setLeftCommand(textArchive.getString(5), 10);
            optionsMenu.setRightCommand(textArchive.getString(21), 11);
            optionsMenu.setBackground(GameScreen.images[11]);
        }
        state = STATE_OPTIONS_MENU;
    }

    public final void drawOptionsMenu(Graphics g) {
        optionsMenu.draw(g);
    }

    /**
     * Item 1 flips musicEnabled and rebuilds the label; when options was entered from the main
     * menu it also restarts track 0, which plays only if music is now on. Back (11) returns to
     * whichever menu opened options.
     */
    public final void updateOptionsMenu(int keyCode) {
        int navigation = getKeyAction(keyCode);
        switch (optionsMenu.handleAction(navigation)) {
        case 1:
            musicEnabled = !musicEnabled;
            showOptionsMenu(true);
            if (!musicEnabled)
                stopMusic();
            if (returnToAction) {
                playMusic(0);
                return;
            }
            break;
        case 11:
            if (returnToAction) {
                showMainMenu();
                return;
            }
            showActionMenu();
            break;
        }
    }

    /**
     * In-game menu opened by the right soft key in the scene: 1 or 11 resume, 2 opens the talk
     * menu, 3 options and 4 the save confirmation.
     */
    public final void showActionMenu() {
        if (actionMenu == null) {
            actionMenu = new Menu(this, 130, 130);
            actionMenu.addItem(textArchive.getString(28), 1, 2, 0);
            actionMenu.addItem(textArchive.getString(2), 2, 2, 0);
            actionMenu.addItem(textArchive.getString(1), 3, 2, 0);
            actionMenu.addItem(textArchive.getString(29), 4, 2, 0);
            actionMenu.setText(textArchive.getString(30));
            actionMenu.setLeftCommand(textArchive.getString(5), 10);
            actionMenu.setRightCommand(textArchive.getString(28), 11);
            actionMenu.setBackground(GameScreen.images[11]);
        }
        state = STATE_ACTION_MENU;
    }

    public final void drawActionMenu(Graphics g) {
        actionMenu.draw(g);
    }

    public final void updateActionMenu(int keyCode) {
        int navigation = getKeyAction(keyCode);
        switch (actionMenu.handleAction(navigation)) {
        case 1:
        case 11:
            // resume is called on the scene before the state returns to STATE_SCENE.
            sceneView.resume();
            state = STATE_SCENE;
            break;
        case 2:
            // Passing true makes the talk menu's back command return to this menu.
            showTalkMenu(true);
            returnToAction = false;
            break;
        case 3:
            showOptionsMenu(false);
            returnToAction = false;
            break;
        case 4:
            showConfirmMenu();
            break;
        }
    }

    /**
     * Save confirmation: item 2 writes progress, returns to the main menu and restarts track 0;
     * item 1 or back return to the action menu.
     */
    public final void showConfirmMenu() {
        if (confirmMenu == null) {
            confirmMenu = new Menu(this, 130, 130);
            confirmMenu.addItem(textArchive.getString(17), 1, 2, 0);
            confirmMenu.addItem(textArchive.getString(16), 2, 2, 0);
            confirmMenu.setText(textArchive.getString(31));
            confirmMenu.setLeftCommand(textArchive.getString(5), 10);
            confirmMenu.setRightCommand(textArchive.getString(21), 11);
            confirmMenu.setBackground(GameScreen.images[11]);
        }
        state = STATE_CONFIRM_MENU;
    }

    public final void drawConfirmMenu(Graphics g) {
        confirmMenu.draw(g);
    }

    public final void updateConfirmMenu(int keyCode) {
        int navigation = getKeyAction(keyCode);
        switch (confirmMenu.handleAction(navigation)) {
        case 1:
        case 11:
            showActionMenu();
            break;
        case 2:
            saveProgress();
            showMainMenu();
            playMusic(0);
            break;
        }
    }

    /**
     * Text-only screen of string 14 with a back command; flags decides where back goes and is
     * stored in fromInventory.
     */
    public final void showTalkMenu(boolean flags) {
        if (talkMenu == null) {
            talkMenu = new Menu(this, 130, 130);
            talkMenu.setTextBlock(textArchive.getString(14), 1, 4);
            talkMenu.setRightCommand(textArchive.getString(21), 11);
            talkMenu.setBackground(GameScreen.images[11]);
        }
        fromInventory = flags;
        state = STATE_TALK_MENU;
    }

    public final void drawTalkMenu(Graphics g) {
        talkMenu.draw(g);
    }

    public final void updateTalkMenu(int keyCode) {
        int navigation = getKeyAction(keyCode);
        switch (talkMenu.handleAction(navigation)) {
        case 11:
            if (!fromInventory) {
                showMainMenu();
            } else {
                showActionMenu();
            }
            break;
        }
    }

    /**
     * Unlike the other menus, its text block is replaced on every call with string code, so script
     * event 23 can show a different text each time; back goes to the main menu with track 0.
     */
    public final void showDialog(int code) {
        if (dialogMenu == null) {
            dialogMenu = new Menu(this, 130, 130);
            dialogMenu.setRightCommand(textArchive.getString(21), 11);
            dialogMenu.setBackground(GameScreen.images[11]);
        }
        dialogMenu.setTextBlock(textArchive.getString(code), 1, 4);
        state = STATE_MESSAGE;
    }

    public final void drawDialog(Graphics g) {
        dialogMenu.draw(g);
    }

    public final void updateDialog(int keyCode) {
        int navigation = getKeyAction(keyCode);
        int result = dialogMenu.handleAction(navigation);
        switch (result) {
        case 11:
            showMainMenu();
            playMusic(0);
            break;
        }
    }

    /**
     * Text-only screen of string 15; back always returns to the main menu.
     */
    public final void showInventoryMenu() {
        if (inventoryMenu == null) {
            inventoryMenu = new Menu(this, 130, 130);
            inventoryMenu.setTextBlock(textArchive.getString(15), 1, 4);
            inventoryMenu.setRightCommand(textArchive.getString(21), 11);
            inventoryMenu.setBackground(GameScreen.images[11]);
        }
        state = STATE_INVENTORY;
    }

    public final void drawInventoryMenu(Graphics g) {
        inventoryMenu.draw(g);
    }

    public final void updateInventoryMenu(int keyCode) {
        int navigation = getKeyAction(keyCode);
        switch (inventoryMenu.handleAction(navigation)) {
        case 11:
            showMainMenu();
            break;
        }
    }

    /**
     * Appends a text id for showRandomLine; argCount must be below 10.
     */
    public final void addArg(int value) {
        scriptArgs[argCount] = value;
        argCount++;
    }

    /**
     * Shows one queued text id through showMessage and empties the queue; with ids 40, 41 and 42
     * queued, index 2 shows string 42.
     */
    public final void showRandomLine() {
        int index = randomIndex(argCount);
        String line = textArchive.getString(scriptArgs[index]);
        sceneView.showMessage(line);
        argCount = 0;
    }

    /** Picks a random index below max. */
    private int randomIndex(int max) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        int val;
        int absVal;
        int scaled;
        // Takes the top 8 bits of a non-negative random int (0 to 255) and scales them by max/256,
        // so results fall in 0 to max-1. Example: max 3 and top bits 200 give (200*3)>>8 = 2; the
        // clamp keeps the result at most max-1.
        val = random.nextInt();
        absVal = val & Integer.MAX_VALUE;
        scaled = (absVal >> 23);
        scaled = (scaled * max) >> 8;
        if (scaled > (max - 1)) {
            scaled = max - 1;
        }
        int result = scaled;
        return result;

    }

    /**
     * Sets the chapter, clears the scene and its items, then calls the script function Init
     * followed by the chapter number, for example Init3; script event 9 and the start menu both
     * come through here.
     */
    public final void startChapter(int chapter) {
        gameChapter = chapter;
        sceneView.reset();
        sceneView.clearItems();
        try {
            script.call(new StringBuffer().append("Init").append(gameChapter).toString());
        } catch (Exception e1) {
            showError(e1, new StringBuffer().append("Init").append(gameChapter).append(" failed")
                    .toString());
        }
    }

    public final void drawScene(Graphics g) {
        sceneView.draw(g);
    }

    /**
     * The right soft key (6) opens the action menu; other actions go to the scene, which returns a
     * hotspot as {kind, id} or null. The kind picks a script function suffixed with the chapter:
     * kind 3 in chapter 2 calls Goto2(3, id).
     */
    public final void handleSceneClick(int keyCode) {
        int[] hotspot = null;
        int requestedAction = getKeyAction(keyCode);
        if (requestedAction == 6) {
            showActionMenu();
            return;
        }
        if (requestedAction != -1)
            hotspot = sceneView.handleAction(requestedAction);
        if (hotspot != null) {
            try {
                switch (hotspot[0]) {
                case 0:
                    script.callWithArgs(new StringBuffer().append("Look").append(gameChapter).toString(),
                            hotspot[0], hotspot[1]);
                    break;
                case 1:
                    script.callWithArgs(new StringBuffer().append("Take").append(gameChapter).toString(),
                            hotspot[0], hotspot[1]);
                    break;
                case 6:
                    // Kind 6 combines the remembered selectedItem with the hotspot: target mode
                    // calls LookGlobal or the chapter's Use function, depending on whether the
                    // hotspot is the look or the use target; book mode calls Book; otherwise
                    // UseWith gets the smaller id first, so selected item 7 and hotspot 3 call
                    // UseWith(3, 7).
                    if (sceneView.targetMode) {
                        if (hotspot[1] == sceneView.lookTarget) {
                            script.callWithArgs("LookGlobal", hotspot[0], selectedItem);
                        } else if (hotspot[1] == sceneView.useTarget) {
                            script.callWithArgs(new StringBuffer().append("Use").append(gameChapter).toString(),
                                    hotspot[0], selectedItem);
                        }
                        // Each branch clears its mode flag, so the next click is handled normally.
                        sceneView.targetMode = false;
                    } else if (sceneView.bookMode) {
                        script.callWithArgs("Book", selectedItem, hotspot[1]);
                        sceneView.bookMode = false;
                    } else {
                        if (selectedItem < hotspot[1]) {
                            script.callWithArgs("UseWith", selectedItem, hotspot[1]);
                        } else {
                            script.callWithArgs("UseWith", hotspot[1], selectedItem);
                        }
                        sceneView.bookMode = false;
                    }
                    break;
                case 2:
                    script.callWithArgs(new StringBuffer().append("Use").append(gameChapter).toString(),
                            hotspot[0], hotspot[1]);
                    // Use and inventory clicks remember the item for a later kind 6 click.
                    selectedItem = hotspot[1];
                    break;
                case 3:
                    script.callWithArgs(new StringBuffer().append("Goto").append(gameChapter).toString(),
                            hotspot[0], hotspot[1]);
                    break;
                case 4:
                    script.callWithArgs(new StringBuffer().append("Talk").append(gameChapter).toString(),
                            hotspot[0], hotspot[1]);
                    break;
                case 5:
                    script.callWithArgs(new StringBuffer().append("Inv").append(gameChapter).toString(),
                            hotspot[0], hotspot[1]);
                    selectedItem = hotspot[1];
                    break;
                }
            } catch (Exception e1) {
                showError(e1, new StringBuffer().append("Init").append(gameChapter).append(
                        " failed").toString());
            }
        }
    }

    /**
     * Shows the canvas and starts a thread whose single call to run then keeps itself going
     * through callSerially, so the splash can paint while loadAssets blocks this caller. After
     * loading, the title state is forced and keyPending is cleared, dropping presses made during
     * loading.
     */
    public final void start() {
        try {
            display = midlet.display;
            display.setCurrent(this);
            gameThread = new Thread(this);
            gameThread.start();
            loadAssets();
            startTimer(10);
            splashDrawn = true;
            state = STATE_TITLE;
            repaintNeeded = true;
            titleShown = true;
            keyPending = false;
            playMusic(0);
        } catch (Exception e1) {
            e1.printStackTrace();
            // On failure the app exit is requested before the error form is shown.
            AdvMain.exitApp();
            showError(e1, "StartGame failed");
        }
    }

    /**
     * Sizes the player table to count entries; playMusic indexes it by track, so the table must
     * exist before the first playMusic and every track played needs an index below count.
     */
    private void allocMidiPlayers(int count) {
        midiPlayers = new MidiPlayer[count];
    }

    /**
     * Stops the current track, then creates a player for /Data/midi plus the track number on first
     * use, when that track's flag allows it. Track 0 is gated by musicEnabled and played with
     * argument 0; other tracks are gated by soundEnabled and played with argument 1. currentTrack
     * is updated even when midiReady or the flag is false, and in that case nothing plays.
     */
    public final void playMusic(int track) {
        stopMusic();
        if (track == 0 ? musicEnabled : soundEnabled) {
            if (musicEnabled || track != 0) {
                if (midiPlayers[track] == null) {
                    new StringBuffer().append("midi").append(track).append("").toString();
                    midiPlayers[track] = new MidiPlayer(getClass().getResourceAsStream(
                            new StringBuffer().append("/Data/midi").append(track).append("")
                                    .toString()), 1);
                }
            } else {
                return;
            }
        }
        currentTrack = track;
        if (midiReady) {
            if (track == 0) {
                if (musicEnabled)
                    midiPlayers[track].play(0);
            } else {
                if (soundEnabled)
                    midiPlayers[track].play(1);
            }
            return;
        }
    }

    /**
     * Stops, closes and drops the current player only while it is playing, so a player that has
     * finished stays cached for the next playMusic; currentTrack then returns to 666. Exceptions
     * are swallowed.
     */
    public final void stopMusic() {
        if (currentTrack == 666) {
            return;
        }
        try {
            if (midiPlayers[currentTrack] != null && midiPlayers[currentTrack].playing) {

                midiPlayers[currentTrack].stop();
                midiPlayers[currentTrack].close();
                midiPlayers[currentTrack] = null;
            }
            currentTrack = 666;
        } catch (Exception ex) {
        }
    }

    /**
     * Writes music then sound as two booleans into record 1 of saveStoreName, adding the record
     * when the store is empty; loadSettings reads them in the same order. Failures are silent.
     */
    final void saveSettings() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream doutputstream = new DataOutputStream(byteStream);
        byte[] buffer = null;
        try {
            doutputstream.writeBoolean(musicEnabled);
            doutputstream.writeBoolean(soundEnabled);
            buffer = byteStream.toByteArray();
        } catch (IOException ioexception) {
        } finally {
            try {
                doutputstream.close();
            } catch (IOException ex1) {
            }
        }
        try {
            RecordStore recordstore = RecordStore.openRecordStore(saveStoreName, true);
            if (recordstore.getNumRecords() == 0)
                recordstore.addRecord(buffer, 0, buffer.length);
            else
                recordstore.setRecord(1, buffer, 0, buffer.length);
            recordstore.closeRecordStore();
        } catch (RecordStoreException recordstoreexception) {
        } catch (Exception ex3) {
        }
    }

    /**
     * Writes each of script.varCount variables as an int, then gameChapter, so the record is
     * 4*(varCount+1) bytes: 50 variables give 204 bytes. loadProgress must read with the same
     * varCount.
     */
    final void saveProgress() {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        byte[] buffer = null;
        try {
            for (int index = 0; index < script.varCount; index++)
                dataoutputstream.writeInt(script.vars[index]);

            dataoutputstream.writeInt(gameChapter);
            buffer = bytearrayoutputstream.toByteArray();
        } catch (IOException ioexception) {
        } finally {
            try {
                dataoutputstream.close();
            } catch (IOException ex1) {
            }
        }
        try {
            RecordStore recordstore1 = RecordStore.openRecordStore(progressStoreName, true);
            if (recordstore1.getNumRecords() == 0)
                recordstore1.addRecord(buffer, 0, buffer.length);
            else
                recordstore1.setRecord(1, buffer, 0, buffer.length);
            recordstore1.closeRecordStore();
        } catch (RecordStoreException recordstoreexception1) {
        } catch (Exception ex3) {
        }
    }

    /**
     * Reads record 1 of the progress store; with flag false the variables are read and discarded,
     * so only gameChapter changes. An empty store leaves everything untouched.
     */
    private void loadProgress(boolean flag) {
        byte[] buffer = null;
        try {
            RecordStore recordstore = RecordStore.openRecordStore(progressStoreName, true);
            if (recordstore.getNumRecords() != 0)
                buffer = recordstore.getRecord(1);
            recordstore.closeRecordStore();
        } catch (RecordStoreException recordstoreexception) {

        } catch (Exception exception) {
        }
        if (buffer == null)
            return;
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(buffer);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try {
            for (int index = 0; index < script.varCount; index++)
                if (flag)
                    script.vars[index] = datainputstream.readInt();
                else
                    datainputstream.readInt();

            gameChapter = datainputstream.readInt();
            datainputstream.close();
        } catch (IOException ioexception) {
        } finally {
        }
    }

    /**
     * Restores music then sound from record 1; an empty store, a store error or a short record
     * falls back to both on.
     */
    private void loadSettings() {
        byte[] buffer = null;
        try {
            RecordStore recordstore = RecordStore.openRecordStore(saveStoreName, true);
            if (recordstore.getNumRecords() != 0) {
                buffer = recordstore.getRecord(1);
            }
            recordstore.closeRecordStore();
        } catch (RecordStoreException recordstoreexception) {
            soundEnabled = true;
            musicEnabled = true;
            recordstoreexception.printStackTrace();
        } catch (Exception exception) {
            soundEnabled = true;
            musicEnabled = true;
            exception.printStackTrace();
        }
        if (buffer == null) {
            soundEnabled = true;
            musicEnabled = true;
            return;
        }
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(buffer);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try {
            musicEnabled = datainputstream.readBoolean();
            soundEnabled = datainputstream.readBoolean();
            datainputstream.close();
        } catch (IOException ioexception) {
            soundEnabled = true;
            musicEnabled = true;
            ioexception.printStackTrace();
        } finally {
        }
    }

    /**
     * On hiding, the two flags are saved and both switched off, and the options label is updated
     * to show music off; showNotify puts them back.
     */
    protected final void hideNotify() {
        settingsBeforeHide = new boolean[] { musicEnabled, soundEnabled };
        soundEnabled = false;
        musicEnabled = false;
        if (optionsMenu != null) {
            optionsMenu.setItemText(new StringBuffer().append(textArchive.getString(23)).append(
                    musicEnabled ? textArchive.getString(25) : textArchive.getString(26)).toString(), 1);
        }
        repaintNeeded = true;
        sceneView.resume();
    }

    /**
     * Restores the flags only if hideNotify has run at least once, then marks the screen for
     * repaint.
     */
    protected final void showNotify() {
        if (settingsBeforeHide != null) {
            musicEnabled = settingsBeforeHide[0];
            soundEnabled = settingsBeforeHide[1];
            if (optionsMenu != null) {
                optionsMenu.setItemText(new StringBuffer().append(textArchive.getString(23)).append(
                        musicEnabled ? textArchive.getString(25) : textArchive.getString(26)).toString(), 1);
            }
        }
        repaintNeeded = true;
    }

    /**
     * Per-frame tick: updates the timers, handles a pending key press and
     * schedules itself again on the display thread.
     */
    public final void run() {
        try {
            System.currentTimeMillis();
            // elapsedTicks is refreshed only while the action menu is open; in other states
            // frameTime counts frames since the last tick spent there, and frameCount advances.
            if (state == STATE_ACTION_MENU) {
                elapsedTicks = getElapsedFrames() - startTime2;
                frameTime = elapsedTicks;
            } else {
                try {
                    frameTime = getElapsedFrames() - elapsedTicks;
                } catch (ArithmeticException e) {

                }
                frameCount++;
            }
            try {
                // Keys are handled here on the display thread rather than in keyPressed, one per
                // tick.
                if (keyPending) {
                    dispatchKey(keyCode);
                    keyPending = false;
                }
                // Keeps the title on screen each tick until resumeTitle clears titleShown.
                if (titleShown) {
                    state = STATE_TITLE;
                    repaintNeeded = true;
                }
            } catch (IllegalArgumentException e) {
            }

            repaint();

            // Queues the next tick after pending events, making run a continuous loop on the
            // display thread; an exception earlier in the tick skips this call and the loop stops.
            display.callSerially(this);
        } catch (Exception e) {
            showError(e, "Run() failed...");
        }

    }

    /**
     * Sums glyph widths in pixels, counting a space as 4 in the small font and 8 in font 0 and a
     * character without a glyph as 0. These match drawGlyphs' spacing, so centring and right
     * alignment line up. Example: the text A B in font 0 measures 6 + 8 + 6 = 20.
     */
    public final int textWidth(String string, int font) {
        int len = string.length();
        int width = 0;
        if (font != 0) {
            for (int i = 0; i < len; i++) {
                if (string.charAt(i) != ' ') {
                    if (smallFontGlyphs[string.charAt(i)
                            & 0xff] != null) {
                        width += (smallFontGlyphs[string.charAt(i) & 0xff].width);
                    }
                } else {
                    width += 4;
                }
            }
        } else {
            for (int i = 0; i < len; i++) {
                if (string.charAt(i) != ' ') {
                    if (largeFontGlyphs[string.charAt(i)
                            & 0xff] != null) {
                        width += (largeFontGlyphs[string.charAt(i) & 0xff].width);
                    }
                } else {
                    width += 8;
                }
            }
        }
        return width;
    }

    /**
     * Same measure as textWidth, for a StringBuffer; wrapWords relies on it, including for the
     * trailing space it adds to each word.
     */
    public final int bufferWidth(StringBuffer sb, int font) {
        int len = sb.length();
        int width = 0;
        if (font != 0) {
            for (int i = 0; i < len; i++) {
                if (sb.charAt(i) != 0x20) {
                    if (smallFontGlyphs[sb.charAt(i)
                            & 0xff] != null)
                        width += (smallFontGlyphs[sb.charAt(i) & 0xff].width);
                } else {
                    width += 4;
                }
            }
        } else {
            for (int i = 0; i < len; i++) {
                if (sb.charAt(i) != 0x20) {
                    if (largeFontGlyphs[sb.charAt(i)
                            & 0xff] != null)
                        width += (largeFontGlyphs[sb.charAt(i) & 0xff].width);
                } else {
                    width += 8;
                }
            }
        }
        return width;
    }

    /**
     * Walks each row of the width tables, placing each character at the running x offset within
     * its row and at y = row times the row height. Example: in the small font '!' sits at x 0, the
     * double quote at x 5 and '#' at x 10, all at y 0; in font 0, 'F' starts row 1 at x 0, y 10.
     */
    final void buildFontTables() {
        smallFontGlyphs = new GlyphInfo[256];
        for (int row = 0; row < smallFontWidths[0][0]; row++) {
            int xOff = 0;
            for (int ch = 0; ch < smallFontWidths[row + 1].length; ch++) {
                smallFontGlyphs[smallFontRows[row].charAt(ch) & 0xff] = new GlyphInfo();
                smallFontGlyphs[smallFontRows[row].charAt(ch) & 0xff].x = (byte) xOff;
                smallFontGlyphs[smallFontRows[row].charAt(ch) & 0xff].y = (byte) (row * smallFontWidths[0][1]);
                smallFontGlyphs[smallFontRows[row].charAt(ch) & 0xff].width = (byte) smallFontWidths[row + 1][ch];
                xOff += smallFontWidths[row + 1][ch];
            }
        }
        // Character 34, the double quote, is then moved to x 2 with width 4 in row 0.
        smallFontGlyphs[34].x = 2;
        smallFontGlyphs[34].width = 4;
        smallFontGlyphs[34].y = 0;
        largeFontGlyphs = new GlyphInfo[256];
        for (int row = 0; row < largeFontWidths[0][0]; row++) {
            int xOff = 0;
            for (int ch = 0; ch < largeFontWidths[row + 1].length; ch++) {
                largeFontGlyphs[largeFontRows[row].charAt(ch) & 0xff] = new GlyphInfo();
                largeFontGlyphs[largeFontRows[row].charAt(ch) & 0xff].x = (byte) xOff;
                largeFontGlyphs[largeFontRows[row].charAt(ch) & 0xff].y = (byte) (row * largeFontWidths[0][1]);
                largeFontGlyphs[largeFontRows[row].charAt(ch) & 0xff].width = (byte) largeFontWidths[row + 1][ch];
                xOff += largeFontWidths[row + 1][ch];
            }
        }
    }

    /**
     * Draws glyph by glyph from font strip imageIndex; each glyph rectangle is glyphSpacing tall
     * (the row height), a space advances by wordSpacing, and characters without a glyph advance
     * nothing.
     */
    final void drawGlyphs(Graphics g, String str, int x, int y, GlyphInfo[] glyphs, int imageIndex,
            int glyphSpacing, int wordSpacing) {
        int xOffset = 0;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char currentChar;
            currentChar = (char) (str.charAt(i) & 0xff);
            if (currentChar != 0x20) {
                if (glyphs[currentChar] != null) {
                    drawSprite(g, imageIndex, x + xOffset, y, glyphs[currentChar].x,
                            glyphs[currentChar].y, glyphs[currentChar].x + glyphs[currentChar].width,
                            glyphs[currentChar].y + glyphSpacing);
                    xOffset += glyphs[currentChar].width;
                }
            } else {
                xOffset += wordSpacing;
            }
        } // for
    }

    /**
     * align 1 centres on x and 3 right-aligns on x by subtracting the measured width; other values
     * start at x. Example: a 12-pixel-wide string centred at 65 starts at 59. Font 0 draws from
     * image 1, any other font from image 0.
     */
    final void drawAlignedText(Graphics g, String str, int x, int y, int align, int font) {
        int width = 0;
        int totalWidth = 0;
        int len = str.length();
        if (align == 1) {
            width = textWidth(str, font);
            x -= width / 2;
        } else if (align == 3) {
            width = textWidth(str, font);
            x -= width;
        }
        if (font == 0) {
            drawGlyphs(g, str, x, y, largeFontGlyphs, 1, largeFontWidths[0][1], 8);
        } else {
            drawGlyphs(g, str, x, y, smallFontGlyphs, 0, smallFontWidths[0][1], 4);
        }
    }

    /**
     * Each backslash forces a line break: the text is cut into backslash-separated segments, each
     * segment is word-wrapped by wrapWords and the results are joined in order. Without a
     * backslash the whole buffer goes straight to wrapWords.
     */
    final StringBuffer[] splitLines(StringBuffer sb, int font, int width) {
        int len = sb.length();
        int braceCount = 0;
        for (int i = 0; i < len; i++) {
            if (sb.charAt(i) == '\\')
                braceCount++;

        }

        if (braceCount != 0) {
            StringBuffer[] lines1 = new StringBuffer[braceCount + 1];
            int start = 0;
            for (int i = 0; i < braceCount + 1; i++) {
                int cnt = 0;
                char[] temp = new char[512];
                try {
                    // The last segment ends when charAt runs past the end of the buffer, and the
                    // catch then terminates it; each segment is collected in a 512-char array.
                    while (sb.charAt(start) != '\\' && start < sb.length()) {
                        temp[cnt] = sb.charAt(start);
                        start++;
                        cnt++;
                    }

                    temp[cnt] = '\0';
                    start++;
                } catch (StringIndexOutOfBoundsException siobe) {
                    temp[cnt] = '\0';
                }
                lines1[i] = new StringBuffer();
                lines1[i].append(temp);
            }

            int totalLines = 0;
            StringBuffer[][] tempTemp = new StringBuffer[braceCount + 1][];
            for (int i = 0; i < braceCount + 1; i++) {
                tempTemp[i] = wrapWords(lines1[i], font, width);
                totalLines += tempTemp[i].length;
            }

            StringBuffer[] temp = new StringBuffer[totalLines];
            int cnt = 0;
            for (int i = 0; i < braceCount + 1; i++) {
                for (int j = 0; j < tempTemp[i].length; j++) {
                    temp[cnt] = tempTemp[i][j];
                    cnt++;
                }
            }
            return temp;

        } else {
            return wrapWords(sb, font, width);
        }
    }

    /**
     * Splits on single spaces into words, each given a trailing space, then fills lines greedily
     * up to width. A word narrower than width that would overflow starts a new line; a word at
     * least width wide goes on the current line anyway, so the loop always advances. Example:
     * small font, width 30, words ab, cd and ef each measure 14, giving lines ab cd and ef.
     */
    final StringBuffer[] wrapWords(StringBuffer sb, int font, int width) // line
    // break
    // logic
    {
        int cWidth = 0;
        int len = sb.length();
        int spaces = 0;

        for (int i = 0; i < len; i++) {
            if (sb.charAt(i) == ' ')
                spaces++;
        }
        StringBuffer[] temp = new StringBuffer[spaces + 1];
        for (int i = 0; i < (spaces + 1); i++)
            temp[i] = new StringBuffer();

        int position = 0;

        for (int i = 0; i < len; i++) {
            if (sb.charAt(i) == ' ')
                position++;
            else
                temp[position].append(sb.charAt(i));
        }

        for (int i = 0; i < temp.length; i++)
            temp[i].append(" ");

        int totalLines = 0;

        int lineWidth = 0;

        int i = 0;

        // The first pass only counts line breaks to size the array; the second pass repeats the
        // same decisions to fill it, so the two conditions must stay identical.
        while (i < spaces + 1) {
            cWidth = bufferWidth(temp[i], font);
            boolean alone = false;
            if (((lineWidth + cWidth) > width) && cWidth < width) {
                totalLines++;

                lineWidth = 0;
            } else {
                lineWidth += cWidth;
                i++;
            }
        }

        StringBuffer[] lines1 = new StringBuffer[totalLines + 1];
        for (i = 0; i < totalLines + 1; i++) {
            lines1[i] = new StringBuffer();
        }

        try {
            cWidth = 0;
            int lineNumb = 0;
            int commandNumb;
            i = 0;
            while (i < spaces + 1) {
                commandNumb = bufferWidth(temp[i], font);
                if (((cWidth + commandNumb) > width) && commandNumb < width) {
                    lineNumb++;
                    cWidth = 0;
                } else {
                    lines1[lineNumb].append(temp[i]);
                    cWidth += commandNumb;
                    i++;
                }
            }
        } catch (Exception e1) {
            System.out.println(e1);

        }
        return lines1;

    }

    /**
     * Draws the part of an image between (srcLeft, srcTop) and
     * (srcRight, srcBottom) at (x, y) by clipping.
     */
    public final void drawSprite(Graphics g, int imageIndex, int x, int y, int srcLeft, int srcTop,
            int srcRight, int srcBottom) {
        // The current clip is saved and restored at the end, so callers keep their clip. The whole
        // image is drawn offset by (srcLeft, srcTop) under a clip the size of the sprite, which
        // shows only that region; anchor 20 is TOP | LEFT. Sprites starting at x 130 or beyond are
        // skipped, and widths are capped at 130.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int left = x;
        int top = y;
        int spriteWidth = srcRight - srcLeft;
        int spriteHeight = srcBottom - srcTop;
        if (left < 130) {
            if (spriteWidth > 130) {
                spriteWidth = 130;
            }
            g.setClip(left, top, spriteWidth, spriteHeight);
            g.drawImage(GameScreen.images[imageIndex], x - srcLeft, y - srcTop, 20);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

}
