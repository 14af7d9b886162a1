/*
 * Checks the home menu of the stunt game: the logo screen, how the five entries cycle in both
 * directions, the centred title, and each entry's sub-screen. Screens and selections are read from
 * private fields through Ride. The last test quits and checks the four records written to the
 * BMXRacer store.
 */
package com.sellaza.games.XBikeStunts;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void logoThenHomeMenuCyclesItsFiveEntries() throws Exception {
        Ride r = new Ride();
        // Screen -2 is the logo, shown before the home menu (screen 0).
        assertEquals(-2, r.field("screen"));
        r.waitScreen(0);
        assertEquals(0, r.field("selection"));
        // RIGHT, 8 and 6 each move one entry on, so four presses go from 0 to 4.
        r.phone.keys(100, Ride.RIGHT, 56, 54, Ride.RIGHT);
        r.phone.waitFor("QUIT", () -> r.field("selection") == 4, 3000);
        // DOWN goes on past the last entry back to 0, and 2 (code 50) goes back from 0 to 4.
        r.phone.keys(100, Ride.DOWN);
        r.phone.waitFor("back to TRACK RACE", () -> r.field("selection") == 0, 3000);
        r.phone.keys(100, 50);
        r.phone.waitFor("QUIT again", () -> r.field("selection") == 4, 3000);
    }

    /** The title (sprite 10, 96x32, here painted red) is centred: on the 65-pixel-high screen it reaches row 44. */
    @Test
    public void homeMenuTitleIsCentred() throws Exception {
        Ride r = new Ride();
        r.waitScreen(0);
        java.lang.reflect.Field f = XBikeStunts.class.getDeclaredField("spritePixels");
        f.setAccessible(true);
        // Fills sprite 10's pixels with one colour value, which the screen shows as opaque red.
        java.util.Arrays.fill(((short[][]) f.get(r.game()))[10], (short) 0xFF00);
        // screen() is row-major at 96 pixels a row, so 44*96+48 is column 48 of row 44.
        r.phone.waitFor("the title at row 44", () -> r.phone.screen()[44 * 96 + 48] == 0xFFFF0000, 3000);
    }

    /** OPTIONS toggles vibra, HIGHSCORE and HELP go back to their entry, QUIT saves and ends. */
    @Test
    public void optionsHighscoreHelpAndQuitSaves() throws Exception {
        Ride r = new Ride();
        r.waitScreen(0);
        assertTrue(r.game().vibraEnabled);
        r.phone.keys(100, Ride.RIGHT, Ride.FIVE);
        r.waitScreen(1);
        r.phone.keys(100, Ride.FIVE);
        r.phone.waitFor("VIBRA NO", () -> !r.game().vibraEnabled, 3000);
        r.phone.keys(100, Ride.SOFT2);
        r.waitScreen(0);
        // Backing out of a sub-screen leaves the selection on the entry that opened it.
        assertEquals(1, r.field("selection"));
        r.phone.keys(100, Ride.RIGHT, Ride.FIVE);
        r.waitScreen(2);
        r.phone.keys(100, Ride.SOFT2);
        r.waitScreen(0);
        r.phone.keys(100, Ride.RIGHT, Ride.FIVE);
        r.waitScreen(3);
        r.phone.hold(56, 600);
        assertTrue(r.field("scrollOffset") < 0);
        r.phone.keys(100, Ride.SOFT2);
        r.waitScreen(0);
        assertEquals(3, r.field("selection"));
        r.phone.keys(100, Ride.RIGHT);
        r.phone.press(Ride.FIVE);
        r.phone.waitFor("the end", () -> r.phone.ended(), 5000);
        // Record 1 holds the two control bytes, record 2 holds ten 3-letter names, record 3 holds
        // 4-byte big-endian scores, and record 4 holds the current initials.
        assertArrayEquals(new byte[] {0, 0}, r.phone.record("BMXRacer", 1));
        assertEquals("CSTAMEMDFJARJADAMIAAAGOAMP3DUP", new String(r.phone.record("BMXRacer", 2)));
        // The first score's two low bytes give 0x2710, which is 10000.
        assertEquals(0x2710, r.phone.record("BMXRacer", 3)[3] & 0xff | (r.phone.record("BMXRacer", 3)[2] & 0xff) << 8);
        assertEquals("AAA", new String(r.phone.record("BMXRacer", 4)));
    }
}
