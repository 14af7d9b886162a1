package com.sellaza.games.Adventure;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen menu: a heading, a list of items or a wrapped text page that scrolls, and the
 * labels of the two soft commands, drawn with the game's bitmap fonts.
 */
final class Menu {
    private AdventureGame game;

    private int width;

    private int height;

    private String[] labels = new String[8];

    private int[] ids = new int[8];

    /** Pixels between an item and the next */
    private int[] gaps = new int[8];

    private int[] fonts = new int[8];

    int itemCount;

    int selected;

    private String heading;

    StringBuffer[] lines;

    private int textFont;

    private int margin;

    /** First line of the text page shown */
    int top;

    private String leftLabel;

    private String rightLabel;

    private int rightId;

    private Image background;

    Menu(AdventureGame game, int width, int height) {
        this.game = game;
        this.width = width;
        this.height = height;
    }

    void addItem(String label, int id, int gap, int font) {
        labels[itemCount] = label;
        ids[itemCount] = id;
        gaps[itemCount] = gap;
        fonts[itemCount] = font;
        itemCount++;
    }

    void setItemText(String label, int id) {
        for (int i = 0; i < itemCount; i++) {
            if (ids[i] == id) {
                labels[i] = label;
            }
        }
    }

    void clear() {
        itemCount = 0;
        selected = 0;
    }

    void setText(String text) {
        heading = text;
    }

    void setTextBlock(String text, int font, int margin) {
        textFont = font;
        this.margin = margin;
        lines = game.wrapText(new StringBuffer(text), font, width - 2 * margin);
        top = 0;
    }

    void setLeftCommand(String label, int id) {
        leftLabel = label;
    }

    void setRightCommand(String label, int id) {
        rightLabel = label;
        rightId = id;
    }

    void setBackground(Image image) {
        background = image;
    }

    /** Lines of the text page that fit above the soft labels */
    private int pageLines() {
        return (height - 2 * margin - game.glyphHeight(1)) / game.glyphHeight(textFont);
    }

    /**
     * Select gives the highlighted item's id, the right soft key the right command's id; up and
     * down move the highlight, or scroll the text page. Anything else gives 0.
     */
    int handleAction(int action) {
        switch (action) {
        case 0:
            return itemCount > 0 ? ids[selected] : 0;
        case 1:
            if (itemCount > 0) {
                selected = (selected + itemCount - 1) % itemCount;
            } else if (top > 0) {
                top--;
            }
            break;
        case 2:
            if (itemCount > 0) {
                selected = (selected + 1) % itemCount;
            } else if (lines != null && top + pageLines() < lines.length) {
                top++;
            }
            break;
        case 6:
            return rightId;
        }
        return 0;
    }

    void draw(Graphics g) {
        g.setColor(0x203040);
        g.fillRect(0, 0, width, height);
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        int y = margin + 4;
        if (heading != null) {
            game.drawText(0, g, heading, width / 2, y, 1);
            y += game.glyphHeight(0) + 8;
        }
        if (lines != null) {
            for (int i = top; i < lines.length && i < top + pageLines(); i++) {
                game.drawText(textFont, g, lines[i].toString(), margin, margin + (i - top) * game.glyphHeight(textFont), 0);
            }
        }
        for (int i = 0; i < itemCount; i++) {
            int lineHeight = game.glyphHeight(fonts[i]) + gaps[i];
            if (i == selected) {
                g.setColor(0xc08020);
                g.fillRect(8, y - gaps[i] / 2, width - 16, lineHeight);
            }
            game.drawText(fonts[i], g, labels[i], width / 2, y, 1);
            y += lineHeight + 2;
        }
        y = height - game.glyphHeight(1) - 1;
        if (leftLabel != null) {
            game.drawText(1, g, leftLabel, 1, y, 0);
        }
        if (rightLabel != null) {
            game.drawText(1, g, rightLabel, width - 1, y, 3);
        }
    }
}
