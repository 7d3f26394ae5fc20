package renralia;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Vertical list of Strings and FormItems, drawn from firstVisible down with the selected row
 * highlighted. Supports key focus moves, a scroll bar, and touch drag and fling scrolling.
 */
public class ItemList extends FormItem {
    protected Session listener = null;
    protected SelectionListener selectionListener;
    private Vector items = new Vector(30, 10);
    private Hashtable properties = null;
    protected final int padding;
    protected final int itemHeight;
    protected final int fontHeight;
    protected final int scrollBarWidth;
    private int defaultWidth;
    protected int align = 0;
    private boolean loading = false;
    // 1 idle, 2 pressed, 3 dragging, 4 flinging after release
    private int touchState = 1;
    private int touchStartY = 0;
    private int scrollSpeed = 0;
    private long lastTouchTime = 0;

    protected ItemList(final int nAlign, final int n2, final long n3) {
        // The fixed flag bits are always OR-ed into the caller's flags, so a subclass cannot clear
        // them here.
        super(nAlign, n2, 0x1000000000100L | n3);
        this.padding = Toolkit.getMargin();
        this.itemHeight = AppConstants.scaledFontHeight;
        this.fontHeight = Toolkit.getFontHeight(0);
        // The scroll bar width comes from the track image, so resizing that image changes the
        // content width.
        this.scrollBarWidth = Toolkit.ICONS[22].getWidth();
        this.defaultWidth = nAlign;
        // Rows live in items, not in children, so generic child traversal in FormItem sees no
        // rows.
        super.children = null;
    }

    protected final void addUnique(final Object o) {
        if (this.items.contains(o)) {
            return;
        }
        this.items.addElement(o);
    }

    protected final void append2(final Object o) {
        this.items.addElement(o);
    }

    protected final void insertAt(final Object o, final int n) {
        this.items.insertElementAt(o, n);
    }

    protected final void removeItem(final Object o) {
        this.items.removeElement(o);
        // After removal the selection is clamped to the new last row. On an empty list that is -1,
        // which setSelectedIndex ignores, so the old index stays.
        if (super.selectedIndex >= this.items.size()) {
            this.setSelectedIndex(null, this.items.size() - 1);
        }
    }

    public final void addString(final String s) {
        this.append2(s);
    }

    public final void addWidget(final FormItem formItem) {
        if (formItem != null) {
            this.append2(formItem);
        }
    }

    public void reset() {
        this.items.removeAllElements();
        if (this.properties != null) {
            this.properties.clear();
        }
        super.selectedIndex = 0;
        // Setting these bits forces a repaint and relayout. The same mask is used everywhere the
        // visible content changes.
        this.flags |= 0x1800000L;
    }

    protected final void removeAll() {
        this.items.removeAllElements();
    }

    public Object scrollOffset(final int n) {
        if (n >= 0 && n < this.items.size()) {
            return this.items.elementAt(n);
        }
        return null;
    }

    /**
     * Returns -1 when the point hits row n, otherwise the row height so the caller can step to the
     * next row top. Hidden widgets (flag 2147483648) report height 0 and are never hit.
     */
    public int hitItem(final int n, final int n2, final int n3, final int n4) {
        final Object element = this.items.elementAt(n);
        int n5 = this.measureItem(element, super.selectedIndex == n);
        if (element instanceof FormItem) {
            final FormItem formItem;
            if (!(formItem = (FormItem) element).hasFlags(2147483648L)) {
                // Widgets decide the hit themselves from absolute coordinates, so n4 is not used
                // for them.
                if (formItem.containsFocusablePoint(n2, n3)) {
                    return -1;
                }
            } else {
                n5 = 0;
            }
        } else if (n3 > n4 && n3 <= n4 + n5) {
            return -1;
        }
        return n5;
    }

    public final Object getSelectedItem() {
        return this.scrollOffset(super.selectedIndex);
    }

