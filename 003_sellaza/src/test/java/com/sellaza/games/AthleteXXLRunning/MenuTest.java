/*
 * Checks the running game's menus through the Game helper. It covers the title key, the option
 * toggles in GameBaseCanvas's static flags, the help and highscore screens, and the exit save read
 * back after a restart. The last test feeds a palette into a stored PNG and checks the chunk and
 * CRC that ChunkDecoder builds.
 */
package com.sellaza.games.AthleteXXLRunning;

import static org.junit.Assert.*;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.sellaza.common.ChunkDecoder;
import com.sellaza.common.GameBaseCanvas;

public class MenuTest {
    @Test
    public void anyKeyLeadsFromTheTitleToTheMainMenu() {
        Game g = new Game();
        // 53 is the MIDP code of the 5 key; any key leaves the title.
        g.keys(53);
        g.state(2);
    }

    @Test
    public void optionsToggleMusicAndSound() {
        Game g = new Game();
        // The flags are static and outlive a restart in the same JVM, so the test compares them
        // against their values at the start.
        final boolean music = GameBaseCanvas.musicEnabled, sound = GameBaseCanvas.sfxEnabled;
        g.menu(3);
        g.state(27);
        g.keys(Game.F);
        g.phone.waitFor("music toggled", () -> GameBaseCanvas.musicEnabled != music, 5000);
        g.keys(Game.D, Game.F);
        g.phone.waitFor("sound toggled", () -> GameBaseCanvas.sfxEnabled != sound, 5000);
        g.keys(Game.D, Game.F);
        g.state(2);
    }

    @Test
    public void helpScrollsToTheEndOfItsText() {
        Game g = new Game();
        g.menu(4);
        g.state(3);
        // Thirty-five presses overshoot the text; the scroll stops at 30, its last position.
        for (int i = 0; i < 35; i++) g.phone.keys(20, Game.D);
        g.phone.waitFor("the last page", () -> g.num("infoScroll") == 30, 5000);
        g.keys(Game.U);
        g.phone.waitFor("a line back", () -> g.num("infoScroll") == 29, 5000);
        g.keys(Game.F);
        g.state(2);
    }

    @Test
    public void highscoresShowEachRace() {
        Game g = new Game();
        g.menu(5);
        g.state(26);
        // LEFT gives index 3. The two RIGHT presses then pass the wrap and reach 1.
        g.keys(Game.L);
        g.phone.waitFor("steeplechase", () -> g.num("highscoreIndex") == 3, 5000);
        g.phone.waitFor("its time", () -> "02:09:26".equals(((String[]) g.get("highscoreValues"))[1]), 5000);
        g.keys(Game.R, Game.R);
        g.phone.waitFor("100 m", () -> g.num("highscoreIndex") == 1, 5000);
        g.keys(Game.F);
        g.state(2);
    }

    @Test
    public void exitSavesTheOptionsAndTheNextStartReadsThem() {
        Game g = new Game();
        g.menu(3);
        g.state(27);
        final boolean sound = GameBaseCanvas.sfxEnabled;
        // D, F toggles sound; the next D, F picks the third row, which leads back to the main
        // menu.
        g.keys(Game.D, Game.F, Game.D, Game.F);
        g.state(2);
        assertEquals(!sound, GameBaseCanvas.sfxEnabled);
        g.item(6);
        g.phone.waitFor("the end", () -> g.phone.ended(), 10000);
        assertEquals(!sound ? 1 : 0, g.phone.record("AthleteXXLRunning.xen", 3)[0]);
        // The flag is reset before the restart, so the later check proves the value came from the
        // store.
        GameBaseCanvas.sfxEnabled = sound;
        g.phone.restart();
        g.started();
        assertEquals(!sound, GameBaseCanvas.sfxEnabled);
    }

    @Test
    public void runnerPaletteGoesIntoTheStripWithItsCrc() {
        Game g = new Game();
        byte[] png = g.c.tables[1];
        byte[] palette = new byte[96];
        for (int i = 0; i < palette.length; i++) palette[i] = (byte) (i * 7 + 1);
        ChunkDecoder decoder = new ChunkDecoder();
        decoder.decode(png, palette);
        byte[] b = decoder.buffer;
        // ISO-8859-1 maps each byte to one char, so the string index of PLTE is its byte offset.
        // Per PNG, the chunk data starts 4 bytes after the type.
        int p = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("PLTE");
        for (int i = 0; i < 96; i++) assertEquals(palette[i], b[p + 4 + i]);
        CRC32 crc = new CRC32();
        // The CRC covers the 4 type bytes plus the 96 palette bytes, 100 in all. The stored value
        // follows big-endian at p + 100.
        crc.update(b, p, 100);
        long stored = ((b[p + 100] & 0xFFL) << 24) | ((b[p + 101] & 0xFF) << 16) | ((b[p + 102] & 0xFF) << 8) | (b[p + 103] & 0xFF);
        assertEquals(crc.getValue(), stored);
        assertEquals(1152, Image.createImage(b, 0, b.length).getHeight());
    }
}
