/*
 * Integer helpers for 16.16 fixed-point arithmetic, where the upper 16 bits hold the whole part
 * and the lower 16 the fraction, plus a helper that folds a value into a range.
 */
package com.sellaza.common;

public class FixedMath
{
  private static final short[] sineTable =
          {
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
                  -996, -807, -638, -489, -360, -250, -160, -90, -40, -10
          };

  public static int toFixed(int num)
  {
    return num << 16;
  }

  public static int toInt(int num)
  {
    return num >> 16;
  }

  /**
   * Widening to long keeps the full product: 1.5 (98304) times 2.0 (131072) gives 196608, which is
   * 3.0.
   */
  public static int multiply(int a, int b)
  {
    return (int) (((long) a * b) >> 16);
  }

  /**
   * Shifting the dividend by 32 and the quotient back by 16 keeps fraction bits: 3.0 / 2.0 yields
   * 98304, which is 1.5. A zero divisor returns 0.
   */
  public static int divide(int a, int b)
  {
    int result = 0;

    if (b != 0)
    {
      long a64 = ((long) a) << 32;
      long b64 = b;
      result = (int) ((a64 / b64) >> 16);
    }

    return result;
  }

  /**
   * Uses the absolute remainder, so negatives fold upward: val -7 in [0, 5) gives 2. Equal lo and
   * hi throw ArithmeticException.
   */
  public static int wrapToRange(int val, int lo, int hi)
  {
    int range = hi - lo;
    return lo + Math.abs(val % range);
  }
}
