/*
 * Walks the main menu of one shared game: selection wrap-around, the music toggle and its player
 * state, both best-time tables, and the info screen's scrolling. The tests move only by relative
 * key presses on a single static Game, so each one must leave mainMenuSel at 0 for whichever test
 * runs next.
 */
package com.sellaza.games.HeadSkiCup2005;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sellaza.games.common.BaseCanvas;
import com.sellaza.games.common.SoundPlayer;

/** One phone for the menu jobs; each test starts and ends on the main menu. */
public class MenuTest {
    static Game g;

    @BeforeClass
    public static void start() {
        g = new Game();
        g.keys(Game.FIRE);
        g.state(2, 3000);
    }

    @Test
    public void mainMenuWrapsAndStartOpensTheModes() {
        // the menu's background covers the screen, so nothing of the launcher stays on show
        g.lastRowBlack("the menu's background");
        g.keys(Game.UP);
        // UP from the first row wraps to the last, index 4; DOWN wraps back to 0.
        assertEquals(4, g.num("mainMenuSel"));
        g.keys(Game.DOWN);
        assertEquals(0, g.num("mainMenuSel"));
        // The mode menu's fourth row, reached after three DOWNs, leads back to the main menu.
        g.mode(3, 2);
    }

    @Test
    public void musicOnOff() throws Exception {
        g.keys(Game.DOWN, Game.FIRE);
        g.state(5, 3000);
        g.keys(Game.FIRE);
        assertFalse(BaseCanvas.musicEnabled);
        assertEquals("MUSIC NO", GameTexts.backItems[0]);
        // With music off, the player is held at PREFETCHED rather than closed; FIRE moves it to
        // STARTED.
        assertEquals(Player.PREFETCHED, music().getState());
        g.keys(Game.FIRE);
        assertTrue(BaseCanvas.musicEnabled);
        assertEquals(Player.STARTED, music().getState());
        g.keys(Game.DOWN, Game.FIRE);
        g.state(2, 3000);
        // Returning from the options leaves the selection on row 1; UP restores 0.
        g.keys(Game.UP);
    }

    static Player music() throws Exception {
        Field f = SoundPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        // Reads SoundPlayer's private player from the canvas's soundPlayer field.
        return (Player) f.get(g.get("soundPlayer"));
    }

    @Test
    public void bestTimesOfTheCupAndTheSlopes() {
        g.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        g.state(3, 3000);
        g.keys(Game.FIRE);
        g.state(21, 3000);
        String[] cup = (String[]) g.get("worldCupLines");
        assertEquals("1.LACK LUISE", cup[6]);
        assertEquals("57.282", cup[8]);
        g.keys(Game.DOWN, Game.DOWN);
        // Two DOWN presses move the cup table's scroll to offset 10.
        assertEquals(10, g.num("worldCupScroll"));
        g.keys(Game.FIRE, Game.DOWN, Game.FIRE);
        g.state(22, 3000);
        String[] snow = (String[]) g.get("deepSnowLines");
        assertEquals("10.SKIBANG", snow[42]);
        assertEquals("42.447", snow[43]);
        g.keys(Game.FIRE, Game.DOWN, Game.FIRE);
        g.state(2, 3000);
        g.keys(Game.UP, Game.UP);
    }

    @Test
    public void infoScrollsToItsEnd() {
        g.keys(Game.UP, Game.UP, Game.FIRE);
        g.state(4, 3000);
        g.phone.press(Game.DOWN);
        g.phone.waitFor("the last lines", new com.sellaza.test.Phone.Condition() {
            // Holding DOWN scrolls until the offset reaches aboutText.length - 6, where the scroll
            // stops at the text's end.
            public boolean holds() { return g.num("scrollOffset") == GameTexts.aboutText.length - 6; }
        }, 20000);
        g.phone.release(Game.DOWN);
        g.keys(Game.FIRE);
        g.state(2, 3000);
        g.keys(Game.DOWN, Game.DOWN);
        // Info sits on row 3, so two DOWNs go to 4 and then wrap to 0.
        assertEquals(0, g.num("mainMenuSel"));
    }
}
