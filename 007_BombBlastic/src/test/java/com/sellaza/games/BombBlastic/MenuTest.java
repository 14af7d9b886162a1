package com.sellaza.games.BombBlastic;

import static org.junit.Assert.*;

import org.junit.Test;

import com.sellaza.test.Phone;

/** Intro and main menu: one phone a test class, since a second start in the same JVM keeps the intro's static flags. */
public class MenuTest {
    @Test
    public void introScreensThenMainMenuAndHighScoreTable() {
        final Phone phone = Phone.start("com.sellaza.games.BombBlastic.BombBlasticMain", 96, 65);
        final MenuCanvas menu = (MenuCanvas) phone.current();
        assertEquals(1, menu.state);
        phone.waitFor("the flashing screen", () -> menu.state == 10, 5000);
        phone.waitFor("the third screen", () -> menu.state == 100, 5000);
        phone.waitFor("the main menu", () -> menu.state == 2, 10000);
        assertNotNull(menu.controller.statusBar); // game images loaded on the third screen
        phone.keys(150, 50);
        phone.waitFor("up wraps to QUIT", () -> menu.mainCursor == 4, 5000);
        phone.keys(150, 56, 56, 56, 53);
        phone.waitFor("the high-score table", () -> phone.current() instanceof HighScoreCanvas, 5000);
        HighScoreCanvas table = (HighScoreCanvas) phone.current();
        assertEquals(1, table.mode);
        assertEquals("AMA", table.playerNames[0]);
        assertEquals("10", table.scoreTexts[0]);
        phone.keys(150, -7);
        phone.waitFor("the main menu", () -> phone.current() == menu && menu.state == 2 && menu.mainCursor == 2, 5000);
    }
}
