/*
 * Patches a PNG held in memory with a new palette: the image bytes are copied into a reusable
 * buffer, the first PLTE chunk is found by scanning for its type bytes, its colour entries are
 * overwritten with RGB triples from rawData, and its CRC-32 is recomputed so the result stays a
 * valid PNG. The CRC lookup table is built once in the static block and shared by all instances.
 */
package com.sellaza.common;

public class ChunkDecoder
{
  private static int[] crcTable;
  public byte[] buffer;

  public ChunkDecoder()
  {
    buffer = null;
    System.gc();
  }

  public void decode(byte[] png, byte[] rawData)
  {
    // Copies the PNG into the buffer and replaces the data of its first
    // PLTE chunk with the given palette, recomputing the chunk CRC.

    // alloc only when needed
    if (buffer == null)
    {
      buffer = null;
      System.gc();
      // The buffer is sized by the first PNG decoded; a later, longer PNG makes the arraycopy
      // below throw.
      buffer = new byte[png.length];
    }
    byte[] b = buffer;

    int offset = 0;
    int end = png.length - 4;
    int length;

    System.arraycopy(png, 0, buffer, 0, png.length);

    offset = 0;
    int p = offset;

    int cpos = 0;
    // If no PLTE type is found, the buffer is left as a plain copy of the input.
    while (cpos < end)
    {
      byte b0 = png[p + 0];
      byte b1 = png[p + 1];
      byte b2 = png[p + 2];
      byte b3 = png[p + 3];

      if (b0 == 'P' && b1 == 'L' && b2 == 'T' && b3 == 'E')
      {
        int temps = p - 4;
        // The big-endian chunk length sits in the 4 bytes before the type; length / 3 entries are
        // replaced, so rawData must hold at least that many triples.
        length = ((png[temps + 0] << 24)
                | ((png[temps + 1] & 0xFF) << 16)
                | ((png[temps + 2] & 0xFF) << 8)
                | (png[temps + 3] & 0xFF));
        int tempy = 0xB45776AA;
        int tempb, tempg, tempr;
        int temps2 = 0;
        int l3 = length / 3;

        p += 4;

        for (int i = 0; i < l3; i++)
        {
          tempr = rawData[temps2 + 0] & 0xFF;
          tempg = rawData[temps2 + 1] & 0xFF;
          tempb = rawData[temps2 + 2] & 0xFF;

          //color
          b[p + 0] = (byte) tempr;
          b[p + 1] = (byte) tempg;
          b[p + 2] = (byte) tempb;

          //crc
          tempy = crcTable[(tempy ^ tempr) & 255] ^ (tempy >>> 8);
          tempy = crcTable[(tempy ^ tempg) & 255] ^ (tempy >>> 8);
          tempy = crcTable[(tempy ^ tempb) & 255] ^ (tempy >>> 8);

          temps2 += 3;
          p += 3;
        }
        // The final inversion completes the CRC, which is then written big-endian right after the
        // palette data.
        tempy = tempy ^ 0xffffffff;
        b[p++] = (byte) ((tempy >> 24) & 0xff);
        b[p++] = (byte) ((tempy >> 16) & 0xff);
        b[p++] = (byte) ((tempy >> 8) & 0xff);
        b[p++] = (byte) ((tempy >> 0) & 0xff);
        break;
      }
      ++p;
      ++cpos;
    }
  }

  static
  {
    // Standard CRC-32 lookup table with the reflected polynomial used by PNG.
    crcTable = new int[256];
    for (int i = 255; i >= 0; i--)
    {
      int c = i;
      for (int k = 7; k >= 0; k--)
      {
        if ((c & 1) != 0)
          c = 0xEDB88320 ^ (c >>> 1); // operator >>> stands for "unsigned shift".
        else
          c = c >>> 1;
      }
      crcTable[i] = c;
    }
  }

}
