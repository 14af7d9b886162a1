/*
 * Covers how a ride ends without a passed level, the pause menu during a ride, and a system screen
 * taking over the display mid-ride. Ride.finish puts the rider at the level's last jump with
 * chosen scores, and Ride.waitScreen then follows the menu screens. The call test measures the
 * ride clock (now minus hintStartTime) before and after the interruption.
 */
package com.sellaza.games.XBikeStunts;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class RideTest {
    /** Below the city's target: a score that makes the table shows its place, then NEW GAME / MAIN MENU. */
    @Test
    public void failedLevelShowsPlaceThenNewGameOrMainMenu() throws Exception {
        Ride r = new Ride();
        r.startRide();
        // 599 is below the target; with the 4401 carried over, the total is 5000, enough to enter
        // the table.
        r.finish(0, 599, 4401);
        r.waitScreen(6);
        // 5000 ties AMI's 5000: the older entry stays above, the last (DUP 1000) drops out.
        assertEquals("AMI", r.game().playerNames[5]);
        assertEquals("AAA", r.game().playerNames[6]);
        assertEquals(5000, r.game().playerScores[6]);
        assertEquals("MP3", r.game().playerNames[9]);
        r.phone.keys(100, Ride.FIVE);
        r.waitScreen(7);
        // Kept so the check below can show that NEW GAME builds a fresh StuntCanvas with a zero
        // total.
        final StuntCanvas old = r.stunt();
        r.phone.keys(100, Ride.FIVE);
        r.waitRide(StuntCanvas.STATE_LEVEL);
        assertNotSame(old, r.stunt());
        assertEquals(0, r.stunt().totalScore);
        r.phone.keys(100, Ride.FIVE);
        r.waitRide(StuntCanvas.STATE_RIDE);
        // A zero total makes no table entry, so the ride goes straight to the NEW GAME / MAIN MENU
        // screen (7).
        r.finish(0, 0, 0);
        r.waitScreen(7);
        r.phone.keys(100, Ride.RIGHT, Ride.FIVE);
        r.waitScreen(0);
        // Going to the main menu drops the ride canvas.
        assertNull(r.stunt());
    }

    @Test
    public void pauseOffersResumeOptionsHelpAndEndGame() throws Exception {
        Ride r = new Ride();
        r.startRide();
        r.phone.keys(100, Ride.SOFT2);
        r.waitScreen(5);
        r.phone.keys(100, Ride.FIVE);
        r.waitRide(StuntCanvas.STATE_RIDE);
        r.phone.keys(100, Ride.ZERO);
        r.waitScreen(5);
        r.phone.keys(100, Ride.RIGHT, Ride.FIVE);
        r.waitScreen(1);
        r.phone.keys(100, Ride.SOFT2);
        r.waitScreen(5);
        r.phone.keys(100, Ride.RIGHT, Ride.FIVE);
        r.waitScreen(3);
        r.phone.keys(100, Ride.SOFT2);
        r.waitScreen(5);
        // Returning from HELP leaves the cursor on it (entry 2), so one RIGHT reaches END GAME.
        assertEquals(2, r.field("selection"));
        r.phone.keys(100, Ride.RIGHT, Ride.FIVE);
        r.waitScreen(0);
        assertNull(r.stunt());
    }

    @Test
    public void callPausesTheRideAndResumeGoesOnWithTheClockHeld() throws Exception {
        Ride r = new Ride();
        r.startRide();
        StuntCanvas s = r.stunt();
        // The ride's elapsed time before the interruption; the later value is compared against it.
        long before = s.now - s.hintStartTime;
        Display.getDisplay(r.phone.midlet()).setCurrent(new Form("call"));
        r.waitScreen(5); // the pause menu, which the ride puts up itself
        Thread.sleep(3000);
        Display.getDisplay(r.phone.midlet()).setCurrent(r.menu());
        r.waitScreen(5);
        assertEquals(0, r.field("selection")); // RESUME
        r.phone.keys(100, Ride.FIVE);
        r.waitRide(StuntCanvas.STATE_RIDE);
        Thread.sleep(500);
        long away = s.now - s.hintStartTime - before;
        assertTrue(away > 0 && away < 3000); // the ride's clock goes on, without the 3 s of the call
    }
}
