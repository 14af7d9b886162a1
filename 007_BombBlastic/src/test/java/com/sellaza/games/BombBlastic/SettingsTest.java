/*
 * Turns VIBRA and LIGHT off, passes through help, and plants a saved mission 3 and a best score on
 * the menu. It then quits and checks what lands in the bombblastic record store. After a restart
 * it checks that a fresh MenuCanvas reads all of it back, and that START then offers CONTINUE.
 */
package com.sellaza.games.BombBlastic;

import static org.junit.Assert.*;

import org.junit.Test;

import com.sellaza.test.Phone;

public class SettingsTest {
    @Test
    public void optionsHelpThenQuitSavesAllAndTheNextStartReadsItBack() {
        final Phone phone = Phone.start("com.sellaza.games.BombBlastic.BombBlasticMain", 96, 65);
        final MenuCanvas menu = (MenuCanvas) phone.current();
        phone.waitFor("the main menu", () -> menu.state == 2, 15000);
        phone.keys(150, 56, 53, 53, 56, 54);
        phone.waitFor("VIBRA and LIGHT off", () -> menu.state == 3 && !menu.optionValues[0] && !menu.optionValues[1], 5000);
        phone.keys(150, 56, 53, 56, 56, 53);
        phone.waitFor("help", () -> menu.state == 4, 5000);
        phone.keys(150, 56, 56, -7);
        phone.waitFor("the main menu", () -> menu.state == 2, 5000);
        // what a game played and left: a saved mission 3 and a best score
        menu.savedGameData = new int[] {1, 3, 12, 2};
        menu.highscoreNames[0] = "ZED";
        menu.highscoreScores[0] = 99;
        phone.keys(150, 56, 53);
        phone.waitFor("the end", phone::ended, 5000);
        // Record 1 holds one byte per option, 0 for off. Records 4, 6 and 16 hold the saved score,
        // the first high-score name and the first high score, all as text.
        assertArrayEquals(new byte[] {0, 0}, phone.record("bombblastic", 1));
        assertEquals("12", new String(phone.record("bombblastic", 4)));
        assertEquals("ZED", new String(phone.record("bombblastic", 6)));
        assertEquals("99", new String(phone.record("bombblastic", 16)));

        phone.restart();
        final MenuCanvas next = (MenuCanvas) phone.current();
        // A new MenuCanvas, so everything checked below was read from the store.
        assertNotSame(menu, next);
        assertArrayEquals(new boolean[] {false, false}, next.optionValues);
        assertArrayEquals(new int[] {1, 3, 12, 2}, next.savedGameData);
        assertEquals("ZED", next.highscoreNames[0]);
        assertEquals(99, next.highscoreScores[0]);
        phone.waitFor("the main menu", () -> next.state == 2, 15000);
        phone.keys(150, 53);
        phone.waitFor("START offers CONTINUE", () -> next.state == 7, 5000);
    }
}
