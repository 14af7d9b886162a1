/*
 * Pins FixedMath's 16.16 fixed-point helpers and its degree sine to known values.
 */
package com.sellaza.games.HeadSkiCup2005;

import static org.junit.Assert.*;

import org.junit.Test;

import com.sellaza.games.common.FixedMath;

public class FixedMathTest {
    @Test
    public void sixteenDotSixteen() {
        assertEquals(196608, FixedMath.toFixed(3));
        // -0.5 becomes -1, so toInt rounds down rather than toward zero.
        assertEquals(-1, FixedMath.toInt(-32768));
        assertEquals(393216, FixedMath.mul(131072, 196608));
        assertEquals(131072, FixedMath.div(393216, 196608));
        // Division by zero gives 0 instead of throwing.
        assertEquals(0, FixedMath.div(65536, 0));
        assertEquals(32768, FixedMath.lerp(0, 65536, 32768));
        assertEquals(10, FixedMath.wrap(370, 0, 360));
    }

    @Test
    public void sineOverTheCircle() {
        assertEquals(0, FixedMath.sin(0));
        assertEquals(65536, FixedMath.sin(90));
        assertEquals(-65536, FixedMath.sin(270));
        // The expected value is 32767, one under 0.5 in 16.16.
        assertEquals(32767, FixedMath.sin(30));
        assertEquals(FixedMath.sin(30), FixedMath.sin(150));
        // By symmetry, sin(240) is the negative of sin(60).
        assertEquals(-FixedMath.sin(60), FixedMath.sin(240));
        assertEquals(33753, FixedMath.sin(31));
    }
}
