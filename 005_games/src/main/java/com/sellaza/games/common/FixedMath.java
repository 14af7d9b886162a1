/*
 * Integer arithmetic on 16.16 fixed-point values, where the low 16 bits hold the fraction. It also
 * provides a table-driven sine over whole degrees, linear interpolation and range wrapping.
 * Multiplication and division widen to long for their intermediate results.
 */
package com.sellaza.games.common;

public final class FixedMath {

	public static final int toFixed(int n) { return (n << 16); }

	public static final int toInt(int x) { return (x >> 16); }

	public static final int add(int x, int y) { return (x + y); }
	public static final int sub(int x, int y) { return (x - y); }

	public static final int mul(int x, int y) {
		// Example: 1.5 (98304) times 2.0 (131072) gives 12884901888, and shifting right by 16
		// gives 196608, which is 3.0.
		long m = ((long)x * (long)y);
		return (int) (m >> 16);
	}

	public static final int div(int x, int y) {
		// The dividend is pre-shifted by 32 and the quotient shifted back by 16, keeping 16
		// fraction bits. Example: 3.0 / 2.0 gives 98304, which is 1.5. A zero divisor returns 0.
		long m = ((long)x << 32);
		long n = 0;
		if (y != 0) n = (m / y);
		return (int) (n >> 16);
	}

    // Sines of 0..89 degrees in 16.16 fixed point, stored as unsigned 16-bit values.
    private static final short sinTable[] = {
        0, 1143, 2287, 3429, 4571,
        5711, 6850, 7986, 9120, 10252,
        11380, 12504, 13625, 14742, 15854,
        16961, 18064, 19160, 20251, 21336,
        22414, 23486, 24550, 25606, 26655,
        27696, 28729, 29752, 30767, 31772,
        32767, -31783, -30808, -29843, -28889,
        -27947, -27015, -26096, -25189, -24293,
        -23411, -22541, -21684, -20841, -20011,
        -19196, -18394, -17607, -16834, -16076,
        -15333, -14605, -13893, -13197, -12517,
        -11853, -11205, -10573, -9959, -9361,
        -8781, -8217, -7672, -7143, -6633,
        -6141, -5666, -5210, -4773, -4353,
        -3953, -3571, -3208, -2864, -2539,
        -2234, -1947, -1680, -1433, -1205,
        -996, -807, -638, -489, -360,
        -250, -160, -90, -40, -10
    };

	public static final int sin(int angle) {
		int sin;
		// Angles are first reduced to 0..359, so negative angles work: -30 becomes 330, which uses
		// sinTable[30] negated. Quadrants two to four reuse the first-quadrant table by symmetry.
		// The mask turns stored negative shorts back into their values above 32767.
		int a = angle % 360;
		if (a < 0) a += 360;
		if (a == 0 | a == 180 | a == 360) sin = 0;
		else if (a == 90) sin = 65536;
		else if (a == 270) sin = -65536;
		else if (a < 90) sin = sinTable[a] & 0x0000FFFF;
		else if (a > 90 & a < 180) sin = sinTable[180 - a] & 0x0000FFFF;
		else if (a > 180 & a < 270) sin = -(sinTable[a - 180] & 0x0000FFFF);
		else if (a > 270 & a < 360) sin = -(sinTable[360 - a] & 0x0000FFFF);
        else sin = 0;
		return sin;
	}

    // Linear interpolation from p1 to p2 by the fixed-point factor p3.
    public static final int lerp(int p1, int p2, int p3) {
        // Computes p1 + (p2 − p1)·p3, so a p3 of 0 gives p1 and a p3 of 65536 gives p2.
        return add(mul(sub(p2, p1), p3), p1);
    }

    public static final int wrap(int p1, int min, int max) {	
        // Example: wrap(370, 0, 360) returns 10.
        return min + Math.abs(p1 % (max - min));
    }

}
