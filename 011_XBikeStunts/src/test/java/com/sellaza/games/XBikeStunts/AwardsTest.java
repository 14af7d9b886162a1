package com.sellaza.games.XBikeStunts;

import static org.junit.Assert.*;

import org.junit.Test;

/** Starts on a seeded record store, so it has a phone (JVM) of its own. */
public class AwardsTest {
    /** Unlocked (saved control byte 1): a chosen city rides on until a crash, then score and rating. */
    @Test
    public void stuntAwardsRideEndsAtTheFirstCrashWithScoreAndRating() throws Exception {
        Ride r = new Ride();
        r.seed(new byte[] {1, 1}, "CSTAMEMDFJARJADAMIAAAGOAMP3DUP", new int[] {1000, 900, 800, 700, 600, 500, 400, 300, 200, 100});
        r.waitScreen(14);
        assertEquals(-1, r.field("selection"));
        assertEquals("XYZ", new String(r.game().initials));
        r.phone.keys(100, Ride.FIVE);
        r.waitScreen(11);
        r.phone.keys(100, Ride.RIGHT, Ride.RIGHT, Ride.FIVE);
        r.waitScreen(4);
        r.phone.keys(100, Ride.FIVE);
        r.waitRide(StuntCanvas.STATE_LEVEL);
        assertTrue(r.menu().endlessMode);
        assertEquals(2, r.stunt().levelIndex);
        assertEquals(3, r.stunt().soundId);
        r.phone.keys(100, Ride.FIVE);
        r.waitRide(StuntCanvas.STATE_RIDE);
        r.phone.press(Ride.UP);
        r.phone.waitFor("pedalling", () -> StuntCanvas.trickState == 1, 5000);
        // The next jump comes straight at the pedalling rider.
        r.between(() -> {
            StuntCanvas s = r.stunt();
            s.showTrickHint = false;
            s.levelScore = 650;
            s.obstacles[2][s.jumpIndex][1] = 48;
            s.obstacles[2][s.jumpIndex][4] = 47 << 16;
        });
        r.phone.waitFor("the crash", () -> StuntCanvas.trickState == 2, 5000);
        r.phone.release(Ride.UP);
        r.waitScreen(12);
        assertEquals("XYZ", r.game().playerNames[4]);
        r.phone.keys(100, Ride.FIVE);
        r.waitScreen(13);
        r.phone.keys(100, Ride.FIVE);
        r.waitScreen(14);
    }
}
