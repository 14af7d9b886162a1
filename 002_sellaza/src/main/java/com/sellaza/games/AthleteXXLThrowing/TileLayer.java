/*
 * Renders palette-indexed pixels in software. Each byte in a host data block is an index into a
 * 32-entry ARGB palette, built from four colour tables in blocks 1 to 4 (chosen by the offsets
 * array) plus two fixed colours. drawFrame draws one frame from the sprite block, and drawStrip
 * draws a band of rows from block 10. Both clip at the top and left edges, expand the visible
 * pixels into a shared static buffer and blit it with drawRGB. The colour-set selection lives in
 * AthleteCanvas.sharedPixels and is shared by all layers, so blocks 1 to 4 must be loaded before a
 * layer is built.
 */
package com.sellaza.games.AthleteXXLThrowing;

import com.sellaza.common.BaseCanvas;

public class TileLayer
{
    private AthleteCanvas host;
    public int width;
    public int height;
    /**
     * Static and shared by every layer, so the visible width times height of one draw must fit its
     * 1666 entries.
     */
    private static int[] pixelBuffer = new int[1666];
    private int[] palette;
    private int[] offsets;
    private int frame;
    private static final int extraColors[] = {
                                                0xB63,
                                                0xD63,
                                             };
    public boolean enabled;

    public TileLayer(final AthleteCanvas aHost, final int[] aOffsets, final int aWidth, final int aHeight)
    {
        this.width = aWidth;
        this.height = aHeight;
        host = aHost;
        offsets = aOffsets;
        frame = 0;
        // The 32 entries are 1 transparent, 11 from block 4, 10 from block 2, 2 from block 3, 6
        // from block 1 and 2 fixed.
        palette = new int[32];
        // The first layer built sets the shared selection from its own offsets. Later layers adopt
        // the existing shared array instead of aOffsets.
        if (AthleteCanvas.sharedPixels == null)
        {
            AthleteCanvas.sharedPixels = aOffsets;
        }
        setPixelSource(AthleteCanvas.sharedPixels);        
    }

    public void setPixelSource(final int[] aPixels)
    {
        AthleteCanvas.sharedPixels = aPixels;
        offsets = aPixels;
        buildPalette();
    }

    // Expands 12-bit colours from the data blocks into opaque ARGB palette entries; entry 0 is transparent.
    private void buildPalette()
    {
    	int outColor = 0xFF000000;
    	int inColor = 0;
    	int index = 0;
    	byte[] skybkGColors = ((BaseCanvas)host).dataBlocks[4];
    	byte[] landColors = ((BaseCanvas)host).dataBlocks[2];
    	byte[] consoleColors = ((BaseCanvas)host).dataBlocks[3];
    	byte[] pbarsColors = ((BaseCanvas)host).dataBlocks[1];

    	palette[index++] = 0;
		// Each colour takes 2 bytes, low byte first. offsets[0] picks one 11-colour set, so
		// offsets[0]=2 starts at byte 44.
		int colorOffset = offsets[0]*11*2;
        for(int i = 0; i < 11; i++)
        {
            short hi = (short)skybkGColors[colorOffset+1];
            short lo = (short)skybkGColors[colorOffset];
            colorOffset+=2;
            // Each 4-bit channel moves into the high nibble of its 8-bit channel: red from hi's
            // low nibble, green and blue from lo. For example, hi 0x0A and lo 0x5C give
            // 0xFFA050C0.
            inColor = ((((hi & 0x0F) << 4) & 0xF0) << 16);
            inColor |= (((((lo & 0xF0) >> 4) << 4) & 0xF0) << 8);
            inColor |= ((((lo & 0x0F) << 4) & 0xF0));
            palette[index++] = outColor | inColor;

        }

        colorOffset = offsets[1]*10*2;
        for(int i = 0; i < 10; i++)
        {
            short hi = (short)landColors[colorOffset+1];
            short lo = (short)landColors[colorOffset];
            colorOffset+=2;
            inColor = ((((hi & 0x0F) << 4) & 0xF0) << 16);
            inColor |= (((((lo & 0xF0) >> 4) << 4) & 0xF0) << 8);
            inColor |= ((((lo & 0x0F) << 4) & 0xF0));
            palette[index++] = outColor | inColor;
        }

        colorOffset = offsets[2]*2*2;
        for(int i = 0; i < 2; i++)
        {
            short hi = (short)consoleColors[colorOffset+1];
            short lo = (short)consoleColors[colorOffset];
            colorOffset+=2;
            inColor = ((((hi & 0x0F) << 4) & 0xF0) << 16);
            inColor |= (((((lo & 0xF0) >> 4) << 4) & 0xF0) << 8);
            inColor |= ((((lo & 0x0F) << 4) & 0xF0));
            palette[index++] = outColor | inColor;
        }

        colorOffset = offsets[3]*6*2;
        for(int i=0; i<6 ;i++)
        {
            short hi = (short)pbarsColors[colorOffset+1];
            short lo = (short)pbarsColors[colorOffset];
            colorOffset+=2;
            inColor = ((((hi & 0x0F) << 4) & 0xF0) << 16);
            inColor |= (((((lo & 0xF0) >> 4) << 4) & 0xF0) << 8);
            inColor |= ((((lo & 0x0F) << 4) & 0xF0));
            palette[index++] = outColor | inColor;
        }

        for(int i = 0; i < 2 ;i++)
        {
            // The two fixed colours are 12-bit values with red in bits 8 to 11, expanded the same
            // way into entries 30 and 31.
            int extra = extraColors[i];
            inColor = (((((extra & 0xF00) >> 8) << 4) & 0xF0) << 16);
            inColor |= (((((extra & 0xF0) >> 4) << 4) & 0xF0) << 8);
            inColor |= ((((extra & 0x0F) << 4) & 0xF0));
            palette[index++] = outColor | inColor;
        }
        
        System.gc();
    }

