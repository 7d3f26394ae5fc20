/*
 * Keeps a scrollable list of rows in a Vector, where a row is either a plain String or a FormItem
 * widget, and keeps the selection and first visible row in superclass fields. measureItem gives
 * each row's height, and countVisible adds those heights to find how many whole rows fit.
 * focusIndex, moveFocus, onResize, scrollToDrag and the pointer code all use that count to move
 * firstVisible before they change the selection. paintExtra draws rows from firstVisible down,
 * adds a scroll bar when not every row fits, and advances a fling by one step per frame.
 * handlePointer runs a touch state machine and hit-tests rows through hitItem, then passes a hit
 * row to handleCommand.
 */
package renralia;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemList extends FormItem {
    protected Session listener = null;
    protected SelectionListener selectionListener;
    /**
     * Rows start with capacity 30 and grow by 10; drawObject draws only String and FormItem
     * entries.
     */
    private Vector items = new Vector(30, 10);
    /**
     * Created by the first putProperty call; reset empties it but keeps the table.
     */
    private Hashtable properties = null;
    /**
     * Inset of the text from the left edge; drawTextLine takes it off both sides of the text
     * width.
     */
    protected final int padding;
    /**
     * Height of every String row.
     */
    protected final int itemHeight;
    /**
     * Vertical step between the lines of wrapped text.
     */
    protected final int fontHeight;
    /**
     * Taken from the width of the track tile that paintExtra draws, so the bar and the space taken
     * from the rows match.
     */
    protected final int scrollBarWidth;
    /**
     * Width recorded by the last full redraw, which may already have the scroll bar width taken
     * off; partial redraws put this value back into super.width.
     */
    private int defaultWidth;
    protected int secondaryColor = 0;
    /**
     * While true, paintExtra draws only the centred text from setLoading and no rows.
     */
    private boolean loading = false;
    // 1 idle, 2 pressed, 3 dragging, 4 flinging after release
    private int touchState = 1;
    /**
     * Y reference for touch scrolling: the press point, refreshed after pauses while dragging, and
     * moved by scrollSpeed on each fling step.
     */
    private int touchStartY = 0;
    /**
     * Pixels per step; a drag sets it, a release halves it, and each fling step moves it 5 closer
     * to zero.
     */
    private int scrollSpeed = 0;
    /**
     * Milliseconds of the last drag sample or fling step, used for the 100 ms and 50 ms checks.
     */
    private long lastTouchTime = 0;

    protected ItemList(final int width, final int height, final long flags) {
        // Every ItemList gets the bits 0x1000000000100 on top of the caller's flags.
        super(width, height, 0x1000000000100L | flags);
        this.padding = Toolkit.getMargin();
        this.itemHeight = AppConstants.scaledFontHeight;
        this.fontHeight = Toolkit.getFontHeight(0);
        this.scrollBarWidth = Toolkit.ICONS[22].getWidth();
        this.defaultWidth = width;
        // Rows live in items rather than in the superclass children.
        super.children = null;
    }

    /**
     * Vector.contains compares with equals, so a second String with the same text is not added.
     */
    protected final void addUnique(final Object o) {
        if (this.items.contains(o)) {
            return;
        }
        this.items.addElement(o);
    }

    protected final void append(final Object o) {
        this.items.addElement(o);
    }

    /**
     * selectedIndex and firstVisible are not shifted, so inserting at or before the selection
     * makes a different entry selected.
     */
    protected final void insertAt(final Object o, final int index) {
        this.items.insertElementAt(o, index);
    }

    /**
     * Only the first equal entry is removed, and the selection is not shifted for rows removed
     * before it.
     */
    protected final void removeItem(final Object o) {
        this.items.removeElement(o);
        // The selection is clamped only when it falls past the end; on an emptied list the target
        // is -1, which setSelectedIndex ignores, so selectedIndex keeps its old value.
        if (super.selectedIndex >= this.items.size()) {
            this.setSelectedIndex(null, this.items.size() - 1);
        }
    }

    public final void addString(final String s) {
        this.append(s);
    }

    /**
     * A null widget is dropped without adding a row.
     */
    public final void addWidget(final FormItem formItem) {
        if (formItem != null) {
            this.append(formItem);
        }
    }

    /**
     * Empties rows and properties and puts the selection on 0, but leaves firstVisible as it was;
     * the 0x1800000 bits ask paintExtra for a full redraw.
     */
    public void reset() {
        this.items.removeAllElements();
        if (this.properties != null) {
            this.properties.clear();
        }
        super.selectedIndex = 0;
        this.flags |= 0x1800000L;
    }

    /**
     * Unlike reset, this keeps the selection and the properties and asks for no redraw.
     */
    protected final void removeAll() {
        this.items.removeAllElements();
    }

    /**
     * Any index outside the rows gives null, so getSelectedItem and getFocusedChild give null on
     * an empty list.
     */
    public Object itemAt(final int index) {
        if (index >= 0 && index < this.items.size()) {
            return this.items.elementAt(index);
        }
        return null;
    }

    /**
     * Returns -1 when the point hits row index, otherwise the row height so the caller can step to
     * the next row top. Hidden widgets (flag 2147483648) report height 0 and are never hit.
     */
    public int hitItem(final int index, final int x, final int y, final int top) {
        // elementAt throws for an index outside the rows; handlePointer keeps its loop below
        // items.size().
        final Object item = this.items.elementAt(index);
        // measureItem is overridable and receives whether the row is selected, so the selected row
        // may measure differently.
        int height = this.measureItem(item, super.selectedIndex == index);
        if (item instanceof FormItem) {
            final FormItem formItem;
            if (!(formItem = (FormItem) item).hasFlags(2147483648L)) {
                // Widgets decide the hit themselves from absolute coordinates, so top is not used
                // for them.
                if (formItem.containsFocusablePoint(x, y)) {
                    return -1;
                }
            } else {
                height = 0;
            }
        } else if (y > top && y <= top + height) {
            return -1;
        }
        return height;
    }

    public final Object getSelectedItem() {
        return this.itemAt(super.selectedIndex);
    }

    public final FormItem getFocusedChild() {
        final Object item;
        if ((item = this.itemAt(super.selectedIndex)) instanceof FormItem) {
            return (FormItem) item;
        }
        return null;
    }

    public final int itemCount() {
        return this.items.size();
    }

    /**
     * A redraw is asked for only when the colour actually changes.
     */
    public final void setSecondaryColor(final int color) {
        if (this.secondaryColor != color) {
            this.secondaryColor = color;
            this.flags |= 0x1800000L;
        }
    }

    /**
     * The text is replaced only when the loading state flips, so a second call with the same state
     * and a new text changes nothing.
     */
    public final void setLoading(final boolean loading, final String s) {
        if (this.loading != loading) {
            this.loading = loading;
            this.setText(s);
            this.flags |= 0x1800000L;
        }
    }

    /**
     * Hashtable throws NullPointerException for a null key or value.
     */
    protected final void putProperty(final Object key, final Object value) {
        if (this.properties == null) {
            this.properties = new Hashtable();
        }
        this.properties.put(key, value);
    }

    protected final Object getProperty(final Object key) {
        if (this.properties != null) {
            return this.properties.get(key);
        }
        return null;
    }

    /**
     * Every String row gets the same itemHeight, and a widget gets its requested height; this base
     * version ignores selected.
     */
    protected int measureItem(final Object item, final boolean selected) {
        if (item instanceof FormItem) {
            return ((FormItem) item).getRequestedHeight();
        }
        return this.itemHeight;
    }

    /**
     * Strings and any other object that is not a FormItem count as selectable; a widget counts
     * only while it lacks the hidden bit 2147483648.
     */
    protected boolean isSelectable(final Object obj) {
        if (obj instanceof FormItem) {
            if (!((FormItem) obj).hasFlags(2147483648L)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Gives 1 to 4 with the meanings in the comment on touchState.
     */
    protected final int getTouchState() {
        return this.touchState;
    }

    protected final void onResize(final int oldSize, final int newSize) {
        // Shrinking (oldSize > newSize) only re-scrolls to keep the selection visible. Growing
        // pulls firstVisible back when the tail would leave empty space.
        if (oldSize > newSize) {
            this.focusIndex(null, this.getSelectedIndex());
            return;
        }
        if (oldSize < newSize) {
            // end is one past the last wholly visible row in the current window.
            final int end = super.firstVisible + this.countVisible(super.firstVisible, 1);
            final int last = this.items.size() - 1;
            // Once the window reaches the last row, firstVisible is pulled back so the tail fills
            // the list: with 10 rows and 4 fitting when counted back from row 9, firstVisible
            // becomes 10 - 4 = 6.
            if (end >= last) {
                super.firstVisible = this.items.size() - this.countVisible(last, -1);
                this.focusIndex(null, this.getSelectedIndex());
            }
        }
    }

    /**
     * Counts whole rows from first stepping by direction (+1 or -1) until their summed height
     * exceeds the list height. Row selected is measured as selected. A partly visible row is not
     * counted.
     */
    private int countVisible(final int first, final int direction, final int selected) {
        int total = 0;
        int count = 0;
        // A height of -1 means no layout has happened yet, so the requested height is used
        // instead.
        final int available = (super.height == -1) ? super.requestedHeight : super.height;
        // The row height is added inside the loop test, so the row that overflows is measured but
        // not counted: with rows of 20 and 70 pixels available the totals 20, 40 and 60 are
        // counted and 80 stops the loop, giving 3.
        for (int i = first; i < this.items.size() && i >= 0 && (total += this.measureItem(this.items.elementAt(i), i == selected)) <= available; i += direction) {
            ++count;
        }
        return count;
    }

    protected final int countVisible(final int first, final int direction) {
        return this.countVisible(first, direction, super.selectedIndex);
    }

    public void setSelectedIndex(final Window window, final int selectedIndex) {
        // The same index, a negative index or one past the end changes nothing and asks for no
        // redraw.
        if (selectedIndex == super.selectedIndex || selectedIndex < 0 || selectedIndex >= this.items.size()) {
            return;
        }
        super.selectedIndex = selectedIndex;
        // Sets the same full-redraw bits as reset.
        this.flags |= 0x1800000L;
    }

    public final void focusIndex(final Window window, int i) {
        if (i < 0 || i >= this.items.size()) {
            return;
        }
        // Scrolling up is minimal: the target row becomes the first visible row.
        if (i <= super.firstVisible) {
            super.firstVisible = i;
        } else {
            // Scrolling down steps firstVisible one row at a time until i is inside the rows that
            // fit, measuring i as selected; with rows of 20, a height of 60, firstVisible 0 and i
            // 5, firstVisible stops at 3.
            while (i >= super.firstVisible + this.countVisible(super.firstVisible, 1, i)) {
                ++super.firstVisible;
            }
        }
        // The selection is set only after the window has moved.
        this.setSelectedIndex(window, i);
    }

    public final void focusFirst(final Window window) {
        super.firstVisible = 0;
        this.focusIndex(window, 0);
    }

    public final void focusLast(final Window window) {
        // firstVisible is reset first so focusIndex scrolls forward and leaves the last row at the
        // bottom; on an empty list focusIndex returns early but the reset has already happened.
        super.firstVisible = 0;
        this.focusIndex(window, this.items.size() - 1);
    }

    /**
     * Only the sign of delta matters: the selection moves one step, skipping rows that are not
     * selectable within the visible window. Leaving the window scrolls the list.
     */
    public final void moveFocus(final Window window, final int delta) {
        final int direction = (delta >= 0) ? 1 : -1;
        int first = super.firstVisible;
        // The count is taken before the selection moves, so the window is judged with the old
        // selected row measured as selected.
        final int visible = this.countVisible(super.firstVisible, 1);
        final int end = super.firstVisible + visible;
        int next;
        // At either end of the list the move stops, and nothing scrolls.
        if ((next = super.selectedIndex + direction) < 0 || next >= this.items.size()) {
            return;
        }
        // Rows that are not selectable are skipped only inside the current window, so next can
        // leave the window while on such a row.
        while (next >= first && next < end && !this.isSelectable(this.items.elementAt(next))) {
            next += direction;
        }
        if (next >= first && next < end) {
            this.setSelectedIndex(window, next);
            return;
        }
        // When every row fits, no paging is needed; if next has run past either end of the list,
        // focusIndex ignores it.
        if (visible >= this.items.size()) {
            this.focusIndex(window, next);
            return;
        }
        final int halfPage = visible >> 1;
        if (direction > 0) {
            // Bit 274877906944 turns on half-page scrolling. With 6 rows visible, end 10 and 30
            // rows, focusIndex(13) sets firstVisible to 8, and the selection is then put back on
            // row 10.
            if (this.hasFlags(274877906944L)) {
                final int oldEnd = end;
                this.focusIndex(null, (end + halfPage >= this.items.size()) ? (this.items.size() - 1) : (end + halfPage));
                this.setSelectedIndex(window, oldEnd);
            } else {
                // Without paging the list scrolls so the row just below the window is the one
                // selected.
                int target = end;
                // If the selection already sits on end, which can happen after a paging scroll, the
                // target is one row further so the move is not a no-op.
                if (end == super.selectedIndex) {
                    ++target;
                }
                this.focusIndex(window, target);
            }
        } else {
            if (!this.hasFlags(274877906944L)) {
                // The row above the window becomes the first row; when first is 0 this is -1,
                // which focusIndex ignores.
                this.focusIndex(window, first - 1);
                return;
            }
            final int oldFirst = first;
            // Upward paging moves firstVisible to half a page above the old first row, clamped at
            // 0, then selects the old first row.
            this.focusIndex(null, (oldFirst - halfPage < 0) ? 0 : (oldFirst - halfPage));
            this.setSelectedIndex(window, oldFirst);
        }
    }

    public final int firstSelectable() {
        // Only the rows that fit from index 0 are searched, and 0 is returned when none of them is
        // selectable, even if row 0 itself is not.
        for (int countVisible = this.countVisible(0, 1), i = 0; i < countVisible; ++i) {
            if (this.isSelectable(this.items.elementAt(i))) {
                return i;
            }
        }
        return 0;
    }

    public final ItemState saveState() {
        // Stores the first visible row and the selected entry; the byte argument is always 0 here.
        return new ItemState(this, super.firstVisible, this.getSelectedItem(), (byte) 0);
    }

    public void restoreState(final ItemState itemState) {
        if (itemState != null) {
            // A saved entry is found by ==, not equals, so an equal String held in a different
            // object is not matched.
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
                // When the entry is gone, the saved index is not tried; control falls through to
                // focusFirst.
                if (index != -1) {
                    this.focusIndex(null, index);
                    return;
                }
            } else if (itemState.index >= 0) {
                // With no saved entry, only the scroll position is restored and the selection
                // stays as it is.
                super.firstVisible = itemState.index;
                return;
            }
        }
        // A null state, a missing entry or a negative index all end on the first row.
        this.focusFirst(null);
    }

    protected final void setClipArea(final Graphics graphics) {
        // drawWidget calls this after each widget paints, so a clip the widget changed does not
        // carry into the following rows.
        graphics.setClip(super.absoluteX, super.absoluteY, super.width, super.height);
    }

    protected final void drawCursor(final Graphics g, final int x, final int y, final int height, final boolean focused) {
        // A focused row gets the tiled icon 8; any other row gets the list's own image across the
        // full list width.
        Toolkit.fillArea(g, focused ? Toolkit.ICONS[8] : super.image, x, y, super.width, height);
    }

    protected final int drawSeparator(final Graphics g, final int x, final int bottom) {
        final int height = Toolkit.ICONS[42].getHeight();
        // Tiles icon 42 along the bottom edge and crops the last tile: with width 100 and 30-pixel
        // tiles, tiles start at 0, 30, 60 and 90, and the last is 10 wide.
        for (int width = Toolkit.ICONS[42].getWidth(), top = bottom - height, i = 0; i < super.width; i += width) {
            g.drawRegion(Toolkit.ICONS[42], 0, 0, (i + width > super.width) ? (super.width - i) : width, height, 0, x + i, top, 0);
        }
        return height;
    }

    protected int drawWidget(final Graphics graphics, final FormItem formItem, final int x, final int y, final boolean focused) {
        // A hidden widget draws nothing and takes no height.
        if (formItem.hasFlags(2147483648L)) {
            return 0;
        }
        int itemX = x;
        final int requestedHeight = formItem.getRequestedHeight();
        // Bit 131072 centres the widget and 262144 right-aligns it; with list width 200 and widget
        // width 120, the centred offset is 40.
        if (formItem.hasFlags(131072L)) {
            itemX += (super.width - formItem.getRequestedWidth() >> 1);
        } else if (formItem.hasFlags(262144L)) {
            itemX += super.width - formItem.getRequestedWidth();
        }
        // Stretching happens after itemX is computed, so alignment uses the width from before the
        // stretch.
        if (formItem.hasFlags(68719476736L)) {
            formItem.setRequestedWidth(super.width);
        }
        // When the widget or something inside it has bit 524288, it shows focus itself, and the
        // list draws its cursor only if bit 281474976710656 is set as well.
        final boolean innerFocus = formItem.hasFlagsRecursive(524288L);
        if (focused && (!innerFocus || formItem.hasFlags(281474976710656L))) {
            this.drawCursor(graphics, x, y, requestedHeight, true);
            // Bit 8388608 belongs to the 0x1800000 redraw mask and is cleared through the widget's
            // tree once the cursor is drawn.
            formItem.removeFlags(8388608L);
            formItem.removeFlagsRecursive(8388608L);
        }
        // Only a focused widget with inner focus is passed as its own focus target.
        formItem.paint(graphics, this, itemX, y, super.absoluteX, super.absoluteY, (focused && innerFocus) ? formItem : null, focused && innerFocus);
        this.setClipArea(graphics);
        return requestedHeight;
    }

    protected final int drawTextLine(final Graphics graphics, final String s, final int x, final int y, final boolean focused) {
        final int textX = x + this.padding;
        // Centres the font in the row: with itemHeight 30 and fontHeight 14, the middle is y + 15
        // and the text top is y + 8.
        final int middleY = y + (this.itemHeight >> 1);
        final int textY = middleY - (this.fontHeight >> 1);
        final int textWidth = super.width - (this.padding << 1);
        this.drawCursor(graphics, x, y, this.itemHeight, focused);
        this.drawSeparator(graphics, x, y + this.itemHeight);
        // Draws with font 1 at the list colour, inside the width left after padding on both sides.
        Toolkit.drawStringWrapped(graphics, s, 1, super.color, textX, textY, textWidth);
        return this.itemHeight;
    }

    /**
     * Draws s wrapped to width maxWidth, at most maxLines lines, breaking at the last space or
     * NBSP when possible. The last line gets "..." when text was cut. Returns the height drawn.
     */
    protected final int drawWrappedText(final Graphics graphics, final String s, final int x, final int y, final int maxWidth, final int maxLines, final int font) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        int lineY = y;
        final int length = s.length();
        int lineWidth = 0;
        int lineStart = 0;
        int lastSpace = -1;
        int lineCount = 0;
        for (int i = 0; i < length; ++i) {
            final char ch = s.charAt(i);
            // Widths are added one character at a time until the line reaches maxWidth.
            lineWidth += Toolkit.measureChar(ch, font);
            String line = null;
            if (lineWidth >= maxWidth) {
                if (lastSpace != -1) {
                    // Breaking at the last space drops that space; setting i to lastSpace makes
                    // the loop resume at the character after it.
                    line = s.substring(lineStart, lastSpace);
                    lineStart = lastSpace + 1;
                    i = lastSpace;
                } else {
                    // With no space, the line ends before the character that overflowed, and --i
                    // makes the loop measure it again on the new line.
                    line = s.substring(lineStart, i);
                    lineStart = i;
                    --i;
                }
                lastSpace = -1;
                lineWidth = 0;
                ++lineCount;
            } else if (ch == '\n') {
                // A newline ends the line and is not drawn.
                line = s.substring(lineStart, i);
                lineStart = i + 1;
                lastSpace = -1;
                lineWidth = 0;
                ++lineCount;
            } else if (i == length - 1) {
                // The last character flushes whatever is left of the text.
                line = s.substring(lineStart, length);
                ++lineCount;
            }
            // The space check comes after the break check, so a space always belongs to the line
            // it ends.
            if (ch == ' ' || ch == '\u00a0') {
                lastSpace = i;
            }
            if (line != null) {
                // Text cut at maxLines gets "..." on its last drawn line; with maxLines 1, the
                // first break ends the drawing and that line shows "...".
                if (lineCount >= maxLines && i != length - 1) {
                    line = line + "...";
                }
                Toolkit.drawStringWrapped(graphics, line, font, super.color, x, lineY, maxWidth);
                lineY += this.fontHeight;
            }
            if (lineCount >= maxLines) {
                break;
            }
        }
        // The height drawn is the number of lines times fontHeight.
        return lineY - y;
    }

    // returns the widest line in the high 16 bits and the total height in the low 16 bits
    protected final int measureWrappedText(final String s, int maxWidth, int maxLines, final int font) {
        // Breaks lines by the same rules as drawWrappedText, but draws nothing and adds no "...".
        if (s == null || s.length() == 0) {
            return 0;
        }
        final int length = s.length();
        int lineWidth = 0;
        int lastSpace = -1;
        int widest = 0;
        int lineCount = 0;
        for (int i = 0; i < length; ++i) {
            final char ch = s.charAt(i);
            // A wrap moves i back the same way drawWrappedText does, so both methods count the
            // same lines.
            if ((lineWidth += Toolkit.measureChar(ch, font)) >= maxWidth) {
                if (lastSpace != -1) {
                    i = lastSpace;
                } else {
                    --i;
                }
                lastSpace = -1;
                // The width is taken after adding the overflowing character, so it can exceed
                // maxWidth by one glyph.
                if (lineWidth > widest) {
                    widest = lineWidth;
                }
                lineWidth = 0;
                ++lineCount;
            } else if (ch == '\n') {
                lastSpace = -1;
                if (lineWidth > widest) {
                    widest = lineWidth;
                }
                lineWidth = 0;
                ++lineCount;
            } else if (i == length - 1) {
                if (lineWidth > widest) {
                    widest = lineWidth;
                }
                ++lineCount;
            }
            if (ch == ' ' || ch == '\u00a0') {
                lastSpace = i;
            }
            if (lineCount >= maxLines) {
                break;
            }
        }
        // With a widest line of 90 and 3 lines at fontHeight 14 the result is (90 << 16) | 42; the
        // height has to stay below 65536 to keep the two halves apart.
        return widest << 16 | lineCount * this.fontHeight;
    }

    protected static int drawIcon(final Graphics graphics, final Image image, final int x, final int centerY) {
        int width = 0;
        if (image != null) {
            width = image.getWidth();
            // Anchor 20 is Graphics.TOP | LEFT, so the image is centred vertically on centerY; the
            // returned width lets the caller move x along, and a null image gives 0.
            graphics.drawImage(image, x, centerY - (image.getHeight() >> 1), 20);
        }
        return width;
    }

    protected int drawObject(final Graphics graphics, final Object item, final int x, final int y, final boolean focused) {
        int height = 0;
        if (item instanceof FormItem) {
            // A widget that is not focusable never gets the cursor, even on the selected row.
            height = this.drawWidget(graphics, (FormItem) item, x, y, focused && ((FormItem) item).isFocusable());
        } else if (item instanceof String) {
            height = this.drawTextLine(graphics, (String) item, x, y, focused);
        }
        return height;
    }

    protected int drawItemContent(final Graphics graphics, final Object item, final int x, final int y, final boolean focused) {
        int height = 0;
        if (item instanceof FormItem) {
            // Partial redraw path: a widget with any 0x1800000 bit anywhere in its tree is marked
            // dirty.
            if (((FormItem) item).hasFlagsRecursive(25165824L)) {
                ((FormItem) item).markDirty();
            }
            // The widget is redrawn only when its own flags carry one of those bits; otherwise
            // only its height is added.
            height = (((FormItem) item).hasFlags(25165824L) ? this.drawWidget(graphics, (FormItem) item, x, y, focused) : ((FormItem) item).getRequestedHeight());
        } else if (item instanceof String) {
            // String rows are not repainted here; they only move the next row down.
            height = this.itemHeight;
        }
        return height;
    }

    private int scrollThumbOffset(final int trackLength) {
        final int size;
        if ((size = this.items.size()) != 0) {
            // Uses 16.16 fixed point: with firstVisible 5, 20 rows and a 200-pixel track, (5 <<
            // 16) / 20 = 16384, times 200, then >> 16, gives 50.
            return (super.firstVisible << 16) / size * trackLength >> 16;
        }
        return 0;
    }

    private int scrollThumbSize(final int trackLength) {
        final int size;
        int visible;
        // Rows are counted back from the last row, and the thumb size is 0 when every row fits; 5
        // of 20 rows on a 200-pixel track gives 50.
        if ((size = this.items.size()) != 0 && (visible = this.countVisible(size - 1, -1)) != size) {
            return (visible << 16) / size * trackLength >> 16;
        }
        return 0;
    }

    /**
     * Scrolls so the row under drag offset, in pixels from the list top, becomes the selected
     * row's position. Returns false when the offset is outside the rows, which ends a drag or
     * fling.
     */
    protected boolean scrollToDrag(final int offset) {
        // An offset of 0 always gives false.
        if (offset != 0) {
            final int direction = (offset > 0) ? 1 : -1;
            int rowsHeight = 0;
            // Rows are walked from firstVisible in the direction of the offset until their summed
            // height passes it, so i is the row under the point.
            for (int i = super.firstVisible; i < this.items.size() && i >= 0; i += direction) {
                rowsHeight += this.measureItem(this.items.elementAt(i), i == super.selectedIndex);
                if ((offset < 0 && offset + rowsHeight > 0) || (offset > 0 && offset - rowsHeight < 0)) {
                    // firstVisible moves by the gap between the selected row and the row under the
                    // point. With rows of 20, firstVisible 10 and selection 12, an offset of 90
                    // finds row 14 and gives 10 + 12 - 14 = 8, which reveals earlier rows.
                    final int first = super.firstVisible + super.selectedIndex - i;
                    // The largest firstVisible that still fills the list is the row count minus
                    // the rows that fit when counted back from the end.
                    final int maxFirst = this.items.size() - this.countVisible(this.items.size() - 1, -1);
                    final int newFirst = (first > maxFirst) ? maxFirst : ((first < 0) ? 0 : first);
                    if (newFirst != super.firstVisible) {
                        super.firstVisible = newFirst;
                        this.markDirty();
                    }
                    // A hit returns true even when the clamp leaves firstVisible unchanged.
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean paintExtra(final Graphics graphics, final int x, final int y) {
        if (graphics == null) {
            // Without a Graphics nothing is drawn or stepped, and the method still reports
            // success.
            return true;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        // fling: slow down step by step and keep scrolling until stopped
        if (this.touchState == 4 && currentTimeMillis - this.lastTouchTime > 50L) {
            this.lastTouchTime = currentTimeMillis;
            // The speed is clamped to ±256 and then moved 5 closer to zero per step, at most once
            // every 50 ms; a speed of 40 stops after 8 steps.
            final int speed = Math.max(-256, Math.min(this.scrollSpeed, 256));
            this.scrollSpeed = (speed == 0) ? speed : ((speed > 0) ? Math.max(0, speed - 5) : Math.min(0, speed + 5));
            this.touchStartY += this.scrollSpeed;
            // The fling also ends when the moved reference point lands outside the rows.
            if (this.scrollSpeed == 0 || !this.scrollToDrag(this.touchStartY - super.absoluteY)) {
                this.touchState = 1;
            }
        }
        if (this.loading) {
            // Loading text is drawn only on a full redraw, over a cleared background, and the rows
            // are skipped.
            if (this.hasFlags(16777216L)) {
                this.drawCursor(graphics, x, y, super.height, false);
                final String text;
                if ((text = this.getText()) != null && text.length() > 0) {
                    // measureWrappedText gives width and height packed in one int; the two halves
                    // centre the text, and 1000 lines is the limit used when measuring.
                    final int measureWrappedText = this.measureWrappedText(text, super.width, 1000, 1);
                    this.drawWrappedText(graphics, text, x + (super.width - (measureWrappedText >> 16) >> 1), y + (super.height - (measureWrappedText & 0xFFFF) >> 1), super.width, super.height / this.fontHeight, 1);
                }
            }
            return true;
        }
        int rowY = y;
        // Rows stop at the requested height or at the bottom of the screen, whichever comes first.
        final int bottom = y + super.requestedHeight;
        final int screenHeight = Toolkit.getScreenHeight();
        Widget topWindow;
        Widget chain;
        boolean focused;
        // the list is focused when it lies on the focus chain of the top window
        if ((topWindow = Toolkit.getTopWindow()) != null && (chain = topWindow.getFocusedChild()) != null) {
            while (chain != null && chain != this) {
                chain = chain.getFocusedChild();
            }
            focused = (chain == this);
        } else {
            focused = false;
        }
        if (this.hasFlags(16777216L)) {
            // Bit 33554432 turns on the scroll bar, which is drawn only when rows remain below the
            // window.
            if (this.hasFlags(33554432L) && this.countVisible(super.firstVisible, 1) < this.items.size()) {
                // The assignment takes the bar width off super.width, so rows and cursors stop
                // short of the bar.
                final int barX = x + (super.width -= this.scrollBarWidth);
                final int thumbY = y + this.scrollThumbOffset(super.height);
                final int thumbSize = this.scrollThumbSize(super.height);
                Toolkit.tileImageRegion(graphics, Toolkit.ICONS[22], barX, y, this.scrollBarWidth, super.height);
                final int height = Toolkit.ICONS[23].getHeight();
                graphics.drawImage(Toolkit.ICONS[23], barX, thumbY, 0);
                // The thumb is drawn as cap icon 23 at the top, tile 21 in the middle and cap 23
                // at the bottom; the middle is the thumb size minus two caps.
                Toolkit.tileImageRegion(graphics, Toolkit.ICONS[21], barX, thumbY + height, this.scrollBarWidth, thumbSize - (height << 1));
                graphics.drawImage(Toolkit.ICONS[23], barX, thumbY + thumbSize - height, 0);
            }
            this.defaultWidth = super.width;
            this.setClipArea(graphics);
            // Clears the whole list area before rows are drawn.
            this.drawCursor(graphics, super.absoluteX, super.absoluteY, super.height, false);
            for (int i = super.firstVisible; i < this.items.size() && rowY < bottom; ++i) {
                if (rowY >= screenHeight) {
                    break;
                }
                // The cursor goes only on the selected row, only if that row is selectable, and
                // only while the list is on the focus chain.
                rowY += this.drawObject(graphics, this.items.elementAt(i), x, rowY, focused && i == super.selectedIndex && this.isSelectable(this.items.elementAt(i)));
            }
        } else {
            // Partial redraw: restores the width from the last full redraw and repaints only rows
            // that carry redraw bits.
            super.width = this.defaultWidth;
            for (int j = super.firstVisible; j < this.items.size() && rowY < bottom; ++j) {
                if (rowY >= screenHeight) {
                    break;
                }
                rowY += this.drawItemContent(graphics, this.items.elementAt(j), x, rowY, focused && j == super.selectedIndex && this.isSelectable(this.items.elementAt(j)));
            }
        }
        return true;
    }

    protected final boolean handleEvent(final Window window, final int key) {
        // Key 3 goes to handleCommand for the selected row first; if that returns false, the
        // superclass handles the key.
        return (key == 3 && this.handleCommand(key, super.selectedIndex)) || super.handleEvent(window, key);
    }

    public final boolean handlePointer(final Window window, final int event, final int x, int y, final int lastX, final int lastY) {
        // Touch scrolling and the scroll bar respond only with bit 33554432; without it pointer
        // events go straight to the tap handling below.
        if (this.hasFlags(33554432L)) {
            final int barWidth = Toolkit.ICONS[21].getWidth();
            int contentRight = super.absoluteX + super.width;
            // Bit 536870912 widens the content area by the margin, which also moves the bar hit
            // area right.
            if (this.hasFlags(536870912L)) {
                contentRight += Toolkit.getMargin();
            }
            // The movement since the previous pointer position drives dragging on the bar.
            int delta = y - lastY;
            int scroll = 0;
            if (x >= super.absoluteX && x < contentRight) {
                // Event 15 starts a press and clears any fling speed.
                if (event == 15) {
                    this.touchStartY = y;
                    this.scrollSpeed = 0;
                    this.touchState = 2;
                } else if (event == 17) {
                    switch (this.touchState) {
                        case 2: {
                            // The first move after a press becomes a drag only if scrollToDrag
                            // finds a row under the offset; otherwise the event falls through and
                            // is not handled.
                            if (this.scrollToDrag(y - super.absoluteY)) {
                                this.touchState = 3;
                                this.scrollSpeed = 0;
                                this.lastTouchTime = System.currentTimeMillis();
                                Toolkit.lastPointerY = y;
                                return true;
                            }
                            break;
                        }
                        case 3: {
                            if (this.scrollToDrag(y - super.absoluteY)) {
                                Toolkit.lastPointerY = y;
                                final long currentTimeMillis;
                                // After a pause of more than 100 ms the reference point restarts,
                                // so the speed reflects only recent movement; with reference 200
                                // and y 230 the speed is 30.
                                if ((currentTimeMillis = System.currentTimeMillis()) - this.lastTouchTime > 100L) {
                                    this.touchStartY = y;
                                }
                                this.scrollSpeed = y - this.touchStartY;
                                this.lastTouchTime = currentTimeMillis;
                                return true;
                            }
                            break;
                        }
                    }
                } else if (event == 14) {
                    switch (this.touchState) {
                        case 3: {
                            final long currentTimeMillis2 = System.currentTimeMillis();
                            this.touchStartY = y;
                            // A drag that paused for more than 100 ms before the release does not
                            // fling.
                            if (currentTimeMillis2 - this.lastTouchTime > 100L) {
                                this.scrollSpeed = 0;
                            }
                            if (this.scrollSpeed == 0) {
                                this.lastTouchTime = currentTimeMillis2;
                                break;
                            }
                            // Setting the time 51 ms back makes paintExtra's 50 ms check pass on
                            // the next frame, and the halved speed starts the fling; a speed of 30
                            // becomes 15.
                            this.lastTouchTime = currentTimeMillis2 - 50L - 1L;
                            this.scrollSpeed >>= 1;
                            this.touchState = 4;
                            return true;
                        }
                    }
                    // A release in any other state returns to idle and consumes the event.
                    this.touchState = 1;
                    return true;
                }
            } else if (x >= contentRight && x < contentRight + barWidth && this.countVisible(super.firstVisible, 1) < this.items.size()) {
                final int thumbY = super.top + this.scrollThumbOffset(super.height);
                final int thumbSize = this.scrollThumbSize(super.height);
                // Pressing above the thumb scrolls up one row, and pressing below it but inside
                // the list scrolls down one row.
                if (event == 15 || event == 16) {
                    if (y < thumbY) {
                        scroll = -1;
                    } else if (y > thumbY + thumbSize && y < super.top + super.height) {
                        scroll = 1;
                    }
                } else {
                    // A drag on the bar scrolls one row once the movement passes the average row
                    // height, and lastPointerY is reset so the next delta starts here; with a
                    // requested height of 200 and 10 rows, a move of 25 pixels scrolls one row.
                    final int rowHeight = this.requestedHeight / this.items.size();
                    if (delta > 0) {
                        if (delta > rowHeight) {
                            scroll = 1;
                            Toolkit.lastPointerY = y;
                        }
                    } else if (delta < 0 && super.firstVisible > 0 && -delta > rowHeight) {
                        scroll = -1;
                        Toolkit.lastPointerY = y;
                    }
                }
            }
            if (scroll != 0) {
                final int newFirst = super.firstVisible + scroll;
                final int newEnd = newFirst + this.countVisible(newFirst, 1);
                final int lastFit = this.countVisible(this.items.size() - 1, -1);
                // A scroll is applied only if the new window starts at or after 0, leaves no gap
                // at the tail and ends inside the list.
                if (newFirst >= 0 && newFirst <= this.items.size() - lastFit && newEnd <= this.items.size()) {
                    super.firstVisible = newFirst;
                    // The selection is pulled into the new window at its nearer edge.
                    if (super.selectedIndex < super.firstVisible) {
                        this.setSelectedIndex(window, super.firstVisible);
                    } else if (super.selectedIndex >= newEnd) {
                        this.setSelectedIndex(window, newEnd - 1);
                    }
                    this.markDirty();
                }
                // Returns true even when the scroll was rejected, so bar presses never reach the
                // row tap handling.
                return true;
            }
        }
        // A tap (event 15 or 16) selects the row under the point, but only inside the list bounds.
        if (event == 15 || event == 16) {
            int hitIndex = -1;
            if (x >= super.absoluteX && x <= super.absoluteX + super.width && y >= super.absoluteY && y <= super.absoluteY + super.height) {
                // One extra row is checked to include a partly newEnd row at the bottom.
                final int end = super.firstVisible + this.countVisible(super.firstVisible, 1) + 1;
                int rowTop = super.absoluteY;
                for (int i = super.firstVisible; i < end && i < this.items.size(); ++i) {
                    // hitItem returns -1 on a hit, or the row height, which moves rowTop down to
                    // the next row.
                    final int rowHeight = this.hitItem(i, x, y, rowTop);
                    if (rowHeight == -1) {
                        hitIndex = i;
                        break;
                    }
                    rowTop += rowHeight;
                }
            }
            if (hitIndex >= 0) {
                // The hit row is scrolled into view and selected before handleCommand runs, and
                // the tap is consumed whatever handleCommand returns.
                this.focusIndex(window, hitIndex);
                this.handleCommand(event, hitIndex);
                return true;
            }
        }
        return false;
    }

    protected boolean handleCommand(final int event, final int index) {
        boolean handled = false;
        final Object item;
        if ((item = this.itemAt(index)) instanceof FormItem) {
            final FormItem formItem = (FormItem) item;
            // Event 16, or event 15 on a widget with bit 1, queues the fire key instead of passing
            // the event to the widget.
            if ((event == 15 && formItem.hasFlags(1L)) || event == 16) {
                Toolkit.queueKey(Toolkit.FIRE_KEY);
                handled = true;
            } else if (formItem.hasFlags(384L) && (handled = formItem.handlePointer((Window) null, event, Toolkit.getPointerX(), Toolkit.getPointerY(), 0, 0))) {
                formItem.markDirty();
            }
        } else if ((event == 15 && this.hasFlags(1L)) || event == 16) {
            Toolkit.queueKey(Toolkit.FIRE_KEY);
            handled = true;
        }
        return handled;
    }
}
