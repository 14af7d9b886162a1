package com.sellaza.games.AthleteXXLThrowing;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;

import com.sellaza.test.Phone;

/** Starts the MIDlet and reads the game's state fields. */
public abstract class GameBase {
    static final int K0 = 48, K4 = 52, K5 = 53, K6 = 54, UP = Phone.UP, DOWN = Phone.DOWN,
            LEFT = Phone.LEFT, RIGHT = Phone.RIGHT;
    Phone phone;

    @Before
    public void start() {
        phone = Phone.start("com.sellaza.games.AthleteXXLThrowing.AXXLTMain", 176, 208);
        screen(1);
    }

    /** Music off and both players stopped, so the next start can close them (Java's MIDI sequencer can deadlock). */
    @After
    public void stopMusic() {
        if (AXXLTMain.game == null || phone.ended()) return;
        ((boolean[]) get("keyStates"))[0] = false;
        AXXLTMain.game.shutdown();
    }

    static Field field(String name) throws Exception {
        Field f = ThrowingGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) {
        try {
            return field(name).get(AXXLTMain.game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int i(String name) { return ((Number) get(name)).intValue(); }

    static boolean b(String name) { return ((Boolean) get(name)).booleanValue(); }

    static void set(String name, Object value) throws Exception { field(name).set(AXXLTMain.game, value); }

    void until(String what, final String name, final int value, long ms) {
        phone.waitFor(what, new Phone.Condition() {
            public boolean holds() { return AXXLTMain.game != null && i(name) == value; }
        }, ms);
    }

    /** Waits until screen s is shown and takes keys. */
    void screen(final int s) {
        phone.waitFor("screen " + s, new Phone.Condition() {
            public boolean holds() { return AXXLTMain.game != null && i("gameState") == s && i("nextScreen") == s; }
        }, 30000);
    }

    /** Waits until the throw's backdrop reaches the screen's last row, so nothing of the menu before it stays on show. */
    void backdropToLastRow() {
        phone.waitFor("the backdrop on row 207", new Phone.Condition() {
            public boolean holds() { return phone.screen()[207 * 176 + 2] == 0xFF000000; }
        }, 5000);
    }

    /** From "PRESS ANY BUTTON" to the main menu, its items slid in, then picks item n. */
    void mainMenu(int n) {
        phone.keys(100, K5);
        screen(2);
        phone.waitFor("menu items in place", new Phone.Condition() {
            public boolean holds() { return b("active") && ((int[]) get("mainMenuPositions"))[0] == 56; }
        }, 10000);
        for (int k = 0; k < n; k++) phone.keys(100, DOWN);
        until("menu cursor", "menuIndex2", n, 5000);
        phone.keys(100, K5);
    }

    /** PRACTICE, then discipline d of the picker (0 discus, 1 javelin, 2 shot put, 3 hammer). */
    void practice(int d) {
        mainMenu(0);
        screen(4);
        for (int k = 0; k < d; k++) phone.keys(100, RIGHT);
        until("discipline", "selectedDiscipline", d, 5000);
        phone.keys(100, K5);
        screen(7);
    }

    /** Discus, shot put, hammer: hold 4 to start and release, then tap 6. */
    void holdAndTap() {
        phone.hold(K4, 700);
        for (int k = 0; k < 20; k++) phone.keys(40, K6);
    }
}
