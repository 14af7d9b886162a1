package com.sellaza.games.Adventure;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene: a picture with its titles, overlay and hotspots above a panel that names the
 * highlighted hotspot or inventory item. It also shows the script's text pages, messages and
 * lists of options, and turns key actions into {kind, id} choices for the script.
 */
final class SceneRenderer {
    private AdventureGame game;

    private int width;

    private int height;

    /** Height of the picture */
    private int viewHeight;

    /** Top of the panel */
    private int panelTop;

    /** Whether hotspots are marked on the picture with the icon of their kind */
    private boolean showIcons;

    /** Verb icons and names, by kind 0-5 */
    private Image[] icons = new Image[6];

    private int iconCount;

    private String[] classes = new String[6];

    private int classCount;

    private String[] titles = new String[4];

    private int[] titleIds = new int[4];

    private int titleCount;

    private Image background;

    private Image overlay;

    private String caption;

    int[] itemIds = new int[24];

    String[] itemNames = new String[24];

    /** Place on the picture as x * 100 + y */
    int[] itemValues = new int[24];

    /** Kind 0-5: the verb the item takes */
    int[] itemModes = new int[24];

    /** 0 hides the item */
    int[] itemFlags = new int[24];

    int itemCount;

    /** Highlighted item */
    int cursor;

    int[] optionIds = new int[8];

    String[] options = new String[8];

    int optionCount;

    int option;

    /** Lines of the open text page or message, or null */
    StringBuffer[] page;

    boolean fullPage;

    private int pageTop;

    /** Choosing between looking at and using an inventory item */
    public boolean targetMode;

    /** Choosing one of the script's options */
    public boolean bookMode;

    /** Choosing what to use the selected item with */
    boolean withMode;

    public int lookTarget = 0;

    public int useTarget = 2;

    SceneRenderer(int width, int height, AdventureGame game, int viewHeight, int panelHeight, boolean showIcons) {
        this.width = width;
        this.height = height;
        this.game = game;
        this.viewHeight = viewHeight;
        this.panelTop = height - panelHeight;
        this.showIcons = showIcons;
    }

    void addImage(int layer, Image image) {
        icons[iconCount++] = image;
    }

    /** Adds a verb name unless it is there already (GlobalInit runs again on each new game). */
    void addClass(String name) {
        for (int i = 0; i < classCount; i++) {
            if (classes[i].equals(name)) {
                return;
            }
        }
        classes[classCount++] = name;
    }

    /** Adds an item, or sets up anew the item of that id. */
    void addItem(int id, String name, int textId) {
        int i = find(id);
        if (i < 0) {
            i = itemCount++;
        }
        itemIds[i] = id;
        itemNames[i] = name;
        itemValues[i] = 0;
        itemModes[i] = 0;
        itemFlags[i] = 1;
    }

