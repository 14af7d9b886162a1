/*
 * Sets up two players, changing the first player's sprite and name. Each player then runs the
 * first race in turn, and the test checks both times and the race index afterwards.
 */
package com.sellaza.games.AthleteXXLRunning;

import static org.junit.Assert.*;

import org.junit.Test;

public class MultiplayerTest {
    @Test
    public void playersSetUpRunTheFirstRaceInTurnAndSeeTheirTimes() {
        final Game g = new Game();
        g.menu(2);
        g.state(12);
        g.keys(Game.D, Game.L);
        // LEFT from the start count gives 6, and RIGHT from 6 gives 2, so the count wraps between
        // those ends.
        g.phone.waitFor("6 players", () -> g.num("playerCount") == 6, 5000);
        g.keys(Game.R);
        g.phone.waitFor("2 players", () -> g.num("playerCount") == 2, 5000);
        g.keys(Game.U, Game.F);
        g.state(13);
        // player 1: the next sprite and a new first letter
        final int sprite = ((int[]) g.get("lanePlayers"))[0];
        g.keys(Game.D, Game.R);
        // Sprites wrap modulo 9, so RIGHT on 8 gives 0.
        g.phone.waitFor("the next sprite", () -> ((int[]) g.get("lanePlayers"))[0] == (sprite + 1) % 9, 5000);
        for (int k = 0; k < 9 && ((int[]) g.get("lanePlayers"))[0] != 8; k++) g.keys(Game.R); // the last sprite
        g.keys(Game.D, Game.F);
        g.phone.hold(Game.D, 400);
        g.keys(Game.F, Game.U, Game.U);
        assertNotEquals("PLAYER A", new String(((char[][]) g.get("playerNames"))[0]));
        g.keys(Game.L, Game.F);
        g.state(14);

        for (int player = 0; player < 2; player++) {
            g.keys(Game.F);
            g.state(7);
            // The runner on track is the sprite the current player chose.
            assertEquals(((int[]) g.get("lanePlayers"))[player], g.num("currentAthlete"));
            g.race();
        }
        g.state(15);
        int[] times = ((int[][]) g.get("playerTimes"))[0];
        for (int player = 0; player < 2; player++) assertTrue(times[player] > 5000);
        g.keys(Game.F);
        g.state(14);
        assertEquals(1, g.num("resultRace"));
    }
}
