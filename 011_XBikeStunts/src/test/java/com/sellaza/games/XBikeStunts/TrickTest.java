package com.sellaza.games.XBikeStunts;

import static org.junit.Assert.*;

import org.junit.Test;

public class TrickTest {
    /** 8,2,6,6 is NO FOOT CAN-CAN (over the TOBOGGAN its first keys make); 8,4,6 is NO FOOT. */
    @Test
    public void keyCombosInTheAirPickTricks() throws Exception {
        Ride r = new Ride();
        r.startRide();
        r.pedal();
        r.combo(Ride.DOWN, Ride.UP, Ride.RIGHT, Ride.RIGHT);
        r.phone.waitFor("NO FOOT CAN-CAN", () -> StuntCanvas.trickType == 4, 3000);
        r.phone.waitFor("back on the ground", () -> StuntCanvas.trickState == 0, 8000);
        r.pedal();
        r.combo(Ride.DOWN, Ride.LEFT, Ride.RIGHT);
        r.phone.waitFor("NO FOOT", () -> StuntCanvas.trickType == 9, 3000);
    }

    /** The asked trick over a jump pays 100 on landing; any trick over a BUNNYHOP jump pays nothing. */
    @Test
    public void theAskedTrickOverAJumpScores() throws Exception {
        Ride r = new Ride();
        r.startRide();
        over(r, 6);
        r.pedal();
        r.combo(Ride.DOWN, Ride.RIGHT, Ride.RIGHT);
        r.phone.waitFor("100 points", () -> r.stunt().levelScore == 100, 8000);
        r.phone.waitFor("back on the ground", () -> StuntCanvas.trickState == 0, 8000);
        over(r, 3);
        r.pedal();
        r.combo(Ride.DOWN, Ride.UP);
        r.phone.waitFor("TOBOGGAN", () -> StuntCanvas.trickType == 10, 3000);
        r.phone.waitFor("back on the ground", () -> StuntCanvas.trickState == 0, 8000);
        assertEquals(100, r.stunt().levelScore);
    }

    /** Puts a jump asking for trick under the rider. */
    private static void over(final Ride r, final int trick) {
        r.between(() -> {
            StuntCanvas s = r.stunt();
            s.obstacles[0][0][2] = trick;
            s.expectedTrick = trick;
            s.overJump = true;
        });
    }
}
