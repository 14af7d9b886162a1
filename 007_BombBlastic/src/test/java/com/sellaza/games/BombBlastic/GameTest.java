/*
 * Drives the whole game through key presses on one phone, started once for the class. Before each
 * test, toMainMenu backs out of whatever screen was left, newGame opens mission 1's info screen,
 * level swaps the generated grid for a hand-drawn one, and play starts the clock. Tests then move
 * the player, lay bombs and wait on the game's lists and fields for blasts, bonuses, the police
 * time-out, game over, saving and the pause menu. Because phone, menu and game are shared statics,
 * each test must leave a screen that toMainMenu can back out of within ten rounds.
 */
package com.sellaza.games.BombBlastic;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sellaza.test.Phone;

/** Play, pause and the rules of play; one phone for all, each test starting a new game from the menu. */
public class GameTest {
    /**
     * Each K constant holds the character code of the digit it names, 48 being '0' and 56 being
     * '8'. In play, 6 steps right, 4 left and 8 down, while 5 lays a bomb or confirms.
     */
    static final int K0 = 48, K2 = 50, K4 = 52, K5 = 53, K6 = 54, K8 = 56, SOFT1 = -6, SOFT2 = -7;
    /**
     * Shared by every test: started once in startPhone and never restarted, so whatever one test
     * leaves carries into the next.
     */
    static Phone phone;
    static MenuCanvas menu;
    static BombBlasticCanvas game;

    @BeforeClass
    public static void startPhone() {
        phone = Phone.start("com.sellaza.games.BombBlastic.BombBlasticMain", 96, 65);
        menu = (MenuCanvas) phone.current();
        // The game canvas is reached through the menu's controller, since the menu is what shows
        // first.
        game = menu.controller;
        // State 2 is the main menu; 15 s leaves time for the intro screens that come before it.
        until("the main menu", 15000, () -> menu.state == 2);
    }

    /**
     * until takes its own time limit for the slow waits (intro, blasts, police), while see always
     * waits up to 10 s.
     */
    static void until(String what, long ms, Phone.Condition condition) {
        phone.waitFor(what, condition, ms);
    }

    static void see(String what, Phone.Condition condition) {
        phone.waitFor(what, condition, 10000);
    }

    static void keys(int... codes) {
        phone.keys(200, codes);
    }

    /** Back to the main menu from wherever the last test left the phone. */
    @Before
    public void toMainMenu() {
        // At most ten rounds, each pressing the keys that leave the screen now showing; if the
        // main menu is still not up after that, the see below fails the test instead of looping
        // on.
        for (int i = 0; i < 10 && !(phone.current() == menu && menu.state == 2); i++) {
            Displayable shown = phone.current();
            if (shown instanceof HighScoreCanvas) {
                // Mode 0 is name entry, which SOFT1 finishes into the table; from the table, mode
                // 1, SOFT2 returns to the menu.
                keys(((HighScoreCanvas) shown).mode == 0 ? SOFT1 : SOFT2);
            } else if (shown == game) {
                // In state 4, game over, 5 moves on; during play 0 opens the pause menu, which the
                // next round handles.
                keys(game.state == 4 ? K5 : K0);
            } else if (menu.state == 5) {
                // Menu state 5 is the pause menu.
                keys(K2, K5); // up wraps to EXIT
            } else {
                keys(SOFT2);
            }
        }
        see("the main menu", () -> phone.current() == menu && menu.state == 2);
    }

    /** START, NEW GAME: the mission info screen of mission 1. */
    static void newGame() {
        // Presses up once per row to bring the main cursor back to 0, since a test may leave it
        // elsewhere; a cursor at 2 takes two presses.
        for (int i = menu.mainCursor; i > 0; i--) keys(K2);
        // The first 5 opens the start menu and the second picks its first item, NEW GAME, whether
        // or not CONTINUE is offered below it.
        keys(K5, K5);
        // State 0 is the mission info screen, and a non-null gameThread shows the game is running
        // behind it.
        see("the mission info", () -> phone.current() == game && game.state == 0 && game.gameThread != null);
        Phone.sleep(200);
    }

