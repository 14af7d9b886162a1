package com.sellaza.games.Bang_the_Corner;

import static org.junit.Assert.*;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import com.sellaza.test.Phone;

public class PauseTest extends RallyTest {
    @Test
    public void pauseMenu() {
        boot();
        keys(9, FIRE, FIRE);
        keys(6, FIRE);
        phone.keys(150, FIRE);
        until("the race", () -> game.state == 1 && game.gameModel.state == 2);
        // a call half a second in (the first frame after GO still holds the countdown's clock):
        // hideNotify pauses the race and holds its clock until CONTINUE
        Phone.sleep(500);
        Display.getDisplay(phone.midlet()).setCurrent(new Form("call"));
        Phone.sleep(1500);
        Display.getDisplay(phone.midlet()).setCurrent(game);
        keys(7);
        long held = game.gameModel.elapsed;
        phone.keys(150, FIRE);     // CONTINUE
        until("the clock going on", () -> game.state == 1 && game.gameModel.elapsed > held);
        assertTrue(game.gameModel.elapsed - held < 1000);
        // the race's tiles cover the view, and with it the pause menu's box
        until("the tiles where the box was", () -> pixel(88, 65) == 0xFF000000 && game.state == 1);
        keys(7, BACK);
        phone.keys(150, FIRE);     // CONTINUE
        until("the race again", () -> game.state == 1);
        keys(7, BACK);
        keys(1, DOWN, FIRE);       // OPTIONS, without reset times
        assertEquals(1, game.optionsSelection);
        keys(1, UP);
        assertEquals(3, game.optionsSelection);
        keys(7, BACK);
        keys(2, DOWN, FIRE);       // HELP
        keys(7, BACK);
        keys(15, DOWN, FIRE);      // QUIT RACE
        keys(7, FIRE);             // NO
        keys(15, FIRE);
        phone.keys(150, UP, FIRE); // YES
        until("the start menu", () -> game.state == 0 && game.screen == 5);
    }
}
