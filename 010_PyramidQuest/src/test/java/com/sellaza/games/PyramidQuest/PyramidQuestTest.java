/*
 * Drives the puzzle game through its menus and levels with simulated number keys, and waits for
 * states on the menu canvas and the play canvas. Some tests also set play fields directly, either
 * to jump to late levels or to build a one-row grid for push rules. The waits check the state,
 * which canvas is shown, and for play whether the map is ready. This keeps key presses from
 * arriving before a screen takes input.
 */
package com.sellaza.games.PyramidQuest;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import com.sellaza.test.Phone;

public class PyramidQuestTest {
    /**
     * Key codes are the character codes of the digits '0' to '9'.
     */
    static final int K0 = 48, K1 = 49, K2 = 50, K3 = 51, K4 = 52, K5 = 53, K6 = 54, K7 = 55, K8 = 56, K9 = 57;
    /**
     * Values of menu.state that the tests wait on.
     */
    static final int MENU = 2, OPTIONS = 3, HELP = 4, PAUSE = 5, LEVELS = 7;

    Phone phone;
    GameCanvas menu;
    PyramidQuestCanvas play;

    @Before
    public void start() {
        // Starts the game on a 96x65 screen; the first displayed canvas is the menu, and the play
        // canvas hangs off it.
        phone = Phone.start("com.sellaza.games.PyramidQuest.PyramidQuestMain", 96, 65);
        menu = (GameCanvas) phone.current();
        play = menu.menuCanvas;
        // the logo (state 1001): the intro now steps on the display's thread, as keys do
        phone.waitFor("the logo", new Phone.Condition() {
            public boolean holds() { return menu.state == 1001; }
        }, 8000);
    }

    /**
     * Holds only when menu.state matches and the menu is the displayed canvas, so a stale state on
     * a hidden canvas does not count.
     */
    void menuState(final int state) {
        phone.waitFor("menu state " + state, new Phone.Condition() {
            public boolean holds() { return menu.state == state && phone.current() == menu; }
        }, 8000);
    }

    /**
     * Also needs mapReady, so keys sent after this wait reach a level whose map is loaded.
     */
    void playState(final int state) {
        phone.waitFor("play state " + state, new Phone.Condition() {
            public boolean holds() { return play.state == state && phone.current() == play && play.mapReady; }
        }, 8000);
    }

    /** Skips the intro, then START, PLAY: level 0 opens on the map, a key goes on to the level. */
    void playFirstLevel() {
        phone.keys(100, Phone.SOFT1);
        menuState(MENU);
        phone.keys(100, K5);
        menuState(LEVELS);
        phone.keys(100, K5);
        playState(PyramidQuestCanvas.MAP);
        phone.keys(100, K5);
        playState(PyramidQuestCanvas.TITLE);
    }

    @Test
    public void introIsSkippedToTheMainMenu() {
        phone.keys(100, K5);
        menuState(MENU);
    }

    @Test
    public void helpScrollsAndGoesBack() {
        phone.keys(100, K5);
        menuState(MENU);
        phone.keys(100, K8, K8, K5);
        menuState(HELP);
        phone.keys(100, K8, K8, K2);
        phone.waitFor("help scrolled one line", new Phone.Condition() {
            public boolean holds() throws Exception {
                // scrollOffset is private, so it is read by reflection; the two downs and one up
                // leave it at -1.
                java.lang.reflect.Field scroll = GameCanvas.class.getDeclaredField("scrollOffset");
                scroll.setAccessible(true);
                return scroll.getInt(menu) == -1;
            }
        }, 2000);
        phone.keys(100, Phone.SOFT2);
        menuState(MENU);
    }

    @Test
    public void optionsToggleAndBack() {
        phone.keys(100, K5);
        menuState(MENU);
        phone.keys(100, K8, K5);
        menuState(OPTIONS);
        phone.keys(100, K5, K8, K6, K8, K8, K5);
        menuState(MENU);
        assertFalse(menu.options[0]);
        assertFalse(menu.options[1]);
        assertTrue(menu.options[2]);
    }

    @Test
    public void pushSolvesTheLevelThenTheNextLevelScrolls() {
        playFirstLevel();
        phone.keys(100, K6);
        phone.waitFor("the COMPLETE screen", new Phone.Condition() {
            public boolean holds() { return play.state == PyramidQuestCanvas.COMPLETE; }
        }, 8000);
        // A single rightward push on level 0 completes it, and the push is counted.
        assertEquals(1, play.pushCount);
        phone.keys(100, K5);
        playState(PyramidQuestCanvas.TITLE);
        assertEquals(1, play.level);
        // Level index 1 is 12 cells wide, wider than the screen, so it can scroll.
        assertEquals(12, play.levelWidth);
        // Level 2 is wider and higher than the screen: 9 and 7 scroll it, a move snaps back.
        phone.keys(100, K9, K7);
        phone.waitFor("the map scrolled", new Phone.Condition() {
            public boolean holds() { return play.scrollX == 10 && play.scrollY == 10; }
        }, 2000);
        phone.keys(100, K8);
        phone.waitFor("the view back on the player", new Phone.Condition() {
            public boolean holds() { return play.scrollX == 0 && play.scrollY == 0; }
        }, 2000);
    }

