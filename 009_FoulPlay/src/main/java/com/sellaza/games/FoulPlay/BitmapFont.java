/*
 * Renders text from bitmap font sheets onto a Graphics and holds the game's string tables. addFont
 * registers a sheet and selectFont picks the active one, which sets the glyph size used by all
 * drawing and measuring. The draw methods copy the text into textChars and store the box and
 * cursor in shared fields, then run wrapText, which splits the text into lines and passes each
 * range to drawLine, which places glyphs with drawChar. loadStrings must run, and
 * selectStringGroup must pick a group, before any method that takes a string index.
 */
package com.sellaza.games.FoulPlay;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont{
	private int glyphWidth, glyphHeight;
	private Image[] fontImages = new Image[2];
	private int[] glyphWidths = new int[2];

	private int[] glyphHeights = new int[2];
	private int glyphsPerLine;
	private char[] textChars;
	//drawing variables
	private int cursorX, cursorY,  lineStartX, boxTop, boxWidth, boxHeight;
	private int savedClipX, savedClipY, savedClipWidth, savedClipHeight;
	private int lineCount, alignment;
	private Graphics graphics;
	int imageIndex = 0;
	String[] strings ;
	String[] currentStrings;
	private String[][] stringTable;
	BitmapFont(){
	}

	int getGlyphWidth(){
		return glyphWidth;
	}

	int getGlyphHeight(){
		return glyphHeight;
	}

	int getGlyphHeightAt(int index){
		return glyphHeights[index];
	}

	void selectFont(int index){
		imageIndex = index;
		glyphWidth = glyphWidths[index];
		glyphHeight = glyphHeights[index];
		// Counts the cells in one column of the sheet: a 120 pixel tall sheet with 12 pixel glyphs
		// gives 10.
		glyphsPerLine = fontImages[index].getHeight() / glyphHeight;
	}

	/**
	 * Makes this size current but leaves imageIndex unchanged, so glyphs still come from the
	 * selected sheet until selectFont is called.
	 */
	void addFont(Image img, int width, int height, int index){
		fontImages[index] = img;
		glyphWidths[index] = width;
		glyphHeights[index] = height;
		glyphWidth = width;
		glyphHeight = height;
		glyphsPerLine = fontImages[index].getHeight() / glyphHeight;
	}

	int drawWrappedIndexed(Graphics g,
			int strIndex,
			int x1,
			int x2,
			int y1,
			int alignment){
		textChars = currentStrings[strIndex].toCharArray();
		this.alignment = alignment;
		lineCount = 0;
		graphics = g;
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();
		lineStartX = x1;
		boxTop = y1;
		boxWidth = x2 - x1;
		boxHeight = -1;
		cursorX = x1;
		cursorY = y1;
		wrapText();
		graphics = null;
		return lineCount;
	}


	int drawWrapped(Graphics g, String str, int x1, int x2, int y1, int alignment){
		textChars = str.toCharArray();
		this.alignment = alignment;
		lineCount = 0;
		graphics = g;
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();
		lineStartX = x1;
		boxTop = y1;
		boxWidth = x2 - x1;
		boxHeight = -1;
		cursorX = x1;
		cursorY = y1;
		wrapText();
		graphics = null;
		return lineCount;
	}



	int drawWrappedFromLine(Graphics g,
			int strIndex,
			int x1,
			int y1,
			int width,
			int height,
			int line,
			int alignment){
		textChars = currentStrings[strIndex].toCharArray();
		this.alignment = alignment;
		lineCount = 0;
		graphics = g;
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();
		lineStartX = x1;
		boxTop = y1;
		boxWidth = width;
		boxHeight = height;
		cursorX = x1;
		cursorY = y1 - line * glyphHeight;
		wrapText();
		graphics = null;
		return lineCount;
	}

	void drawText(Graphics g, String str, int x1, int y1){
		graphics = g;
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();
		cursorX = x1;
		cursorY = y1;
		textChars = str.toCharArray();
		for (int i = 0; i < textChars.length; ++i){
			drawChar(textChars[i]);
		}
		graphics = null;
	}

	/**
	 * Runs the wrap with no Graphics, so drawLine is never called and only lineCount is produced;
	 * alignment -1 matches no case in drawLine.
	 */
	int measureWrapped(int strId, int x, int y, int width, int height){
		textChars = currentStrings[strId].toCharArray();
		alignment = -1;
		lineCount = 0;
		graphics = null;
		lineStartX = x;
		boxTop = y;
		boxWidth = width;
		boxHeight = height;
		cursorX = x;
		cursorY = y;
		wrapText();
		return lineCount;
	}

	/**
	 * Walks the text word by word, with startIndex..endIndex as the line being built. Each
	 * finished line is drawn when graphics is set, the cursor drops one glyph height and lineCount
	 * grows. The final line is drawn without being counted.
	 */
	private void wrapText(){
		int startIndex = 0;
		int endIndex = 0;
		int lastIndex = textChars.length - 1;
		int charIndex;
		boolean newln;
		for (charIndex = 0; charIndex <= lastIndex; ++charIndex)
			if (textChars[charIndex] == '\n'){
				cursorX = lineStartX;
				cursorY += glyphHeight;
				++lineCount;
				startIndex++;
				endIndex = startIndex;
			}
			else{
				int lastSpace = charIndex;
				newln = false;
				for (; lastSpace < lastIndex; ++lastSpace){
					if (textChars[lastSpace] == '\n'){
						--lastSpace;
						newln = true;
						break;
					}
					else if (textChars[lastSpace] == ' '){
						break;
					}
				}
				int wordWidth = (lastSpace - charIndex) * glyphWidth;
				// A word wider than the box is cut into full rows of charsPerLine characters. With
				// boxWidth 60 and glyphWidth 6, charsPerLine is 10, so a run of 25 characters
				// gives two rows and leaves 5 to carry on.
				if (wordWidth > boxWidth){
					int charsPerLine = boxWidth / glyphWidth;
					int lineCharCount1 = (lastSpace - startIndex) / charsPerLine;
					int lastIndex2 = lastSpace - (lastSpace - startIndex) % charsPerLine;
					for (int k = 0; k < lineCharCount1; ++k){
						if (graphics != null) drawLine(startIndex + k * charsPerLine, startIndex + (k + 1) * charsPerLine - 1);
						cursorX = lineStartX;
						cursorY += glyphHeight;
						++lineCount;
					}
					startIndex = lastIndex2;
					endIndex = lastIndex2;
				}
				else if ((lastSpace - startIndex) * glyphWidth > boxWidth){
					if (graphics != null) drawLine(startIndex, endIndex);
					cursorX = lineStartX;
					cursorY += glyphHeight;
					++lineCount;
					startIndex = charIndex;
					endIndex = lastSpace;
				}
				else endIndex = lastSpace;
				// Draws the text's last line, or the line that ends just before an embedded
				// newline.
				if (endIndex == lastIndex || newln){
					if (graphics != null) drawLine(startIndex, endIndex);
					if (newln){
						startIndex = endIndex ;
						endIndex = startIndex;
					}
				}
				charIndex = endIndex;
			}
	}

	private void drawLine(int firstIndex, int lastIndex){
		// Drops a trailing space so it does not shift aligned lines. For alignment 0 with boxWidth
		// 100 and 8 glyphs of width 6, cursorX becomes lineStartX + (52 >> 1), which is lineStartX
		// + 26.
		if (textChars[lastIndex] == ' ') --lastIndex;
		int lineCharCount = lastIndex - firstIndex + 1;
		switch (alignment){
		case 0 :
			cursorX = lineStartX + ((boxWidth - (lineCharCount * glyphWidth)) >> 1);
			break;
		case 1 :
			cursorX = lineStartX;
			break;
		case 2 :
			cursorX = lineStartX + (boxWidth - (lineCharCount * glyphWidth));
			break;
		}
		for (int i = 0; i < lineCharCount; ++i){
			if (firstIndex + i >= textChars.length) return;
			// With a box height set, a character is drawn only when its whole row fits between
			// boxTop and boxTop + boxHeight.
			if (boxHeight == -1 || (cursorY >= boxTop && cursorY + glyphHeight <= boxTop + boxHeight)){
				drawChar(textChars[firstIndex + i]);
			}
		}
	}

	private void drawChar(char c){
		if (c == '\n') return;
		// A character missing from this set, such as a space, advances the cursor without drawing.
		int glyphIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-:\',._/!?$*@%()".indexOf(c);
		if (glyphIndex == -1){
			cursorX += glyphWidth;
			return;
		}
		// The sheet is read column by column: with 10 glyphs per column, index 23 shifts the image
		// left 2 glyph widths and up 3 glyph heights.
		int row = glyphIndex / glyphsPerLine;
		int col = glyphIndex % glyphsPerLine;
		// Clips to one cell so only this glyph shows, then restores the caller's clip.
		graphics.clipRect(cursorX, cursorY, glyphWidth, glyphHeight);
		graphics.drawImage(fontImages[imageIndex], cursorX - row * glyphWidth, cursorY - col * glyphHeight, 0);
		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		cursorX += glyphWidth;
	}

	/**
	 * Replaces the first %1, then %2, then %3, each only once; "Score %1-%2" with "2" and "1"
	 * gives "Score 2-1". Text inserted at an earlier step is searched by the later steps.
	 */
	static String substitutePlaceholders(String text, String value1, String value2, String value3) {
		int index = text.indexOf("%1");
		if (index != -1) text = new StringBuffer(text).delete(index, index + 2).insert(index, value1).toString();
		index = text.indexOf("%2");
		if (index != -1) text = new StringBuffer(text).delete(index, index + 2).insert(index, value2).toString();
		index = text.indexOf("%3");
		if (index != -1) text = new StringBuffer(text).delete(index, index + 2).insert(index, value3).toString();
		return text;
	}

	/**
	 * Reads /string.dat as a group count, then that many UTF strings into strings, then each
	 * group's count and its UTF strings into stringTable. An IOException is only printed and
	 * leaves the tables partly filled.
	 */
	void loadStrings(){
		InputStream stream = this.getClass().getResourceAsStream("/string.dat");
		DataInputStream dis = new DataInputStream(stream);
		try{
			int groups = dis.readInt();
			strings = new String[groups];
			for(int i= 0 ;i<groups;i++)
				strings [i] = dis.readUTF();
			stringTable = new String[groups][];
			int groupSize;
			for (int i = 0; i < groups; i++){
				groupSize = dis.readInt();
				stringTable[i] = new String[groupSize];
				for ( int j = 0; j < groupSize; j++){
					stringTable[i][j] = dis.readUTF();
				}
			}
		} catch (IOException e){
			e.printStackTrace();
		}
		try{
			dis.close();
			dis = null;
		} catch (IOException e){
			e.printStackTrace();
		}
		dis = null;
	}

	void selectStringGroup(int stringGroup){
		// Indexed draw and measure calls read from the group chosen here.
		currentStrings = stringTable[stringGroup];
	}}
