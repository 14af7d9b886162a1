/*
 * Drives the throwing game through its menus with key presses, reading and writing the game's
 * fields through the inherited reflection helpers. Each test waits on state fields instead of
 * fixed delays. The tests check cursor wrapping, the option flags in keyStates, help scrolling,
 * highscore paging, and that EXIT writes the record store for a restart to read back.
 */
package com.sellaza.games.AthleteXXLThrowing;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenusTest extends GameBase {
    /**
     * Record 3 of this store holds the option flags and record 2 the best scores, as the exit test
     * reads them.
     */
    static final String STORE = "AthleteXXLThrowing.xen";

    @Test
    public void loadingThenPressAnyButtonThenMainMenuOfSevenItems() {
        mainMenu(0);
        screen(4);
        phone.keys(100, LEFT, K5); // BACK
        screen(2);
        for (int k = 0; k < 7; k++) phone.keys(100, DOWN);
        // Seven DOWN presses from item 0 land back on 0 only if the cursor wraps after the seventh
        // item.
        until("cursor wraps after seven items", "menuIndex2", 0, 5000);
        // the selection frame is drawn in black around the first item
        phone.waitFor("the frame around the first item", new com.sellaza.test.Phone.Condition() {
            public boolean holds() {
                int[] px = phone.screen();
                boolean black = false;
                // Row 96 of the 176-pixel-wide buffer starts at index 96 * 176. Any opaque black
                // pixel from x 40 to 135 counts as the frame.
                for (int x = 40; x < 136; x++) black |= px[96 * 176 + x] == 0xff000000;
                return black;
            }
        }, 5000);
    }

    @Test
    public void optionsSwitchMusicAndSound() {
        mainMenu(3);
        screen(25);
        // The cursor opens on index 2. One UP reaches 1, which toggles sound, and a second UP
        // reaches 0, which toggles music.
        assertEquals(2, i("optionIndex"));
        phone.keys(100, UP, K5);
        phone.waitFor("sound off", new com.sellaza.test.Phone.Condition() {
            public boolean holds() { return !((boolean[]) get("keyStates"))[1]; }
        }, 5000);
        phone.keys(100, UP);
        until("cursor on MUSIC", "optionIndex", 0, 5000);
        phone.keys(100, K5);
        phone.waitFor("music off", new com.sellaza.test.Phone.Condition() {
            public boolean holds() { return !((boolean[]) get("keyStates"))[0]; }
        }, 5000);
        assertTrue(((boolean[]) get("keyStates"))[1] == false);
        phone.keys(100, UP, K5); // wraps to MAIN MENU
        screen(2);
    }

    @Test
    public void helpScrollsAndReturns() {
        mainMenu(4);
        screen(3);
        assertEquals(1000, i("attempts"));
        phone.keys(100, DOWN, DOWN, DOWN, UP);
        // Three DOWN presses and one UP net two lines, so each key moves one line.
        until("scrolled", "scrollOffset", 2, 5000);
        phone.keys(100, K5);
        screen(2);
    }

    @Test
    public void highscoresPerDiscipline() {
        mainMenu(5);
        screen(26);
        phone.keys(100, RIGHT);
        until("next discipline", "lastEventType", 1, 5000);
        phone.keys(100, LEFT, LEFT);
        // Two LEFT presses from 1 pass 0 and wrap to 3.
        until("wraps to hammer", "lastEventType", 3, 5000);
        assertEquals(5000, ((int[]) get("bestScoreByRound"))[3]);
        phone.keys(100, K5);
        screen(2);
    }

    @Test
    public void exitSavesAndNextStartReadsBack() throws Exception {
        mainMenu(3);
        screen(25);
        // From index 2, two UP presses reach MUSIC and turn it off. Two DOWN presses then return
        // to MAIN MENU.
        phone.keys(100, UP, UP, K5, DOWN, DOWN, K5); // MUSIC OFF, MAIN MENU
        screen(2);
        ((int[]) get("bestScoreByRound"))[2] = 2345;
        ((String[]) get("bestNamesByDiscipline"))[2] = "TESTNAME";
        for (int k = 0; k < 3; k++) phone.keys(100, DOWN); // 3 -> 6 EXIT
        until("EXIT", "menuIndex2", 6, 5000);
        phone.keys(100, K5);
        phone.waitFor("MIDlet ended", new com.sellaza.test.Phone.Condition() {
            public boolean holds() { return phone.ended(); }
        }, 10000);
        byte[] flags = phone.record(STORE, 3);
        assertEquals(0, flags[0]);
        assertEquals(1, flags[1]);
        byte[] best = phone.record(STORE, 2);
        // Bytes 8 to 11 of record 2, read big-endian, must hold the 2345 written to entry 2.
        assertEquals(2345, (best[8] & 0xff) << 24 | (best[9] & 0xff) << 16 | (best[10] & 0xff) << 8 | best[11] & 0xff);
        phone.restart();
        screen(1);
        assertEquals(2345, ((int[]) get("bestScoreByRound"))[2]);
        assertEquals("TESTNAME", ((String[]) get("bestNamesByDiscipline"))[2]);
        assertFalse(((boolean[]) get("keyStates"))[0]);
    }
}