    /**
     * Lays out the 11x11 level (border and pillars walls, the rest floor), overlaid from the top
     * left with rows of: # wall, . floor, B block, P player, E an enemy that stays put, digit d the
     * item 0x20 << d (2 is the exit). Enemies of the generated level are removed.
     */
    static void level(String... rows) {
        // Removes the generated level's enemies first, so only those marked E remain.
        game.enemies.removeAllElements();
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 11; x++) {
                // Every cell starts as the standard frame: the border, and each cell whose x and y
                // are both even, are walls.
                boolean wall = x == 0 || y == 0 || x == 10 || y == 10 || (x % 2 == 0 && y % 2 == 0);
                // Positions past the end of a row, or below the last row given, read as a space,
                // which keeps that default.
                char c = y < rows.length && x < rows[y].length() ? rows[y].charAt(x) : ' ';
                // Cell values used here: 2 wall, 1 floor, 5 block.
                int cell = wall ? 2 : 1;
                if (c == '#') cell = 2;
                if (c == '.' || c == 'P' || c == 'E') cell = 1;
                if (c == 'B') cell = 5;
                // Shift binds tighter than or, so digit d gives floor plus one bit: '2' gives 1 |
                // 0x80 = 0x81, and '3' gives 1 | 0x100 = 0x101.
                if (c >= '0' && c <= '7') cell = 1 | 0x20 << (c - '0');
                game.backgroundLayout[y][x] = cell;
                if (c == 'P') {
                    // Current and last cells are set alike, and pixels are the cell times 10, so
                    // cell (3,1) is pixel (30,10); other tests rely on this 10-pixel cell.
                    game.playerX = game.playerLastX = x;
                    game.playerY = game.playerLastY = y;
                    game.playerPixelX = x * 10;
                    game.playerPixelY = y * 10;
                }
                if (c == 'E') {
                    // Each E spawns one enemy on its cell, then its step delay is set to the
                    // largest int so it never gets to move.
                    game.spawnEnemies(1, x, y);
                    ((Roamer) game.enemies.lastElement()).stepDelay = Integer.MAX_VALUE;
                }
            }
        }
    }

    /** Leaves the mission info screen with 5: play starts. */
    static void play() {
        // State 2 with infoScreen false means play is running.
        keys(K5);
        see("play", () -> game.state == 2 && !game.infoScreen);
    }

    /** A blast starts (its bomb is gone before it is listed), then the blasts end. */
    static void blastsOver() {
        // Waiting for a blast first matters: a bomb leaves bombs before its explosion is added, so
        // checking only the two empty lists could pass in that gap before anything has blown.
        until("a blast", 15000, () -> !game.explosions.isEmpty());
        until("the blasts to end", 15000, () -> game.bombs.isEmpty() && game.explosions.isEmpty());
    }

    @Test
    public void startMenuBackThenNewGameShowsMissionInfoThenPlay() {
        // From the main menu, 5 opens START. State 7 is the start menu with CONTINUE, shown when
        // the first saved value is 1, and state 6 is the one without it.
        keys(K5);
        see("the start menu", () -> menu.state == (menu.savedGameData[0] == 1 ? 7 : 6));
        keys(SOFT2);
        see("back", () -> menu.state == 2);
        newGame();
        // The status bar's state holds the mission number. A new game starts at mission 1 with 4
        // lives, and in every test here bombCount shows the same number as lives.
        assertEquals(1, game.statusBar.state);
        assertEquals(4, game.lives);
        play();
        assertEquals(4, game.statusBar.bombCount);
    }

    @Test
    public void bombBlastClearsBlockAndEnemy() {
        newGame();
        // Player at (1,1), an enemy held still at (4,1) and a block at (3,2). Two steps right and
        // a bomb at (3,1) put both next to the bomb, while walking back to (1,1) keeps the player
        // out of the blast.
        level("#", "#P..E", "#.#B");
        play();
        keys(K6, K6, K5);
        see("a bomb", () -> game.bombs.size() == 1);
        keys(K4, K4);
        blastsOver();
        // Once the blasts are over, the block below the bomb has become floor and the enemy is
        // gone.
        see("4 points", () -> game.points == 4 && game.statusBar.lives == 4 && game.enemies.isEmpty());
        assertEquals(1, game.backgroundLayout[2][3]);
        assertEquals(2, game.state);
    }

    @Test
    public void blastStopsAtWallsAndAtTheFirstBlock() {
        newGame();
        // Picking up item 1 at (2,1) raises the range to 2. From the bomb at (3,1) the blast
        // clears the block at (4,1) and stops there, leaving (5,1). Downward it stops at the wall
        // at (3,2), so the block at (3,3) stays, and the one cleared block gives the single point.
        level("#", "#P1.BB", "#.##", "#..B");
        play();
        keys(K6, K6);
        see("the player beside the blocks", () -> game.playerX == 3);
        keys(K5);
        see("range 2 bomb", () -> game.bombRange == 2 && game.bombs.size() == 1);
        // Two steps left and one down take the player to (1,2), out of line with the bomb.
        keys(K4, K4, K8);
        blastsOver();
        assertEquals(1, game.backgroundLayout[1][4]);
        assertEquals(5, game.backgroundLayout[1][5]);
        assertEquals(5, game.backgroundLayout[3][3]);
        assertEquals(1, game.points);
    }

    @Test
    public void bombSlotIsFreedWhenItsBombBlows() {
        newGame();
        // Only one bomb may be out at a time here: the second 5, at (3,1), adds nothing, as the
        // size and bombsLived checks at x 5 show.
        level("#", "#P....");
        play();
        keys(K6, K5);
        see("a bomb", () -> game.bombs.size() == 1);
        keys(K6, K5, K6, K6);
        see("one bomb", () -> game.playerX == 5 && game.bombs.size() == 1 && game.bombsLived == 1);
        blastsOver();
        // Once the blast ends the slot counts as free, and the next 5 lays a bomb again.
        assertEquals(0, game.bombsLived);
        keys(K5);
        see("a new bomb", () -> game.bombs.size() == 1);
    }

    @Test
    public void mineGoesOffUnderAnEnemyAndRemoteBombOnTheNextPress() {
        newGame();
        // Item 3 at (2,1) makes the bomb laid there a mine (stateTicks 2). Item 4 at (6,1) makes
        // the next one a remote bomb (stateTicks 1).
        level("#", "#P3...4...");
        play();
        keys(K6, K5);
        see("a bomb", () -> game.bombs.size() == 1);
        keys(K6, K6, K6);
        see("a mine", () -> game.playerX == 5 && ((AnimatedSprite) game.bombs.elementAt(0)).stateTicks == 2);
        // A mine does not take up a bomb slot.
        assertEquals(0, game.bombsLived);
        Phone.sleep(3000);
        assertEquals(1, game.bombs.size()); // a mine waits
        // An enemy spawned on the mine's cell sets it off.
        game.spawnEnemies(1, 2, 1);
        blastsOver();
        see("3 points", () -> game.points == 3);
        keys(K6, K5);
        see("a bomb", () -> game.bombs.size() == 1);
        keys(K6, K6);
        see("a remote bomb", () -> game.playerX == 8 && ((AnimatedSprite) game.bombs.elementAt(0)).stateTicks == 1);
        // With the remote bomb laid, pressing 5 again blows it at once: the bomb list empties and
        // one explosion appears.
        keys(K5);
        see("its blast", () -> game.bombs.isEmpty() && game.explosions.size() == 1);
    }

    @Test
    public void bonusesChangeThePowers() {
        newGame();
        // Items 0, 1, 3, 5, 6 and 7 lie at x 2 to 7, with a block at x 8. Seven steps right pass
        // over all six and end on the block's cell.
        level("#", "#P013567B");
        play();
        long time = game.statusBar.totalTime;
        keys(K6, K6, K6, K6, K6, K6, K6);
        see("the block walked into", () -> game.playerX == 8);
        assertEquals(2, game.maxBombs);
        assertEquals(2, game.bombRange);
        assertEquals(1, game.lainBombs);
        assertEquals(5, game.lives);
        assertEquals(5, game.statusBar.bombCount);
        // Together the six items leave two bombs, range 2, five lives, 20000 more total time and
        // the ninja flag set.
        assertEquals(time + 20000, game.statusBar.totalTime);
        assertTrue(game.ninja);
    }

    @Test
    public void timeOutBringsPoliceWhoCatchThePlayerThenRetry() {
        newGame();
        level("#", "#P");
        play();
        // Zeroing the time left brings four police in and sets timesup.
        game.statusBar.totalTime = 0;
        see("the police", () -> game.badBoys.size() == 4 && game.timesup);
        // Being caught is state 3 with its info screen; 30 s leaves the police time to reach the
        // player.
        until("caught", 30000, () -> game.state == 3 && game.infoScreen);
        keys(K5);
        see("the retry", () -> game.state == 2 && !game.infoScreen);
        // The retry costs one life, 4 to 3, and clears the police and the time-out.
        assertEquals(3, game.lives);
        assertEquals(3, game.statusBar.bombCount);
        assertTrue(game.badBoys.isEmpty());
        assertFalse(game.timesup);
    }

    /** The officer who catches the player on the closed exit is painted out on the retry, and the exit (drawn red here) shows again. */
    @Test
    public void theExitShowsAgainWhereAnOfficerCaughtThePlayer() {
        newGame();
        level("#", "#", "#", "#", "#", "#....P...E");
        // Bit 0x80, the same bit digit 2 sets, puts the exit under the player at (5,5).
        game.backgroundLayout[5][5] |= 0x80;
        game.exitX = game.exitY = 9;
        // A solid red 10 by 10 exit image makes the exit's pixels easy to tell apart.
        game.exitImages[0] = Image.createImage(10, 10);
        Graphics g = game.exitImages[0].getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 10, 10);
        play();
        game.statusBar.totalTime = 0;
        see("the police", () -> game.badBoys.size() == 4);
        // Only the first officer keeps moving, so he is the one who reaches the player.
        for (int i = 1; i < 4; i++) ((Roamer) game.badBoys.elementAt(i)).stepDelay = Integer.MAX_VALUE;
        until("caught on the exit", 30000, () -> game.state == 3 && game.infoScreen);
        keys(K5);
        see("the retry", () -> game.state == 2 && !game.infoScreen);
        int[] pixel = new int[1];
        // Pixel (55,55) is the centre of cell (5,5) with 10-pixel cells; getRGB gives opaque red
        // as 0xFFFF0000.
        game.levelImage.getRGB(pixel, 0, 1, 55, 55, 1, 1);
        assertEquals(0xFFFF0000, pixel[0]);
    }

    @Test
    public void gameOverEntersTheNameIntoTheHighScores() {
        newGame();
        level("#", "#PE");
        // One life and 5 points: walking into the enemy at (2,1) ends the game with a score of 5.
        game.lives = 1;
        game.addScore(5);
        play();
        keys(K6);
        see("game over", () -> game.state == 4);
        keys(K5, K5);
        see("name entry", () -> phone.current() instanceof HighScoreCanvas && ((HighScoreCanvas) phone.current()).mode == 0);
        HighScoreCanvas table = (HighScoreCanvas) phone.current();
        // These keys enter the name BI, which is stored with the trailing spaces shown below.
        keys(K6, K5, K5, SOFT2, K8, K5, SOFT1);
        see("the table", () -> table.mode == 1);
        // The score of 5 goes in at row 6, above the entry of 4, which moves down to row 7.
        assertEquals("BI    ", menu.highscoreNames[6]);
        assertEquals(5, menu.highscoreScores[6]);
        assertEquals("UWA", menu.highscoreNames[7]);
        assertEquals(4, menu.highscoreScores[7]);
        keys(SOFT2);
        see("the main menu", () -> phone.current() == menu && menu.state == 2);
    }

    @Test
    public void pauseMenuAndExitSavesTheGameForContinue() {
        newGame();
        // Item 5 at (2,1), then the exit at (3,1): two steps finish mission 1 with a time bonus.
        level("#", "#P52");
        play();
        keys(K6, K6);
        see("mission ok", () -> game.state == 5 && game.infoScreen && game.timbon > 0);
        long bonus = game.timbon;
        // Leaving the mission-ok screen starts mission 2, with the bonus as the score.
        play();
        assertEquals(2, game.statusBar.state);
        assertEquals(bonus, game.points);
        // 0 opens the menu's pause screen (state 5). There 8, 8, 5 opens options, and back, up
        // twice and 5 picks RESUME.
        keys(K0);
        see("the pause menu", () -> phone.current() == menu && menu.state == 5);
        keys(K8, K8, K5);
        see("options", () -> menu.state == 3);
        keys(SOFT2, K2, K2, K5);
        see("resumed", () -> phone.current() == game && game.gameThread != null);
        // From the pause menu, up wraps to EXIT. Exiting saves flag 1, mission 2, the score and 5
        // lives, in that order.
        keys(K0, K2, K5);
        see("exit", () -> menu.state == 2 && menu.savedGameData[0] == 1);
        assertArrayEquals(new int[] {1, 2, (int) bonus, 5}, menu.savedGameData);
        // Lives are reset by hand, so the 5 seen after CONTINUE must come from the saved data.
        game.lives = 4; // as on the next start of the phone
        keys(K5);
        see("continue offered", () -> menu.state == 7);
        // 8 then 5 picks CONTINUE, the second item of the state-7 start menu.
        keys(K8, K5);
        see("mission 2 info", () -> phone.current() == game && game.state == 0);
        play();
        assertEquals(2, game.statusBar.state);
        assertEquals(5, game.lives);
        assertEquals(5, game.statusBar.bombCount);
        // The third pause item restarts the mission, back to its info screen (state 0).
        keys(K0, K8, K5);
        see("restarted mission 2", () -> phone.current() == game && game.state == 0 && game.statusBar.state == 2);
    }

    @Test
    public void levelsStayInBoundsAndStartInAllFourCorners() {
        boolean[] corners = new boolean[4];
        for (int i = 0; i < 400; i++) {
            // Missions 1 to 40 in turn, each one ten times across the 400 levels.
            game.statusBar.state = 1 + i % 40;
            byte[][] level = game.makeLevel();
            int w = game.COLUMNS, h = game.ROWS, starts = 0;
            // In makeLevel's grid, 1 is a wall and 4 the start, unlike backgroundLayout. Each
            // level must be odd-sized, at most 21 by 21, framed and pillared like level(), and
            // have exactly one start, in a corner cell just inside the border; game.type records
            // which of the four corners.
            assertTrue(w <= 21 && h <= 21 && w % 2 == 1 && h % 2 == 1);
            corners[game.type] = true;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (x == 0 || y == 0 || x == w - 1 || y == h - 1 || (x % 2 == 0 && y % 2 == 0)) {
                        assertEquals(1, level[y][x]);
                    }
                    if (level[y][x] == 4) {
                        starts++;
                        assertTrue((x == 1 || x == w - 2) && (y == 1 || y == h - 2));
                    }
                }
            }
            assertEquals(1, starts);
        }
        // Over the 400 levels, each of the four corners must have come up.
        assertArrayEquals(new boolean[] {true, true, true, true}, corners);
    }

    @Test
    public void callPausesPlayUntilResumedFromThePauseMenu() {
        newGame();
        level("#", "#P");
        play();
        // Another Displayable takes the display, as a call would; coming back to the game must
        // leave play paused.
        Display.getDisplay(phone.midlet()).setCurrent(new Form("call"));
        see("the call", () -> phone.current() instanceof Form);
        Phone.sleep(300);
        Display.getDisplay(phone.midlet()).setCurrent(game);
        see("the game again", () -> phone.current() == game);
        int seconds = game.statusBar.seconds;
        Phone.sleep(2500);
        assertEquals(seconds, game.statusBar.seconds); // still paused: the clock held
        keys(K0);
        see("the pause menu", () -> phone.current() == menu && menu.state == 5);
        // RESUME is the first pause item, so 5 alone sets the clock going.
        keys(K5);
        see("RESUME going on", () -> phone.current() == game && game.statusBar.seconds != seconds);
    }
}
