/*
 * Plays a championship cup: one race, the totals table, a quit that keeps the cup, then a restart
 * from the saved record moved on to the last track. Record 2 of xrally is rewritten between the
 * quit and CONTINUE, so the resumed cup finishes after one more race and its total must be exactly
 * the two driven races.
 */
package com.sellaza.games.Bang_the_Corner;

import static org.junit.Assert.*;
import java.io.*;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ChampionshipTest extends RallyTest {
    @Test
    public void cupTotalsContinueAndCongratulations() throws Exception {
        boot();
        keys(5, FIRE, RIGHT);
        keys(6, FIRE);
        phone.keys(150, FIRE);     // a new cup, track 1
        drive(0);
        keys(10);                  // race times
        long first = game.gameModel.finishTime;
        keys(11, FIRE);            // totals
        assertEquals(first, game.totalTime);
        // The totals screen lists players by rankOrder, in ascending total time.
        for (int i = 1; i < game.rankOrder.length; i++) {
            assertTrue(game.playerTotals[game.rankOrder[i - 1]] <= game.playerTotals[game.rankOrder[i]]);
        }
        phone.keys(150, FIRE);     // next race
        until("track 2", () -> game.state == 1 && game.gameModel.levelIndex == 1);
        keys(7, BACK);
        keys(15, UP, FIRE);        // QUIT RACE
        phone.keys(150, UP, FIRE); // YES: the cup is kept
        until("the start menu", () -> game.state == 0 && game.screen == 5);
        assertTrue(game.hasSavedProgress);
        keys(16, FIRE);            // CONTINUE / NEW CUP / BACK
        // the saved cup (12 opponent totals, track, total time), moved on to its last track
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(phone.record("xrally", 2)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The twelve opponent totals are copied unchanged; only the track index after them is
        // replaced.
        for (int i = 0; i < 12; i++) out.writeLong(in.readLong());
        assertEquals(1, in.readInt());
        // Track index 1 is the quit race; 9 makes CONTINUE start track 10, the last one.
        out.writeInt(9);
        out.writeLong(in.readLong());
        RecordStore rs = RecordStore.openRecordStore("xrally", false);
        rs.setRecord(2, bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        phone.keys(150, FIRE);
        drive(0);
        keys(12);                  // congratulations
        long last = game.gameModel.finishTime;
        assertEquals(first + last, game.totalTime);
        assertEquals(0, game.celebrationStage);
        // Finishing the cup's last track clears the saved progress.
        assertFalse(game.hasSavedProgress);
        keys(10, FIRE);
        keys(11, FIRE);
        assertEquals(first + last, game.totalTime); // track 10 is counted once
        keys(-1, FIRE);
    }
}
