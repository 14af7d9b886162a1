/*
 * Plays practice races through the Game helper. It checks the result menu, the pause menu's
 * screens, and a clock that stops while another screen is shown. It also covers false starts, drag
 * driven by the left-right rhythm, and hurdle hits. The Game built by practice() waits at the
 * race's start screen before each test goes on.
 */
package com.sellaza.games.AthleteXXLRunning;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.sellaza.common.Animation;
import com.sellaza.test.Phone;

public class PracticeTest {
    /** Opens practice race n (0 100 m, 1 400 m, 2 110 m hurdles, 3 steeplechase) at its start. */
    static Game practice(int race) {
        Game g = new Game();
        g.menu(0);
        g.state(4);
        for (int i = 0; i < race; i++) g.keys(Game.R);
        g.phone.waitFor("race " + race, () -> g.num("menuCursor") == race, 5000);
        g.keys(Game.F);
        g.state(7);
        return g;
    }

    @Test
    public void practiceRaceEndsOnTheResultMenuAndTriesAgain() {
        Game g = practice(0);
        g.race();
        g.state(11);
        int time = g.num("finalTime");
        // A full race at the helper's rhythm must finish between 5000 and 20000.
        assertTrue("time " + time, time > 5000 && time < 20000);
        g.keys(Game.F);
        g.state(7);
        // TRY AGAIN resets both flags, so the race starts from the set position again.
        assertFalse((Boolean) g.get("finished"));
        assertFalse((Boolean) g.get("gameStarted"));
    }

    @Test
    public void pauseMenuResumesOpensOptionsAndHelpAndLeaves() {
        Game g = practice(0);
        g.keys(Game.PAUSE);
        g.state(8);
        g.keys(Game.D, Game.F);
        g.state(9);
        g.keys(Game.U, Game.F);
        g.state(8);
        g.keys(Game.D, Game.F);
        g.state(10);
        for (int i = 0; i < 15; i++) g.phone.keys(20, Game.D);
        g.phone.waitFor("the end of the help", () -> g.num("listScroll") == 11, 5000);
        g.keys(Game.F);
        g.state(8);
        g.keys(Game.U, Game.U, Game.F);
        g.state(7);
        // SOFT2 pauses the race just as the 0 key does.
        g.keys(Phone.SOFT2);
        g.state(8);
        g.keys(Game.U, Game.F);
        g.state(2);
    }

    @Test
    public void aCallInARacePausesItAndTheClockWaitsUntilResume() {
        Game g = practice(0);
        g.set();
        g.run(1000);
        int time = g.num("elapsedTime");
        Display display = Display.getDisplay(g.phone.midlet());
        display.setCurrent(new Form("call"));
        g.state(8);
        Phone.sleep(2000);
        display.setCurrent(g.c);
        g.phone.waitFor("the game again", () -> g.phone.current() == g.c, 5000);
        g.keys(Game.F);
        g.state(7);
        g.phone.waitFor("the clock going on", () -> g.num("elapsedTime") > time, 5000);
        // The call lasts 2000, yet the clock may have moved less than 1000 after resuming, which
        // shows it was held.
        assertTrue("clock " + g.num("elapsedTime") + " after " + time, g.num("elapsedTime") < time + 1000);
    }

    @Test
    public void leavingBeforeGoIsAFalseStartAndTheRaceStartsAgain() {
        Game g = practice(0);
        // LEFT right after FIRE comes before GO, so it is a false start.
        g.keys(Game.F, Game.L);
        g.phone.waitFor("the false start", () -> (Boolean) g.get("startMarkSet"), 5000);
        assertFalse((Boolean) g.get("gameStarted"));
        // The restart is complete once the mark clears and the current runner is back in state 0.
        g.phone.waitFor("the restart", () -> !(Boolean) g.get("startMarkSet") && g.athlete(g.num("currentAthlete")).getState() == 0, 8000);
        g.set();
        g.keys(Game.L);
        g.phone.waitFor("the start", () -> (Boolean) g.get("gameStarted"), 5000);
    }

    @Test
    public void speedFollowsTheRhythmOfLeftAndRight() {
        Game g = practice(0);
        g.set();
        // Drag starts at 64. Alternating keys bring it to 6 or below, and 25 presses of one key
        // push it back to 40 or more.
        assertEquals(64, g.num("drag"));
        g.run(3000);
        assertTrue("drag " + g.num("drag"), g.num("drag") <= 6);
        for (int i = 0; i < 25; i++) g.phone.keys(30, Game.L);
        assertTrue("drag " + g.num("drag"), g.num("drag") >= 40);
    }

    @Test
    public void aHurdleSlowsTheRunnerUnlessHeJumpsIt() {
        Game g = practice(2);
        g.set();
        long next = 0, end = System.currentTimeMillis() + 20000;
        int key = 0, prevX = 264, passed = 0, hits = 0, hitDrag = 0;
        boolean armed = false, hit = false;
        while (passed < 4 && System.currentTimeMillis() < end) {
            int x = ((Animation[]) g.get("hurdleBars"))[2].getX();
            // A bar's x jumping by more than 100 means it wrapped back to the right, so one more
            // hurdle was passed; prevX starts at 264 for that comparison.
            if (x > prevX + 100) passed++;
            prevX = x;
            boolean nowHit = (Boolean) g.get("hurdleHitPrev");
            if (nowHit && !hit) {
                hits++;
                hitDrag = Math.max(hitDrag, g.num("drag"));
            }
            hit = nowHit;
            // The first hurdle is run into; the later ones are jumped just before they reach him.
            if (x > 110) armed = passed > 0;
            if (armed && x <= 98) {
                g.phone.press(Game.F);
                g.phone.release(Game.F);
                armed = false;
            }
            // LEFT and RIGHT alternate every 70 to keep up speed between jumps.
            if (System.currentTimeMillis() >= next) {
                int k = key++ % 2 == 0 ? Game.L : Game.R;
                g.phone.press(k);
                g.phone.release(k);
                next = System.currentTimeMillis() + 70;
            }
            Phone.sleep(5);
        }
        assertEquals(4, passed);
        assertTrue("hits " + hits, hits >= 1 && hits < passed);
        assertTrue("drag after a hit " + hitDrag, hitDrag >= 20);
    }
}
