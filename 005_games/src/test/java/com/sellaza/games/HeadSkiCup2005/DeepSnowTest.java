/*
 * Drives the deep-snow mode on a started game: a locked slope refuses FIRE, an unlocked one starts
 * a race, and a finished race stores its time in deepSnowBestTimes under that slope's index. The
 * locked helper polls the canvas's locked field, so each check waits until the flag follows the
 * key that changed the selection.
 */
package com.sellaza.games.HeadSkiCup2005;

import static org.junit.Assert.*;

import org.junit.Test;

import com.sellaza.test.Phone;

public class DeepSnowTest {
    void locked(final Game g, final boolean locked) {
        // Polls for up to 3000 ms because the flag follows the key only once the card has been
        // painted again.
        g.phone.waitFor("the card painted", new Phone.Condition() {
            public boolean holds() { return g.get("locked").equals(Boolean.valueOf(locked)); }
        }, 3000);
    }

    /** Locked slopes are refused; a record unlocks the next slope, "choose" opens its card. */
    @Test
    public void recordUnlocksTheNextSlope() {
        Game g = new Game();
        g.keys(Game.FIRE);
        g.state(2, 3000);
        g.mode(2, 19);
        // LEFT from the first slope wraps to the last one, index 9.
        g.keys(Game.LEFT);
        assertEquals(9, g.num("selectedLevel"));
        locked(g, true);
        g.keys(Game.FIRE);
        // Gives the refused FIRE time to act before checking that the card, state 19, is still
        // shown.
        Phone.sleep(500);
        assertEquals(19, g.num("screenState"));
        g.keys(Game.RIGHT);
        locked(g, false);
        g.keys(Game.FIRE);
        g.state(7, 20000);
        assertEquals(2, g.num("gameMode"));
        g.race(1000, 20);
        Phone.sleep(500);
        int time = g.num("currentTime2");
        assertEquals(time, ((int[]) g.get("deepSnowBestTimes"))[0]);
        // The first record raises highestUnlocked to 1.
        assertEquals(1, g.num("highestUnlocked"));
        assertEquals(Boolean.TRUE, g.get("newRecordFlag"));
        g.keys(Game.FIRE);
        g.state(19, 3000);
        assertEquals(1, g.num("selectedLevel"));
        assertEquals(90, ((int[][]) g.get("obstacleRows")).length);
        locked(g, false);

        // A record on an earlier slope leaves the later ones open.
        g.set("highestUnlocked", 5);
        g.keys(Game.FIRE);
        g.state(7, 20000);
        g.race(1000, 20);
        Phone.sleep(500);
        assertEquals(g.num("currentTime2"), ((int[]) g.get("deepSnowBestTimes"))[1]);
        // A record on slope 1 does not lower highestUnlocked to 2.
        assertEquals(5, g.num("highestUnlocked"));
    }
}
