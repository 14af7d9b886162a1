package com.sellaza.games.Bang_the_Corner;

import static org.junit.Assert.*;
import org.junit.Test;

public class StoreTest extends RallyTest {
    @Test
    public void savedGameIsReadBackOnTheNextStart() {
        boot();
        keys(1, DOWN, FIRE, DOWN, FIRE);   // SOUND off
        keys(-1, BACK);
        keys(9, UP, FIRE, FIRE);
        keys(6, FIRE);
        phone.keys(150, FIRE);
        drive(0);
        keys(8);
        int best = RallyCanvas.bestTimes[0];
        keys(5, DOWN, FIRE);
        keys(-1, BACK);
        keys(14, BACK);
        phone.keys(150, UP);
        phone.press(FIRE);          // YES: the game ends at once, nothing takes the release
        until("the end", () -> phone.ended());
        RallyCanvas.bestTimes[0] = 0;      // the class stays loaded between the two starts
        RallyCanvas.trackRecords = null;
        phone.restart();
        game = (RallyCanvas) phone.current();
        until("the main menu", () -> game.state == 0 && game.screen == -1);
        assertEquals(1, game.unlockedTracks);
        assertFalse(game.soundEnabled);
        assertEquals(best, RallyCanvas.bestTimes[0]);
        assertEquals(1, RallyCanvas.trackRecords[0]);  // first medal of track 1
    }
}