    public void drawFrame(int x, int y) 
    {
        try
        {
            int src = 0;
        	int clipWidth = this.width;
        	int clipHeight = height;

            byte[] spriteData = ((BaseCanvas)host).dataBlocks[BaseCanvas.spriteSheetIndex];
       
        	// Frames are stored one after another, width times height bytes each, so frame 2 of a
        	// 10x10 layer starts at byte 200.
        	src += (frame * (this.width * height));
            int offset = 0;
        	int clipX = 0;
        	int clipY = 0;

        	// Top clipping: at y -5 with height 20, it skips 5 source rows and draws 15 rows at y
        	// 0. The right and bottom edges are left to drawRGB's own clipping.
        	if(y < 0)
        	{
        		clipY = -y;
        		clipHeight = clipHeight + y;
        		y = 0;
        	}

        	if(clipHeight <= 0)return;
        	
        	if(x < 0)
        	{
        		clipX = -x;
        		clipWidth = clipWidth + x;
        		x = 0;
        	}

        	if(clipWidth <= 0)return;
        	
            // Source rows advance by the full width, while buffer rows advance by clipWidth, so
            // the buffer stays packed for drawRGB.
            offset = src + (clipY * this.width + clipX);
            
            int color = 0, i = 0,j = 0;
            for (i = 0; i < clipHeight; i++)
            {
                int tile = offset + i*this.width;
                int dst = i*clipWidth;
                for (j = 0; j < clipWidth; j++)
                {
                	color = spriteData[tile+j];
                    pixelBuffer[dst+j] = palette[color];
                }
            }
            ((BaseCanvas)host).graphics.drawRGB(pixelBuffer, 0, clipWidth, x, y, clipWidth, clipHeight, true);
        }
        catch(RuntimeException ex)
        {
            ex.printStackTrace();
        }
    }

    public void drawStrip(int x, int y, int startSlice, int endSlice)
    {
        // Draws rows startSlice up to endSlice-1 of block 10, whose rows are width bytes long.
        // startSlice 10 and endSlice 30 give 20 rows from byte 10 times width, clipped the same
        // way as drawFrame.
        int sliceOffset = startSlice * this.width;
        byte[] background = ((BaseCanvas)host).dataBlocks[10];
        int stripHeight = endSlice - startSlice;
        
        int clipX = 0;
        int clipY = 0;
        int width = this.width;
        int height = stripHeight;
        int offset = 0;
        int color = 0, i = 0, j = 0;
        
        if(y < 0)
        {
            clipY = -y;
            height = height + y;
            y = 0;
        }           
        if (height <= 0)
            return;
        
        if(x < 0) 
        {
            clipX = -x;
            width = width + x;
            x = 0;
        }

        if (width <= 0)
            return;
        
        offset = sliceOffset + (clipY * this.width + clipX);        
        for (i = 0; i < height; i++)
        {
            int tile = offset + i * this.width;
            int dst = i * width;
            for (j = 0; j < width; j++)
            {
                color = background[tile + j];
                pixelBuffer[dst + j] = palette[color];
            }
        }

        ((BaseCanvas)host).graphics.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
    }

    /**
     * Picks the frame that the next drawFrame call draws.
     */
    public void setFrame(final int aFrame)
    {
        frame = aFrame;
    }

}