    @Test
    public void pauseMenuResumesRestartsOpensOptionsAndExits() {
        playFirstLevel();
        phone.keys(100, K0);
        menuState(PAUSE);
        phone.keys(100, K5);
        playState(PyramidQuestCanvas.TITLE);
        // Set by hand so the restart below can be seen to clear the move count.
        play.moveCount = 3;
        // SOFT2 opens the pause menu as K0 does; its second entry restarts the level.
        phone.keys(100, Phone.SOFT2, K8, K5);
        playState(PyramidQuestCanvas.TITLE);
        assertEquals(0, play.moveCount);
        phone.keys(100, K0, K8, K8, K5);
        menuState(OPTIONS);
        phone.keys(100, Phone.SOFT2);
        menuState(PAUSE);
        phone.keys(100, K8, K5);
        menuState(MENU);
    }

    @Test
    public void quitSavesProgressAndOptionsForTheNextStart() {
        playFirstLevel();
        phone.keys(100, K6);
        phone.waitFor("the COMPLETE screen", new Phone.Condition() {
            public boolean holds() { return play.state == PyramidQuestCanvas.COMPLETE; }
        }, 8000);
        phone.keys(100, K5);
        playState(PyramidQuestCanvas.TITLE);
        phone.keys(100, K0, K2, K5);
        menuState(MENU);
        // Toggles the first option, backs out, moves up to the quit entry and quits; quitting
        // writes record 1 of the pyramidquest store.
        phone.keys(100, K8, K5, K5, Phone.SOFT2, K2, K2, K5);
        phone.waitFor("the end", new Phone.Condition() {
            public boolean holds() { return phone.ended(); }
        }, 4000);
        assertArrayEquals(new byte[] {0, 1, 1, 1}, phone.record("pyramidquest", 1));

        phone.restart();
        menu = (GameCanvas) phone.current();
        // After the restart the menu reads the saved option and the best level back from the
        // store.
        assertFalse(menu.options[0]);
        phone.keys(100, K5);
        menuState(MENU);
        phone.keys(100, K5);
        menuState(LEVELS);
        assertEquals(1, menu.level);
        // Two K4 presses stop at level 0, and two K6 presses stop at 1, the best level reached, so
        // the choice is clamped at both ends.
        phone.keys(100, K8, K4, K4);
        phone.waitFor("level 1 chosen", new Phone.Condition() {
            public boolean holds() { return menu.level == 0; }
        }, 2000);
        phone.keys(100, K6, K6);
        phone.waitFor("the best level chosen", new Phone.Condition() {
            public boolean holds() { return menu.level == 1; }
        }, 2000);
    }

    @Test
    public void everyTenthLevelShowsTheMapAndTheFiftiethTheFinale() {
        playFirstLevel();
        // Continuing from a completed level index 9 shows the map with the next mark; from index
        // 49 it shows the finale instead.
        play.level = 9;
        play.state = PyramidQuestCanvas.COMPLETE;
        phone.keys(100, K5);
        playState(PyramidQuestCanvas.MAP);
        assertEquals(1, play.markIndex);
        play.level = 49;
        play.state = PyramidQuestCanvas.COMPLETE;
        phone.keys(100, K5);
        playState(PyramidQuestCanvas.FINALE);
        phone.keys(100, K5);
        menuState(MENU);
    }

    @Test
    public void pushesAreBlockedByWallsAndBoxesAndUndone() {
        // A one-row grid: four blank cells, then a wall at column 4.
        int B = PyramidQuestCanvas.BLANK, W = PyramidQuestCanvas.WALL;
        play.cellGrid = new int[][] {{B, B, B, B, W}};
        // Boxes are stored as column,row pairs, here two boxes at columns 2 and 3 of row 0.
        play.boxPositions = new int[] {2, 0, 3, 0};
        play.prevBoxPositions = new int[4];
        play.savedBoxPositions = new int[4];
        play.playerCol = 1;
        // Facing 3 steps toward higher columns, as the pushes below show.
        play.facing = 3;
        play.stepPlayer();
        assertEquals("a box behind the box blocks", 1, play.playerCol);

        // With only the box at column 2, the push moves it to 3 and the player to 2; the next push
        // meets the wall at 4.
        play.boxPositions = new int[] {2, 0};
        play.prevBoxPositions = new int[2];
        play.savedBoxPositions = new int[2];
        play.stepPlayer();
        assertEquals(2, play.playerCol);
        assertEquals(3, play.boxPositions[0]);
        play.stepPlayer();
        assertEquals("a wall behind the box blocks", 2, play.playerCol);
        assertEquals(1, play.pushCount);

        // The undo puts back the player, the box and the push count as they were before the one
        // push.
        play.undoMove();
        assertEquals(1, play.playerCol);
        assertEquals(2, play.boxPositions[0]);
        assertEquals(0, play.pushCount);
    }

    @Test
    public void levelFileIsReadAndAMissingLevelEndsTheGame() {
        // Level index 1 is 12x7, and levelData is read row by row, so index 12*2+1 is row 2,
        // column 1.
        assertTrue(play.loadLevelData(1));
        assertEquals(12, play.levelWidth);
        assertEquals(7, play.levelHeight);
        assertEquals(0x11, play.levelData[12 * 2 + 1]);
        // There is no data for level index 50, and starting it ends the game.
        play.startLevel(50);
        phone.waitFor("the end", new Phone.Condition() {
            public boolean holds() { return phone.ended(); }
        }, 4000);
    }
}
