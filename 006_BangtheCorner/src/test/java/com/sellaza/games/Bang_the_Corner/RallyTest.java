package com.sellaza.games.Bang_the_Corner;

import com.sellaza.test.Phone;

/** Starts the game and waits on what it shows. One test a class: the MIDlet keeps an instance in a static. */
abstract class RallyTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    Phone phone;
    RallyCanvas game;

    void boot() {
        phone = Phone.start("com.sellaza.games.Bang_the_Corner.Bang_the_CornerMain", 176, 208);
        game = (RallyCanvas) phone.current();
        until("the main menu", () -> game.state == 0 && game.screen == -1);
    }

    void until(String what, Phone.Condition c) {
        phone.waitFor(what, c, 20000);
    }

    /** Presses the keys, then waits for a menu screen. */
    void keys(int screen, int... codes) {
        phone.keys(150, codes);
        until("screen " + screen, () -> game.state == 0 && game.screen == screen);
    }

    /** Waits for the countdown to end, waits ms more, then holds UP until the car reaches the finish. */
    void drive(int ms) {
        until("the race", () -> game.state == 1 && game.gameModel.state == 2);
        Phone.sleep(ms);
        phone.press(UP);
        until("the finish", () -> game.gameModel.state == 3 || game.gameModel.state == 4);
        phone.release(UP);
    }

    /** The ARGB pixel the player sees at (x, y). */
    int pixel(int x, int y) {
        return phone.screen()[y * 176 + x];
    }
}
