// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// DirectGraphics drawn through plain MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class DirectGraphicsImpl implements DirectGraphics {
    private final Graphics g;

    DirectGraphicsImpl(Graphics g) {
        this.g = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // A phone clips to the screen; MicroEmulator's drawRGB throws for pixels outside the image,
        // so only the part inside the clip is handed on.
        int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
        int w = Math.min(x + width, g.getClipX() + g.getClipWidth()) - left;
        int h = Math.min(y + height, g.getClipY() + g.getClipHeight()) - top;
        if (w <= 0 || h <= 0) return;
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            int srcRow = (manipulation & FLIP_VERTICAL) != 0 ? y + height - 1 - top - row : top - y + row;
            for (int col = 0; col < w; col++) {
                int srcCol = (manipulation & FLIP_HORIZONTAL) != 0 ? x + width - 1 - left - col : left - x + col;
                int p = pixels[offset + srcRow * scanlength + srcCol] & 0xffff;
                // Every format is decoded here as 4444, unlike Nokia's DirectGraphics, which reads
                // each pixel in the format it names.
                int a = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12) & 0xf : 0xf;
                argb[row * w + col] = (a * 0x11) << 24 | ((p >> 8) & 0xf) * 0x110000
                        | ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
            }
        }
        g.drawRGB(argb, 0, w, left, top, w, h, true);
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        int transform = h ? (v ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                : (v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int color = g.getColor();
        // MIDP setColor drops the alpha byte, so fills come out opaque, unlike Nokia's, which
        // blends by it; the triangle fan fills only convex polygons correctly.
        g.setColor(argbColor);
        for (int i = 1; i + 1 < nPoints; i++) {
            g.fillTriangle(xPoints[xOffset], yPoints[yOffset],
                    xPoints[xOffset + i], yPoints[yOffset + i],
                    xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
        }
        g.setColor(color);
    }
}
