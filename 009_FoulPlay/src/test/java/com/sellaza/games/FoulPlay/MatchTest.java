/*
 * Plays matches on the FoulPlay phone from PhoneCase, reading and setting the match's private
 * fields by reflection. It covers name entry and a countdown of more than 4.5 s, tackle points and
 * combos, referee cards and the -2000 send-off. It also covers the pause menu, reached by key, by
 * pauseApp and by another screen taking the display.
 */
package com.sellaza.games.FoulPlay;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Cars: 0 their keeper, 1-5 their players, 6 our keeper, 7-10 our players, 11 the player, 12 the referee. */
public class MatchTest extends PhoneCase {
    @Test
    public void nameEntryThenCountdownThenPlay() throws Exception {
        phone.keys(150, FIRE);
        waitScreen(0);
        phone.keys(150, FIRE);
        waitScreen(5);
        phone.keys(150, UP, RIGHT, DOWN, LEFT, LEFT, DOWN);
        phone.waitFor("the name", () -> "ZBB".equals(game.playerName), 3000);
        phone.keys(150, FIRE);
        // Match state 2 is the countdown and 1 is play; the time limit of 120000 ms is two
        // minutes.
        phone.waitFor("the countdown", () -> game.state == 4 && game.match.state == 2, 5000);
        long t = System.currentTimeMillis();
        phone.waitFor("the kick-off", () -> game.match.state == 1, 10000);
        assertTrue(System.currentTimeMillis() - t > 4500);
        assertEquals(120000, game.match.timeLimit);
    }

    @Test
    public void tacklesScoreAndCombo() throws Exception {
        playMatch();
        car(12).setPosition(0, 70); // the referee far away
        assertEquals(500, tackle(car(1)));
        // again while he is down: a combo
        assertEquals(25, tackle(car(1)));
        // Each further tackle on the downed player scores a combo that grows, 25 then 30.
        assertEquals(30, tackle(car(1)));
        assertEquals(250, tackle(car(0)));
        car(7).setPosition(10, 60); // a team-mate, away from the others
        assertEquals(-100, tackle(car(7)));
    }

    @Test
    public void refereeCardsCost250Then500() throws Exception {
        playMatch();
        Actor referee = car(12);
        // With the referee on the spot, a tackle draws a card. The first card costs 250 and puts
        // him in state 4; after 1.6 s the next, on a 25 combo, costs 500 and gives state 5.
        assertEquals(500 - 250, tackle(car(1), referee));
        assertEquals(4, referee.state);
        Thread.sleep(1600);
        assertEquals(25 - 500, tackle(car(1), referee));
        assertEquals(5, referee.state);
    }

    @Test
    public void failAtMinus2000ShowsTheLowScoreMessage() throws Exception {
        playMatch();
        set(game.match, "score", Integer.valueOf(-1950));
        car(7).setPosition(10, 60);
        assertEquals(-100, tackle(car(7)));
        phone.waitFor("sent off", () -> game.match.state == 4, 2000);
        waitScreen(7);
        assertEquals(400, FoulPlayGame.highScores[9]);
        phone.keys(150, FIRE);
        waitScreen(0);
    }

    @Test
    public void pauseMenuResumesAndAborts() throws Exception {
        playMatch();
        // Holding the right soft key opens the pause menu, screen 2, with RESUME highlighted at y
        // 83.
        phone.hold(SOFT2, 150);
        waitScreen(2);
        waitBar(83);
        phone.keys(150, FIRE);
        phone.waitFor("the match again", () -> game.state == 4 && game.match.state == 1, 5000);
        // an interruption pauses too
        ((FoulPlayMain) phone.midlet()).pauseApp();
        waitScreen(2);
        // The cursor stays put between visits, so the same DOWN, FIRE reaches settings (screen 1)
        // and then help (screen 4). One more reaches the quit question (screen 10), which opens on
        // NO at y 113.
        phone.keys(150, DOWN, FIRE);
        waitScreen(1);
        phone.keys(150, SOFT2);
        waitScreen(2);
        phone.keys(150, DOWN, FIRE);
        waitScreen(4);
        phone.keys(150, SOFT2, DOWN, FIRE);
        waitScreen(10);
        waitBar(113); // NO
        phone.keys(150, FIRE);
        waitScreen(2);
        phone.keys(150, FIRE, UP);
        waitBar(103); // YES
        phone.keys(150, FIRE);
        waitScreen(0);
        // Quitting with YES leaves the match in state 5 and shows the main menu.
        assertEquals(5, game.match.state);
    }

    @Test
    public void callOpensThePauseMenuWithTheClockHeld() throws Exception {
        playMatch();
        // elapsedTime is the match clock, read by reflection.
        long before = (Long) get(game.match, "elapsedTime");
        Display.getDisplay(phone.midlet()).setCurrent(new Form("call"));
        phone.waitFor("the call", () -> phone.current() instanceof Form, 3000);
        Thread.sleep(3000);
        Display.getDisplay(phone.midlet()).setCurrent(game);
        waitScreen(2);
        waitBar(83); // RESUME
        phone.keys(150, FIRE);
        phone.waitFor("the match again", () -> game.state == 4 && game.match.state == 1, 5000);
        Thread.sleep(1000);
        long away = (Long) get(game.match, "elapsedTime") - before;
        assertTrue(away > 0 && away < 3000); // the clock goes on, without the 3 s of the call
    }
}