    public final FormItem getFocusedChild() {
        final Object scrollOffset;
        if ((scrollOffset = this.scrollOffset(super.selectedIndex)) instanceof FormItem) {
            return (FormItem) scrollOffset;
        }
        return null;
    }

    public final int size2() {
        return this.items.size();
    }

    public final void setAlign(final int align) {
        if (this.align != align) {
            this.align = align;
            this.flags |= 0x1800000L;
        }
    }

    public final void setLoading(final boolean loading, final String s) {
        if (this.loading != loading) {
            this.loading = loading;
            this.setText(s);
            this.flags |= 0x1800000L;
        }
    }

    protected final void putProperty(final Object o, final Object o2) {
        if (this.properties == null) {
            this.properties = new Hashtable();
        }
        this.properties.put(o, o2);
    }

    protected final Object getProperty(final Object o) {
        if (this.properties != null) {
            return this.properties.get(o);
        }
        return null;
    }

    protected int measureItem(final Object o, final boolean b) {
        if (o instanceof FormItem) {
            return ((FormItem) o).getRequestedHeight();
        }
        return this.itemHeight;
    }

    protected boolean isSelectable(final Object obj) {
        if (obj instanceof FormItem) {
            if (!((FormItem) obj).hasFlags(2147483648L)) {
                return true;
            }
            return false;
        }
        return true;
    }

    protected final int getTouchState() {
        return this.touchState;
    }

    protected final void onResize(final int n, final int n2) {
        // Growing (n > n2) only re-scrolls to keep the selection visible. Shrinking pulls
        // firstVisible back when the tail would leave empty space.
        if (n > n2) {
            this.focusIndex(null, this.getSelectedIndex());
            return;
        }
        if (n < n2) {
            final int n3 = super.firstVisible + this.countVisible(super.firstVisible, 1);
            final int n4 = this.items.size() - 1;
            if (n3 >= n4) {
                // Example: 10 rows, last 4 fit from the bottom, so firstVisible becomes 6.
                super.firstVisible = this.items.size() - this.countVisible(n4, -1);
                this.focusIndex(null, this.getSelectedIndex());
            }
        }
    }

    /**
     * Counts whole rows from n stepping by n2 (+1 or -1) until their summed height exceeds the
     * list height. Row n3 is measured as selected. A partly visible row is not counted.
     */
    private int countVisible(final int n, final int n2, final int n3) {
        int n4 = 0;
        int n5 = 0;
        // A height of -1 means not yet laid out, so the requested height is used instead.
        final int n6 = (super.height == -1) ? super.requestedHeight : super.height;
        for (int n7 = n; n7 < this.items.size() && n7 >= 0 && (n4 += this.measureItem(this.items.elementAt(n7), n7 == n3)) <= n6; n7 += n2) {
            ++n5;
        }
        return n5;
    }

    protected final int countVisible(final int n, final int n2) {
        return this.countVisible(n, n2, super.selectedIndex);
    }

    public void setSelectedIndex(final Window window, final int selectedIndex) {
        if (selectedIndex == super.selectedIndex || selectedIndex < 0 || selectedIndex >= this.items.size()) {
            return;
        }
        super.selectedIndex = selectedIndex;
        this.flags |= 0x1800000L;
    }

    /**
     * Scrolls so that row i is fully visible, then selects it. Out of range indices are ignored.
     */
    public final void focusIndex(final Window window, int i) {
        if (i < 0 || i >= this.items.size()) {
            return;
        }
        if (i <= super.firstVisible) {
            super.firstVisible = i;
        } else {
            // Row i is measured as selected while counting, so a taller selected row still ends up
            // fully visible.
            while (i >= super.firstVisible + this.countVisible(super.firstVisible, 1, i)) {
                ++super.firstVisible;
            }
        }
        this.setSelectedIndex(window, i);
    }

    public final void focusFirst(final Window window) {
        super.firstVisible = 0;
        this.focusIndex(window, 0);
    }

