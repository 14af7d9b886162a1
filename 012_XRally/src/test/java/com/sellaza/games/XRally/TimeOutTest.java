/*
 * Starts a single race on track 1 and presses nothing, so the car stands still until the engine
 * times out within a second after the first split. Menu 8 must then show a lost race, with no best
 * time, no unlock and no continue, and SELECT must restart the countdown.
 */
package com.sellaza.games.XRally;

import static org.junit.Assert.*;
import org.junit.Test;

public class TimeOutTest extends XRallyTest {
    @Test
    public void standingStillTimesOut() {
        boot();
        keys(9, SELECT, SELECT);
        keys(6, SELECT);
        phone.keys(150, SELECT);
        until("the race", () -> game.screenState == XRallyCanvas.SCR_RACE && game.engine.state == RaceEngine.SHOWING_TIME);
        until("the time-out", () -> game.engine.timedOut);
        // the first segment's time is the first split, 4000 ms
        assertTrue(game.engine.timeOutAt >= 4000 && game.engine.timeOutAt < 5000);
        keys(8);
        assertTrue(game.raceOver);
        assertEquals(0, XRallyCanvas.bestTimes[0]);
        assertEquals(0, game.maxUnlocked);
        assertFalse(game.canContinue);
        phone.keys(150, SELECT);   // RETRY
        until("the race again", () -> game.screenState == XRallyCanvas.SCR_RACE && game.engine.state == RaceEngine.COUNTDOWN);
    }
}
