/*
 * Drives FoulPlay's menus with keys and checks them by the highlight's y on screen, by red glyph
 * counts and by private fields. It covers the language list and main menu, and the blue team built
 * by swapping a PNG's palette chunk. It also covers the settings toggles and the music player, the
 * ten-row high-score table, help scrolling, the quit question, and name and settings read back
 * after a restart.
 */
package com.sellaza.games.FoulPlay;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest extends PhoneCase {
    @Test
    public void bootShowsLanguagesThenMainMenu() throws Exception {
        // two string groups: rows at y 95 and 105
        waitBar(95);
        phone.keys(150, DOWN);
        waitBar(105);
        // FIRE on the second language gives the main menu, screen 0, with level 1 saved and that
        // language's strings loaded.
        phone.keys(150, FIRE);
        waitScreen(0);
        assertEquals(1, game.savedLevel);
        assertEquals("GRAJ", game.font.currentStrings[0]);
        // five items from y 78: PLAY highlighted, DOWN moves, UP from the top wraps to QUIT
        waitBar(78);
        phone.keys(150, DOWN);
        waitBar(88);
        phone.keys(150, UP, UP);
        // Rows are 10 pixels apart: UP from 88 gives 78, the top, and the next UP wraps to 118,
        // the fifth row.
        waitBar(118);
    }

    @Test
    public void bootLoadsTheBlueTeamThroughItsPalette() throws Exception {
        // Every image from the first to the last blue-team constant must be loaded.
        for (int i = ResourceCanvas.i_p02_faul_d; i <= ResourceCanvas.i_p02_walk_l; i++) {
            assertNotNull(ResourceCanvas.images[i]);
        }
        assertNull("palettes released", ResourceCanvas.paletteData);
        // the walk frame's PLTE chunk is swapped for the whole 780-byte chunk of /blue_team.pallete
        byte[] blue = new byte[780];
        new DataInputStream(getClass().getResourceAsStream("/blue_team.pallete")).readFully(blue);
        byte[] png = ResourceCanvas.readImageWithPalette(
                new DataInputStream(getClass().getResourceAsStream("/p01-walk-d.png")), blue);
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets. A PNG chunk
        // begins with its 4-byte length, just before the type, so the 780 bytes compared start 4
        // before "PLTE".
        int at = new String(png, "ISO-8859-1").indexOf("PLTE") - 4;
        assertArrayEquals(blue, Arrays.copyOfRange(png, at, at + 780));
        // No other PLTE follows the new chunk's length and type, so the old palette was replaced
        // rather than kept beside it.
        assertEquals(-1, new String(png, "ISO-8859-1").indexOf("PLTE", at + 8));
    }

    @Test
    public void settingsToggleMusicSoundHintsAndLanguage() throws Exception {
        phone.keys(150, FIRE);
        waitScreen(0);
        // The music Player is taken from the sound manager's private players array, so its state
        // can be checked directly.
        final Player music = ((Player[]) get(game.soundManager, "players"))[0];
        phone.waitFor("the music", () -> music.getState() == Player.STARTED, 5000);
        phone.keys(150, DOWN, FIRE);
        waitScreen(1);
        // The settings rows below LANGUAGE are music, sound and hints; each DOWN, FIRE turns the
        // next one off.
        phone.keys(150, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE);
        phone.waitFor("music, sound and hints off", () -> !game.musicEnabled && !game.sfxEnabled && !game.hintsEnabled, 3000);
        assertTrue(music.getState() != Player.STARTED);
        // Two UPs return to music, and turning it on must start the same player again.
        phone.keys(150, UP, UP, FIRE);
        phone.waitFor("music on", () -> game.musicEnabled && music.getState() == Player.STARTED, 5000);
        // LANGUAGE opens the list and comes back to the settings
        phone.keys(150, UP, FIRE);
        waitScreen(8);
        phone.keys(150, DOWN, FIRE);
        waitScreen(1);
        // After picking from the list once more, the strings still begin with GRAJ.
        assertEquals("GRAJ", game.font.currentStrings[0]);
        phone.keys(150, SOFT2);
        waitScreen(0);
    }

    @Test
    public void highScoresListTenAndHelpScrolls() throws Exception {
        phone.keys(150, FIRE);
        waitScreen(0);
        // Red 5x8 glyphs make the table's text countable by pixel.
        solidFont();
        phone.keys(150, DOWN, DOWN, FIRE);
        waitScreen(3);
        // ten rows of 8 pixels from y 63
        phone.waitFor("ten rows", () -> {
            // Counts the lines from y 57 to 149 that hold any red pixel. Exactly 80, with the
            // first at 63 and the last at 142 = 63 + 79, means nothing else is drawn in red there.
            int rows = 0;
            for (int y = 57; y < 150; y++) rows += glyphs(y, y + 1) > 0 ? 1 : 0;
            return rows == 80 && glyphs(63, 64) > 0 && glyphs(142, 143) > 0;
        }, 3000);
        phone.keys(150, SOFT2, DOWN, FIRE);
        waitScreen(4);
        // The help screen's first settled picture, kept to compare scrolling against.
        final int[] top = steady();
        phone.hold(DOWN, 300);
        phone.waitFor("scrolled", () -> !Arrays.equals(steady(), top), 3000);
        // held down, it stops once the last line is in view
        phone.hold(DOWN, 3000);
        // After 3 s held down, the offset must have stopped between 2 and 19 rather than run on.
        int end = ((Integer) get(game, "scrollOffset")).intValue();
        assertTrue(end > 1 && end < 20);
        phone.hold(UP, 3000);
        phone.waitFor("at the top", () -> Arrays.equals(steady(), top), 3000);
        phone.keys(150, SOFT2);
        waitScreen(0);
    }

    @Test
    public void quitAsksThenSavesAndEnds() throws Exception {
        phone.keys(150, FIRE);
        waitScreen(0);
        phone.keys(150, SOFT2);
        waitScreen(9);
        // The quit question opens on NO, and FIRE there returns to the main menu.
        waitBar(113); // NO
        phone.keys(150, FIRE);
        waitScreen(0);
        // UP from PLAY wraps to QUIT. UP then moves to YES at y 103, and FIRE ends the game after
        // record 1 of the foulplay store is written.
        phone.keys(150, UP, FIRE);
        waitScreen(9);
        phone.keys(150, UP);
        waitBar(103); // YES
        phone.keys(150, FIRE);
        phone.waitFor("the end", () -> phone.ended(), 5000);
        assertNotNull(phone.record("foulplay", 1));
    }

    @Test
    public void nameAndSettingsAreReadBackOnTheNextStart() throws Exception {
        // Picks the second language this time, which the list must highlight at y 105 after the
        // restart.
        phone.keys(150, DOWN, FIRE);
        waitScreen(0);
        phone.keys(150, FIRE);
        waitScreen(5);
        phone.keys(150, UP, RIGHT, DOWN, LEFT, LEFT, DOWN);
        phone.waitFor("the name", () -> "ZBB".equals(game.playerName), 3000);
        phone.keys(150, SOFT2, DOWN, FIRE);
        waitScreen(1);
        // DOWN, FIRE turns music off; DOWN twice skips sound, and FIRE turns hints off.
        phone.keys(150, DOWN, FIRE, DOWN, DOWN, FIRE);
        // Back on the main menu the cursor is still on SETTINGS, so two UPs wrap to QUIT.
        phone.keys(150, SOFT2, UP, UP, FIRE);
        waitScreen(9);
        phone.keys(150, UP, FIRE);
        phone.waitFor("the end", () -> phone.ended(), 5000);
        phone.restart();
        // booted takes the new canvas and waits for the language list, so the fields below were
        // read back after the restart.
        booted();
        assertEquals("ZBB", game.playerName);
        assertFalse(game.musicEnabled);
        assertTrue(game.sfxEnabled);
        assertFalse(game.hintsEnabled);
        assertEquals(1, game.savedLevel);
        waitBar(105);
    }
}
