package com.sellaza.games.HeadSkiCup2005;

import static org.junit.Assert.*;

import org.junit.Test;

public class WorldCupTest {
    int total(Game g) { return g.num("elapsedTime") + g.num("penalty") * 1000; }

    int playerTotal(Game g) {
        for (int[] row : (int[][]) g.get("totalSplits")) if (row[0] == 0) return row[1];
        return -1;
    }

    /** Card, race, result, this race's ranking, the next card; the last track, the totals, the champion. */
    @Test
    public void cupOfTracksToTheChampion() {
        Game g = new Game();
        g.keys(Game.FIRE);
        g.state(2, 3000);
        g.mode(0, 13);
        // The card's last row leads back to the modes; START is the row above it.
        g.keys(Game.DOWN, Game.FIRE);
        g.state(6, 3000);
        g.keys(Game.FIRE);
        g.state(13, 3000);
        g.keys(Game.UP);
        g.keys(Game.FIRE);
        g.state(7, 20000);
        g.race(1000, 15);
        int first = total(g);
        assertEquals("NEXT TRACK", GameTexts.rankingItems[0]);
        g.keys(Game.DOWN, Game.FIRE);
        g.state(16, 3000);
        assertEquals("1:PLAYER", ((String[]) g.get("levelResultLines"))[5]);
        assertEquals(first, ((int[]) g.get("worldCupBestTimes"))[0]);
        assertEquals(0, ((int[]) g.get("worldCupCourses"))[0]);
        g.keys(Game.FIRE);
        g.state(13, 3000);
        assertEquals(1, g.num("levelIndex"));

        g.set("levelIndex", 19);
        g.keys(Game.FIRE);
        g.state(7, 20000);
        g.race(1000, 15);
        int second = total(g);
        assertEquals("SHOW RANKING", GameTexts.rankingItems[0]);
        g.keys(Game.FIRE);
        g.state(16, 3000);
        g.keys(Game.FIRE);
        g.state(17, 3000);
        assertEquals("1:PLAYER", ((String[]) g.get("totalResultLines"))[5]);
        assertEquals(first + second, playerTotal(g));
        g.keys(Game.FIRE);
        g.state(14, 3000);
        assertNotNull(g.phone.record("RTLSA.xen", 3));
        g.keys(Game.FIRE);
        g.state(1, 3000);

        // A new cup starts its totals again; slower than the record on the last track, others win.
        g.keys(Game.FIRE);
        g.mode(0, 13);
        g.set("levelIndex", 19);
        g.keys(Game.FIRE);
        g.state(7, 20000);
        g.race(4000, 15);
        assertTrue(total(g) > second + 1000);
        g.keys(Game.FIRE, Game.FIRE, Game.FIRE);
        g.state(18, 5000);
        assertEquals(total(g), playerTotal(g));
        int rank = g.num("bestRunIndex");
        assertTrue(rank > 4);
        assertEquals(rank + 1 + ".", GameTexts.rankMessage[1]);
        g.keys(Game.FIRE);
        g.state(1, 3000);
    }
}
