package com.sellaza.games.FoulPlay;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;

import com.sellaza.test.Phone;

/** Starts FoulPlay on a 128x160 phone and waits for the language list. */
abstract class PhoneCase {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT2 = -7;
    /** The menu highlight, 255,174,0. */
    static final int BAR = 0xFFFFAE00;
    Phone phone;
    FoulPlayGame game;

    @Before
    public void start() {
        phone = Phone.start("com.sellaza.games.FoulPlay.FoulPlayMain", 128, 160);
        booted();
    }

    /** Ends the game the way it ends itself, music stopped, before the next test starts another. */
    @After
    public void finish() throws Exception {
        if (!phone.ended()) {
            set(game, "finished", Boolean.TRUE);
            phone.waitFor("the end", () -> phone.ended(), 5000);
        }
    }

    void booted() {
        game = (FoulPlayGame) phone.current();
        waitScreen(8);
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    int screen() throws Exception {
        return ((Integer) get(game, "screen")).intValue();
    }

    void waitScreen(final int screen) {
        phone.waitFor("menu screen " + screen, () -> game.state == 2 && screen() == screen, 20000);
    }

    /** The y of the highlighted menu row on screen (the top of its text), or -1. */
    int bar() {
        int[] px = phone.screen();
        for (int y = 0; y < 160; y++) {
            if (px[y * 128 + 64] == BAR) return y;
        }
        return -1;
    }

    void waitBar(final int y) {
        phone.waitFor("the highlight at y " + y, () -> bar() == y, 3000);
    }

    /** Language list, then PLAY and the name as it is: the match, once its countdown is over. */
    void playMatch() {
        phone.keys(150, FIRE);
        waitScreen(0);
        phone.keys(150, FIRE);
        waitScreen(5);
        phone.keys(150, FIRE);
        phone.waitFor("the kick-off", () -> game.state == 4 && game.match.state == 1, 10000);
    }

    /** The screen, once two paints in a row agree. */
    int[] steady() {
        int[] a = phone.screen(), b = phone.screen();
        while (!Arrays.equals(a, b)) {
            a = b;
            b = phone.screen();
        }
        return b;
    }

    /** Draws every glyph as a red 5x8 block (the font art is blank). */
    void solidFont() {
        Image red = Image.createImage(40, 80);
        Graphics g = red.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 40, 80);
        game.font.addFont(red, 5, 8, 0);
    }

    /** The pixels of red glyphs on screen between y0 and y1. */
    int glyphs(int y0, int y1) {
        int[] px = phone.screen();
        int n = 0;
        for (int i = y0 * 128; i < y1 * 128; i++) {
            if (px[i] == 0xFFFF0000) n++;
        }
        return n;
    }

    int score() throws Exception {
        return ((Integer) get(game.match, "score")).intValue();
    }

    Actor car(int i) throws Exception {
        return ((Actor[]) get(game.match, "cars"))[i];
    }

    /** Puts the player (and the others given) on the actor and tackles until the score changes; returns the change. */
    int tackle(Actor a, Actor... others) throws Exception {
        Actor player = car(11);
        int before = score();
        for (int i = 0; i < 10; i++) {
            player.setPosition(a.x, a.y);
            for (Actor o : others) o.setPosition(a.x, a.y);
            phone.hold(FIRE, 120);
            Phone.sleep(250);
            if (score() != before) return score() - before;
        }
        throw new AssertionError("no tackle");
    }
}
