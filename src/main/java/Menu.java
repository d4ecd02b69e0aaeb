/*
 * Keeps a selection over a list of labels, moves it with three configured keys and draws it in one
 * of four layouts. Both handleKey and paint do nothing unless state is 2. The selection and scroll
 * position are 1-based. handleKey returns the chosen position, or 0 when nothing was chosen, and
 * paint reads the same selected and scrollTop to decide what to highlight.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {

    /**
     * Pixel offsets from the screen centre for the ring positions in paint style 2, one pair per
     * item index, for six positions.
     */
    public static int[][] itemOffsets = {
            {17, -70}, {37, -56}, {37, -37}, {18, -25}, {-2, -37}, {-3, -57}
    };
    public String[] items;
    public int itemCount;
    /**
     * 1-based index of the highlighted item, from 1 to itemCount.
     */
    public int selected;
    /**
     * Value 3 makes the ends of the list stop the selection; any other value wraps it round to the
     * opposite end.
     */
    public int wrapMode;
    /**
     * 1-based index of the first row shown; rows scrollTop to scrollTop+visibleCount-1 are
     * visible.
     */
    public int scrollTop;
    public int visibleCount;
    private int previousKey;
    private int nextKey;
    private int selectKey;
    public int originX;
    public int originY;
    public int state;
    public int[] itemIds;
    public static int screenWidth = GameCanvas.screenWidth;
    public static int screenHeight = GameCanvas.screenHeight;

    /**
     * itemCount comes from itemIds when it is given, otherwise from items, while paint always
     * iterates over items.length.
     */
    public Menu(String menuName, String[] items, int[] itemIds, int wrapMode) {
        this.wrapMode = wrapMode;
        this.itemIds = itemIds;
        this.items = items;
        selected = 1;
        scrollTop = 1;
        if (itemIds != null) {
            itemCount = itemIds.length;
        } else {
            itemCount = items.length;
        }
        state = 1;
    }

    public final void setVisibleRows() {
        // Only list style 3 reads this row count; handleKey also uses it to keep the selection
        // inside the visible window.
        visibleCount = 3;
    }

    public final void setPosition(int x, int y, int width, int height) {
        originX = x;
        originY = y;
    }

    public final void setKeys(int previous, int next, int confirm, int cancel) {
        previousKey = previous;
        nextKey = next;
        selectKey = confirm;
    }

    /**
     * Example with 5 items, 3 visible rows and wrapping: next from 5 gives 6, which wraps to
     * selected 1 and scrollTop 1; previous from 1 gives 0, which wraps to selected 5 and scrollTop
     * 5-3+1 = 3.
     */
    public final int handleKey(int keyCode) {
        if (state == 2) {
            if (keyCode == nextKey) {
                selected++;
                if (selected == itemCount + 1) {
                    // Clamped mode keeps the selection on the last item and scrolls so the last
                    // page is shown; scrollTop is never below 1 even when there are fewer items
                    // than rows.
                    if (wrapMode == 3) {
                        selected = itemCount;
                        scrollTop = itemCount - visibleCount + 1;
                        if (scrollTop < 1) {
                            scrollTop = 1;
                        }
                    } else {
                        selected = 1;
                        scrollTop = 1;
                    }
                } else if (selected > (scrollTop + visibleCount) - 1) {
                    scrollTop++;
                }
            }

            if (keyCode == previousKey) {
                selected--;
                if (selected == 0) {
                    if (wrapMode == 3) {
                        selected = 1;
                        scrollTop = 1;
                    } else {
                        selected = itemCount;
                        scrollTop = itemCount - visibleCount + 1;
                        if (scrollTop < 1) {
                            scrollTop = 1;
                        }
                    }
                } else if (selected < scrollTop) {
                    scrollTop--;
                }
            }

            // Returns the 1-based position, so a caller can use 0 as the no-choice result.
            if (keyCode == selectKey && items.length > 0) {
                return selected;
            }
        }
        return 0;
    }

    public final void paint(Graphics graphics, int style) {
        // The menu font is set first, so oldFont in style 1 is this font.
        graphics.setFont(guangMing.font);
        if (state != 2) {
            return;
        }

        switch (style) {
            case 1:
                int count = items.length;
                Image frameImage = null;
                try {
                    // If loading fails, the exception is swallowed and frameImage stays null.
                    frameImage = Image.createImage("/menuFrame.png");
                } catch (Exception e) {
                }

                Font oldFont = graphics.getFont();
                for (int i = 0; i < count; i++) {
                    int x = originX;
                    // Rows are stacked downward from the origin, one font height plus 8 pixels
                    // apart.
                    int y = originY + (i * (guangMing.font.getHeight() + 8));

                    if (i == selected - 1) {
                        graphics.setClip(x - 29, y - 16, 59, 18);
                        graphics.setColor(16777215);
                        graphics.fillRect(x - 35, y - 20, 71, 25);

                        graphics.setClip(x - 35, y - 20, 71, 25);
                        // The frame image is drawn 25 pixels higher than for other rows under the
                        // same 71x25 clip, so the highlighted row shows image rows 25 to 49
                        // instead of 0 to 24. The label is also raised by 2 pixels.
                        graphics.drawImage(frameImage, x - 35, y - 45, 0);

                        graphics.setColor(102);
                        graphics.setFont(oldFont);
                        graphics.drawString(items[i], x, y - 2, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        graphics.setClip(x - 29, y - 16, 59, 18);
                        graphics.setColor(15252328);
                        graphics.fillRect(x - 35, y - 20, 69, 21);

                        graphics.setClip(x - 35, y - 20, 71, 25);
                        graphics.drawImage(frameImage, x - 35, y - 20, 0);

                        graphics.setColor(5712905);
                        graphics.setFont(oldFont);
                        graphics.drawString(items[i], x, y, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                // The clip is reset to the whole screen so later drawing is not cut to the last
                // row.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setFont(oldFont);
                return;
            case 2:
                for (int i = 0; i < items.length; i++) {
                    int slot;
                    // Each position i shows icon tile (i - (selected-1)) mod count. With 6 items
                    // and selected 3, position 2 shows tile 0 and position 0 shows tile 4 (0-2+6).
                    if ((slot = i - (selected - 1)) < 0) {
                        slot += items.length;
                    }
                    // Icons are 16x16 tiles taken from one strip, and subtracting 8 centres each
                    // on its ring offset.
                    TileMap.drawImageTile(graphics, GameCanvas.menuImages[1], slot << 4, 0, 16, 16,
                            itemOffsets[i][0] + TileMap.halfW - 8,
                            itemOffsets[i][1] + TileMap.halfH - 8, 0, 0);
                }
                String selectedItem = items[selected - 1];
                graphics.setColor(15925457);
                graphics.drawString(selectedItem, 128, 105, 0);
                return;
            case 3:
                guangMing.drawPanel(graphics, 100, 0, 110, 80, 1);
                if (items.length != 0) {
                    // Draws at most visibleCount rows from scrollTop and stops at the end of
                    // items, 17 pixels apart.
                    for (int i = scrollTop - 1; i < (scrollTop + visibleCount) - 1 && i <= items.length - 1; i++) {
                        graphics.setColor(5712906);
                        // The first two characters of each label are dropped in this layout.
                        graphics.drawString(items[i].substring(2), 114, 2 + ((i - scrollTop + 1) * 17), 0);
                        if (i == selected - 1) {
                            // The cursor image goes beside the label only on the selected row.
                            graphics.drawImage(GameMenuScreen.cursorImage, 102, 2 + ((i - scrollTop + 1) * 17), 0);
                        }
                    }
                    return;
                }
                graphics.setColor(5712906);
                // With no items, a single placeholder character is drawn in the panel.
                graphics.drawString("空", 138, 25, Graphics.BASELINE | Graphics.HCENTER);
                return;
            case 4:
                graphics.setColor(0);
                graphics.setFont(guangMing.font);
                // Style 4 draws only the selected label, below and to the right of the origin.
                graphics.drawString(items[selected - 1], originX + 35,
                        originY + guangMing.font.getHeight() / 2 + 93, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            default:
                return;
        }
    }
}