    public final void focusLast(final Window window) {
        // firstVisible is reset first so the loop in focusIndex scrolls forward to the end.
        super.firstVisible = 0;
        this.focusIndex(window, this.items.size() - 1);
    }

    /**
     * Only the sign of n matters: the selection moves one step, skipping rows that are not
     * selectable within the visible window. Leaving the window scrolls the list.
     */
    public final void moveFocus(final Window window, final int n) {
        final int n2 = (n >= 0) ? 1 : -1;
        int n3 = super.firstVisible;
        final int countVisible = this.countVisible(super.firstVisible, 1);
        final int n4 = super.firstVisible + countVisible;
        int n5;
        if ((n5 = super.selectedIndex + n2) < 0 || n5 >= this.items.size()) {
            return;
        }
        while (n5 >= n3 && n5 < n4 && !this.isSelectable(this.items.elementAt(n5))) {
            n5 += n2;
        }
        if (n5 >= n3 && n5 < n4) {
            this.setSelectedIndex(window, n5);
            return;
        }
        if (countVisible >= this.items.size()) {
            this.focusIndex(window, n5);
            return;
        }
        // Half a page, used by the flag 274877906944 paging mode.
        final int n6 = countVisible >> 1;
        if (n2 > 0) {
            if (this.hasFlags(274877906944L)) {
                // Paging mode scrolls so the row after the window lands about half a page in, then
                // selects that row.
                final int n7 = n4;
                this.focusIndex(null, (n4 + n6 >= this.items.size()) ? (this.items.size() - 1) : (n4 + n6));
                this.setSelectedIndex(window, n7);
            } else {
                int n8 = n4;
                // If the selection already sits on n4, which can happen after a paging scroll, the
                // target is one row further so the move is not a no-op.
                if (n4 == super.selectedIndex) {
                    ++n8;
                }
                this.focusIndex(window, n8);
            }
        } else {
            if (!this.hasFlags(274877906944L)) {
                this.focusIndex(window, n3 - 1);
                return;
            }
            final int n9 = n3;
            this.focusIndex(null, (n9 - n6 < 0) ? 0 : (n9 - n6));
            this.setSelectedIndex(window, n9);
        }
    }

    public final int firstSelectable() {
        // Only the first screenful is searched. If nothing selectable is there, 0 is returned
        // anyway.
        for (int countVisible = this.countVisible(0, 1), i = 0; i < countVisible; ++i) {
            if (this.isSelectable(this.items.elementAt(i))) {
                return i;
            }
        }
        return 0;
    }

    public final ItemState saveState() {
        return new ItemState(this, super.firstVisible, this.getSelectedItem(), (byte) 0);
    }

    /**
     * Restores by item identity first, so the selection survives rows being inserted or removed. A
     * missing item falls back to the saved scroll position or to the top.
     */
    public void restoreState(final ItemState itemState) {
        if (itemState != null) {
            if (itemState.item != null) {
                final Object item = itemState.item;
                // look the item up by identity
                int index = -1;
                for (int i = 0; i < this.items.size(); ++i) {
                    if (item == this.items.elementAt(i)) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    this.focusIndex(null, index);
                    return;
                }
            } else if (itemState.index >= 0) {
                // Only the scroll is restored here. selectedIndex stays as it was.
                super.firstVisible = itemState.index;
                return;
            }
        }
        this.focusFirst(null);
    }

    protected final void setClipArea(final Graphics graphics) {
        graphics.setClip(super.absoluteX, super.absoluteY, super.width, super.height);
    }

    protected final void drawCursor(final Graphics dst, final int n, final int n2, final int n3, final boolean b) {
        Toolkit.fillArea(dst, b ? Toolkit.ICONS[8] : super.image, n, n2, super.width, n3);
    }

