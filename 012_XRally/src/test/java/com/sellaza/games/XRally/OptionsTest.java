package com.sellaza.games.XRally;

import static org.junit.Assert.*;
import org.junit.Test;

public class OptionsTest extends XRallyTest {
    @Test
    public void languageResetTimesMusicBack() {
        boot();
        keys(1, DOWN, SELECT);
        keys(-2, SELECT);                      // LANGUAGE
        keys(1, SELECT);
        keys(13, DOWN, SELECT);                // RESET TIMES: the prompt starts on NO
        keys(1, SELECT);
        keys(13, SELECT);
        keys(1, UP, SELECT);                   // YES (the race test shows what it resets)
        keys(1, DOWN, SELECT);
        assertFalse(game.soundOn);             // MUSIC off
        keys(1, SELECT);
        assertTrue(game.soundOn);
        keys(-1, DOWN, SELECT);                // BACK
    }
}
