/*
 * Draws wrapped text with a fixed-size bitmap font and loads its strings and pages from the
 * string.dat resource. Each public draw or measure call sets the shared cursor, origin, width and
 * clip fields, then runs layoutText. layoutText splits the text into lines for drawLine, which
 * aligns each line and draws it glyph by glyph through drawChar. setFont must come first, and
 * loadPage must run before any page-based call.
 */
package com.sellaza.games.Bang_the_Corner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
    public int charWidth;
    /**
     * Height of a glyph cell, which is also the step between lines and the stride between glyphs
     * in the font image.
     */
    private int charHeight;
    private Image fontImage;
    private char[] chars;
    private int cursorX;
    private int cursorY;
    private Graphics graphics;
    private int originX;
    private int originY;
    private int maxWidth;
    private int clipHeight;
    private int lineCount;
    /**
     * 0 centres, 1 left-aligns and 2 right-aligns each line; any other value leaves x where layout
     * put it.
     */
    private int alignment;

    public TextRenderer() {
    }

    public int getCharHeight() {
        return charHeight;
    }

    public void setFont(Image fontImage, int charWidth, int charHeight) {
        this.fontImage = fontImage;
        this.charWidth = charWidth;
        this.charHeight = charHeight;
    }

    public void drawPage(Graphics graphics, int pageIndex, int left, int right, int top, int align) {
        chars = pages[pageIndex].toCharArray();
        alignment = align;
        lineCount = 0;
        this.graphics = graphics;
        originX = left;
        originY = top;
        maxWidth = right - left;
        clipHeight = -1;
        cursorY = top;
        cursorX = left;
        layoutText();
        this.graphics = null;
    }

    public void drawText(Graphics graphics, String text, int left, int right, int top, int align) {
        chars = text.toCharArray();
        alignment = align;
        lineCount = 0;
        this.graphics = graphics;
        originX = left;
        originY = top;
        maxWidth = right - left;
        clipHeight = -1;
        cursorY = top;
        cursorX = left;
        layoutText();
        this.graphics = null;
    }

    public int drawPageLines(Graphics g, int pageIndex, int left, int top, int maxWidth, int clipHeight, int rowOffset, int alignment) {
        chars = pages[pageIndex].toCharArray();
        this.alignment = alignment;
        lineCount = 0;
        graphics = g;
        originX = left;
        originY = top;
        this.maxWidth = maxWidth;
        this.clipHeight  = clipHeight;
        // Starts rowOffset lines above top so the text scrolls. With charHeight 8 and rowOffset 3,
        // the first line sits at top - 24 and is clipped away, as is any line reaching past top +
        // clipHeight.
        cursorY = top - charHeight * rowOffset;
        cursorX = left;
        layoutText();
        graphics = null;
        return lineCount;
    }

    /**
     * Measures without drawing, because graphics is null. The arguments are used by position: the
     * second sets the vertical start, the third the wrap width and the fourth the clip height.
     */
    public int measurePage(int pageIndex, int left, int right, int top, int bottom) {
        chars = pages[pageIndex].toCharArray();
        this.alignment = -1;
        lineCount = 0;
        graphics = null;
        originX = left;
        originY = right;
        maxWidth = top;
        clipHeight = bottom;
        cursorY = right;
        cursorX = left;
        layoutText();
        return lineCount;
    }

    /**
     * Tracks the pending line as startChar..endChar and flushes it when the next word would
     * overflow maxWidth, at a newline or at the end. With charWidth 6, maxWidth 60 and "HELLO BIG
     * WORLD", endChar reaches 9 (54 px). Adding WORLD makes 84 px, so HELLO BIG is drawn, and
     * WORLD, ending at the last index 14, is drawn on the next line.
     */
    private void layoutText() {
        boolean newlineAtEnd = false;
        int startChar = 0;
        int endChar = 0;
        int charCount = chars.length - 1;
        for (int charIndex = 0; charIndex <= charCount; charIndex++) {
            if (chars[charIndex] == '\n') {
                cursorX = originX;
                cursorY += charHeight;
                lineCount++;
                startChar++;
                endChar = startChar;
            } else {
                int i = charIndex;
                int candidateEnd;
                // Finds the end of the word: the next space, the character before a newline, or
                // the last index.
                for (candidateEnd = i; candidateEnd < charCount; candidateEnd++) {
                    if (chars[candidateEnd] == '\n') {
                        candidateEnd--;
                        newlineAtEnd = true;
                        break;
                    }
                    if (chars[candidateEnd] == ' ') {
                        newlineAtEnd = false;
                        break;
                    }
                }
                if ((candidateEnd - charIndex) * charWidth > maxWidth) {
                    // word longer than a line: break it at a line-width boundary
                    int charsPerLine = maxWidth / charWidth;
                    // With 10 chars per line, a 25-char run from startChar draws 2 full rows here.
                    // breakPoint then lands 5 chars before candidateEnd, and the remainder
                    // continues from there.
                    int line = (candidateEnd - startChar) / charsPerLine;
                    int breakPoint = candidateEnd - (candidateEnd - startChar) % charsPerLine;
                    for (int row = 0; row < line; row++) {
                        if (graphics != null) {
                            drawLine(startChar + row * charsPerLine, startChar + (row + 1) * charsPerLine - 1);
                        }
                        cursorX = originX;
                        cursorY += charHeight;
                        lineCount++;
                    }
                    startChar = breakPoint;
                    endChar = breakPoint;
                } else {
                    // The word fits alone but not after the pending text, so the pending line is
                    // drawn and the word starts the next line.
                    if ((candidateEnd - startChar) * charWidth > maxWidth) {
                        if (graphics != null) {
                            drawLine(startChar, endChar);
                        }
                        cursorX = originX;
                        cursorY += charHeight;
                        lineCount++;
                        startChar = charIndex;
                        endChar = candidateEnd;
                    } else {
                        endChar = candidateEnd;
                    }
                }
                // Flushes the last line at the end of the text or before a newline; the next loop
                // pass then lands on the newline and handles it.
                if (endChar == charCount || newlineAtEnd) {
                    if (graphics != null) {
                        drawLine(startChar, endChar);
                    }
                    if (newlineAtEnd) {
                        startChar = endChar;
                        endChar = startChar;
                    }
                }
                charIndex = endChar;
                newlineAtEnd = false;
            }
        }
    }
    
    private void drawLine(int start, int end) {
        if (chars[end] == ' ') {
            end--;
        }
        if (end <= start) {
            return;
        }
        int textWidth = (end - start) + 1;
        switch (alignment) {
            case 0:
                cursorX = originX + ((maxWidth - (charWidth * textWidth)) >> 1);
                break;
            case 1:
                cursorX = originX;
                break;
            case 2:
                cursorX = originX + (maxWidth - (charWidth * textWidth));
                break;
        }
        for (int offset = 0; offset < textWidth; offset++) {
            if (start + offset >= chars.length) {
                return;
            }
            // With clipping on, glyphs on a row that starts above originY or ends below originY +
            // clipHeight are skipped.
            if ((clipHeight != -1) && (cursorY < originY || cursorY + charHeight > originY + clipHeight)) {
            } else {
                drawChar(chars[start + offset]);
            }
        }
	}

    /**
     * The font image is a vertical strip of cells charHeight tall: A to Z in cells 0 to 25 for
     * both cases, digits in 26 to 35, then PUNCTUATION from 36. Drawing clips to the cell and
     * shifts the image up by the offset, so 'C' at charHeight 8 uses offset 16.
     */
    private void drawChar(char ch) {
        if (ch == '\n') {
            return;
        }
        int offset = -1;
        if (ch >= 97 && ch <= 122) {
            offset = (ch - 97) * charHeight;
        } else if (ch >= 65 && ch <= 90) {
            offset = (ch - 65) * charHeight;
        } else if (ch >= 48 && ch <= 57) {
            offset = ((ch - 48) + 26) * charHeight;
        } else {
            int i = 0;
            while (i < PUNCTUATION.length) {
                if (ch == PUNCTUATION[i]) {
                    offset = (i + 26 + 10) * charHeight;
                    break;
                } else {
                    i++;
                }
            }
        }
        if (offset == -1) {
            cursorX += charWidth;
        } else {
            graphics.clipRect(cursorX, cursorY, charWidth, charHeight);
            graphics.drawImage(fontImage, cursorX, cursorY - offset, 0);
            // Restores a full-canvas clip, since clipRect only narrows the current clip and the
            // next glyph would otherwise be cut away.
            graphics.setClip(0, 0, RallyCanvas.canvasWidth, RallyCanvas.canvasHeight);
            cursorX += charWidth;
        }
    }

    /**
     * The order here fixes each symbol's cell in the font image.
     */
    static final char[] PUNCTUATION = {
    '.',
    ',',
    '-',
    '/',
    '+',
    '_',
    '&',
    '!',
    '?',
    '#',
    '^',
    '(',
    ')',
    '[',
    ']',
    '\\',
    '=',
    ';',
    ':',
    '<',
    '>',
    '*'};

    public String[] strings;
    public String[] pages;

    /**
     * Reads an int count followed by that many UTF strings. An IOException is printed and leaves
     * strings unset or filled only up to the failing entry.
     */
    public void loadStrings() {
        InputStream is = getClass().getResourceAsStream("/string.dat");
        DataInputStream dis = new DataInputStream(is);
        try {
            int stringCount = dis.readInt();
            strings = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                strings[i] = dis.readUTF();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            dis.close();
            dis = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        dis = null;
    }

    /**
     * After the strings, string.dat holds page blocks, each an int count followed by that many UTF
     * strings. This method skips the strings and the first page blocks, then loads block number
     * page into pages, so page is zero-based.
     */
    public void loadPage(int page) {
        InputStream is = getClass().getResourceAsStream("/string.dat");
        DataInputStream dis = new DataInputStream(is);
        try {
            int stringCount = dis.readInt();
            for (int i = 0; i < stringCount; i++) {
                dis.readUTF();
            }
            for (int i = 0; i < page; i++) {
                int pageCount = dis.readInt();
                for (int j = 0; j < pageCount; j++) {
                    dis.readUTF();
                }
            }
            int pageCount = dis.readInt();
            pages = new String[pageCount];
            for (int i = 0; i < pageCount; i++) {
                pages[i] = dis.readUTF();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            dis.close();
            dis = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        dis = null;
    }
}
