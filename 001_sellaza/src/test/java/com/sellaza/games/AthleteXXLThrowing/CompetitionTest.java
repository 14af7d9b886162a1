package com.sellaza.games.AthleteXXLThrowing;

import static org.junit.Assert.*;

import org.junit.Test;

import com.sellaza.common.FixedMath;

public class CompetitionTest extends GameBase {

    /** TOURNAMENT, EASY, a new look, START: the first round's table. */
    void tournamentTable() {
        mainMenu(1);
        screen(12);
        phone.keys(100, UP);
        until("EASY", "menuIndex2", 0, 5000);
        phone.keys(100, K5);
        screen(24);
        phone.keys(100, DOWN, RIGHT, UP);
        until("look changed", "editField", 0, 5000);
        assertEquals(2, ((int[]) get("attemptOrder"))[0]);
        phone.keys(100, K5);
        screen(10);
        assertEquals(4, i("athleteCount"));
        phone.keys(100, K5); // round intro
        phone.waitFor("table", new com.sellaza.test.Phone.Condition() {
            public boolean holds() { return !b("awaitingRelease"); }
        }, 5000);
    }

    void discusFoul(int back) {
        holdAndTap();
        until("discus in flight", "phase", 4, 15000);
        phone.keys(100, K6);
        screen(22);
        phone.keys(100, K5);
        screen(back);
    }

    @Test
    public void tournamentRoundSimulateSkipAllRankAndConfirmQuit() {
        tournamentTable();
        phone.keys(100, K0); // pause on the table: CONTINUE / MAIN MENU
        screen(21);
        phone.keys(100, K5);
        screen(10);
        phone.keys(100, K5); // the player's turn
        screen(7);
        discusFoul(10);
        until("foul recorded", "attemptNumber", 2, 5000);
        int[][][] scores = (int[][][]) get("scores");
        assertEquals(0, scores[0][0][0] + scores[0][0][1]);
        phone.keys(100, LEFT); // simulate one computer throw
        until("one simulated", "attemptNumber", 3, 5000);
        int[][] order = (int[][]) get("order");
        assertTrue(scores[0][order[0][1]][0] + scores[0][order[0][1]][1] > 0);
        phone.keys(100, K5); // skip all
        until("all thrown", "attemptNumber", 11, 10000);
        phone.keys(100, K5);
        until("next round", "playerIndex", 1, 5000);
        for (int k = 0; k < 9; k++) {
            int a = order[0][k], c = order[0][k + 1];
            assertTrue(scores[0][a][0] + scores[0][a][1] >= scores[0][c][0] + scores[0][c][1]);
        }
        assertEquals(0, order[0][9]); // the fouling player ranks last
        phone.keys(100, K5); // intro of round 2
        phone.keys(100, K0);
        screen(21);
        phone.keys(100, DOWN, K5); // MAIN MENU asks first
        screen(14);
        phone.keys(100, RIGHT); // YES
        screen(2);
        assertEquals(1, i("menuIndex2"));
    }

    void lastDisciplineDone() throws Exception {
        set("disciplineIndex", 3);
        set("selectedDiscipline", 4);
        set("attemptNumber", 1);
        phone.keys(100, K5);
        screen(11);
    }

    @Test
    public void qualificationFinalsAndCongratulations() throws Exception {
        tournamentTable();
        // the player tops every discipline (order is the start order 0..10)
        lastDisciplineDone();
        int[][][] scores = (int[][][]) get("scores");
        assertEquals(0, scores[4][0][0]);
        assertEquals(36, scores[4][0][1]); // 9 points in each of 4 disciplines
        assertEquals(0, i("finalsFlag")); // QUAL. RESULTS
        phone.keys(100, K5); // PLAY FINALS
        screen(10);
        assertEquals(1, i("finalsFlag"));
        assertEquals(6, i("attemptsPerRound"));
        phone.keys(100, K5);
        phone.waitFor("table", new com.sellaza.test.Phone.Condition() {
            public boolean holds() { return !b("awaitingRelease"); }
        }, 5000);
        lastDisciplineDone();
        phone.keys(100, K5);
        screen(23);
        assertEquals(2, i("placeIndex")); // FIRST PLACE
        phone.keys(100, K5, K5);
        screen(2);
    }

