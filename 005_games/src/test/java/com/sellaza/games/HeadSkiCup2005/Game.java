package com.sellaza.games.HeadSkiCup2005;

import java.lang.reflect.Field;

import com.sellaza.test.Phone;

/** The phone with the game started on it, and the canvas' fields read by name. */
class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = 48;
    final Phone phone = Phone.start("com.sellaza.games.HeadSkiCup2005.HCMain", 176, 208);

    Game() { state(1, 30000); }

    /** Starts the MIDlet again on the same record stores, up to its press-key screen. */
    void restart() {
        phone.restart();
        state(1, 30000);
    }

    private static Field field(String name) throws Exception {
        Field f = SkiRaceCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) {
        try { return field(name).get(HCMain.gameCanvas); } catch (Exception e) { throw new RuntimeException(e); }
    }

    int num(String name) { return ((Integer) get(name)).intValue(); }

    /** Only to skip ahead: the finish line, the track of the cup, the unlocked slopes. */
    void set(String name, int value) {
        try { field(name).setInt(HCMain.gameCanvas, value); } catch (Exception e) { throw new RuntimeException(e); }
    }

    void state(final int s, long ms) {
        phone.waitFor("state " + s, new Phone.Condition() {
            public boolean holds() { return num("screenState") == s; }
        }, ms);
    }

    void keys(int... codes) { phone.keys(150, codes); }

    /** Waits until what is named covers the screen down to its last row, so no earlier screen stays on show. */
    void lastRowBlack(String what) {
        phone.waitFor(what, new Phone.Condition() {
            public boolean holds() { return phone.screen()[207 * 176 + 2] == 0xFF000000; }
        }, 5000);
    }

    /** From the main menu: START, then the mode (0 World Cup, 1 training, 2 deep snow). */
    void mode(int mode, int card) {
        keys(FIRE);
        state(6, 3000);
        for (int i = 0; i < mode; i++) keys(DOWN);
        keys(FIRE);
        state(card, 3000);
    }

    /** Holds RIGHT for ms, then moves the finish line just ahead and waits for the result screen. */
    void race(int ms, int result) {
        phone.press(RIGHT);
        Phone.sleep(ms);
        set("finishTarget", num("distance") + 10);
        state(result, 30000);
        phone.release(RIGHT);
    }
}
