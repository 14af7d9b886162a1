package com.sellaza.games.AthleteXXLRunning;

import java.lang.reflect.Field;

import com.sellaza.test.Phone;

/** The game started in the phone, driven by keys, with the state the tests read. */
class Game {
    static final int L = Phone.LEFT, R = Phone.RIGHT, U = Phone.UP, D = Phone.DOWN, F = Phone.FIRE, PAUSE = 48;
    final Phone phone = Phone.start("com.sellaza.games.AthleteXXLRunning.AXRMain", 176, 208);
    RaceCanvas c;

    Game() {
        started();
    }

    /** Waits for the title of a (re)started game. */
    void started() {
        c = (RaceCanvas) phone.current();
        state(1);
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Object get(String name) {
        return get(c, name);
    }

    int num(String name) {
        return ((Number) get(name)).intValue();
    }

    AthleteSprite athlete(int i) {
        return ((AthleteSprite[]) get("athletes"))[i];
    }

    void state(final int s) {
        phone.waitFor("screen " + s, () -> c.screenState == s, 60000);
    }

    void keys(int... codes) {
        phone.keys(150, codes);
    }

    /** From the title, opens item n of the main menu. */
    void menu(int item) {
        keys(F);
        state(2);
        item(item);
    }

    /** On the main menu, opens item n. */
    void item(int item) {
        phone.waitFor("the menu items in place", () -> (Boolean) get("menuClosed"), 5000);
        for (int i = (item - num("menuIndex") + 7) % 7; i > 0; i--) keys(D);
        keys(F);
    }

    /** Sets the runner with FIRE and waits for GO. */
    void set() {
        state(7);
        keys(F);
        phone.waitFor("GO", () -> num("goElapsed") > 1500, 5000);
    }

    /** Runs at full rhythm (left, right, ...) for ms or until the race screen closes. */
    void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        for (int i = 0; c.screenState == 7 && System.currentTimeMillis() < end; i++) {
            phone.keys(30, i % 2 == 0 ? L : R);
        }
    }

    /** Runs the whole race from the set position. */
    void race() {
        set();
        run(60000);
    }
}