    protected final int drawSeparator(final Graphics dst, final int n, final int n2) {
        final int height = Toolkit.ICONS[42].getHeight();
        // Tiles the separator image across the width, cropping the last tile.
        for (int width = Toolkit.ICONS[42].getWidth(), n3 = n2 - height, i = 0; i < super.width; i += width) {
            dst.drawRegion(Toolkit.ICONS[42], 0, 0, (i + width > super.width) ? (super.width - i) : width, height, 0, n + i, n3, 0);
        }
        return height;
    }

    /**
     * Returns the height used. Hidden widgets take 0.
     */
    protected int drawWidget(final Graphics graphics, final FormItem formItem, final int n, final int n2, final boolean b) {
        if (formItem.hasFlags(2147483648L)) {
            return 0;
        }
        int n3 = n;
        final int requestedHeight = formItem.getRequestedHeight();
        if (formItem.hasFlags(131072L)) {
            // Flag 131072 centres the widget and 262144 right-aligns it. The cursor still spans
            // the full row.
            n3 += (super.width - formItem.getRequestedWidth() >> 1);
        } else if (formItem.hasFlags(262144L)) {
            n3 += super.width - formItem.getRequestedWidth();
        }
        if (formItem.hasFlags(68719476736L)) {
            formItem.setRequestedWidth(super.width);
        }
        final long n4 = 524288L;
        final boolean b2 = formItem.hasFlagsRecursive(n4);
        // The list draws the highlight only when the widget has no inner focus target, or when
        // flag 281474976710656 asks for it as well.
        if (b && (!b2 || formItem.hasFlags(281474976710656L))) {
            this.drawCursor(graphics, n, n2, requestedHeight, true);
            formItem.removeFlags(8388608L);
            formItem.removeFlagsRecursive(8388608L);
        }
        formItem.paint(graphics, this, n3, n2, super.absoluteX, super.absoluteY, (b && b2) ? formItem : null, b && b2);
        // The child may change the clip, so it is reset to the list bounds after each widget.
        this.setClipArea(graphics);
        return requestedHeight;
    }

    protected final int drawTextLine(final Graphics graphics, final String s, final int n, final int n2, final boolean b) {
        final int n3 = n + this.padding;
        // Text is centred vertically: with itemHeight 20 and fontHeight 12 it is drawn 4px below
        // the row top.
        final int n4 = n2 + (this.itemHeight >> 1);
        final int n5 = n4 - (this.fontHeight >> 1);
        final int n6 = super.width - (this.padding << 1);
        this.drawCursor(graphics, n, n2, this.itemHeight, b);
        this.drawSeparator(graphics, n, n2 + this.itemHeight);
        Toolkit.drawStringWrapped(graphics, s, 1, super.color, n3, n5, n6);
        return this.itemHeight;
    }

