/*
 * Runs a whole first tournament race. It covers difficulty and name entry, the race itself, the
 * rivals' scores, the sorted race table and a new best time, then the pause confirmation. Finally
 * it exits and restarts to check that the best time and name were saved.
 */
package com.sellaza.games.AthleteXXLRunning;

import static org.junit.Assert.*;

import org.junit.Test;

public class TournamentTest {
    @Test
    public void firstRaceGivesGroupTimesRankingAndANewBestTimeKeptOnExit() {
        final Game g = new Game();
        g.menu(1);
        g.state(18);
        g.keys(Game.D, Game.F);
        g.phone.waitFor("NORMAL", () -> g.num("difficulty") == 1, 5000);
        // name entry: the first letter changes while DOWN is held
        g.keys(Game.D, Game.D, Game.F);
        g.state(25);
        g.keys(Game.D, Game.F);
        g.phone.hold(Game.D, 400);
        g.keys(Game.F, Game.U, Game.R, Game.F);
        g.state(19);
        String name = new String((char[]) g.get("editedName"));
        assertNotEquals("PLAYER A", name);
        // The edited name becomes the name of athlete 0.
        assertEquals(name, ((String[]) g.get("athleteNames"))[0]);

        g.keys(Game.F);
        g.race();
        g.state(20);
        int time = g.num("finalTime");
        // the rivals of group A ran the race themselves
        int[] groupA = (int[]) g.get("groupTrackA");
        for (int i = 1; i < 5; i++) {
            // When group A lists 9, the rival whose score is checked is the last entry of group B.
            int id = groupA[i] == 9 ? ((int[]) g.get("groupTrackB"))[4] : groupA[i];
            assertTrue("rival " + id, g.athlete(id).getScore() > 0);
        }
        // a new best time for the 100 m, credited to the player's name
        assertEquals(time, ((int[]) g.get("bestTimes"))[0]);
        assertEquals(name, ((String[]) g.get("bestHolders"))[0]);

        g.keys(Game.F);
        g.state(19);
        g.keys(Game.F);
        g.state(20);
        g.keys(Game.F);
        g.state(21);
        int[][] table = ((int[][][]) g.get("raceTable"))[0];
        boolean[] seen = new boolean[10];
        int groupB = 0;
        for (int i = 0; i < 10; i++) {
            // Rows are [athlete, time, column 2], sorted by ascending time, with each of the ten
            // athletes seen exactly once. Column 2 must sum to 5.
            if (i > 0) assertTrue(table[i - 1][1] <= table[i][1]);
            assertFalse(seen[table[i][0]]);
            seen[table[i][0]] = true;
            groupB += table[i][2];
            if (table[i][0] == 0) assertEquals(time, table[i][1]);
        }
        assertEquals(5, groupB);
        g.keys(Game.F);
        g.state(19);
        assertEquals(1, g.num("raceIndex"));

        // leaving a tournament race asks first
        g.keys(Game.F);
        g.state(7);
        // Leaving from pause opens a confirmation. LEFT returns to the pause menu, and RIGHT goes
        // to the main menu.
        g.keys(Game.PAUSE, Game.U, Game.F);
        g.state(23);
        g.keys(Game.L);
        g.state(8);
        g.keys(Game.F);
        g.state(23);
        g.keys(Game.R);
        g.state(2);

        g.item(6);
        g.phone.waitFor("the end", () -> g.phone.ended(), 10000);
        g.phone.restart();
        g.started();
        assertEquals(time, ((int[]) g.get("bestTimes"))[0]);
        assertEquals(name, ((String[]) g.get("bestHolders"))[0]);
        assertEquals(name, new String((char[]) g.get("editedName")));
    }
}
