package com.sellaza.games.XBikeStunts;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import com.sellaza.test.Phone;

/** Starts XBikeStunts on its 96x65 phone and reads the menu canvas's screen. */
class Ride {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT2 = -7, FIVE = 53, ZERO = 48;
    final Phone phone = Phone.start("com.sellaza.games.XBikeStunts.XBikeStunts", 96, 65);

    XBikeStunts game() {
        return (XBikeStunts) phone.midlet();
    }

    GameCanvas menu() {
        return game().gameCanvas;
    }

    StuntCanvas stunt() {
        return menu().stunt;
    }

    int field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(menu());
    }

    /** Waits until the menu canvas is shown on the given screen. */
    void waitScreen(final int screen) {
        phone.waitFor("screen " + screen, new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.current() == menu() && field("screen") == screen;
            }
        }, 15000);
    }

    /** Waits until the ride is shown in the given state. */
    void waitRide(final int state) {
        phone.waitFor("ride state " + state, new Phone.Condition() {
            public boolean holds() {
                return phone.current() == stunt() && StuntCanvas.state == state;
            }
        }, 15000);
    }

    /** Runs r on the event thread between two frames and waits for it. */
    void between(final Runnable r) {
        final boolean[] done = {false};
        game().display.callSerially(new Runnable() {
            public void run() {
                r.run();
                done[0] = true;
            }
        });
        phone.waitFor("the event thread", new Phone.Condition() {
            public boolean holds() { return done[0]; }
        }, 5000);
    }

    /** From the home menu: TRACK RACE, keep the initials, then ride (level intro, key 5). */
    void startRide() {
        waitScreen(0);
        phone.keys(100, FIVE);
        waitScreen(4);
        phone.keys(100, FIVE);
        waitRide(StuntCanvas.STATE_LEVEL);
        phone.keys(100, FIVE);
        waitRide(StuntCanvas.STATE_RIDE);
    }

    /** Holds UP to pedal: the rider speeds up, which the trick combos need. */
    void pedal() {
        phone.hold(UP, 1200);
    }

    /** Ends the ride on level levelIndex: its last jump is reached with these scores. */
    void finish(final int levelIndex, final int levelScore, final int totalScore) {
        between(new Runnable() {
            public void run() {
                StuntCanvas s = stunt();
                s.levelIndex = levelIndex;
                s.jumpIndex = s.obstacles[levelIndex].length - 1;
                s.levelScore = levelScore;
                s.totalScore = totalScore;
            }
        });
    }

    /** Keys of a trick, tapped fast; the first (the jump) and the last stay down until a frame reads them. */
    void combo(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            phone.hold(keys[i], i == 0 ? 120 : i == keys.length - 1 ? 150 : 80);
            Phone.sleep(20);
        }
    }

    /** Quits from the home menu (which saves), rewrites the four records, starts the game again. */
    void seed(byte[] control, String names, int[] scores) throws Exception {
        waitScreen(0);
        phone.keys(100, LEFT);
        phone.press(FIVE);
        phone.waitFor("the end", () -> phone.ended(), 5000);
        byte[] s = new byte[40];
        for (int i = 0; i < 40; i++) s[i] = (byte) (scores[i / 4] >> (24 - 8 * (i % 4)));
        RecordStore rs = RecordStore.openRecordStore("BMXRacer", false);
        rs.setRecord(1, control, 0, 2);
        rs.setRecord(2, names.getBytes(), 0, 30);
        rs.setRecord(3, s, 0, 40);
        rs.setRecord(4, "XYZ".getBytes(), 0, 3);
        rs.closeRecordStore();
        phone.restart();
    }
}