    /**
     * Draws s wrapped to width n3, at most n4 lines, breaking at the last space or NBSP when
     * possible. The last line gets "..." when text was cut. Returns the height drawn.
     */
    protected final int drawWrappedText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        int n6 = n2;
        final int length = s.length();
        int n7 = 0;
        int n8 = 0;
        int n9 = -1;
        int n10 = 0;
        for (int i = 0; i < length; ++i) {
            final char char1 = s.charAt(i);
            n7 += Toolkit.measureChar(char1, n5);
            String s2 = null;
            if (n7 >= n3) {
                if (n9 != -1) {
                    s2 = s.substring(n8, n9);
                    n8 = n9 + 1;
                    // Resume after the space. The loop's ++i skips it.
                    i = n9;
                } else {
                    s2 = s.substring(n8, i);
                    n8 = i;
                    // No space was seen, so the overflowing character starts the next line.
                    --i;
                }
                n9 = -1;
                n7 = 0;
                ++n10;
            } else if (char1 == '\n') {
                s2 = s.substring(n8, i);
                n8 = i + 1;
                n9 = -1;
                n7 = 0;
                ++n10;
            } else if (i == length - 1) {
                s2 = s.substring(n8, length);
                ++n10;
            }
            if (char1 == ' ' || char1 == '\u00a0') {
                n9 = i;
            }
            if (s2 != null) {
                // The check against the last index avoids adding "..." when the cut line happens
                // to end the string.
                if (n10 >= n4 && i != length - 1) {
                    s2 = s2 + "...";
                }
                Toolkit.drawStringWrapped(graphics, s2, n5, super.color, n, n6, n3);
                n6 += this.fontHeight;
            }
            if (n10 >= n4) {
                break;
            }
        }
        return n6 - n2;
    }

    // returns the widest line in the high 16 bits and the total height in the low 16 bits
    protected final int measureWrappedText(final String s, int n, int n2, final int n3) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        final int length = s.length();
        int n4 = 0;
        int n5 = -1;
        int n6 = 0;
        int n7 = 0;
        for (int i = 0; i < length; ++i) {
            final char char1 = s.charAt(i);
            if ((n4 += Toolkit.measureChar(char1, n3)) >= n) {
                if (n5 != -1) {
                    i = n5;
                } else {
                    --i;
                }
                n5 = -1;
                // The width is taken after adding the overflowing character, so it can exceed n by
                // one glyph.
                if (n4 > n6) {
                    n6 = n4;
                }
                n4 = 0;
                ++n7;
            } else if (char1 == '\n') {
                n5 = -1;
                if (n4 > n6) {
                    n6 = n4;
                }
                n4 = 0;
                ++n7;
            } else if (i == length - 1) {
                if (n4 > n6) {
                    n6 = n4;
                }
                ++n7;
            }
            if (char1 == ' ' || char1 == '\u00a0') {
                n5 = i;
            }
            if (n7 >= n2) {
                break;
            }
        }
        return n6 << 16 | n7 * this.fontHeight;
    }

    protected static int drawIcon(final Graphics graphics, final Image image, final int n, final int n2) {
        int width = 0;
        if (image != null) {
            width = image.getWidth();
            graphics.drawImage(image, n, n2 - (image.getHeight() >> 1), 20);
        }
        return width;
    }

    protected int drawObject(final Graphics graphics, final Object o, final int n, final int n2, final boolean b) {
        int drawTextLine = 0;
        if (o instanceof FormItem) {
            drawTextLine = this.drawWidget(graphics, (FormItem) o, n, n2, b && ((FormItem) o).isFocusable());
        } else if (o instanceof String) {
            drawTextLine = this.drawTextLine(graphics, (String) o, n, n2, b);
        }
        return drawTextLine;
    }

    /**
     * Used when the list itself is not marked for redraw: it repaints only widgets flagged dirty
     * and otherwise just advances by their height.
     */
    protected int drawItemContent(final Graphics graphics, final Object o, final int n, final int n2, final boolean b) {
        int drawWidget = 0;
        if (o instanceof FormItem) {
            if (((FormItem) o).hasFlagsRecursive(25165824L)) {
                ((FormItem) o).markDirty();
            }
            drawWidget = (((FormItem) o).hasFlags(25165824L) ? this.drawWidget(graphics, (FormItem) o, n, n2, b) : ((FormItem) o).getRequestedHeight());
        } else if (o instanceof String) {
            drawWidget = this.itemHeight;
        }
        return drawWidget;
    }

    private int scrollThumbOffset(final int n) {
        final int size;
        if ((size = this.items.size()) != 0) {
            // 16.16 fixed point: with firstVisible 5, size 20 and track 200, (5<<16)/20*200>>16
            // gives 50.
            return (super.firstVisible << 16) / size * n >> 16;
        }
        return 0;
    }

    private int scrollThumbSize(final int n) {
        final int size;
        int countVisible;
        // Returns 0 when every row fits, so no thumb is drawn.
        if ((size = this.items.size()) != 0 && (countVisible = this.countVisible(size - 1, -1)) != size) {
            return (countVisible << 16) / size * n >> 16;
        }
        return 0;
    }

    /**
     * Scrolls so the row under drag offset n, in pixels from the list top, becomes the selected
     * row's position. Returns false when the offset is outside the rows, which ends a drag or
     * fling.
     */
    protected boolean scrollOffsetEnd(final int n) {
        if (n != 0) {
            final int n2 = (n > 0) ? 1 : -1;
            int n3 = 0;
            for (int i = super.firstVisible; i < this.items.size() && i >= 0; i += n2) {
                n3 += this.measureItem(this.items.elementAt(i), i == super.selectedIndex);
                if ((n < 0 && n + n3 > 0) || (n > 0 && n - n3 < 0)) {
                    final int n4 = super.firstVisible + super.selectedIndex - i;
                    final int n5 = this.items.size() - this.countVisible(this.items.size() - 1, -1);
                    // Clamped to [0, size - rows that fit at the end], so the list never scrolls
                    // past its tail.
                    final int n6 = (n4 > n5) ? n5 : ((n4 < 0) ? 0 : n4);
                    if (n6 != super.firstVisible) {
                        super.firstVisible = n6;
                        this.markDirty();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Paints the list. It also advances the fling animation, so painting must keep being called
     * for a fling to progress.
     */
    protected boolean paintExtra(final Graphics graphics, final int n, final int y) {
        if (graphics == null) {
            return true;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        // fling: slow down step by step and keep scrolling until stopped
        if (this.touchState == 4 && currentTimeMillis - this.lastTouchTime > 50L) {
            this.lastTouchTime = currentTimeMillis;
            // Speed is capped to ±256 px and decays by 5 every 50 ms until 0.
            final int speed = Math.max(-256, Math.min(this.scrollSpeed, 256));
            this.scrollSpeed = (speed == 0) ? speed : ((speed > 0) ? Math.max(0, speed - 5) : Math.min(0, speed + 5));
            this.touchStartY += this.scrollSpeed;
            if (this.scrollSpeed == 0 || !this.scrollOffsetEnd(this.touchStartY - super.absoluteY)) {
                this.touchState = 1;
            }
        }
        if (this.loading) {
            // While loading, only the centred loading text is drawn, wrapped to as many lines as
            // fit.
            if (this.hasFlags(16777216L)) {
                this.drawCursor(graphics, n, y, super.height, false);
                final String text;
                if ((text = this.getText()) != null && text.length() > 0) {
                    final int measureWrappedText = this.measureWrappedText(text, super.width, 1000, 1);
                    this.drawWrappedText(graphics, text, n + (super.width - (measureWrappedText >> 16) >> 1), y + (super.height - (measureWrappedText & 0xFFFF) >> 1), super.width, super.height / this.fontHeight, 1);
                }
            }
            return true;
        }
        int requestedHeight = y;
        final int n2 = y + super.requestedHeight;
        final int g = Toolkit.getScreenHeight();
        Widget component;
        Widget p2;
        boolean b;
        // the list is focused when it lies on the focus chain of the current component
        if ((component = Toolkit.getTopWindow()) != null && (p2 = component.getFocusedChild()) != null) {
            while (p2 != null && p2 != this) {
                p2 = p2.getFocusedChild();
            }
            b = (p2 == this);
        } else {
            b = false;
        }
        if (this.hasFlags(16777216L)) {
            if (this.hasFlags(33554432L) && this.countVisible(super.firstVisible, 1) < this.items.size()) {
                // The scroll bar width is taken off super.width. defaultWidth saves it, and the
                // else branch puts the full width back when no full repaint happens.
                final int n3 = n + (super.width -= this.scrollBarWidth);
                final int n4 = y + this.scrollThumbOffset(super.height);
                final int scrollThumbSize = this.scrollThumbSize(super.height);
                Toolkit.tileImageRegion(graphics, Toolkit.ICONS[22], n3, y, this.scrollBarWidth, super.height);
                final int height = Toolkit.ICONS[23].getHeight();
                graphics.drawImage(Toolkit.ICONS[23], n3, n4, 0);
                Toolkit.tileImageRegion(graphics, Toolkit.ICONS[21], n3, n4 + height, this.scrollBarWidth, scrollThumbSize - (height << 1));
                graphics.drawImage(Toolkit.ICONS[23], n3, n4 + scrollThumbSize - height, 0);
            }
            this.defaultWidth = super.width;
            this.setClipArea(graphics);
            this.drawCursor(graphics, super.absoluteX, super.absoluteY, super.height, false);
            for (int i = super.firstVisible; i < this.items.size() && requestedHeight < n2; ++i) {
                // Stop at the screen bottom even if the list extends further.
                if (requestedHeight >= g) {
                    break;
                }
                requestedHeight += this.drawObject(graphics, this.items.elementAt(i), n, requestedHeight, b && i == super.selectedIndex && this.isSelectable(this.items.elementAt(i)));
            }
        } else {
            super.width = this.defaultWidth;
            for (int j = super.firstVisible; j < this.items.size() && requestedHeight < n2; ++j) {
                if (requestedHeight >= g) {
                    break;
                }
                requestedHeight += this.drawItemContent(graphics, this.items.elementAt(j), n, requestedHeight, b && j == super.selectedIndex && this.isSelectable(this.items.elementAt(j)));
            }
        }
        return true;
    }

    protected final boolean handleEvent(final Window window, final int n) {
        return (n == 3 && this.handleCommand(n, super.selectedIndex)) || super.handleEvent(window, n);
    }

    /**
     * Event codes: 15 press, 17 drag, 14 release, 16 a second press kind treated like a press.
     * Content drags scroll by touch, and the strip right of the content works as a scroll bar.
     */
    public final boolean handlePointer(final Window window, final int min, final int n, int n2, final int n3, final int n4) {
        if (this.hasFlags(33554432L)) {
            final int width = Toolkit.ICONS[21].getWidth();
            int n5 = super.absoluteX + super.width;
            if (this.hasFlags(536870912L)) {
                n5 += Toolkit.getMargin();
            }
            int n6 = n2 - n4;
            int n7 = 0;
            if (n >= super.absoluteX && n < n5) {
                if (min == 15) {
                    this.touchStartY = n2;
                    this.scrollSpeed = 0;
                    this.touchState = 2;
                } else if (min == 17) {
                    switch (this.touchState) {
                        case 2: {
                            if (this.scrollOffsetEnd(n2 - super.absoluteY)) {
                                this.touchState = 3;
                                this.scrollSpeed = 0;
                                this.lastTouchTime = System.currentTimeMillis();
                                Toolkit.lastPointerY = n2;
                                return true;
                            }
                            break;
                        }
                        case 3: {
                            if (this.scrollOffsetEnd(n2 - super.absoluteY)) {
                                Toolkit.lastPointerY = n2;
                                final long currentTimeMillis;
                                // A pause over 100 ms resets the speed baseline, so a
                                // stop-then-release does not fling.
                                if ((currentTimeMillis = System.currentTimeMillis()) - this.lastTouchTime > 100L) {
                                    this.touchStartY = n2;
                                }
                                this.scrollSpeed = n2 - this.touchStartY;
                                this.lastTouchTime = currentTimeMillis;
                                return true;
                            }
                            break;
                        }
                    }
                } else if (min == 14) {
                    switch (this.touchState) {
                        case 3: {
                            final long currentTimeMillis2 = System.currentTimeMillis();
                            this.touchStartY = n2;
                            if (currentTimeMillis2 - this.lastTouchTime > 100L) {
                                this.scrollSpeed = 0;
                            }
                            if (this.scrollSpeed == 0) {
                                this.lastTouchTime = currentTimeMillis2;
                                break;
                            }
                            // Backdating by 51 ms makes the first fling step run on the next
                            // paint.
                            this.lastTouchTime = currentTimeMillis2 - 50L - 1L;
                            this.scrollSpeed >>= 1;
                            this.touchState = 4;
                            return true;
                        }
                    }
                    this.touchState = 1;
                    return true;
                }
            } else if (n >= n5 && n < n5 + width && this.countVisible(super.firstVisible, 1) < this.items.size()) {
                final int n8 = super.top + this.scrollThumbOffset(super.height);
                final int scrollThumbSize = this.scrollThumbSize(super.height);
                if (min == 15 || min == 16) {
                    if (n2 < n8) {
                        n7 = -1;
                    } else if (n2 > n8 + scrollThumbSize && n2 < super.top + super.height) {
                        n7 = 1;
                    }
                } else {
                    // On the bar a drag scrolls one row once the pointer moves more than an
                    // average row height.
                    final int n9 = this.requestedHeight / this.items.size();
                    if (n6 > 0) {
                        if (n6 > n9) {
                            n7 = 1;
                            Toolkit.lastPointerY = n2;
                        }
                    } else if (n6 < 0 && super.firstVisible > 0 && -n6 > n9) {
                        n7 = -1;
                        Toolkit.lastPointerY = n2;
                    }
                }
            }
            if (n7 != 0) {
                final int firstVisible = super.firstVisible + n7;
                final int visible = firstVisible + this.countVisible(firstVisible, 1);
                final int countVisible = this.countVisible(this.items.size() - 1, -1);
                // Keeps the window within the list, then pulls the selection into the new window.
                if (firstVisible >= 0 && firstVisible <= this.items.size() - countVisible && visible <= this.items.size()) {
                    super.firstVisible = firstVisible;
                    if (super.selectedIndex < super.firstVisible) {
                        this.setSelectedIndex(window, super.firstVisible);
                    } else if (super.selectedIndex >= visible) {
                        this.setSelectedIndex(window, visible - 1);
                    }
                    this.markDirty();
                }
                return true;
            }
        }
        if (min == 15 || min == 16) {
            int hitIndex = -1;
            if (n >= super.absoluteX && n <= super.absoluteX + super.width && n2 >= super.absoluteY && n2 <= super.absoluteY + super.height) {
                // One extra row is checked to include a partly visible row at the bottom.
                final int end = super.firstVisible + this.countVisible(super.firstVisible, 1) + 1;
                int rowTop = super.absoluteY;
                for (int i = super.firstVisible; i < end && i < this.items.size(); ++i) {
                    final int rowHeight = this.hitItem(i, n, n2, rowTop);
                    if (rowHeight == -1) {
                        hitIndex = i;
                        break;
                    }
                    rowTop += rowHeight;
                }
            }
            if (hitIndex >= 0) {
                this.focusIndex(window, hitIndex);
                this.handleCommand(min, hitIndex);
                return true;
            }
        }
        return false;
    }

    protected boolean handleCommand(final int n, final int n2) {
        boolean b = false;
        final Object scrollOffset;
        if ((scrollOffset = this.scrollOffset(n2)) instanceof FormItem) {
            final FormItem formItem = (FormItem) scrollOffset;
            // Press activates only when the item has flag 1, while 16 always activates. Other
            // widgets with flags 384 get the pointer event themselves.
            if ((n == 15 && formItem.hasFlags(1L)) || n == 16) {
                Toolkit.queueKey(Toolkit.FIRE_KEY);
                b = true;
            } else if (formItem.hasFlags(384L) && (b = formItem.handlePointer((Window) null, n, Toolkit.getPointerX(), Toolkit.getPointerY(), 0, 0))) {
                formItem.markDirty();
            }
        } else if ((n == 15 && this.hasFlags(1L)) || n == 16) {
            Toolkit.queueKey(Toolkit.FIRE_KEY);
            b = true;
        }
        return b;
    }
}
