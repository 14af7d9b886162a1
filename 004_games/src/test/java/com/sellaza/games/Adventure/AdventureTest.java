package com.sellaza.games.Adventure;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.sellaza.games.common.MidiPlayer;
import com.sellaza.test.Phone;

/**
 * Drives the game with its own key codes: 53 ('5') selects, 56 ('8') and 50 ('2') move, -4 (the
 * right arrow) is back and the in-game menu.
 */
public class AdventureTest {
    static final int FIRE = 53, DOWN = 56, UP = 50, BACK = -4;

    static final int SCENE = 1, ACTION = 2, MAIN = 4, START = 6, OPTIONS = 7, PAGE = 8, CONFIRM = 11, QUIT = 5,
            ENDING = 14, SPLASH = 12, TITLE = 13;

    Phone phone;

    AdventureGame game;

    void boot() {
        if (phone == null) {
            phone = Phone.start("com.sellaza.games.Adventure.AdvMain", 130, 130);
        } else {
            phone.restart();
        }
        game = (AdventureGame) phone.current();
        until("the title", TITLE);
        keys(FIRE);
        until("the main menu", MAIN);
    }

    void newGame() {
        keys(FIRE);
        until("the start menu", START);
        keys(FIRE);
        until("the scene", SCENE);
    }

    void keys(int... codes) {
        phone.keys(150, codes);
    }

    int state() throws Exception {
        java.lang.reflect.Field f = AdventureGame.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(game);
    }

    void until(String what, final int state) {
        phone.waitFor(what, new Phone.Condition() {
            public boolean holds() throws Exception {
                return state() == state;
            }
        }, 10000);
    }

    /** Waits for the scene to show a page or message that starts with the given text (lines joined by spaces). */
    void page(final String text) {
        phone.waitFor("the page " + text, new Phone.Condition() {
            public boolean holds() {
                return game.sceneView.page != null && text(game.sceneView.page).replace('|', ' ').startsWith(text);
            }
        }, 5000);
    }

    /** Waits for the window's page: one of its three lines. */
    void randomLine() {
        phone.waitFor("a random line", new Phone.Condition() {
            public boolean holds() {
                return game.sceneView.page != null
                        && "|Fog lies over London.|A cab rattles past.|Rain again. Of course.|".indexOf("|" + text(game.sceneView.page) + "|") >= 0;
            }
        }, 5000);
    }

