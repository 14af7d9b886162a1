/*
 * Starts a race and presses nothing more. It checks that the time-out comes between 4 and 5
 * seconds in, and that the finished race records no best time, unlocks no track and does not
 * advance. It then checks that FIRE starts the race over.
 */
package com.sellaza.games.Bang_the_Corner;

import static org.junit.Assert.*;
import org.junit.Test;

public class TimeOutTest extends RallyTest {
    @Test
    public void standingStillTimesOut() {
        boot();
        keys(9, FIRE, FIRE);
        keys(6, FIRE);
        phone.keys(150, FIRE);
        until("the race", () -> game.state == 1 && game.gameModel.state == 2);
        until("the time-out", () -> game.gameModel.timedOut);
        // the first segment's time is the first split: 2000 ms in the file, 2000 ms more
        assertTrue(game.gameModel.timeOutTime >= 4000 && game.gameModel.timeOutTime < 5000);
        keys(8);
        assertTrue(game.raceFinished);
        assertEquals(0, RallyCanvas.bestTimes[0]);
        assertEquals(0, game.unlockedTracks);
        assertFalse(game.trackAdvanced);
        phone.keys(150, FIRE);     // RETRY
        until("the race again", () -> game.state == 1 && game.gameModel.state == 1);
    }
}
