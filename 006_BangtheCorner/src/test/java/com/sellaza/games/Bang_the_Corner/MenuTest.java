package com.sellaza.games.Bang_the_Corner;

import static org.junit.Assert.*;
import org.junit.Test;

public class MenuTest extends RallyTest {
    @Test
    public void exitPromptYesEndsTheGame() {
        boot();
        // the selection box (orange) sits behind the first entry, START, and moves with the cursor
        until("the box behind START", () -> pixel(88, 61) == 0xFFFFAE00);
        keys(-1, UP);
        assertEquals(3, game.menuSelection);
        until("the box behind EXIT", () -> pixel(88, 118) == 0xFFFFAE00);
        assertEquals(0xFF000000, pixel(88, 61)); // START's row is the black background again
        keys(14, FIRE);
        keys(-1, FIRE);            // the prompt starts on NO
        keys(14, FIRE);
        phone.keys(150, UP);
        phone.press(FIRE);          // YES: the game ends at once, nothing takes the release
        until("the end", () -> phone.ended());
        assertNotNull(phone.record("xrally", 1));
        assertNotNull(phone.record("xrally", 2));
    }
}
