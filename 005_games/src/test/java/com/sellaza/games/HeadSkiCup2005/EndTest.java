/*
 * Checks that END writes the RTLSA.xen record store and ends the MIDlet, and that a restart reads
 * the store back. The test turns music off and ends through the last main-menu row, then checks
 * records 2, 5 and 6. It then edits records 2 and 6 directly and expects the restarted canvas to
 * show the edits.
 */
package com.sellaza.games.HeadSkiCup2005;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sellaza.games.common.BaseCanvas;

public class EndTest {
    /** END saves the store and ends; the next start reads back settings, records and unlocked slopes. */
    @Test
    public void endSavesAndNextStartReadsBack() throws Exception {
        final Game g = new Game();
        g.keys(Game.FIRE);
        g.state(2, 3000);
        g.keys(Game.DOWN, Game.FIRE, Game.FIRE, Game.DOWN, Game.FIRE);
        g.state(2, 3000);
        assertFalse(BaseCanvas.musicEnabled);
        g.keys(Game.DOWN, Game.DOWN, Game.DOWN);
        // Uses press rather than keys because the game ends on the press, so a release would reach
        // nothing.
        g.phone.press(Game.FIRE);
        g.phone.waitFor("the end", new com.sellaza.test.Phone.Condition() {
            public boolean holds() { return g.phone.ended(); }
        }, 5000);
        assertArrayEquals(new byte[] { 1, 0 }, g.phone.record("RTLSA.xen", 5));
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, g.phone.record("RTLSA.xen", 6));
        byte[] slopes = g.phone.record("RTLSA.xen", 2);
        assertEquals(40, slopes.length);

        // Opened without creating, so this fails unless END saved the store.
        RecordStore store = RecordStore.openRecordStore("RTLSA.xen", false);
        slopes[2] = 0x30;
        slopes[3] = 0x39;
        store.setRecord(2, slopes, 0, 40);
        store.setRecord(6, new byte[] { 0, 0, 0, 3 }, 0, 4);
        store.closeRecordStore();
        g.restart();
        assertFalse(BaseCanvas.musicEnabled);
        assertEquals(3, g.num("highestUnlocked"));
        assertEquals("12.345", ((String[]) g.get("deepSnowLines"))[7]);
    }
}
