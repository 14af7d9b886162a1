/*
 * Plays one match to its time limit with a single 500-point tackle, then checks how the score
 * enters the high-score table. It also checks the result line drawn on the screen, and that the
 * table survives quitting and restarting the game. The tenth entry is blanked in memory before the
 * restart, so the values asserted afterwards must come from the saved table.
 */
package com.sellaza.games.FoulPlay;

import static org.junit.Assert.*;

import org.junit.Test;

public class ScoresTest extends PhoneCase {
    @Test
    public void timeUpRanksTheScoreAndTheTableIsReadBack() throws Exception {
        playMatch();
        car(12).setPosition(0, 70);
        assertEquals(500, tackle(car(1)));
        // A limit of zero ends the match without waiting out the clock; the wait below then
        // watches for match state 3.
        game.match.timeLimit = 0;
        phone.waitFor("time up", () -> game.match.state == 3, 2000);
        waitScreen(6);
        // 500 ties the ninth (500) and goes below it; 400 drops out
        assertEquals(10, game.rank);
        assertEquals(500, FoulPlayGame.highScores[8]);
        assertEquals(500, FoulPlayGame.highScores[9]);
        assertEquals("AAA", FoulPlayGame.highNames[9]);
        // "%1 SCORED %2 RANK %3" shows "AAA SCORED 500 RANK 10": 18 glyphs of 5x8
        solidFont();
        // Each solid 5x8 glyph lights 40 pixels, so 18 glyphs give 720 lit pixels.
        phone.waitFor("the result", () -> glyphs(57, 150) == 18 * 40, 3000);
        phone.keys(150, FIRE);
        waitScreen(0);
        phone.keys(150, SOFT2, UP, FIRE);
        phone.waitFor("the end", () -> phone.ended(), 5000);
        FoulPlayGame.highScores[9] = 0;
        FoulPlayGame.highNames[9] = "";
        phone.restart();
        booted();
        assertEquals(500, FoulPlayGame.highScores[9]);
        assertEquals("AAA", FoulPlayGame.highNames[9]);
    }
}
