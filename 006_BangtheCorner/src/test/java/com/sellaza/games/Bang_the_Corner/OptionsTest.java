package com.sellaza.games.Bang_the_Corner;

import static org.junit.Assert.*;
import org.junit.Test;

public class OptionsTest extends RallyTest {
    @Test
    public void resetTimesSoundMusicBack() {
        boot();
        keys(1, DOWN, FIRE);
        keys(13, FIRE);                        // RESET TIMES: the prompt starts on NO
        keys(1, FIRE);
        keys(13, FIRE);
        keys(1, UP, FIRE);                     // YES (the race test shows what it resets)
        keys(1, DOWN, FIRE);
        assertFalse(game.soundEnabled);
        keys(1, DOWN, FIRE);
        assertFalse(game.musicEnabled);
        keys(1, FIRE);
        assertTrue(game.musicEnabled);
        keys(-1, DOWN, FIRE);                  // BACK
    }
}
