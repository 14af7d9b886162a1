package com.sellaza.games.XRally;

import com.sellaza.test.Phone;

/** Starts the game and waits on what it shows. One test a class: the MIDlet keeps an instance in a static. */
abstract class XRallyTest {
    /** The soft keys of the phone the game was made for send 21 and 22. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = 21, BACK = 22;
    Phone phone;
    XRallyCanvas game;

    /** Starts the game and picks the language. */
    void boot() {
        phone = Phone.start("com.sellaza.games.XRally.XRallyMain", 176, 204);
        game = (XRallyCanvas) phone.current();
        keys(-2);
        keys(-1, SELECT);
    }

    void until(String what, Phone.Condition c) {
        phone.waitFor(what, c, 20000);
    }

    /** Presses the keys, then waits for a menu screen. */
    void keys(int menu, int... codes) {
        phone.keys(150, codes);
        until("menu " + menu, () -> game.screenState == XRallyCanvas.SCR_CANVAS && game.menuState == menu);
    }

    /** Waits for the countdown to end, waits ms more, then holds UP until the car reaches the finish. */
    void drive(int ms) {
        until("the race", () -> game.screenState == XRallyCanvas.SCR_RACE && game.engine.state == RaceEngine.SHOWING_TIME);
        Phone.sleep(ms);
        phone.press(UP);
        until("the finish", () -> game.engine.state == RaceEngine.FINISHING || game.engine.state == RaceEngine.SHOWING_FINISH);
        phone.release(UP);
    }

    /** The ARGB pixel the player sees at (x, y). */
    int pixel(int x, int y) {
        return phone.screen()[y * 176 + x];
    }
}
