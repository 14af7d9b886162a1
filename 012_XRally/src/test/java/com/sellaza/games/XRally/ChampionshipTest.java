/*
 * Plays a championship cup across tracks, checking the running total time and the order of the
 * racers by their totals. It quits mid-cup, then edits the saved cup record in the store to jump
 * to the last track. The test then finishes the cup and checks the congratulations and that the
 * saved cup is cleared.
 */
package com.sellaza.games.XRally;

import static org.junit.Assert.*;
import java.io.*;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ChampionshipTest extends XRallyTest {
    @Test
    public void cupTotalsContinueAndCongratulations() throws Exception {
        boot();
        keys(5, SELECT, RIGHT);
        keys(6, SELECT);
        phone.keys(150, SELECT);   // a new cup, track 1
        drive(0);
        keys(10);                  // race times
        long first = game.engine.finishTime;
        keys(11, SELECT);          // totals
        assertEquals(first, game.totalTime);
        // totalOrder lists the racers by total time, smallest first.
        for (int i = 1; i < game.totalOrder.length; i++) {
            assertTrue(game.playerTotals[game.totalOrder[i - 1]] <= game.playerTotals[game.totalOrder[i]]);
        }
        phone.keys(150, SELECT);   // next race
        until("track 2", () -> game.screenState == XRallyCanvas.SCR_RACE && game.engine.levelIndex == 1);
        keys(7, BACK);
        keys(15, UP, SELECT);      // QUIT RACE
        phone.keys(150, UP, SELECT); // YES: the cup is kept
        until("the start menu", () -> game.screenState == XRallyCanvas.SCR_CANVAS && game.menuState == 5);
        assertTrue(game.hasSavedRace);
        keys(16, SELECT);          // CONTINUE / NEW CUP / BACK
        // the saved cup (12 racer totals, track, total time), moved on to its last track
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(phone.record("xrally", 2)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 12; i++) out.writeLong(in.readLong());
        assertEquals(1, in.readInt());
        // Track index 9 is the tenth and last track.
        out.writeInt(9);
        out.writeLong(in.readLong());
        RecordStore rs = RecordStore.openRecordStore("xrally", false);
        rs.setRecord(2, bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        phone.keys(150, SELECT);
        drive(0);
        keys(12);                  // congratulations
        long last = game.engine.finishTime;
        // The first race's time plus the last one's gives the cup total; track 2 was quit before
        // finishing, so it adds nothing.
        assertEquals(first + last, game.totalTime);
        assertEquals(0, game.resultStage);
        assertFalse(game.hasSavedRace);
        keys(10, SELECT);
        keys(11, SELECT);
        assertEquals(first + last, game.totalTime); // track 10 is counted once
        keys(-1, SELECT);
    }
}