    private int find(int id) {
        for (int i = 0; i < itemCount; i++) {
            if (itemIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    void setItemValue(int id, int value) {
        itemValues[find(id)] = value;
    }

    void setItemMode(int id, int mode) {
        itemModes[find(id)] = mode;
    }

    void setItemFlag(int id, int flag) {
        itemFlags[find(id)] = flag;
        resume();
    }

    void clearItems() {
        itemCount = 0;
        cursor = 0;
    }

    /** Adds a title unless one of that text id is shown. */
    void addTitle(String title, int textId) {
        for (int i = 0; i < titleCount; i++) {
            if (titleIds[i] == textId) {
                return;
            }
        }
        titles[titleCount] = title;
        titleIds[titleCount++] = textId;
    }

    void clearTitles() {
        titleCount = 0;
    }

    void setOverlay(Image image) {
        overlay = image;
    }

    void setBackground(Image image) {
        background = image;
    }

    void setCaption(String text) {
        caption = text;
    }

    void addOption(int id, String text, int textId) {
        optionIds[optionCount] = id;
        options[optionCount++] = text;
    }

    /** Shows the options added so far; a choice comes back as kind 6 in book mode. */
    void endOptions() {
        option = 0;
        bookMode = true;
    }

    /** A text page over the whole scene */
    void showText(String text) {
        page = game.wrapText(new StringBuffer(text), 1, width - 8);
        fullPage = true;
        pageTop = 0;
    }

    /** A message in the panel */
    void showMessage(String text) {
        page = game.wrapText(new StringBuffer(text), 1, width - 8);
        fullPage = false;
        pageTop = 0;
    }

    /** Closes pages and lists, drops the overlay and leaves every choosing mode; items and titles stay. */
    void reset() {
        page = null;
        overlay = null;
        optionCount = 0;
        targetMode = false;
        bookMode = false;
        withMode = false;
        cursor = 0;
        resume();
    }

    /** Moves the highlight onto a shown item. */
    void resume() {
        step(0);
    }

    private void step(int direction) {
        for (int i = 0; i < itemCount; i++) {
            cursor = (cursor + direction + itemCount) % itemCount;
            if (itemFlags[cursor] != 0) {
                return;
            }
            direction = direction == 0 ? 1 : direction;
        }
    }

    private int pageLines() {
        return ((fullPage ? height : height - panelTop) - 8) / game.glyphHeight(1);
    }

    /**
     * Select on a hotspot or inventory item gives {its kind, its id}; on an option, or on an item
     * while choosing what to use the selected item with, {6, id}. Picking an inventory item
     * offers looking at it (lookTarget) or using it (useTarget). Up and left, down and right move
     * the highlight; a page or message scrolls with up and down and closes on select.
     */
    int[] handleAction(int action) {
        if (page != null) {
            if (action == 0) {
                page = null;
            } else if (action == 1 && pageTop > 0) {
                pageTop--;
            } else if (action == 2 && pageTop + pageLines() < page.length) {
                pageTop++;
            }
            return null;
        }
        if (optionCount > 0) {
            if (action == 1 || action == 3) {
                option = (option + optionCount - 1) % optionCount;
            } else if (action == 2 || action == 4) {
                option = (option + 1) % optionCount;
            } else if (action == 0) {
                optionCount = 0;
                withMode = targetMode && optionIds[option] == useTarget;
                return new int[] { 6, optionIds[option] };
            }
            return null;
        }
        if (action == 1 || action == 3) {
            step(-1);
        } else if (action == 2 || action == 4) {
            step(1);
        } else if (action == 0 && itemCount > 0 && itemFlags[cursor] != 0) {
            if (withMode) {
                withMode = false;
                return new int[] { 6, itemIds[cursor] };
            }
            if (itemModes[cursor] == 5) {
                addOption(lookTarget, classes[lookTarget], 0);
                addOption(useTarget, classes[useTarget], 0);
                option = 0;
                targetMode = true;
            }
            return new int[] { itemModes[cursor], itemIds[cursor] };
        }
        return null;
    }

    void draw(Graphics g) {
        int line = game.glyphHeight(1);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (overlay != null) {
            g.drawImage(overlay, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < titleCount; i++) {
            game.drawText(0, g, titles[i], width / 2, 2 + i * game.glyphHeight(0), 1);
        }
        for (int i = 0; i < itemCount; i++) {
            int x = itemValues[i] / 100;
            int y = itemValues[i] % 100;
            if (showIcons && itemFlags[i] != 0 && itemModes[i] < 5 && y < viewHeight) {
                g.drawImage(icons[itemModes[i]], x, y, Graphics.TOP | Graphics.LEFT);
                g.setColor(i == cursor ? 0xffff00 : 0x808080);
                g.drawRect(x - 1, y - 1, icons[itemModes[i]].getWidth() + 1, icons[itemModes[i]].getHeight() + 1);
            }
        }
        if (page != null && fullPage) {
            g.setColor(0x203040);
            g.fillRect(0, 0, width, height);
            for (int i = pageTop; i < page.length && i < pageTop + pageLines(); i++) {
                game.drawText(1, g, page[i].toString(), 4, 4 + (i - pageTop) * line, 0);
            }
            return;
        }
        g.setColor(0x402818);
        g.fillRect(0, panelTop, width, height - panelTop);
        int y = panelTop + 4;
        if (page != null) {
            for (int i = pageTop; i < page.length && i < pageTop + pageLines(); i++) {
                game.drawText(1, g, page[i].toString(), 4, y + (i - pageTop) * line, 0);
            }
        } else if (optionCount > 0) {
            for (int i = 0; i < optionCount; i++) {
                if (i == option) {
                    g.setColor(0xc08020);
                    g.fillRect(0, y + i * line, width, line);
                }
                game.drawText(1, g, options[i], 4, y + i * line, 0);
            }
        } else {
            if (itemCount > 0 && itemFlags[cursor] != 0) {
                g.drawImage(icons[itemModes[cursor]], 2, y, Graphics.TOP | Graphics.LEFT);
                game.drawText(1, g, itemNames[cursor], 18, y, 0);
                game.drawText(1, g, classes[itemModes[cursor]], width - 2, y + line + 2, 3);
            }
            if (caption != null) {
                game.drawText(1, g, caption, 2, height - line - 2, 0);
            }
        }
    }
}
