package com.sellaza.games.PyramidQuest;

import static org.junit.Assert.*;

import org.junit.Test;

import com.sellaza.test.Phone;

public class MenuTest {
    @Test
    public void quitSavesOptionsAndEnds() {
        final Phone phone = Phone.start("com.sellaza.games.PyramidQuest.PyramidQuestMain", 96, 65);
        final GameCanvas menu = (GameCanvas) phone.current();
        phone.keys(100, 53);
        phone.waitFor("the main menu", new Phone.Condition() {
            public boolean holds() { return menu.state == 2; }
        }, 2000);
        phone.keys(100, 56, 56, 56, 53);
        phone.waitFor("the end", new Phone.Condition() {
            public boolean holds() { return phone.ended(); }
        }, 2000);
        assertNotNull(phone.record("pyramidquest", 1));
    }
}
