package com.sellaza.games.Adventure;

/**
 * Where one glyph stands in a font strip.
 */
final class GlyphInfo {
    byte x;

    byte y;

    byte width;
}
