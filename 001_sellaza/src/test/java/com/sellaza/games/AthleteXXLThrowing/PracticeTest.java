package com.sellaza.games.AthleteXXLThrowing;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.sellaza.test.Phone;

public class PracticeTest extends GameBase {

    @Test
    public void shotPutThrowShowsDistanceThenTryAgain() {
        practice(2);
        backdropToLastRow();
        holdAndTap();
        screen(22);
        assertTrue(i("phase") != 5);
        // distance: 30 px per metre of force past 15, the hundredths in forceRemainder
        int force = i("menuRowCount");
        assertEquals(15 + (force >> 16) * 30 + (i("forceRemainder") - 5) / 3, i("targetDistance"));
        assertTrue(force >> 16 > 5);
        phone.keys(100, K5);
        screen(8);
        assertTrue(b("isReady")); // TRY AGAIN / PRACTICE MENU / HELP / MAIN MENU
        phone.keys(100, K5);
        screen(7);
        assertEquals(0, i("phase"));
        assertEquals(0, i("holdDuration"));
    }

    @Test
    public void javelinRunThenHoldAndReleaseFire() {
        practice(1);
        backdropToLastRow();
        for (int k = 0; k < 200 && i("phase") != 2; k++) phone.keys(30, K4, K6);
        assertEquals(2, i("phase"));
        assertTrue(i("aimAngle") < 62); // fast alternate taps lower the run value
        phone.hold(K5, 400);
        until("released", "phase", 4, 5000);
        assertTrue(i("targetDistance") > i("finishX"));
        assertTrue(i("elapsed") > 15); // release angle grows with the hold
    }

    @Test
    public void discusRunKeyHeldUntilTheSpinEndsItStillTakesPowerTaps() {
        practice(0);
        phone.press(K4);
        phone.waitFor("the spin ending the hold", new Phone.Condition() {
            public boolean holds() { return i("holdDuration") > 0; }
        }, 10000);
        phone.release(K4);
        phone.keys(40, K6);
        assertTrue("power " + i("pressCount"), i("pressCount") > 0);
    }

    @Test
    public void foulsPerDiscipline() {
        // discus: a key while the discus flies
        practice(0);
        holdAndTap();
        until("discus in flight", "phase", 4, 15000);
        phone.keys(100, K6);
        until("foul", "phase", 5, 5000);
        screen(22);
        phone.keys(100, K5);
        screen(8);
        phone.keys(100, DOWN, K5); // PRACTICE MENU
        screen(4);
        // hammer: a key once the turns are over
        phone.keys(100, LEFT, LEFT, K5);
        screen(7);
        holdAndTap();
        until("hammer turns over", "throwPhase", 0, 15000);
        phone.keys(100, K6);
        until("foul", "phase", 5, 5000);
        screen(22);
        phone.keys(100, K5);
        screen(8);
        phone.keys(100, DOWN, K5);
        screen(4);
        // javelin: running over the line without a throw
        phone.keys(100, LEFT, LEFT, K5);
        screen(7);
        for (int k = 0; k < 400 && i("phase") != 5; k++) phone.keys(20, K4, K6);
        assertEquals(5, i("phase"));
        assertTrue(i("attemptCount2") > i("finishX") - 10);
    }

    @Test
    public void pauseResumeHelpAndMainMenu() {
        practice(0);
        phone.keys(100, K0);
        screen(8);
        assertFalse(b("isReady")); // RESUME / PRACTICE MENU / HELP / MAIN MENU
        phone.keys(100, K5);
        screen(7);
        phone.keys(100, K0);
        screen(8);
        phone.keys(100, DOWN, DOWN, K5);
        screen(3);
        assertEquals(0, i("attempts")); // the discus rules
        phone.keys(100, K5);
        screen(8);
        phone.keys(100, DOWN, K5); // the cursor stays on HELP
        screen(2);
    }

    @Test
    public void aCallDuringTheRunPausesItWithTheClockHeldAndResumeGoesOn() {
        practice(0);
        phone.hold(K4, 300); // the run starts
        Displayable canvas = phone.current();
        Display.getDisplay(phone.midlet()).setCurrent(new Form("call"));
        Phone.sleep(4000); // longer than the whole run
        Display.getDisplay(phone.midlet()).setCurrent(canvas);
        screen(8);
        assertFalse(b("isReady")); // RESUME / PRACTICE MENU / HELP / MAIN MENU
        phone.keys(300, K5);
        screen(7);
        assertEquals(1, i("phase")); // still running: the run's clock was held
        until("the discus thrown", "phase", 4, 10000);
    }
}
