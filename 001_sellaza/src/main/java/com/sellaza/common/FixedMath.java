package com.sellaza.common;

/**
 * Functions for 16.16 fixed-point arithmetic.
 *
 * Fixed-point arithmetic uses an int to store a fractional
 * number by having a given number of bits used for decimal
 * places; here the low 16 bits.
 */
public class FixedMath {

    /**
     * Covers 0..89 degrees; 90 is handled separately in sin. Masking with 0xffff turns the
     * negative entries back into their unsigned values.
     */
    private static final short[] sineTable =
            {
                    /* sine of 0..89 degrees in 16.16 fixed point; values above
                    32767 are stored as negative shorts, only the low 16 bits are used. */
                    0, 1143, 2287, 3429, 4571, 5711, 6850, 7986,
                    9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961,
                    18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606,
                    26655, 27696, 28729, 29752, 30767, 31772, 32767, -31783,
                    -30808, -29843, -28889, -27947, -27015, -26096, -25189, -24293,
                    -23411, -22541, -21684, -20841, -20011, -19196, -18394, -17607,
                    -16834, -16076, -15333, -14605, -13893, -13197, -12517, -11853,
                    -11205, -10573, -9959, -9361, -8781, -8217, -7672, -7143,
                    -6633, -6141, -5666, -5210, -4773, -4353, -3953, -3571,
                    -3208, -2864, -2539, -2234, -1947, -1680, -1433, -1205,
                    -996, -807, -638, -489, -360, -250, -160, -90,
                    -40, -10
            };

    /**
     * 3 becomes 196608. Inputs outside -32768..32767 overflow.
     */
    public static int toFixed(int i) {
        return i << 16;
    }

    /**
     * The arithmetic shift floors toward negative: -1.5 (-98304) gives -2.
     */
    public static int toInt(int i) {
        return i >> 16;
    }

    /**
     * Returns the sum of f1 and f2 as an int in fixed-point form.
     */
    public static int add(int f1, int f2) {
        return f1 + f2;
    }

    /**
     * Returns the product of f1*f2, in fixed-point form as an integer.
     */
    public static int multiply(int f1, int f2) {
        // The long product keeps the upper bits. For example, 1.5 * 2.0 = 98304 * 131072 >> 16 =
        // 196608, which is 3.0.
        return (int) (((long) f1 * (long) f2) >> 16);
    }

    /**
     * Returns fixed-point result of f1:f2, or 0 when f2 is 0.
     */
    public static int divide(int f1, int f2) {
        // Shifting left by 32 and then right by 16 leaves 16 fraction bits. 3.0 / 2.0 gives 98304,
        // which is 1.5.
        return f2 == 0 ? 0 : (int) (((((long) f1) << 32) / f2) >> 16);
    }

    /**
     * Returns f1:f2 with 8 fraction bits, or 0 when f2 is 0.
     */
    public static int divideFine(int f1, int f2) {
        // The result has 8 fraction bits: integers 3 and 2 give 384, which is 1.5 * 256.
        return f2 == 0 ? 0 : (int) ((((long) f1 << 16) / f2) >> 8);
    }

    /**
     * Returns the sine of the integer angle given in degrees,
     * as a fixed-point number.
     */
    public static int sin(int i) {
        int angle = i % 360;
        if (angle < 0) angle += 360;// wrap negative angles into 0..359
        // check the obvious cases first: 0, 180, 360, 90, 270
        if ((angle == 0) | (angle == 180) | (angle == 360)) return 0;
        if (angle == 90) return 65536;
        if (angle == 270) return -65536;
        // then check the symmetrical cases:
        if (angle < 90) return sineTable[angle] & 0xffff;
        if ((angle > 90) & (angle < 180)) return sineTable[180 - angle] & 0xffff;
        if ((angle > 180) & (angle < 270)) return -(sineTable[angle - 180] & 0xffff);
        if ((angle > 270) & (angle < 360)) return -(sineTable[360 - angle] & 0xffff);
        return 0; // never reached
    }

}
