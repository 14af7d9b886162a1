package com.sellaza.games.XRally;

import static org.junit.Assert.*;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import com.sellaza.test.Phone;

public class PauseTest extends XRallyTest {
    @Test
    public void pauseMenu() {
        boot();
        keys(1, DOWN, SELECT, DOWN);           // the options' cursor left on RESET TIMES
        keys(-1, BACK);
        keys(9, UP, SELECT, SELECT);
        keys(6, SELECT);
        phone.keys(150, SELECT);
        until("the race", () -> game.screenState == XRallyCanvas.SCR_RACE && game.engine.state == RaceEngine.SHOWING_TIME);
        // a call: hideNotify pauses the race and holds its clock until CONTINUE
        Display.getDisplay(phone.midlet()).setCurrent(new Form("call"));
        Phone.sleep(1500);
        Display.getDisplay(phone.midlet()).setCurrent(game);
        keys(7);
        long held = game.engine.elapsed;
        phone.keys(150, SELECT);               // CONTINUE
        until("the clock going on", () -> game.screenState == XRallyCanvas.SCR_RACE && game.engine.elapsed > held);
        assertTrue(game.engine.elapsed - held < 1000);
        keys(7, BACK);
        phone.keys(150, SELECT);               // CONTINUE
        until("the race again", () -> game.screenState == XRallyCanvas.SCR_RACE);
        keys(7, BACK);
        keys(1, DOWN, SELECT);                 // OPTIONS, without reset times
        assertEquals(0, game.optionsCursor);   // on the first entry shown, LANGUAGE
        keys(1, DOWN);
        assertEquals(2, game.optionsCursor);
        keys(7, BACK);
        keys(2, DOWN, SELECT);                 // HELP
        keys(7, BACK);
        keys(15, DOWN, SELECT);                // QUIT RACE
        keys(7, SELECT);                       // NO
        keys(15, BACK);
        phone.keys(150, UP, SELECT);           // YES
        until("the start menu", () -> game.screenState == XRallyCanvas.SCR_CANVAS && game.menuState == 5);
    }
}
