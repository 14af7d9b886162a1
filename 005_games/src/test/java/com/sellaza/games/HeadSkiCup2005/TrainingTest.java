package com.sellaza.games.HeadSkiCup2005;

import static org.junit.Assert.*;

import org.junit.Test;

public class TrainingTest {
    /** The best time the training card draws for its track (the art is blank, so not its pixels). */
    static String cardTime(Game g) {
        g.phone.screen();
        return GameTexts.startItems[1];
    }

    /** Tutorial pages, any track, the result with its missed gates; the card and back keep the records. */
    @Test
    public void trainingOnAnyTrack() {
        final Game g = new Game();
        g.keys(Game.FIRE);
        g.state(2, 3000);
        g.mode(1, 11);
        String firstTime = cardTime(g);
        g.keys(Game.LEFT);
        assertEquals(19, g.num("levelIndex"));
        g.keys(Game.FIRE);
        g.state(7, 20000);
        for (int page = 1; page < GameTexts.tutorialLines.length; page++) {
            g.keys(Game.FIRE);
            assertEquals(page, g.num("tipIndex"));
            assertEquals(Boolean.FALSE, g.get("introDone"));
        }
        g.keys(Game.FIRE);
        assertEquals(Boolean.TRUE, g.get("introDone"));
        // Skiing straight on misses the first gate of the last track: a second on the total.
        g.phone.press(Game.RIGHT);
        g.phone.waitFor("a missed gate", new com.sellaza.test.Phone.Condition() {
            public boolean holds() { return g.num("penalty") > 0; }
        }, 40000);
        g.race(0, 12);
        int total = g.num("elapsedTime") + g.num("penalty") * 1000;
        assertEquals(total, ((int[]) g.get("bestTimes"))[19]);
        g.keys(Game.FIRE);
        g.state(11, 3000);
        g.keys(Game.DOWN, Game.FIRE);
        g.state(12, 3000);
        assertEquals(19, g.num("levelIndex"));
        assertEquals(total, ((int[]) g.get("bestTimes"))[19]);
        // CHOOSE TRACK, RIGHT to the first track, BACK: that track's card shows its time as before.
        g.keys(Game.FIRE, Game.RIGHT, Game.FIRE);
        g.state(12, 3000);
        assertEquals(0, g.num("levelIndex"));
        g.keys(Game.FIRE);
        g.state(11, 3000);
        assertEquals(firstTime, cardTime(g));
        g.keys(Game.FIRE);
        g.state(12, 3000);
        g.keys(Game.DOWN, Game.FIRE);
        g.state(2, 3000);
    }
}