    /** Fire on the table and round intros until a throw starts, then a throw; a foul is a key in flight or the javelin line overrun. */
    void turn(boolean foul) {
        for (int k = 0; k < 5 && i("nextScreen") != 7; k++) phone.keys(150, K5);
        screen(7);
        int d = i("selectedDiscipline");
        if (d == 1) {
            for (int k = 0; k < 400 && i("phase") != (foul ? 5 : 2); k++) phone.keys(20, K4, K6);
            if (!foul) phone.hold(K5, 400);
        } else {
            holdAndTap();
            if (foul) {
                until("a key now fouls", d == 3 ? "throwPhase" : "phase", d == 3 ? 0 : 4, 15000);
                phone.keys(100, K6);
            }
        }
        screen(22);
        assertEquals(foul, i("phase") == 5);
        phone.keys(100, K5);
        screen(17);
    }

    @Test
    public void multiplayerSetupTableAndResults() throws Exception {
        mainMenu(2);
        screen(15);
        phone.keys(100, DOWN, RIGHT, UP);
        until("three players", "maxAthlete", 3, 5000);
        phone.keys(100, DOWN, LEFT, UP);
        until("two players", "maxAthlete", 2, 5000);
        until("START", "menuIndex", 0, 5000);
        phone.keys(100, K5);
        screen(16);
        int[] looks = (int[]) get("order2");
        for (int k = 1; k < 6; k++) assertTrue(looks[k] != looks[k - 1]);
        java.lang.reflect.Field offsets = TileSprite.class.getDeclaredField("offsets");
        offsets.setAccessible(true);
        final TileSprite shown = (TileSprite) get("athlete");
        final int[] first = ThrowingGame.eventParams[looks[0]];
        phone.waitFor("first player's look", new com.sellaza.test.Phone.Condition() {
            public boolean holds() throws Exception { return offsets.get(shown) == first; }
        }, 5000);
        phone.keys(100, RIGHT, RIGHT, K5);
        screen(17);
        assertEquals(2, i("attemptsPerRound"));
        // two rounds of each discipline, A then B: A throws in the first round, every other turn fouls
        for (int k = 0; k < 16; k++) turn(k % 4 != 0);
        phone.keys(100, K5);
        screen(19); // FINAL RESULTS: A won every discipline (2 points each), B came second (1 point)
        int[][] ranking = ((int[][][]) get("scores"))[4];
        assertArrayEquals(new int[]{0, 8}, ranking[0]);
        assertArrayEquals(new int[]{1, 4}, ranking[1]);
        // then TOURNAMENT: screen 24 shows the look the player has picked, not a multiplayer one
        phone.keys(100, K5);
        screen(2);
        phone.keys(100, UP, K5);
        screen(12);
        phone.keys(100, UP);
        until("EASY", "menuIndex2", 0, 5000);
        phone.keys(100, K5);
        screen(24);
        phone.screen();
        assertSame(ThrowingGame.eventParams[((int[]) get("attemptOrder"))[0]], offsets.get(get("athlete")));
    }

    @Test
    public void spritePaletteAndFixedMath() throws Exception {
        ThrowingGame game = AXXLTMain.game;
        game.tables[4][22] = 0x34; // look row {1,...}: second sky colour set, little-endian 0x0234
        game.tables[4][23] = 0x02;
        TileSprite sprite = new TileSprite(game, new int[]{1, 0, 0, 0}, 2, 2);
        java.lang.reflect.Field f = TileSprite.class.getDeclaredField("palette");
        f.setAccessible(true);
        short[] palette = (short[]) f.get(sprite);
        assertEquals(0, palette[0]);
        assertEquals((short) 0xf234, palette[1]);
        assertEquals((short) 0xf000, palette[2]);
        assertEquals(2915, palette[30]);
        assertEquals(3427, palette[31]);
        assertEquals(98304, FixedMath.divide(3 << 16, 2 << 16));
        assertEquals(3 << 16, FixedMath.multiply(98304, 2 << 16));
        assertEquals(384, FixedMath.divideFine(3, 2));
        assertEquals(65536, FixedMath.sin(90));
        assertEquals(-(FixedMath.sin(30)), FixedMath.sin(210));
    }
}
