package com.sellaza.games.XRally;

import static org.junit.Assert.*;
import org.junit.Test;

public class SingleRaceTest extends XRallyTest {
    @Test
    public void raceUnlocksTheNextTrackAndRanksMedals() {
        boot();
        keys(5, SELECT);
        keys(9, SELECT);           // SINGLE RACE: track detail
        keys(9, RIGHT);
        assertEquals(0, game.currentTrack); // only track 1 is open
        keys(6, SELECT);           // car select
        phone.keys(150, SELECT);
        drive(0);
        assertEquals(1, game.engine.checkpointCount);
        keys(8);
        int first = (int) game.engine.finishTime;
        assertFalse(game.raceOver);
        assertEquals(first, XRallyCanvas.bestTimes[0]);
        assertEquals(first, XRallyCanvas.trackTimes[0][1]); // the faster run's splits replace the table's
        assertEquals(1, game.maxUnlocked);
        assertEquals(0, game.rankPlace);                    // under the track's limit: first medal
        assertEquals(first, XRallyCanvas.rankTable[1]);     // which becomes the new limit
        assertTrue(game.canContinue);
        assertEquals(1, game.currentTrack);
        // the faster run's splits are now each segment's time: RESET TIMES gives back the file's
        keys(5, DOWN, SELECT);
        keys(-1, BACK);
        keys(1, DOWN, SELECT);
        keys(13, DOWN, SELECT);
        keys(1, UP, SELECT);
        assertEquals(8000, XRallyCanvas.trackTimes[0][1]);
        // back to track 1, raced slower: second medal, no unlock, best time kept
        keys(-1, DOWN, DOWN, SELECT);
        keys(5, UP, SELECT);
        keys(9, SELECT);
        keys(9, LEFT);
        assertEquals(0, game.currentTrack);
        keys(6, SELECT);
        phone.keys(150, SELECT);
        drive(1500);
        keys(8);
        assertEquals(1, game.rankPlace);
        assertEquals(1, game.maxUnlocked);
        assertEquals(first, XRallyCanvas.bestTimes[0]);
        keys(5, DOWN, SELECT);     // MENU
    }
}
