package com.sellaza.games.XRally;

import static org.junit.Assert.*;
import org.junit.Test;

public class MenuTest extends XRallyTest {
    @Test
    public void languageThenMenuAndExitPrompt() {
        phone = com.sellaza.test.Phone.start("com.sellaza.games.XRally.XRallyMain", 176, 204);
        game = (XRallyCanvas) phone.current();
        keys(-2);                            // the language list comes first
        assertEquals("ENGLISH", game.font.strings[0]);
        keys(-1, FIRE);
        assertEquals("START", game.font.pages[0]);
        until("the selection box behind START", () -> pixel(88, 69) == 0xFFFFAE00);
        keys(-1, UP);
        // behind EXIT, drawn after the other entries' glyphs: their clip is this canvas
        until("the box behind EXIT", () -> pixel(88, 126) == 0xFFFFAE00);
        assertEquals(0xFF000000, pixel(88, 69));  // START's row is the black background again
        keys(14, SELECT);
        keys(-1, SELECT);                    // the prompt starts on NO
        keys(14, BACK);
        phone.keys(150, UP);
        phone.press(SELECT);          // YES: the game ends at once, nothing takes the release
        until("the end", () -> phone.ended());
        assertNotNull(phone.record("xrally", 1));
        assertNotNull(phone.record("xrally", 2));
    }
}
