/*
 * Draws sprites whose pixels are bytes that index a 32-entry palette of 16-bit colours. The
 * converted pixels go into one shared buffer, which is then passed to the game's drawPixels. The
 * offsets array picks a colour block from each game table, so a new array rebuilds the palette.
 * setFrameIndex chooses which frame drawFrame reads.
 */
package com.sellaza.games.AthleteXXLThrowing;

import com.sellaza.common.BaseCanvas;

public class TileSprite {
    private  ThrowingGame owner;
  public int width, height;
  /**
   * This buffer is static and shared by every sprite, so width*height must fit in 6966 entries.
   */
  private static short[] pixelBuffer = new short[6966]; // maximum data
                                                         // needed
  private short[] palette;
  private int[] offsets;
  private int frameIndex;
  private static final int[] FONT_COLORS = {2915, 3427};

  public boolean visible;

  public TileSprite(ThrowingGame owner, int[] offsets, int width, int height) {
    this.width = width;
    this.height = height;
    this.owner = owner;
    this.offsets = offsets;
    frameIndex = 0;
    palette = new short[32];
    rebuildPalette();
  }

  public void setOffsets(int[] offsets) {
    // The check compares array references, so editing an array already in use does not rebuild the
    // palette.
    if (this.offsets != offsets) {
      this.offsets = offsets;
      System.out.println( "Prepare_");
      rebuildPalette();
    }
  }

  // Builds the 32 colour palette from the colour tables selected by offsets
  private void rebuildPalette() {
    int index = 0;
    int offset;
    byte[] table2 = owner.tables[1];
    byte[] table3 = owner.tables[2];
    byte[] table4 = owner.tables[3];
    byte[] table5 = owner.tables[4];
    // The palette layout is: entry 0 is zero, entries 1-11 come from tables[4], 12-21 from
    // tables[2], 22-23 from tables[3], 24-29 from tables[1], and 30-31 are fixed.
    palette[index++] = 0;
    // Each colour is stored low byte first in two bytes. A block of 11 colours starts at
    // offsets[0]*22, so offsets[0]=2 starts at byte 44.
    offset = offsets[0] * 11 * 2;
    for (int i = 0; i < 11; i++) {
      short high = (short) table5[offset + 1];
      short low = (short) table5[offset + 0];
      offset += 2;
      palette[index++] = (short) ((high << 8) | 0xf000 | (low & 0xff));
    }
    offset = offsets[1] * 10 * 2;
    for (int i = 0; i < 10; i++) {
      short high = (short) table3[offset + 1];
      short low = (short) table3[offset + 0];
      offset += 2;
      palette[index++] = (short) ((high << 8) | 0xf000 | (low & 0xff));
    }
    offset = offsets[2] * 2 * 2;
    for (int i = 0; i < 2; i++) {
      short high = (short) table4[offset + 1];
      short low = (short) table4[offset + 0];
      offset += 2;
      palette[index++] = (short) ((high << 8) | 0xf000 | (low & 0xff));
    }
    offset = offsets[3] * 6 * 2;
    for (int i = 0; i < 6; i++) {
      short high = (short) table2[offset + 1];
      short low = (short) table2[offset + 0];
      offset += 2;
      palette[index++] = (short) ((high << 8) | 0xf000 | (low & 0xff));
    }
    for (int i = 0; i < 2; i++) {
      offset = FONT_COLORS[i];
      palette[index++] = (short) offset;
    }
  }

  public void drawFrame(int x, int y, boolean back) {
    byte colIndex;
    int idx, offset = 0;
    byte[] data;
    data = owner.tables[BaseCanvas.spriteTable];
    // Frames are stored back to back; for example, frame 3 of a 10x20 sprite starts at byte 600.
    int frame = frameIndex * width * height; // offset of the current frame
    idx = offset + (frame);
    for (int j = 0; j < height; j++) {
      for (int i = 0; i < width; i++) {
        colIndex = data[idx++];
        pixelBuffer[j * width + i] = palette[colIndex & 0xff];
      }
    }

    if (back) {
      owner.drawImage( 28, x + (width >> 1) - 16, y + height);
    }
    owner.drawPixels(pixelBuffer, x, y, width, height, 0);

    
  }

  public void drawRange(int x, int y, int from, int to) {
    byte colIndex;
    int idx, offset = 0;
    byte[] data;
    data = owner.tables[10];
    
    // This method ignores frameIndex and copies rows from (inclusive) to to (exclusive). With
    // width 16, rows 4 to 6 take bytes 64-95.
    idx =  (from * width);
    for (int j = from*width; j < to*width; j++) {
        
      
        colIndex = data[idx++];
        pixelBuffer[offset++] = palette[colIndex & 0xff];
        
      }
    owner.drawPixels(pixelBuffer, x, y, width, to - from, 0);
  }

  public void setFrameIndex(int idx) {
    this.frameIndex = idx;
  }
}
