/*
 * Plays the track race from the initials screen through two levels and the final city. Scores are
 * set directly through Ride.finish, not earned. Passing the last city writes the unlock and the
 * new high-score entry to the BMXRacer store and leads on to the awards screen.
 */
package com.sellaza.games.XBikeStunts;

import static org.junit.Assert.*;

import org.junit.Test;

/** Saves the unlock, so it has a phone (JVM) of its own. */
public class TrackRaceTest {
    /** Initials, level intro, pedalling, a passed level, the next city, then the last one passed. */
    @Test
    public void trackRaceGoesCityToCityAndMasteringAllUnlocksAwards() throws Exception {
        Ride r = new Ride();
        r.waitScreen(0);
        r.phone.keys(100, Ride.FIVE);
        r.waitScreen(4);
        // 8, 6 and 2 edit the default initials into BZA.
        r.phone.keys(100, 56, 54, 50);
        r.phone.waitFor("BZA", () -> new String(r.game().initials).equals("BZA"), 3000);
        r.phone.keys(100, Ride.FIVE);
        r.waitRide(StuntCanvas.STATE_LEVEL);
        assertEquals(0, r.stunt().levelIndex);
        r.phone.keys(100, Ride.FIVE);
        r.waitRide(StuntCanvas.STATE_RIDE);
        r.phone.press(Ride.UP);
        r.phone.waitFor("pedalling", () -> StuntCanvas.trickState == 1 && r.stunt().animTimer > 2, 5000);
        r.phone.release(Ride.UP);
        // 600 meets the first city's target, so the level is passed (screen 10) and the 600 is
        // carried into the total.
        r.finish(0, 600, 0);
        r.waitScreen(10);
        assertEquals(600, r.stunt().totalScore);
        r.phone.keys(100, Ride.FIVE);
        r.waitRide(StuntCanvas.STATE_LEVEL);
        assertEquals(1, r.stunt().levelIndex);
        assertEquals(600, r.stunt().totalScore);
        r.phone.keys(100, Ride.FIVE);
        r.waitRide(StuntCanvas.STATE_RIDE);
        // Level index 5 is the last city, so passing it leads on to the ending screens (8, 9, 81).
        r.finish(5, 2000, 600);
        r.waitScreen(8);
        assertTrue(r.game().soundEnabled);
        r.phone.keys(100, Ride.FIVE);
        r.waitScreen(9);
        r.phone.keys(100, Ride.FIVE);
        r.waitScreen(81);
        // The control record now holds the unlock value 1.
        assertArrayEquals(new byte[] {1, 1}, r.phone.record("BMXRacer", 1));
        // 600 + 2000 is ninth of the table.
        assertEquals("BZA", new String(r.phone.record("BMXRacer", 2), 24, 3));
        // The ninth score takes bytes 32 to 35, and its two low bytes give 2600.
        assertEquals(2600, r.phone.record("BMXRacer", 3)[35] & 0xff | (r.phone.record("BMXRacer", 3)[34] & 0xff) << 8);
        assertEquals("BZA", new String(r.phone.record("BMXRacer", 4)));
        r.phone.keys(100, Ride.FIVE);
        r.waitScreen(14);
        // On the awards screen nothing is selected at first (-1).
        assertEquals(-1, r.field("selection"));
    }
}
