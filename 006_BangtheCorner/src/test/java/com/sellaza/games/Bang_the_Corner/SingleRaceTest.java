package com.sellaza.games.Bang_the_Corner;

import static org.junit.Assert.*;
import org.junit.Test;

public class SingleRaceTest extends RallyTest {
    @Test
    public void raceUnlocksTheNextTrackAndRanksMedals() {
        boot();
        keys(5, FIRE);
        keys(9, FIRE);             // SINGLE RACE: track detail
        keys(9, RIGHT);
        assertEquals(0, game.currentTrack); // only track 1 is open
        keys(6, FIRE);             // car select
        phone.keys(150, FIRE);
        drive(0);
        assertEquals(1, game.gameModel.checkpointIndex);
        keys(8);
        int first = (int) game.gameModel.finishTime;
        assertFalse(game.raceFinished);
        assertEquals(first, RallyCanvas.bestTimes[0]);
        assertEquals(first, RallyCanvas.trackTimes[0][1]); // the faster run's splits replace the table's
        assertEquals(1, game.unlockedTracks);
        assertEquals(0, game.rankPosition);                // under the track's limit: first medal
        assertEquals(first, RallyCanvas.trackRecords[1]);  // which becomes the new limit
        assertTrue(game.trackAdvanced);
        assertEquals(1, game.currentTrack);
        // the faster run's splits are now each segment's time: RESET TIMES gives back the file's
        keys(5, DOWN, FIRE);
        keys(-1, BACK);
        keys(1, DOWN, FIRE);
        keys(13, FIRE);
        keys(1, UP, FIRE);
        assertEquals(8000, RallyCanvas.trackTimes[0][1]);
        // back to track 1, raced slower: second medal, no unlock, best time kept
        keys(-1, UP, FIRE);
        keys(5, UP, FIRE);
        keys(9, FIRE);
        keys(9, LEFT);
        assertEquals(0, game.currentTrack);
        keys(6, FIRE);
        phone.keys(150, FIRE);
        drive(1500);
        keys(8);
        assertEquals(1, game.rankPosition);
        assertEquals(1, game.unlockedTracks);
        assertEquals(first, RallyCanvas.bestTimes[0]);
        assertEquals(1, game.currentTrack);
        keys(5, DOWN, FIRE);       // MENU
    }
}
