package com.sellaza.games.XRally;

import static org.junit.Assert.*;
import org.junit.Test;

public class StoreTest extends XRallyTest {
    @Test
    public void savedGameIsReadBackOnTheNextStart() {
        boot();
        keys(9, SELECT, SELECT);
        keys(6, SELECT);
        phone.keys(150, SELECT);
        drive(0);
        keys(8);
        int best = XRallyCanvas.bestTimes[0];
        keys(5, DOWN, SELECT);
        keys(-1, BACK);
        keys(14, BACK);
        phone.keys(150, UP);
        phone.press(SELECT);          // YES: the game ends at once, nothing takes the release
        until("the end", () -> phone.ended());
        XRallyCanvas.bestTimes[0] = 0;      // the class stays loaded between the two starts
        XRallyCanvas.rankTable = null;
        phone.restart();
        game = (XRallyCanvas) phone.current();
        keys(-2);
        assertEquals(1, game.maxUnlocked);
        assertEquals(best, XRallyCanvas.bestTimes[0]);
        assertEquals(1, XRallyCanvas.rankTable[0]);  // first medal of track 1
    }
}