    /** The lines of a page, their padding left out, joined by '|'. */
    static String text(StringBuffer[] lines) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            all.append(i > 0 ? "|" : "").append(lines[i].toString().replace("\0", "").trim());
        }
        return all.toString();
    }

    /** From the first item: Mrs Hudson's first option gives the letter, then the door leads to chapter 1. */
    void reachChapterOne() {
        keys(DOWN, DOWN, DOWN, FIRE, FIRE);
        page("A letter came");
        keys(FIRE, DOWN, FIRE);
        phone.waitFor("chapter 1", new Phone.Condition() {
            public boolean holds() {
                return game.gameChapter == 1;
            }
        }, 5000);
    }

    @Test
    public void splashesThenTitleThenMainMenu() throws Exception {
        phone = Phone.start("com.sellaza.games.Adventure.AdvMain", 130, 130);
        game = (AdventureGame) phone.current();
        until("the title", TITLE);
        // each splash is unloaded once drawn
        assertNull(AdventureGame.images[8]);
        assertNull(AdventureGame.images[9]);
        assertNull(AdventureGame.images[10]);
        keys(FIRE);
        until("the main menu", MAIN);
        assertEquals(5, game.mainMenu.itemCount);
        keys(UP);
        phone.waitFor("the highlight on QUIT, from the top round to the bottom", new Phone.Condition() {
            public boolean holds() {
                return game.mainMenu.selected == 4;
            }
        }, 5000);
    }

    @Test
    public void helpAndAboutPagesWrapAtTheirBreaksAndGoBack() throws Exception {
        boot();
        keys(DOWN, DOWN, FIRE);
        until("the help page", PAGE);
        StringBuffer[] lines = game.talkMenu.lines;
        assertTrue(text(lines).startsWith("UP ARROW OR 5: SELECT|2 OR 8, DOWN: MOVE|RIGHT ARROW: BACK, MENU|In a"));
        assertTrue(lines.length > 5);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(game.measureText(lines[i].toString(), 1) <= 130 - 8);
        }
        keys(BACK);
        until("the main menu", MAIN);
        keys(DOWN, FIRE);
        until("the about page", 9);
        assertTrue(text(game.inventoryMenu.lines).startsWith("SHERLOCK ADVENTURE|A short case"));
        keys(BACK);
        until("the main menu", MAIN);
    }

    @Test
    public void quitAsksThenSavesSettingsAndEnds() throws Exception {
        boot();
        keys(UP, FIRE);
        until("the quit question", QUIT);
        keys(FIRE);
        until("the main menu after NO", MAIN);
        keys(FIRE, DOWN);
        phone.press(FIRE);
        phone.waitFor("the end", new Phone.Condition() {
            public boolean holds() {
                return phone.ended();
            }
        }, 5000);
        assertArrayEquals(new byte[] { 1, 1 }, phone.record("Adventure_sherlock_2", 1));
    }

    @Test
    public void musicOffIsSavedAndReadBackOnTheNextStart() throws Exception {
        boot();
        keys(DOWN, FIRE);
        until("the options", OPTIONS);
        keys(FIRE);
        phone.waitFor("music off", new Phone.Condition() {
            public boolean holds() {
                return !game.musicEnabled;
            }
        }, 5000);
        keys(BACK);
        until("the main menu", MAIN);
        keys(DOWN, DOWN, DOWN, FIRE, DOWN);
        phone.press(FIRE);
        phone.waitFor("the end", new Phone.Condition() {
            public boolean holds() {
                return phone.ended();
            }
        }, 5000);
        assertEquals(0, phone.record("Adventure_sherlock_2", 1)[0]);
        boot();
        assertFalse(game.musicEnabled);
    }

    @Test
    public void sceneVerbsInventoryUseWithDialogAndChapterChange() throws Exception {
        boot();
        newGame();
        SceneRenderer scene = game.sceneView;
        assertEquals(7, scene.itemCount);
        // look: the window gives one of three lines at random
        keys(FIRE);
        randomLine();
        assertEquals(0, game.argCount);
        // go: the door stays shut while the case has no lead
        keys(FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
        page("The case has no lead yet.");
        assertEquals(0, game.gameChapter);
        // take: the pipe and the matches go to the inventory
        keys(FIRE, UP, UP, UP, FIRE);
        page("You take the pipe.");
        keys(FIRE, DOWN, FIRE);
        page("You take the matches.");
        assertEquals(5, scene.itemModes[1]);
        assertEquals(5, scene.itemModes[2]);
        assertEquals(1, game.script.vars[0]);
        // an inventory item offers LOOK and USE (Inv0, which the script lacks, does nothing); use with the pipe
        keys(FIRE, FIRE, DOWN, FIRE);
        page("Use it with what?");
        keys(FIRE, UP, FIRE);
        page("You light the pipe.");
        assertEquals(1, game.script.vars[4]);
        assertSame(game, phone.current());
        // talk: Mrs Hudson's options; the first gives the letter, and then the door leads on
        keys(FIRE, DOWN, DOWN, FIRE);
        assertEquals(2, scene.optionCount);
        keys(FIRE);
        page("A letter came for you");
        assertEquals(8, scene.itemCount);
        keys(FIRE, DOWN, FIRE);
        phone.waitFor("chapter 1's six items", new Phone.Condition() {
            public boolean holds() {
                return game.gameChapter == 1 && game.sceneView.itemCount == 6;
            }
        }, 5000);
        // the new chapter's scene, with the inventory carried over; USE on the pipe asks what with
        assertEquals(9, scene.itemIds[0]);
        keys(DOWN, DOWN, FIRE, DOWN, FIRE);
        page("Use it with what?");
    }

    /** A call: another screen and back; music and sound are as before, the options say so, the scene goes on. */
    @Test
    public void aCallLeavesMusicAndSoundOnAndTheSceneGoesOn() throws Exception {
        boot();
        newGame();
        keys(BACK, DOWN, DOWN, FIRE);
        until("the options", OPTIONS);
        keys(BACK, UP, UP, FIRE);
        until("the scene", SCENE);
        Display.getDisplay(phone.midlet()).setCurrent(new Form("call"));
        Phone.sleep(500);
        Display.getDisplay(phone.midlet()).setCurrent(game);
        keys(FIRE);
        randomLine();
        assertTrue(game.musicEnabled);
        assertTrue(game.soundEnabled);
        keys(FIRE, BACK, DOWN, DOWN, FIRE);
        until("the options", OPTIONS);
        java.lang.reflect.Field labels = Menu.class.getDeclaredField("labels");
        labels.setAccessible(true);
        assertEquals(game.textArchive.getString(23) + game.textArchive.getString(25), ((String[]) labels.get(game.optionsMenu))[0]);
    }

    /** A phone that the platform check finds unable to play MIDI: the title's music is loaded, not started. */
    @Test
    public void noMusicStartsOnAPhoneWithoutMidi() throws Exception {
        boot();
        // the emulator sets its own platform when the phone starts; a restart reads this one
        String platform = System.setProperty("microedition.platform", "Nokia3660");
        try {
            boot();
        } finally {
            System.setProperty("microedition.platform", platform);
        }
        assertFalse(theme().playing);
    }

    /** The music player of track 0, the theme. */
    MidiPlayer theme() throws Exception {
        java.lang.reflect.Field players = AdventureGame.class.getDeclaredField("midiPlayers");
        players.setAccessible(true);
        return ((MidiPlayer[]) players.get(game))[0];
    }

    /** MUSIC OFF in the options of a game stops the chapter's theme. */
    @Test
    public void musicOffDuringAGameStopsTheTheme() throws Exception {
        boot();
        newGame();
        final MidiPlayer theme = theme();
        assertTrue(theme.playing);
        keys(BACK, DOWN, DOWN, FIRE);
        until("the options", OPTIONS);
        keys(FIRE);
        phone.waitFor("the theme to stop", new Phone.Condition() {
            public boolean holds() {
                return !game.musicEnabled && !theme.playing;
            }
        }, 5000);
    }

    @Test
    public void lookingAtCarriedItemsShowsTheNotebookPageOrTheCommonLine() throws Exception {
        boot();
        newGame();
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        page("You take the notebook.");
        keys(FIRE, FIRE, FIRE);
        page("NOTES 1. Lestrade wrote. 2. The butler lied. 3. The maid saw it all.");
        // a page over the whole scene, a line for each forced break
        assertTrue(game.sceneView.fullPage);
        assertEquals(4, game.sceneView.page.length);
        keys(FIRE, UP, UP, UP, UP, FIRE);
        page("You take the pipe.");
        keys(FIRE, FIRE, FIRE);
        page("Nothing special.");
    }

    @Test
    public void inGameMenuResumesShowsHelpAndOptionsAndSavesOnConfirm() throws Exception {
        boot();
        newGame();
        keys(BACK);
        until("the in-game menu", ACTION);
        keys(FIRE);
        until("the scene again", SCENE);
        keys(BACK, DOWN, FIRE);
        until("the help page", PAGE);
        keys(BACK);
        until("the in-game menu", ACTION);
        keys(DOWN, FIRE);
        until("the options", OPTIONS);
        keys(BACK);
        until("the in-game menu", ACTION);
        keys(DOWN, FIRE);
        until("the save question", CONFIRM);
        keys(FIRE);
        until("the in-game menu after NO", ACTION);
        assertNull(phone.record("Adventure_sherlock_1", 1));
        keys(FIRE, DOWN, FIRE);
        until("the main menu", MAIN);
        // eight script variables and the chapter
        assertEquals(9 * 4, phone.record("Adventure_sherlock_1", 1).length);
    }

    @Test
    public void continueRestoresTheSavedVariablesAndChapter() throws Exception {
        boot();
        newGame();
        reachChapterOne();
        keys(BACK, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE);
        until("the main menu", MAIN);
        boot();
        keys(FIRE, DOWN, FIRE);
        until("the scene", SCENE);
        assertEquals(1, game.gameChapter);
        assertEquals(1, game.script.vars[3]);
        assertEquals(9, game.sceneView.itemIds[0]);
    }

    @Test
    public void endingDialogShowsItsOwnTextAndLeadsToTheMainMenu() throws Exception {
        boot();
        newGame();
        reachChapterOne();
        // the map: the script runs Init1 again from inside itself (event 22); the hidden door shows, no item doubles
        final SceneRenderer scene = game.sceneView;
        phone.waitFor("chapter 1's items", new Phone.Condition() {
            public boolean holds() { return scene.itemCount > 0; }
        }, 5000);
        int count = scene.itemCount;
        keys(DOWN, FIRE);
        page("The map shows a hidden door.");
        assertEquals(count, scene.itemCount);
        assertEquals(1, scene.itemFlags[2]);
        keys(FIRE, FIRE);
        page("Who did it, Holmes?");
        keys(FIRE, FIRE);
        until("the ending", ENDING);
        assertTrue(text(game.dialogMenu.lines).startsWith("CASE CLOSED|The butler"));
        keys(BACK);
        until("the main menu", MAIN);
        newGame();
        reachChapterOne();
        keys(FIRE, FIRE, DOWN, FIRE);
        until("the other ending", ENDING);
        assertTrue(text(game.dialogMenu.lines).startsWith("CASE CLOSED|The maid"));
    }
}
