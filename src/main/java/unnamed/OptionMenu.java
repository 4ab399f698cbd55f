/*
 * Lays out a boxed list of strings centred on a 128x128 screen, in one of three modes: normal with
 * a highlighted, selectable item; scrolling, driven by keys with velocity and friction; or
 * floating, which drifts upward and wraps around. The constructor sizes the box, works out the
 * layout and copies the items into static fields through setItems. update advances scrolling once
 * per frame, and selectNext/selectPrevious move the highlight past disabled items. paint draws the
 * dimmed backdrop and border once, then the items. With a bitmap font, the items are drawn through
 * two static offscreen images that only repaint the rows a scroll has just exposed. The static
 * state belongs to whichever menu was constructed last.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionMenu {

    /**
     * Largest distance the list may scroll, kept positive; scrollOffset is held at or above its
     * negation.
     */
    public short scrollLimit;
    public int top;
    public int left;
    public int width;
    public int height;
    public String[] items;
    /**
     * Vertical shift of the list in pixels: 0 puts the first item at the top, and negative values
     * move further down the list.
     */
    public short scrollOffset;
    /**
     * Pixels moved per update in scrolling mode, kept within -9..9.
     */
    public byte scrollVelocity;
    /**
     * Flips sign on each update with no key held, so friction only acts on every second such
     * frame.
     */
    public byte scrollDir;
    public BitmapFont bitmapFont;
    public Font font;
    public static final byte TYPE_NORMAL = 0;
    public static final byte TYPE_SCROLLING = 1;
    public static final byte TYPE_FLOATING = 2;
    public byte selectedIndex;
    public short itemsStartY;
    public byte itemHeight;
    public byte type;
    public Image borderV;
    public Image borderH;
    /**
     * A value of 1 greys an item out and makes selection skip it; at least one item must stay 0,
     * or the selection loops never end.
     */
    public byte[] itemDisabled;
    /**
     * Stays true until the first paint has drawn the dimming lines and the border.
     */
    public boolean backgroundPending;
    public static short itemCount = 0;
    /**
     * Left x of each item that centres its text within menuWidth; the array is reused while it is
     * long enough.
     */
    public static short[] itemXs = null;
    public static String[] itemTexts = null;
    public static int menuWidth;
    public static int menuHeight;
    /**
     * Scroll value the offscreen buffer was last drawn for; Integer.MAX_VALUE forces a full
     * redraw.
     */
    public static int lastScroll;
    public static Image scrollBuffer = null;
    public static Image scrollBufferNext = null;
    public static int rowHeight;

    public OptionMenu(String[] items, int width, int height, byte type, BitmapFont bitmapFont) {
        this.width = width;
        scrollDir = 1;
        // A width of 0 means the box is sized to its widest item, measured with App.mainMenu.font
        // even when a bitmap font is given, plus 6 pixels of margin.
        if (width == 0) {
            // size the box to the widest item
            for (int i = 0; i < items.length; i++) {
                int itemWidth;
                if ((itemWidth = App.mainMenu.font.stringWidth(items[i])) > this.width) {
                    this.width = itemWidth;
                }
            }
            this.width += 6;
        }
        this.items = items;
        this.bitmapFont = bitmapFont;
        if (bitmapFont == null) {
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
            itemHeight = (byte) (font.getHeight() + 3);
        } else {
            itemHeight = (byte) (bitmapFont.height + 3);
        }
        // A height of 0 fits every item plus 6 pixels. For 5 items 12 pixels high, height is 66
        // and itemsStartY is (128 - 60) >> 1 = 34, since the shift binds after the subtraction.
        if (height == 0) {
            this.height = (items.length * itemHeight) + 6;
            itemsStartY = (short) (128 - (items.length * itemHeight) >> 1);
        } else {
            this.height = height;
            itemsStartY = (short) (128 - this.height >> 1);
        }
        // Centres the box; for example, a width of 80 gives left = (128 - 80) >> 1 = 24.
        left = 128 - this.width >> 1;
        top = 128 - this.height >> 1;
        // The border images are optional; if loading fails they stay null, and the catch in paint
        // absorbs the drawImage failure that follows.
        try {
            borderH = CanvasHost.loadImage("/bigbh.png");
            borderV = CanvasHost.loadImage("/bigbv.png");
        } catch (Exception ef) {
        }
        this.type = type;
        if (type == TYPE_SCROLLING) {
            // Scrolling mode may move by as much as the content overflows the box: 10 items of 12
            // pixels in a 66-pixel box give 54.
            scrollLimit = (short) (items.length * itemHeight - this.height);
            scrollOffset = 0;
        }
        // Floating mode starts the list pushed down by the height argument, which is 0 when the
        // box was auto-sized. It can rise until the whole list has passed above.
        if (type == TYPE_FLOATING) {
            scrollLimit = (short) (items.length * itemHeight);
            scrollOffset = (short) height;
        }
        itemDisabled = new byte[items.length];
        backgroundPending = true;
        setItems(items, this.width, this.height);
    }

    public final void clear() {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
        clearStatics();
    }

    public final void update() {
        switch (type) {
            case TYPE_NORMAL:
                break;
            case TYPE_FLOATING:
                // Once the list has risen past its full length, it restarts from the bottom of the
                // box.
                scrollOffset -= LayoutConstants.stepSize;
                if (scrollOffset < -scrollLimit) {
                    scrollOffset = (short) height;
                    break;
                }
                break;
            case TYPE_SCROLLING:
                // Keys 0 or 8 build negative velocity, which raises scrollOffset toward 0 and the
                // start of the list; keys 1 or 9 move toward the end.
                if (CanvasHost.canvas.isKeyDown(0) || CanvasHost.canvas.isKeyDown(8)) {
                    scrollVelocity--;
                    if (scrollVelocity < -9) {
                        scrollVelocity = -9;
                    }
                } else if (CanvasHost.canvas.isKeyDown(1) || CanvasHost.canvas.isKeyDown(9)) {
                    scrollVelocity++;
                    if (scrollVelocity > 9) {
                        scrollVelocity = 9;
                    }
                } else {
                    // slow down every second frame when no key is held
                    if (scrollDir > 0) {
                        if (scrollVelocity > 0) {
                            scrollVelocity--;
                        }
                        if (scrollVelocity < 0) {
                            scrollVelocity++;
                        }
                    }
                    scrollDir = (byte) (-scrollDir);
                }
                // The offset is kept within [-scrollLimit, 0], and the velocity is zeroed on
                // hitting either end, so the list stops dead there.
                scrollOffset -= scrollVelocity;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                    scrollVelocity = 0;
                }
                if (scrollOffset < -scrollLimit) {
                    scrollOffset = (short) (-scrollLimit);
                    scrollVelocity = 0;
                    break;
                }
                break;
        }
    }

    public final void selectNext() {
        if (type == TYPE_NORMAL) {
            // Steps forward with wrap-around until it lands on an enabled item.
            do {
                selectedIndex++;
                if (selectedIndex >= items.length) {
                    selectedIndex = 0;
                }
            } while (itemDisabled[selectedIndex] == 1);
        }
    }

    public final void selectPrevious() {
        if (type == TYPE_NORMAL) {
            // Same as selectNext but backward, wrapping from index 0 to the last item.
            do {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = (byte) (items.length - 1);
                }
            } while (itemDisabled[selectedIndex] == 1);
        }
    }

    public final void paint(Graphics g) {
        try {
            if (backgroundPending) {
                // darken the screen behind the menu with diagonal lines
                g.setColor(0);
                // Black diagonal lines every two pixels across the 128x128 area dim whatever was
                // drawn before; backgroundPending makes this happen only on the first paint.
                for (int i = 0; i < 128; i += 2) {
                    g.drawLine(i, 0, 128, 128 - i);
                }
                for (int i = 0; i < 128; i += 2) {
                    g.drawLine(0, i, 128 - i, 128);
                }
                backgroundPending = false;
                // The clip is widened by the 3-pixel border on each side, so the four border
                // images are cut off at the frame's edge.
                g.setClip(left - 3, top - 3, width + 6, height + 6);
                g.drawImage(borderV, left - 3, top - 3, 0);
                g.drawImage(borderV, left + width, top - 3, 0);
                g.drawImage(borderH, left - 3, top - 3, 0);
                g.drawImage(borderH, left - 3, top + height, 0);
            }
            // Items are clipped to the interior of the box, so partly scrolled rows are cut off at
            // its edges.
            g.setClip(left, top, width, height);
            if (bitmapFont != null) {
                paintScrolling(g, left, top, scrollOffset, 16777215);
            } else {
                g.setColor(16777215);
                g.fillRect(left, top, width, height);

                short itemIndex;
                short itemOffset;

                // A non-positive offset splits into the first visible item and a pixel offset
                // within it: -30 with itemHeight 12 gives item 2, offset 6. A positive offset, as
                // at the start of floating mode, shifts every row down by that amount.
                if (scrollOffset <= 0) {
                    itemIndex = (short) (-scrollOffset / itemHeight);
                    itemOffset = (short) (-scrollOffset % itemHeight);
                } else {
                    itemIndex = 0;
                    itemOffset = (short) (-scrollOffset);
                }

                short endIndex = (short) items.length;
                // Normal menus never scroll, so their rows follow the item index; the other modes
                // start above itemsStartY by the offset within the first item.
                int y = (type == TYPE_NORMAL) ? (itemsStartY + (itemHeight * itemIndex)) : (itemsStartY - itemOffset);
                g.setFont(font);
                g.setColor(0);
                for (; itemIndex < endIndex; itemIndex++) {
                    if (itemDisabled[itemIndex] == 0) {
                        if (itemIndex == selectedIndex && type == TYPE_NORMAL) {
                            // The selected row is filled black and drawn in white; later rows set
                            // black again before drawing.
                            g.fillRect(left, y, 120, itemHeight);
                            g.setColor(16777215);
                        } else {
                            g.setColor(0);
                        }
                    } else {
                        g.setColor(10855587);
                    }
                    g.drawString(items[itemIndex], 64, y, Graphics.TOP | Graphics.HCENTER);
                    // Drawing stops once the next row would start below the bottom of the box.
                    if ((y += itemHeight) > top + height) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies this menu's items and size into the static fields that paintScrolling reads. It also
     * resets lastScroll, so the next paint redraws every row.
     */
    private void setItems(String[] items, int width, int height) {
        lastScroll = Integer.MAX_VALUE;
        menuWidth = width;
        menuHeight = height;
        itemTexts = items;
        itemCount = (short) items.length;
        if (itemXs == null || itemXs.length < items.length) {
            itemXs = new short[itemCount];
        }

        if (bitmapFont != null) {
            for (int i = 0; i < itemCount; i++) {
                // Centres each item in the box: a width of 100 and text 40 pixels wide give x =
                // 30.
                itemXs[i] = (short) (width - bitmapFont.stringWidth(itemTexts[i]) >> 1);
            }
        } else {
            for (int i = 0; i < itemCount; i++) {
                itemXs[i] = (short) (width - font.stringWidth(itemTexts[i]) >> 1);
            }
        }
    }

    private static void clearStatics() {
        itemCount = 0;
        if (itemCount != 0) {
            for (int i = 0; i < itemCount; i++) {
                itemTexts[i] = null;
            }
            itemTexts = null;
            scrollBufferNext = null;
            scrollBuffer = null;
        }
        // Dropping both buffers makes the next paintScrolling allocate new ones at the current
        // menu size.
        scrollBuffer = null;
        scrollBufferNext = null;
    }

    // Double-buffered scrolling: shifts the previous frame and redraws only the newly exposed rows.
    private void paintScrolling(Graphics g, int px, int py, int scroll, int background) {
        if (itemCount != 0) {
            if (scroll != lastScroll) {
                if (scrollBuffer == null) {
                    scrollBuffer = Image.createImage(menuWidth, menuHeight);
                    scrollBufferNext = Image.createImage(menuWidth, menuHeight);
                }
                // dy is how many pixel rows were exposed since the last draw, capped at the box
                // height. Right after setItems, lastScroll is MAX_VALUE, so dy becomes menuHeight
                // and the whole box is redrawn.
                int dy = Math.min(Math.abs(lastScroll - scroll), menuHeight);

                int y1;
                int y0;
                // y0..y1 is the exposed band in list coordinates. Moving toward the end exposes
                // the bottom band: with menuHeight 60, lastScroll -10 and scroll -14, dy is 4, y1
                // is 73 and y0 is 70. Moving back exposes the top band.
                if (scroll < lastScroll) {
                    y0 = ((y1 = -scroll + menuHeight - 1) - dy) + 1;
                } else {
                    y1 = (y0 = -scroll) + dy - 1;
                }
                if (bitmapFont != null) {
                    rowHeight = bitmapFont.height + 3;
                } else {
                    rowHeight = font.getHeight() + 3;
                }
                // Converts the band into the range of item rows that touch it, clamped to valid
                // indices.
                int index = clamp(y0 / rowHeight, 0, itemCount - 1);
                int last = clamp(y1 / rowHeight, 0, itemCount - 1);
                Graphics g2 = scrollBufferNext.getGraphics();
                // The previous frame is copied in, shifted by the change in scroll, so only the
                // band needs drawing afresh. lastScroll is then updated for the next call.
                g2.drawImage(scrollBuffer, 0, scroll - lastScroll, 0);
                lastScroll = scroll;
                g2.setColor(background);
                // Adding scroll turns list y back into buffer y: the band 70..73 at scroll -14
                // clears buffer rows 56..59 before its items are drawn.
                g2.fillRect(0, y0 + scroll, menuWidth, y1 - y0 + 1);
                int y;
                y = scroll + (index * rowHeight);
                if (bitmapFont != null) {
                    while (index <= last) {
                        bitmapFont.drawString(g2, itemTexts[index], itemXs[index], y, 0);
                        y += rowHeight;
                        index++;
                    }
                } else {
                    while (index <= last) {
                        g2.drawString(itemTexts[index], itemXs[index], y, 0);
                        y += rowHeight;
                        index++;
                    }
                }

                // Swapping makes the freshly drawn image the one shown and kept for the next
                // shift.
                Image tmp = scrollBuffer;
                scrollBuffer = scrollBufferNext;
                scrollBufferNext = tmp;
            }
            g.drawImage(scrollBuffer, px, py, 0);
        }
    }

    /**
     * Swaps the bounds when they are reversed, then limits v to the closed range between them.
     */
    private static int clamp(int v, int min, int max) {
        if (min > max) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        if (v < min) {
            v = min;
        }
        if (v > max) {
            v = max;
        }
        return v;
    }
}
