package com.sellaza.games.HeadSkiCup2005;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.sellaza.games.common.BaseCanvas;
import com.sellaza.test.Phone;

public class RaceTest {
    /** RIGHT starts and speeds up, LEFT brakes, UP/DOWN steer; 0 or a call pauses with its menu, and the clock stops. */
    @Test
    public void controlsAndPause() {
        final Game g = new Game();
        g.keys(Game.FIRE);
        g.state(2, 3000);
        g.mode(0, 13);
        g.keys(Game.FIRE);
        g.state(7, 20000);
        // the race's background covers the screen, so nothing of the loading screen stays on show
        g.lastRowBlack("the race's background");
        Phone.sleep(500);
        assertEquals(0, g.num("distance"));
        g.phone.press(Game.RIGHT);
        g.phone.waitFor("the end of the start", new Phone.Condition() {
            public boolean holds() { return g.num("skierAnimState") == 3; }
        }, 20000);
        g.phone.release(Game.RIGHT);
        int fast = g.num("targetAngle");
        assertTrue(fast > 90);
        assertTrue(g.num("elapsedTime") > 1500);
        g.phone.hold(Game.LEFT, 1000);
        assertTrue(g.num("targetAngle") < fast);
        int y = g.num("skierY");
        g.phone.hold(Game.UP, 300);
        assertTrue(g.num("skierY") < y);
        y = g.num("skierY");
        g.phone.hold(Game.DOWN, 300);
        assertTrue(g.num("skierY") > y);

        g.keys(Game.MENU);
        g.state(8, 3000);
        int time = g.num("elapsedTime");
        g.keys(Game.DOWN, Game.FIRE);
        g.state(9, 3000);
        g.keys(Game.DOWN, Game.FIRE);
        g.state(8, 3000);
        g.keys(Game.DOWN, Game.FIRE);
        g.state(10, 3000);
        g.keys(Game.FIRE);
        g.state(8, 3000);
        g.keys(Game.UP, Game.UP, Game.FIRE);
        g.state(7, 3000);
        Phone.sleep(300);
        assertTrue(g.num("elapsedTime") - time < 1000);

        // A call: hiding the canvas opens the pause menu and holds the clock; sound comes back with the
        // game, and CONTINUE goes on.
        Display display = Display.getDisplay(g.phone.midlet());
        display.setCurrent(new Form("call"));
        g.state(8, 3000);
        time = g.num("elapsedTime");
        Phone.sleep(1500);
        display.setCurrent(HCMain.gameCanvas);
        Phone.sleep(300);
        assertEquals(8, g.num("screenState"));
        assertTrue(BaseCanvas.sfxEnabled);
        g.keys(Game.FIRE);
        g.state(7, 3000);
        Phone.sleep(300);
        int after = g.num("elapsedTime");
        assertTrue(after > time && after - time < 1000);

        g.keys(Game.MENU, Game.UP, Game.FIRE);
        g.state(1, 20000);
    }

}
