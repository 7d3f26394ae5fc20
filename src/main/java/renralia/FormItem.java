/*
 * Builds, measures, paints and handles input for one node of the form widget tree. The kind bits
 * in flags (flags & 32766) choose the behaviour: 2 label, 4 text field, 8 choice, 16 image, 32
 * check box, 64 panel, 128 row, 256 column, 512 softkey bar, 1024 strip, 2048 progress bar, 4096
 * grid. The static factories set the kind, keep only the caller flag bits their mask lets through,
 * and call updateWidth/updateHeight to fill in the requested size. paint then works top-down,
 * deriving the real bounds from the parent, clipping and recursing, while focusIndex, moveFocus
 * and countFitting keep selectedIndex inside the window that starts at firstVisible. Text-entry
 * state is static and shared by all items, and it only means something for Toolkit.EDITED_ITEM;
 * both handleEvent and paint commit the pending multi-tap character.
 */
package renralia;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Container kinds hold FormItem children (null slots are allowed and skipped), while image kinds
 * hold Image frames in the same children vector, so code must check the kind before casting an
 * element.
 */
public class FormItem extends Widget
{
    // low 17 bits: input mode, upper bits: maximum text length
    private int styleFlags;
    /**
     * Font index passed to the Toolkit measure and draw calls; it sets label heights through
     * Toolkit.getFontHeight.
     */
    private byte fontType;
    private String text;
    /**
     * Colour used for text drawing; appendColoredText sets it on every generated word label.
     */
    protected int color;
    /**
     * Progress bars clamp this to 0..100 when painting; choices store the selected option index
     * here instead, through setText and setSelectedChoice.
     */
    private int percent;
    /**
     * Index of the first child in the visible window; countFitting starting from here gives the
     * window's length, and the paint loops begin at it.
     */
    protected int firstVisible;
    /**
     * A signed byte with several uses. It is the scroll step for moving text, the frame index for
     * image items, and 0 or 1 for check boxes; paint resets it to 0 whenever it falls outside the
     * frame count.
     */
    protected byte state;
    /**
     * Value of Toolkit.FRAME_COUNTER at the last state step, so an item painted twice in one frame
     * advances only once.
     */
    protected int frame;
    /**
     * Throttle whose isDue decides when scrolling text steps, when the caret blinks and when GIF
     * frames advance; setAnimator passes it down to container children.
     */
    private Throttle animator;
    /**
     * Created once, and only when DOUBLE_MENU is set; paint shows the current left softkey in it
     * at the top right of the screen.
     */
    private static FormItem floatingBar;
    /**
     * Position in the Toolkit.KEY_MAP string of the digit being multi-tapped; it wraps modulo that
     * string's length.
     */
    private static int charIndex;
    /**
     * Key code of the previous multi-tap press; a different digit commits the pending character
     * before a new cycle starts.
     */
    private static int lastKey;
    /**
     * Character being composed but not yet in text; '\0' means none. getDisplayText and paint show
     * it at the caret.
     */
    private static char pendingChar;
    /**
     * Time of the last multi-tap press, read by paint for its commit timeout.
     */
    private static long lastKeyTime;
    /**
     * Caret offset into the edited item's text, from 0 to the text length; shared, so it only
     * applies to Toolkit.EDITED_ITEM.
     */
    private static int caretPos;
    /**
     * Blink phase of the caret, flipped by paint each time the animator is due.
     */
    private static boolean caretVisible;

    public final void setFontType(int t) {
        fontType = (byte)t;
    }

    /**
     * Passes the size and all flags, kind bit included, to Widget; the factories below are the
     * usual callers.
     */
    protected FormItem(int width, int height, long flags) {
        super(width, height, flags);
        text = null;
        color = 0;
        percent = 0;
        firstVisible = 0;
        state = (byte)0;
        frame = 0;
    }

    /**
     * Makes a shallow copy for emoticon and image tokens: the new item holds the same children
     * Vector and the same animator object as the original, so both items show the same frames,
     * while flags and text can later differ per copy.
     */
    private FormItem(FormItem original) {
        super(original.requestedWidth, original.requestedHeight, original.flags);
        text = null;
        color = 0;
        percent = 0;
        firstVisible = 0;
        state = (byte)0;
        frame = 0;
        children = original.children;
        animator = original.animator;
        text = original.text;
        percent = original.percent;
        firstVisible = original.firstVisible;
        state = original.state;
        frame = original.frame;
        fontType = original.fontType;
        styleFlags = original.styleFlags;
    }

    /**
     * A row lays its children out side by side (kind 128); its width of -1 makes paint stretch it
     * to the parent's right edge.
     */
    public static final FormItem createRow(int height, long flags) {
        return new FormItem(-1, height, 0x1000168080001L & flags | 0x80L);
    }

    /**
     * A column stacks children vertically (kind 256) and sums their heights in updateHeight.
     */
    public static final FormItem createColumn(int height, long flags) {
        return new FormItem(-1, height, 0x100L | 0x100612a080000L & flags);
    }

    /**
     * Builds the kind-512 bar whose three slots handlePointer maps to the left softkey, fire and
     * right softkey by index. All three items get the skin colour and the height of ICONS[27], and
     * their old alignment bits are replaced.
     */
    public static final FormItem createSoftkeyBar(FormItem left, FormItem middle, FormItem right) {
        int height = Toolkit.ICONS[27].getHeight();
        FormItem bar;
        // Device type 7 gets a zero-sized bar carrying different flag bits; every other device
        // gets a full-width bar as tall as the softkey background image.
        if (Toolkit.DEVICE_TYPE == 7) {
            bar = new FormItem(0, 0, 2684355072L);
        } else {
            bar = new FormItem(-1, height, 537395712L);
        }
        if (left != null) {
            left.setColor(AppConstants.skinColors[2]);
            left.setHeight(height);
        }
        if (middle != null) {
            middle.setColor(AppConstants.skinColors[2]);
            middle.setHeight(height);
        }
        if (right != null) {
            right.setColor(AppConstants.skinColors[2]);
            right.setHeight(height);
        }
        // The mask clears bits 16 to 18 before setting one of them; paint reads those three bits
        // to place a child at the left edge, the centre or the right edge.
        if (left != null) {
            left.flags = left.flags & 0x7ffffffffff8ffffL | 0x10000L;
        }
        if (middle != null) {
            middle.flags = middle.flags & 0x7ffffffffff8ffffL | 0x20000L;
        }
        if (right != null) {
            right.flags = right.flags & 0x7ffffffffff8ffffL | 0x40000L;
        }
        // Keeps the slots in left, middle, right order even when an entry is null, because
        // handlePointer maps softkeys by slot index and the paint loop skips nulls.
        if (bar.children.size() == 0) {
            bar.children.addElement(left);
            bar.children.addElement(middle);
            bar.children.addElement(right);
        } else {
            bar.children.setElementAt(left, 0);
            bar.children.setElementAt(middle, 1);
            bar.children.setElementAt(right, 2);
        }
        bar.setImage(Toolkit.ICONS[27]);
        // The floating bar is 1/8 of the screen wide and starts out holding the left item; paint
        // later swaps in whatever the bar's left child is at that time.
        if (Toolkit.DOUBLE_MENU && floatingBar == null) {
            (floatingBar = createStrip(Toolkit.getScreenWidth() >> 3, bar.getRequestedHeight(), 0L)).setImage(Toolkit.ICONS[27]);
            floatingBar.children.addElement(left);
        }
        return bar;
    }

    /**
     * A null or empty string leaves its slot null, so the bar simply has no item on that side.
     */
    public static final FormItem createTextSoftkeyBar(String left, String middle, String right) {
        FormItem leftItem = null;
        FormItem middleItem = null;
        FormItem rightItem = null;
        if (left != null && left.length() > 0) {
            leftItem = createLabel(left, -1, 537395200L, 1);
        }
        if (middle != null && middle.length() > 0) {
            middleItem = createLabel(middle, -1, 537395200L, 1);
        }
        if (right != null && right.length() > 0) {
            rightItem = createLabel(right, -1, 537395200L, 1);
        }
        return createSoftkeyBar(leftItem, middleItem, rightItem);
    }

    /**
     * With an icon, the caption carries the one-margin bit 2251799813685248; without one it
     * carries 536870912, which updateWidth turns into a margin on both sides.
     */
    public static final FormItem createListEntry(String caption, Image icon, int height) {
        FormItem row = createRow(height, 524289L);
        long textFlags = 2251799813685248L;
        if (icon != null) {
            row.children.addElement(createImage(icon, -1, -1, 536936448L));
        } else {
            textFlags = 536870912L;
        }
        if (caption != null) {
            row.children.addElement(createLabel(caption, -1, 0x10000L | textFlags, 0));
        }
        return row;
    }

    /**
     * Wraps the two items in a new strip, sizes it from them, and appends it as one child, so the
     * pair scrolls and takes focus as one entry.
     */
    public final void addPair(FormItem first, FormItem second) {
        FormItem strip;
        (strip = createStrip(-1, -1, 537133056L)).children.addElement(first);
        strip.children.addElement(second);
        strip.updateSize();
        this.children.addElement(strip);
    }

    /**
     * Defaults to left alignment when the caller set none of bits 0x70000, and forces kind 1024.
     */
    public static final FormItem createStrip(int width, int height, long flags) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        return new FormItem(width, height, 0x400L | 0x1010200f0001L & flags);
    }

    /**
     * Starts at 0 percent and takes its height from the filled-bar image ICONS[39] through
     * updateHeight.
     */
    public static final FormItem createProgressBar(int height, long flags, int font) {
        flags = 65536L;
        FormItem bar = new FormItem(-1, 0, 0x800L | 0x70000L & flags);
        bar.percent = 0;
        bar.fontType = (byte)0;
        bar.updateHeight();
        return bar;
    }

    /**
     * Builds a one-line text item whose width comes from its text when width is -1; its height
     * always comes from the font.
     */
    public static final FormItem createLabel(String caption, int width, long flags, int font) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        FormItem label;
        // Labels with either scrolling bit (1048576 or 2097152, covered by 3145728) need the
        // shared animation throttle, because paint only steps their scroll offset when an animator
        // is due.
        if ((label = new FormItem(width, 0, 2L | 0xde014203f0001L & flags)).hasFlags(3145728L)) {
            label.setAnimator(Toolkit.ANIMATION_CACHE);
        }
        label.fontType = (byte)font;
        label.setText(caption);
        if (width == -1) {
            label.updateWidth();
        }
        label.updateHeight();
        return label;
    }

    /**
     * Differs from createLabel in only two ways: a given height is kept instead of being reset to
     * the font height, and only bit 2097152 attaches the animator.
     */
    public static final FormItem createSizedLabel(String caption, int width, int height, long flags, int font) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        FormItem label;
        if ((label = new FormItem(width, height, 2L | 0xce014203f0001L & flags)).hasFlags(2097152L)) {
            label.setAnimator(Toolkit.ANIMATION_CACHE);
        }
        label.fontType = (byte)font;
        label.setText(caption);
        if (width == -1) {
            label.updateWidth();
        }
        if (height == -1) {
            label.updateHeight();
        }
        return label;
    }

    /**
     * A screen-wide one-line label for the notice bar; it scrolls its text once requestRedraw
     * starts it. Null for an empty notice.
     */
    public static final FormItem createNotice(String text, int flags) {
        if (text == null || text.length() == 0) {
            return null;
        }
        return createSizedLabel(text, Toolkit.getScreenWidth(), -1, 0x200000L | flags, 0);
    }

    /**
     * Lays source out as rows of labels appended to this item's children and wraps them at
     * maxWidth. Emoticons, tags and images come from matcher; links become separate rows. It
     * returns the index reached in source: -1 for null source or zero width, an earlier index when
     * maxLines is hit, and at least length when everything was laid out.
     */
    public final int appendWrappedText(String source, int maxWidth, long flags, int font, EmoticonManager matcher, boolean showLinks, int maxLines) {
        if (source != null && maxWidth != 0) {
            String lower = source.toLowerCase();
            int length = source.length();
            // Narrows the width by the space that paint later takes for the margins and for the
            // scroll bar, so the lines fit next to them.
            if (this.hasFlags(536870912L)) {
                maxWidth -= Toolkit.getMargin() << 1;
            }
            if (this.hasFlags(33554432L)) {
                maxWidth -= Toolkit.ICONS[22].getWidth();
            }
            if ((flags & 0x70000L) == 0L) {
                flags |= 0x10000L;
            }
            // lines is the same Vector as this.children, so each row is visible to the caller as
            // soon as it is appended.
            Vector lines = this.children;
            int lineHeight = Toolkit.getFontHeight(font);
            int lineStart = 0;
            int lastSpace = -1;
            int lineWidth = 0;
            int lineCount = 0;
            FormItem line = createRow(lineHeight, 0L);
            int pos;
            for (pos = 0; pos < length; pos++) {
                char ch = source.charAt(pos);
                FormItem token = null;
                FormItem match;
                // Matching runs on the lowercased copy, while substrings are cut from source, so
                // tags and link text keep their case; the two strings have the same indices.
                if (matcher != null && (match = matcher.match(lower, pos)) != null) {
                    int isLink = 0;
                    // An <img ...> tag becomes a copy of the matched item whose text is the whole
                    // tag up to '>'. Its line is widened to the screen, and it carries bit
                    // 17179869184, so key 3 hands the tag text to Toolkit.openLink.
                    if (lower.startsWith("<img", pos)) {
                        int end = source.indexOf(62, pos);
                        (match = new FormItem(match)).setText(source.substring(pos, end + 1));
                        match.addFlags(17179869184L);
                        line.setWidth(Toolkit.getScreenWidth());
                    } else if (!lower.startsWith("http://", pos) && !lower.startsWith("https://", pos)) {
                        // For a <<<...>>> tag a new object of the matched item's class is made, so
                        // a subclass can decide how to draw it; if creating it fails, layout stops
                        // and returns the current position.
                        if (lower.startsWith("<<<", pos)) {
                            String tag = source.substring(pos, source.indexOf(">>>", pos) + 3);
                            try {
                                match = (FormItem)match.getClass().newInstance();
                            } catch (Exception e) {
                                return pos;
                            }
                            match.addFlags(flags);
                            match.setText(tag);
                        }
                    } else {
                        isLink = 1;
                    }
                    // Anything that is not a link is a token to place inline. When the caller
                    // asked for centre or right alignment, a copy gets those alignment bits so the
                    // shared matched item is left unchanged.
                    if (isLink != 1 && !lower.startsWith("www.", pos)) {
                        if ((flags & 0x60000L) != 0L) {
                            (token = new FormItem(match)).removeFlags(458752L);
                            token.addFlags(0x70000L & flags);
                        } else {
                            token = match;
                        }
                    } else {
                        // a link runs until the next space or line break
                        int space = source.indexOf(32, pos);
                        int newline = source.indexOf(10, pos);
                        int end = length;
                        if (space != -1 && newline != -1) {
                            end = Math.min(space, newline);
                        } else if (space == -1 && newline != -1) {
                            end = newline;
                        } else if (space != -1 && newline == -1) {
                            end = space;
                        }
                        // Text collected before the link is flushed as a label and its row
                        // appended; when showLinks is false, the link text is dropped.
                        if (lineStart != pos) {
                            String part = source.substring(lineStart, pos);
                            line.children.addElement(createLabel(part, -1, flags, font));
                            lines.addElement(line);
                        }
                        if (showLinks) {
                            if (line.children.size() != 0) {
                                line = createRow(lineHeight, 0L);
                            }
                            // The link goes in its own row as a font-1 label carrying bit
                            // 0x400000000, which makes it open through Toolkit.openLink on key 3.
                            line.children.addElement(createLabel(source.substring(pos, end), -1, 0x400280000L | flags & 0x70000L, 1));
                            lines.addElement(line);
                        }
                        token = null;
                        lineWidth = 0;
                        // Scanning continues after the space or newline that ended the link. If no
                        // space or newline follows, end is length, and the loop stops.
                        lineStart = pos = end + 1;
                        lastSpace = -1;
                        line = createRow(lineHeight, 0L);
                    }
                }
                // A token first flushes the plain text before it, then starts a new row when it
                // would reach maxWidth, then raises the row height for tall tokens so the
                // separator line drawn under the row still fits.
                if (token != null) {
                    if (lineStart != pos) {
                        String part = source.substring(lineStart, pos);
                        line.children.addElement(createLabel(part, -1, flags, font));
                    }
                    if (lineWidth + token.getRequestedWidth() >= maxWidth) {
                        lines.addElement(line);
                        line = createRow(lineHeight, 0L);
                        lineWidth = 0;
                        if (++lineCount >= maxLines) {
                            // The returned index lies before the token, so a later call can start
                            // its text again from there.
                            return pos - 1;
                        }
                    }
                    if (token.getRequestedHeight() >= lineHeight) {
                        line.setHeight(token.getRequestedHeight() + Toolkit.ICONS[42].getHeight());
                    }
                    line.children.addElement(token);
                    lineWidth += token.getRequestedWidth();
                    // Skips past the matched text by the length of the token's text. If that
                    // reaches the end, the row is appended and the call ends; otherwise pos--
                    // makes up for the loop's pos++.
                    if ((pos += token.getText().length()) >= source.length()) {
                        lines.addElement(line);
                        return pos;
                    }
                    lineStart = pos;
                    lastSpace = -1;
                    pos--;
                } else {
                    // Plain characters only add their own width. Their text is cut later as one
                    // label when the row wraps, a newline or tab arrives, or the last character is
                    // reached.
                    lineWidth += Toolkit.measureChar(ch, font);
                }
                // Wrap example with 6-pixel characters and maxWidth 20 on "ab cd": after 'c' the
                // width is 24, so "ab" becomes a row, lineStart moves to 3 past the space at 2,
                // and pos is set back to 2 so the loop resumes at 'c'. With no space in the row,
                // the row is cut just before the current character.
                if (lineWidth >= maxWidth) {
                    String part;
                    if (lastSpace != -1) {
                        part = source.substring(lineStart, lastSpace);
                        lineStart = lastSpace + 1;
                        pos = lastSpace;
                    } else {
                        part = source.substring(lineStart, pos);
                        lineStart = pos;
                        pos--;
                    }
                    line.children.addElement(createLabel(part, -1, flags, font));
                    lines.addElement(line);
                    line = createRow(lineHeight, 0L);
                    lastSpace = -1;
                    lineWidth = 0;
                    lineCount++;
                } else if (ch == '\n') {
                    // A "\r\n" pair leaves the '\r' out of the label. The pos++ and pos-- below
                    // cancel out, so lineStart lands just after the '\n'.
                    int skip = 0;
                    if (lineStart < pos && source.charAt(pos - 1) == '\r') {
                        skip++;
                    }
                    String part = source.substring(lineStart, pos - skip);
                    line.children.addElement(createLabel(part, -1, flags, font));
                    lines.addElement(line);
                    line = createRow(lineHeight, 0L);
                    pos++;
                    lineStart = pos;
                    lastSpace = -1;
                    lineWidth = 0;
                    pos--;
                    lineCount++;
                } else if (ch == '\t') {
                    // A tab flushes the text before it and appends a label of four spaces. It also
                    // adds three more space widths to the width the tab character itself already
                    // added.
                    if (lineStart < pos) {
                        String part = source.substring(lineStart, pos);
                        line.children.addElement(createLabel(part, -1, flags, font));
                    }
                    line.children.addElement(createLabel("    ", -1, flags, font));
                    lastSpace = -1;
                    lineStart = pos;
                    lineWidth += Toolkit.measureChar(' ', font) * 3;
                } else if (pos == length - 1) {
                    // The final character closes the last row; this is the only place where a row
                    // without a wrap, newline or token gets appended.
                    String part = source.substring(lineStart, length);
                    line.children.addElement(createLabel(part, -1, flags, font));
                    lines.addElement(line);
                    lineCount++;
                }
                // Both ordinary and non-breaking spaces count as wrap points.
                if (ch == ' ' || ch == '\u00a0') {
                    lastSpace = pos;
                }
                // Stops once maxLines rows exist; the returned pos tells the caller where the rest
                // of the text begins.
                if (lineCount >= maxLines) {
                    break;
                }
            }
            return pos;
        }
        return -1;
    }

    /**
     * Records how many rows existed before, lays out every line with no line limit, then recolours
     * each item in the new rows and returns the sum of their heights, so the caller can size the
     * container.
     */
    public final int appendColoredText(String source, int maxWidth, long flags, int font, int textColor, EmoticonManager matcher, boolean showLinks) {
        int size = this.children.size();
        this.appendWrappedText(source, maxWidth, flags, font, matcher, showLinks, Integer.MAX_VALUE);
        int totalHeight = 0;
        for (int i = size; i < this.children.size(); ++i) {
            FormItem line;
            if ((line = (FormItem)this.children.elementAt(i)) != null) {
                totalHeight += line.getRequestedHeight();
                for (int j = 0; j < line.children.size(); ++j) {
                    ((FormItem)line.children.elementAt(j)).setColor(textColor);
                }
            }
        }
        return totalHeight;
    }

    /**
     * Same layout with colour 0.
     */
    public final int appendText(String source, int maxWidth, long flags, int font, EmoticonManager matcher, boolean showLinks) {
        return this.appendColoredText(source, maxWidth, flags, font, 0, matcher, showLinks);
    }

    /**
     * The column's height becomes the total height of the rows just added. Layout uses font 0
     * whatever font is passed.
     */
    public static final FormItem createTextBlock(String source, int maxWidth, long flags, int font) {
        FormItem block;
        (block = createColumn(0, flags)).setHeight(block.appendText(source, maxWidth, flags, 0, null, false));
        return block;
    }

    /**
     * The width fits columns copies of 'X' plus both frame end caps on each side; a negative
     * columns value uses maxLength. The field always gets the shared animator, which paint needs
     * for the caret blink.
     */
    public static final FormItem createTextField(String value, int maxLength, int inputMode, int columns, long flags, int font) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        FormItem field = new FormItem(0, 0, 0x2020000280004L | 0x21000170001L & flags);
        field.fontType = (byte)font;
        field.setText(value);
        // Keeps the input-mode bits and stores the maximum length from bit 17 up. For example,
        // maxLength 20 becomes 20 << 17 = 2621440, and (styleFlags & 0xFFFE0000) >> 17 reads back
        // 20.
        field.styleFlags = field.styleFlags & 0x8001ffff | maxLength << 17;
        field.setInputMode(inputMode);
        if (columns < 0) {
            columns = maxLength;
        }
        field.requestedWidth = Toolkit.measureChar('X', font) * columns;
        field.requestedWidth += (Toolkit.ICONS[26].getWidth() << 1) + (Toolkit.ICONS[25].getWidth() << 1);
        field.updateHeight();
        field.setAnimator(Toolkit.ANIMATION_CACHE);
        return field;
    }

    /**
     * Replaces the low 17 bits. Mode 2 accepts digits only and mode 65536 draws asterisks; the
     * length bits are kept.
     */
    public final void setInputMode(int mode) {
        this.styleFlags = this.styleFlags & 0x7ffe0000 | mode;
    }

    /**
     * Runs only for the item being edited in place. If the text is still under its maximum length,
     * it inserts pendingChar at caretPos and moves the caret one step right; either way it then
     * clears the pending character and the multi-tap cycle, so an over-long entry is dropped.
     */
    final void commitChar() {
        if (this.hasFlags(4L) && this.hasFlags(2199023255552L) && Toolkit.EDITED_ITEM == this) {
            if (FormItem.pendingChar != '\0' && this.text.length() < (this.styleFlags & 0xFFFE0000) >> 17) {
                if (this.text != null && this.text.length() != FormItem.caretPos) {
                    String s1 = this.text.substring(0, FormItem.caretPos);
                    String s2 = this.text.substring(FormItem.caretPos, this.text.length());
                    this.text = s1 + FormItem.pendingChar + s2;
                } else {
                    this.text = this.text + FormItem.pendingChar;
                }
                ++FormItem.caretPos;
                this.markDirty();
            }
            FormItem.pendingChar = '\0';
            FormItem.charIndex = 0;
        }
    }

    /**
     * Builds a row holding label and text field; the field keeps only some of the caller's flag
     * bits plus fill-width bit 68719476736, so onResize and paint give it all the space the label
     * leaves.
     */
    public static final FormItem createLabeledField(FormItem label, String value, int maxLength, int inputMode, int columns, int width, int height, long flags, int font) {
        if (height < 0) {
            height = Toolkit.ICONS[24].getHeight();
        }
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        FormItem row = new FormItem(width, height, 0x80L | flags & 0x70000L);
        FormItem field = createTextField(value, maxLength, inputMode, columns, flags & 0x20000100001L | 0x1000000000L, font);
        row.children.addElement(label);
        row.children.addElement(field);
        // Index 1 makes the field, not the label, the row's initial selection.
        row.selectedIndex = 1;
        if (width < 0) {
            row.updateWidth();
        }
        return row;
    }

    /**
     * The label is font 0 with margins on both sides, and the field is fixed at 10 columns with a
     * width taken from its content.
     */
    public static final FormItem createLabeledTextField(String caption, String value, int maxLength, int inputMode, int columns, int width, int height, long flags, int font) {
        return createLabeledField(createLabel(caption, -1, 536870912L, 0), value, maxLength, inputMode, 10, -1, height, flags, 0);
    }

    /**
     * The label slot is null, and the field's children are replaced by a one-element Vector
     * holding the icon; kind-4 paint draws that child inside the field before the text.
     */
    public static final FormItem createImageLabeledField(Image icon, String value, int maxLength, int inputMode, int columns, int width, int height, long flags, int font) {
        FormItem image = createImage(icon, -1, -1, 536870912L);
        FormItem row;
        FormItem field;
        (field = (row = createLabeledField(null, null, maxLength, inputMode, columns, -1, height, 0L, 0)).getSecondChild()).children = new Vector(1);
        field.children.addElement(image);
        return row;
    }

    /**
     * Both accessors cast with no bounds check; Vector.elementAt throws when the index does not
     * exist.
     */
    public final FormItem getFirstChild() {
        return (FormItem)this.children.elementAt(0);
    }

    public final FormItem getSecondChild() {
        return (FormItem)this.children.elementAt(1);
    }

    /**
     * Turns on in-place editing for text-field kinds: null text becomes "", the caret goes to the
     * end, and the pending character and last key are cleared.
     */
    public final void startEditing() {
        if (this.hasFlags(4L)) {
            FormItem.pendingChar = '\0';
            if (this.text == null) {
                this.text = "";
            }
            FormItem.caretPos = this.text.length();
            FormItem.lastKey = 0;
            Toolkit.EDITED_ITEM = this;
        }
    }

    /**
     * The closed choice shows the selected option's text; its only child is a column of option
     * labels that the popup from handleEvent lists. Its width is computed like a text field's,
     * with margins added when bit 536870912 is set.
     */
    public static final FormItem createChoice(int columns, String[] options, int selected, long flags, int font) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        FormItem choice;
        if ((choice = new FormItem(0, 0, 0x2000000280008L | 0x1020170001L & flags)).hasFlags(2097152L)) {
            choice.setAnimator(Toolkit.ANIMATION_CACHE);
        }
        choice.fontType = (byte)font;
        choice.requestedWidth = Toolkit.measureChar('X', font) * columns;
        choice.requestedWidth += (Toolkit.ICONS[26].getWidth() << 1) + (Toolkit.ICONS[25].getWidth() << 1);
        if (choice.hasFlags(536870912L)) {
            choice.requestedWidth += Toolkit.getMargin() << 1;
        }
        choice.updateHeight();
        FormItem list = createColumn(0, 0L);
        for (int i = 0; i < options.length; ++i) {
            FormItem option = createSizedLabel(options[i], -1, -1, 539492353L, 0);
            list.children.addElement(option);
        }
        // A null window selects silently; after this, the focused child of the list decides the
        // initial text.
        list.setSelectedIndex(null, selected);
        choice.children.addElement(list);
        FormItem current;
        if ((current = list.getFocusedChild()) != null) {
            choice.setText(current.getText());
        }
        return choice;
    }

    /**
     * Same layout as createLabeledField but with a choice; the caller's flags and font do not
     * reach the choice.
     */
    public static final FormItem createLabeledChoice(String caption, int columns, String[] options, int selected, int width, int height, long flags, int font) {
        if (height < 0) {
            height = Toolkit.ICONS[24].getHeight();
        }
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        FormItem row = new FormItem(width, height, 0x80L | flags & 0x70000L);
        FormItem label = createLabel(caption, -1, 536870912L, 0);
        FormItem choice = createChoice(columns, options, selected, 69256347648L, 0);
        row.children.addElement(label);
        row.children.addElement(choice);
        row.selectedIndex = 1;
        if (width < 0) {
            row.updateWidth();
        }
        return row;
    }

    /**
     * Ignores negative indices, indices past the option count, and items that are not choices.
     * Otherwise it selects the option, copies its text ("" if the list has no focused child), and
     * stores the index in percent.
     */
    public final void setSelectedChoice(int index) {
        if (this.hasFlags(8L) && index >= 0) {
            FormItem list = (FormItem)this.children.elementAt(0);
            if (index < list.children.size()) {
                list.setSelectedIndex(null, index);
                FormItem current = list.getFocusedChild();
                this.setText(current != null ? current.getText() : "");
                this.setPercent(index);
            }
        }
    }

    /**
     * The width is always measured from the widest image; height is measured from the tallest only
     * when -1 is passed. A null image leaves an empty item whose requested width stays -1.
     */
    public static final FormItem createImage(Image image, int width, int height, long flags) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        FormItem item = new FormItem(-1, height, 0x10L | 0xe802201f0001L & flags);
        if (image != null) {
            item.children.addElement(image);
            item.updateWidth();
            if (height == -1) {
                item.updateHeight();
            }
        }
        return item;
    }

    /**
     * Returns null for null data or fewer than three bytes. A GIF becomes several frames stepped
     * by a new throttle, which is registered in Toolkit.TIMERS; any other data becomes one Image.
     */
    public static final FormItem createImageFromBytes(byte[] data, int flags) {
        if (data != null && data.length >= 3) {
            FormItem item = createImage(null, -1, -1, flags);
            // "GIF" header: decoded into animation frames
            if (data[0] == 71 && data[1] == 73 && data[2] == 70) {
                Throttle throttle = new Throttle(1000);
                item.children = Toolkit.decodeGif(data, throttle);
                item.setAnimator(throttle);
                Toolkit.TIMERS.addElement(throttle);
            } else {
                Image image;
                // Image.createImage throws on data it cannot decode, so a bad image ends the call
                // with an exception and does not return an empty item.
                if ((image = Image.createImage(data, 0, data.length)) != null) {
                    item.children.addElement(image);
                }
            }
            item.updateSize();
            return item;
        }
        return null;
    }

    /**
     * A panel (kind 64) has no layout code of its own in this class: countFitting treats it as a
     * leaf, and updateWidth and updateHeight leave its size as passed.
     */
    public static final FormItem createPanel(int width, int height, long flags) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        return new FormItem(width, height, 0x40L | 0x1000070000L & flags);
    }

    public static final FormItem createCheckBox(boolean checked, String caption, int height, long flags, int font) {
        flags = 65536L;
        FormItem box = new FormItem(0, height, 0x80020L | flags & 0x70000L);
        // The box's first child is an image item with ICONS[36] and ICONS[37] as frames 0 and 1;
        // setActive copies the box state into it, so the state picks which image is drawn.
        FormItem icon;
        (icon = createImage(Toolkit.ICONS[36], -1, -1, flags & 0x70000L)).children.addElement(Toolkit.ICONS[37]);
        box.children.addElement(icon);
        if (caption != null) {
            box.children.addElement(createLabel(caption, -1, 0x20000000L | flags & 0x370000L, 0));
        }
        box.updateWidth();
        if (height == -1) {
            box.updateHeight();
        }
        // Starts unchecked, and also sets the redraw bits on the box.
        box.setActive(false);
        return box;
    }

    /**
     * A grid (kind 4096) keeps several columns scrolled together through syncSelection, and paint
     * adds a horizontal slider under it.
     */
    public static final FormItem createGrid(int height, long flags) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        return new FormItem(-1, height, 0x1000L | 0x1002126070000L & flags);
    }

    /**
     * Sets the text, sizes the width from it, and marks the item for redraw.
     */
    public final void setCaption(String caption, int maxWidth) {
        this.setText(caption);
        this.updateWidth();
        this.flags |= 25165824L;
    }

    /**
     * Any change of text restarts scrolling: the forward bit 4194304 is set and the step counter
     * goes back to 0. For choices, it also selects the first option whose text equals the new text
     * ignoring case and stores that index in percent.
     */
    public void setText(String text) {
        // Counts as a change when either side is null, so setting null onto null also restarts the
        // scroll.
        if (text != null && this.text != null && !text.equals(this.text) || text == null || this.text == null) {
            this.addFlags(4194304L);
            this.state = (byte)0;
        }
        if (this.hasFlags(8L)) {
            FormItem combo = (FormItem)this.children.elementAt(0);
            for (int i = 0; i < combo.children.size(); ++i) {
                String item = ((FormItem)combo.children.elementAt(i)).getText();
                if (!item.equalsIgnoreCase(text)) continue;
                combo.setSelectedIndex(null, i);
                this.setPercent(i);
                break;
            }
        }
        this.text = text;
        // 25165824 is the two bits 16777216 and 8388608; paint only draws items that carry
        // 16777216, and it clears both bits when done.
        this.flags |= 25165824L;
    }

    public final void setColor(int color) {
        this.color = color;
        this.flags |= 25165824L;
    }

    /**
     * For check boxes (kind 32) the text is that of the second child, the caption label, and not
     * this item's own field.
     */
    public final String getText() {
        if (this.hasFlags(32L) && this.children.size() > 1) {
            return ((FormItem)this.children.elementAt(1)).text;
        }
        return this.text;
    }

    /**
     * Shows what the user sees while typing: the stored text with the pending multi-tap character
     * inserted at the caret, provided the maximum length would not be exceeded.
     */
    public final String getDisplayText() {
        String txt = this.getText();
        if (this.hasFlags(4L) && this.hasFlags(2199023255552L) && Toolkit.EDITED_ITEM == this && FormItem.pendingChar != '\0' && txt.length() < (this.styleFlags & 0xFFFE0000) >> 17) {
            if (txt != null && txt.length() != FormItem.caretPos) {
                String s1 = txt.substring(0, FormItem.caretPos);
                String s2 = txt.substring(FormItem.caretPos, txt.length());
                txt = s1 + FormItem.pendingChar + s2;
            } else {
                txt = txt + FormItem.pendingChar;
            }
        }
        return txt;
    }

    /**
     * Counts only committed text; getDisplayTextLength below also counts the pending character.
     */
    public final int getTextLength() {
        if (this.text != null) {
            return this.text.length();
        }
        return 0;
    }

    public final int getDisplayTextLength() {
        String s = this.getDisplayText();
        if (s != null) {
            return s.length();
        }
        return 0;
    }

    /**
     * Not final, so subclasses can react to progress or choice-index changes.
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }

    public final int getPercent() {
        return this.percent;
    }

    /**
     * Recomputes requestedWidth from content for each kind. Fields and choices keep the width
     * their factory computed, and kinds without a case keep whatever width they have.
     */
    public void updateWidth() {
        int kind;
        switch (kind = (int)(this.flags & 32766L)) {
            case 2: {
                // Label width is the text width plus margins: two when 536870912 is set, otherwise
                // one each for the left bit 2^50 and the right bit 2^51. The 524288 bit adds two
                // ICONS[7] widths, matching the indent paint applies.
                this.requestedWidth = Toolkit.measureString(this.text, this.fontType);
                if (this.hasFlags(536870912L)) {
                    this.requestedWidth += Toolkit.getMargin() << 1;
                } else {
                    if (this.hasFlags(1125899906842624L)) {
                        this.requestedWidth += Toolkit.getMargin();
                    }
                    if (this.hasFlags(2251799813685248L)) {
                        this.requestedWidth += Toolkit.getMargin();
                    }
                }
                if (this.hasFlags(524288L)) {
                    this.requestedWidth += Toolkit.ICONS[7].getWidth() << 1;
                    return;
                }
                break;
            }
            case 4: 
            case 8: {
                return;
            }
            // Image items use their widest frame, so animation frames of different sizes never
            // clip.
            case 16: {
                this.requestedWidth = 0;
                if (this.children != null) {
                    for (int i = 0; i < this.children.size(); ++i) {
                        Image img = (Image)this.children.elementAt(i);
                        if (img == null || img.getWidth() <= this.requestedWidth) continue;
                        this.requestedWidth = img.getWidth();
                    }
                }
                if (this.hasFlags(536870912L)) {
                    this.requestedWidth += Toolkit.getMargin() << 1;
                    return;
                }
                break;
            }
            case 32: 
            case 128: 
            // Rows and strips sum their children's widths; check boxes and strips also add one
            // ICONS[7] width, which check-box paint uses to indent the icon.
            case 1024: {
                int width = 0;
                for (int i = 0; i < this.children.size(); ++i) {
                    FormItem child = (FormItem)this.children.elementAt(i);
                    if (child == null) continue;
                    width += child.requestedWidth;
                }
                this.requestedWidth = width;
                if (kind == 32 || kind == 1024) {
                    this.requestedWidth += Toolkit.ICONS[7].getWidth();
                }
                if (this.hasFlags(536870912L)) {
                    this.requestedWidth += Toolkit.getMargin() << 1;
                }
                break;
            }
            case 2048: {
                // Reserves space for the caption plus " 000%", the widest percent text paint can
                // draw.
                this.requestedWidth = Toolkit.measureString(this.text, this.fontType) + Toolkit.measureString(" 000%", this.fontType);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Recomputes requestedHeight for each kind: font height for labels, the field image height for
     * fields and choices, the tallest child for rows and images, and the sum of positive child
     * heights for columns and grids.
     */
    public final void updateHeight() {
        int kind;
        switch (kind = (int)(this.flags & 32766L)) {
            case 2: {
                this.requestedHeight = Toolkit.getFontHeight(this.fontType);
                return;
            }
            case 4: 
            case 8: {
                this.requestedHeight = Toolkit.ICONS[24].getHeight();
                return;
            }
            case 16: {
                this.requestedHeight = 0;
                if (this.children != null) {
                    for (int i = 0; i < this.children.size(); ++i) {
                        Image img = (Image)this.children.elementAt(i);
                        if (img == null || img.getHeight() <= this.requestedHeight) continue;
                        this.requestedHeight = img.getHeight();
                    }
                    return;
                }
                break;
            }
            case 32: 
            case 128: 
            case 1024: {
                this.requestedHeight = 0;
                for (int i = 0; i < this.children.size(); ++i) {
                    FormItem child = (FormItem)this.children.elementAt(i);
                    if (child == null || child.requestedHeight <= this.requestedHeight) continue;
                    this.requestedHeight = child.requestedHeight;
                }
                return;
            }
            case 256: 
            // Children with zero or negative height add nothing, so empty rows take no space in
            // the column.
            case 4096: {
                this.requestedHeight = 0;
                for (int i = 0; i < this.children.size(); ++i) {
                    FormItem child = (FormItem)this.children.elementAt(i);
                    if (child == null || child.requestedHeight <= 0) continue;
                    this.requestedHeight += child.requestedHeight;
                }
                break;
            }
            case 2048: {
                this.requestedHeight = Toolkit.ICONS[39].getHeight();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Width first, then height; neither step depends on the other, and both only read sizes
     * already set on the children.
     */
    public final void updateSize() {
        this.updateWidth();
        this.updateHeight();
    }

    /**
     * Stores the throttle and hands it down to container children; leaf kinds in mask 2142 stop
     * the recursion because image items keep Image objects in children, which the FormItem cast
     * would reject.
     */
    public final void setAnimator(Throttle throttle) {
        this.animator = throttle;
        if (!this.hasFlags(2142L)) {
            for (int i = 0; i < this.children.size(); ++i) {
                FormItem child = (FormItem)this.children.elementAt(i);
                if (child != null) {
                    child.setAnimator(throttle);
                }
            }
        }
    }

    /**
     * Starts horizontal scrolling of the text. Only the first call resets the step counter and the
     * forward bit, so calling it on every repaint does not keep restarting the scroll.
     */
    public final void requestRedraw() {
        if (!this.hasFlags(1048576L)) {
            this.addFlags(4194304L);
            this.state = (byte)0;
        }
        this.flags |= 1048576L;
    }

    public final void setState(int state) {
        this.state = (byte)state;
    }

    public final int getState() {
        return this.state;
    }

    /**
     * Stops scrolling: it marks the item for redraw if it was scrolling, resets state, sets the
     * forward bit, and clears bit 1048576 through the mask.
     */
    public final void resetState() {
        if (this.hasFlags(1048576L)) {
            this.flags |= 25165824L;
        }
        this.state = (byte)0;
        this.flags |= 4194304L;
        this.flags &= 0x7fffffffffefffffL;
    }

    /**
     * True for a checked box or a positive scroll step.
     */
    public final boolean activeState() {
        return state > 0;
    }

    /**
     * Mirrors the checked state into the first child so its image frame follows; the box must have
     * at least that child, since Vector.firstElement throws on an empty vector.
     */
    public final void setActive(boolean active) {
        state = (byte)(active ? 1 : 0);
        FormItem firstChild = (FormItem)this.children.firstElement();
        firstChild.state = this.state;
        this.flags |= 25165824L;
    }

    /**
     * Clears text and percent and marks the item for redraw; caption and maxWidth are not used.
     */
    public final void clearText(String caption, int maxWidth) {
        this.setText(null);
        this.percent = 0;
        this.flags |= 25165824L;
    }

    /**
     * Called after a size change by setHeight and setWidth. Row-like kinds (mask 1184) share the
     * width left over by fixed-width children equally among fill-width children. The scroll window
     * is then adjusted so the selection stays visible.
     */
    protected void onResize(int oldSize, int newSize) {
        if (this.children == null) {
            return;
        }
        if (this.hasFlags(1184L)) {
            int fixedWidth = 0;
            int fillCount = 0;
            for (int i = 0; i < this.children.size(); ++i) {
                FormItem child = (FormItem)this.children.elementAt(i);
                if (child != null) {
                    if (child.hasFlags(68719476736L)) {
                        ++fillCount;
                    } else {
                        fixedWidth += child.requestedWidth;
                    }
                }
            }
            if (fillCount > 0) {
                // Example: newSize 200, fixed children totalling 80 and two fill children, so each
                // fill child gets (200 - 80) / 2 = 60.
                int fillWidth = (newSize - fixedWidth) / fillCount;
                for (int i = 0; i < this.children.size(); ++i) {
                    FormItem child = (FormItem)this.children.elementAt(i);
                    if (child != null && child.hasFlags(68719476736L)) {
                        child.requestedWidth = fillWidth;
                    }
                }
            }
        }
        // On shrinking, focusIndex moves firstVisible forward if the selection fell out of the
        // window, without telling a window.
        if (oldSize > newSize) {
            this.focusIndex(null, this.getSelectedIndex());
            return;
        }
        // On growing, when the window already reaches the last child, scrolling restarts at 0.
        // Focusing the last child and then the old selection leaves as many items visible as the
        // new size allows.
        if (oldSize < newSize && this.firstVisible + this.countFitting(this.firstVisible, 1) >= this.children.size() - 1) {
            int selected = this.getSelectedIndex();
            this.firstVisible = 0;
            this.focusIndex(null, this.children.size() - 1);
            this.focusIndex(null, selected);
        }
    }

    /**
     * Records the old value first so onResize can tell shrinking from growing.
     */
    public final void setHeight(int height) {
        int oldHeight = this.requestedHeight;
        super.setRequestedHeight(height);
        this.onResize(oldHeight, height);
    }

    public final void setWidth(int width) {
        int oldWidth = this.requestedWidth;
        super.setRequestedWidth(width);
        this.onResize(oldWidth, width);
    }

    /**
     * Scrolls back to the first child; the argument is not used.
     */
    public final void resetScroll(int unused) {
        this.firstVisible = 0;
    }

    /**
     * Counts the children, from firstIndex stepping by direction (+1 or -1), whose summed size
     * still fits. Rows, strips and softkey bars sum widths; other containers sum heights. Example:
     * available 100 with heights 30 each gives 3, because the fourth brings the sum to 120.
     */
    protected int countFitting(int firstIndex, int direction) {
        if (this.hasFlags(2142L)) {
            return 0;
        }
        // A softkey bar always counts its three slots as visible.
        if (this.hasFlags(512L)) {
            return 3;
        }
        int count = 0;
        int itemsSize = 0;
        int available;
        // Uses the width or height from the last paint unless it is -1, in which case the
        // requested size is used.
        if (this.hasFlags(1664L)) {
            available = this.width != -1 ? this.width : this.requestedWidth;
        } else {
            available = this.height != -1 ? this.height : this.requestedHeight;
        }
        for (int i = firstIndex; i < this.children.size() && i >= 0; i += direction) {
            FormItem child = (FormItem)this.children.elementAt(i);
            if (child == null) continue;
            itemsSize += this.hasFlags(1664L) ? child.requestedWidth : child.requestedHeight;
            if (itemsSize > available) {
                return count;
            }
            ++count;
        }
        return count;
    }

    /**
     * Moves the selection one focusable child in the direction of delta's sign, within the visible
     * window. If none is visible there, it scrolls instead; leaf kinds and items matching mask
     * 527454 do not move.
     */
    public void moveFocus(Window parent, int delta) {
        if (this.hasFlags(527454L)) {
            return;
        }
        int direction = delta >= 0 ? 1 : -1;
        int first = this.firstVisible;
        int visible = this.countFitting(this.firstVisible, 1);
        int end = this.firstVisible + visible;
        int next = this.selectedIndex + direction;
        // Windows with bit 32768 wrap from the last child to the first and back; others stop at
        // either end.
        if (parent.hasFlags(32768L)) {
            if (next >= this.children.size()) {
                next = 0;
            } else if (next < 0) {
                next = this.children.size() - 1;
            }
        } else if (next < 0 || next >= this.children.size()) {
            return;
        }
        // Hidden children (bit 2147483648) are skipped unless they carry bit 17592186044416, which
        // also makes a child selectable that is not focusable.
        for (; next >= first && next < end; next += direction) {
            FormItem child = (FormItem)this.children.elementAt(next);
            if (child != null && (child.isFocusable() && !child.hasFlags(2147483648L) || child.hasFlags(17592186044416L))) {
                this.setSelectedIndex(parent, next);
                return;
            }
        }
        // Scrolling only happens when not all children fit. Bit 274877906944 pages half a window
        // and then selects the index just past the old edge; without it, focusIndex moves one past
        // the edge.
        if (visible < this.children.size()) {
            int oldIndex;
            int halfPage = visible >> 1;
            if (direction > 0) {
                if (this.hasFlags(274877906944L)) {
                    oldIndex = end;
                    this.focusIndex(null, end + halfPage >= this.children.size() ? this.children.size() - 1 : end + halfPage);
                    this.setSelectedIndex(parent, oldIndex);
                    return;
                }
                // When the selection already sits at end, the target becomes end + 1 so the move
                // is not lost.
                if (end == this.selectedIndex) {
                    ++end;
                }
                this.focusIndex(parent, end);
                return;
            }
            if (this.hasFlags(274877906944L)) {
                oldIndex = first;
                this.focusIndex(null, first - halfPage < 0 ? 0 : first - halfPage);
                this.setSelectedIndex(parent, oldIndex);
                return;
            }
            this.focusIndex(parent, --first);
        }
    }

    /**
     * Selects the first focusable child and recurses into it, so focus lands on the innermost
     * first item. firstVisible is reset to 0 so the search starts from the top.
     */
    public void focusFirst(Window parent) {
        if (this.hasFlags(2142L)) {
            return;
        }
        for (int i = 0; i < this.children.size(); ++i) {
            this.firstVisible = 0;
            FormItem child = (FormItem)this.children.elementAt(i);
            if (child != null && (child.isFocusable() || child.hasFlags(17592186044416L))) {
                this.focusIndex(parent, i);
                child.focusFirst(parent);
                return;
            }
        }
    }

    /**
     * Mirror of focusFirst: it searches from the last child and recurses with focusLast.
     */
    public void focusLast(Window parent) {
        if (this.hasFlags(2142L)) {
            return;
        }
        for (int i = this.children.size() - 1; i >= 0; --i) {
            this.firstVisible = 0;
            FormItem child = (FormItem)this.children.elementAt(i);
            if (child != null && (child.isFocusable() || child.hasFlags(17592186044416L))) {
                this.focusIndex(parent, i);
                child.focusLast(parent);
                return;
            }
        }
    }

    /**
     * Selects selIndex and scrolls just enough to show it: moving back sets firstVisible to the
     * index, moving forward advances firstVisible one step at a time. Example: window of 3 from 0
     * and selIndex 4 gives firstVisible 2. Out-of-range indices and leaf kinds are ignored.
     */
    public void focusIndex(Window parent, int selIndex) {
        if (this.hasFlags(3166L) || selIndex < 0 || selIndex >= this.children.size()) {
            return;
        }
        if (selIndex <= this.firstVisible) {
            this.firstVisible = selIndex;
        } else {
            // If no child fits at all, countFitting stays at 0. The loop then advances
            // firstVisible until it passes selIndex.
            while (selIndex >= this.firstVisible + this.countFitting(this.firstVisible, 1)) {
                ++this.firstVisible;
            }
        }
        // A null window sets the index without notifying anything; other callers go through
        // setSelectedIndex with the window.
        if (parent == null) {
            this.selectedIndex = selIndex;
            return;
        }
        this.setSelectedIndex(parent, selIndex);
    }

    /**
     * A null item focuses index 0; otherwise the child is found by identity and focused, and an
     * item that is not a child changes nothing.
     */
    public final void focusChild(Window parent, FormItem item) {
        if (this.hasFlags(3166L) || this.children.size() == 0) {
            return;
        }
        if (item == null) {
            this.focusIndex(parent, 0);
        }
        for (int i = 0; i < this.children.size(); ++i) {
            if (this.children.elementAt(i) == item) {
                this.focusIndex(parent, i);
                return;
            }
        }
    }

    /**
     * Keeps all columns of a grid on the same row: each slot gets the given scroll position and
     * index. A slot whose cell at that index lacks the selectable bit 524288 falls back to its
     * last cell that has it. Then key code 21 is sent to the window.
     */
    private void syncSelection(Window parent, int index, int first) {
        if (!this.hasFlags(4096L)) {
            return;
        }
        for (int i = 0; i < this.children.size(); ++i) {
            FormItem slot = (FormItem)this.children.elementAt(i);
            if (slot == null) continue;
            slot.firstVisible = first;
            slot.selectedIndex = index;
            if (index >= slot.children.size() || !((FormItem)slot.children.elementAt(index)).hasFlags(524288L)) {
                // fall back to the last cell that can be selected
                for (int j = slot.children.size() - 1; j >= 0; --j) {
                    if (!((FormItem)slot.children.elementAt(j)).hasFlags(524288L)) continue;
                    slot.selectedIndex = j;
                    break;
                }
                continue;
            }
            slot.selectedIndex = index;
        }
        parent.dispatchKey(this, 21);
        this.flags |= 25165824L;
    }

    /**
     * Thumb position as a fraction of height, in 16.16 fixed point. Example: firstVisible 5 of 20
     * children, height 100: (5 << 16) / 20 = 16384, times 100 = 1638400, >> 16 = 25.
     */
    private int scrollThumbOffset(int height) {
        int size = this.children.size();
        if (size != 0) {
            return (this.firstVisible << 16) / size * height >> 16;
        }
        return 0;
    }

    /**
     * Thumb length is the share of children that fit when the list is scrolled to its end.
     * Example: 4 of 20 at height 100 gives (4 << 16) / 20 = 13107, times 100, >> 16 = 19. It
     * returns 0 when everything fits or the list is empty.
     */
    private int scrollThumbSize(int height) {
        int size = this.children.size();
        int visibleItems = this.countFitting(size - 1, -1);
        if (visibleItems != size && size != 0) {
            return (visibleItems << 16) / size * height >> 16;
        }
        return 0;
    }

    /**
     * Gives the key to the focused child first; a consumed key ends handling and sets the window's
     * finished flag. Otherwise the item's own kind handles it, and the return value says whether
     * the key was used.
     */
    protected boolean handleEvent(Window parent, int key) {
        boolean found = false;
        FormItem active;
        if ((active = this.getFocusedChild()) != null) {
            boolean consumed;
            if (consumed = active.handleEvent(parent, key)) {
                parent.finished = true;
            }
            if (this.hasFlags(4096L) && consumed) {
                this.syncSelection(parent, active.selectedIndex, active.firstVisible);
            }
            // The window sees every key the focused child was offered, whether the child consumed
            // it or not.
            parent.dispatchKey(active, key);
            if (consumed) {
                return true;
            }
        }
        int direction = 0;
        int oldIndex = this.selectedIndex;
        int kind = (int)(this.flags & 32766L);
        // Link-carrying items (bit 17179869184) open their text on key 3 before any kind handling.
        if (key == 3 && this.hasFlags(17179869184L) && this.text != null) {
            Toolkit.openLink(this.text);
            return true;
        }
        switch (kind) {
            case 4: {
                // Text fields only react when bit 562949953421312 is set. oldLength lets the end
                // of the case report length changes to the window through onItemKey.
                if (this.hasFlags(562949953421312L)) {
                    int oldLength = this.getDisplayTextLength();
                    if (key == 3) {
                        // Key 3 edits through Toolkit.inputText with the stored maximum length and
                        // input mode. oldLength is measured again afterwards, so this replacement
                        // does not fire onItemKey.
                        this.text = Toolkit.inputText(this, null, this.text, (this.styleFlags & 0xFFFE0000) >> 17, this.styleFlags & 0x1ffff);
                        FormItem.caretPos = this.text != null ? this.text.length() : 0;
                        this.flags |= 25165824L;
                        oldLength = this.getDisplayTextLength();
                        found = true;
                    } else if (key == 20 && this.hasFlags(2199023255552L)) {
                        int keyChar;
                        if ((keyChar = Toolkit.getPendingKey()) < 0) {
                            return false;
                        }
                        // Without a QWERTY keyboard, digit keys go through multi-tap; printable
                        // non-digit codes, and every code on QWERTY devices, are inserted
                        // directly.
                        if (!Toolkit.QWERTY_MODE && (keyChar < 32 || keyChar > 47) && (keyChar < 58 || keyChar > 126)) {
                            // multi-tap input on the digit keys
                            if (keyChar >= 48 && keyChar <= 57) {
                                // The first key of an edit session starts a fresh session with the
                                // caret at the end of the text.
                                if (Toolkit.EDITED_ITEM == null) {
                                    FormItem.charIndex = 0;
                                    FormItem.pendingChar = '\0';
                                    FormItem.lastKey = 0;
                                    if (this.text == null) {
                                        this.text = "";
                                    }
                                    FormItem.caretPos = this.text.length();
                                }
                                if (FormItem.lastKey != keyChar) {
                                    this.commitChar();
                                }
                                FormItem.lastKeyTime = Toolkit.NOW_MILLIS;
                                FormItem.lastKey = keyChar;
                                int digit;
                                if ((digit = keyChar - 48) >= 0 && digit <= 9 && Toolkit.KEY_MAP != null && Toolkit.KEY_MAP[digit] != null) {
                                    Toolkit.EDITED_ITEM = this;
                                    parent.markDirty();
                                    int length = Toolkit.KEY_MAP[digit].length();
                                    // In numeric mode 2 the last character of the key's map string
                                    // is committed at once. Other modes cycle: with a three-letter
                                    // string, presses one to three show letters 0, 1 and 2, and a
                                    // fourth press wraps to 0.
                                    if ((this.styleFlags & 0x1ffff) == 2) {
                                        FormItem.pendingChar = Toolkit.KEY_MAP[digit].charAt(length - 1);
                                        this.commitChar();
                                    } else {
                                        FormItem.pendingChar = Toolkit.KEY_MAP[digit].charAt(FormItem.charIndex);
                                        if (Toolkit.UPPER_CASE) {
                                            FormItem.pendingChar = Character.toUpperCase(FormItem.pendingChar);
                                        }
                                        FormItem.charIndex = (FormItem.charIndex + 1) % length;
                                    }
                                    found = true;
                                }
                            }
                        } else {
                            // Direct insertion commits at once, so no timeout applies; numeric
                            // mode drops anything that is not a digit.
                            if (Toolkit.EDITED_ITEM == null) {
                                FormItem.pendingChar = '\0';
                                if (this.text == null) {
                                    this.text = "";
                                }
                                FormItem.caretPos = this.text.length();
                                FormItem.lastKey = 0;
                            }
                            if ((this.styleFlags & 0x1ffff) == 2) {
                                if (keyChar >= 48 && keyChar <= 57) {
                                    FormItem.pendingChar = (char)keyChar;
                                    this.commitChar();
                                }
                            } else {
                                FormItem.pendingChar = (char)keyChar;
                                if (Toolkit.UPPER_CASE) {
                                    FormItem.pendingChar = Character.toUpperCase(FormItem.pendingChar);
                                }
                                this.commitChar();
                            }
                            Toolkit.EDITED_ITEM = this;
                            parent.markDirty();
                            found = true;
                        }
                    } else if (key == 6 && Toolkit.EDITED_ITEM == this) {
                        // Key 6 moves the caret right when nothing is pending; with a pending
                        // character, it commits it, which already moves the caret past it.
                        if (FormItem.pendingChar == '\0' && FormItem.caretPos < this.text.length()) {
                            ++FormItem.caretPos;
                        } else {
                            this.commitChar();
                        }
                        found = true;
                    } else if (key == 7 && Toolkit.EDITED_ITEM == this) {
                        // Key 7 first commits a pending character and takes back the caret step
                        // the commit made, then moves one step left, stopping at 0.
                        if (FormItem.pendingChar != '\0') {
                            this.commitChar();
                            --FormItem.caretPos;
                        }
                        if (FormItem.caretPos > 0) {
                            --FormItem.caretPos;
                        }
                        FormItem.pendingChar = '\0';
                        found = true;
                    } else if (key != 2 && key != 22 || Toolkit.EDITED_ITEM != this) {
                        // Key 1 commits what is pending and sends key codes 19 and 18 to the
                        // window.
                        if (key == 1 && Toolkit.EDITED_ITEM == this) {
                            this.commitChar();
                            parent.dispatchKey(this, 19);
                            parent.dispatchKey(this, 18);
                            this.markDirty();
                            found = true;
                        }
                    } else {
                        // Keys 2 and 22 delete the character before the caret. Once the caret
                        // reaches 0, editing ends: EDITED_ITEM is cleared and both the window's
                        // active item and this item are redrawn.
                        if (FormItem.caretPos - 1 >= 0) {
                            this.setText(this.text.substring(0, FormItem.caretPos - 1) + this.text.substring(FormItem.caretPos, this.text.length()));
                            --FormItem.caretPos;
                            FormItem.pendingChar = '\0';
                            FormItem.charIndex = 0;
                        }
                        if (FormItem.caretPos <= 0) {
                            Toolkit.EDITED_ITEM = null;
                            if (parent.getActiveItem() != null) {
                                parent.getActiveItem().markDirty();
                            }
                            this.markDirty();
                        }
                        found = true;
                    }
                    int newLength;
                    // Reports the new visible length whenever the keystroke changed it, pending
                    // characters included.
                    if ((newLength = this.getDisplayTextLength()) != oldLength && parent != null) {
                        parent.onItemKey(this, newLength);
                    }
                }
                break;
            }
            case 8: {
                if (this.hasFlags(562949953421312L) && key == 3) {
                    FormItem list = (FormItem)this.children.elementAt(0);
                    // A choice with bit 562949953421312 opens its option list as a popup
                    // right-aligned under the item. A pick copies the option's text and stores the
                    // list's selected index in percent; cancelling changes nothing.
                    Window popup;
                    (popup = Window.createItemPopup(0, 0, -1, -1, list, null)).setPosition(this.getRight() - popup.getRequestedWidth(), this.getBottom());
                    FormItem current = list.getFocusedChild();
                    popup.choice = current;
                    FormItem chosen;
                    if ((chosen = Toolkit.runMenuWindow(popup)) != null) {
                        this.setText(chosen.getText());
                        this.setPercent(list.getSelectedIndex());
                    }
                }
                break;
            }
            case 32: {
                if (key == 3) {
                    // Key 3 toggles between 0 and 1 through (state + 1) % 2.
                    this.setActive((this.state + 1) % 2 != 0);
                    found = true;
                }
                break;
            }
            case 128: {
                // Rows move with keys 7 and 6, columns and grids with keys 4 and 5; the key only
                // counts as used if the selection actually changed.
                if (key == 7) {
                    direction = -1;
                } else if (key == 6) {
                    direction = 1;
                }
                if (direction != 0) {
                    this.moveFocus(parent, direction);
                    if (oldIndex != this.selectedIndex) {
                        found = true;
                    }
                }
                break;
            }
            case 256: 
            case 4096: {
                if (key == 4) {
                    direction = -1;
                } else if (key == 5) {
                    direction = 1;
                }
                if (direction != 0) {
                    this.moveFocus(parent, direction);
                    if (oldIndex != this.selectedIndex) {
                        found = true;
                    }
                }
                break;
            }
            default:
                break;
        }
        return found;
    }

    /**
     * Handles touch for containers. Drags and taps on the scroll bar scroll the list; otherwise
     * the visible child under the point is found, and the event goes to it, is turned into a
     * softkey press, or focuses it.
     */
    public boolean handlePointer(Window parent, int event, int x, int y, int lastX, int lastY) {
        if (this.children == null) {
            return false;
        }
        // Scroll handling needs the scroll-bar bit and more children than fit; it returns true
        // once a scroll step was decided, even if the bounds check then blocks it.
        if (this.hasFlags(33554432L) && this.countFitting(this.firstVisible, 1) < this.children.size()) {
            int barWidth = Toolkit.ICONS[21].getWidth();
            int contentRight = this.absoluteX + this.width;
            if (this.hasFlags(536870912L)) {
                contentRight += Toolkit.getMargin();
            }
            int scroll = 0;
            int delta = y - lastY;
            // Dragging over the content (event 17) scrolls against the finger by one item once the
            // pointer has moved half the first visible child's height; Toolkit.lastPointerY is
            // reset so the next step is measured from here.
            if (x >= this.absoluteX && x < contentRight && event == 17) {
                int halfRow = ((FormItem)this.children.elementAt(this.firstVisible)).getRequestedHeight() >> 1;
                if (delta > 0) {
                    if (delta > halfRow) {
                        scroll = -1;
                        Toolkit.lastPointerY = y;
                    }
                } else if (delta < 0 && -delta > halfRow) {
                    scroll = 1;
                    Toolkit.lastPointerY = y;
                }
            } else if (x >= contentRight && x < contentRight + barWidth) {
                int blockPos = this.top + this.scrollThumbOffset(this.height);
                int blockSize = this.scrollThumbSize(this.height);
                // On the bar, drags move with the finger, one step per average item height
                // (requestedHeight / child count). Taps (15, 16) above the thumb scroll back one
                // step and taps below it forward one.
                if (event != 15 && event != 16) {
                    int itemHeight = this.requestedHeight / this.children.size();
                    if (delta > 0) {
                        if (delta > itemHeight) {
                            scroll = 1;
                            Toolkit.lastPointerY = y;
                        }
                    } else if (delta < 0 && this.firstVisible > 0 && -delta > itemHeight) {
                        scroll = -1;
                        Toolkit.lastPointerY = y;
                    }
                } else if (y < blockPos) {
                    scroll = -1;
                } else if (y > blockPos + blockSize && y < this.top + this.height) {
                    scroll = 1;
                }
            }
            if (scroll != 0) {
                int step = scroll > 0 ? 1 : -1;
                int newFirst;
                int newEnd = (newFirst = this.firstVisible + step) + this.countFitting(newFirst, 1);
                int lastVisible = this.countFitting(this.children.size() - 1, -1);
                // The new window must stay in range, and the selection is pulled into it at the
                // nearer edge, so a scroll never leaves the focus off screen.
                if (!this.hasFlags(527454L) && newFirst >= 0 && newFirst <= this.children.size() - lastVisible && newEnd <= this.children.size()) {
                    this.firstVisible = newFirst;
                    if (this.selectedIndex < this.firstVisible) {
                        this.setSelectedIndex(parent, this.firstVisible);
                    } else if (this.selectedIndex >= newEnd) {
                        this.setSelectedIndex(parent, newEnd - 1);
                    }
                    this.flags |= 25165824L;
                }
                return true;
            }
        }
        // Hit testing covers one child past the visible window, so a partly shown last item can
        // still be tapped.
        if (event == 15 || event == 16) {
            int kind = (int)(this.flags & 32766L);
            int endIndex = this.firstVisible + this.countFitting(this.firstVisible, 1) + 1;
            for (int i = this.firstVisible; i < endIndex && i < this.children.size(); ++i) {
                FormItem item = (FormItem)this.children.elementAt(i);
                if (item != null && item.containsPoint(x, y)) {
                    // In a softkey bar, the hit slot becomes a queued key: slot 0 the left
                    // softkey, slot 1 fire, any other the right softkey. The false return lets the
                    // queued key do the work.
                    if (kind == 512) {
                        if (i == 0) {
                            Toolkit.queueKey(Toolkit.LEFT_SOFT);
                            return false;
                        }
                        if (i == 1) {
                            Toolkit.queueKey(Toolkit.FIRE_KEY);
                            return false;
                        }
                        Toolkit.queueKey(Toolkit.RIGHT_SOFT);
                        return false;
                    }
                    // Check boxes, items with bit 1, and every event 16 also queue a fire key, so
                    // a tap acts like pressing select.
                    if (item.hasFlags(32L) || item.hasFlags(1L) || event == 16) {
                        Toolkit.queueKey(Toolkit.FIRE_KEY);
                    }
                    // Containers get the event passed on and the grid resynchronised; leaf kinds
                    // are only focused. Either way the tap is used.
                    if (!item.hasFlags(527454L)) {
                        boolean res = item.handlePointer(parent, event, x, y, lastX, lastY);
                        if (this.hasFlags(4096L) && res) {
                            this.syncSelection(parent, item.selectedIndex, item.firstVisible);
                        }
                        if (parent != null) {
                            parent.dispatchKey(this, event);
                        }
                        if (res) {
                            this.focusIndex(parent, i);
                            return true;
                        }
                    } else {
                        this.focusIndex(parent, i);
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Hook for subclasses: returning true means the subclass drew the content, and only the focus
     * frame and the clearing of the redraw bits still run.
     */
    protected boolean paintExtra(Graphics g, int x, int top) {
        return false;
    }

    /**
     * Sets the item's bounds from x, top and the parent, draws background, decoration and content,
     * and recurses into children. tileX and tileY carry the origin that inherited background tiles
     * line up with. It returns whether anything in this subtree was drawn.
     */
    public boolean paint(Graphics g, Widget parent, int x, int top, int tileX, int tileY, FormItem focusedItem, boolean inFocus) {
        this.left = x;
        this.top = top;
        this.absoluteX = x;
        this.absoluteY = top;
        // Items starting past the screen are skipped, but only after their position was recorded
        // for hit testing.
        if (x > Toolkit.getScreenWidth() || top > Toolkit.getScreenHeight()) {
            return false;
        }
        boolean found = false;
        if (focusedItem == this) {
            inFocus = true;
        }
        if (parent != null) {
            // Redraw bit 16777216 flows down, so a container marked for redraw repaints all its
            // children. Under a parent with background bit 8388608, children with 268435456 clear
            // their own background bit and other children set it.
            this.flags |= parent.flags & 16777216L;
            if (parent.hasFlags(8388608L)) {
                if (this.hasFlags(268435456L)) {
                    this.flags &= 0x7fffffffff7fffffL;
                } else {
                    this.flags |= 8388608L;
                }
            }
            // Items with 268435456 take the parent's background image and keep the parent's tile
            // origin; others start a new origin at their own corner.
            if (this.hasFlags(268435456L)) {
                this.image = parent.image;
            } else {
                tileX = x;
                tileY = top;
            }
            if (this.absoluteX < parent.absoluteX) {
                this.absoluteX = parent.absoluteX;
            }
            int thisW = this.absoluteX + this.requestedWidth;
            int parentW = parent.absoluteX + parent.width;
            // Width is clipped to the parent's right edge. Example: parent 0..240, child at 200
            // wanting 60, so width becomes 240 - 200 = 40; a requested width of -1 also fills to
            // that edge.
            if (this.requestedWidth != -1 && thisW <= parentW) {
                this.width = this.requestedWidth;
            } else {
                this.width = parentW - this.absoluteX;
            }
            int thisH = top + this.requestedHeight;
            int parentH = parent.absoluteY + parent.height;
            // A top below the parent's bottom hides the item; a bottom past it is cut off.
            if (top > parentH) {
                return false;
            }
            if (thisH > parentH) {
                this.height = parentH - top;
            } else {
                this.height = this.requestedHeight;
            }
        } else {
            this.width = this.requestedWidth;
            this.height = this.requestedHeight;
        }
        if (this.hasFlags(2147483648L)) {
            return false;
        }
        if (g != null) {
            g.setClip(this.absoluteX, this.absoluteY, this.width, this.height);
        }
        // Scrolling labels step state once per frame, and only when the animator is due: +1 while
        // the forward bit is set, -1 otherwise. paintScrolledText turns the step into a pixel
        // offset.
        if ((this.hasFlags(1048576L) || this.hasFlags(2097152L) && inFocus) && this.animator != null && this.animator.isDue()) {
            if (this.frame != Toolkit.FRAME_COUNTER) {
                int aniDirection = -1;
                if (this.hasFlags(4194304L)) {
                    aniDirection = 1;
                }
                this.state = (byte)(this.state + aniDirection);
                this.frame = Toolkit.FRAME_COUNTER;
            }
            this.flags |= 25165824L;
        }
        // Items that scroll only while focused snap back to the start as soon as focus leaves.
        if (this.hasFlags(2097152L) && !inFocus) {
            this.flags |= 4194304L;
            this.state = (byte)0;
        }
        if (g != null && this.hasFlags(8388608L) && !this.hasFlags(281474976710656L)) {
            int oLeft = tileX;
            int oTop = tileY;
            int oRight = this.absoluteX + this.width;
            int oBottom = this.absoluteY + this.height;
            Image bkImage = this.image;
            if (inFocus) {
                bkImage = Toolkit.ICONS[8];
            } else if (this.hasFlags(268435456L) && parent != null && bkImage != null) {
                // Snaps the fill origin down to the tile grid. Example: tileX 0, x 37, tile width
                // 16, so (37 / 16) * 16 = 32 and the fill starts at 32, matching the parent's
                // tiles.
                oLeft = tileX + (x - tileX) / bkImage.getWidth() * bkImage.getWidth();
                oTop = tileY + (top - tileY) / bkImage.getHeight() * bkImage.getHeight();
            }
            Toolkit.fillArea(g, bkImage, oLeft, oTop, oRight - oLeft, oBottom - oTop);
        }
        // Items with bit 1073741824 draw a separator by tiling ICONS[42] across the parent's width
        // along their bottom edge.
        if (g != null && this.hasFlags(1073741824L) && this.hasFlags(16777216L)) {
            for (int w = 0; w < parent.width; w += Toolkit.ICONS[42].getWidth()) {
                g.drawImage(Toolkit.ICONS[42], x + w, top + this.requestedHeight - Toolkit.ICONS[42].getHeight(), 0);
            }
        }
        // The focus fill is inset by the border sizes, ICONS[7] width at the sides and ICONS[1]
        // height at top and bottom.
        if (g != null && inFocus && this.hasFlags(16777216L) && !this.hasFlags(281474976710656L)) {
            int w = Toolkit.ICONS[7].getWidth();
            int h = Toolkit.ICONS[1].getHeight();
            Toolkit.fillArea(g, Toolkit.ICONS[8], this.absoluteX + w, this.absoluteY + h, this.width - (w << 1), this.height - (h << 1));
        }
        // Keeps the unshrunk bounds for the focus frame and the scroll bar, since the margin step
        // below narrows absoluteX and width for the content only.
        int originalAbsX = this.absoluteX;
        int originalWidth = this.width;
        if (this.hasFlags(3377700257398784L)) {
            int w = Toolkit.getMargin();
            if (this.hasFlags(536870912L)) {
                this.absoluteX += w;
                this.width -= w << 1;
            } else {
                if (this.hasFlags(1125899906842624L)) {
                    this.width -= w;
                    this.absoluteX += w;
                }
                if (this.hasFlags(2251799813685248L)) {
                    this.width -= w;
                }
            }
        }
        int drawY = top;
        int drawX = this.absoluteX;
        int rightX = this.absoluteX + this.width;
        int centeredX = this.absoluteX + (this.width >> 1);
        int maxY = this.requestedHeight + top;
        String drawnText = this.text;
        int kind = (int)(this.flags & 32766L);
        int edgeWidth = 0;
        // Breaking out of textPart continues with the shared text drawing below; breaking out of
        // done skips it. Kinds 256 and 4096 leave the switch by a plain break, so they reach the
        // vertical scroll bar and the child loop.
        done: {
            if (!this.paintExtra(g, this.absoluteX, top)) {
                textPart: {
                    switch (kind) {
                        case 2:
                            break textPart;
                        case 4: 
                        case 8: {
                            // Fields and choices draw nothing unless marked for redraw, and they
                            // return when no Graphics is given.
                            if (!this.hasFlags(16777216L)) {
                                return false;
                            }
                            if (g == null) {
                                return false;
                            }
                            edgeWidth = Toolkit.ICONS[25].getWidth();
                            // A focused field without bit 562949953421312 gets no frame; the focus
                            // fill stands in for it.
                            if (!inFocus || this.hasFlags(562949953421312L)) {
                                g.drawImage(Toolkit.ICONS[26], drawX, top, 0);
                                g.drawImage(Toolkit.ICONS[25], drawX + this.width - edgeWidth, top, 0);
                                Toolkit.tileImageRegion(g, Toolkit.ICONS[24], drawX + edgeWidth, top, this.width - (edgeWidth << 1), this.height);
                            }
                            drawX += edgeWidth << 1;
                            int innerWidth = this.width - (edgeWidth << 2);
                            Toolkit.ICONS[3].getWidth();
                            int clipWidth = innerWidth;
                            // Empty fields show Toolkit.EDIT_HINT, except while being edited in
                            // place, when the caret must start on empty text.
                            if ((drawnText == null || drawnText.length() == 0) && (!this.hasFlags(2199023255552L) || Toolkit.EDITED_ITEM != this)) {
                                drawnText = Toolkit.EDIT_HINT;
                            }
                            if (kind == 4) {
                                if (this.children != null) {
                                    for (int i = 0; i < this.children.size(); ++i) {
                                        FormItem child = (FormItem)this.children.elementAt(i);
                                        child.paint(g, this, drawX, top + (this.requestedHeight - child.requestedHeight >> 1), tileX, tileY, null, false);
                                        drawX += child.requestedWidth;
                                    }
                                }
                            } else if (kind == 8) {
                                // Draws an 8 by 4 downward triangle and narrows the text clip by
                                // 13 pixels for it, which matches the 8 + 5 that textWidth
                                // subtracts below.
                                int arrowX = drawX + this.width - edgeWidth - 5;
                                int arrowY = top + (this.requestedHeight - 4 >> 1);
                                g.setColor(0);
                                g.fillTriangle(arrowX, arrowY, arrowX - 4, arrowY + 4, arrowX - 8, arrowY);
                                clipWidth -= 13;
                            }
                            if (g != null) {
                                g.setClip(drawX, top, clipWidth, this.height);
                            }
                            break textPart;
                        }
                        case 16: {
                            // An image item with no frames returns false and draws nothing. Inside
                            // a check box it is indented by one ICONS[7] width, matching the extra
                            // width updateWidth gave the box.
                            if (this.hasFlags(16777216L) && this.children.size() != 0) {
                                found = true;
                                if (parent != null && parent.hasFlags(32L)) {
                                    drawX += Toolkit.ICONS[7].getWidth();
                                }
                                if (g == null) {
                                    return false;
                                }
                                if (this.state >= this.children.size() || this.state < 0) {
                                    this.state = (byte)0;
                                }
                                // Bit 8589934592 draws every frame at the same corner as stacked
                                // layers, not one frame selected by state.
                                if (this.hasFlags(8589934592L)) {
                                    for (int i = 0; i < this.children.size(); ++i) {
                                        try {
                                            Image img = (Image)this.children.elementAt(i);
                                            if (img != null) {
                                                g.drawImage(img, drawX, top, 20);
                                            }
                                        }
                                        catch (Exception e) {
                                        }
                                    }
                                    break done;
                                }
                                try {
                                    Image img = (Image)this.children.elementAt(this.state);
                                    if (img != null) {
                                        // Vertical placement: 2^45 top, 2^47 bottom, anything else
                                        // centred in requestedHeight.
                                        long align = this.flags & 0xE00000000000L;
                                        int imgY;
                                        if (align == 35184372088832L) {
                                            imgY = top;
                                        } else if (align == 140737488355328L) {
                                            imgY = top + this.requestedHeight - img.getHeight();
                                        } else {
                                            imgY = top + (this.requestedHeight - img.getHeight() >> 1);
                                        }
                                        g.drawImage(img, drawX + ((this.width >> 1) - (img.getWidth() >> 1)), imgY, 20);
                                    }
                                    break done;
                                }
                                catch (Exception e) {
                                    break done;
                                }
                            }
                            return false;
                        }
                        case 32: 
                        case 128: 
                        case 512: 
                        case 1024: {
                            // First pass: fixed widths are summed for the fill share. Each centred
                            // child moves the centre anchor left by half its width, and each
                            // right-aligned child moves the right anchor left by its full width,
                            // so each group ends up laid out side by side at its anchor.
                            int totalWidth = 0;
                            int numOfFill = 0;
                            for (int i = 0; i < this.children.size(); ++i) {
                                FormItem child = (FormItem)this.children.elementAt(i);
                                if (child != null && child.hasFlags(3198L)) {
                                    if (child.hasFlags(68719476736L)) {
                                        ++numOfFill;
                                    } else {
                                        totalWidth += child.requestedWidth;
                                    }
                                    if (child.hasFlags(131072L)) {
                                        centeredX -= child.requestedWidth >> 1;
                                    } else if (child.hasFlags(262144L)) {
                                        rightX -= child.requestedWidth;
                                    }
                                }
                            }
                            // Example for right alignment: width 240 and right children 40 and 30
                            // start the anchor at 170, so they draw at 170 and 210. Fill children
                            // share what fixed children leave.
                            if (numOfFill > 0) {
                                int modWidth = (this.width - totalWidth) / numOfFill;
                                for (int j = 0; j < this.children.size(); ++j) {
                                    FormItem child = (FormItem)this.children.elementAt(j);
                                    if (child != null && child.hasFlags(3198L) && child.hasFlags(68719476736L)) {
                                        child.requestedWidth = modWidth;
                                    }
                                }
                            }
                            // Horizontal scrolling starts at firstVisible; earlier children are
                            // not drawn.
                            for (int j = this.firstVisible; j < this.children.size(); ++j) {
                                FormItem child = (FormItem)this.children.elementAt(j);
                                if (child == null || !child.hasFlags(3198L)) continue;
                                long align = child.flags & 0xE00000000000L;
                                int childY;
                                if (align == 35184372088832L) {
                                    childY = top;
                                } else if (align == 140737488355328L) {
                                    childY = top + this.requestedHeight - child.requestedHeight;
                                } else {
                                    childY = top + (this.requestedHeight - child.requestedHeight >> 1);
                                }
                                switch ((int)(child.flags & 458752L)) {
                                    case 65536: {
                                        // With DOUBLE_MENU, a left-aligned softkey is drawn in the
                                        // floating bar at the top right instead. Its alignment is
                                        // set to right for that draw and restored afterwards;
                                        // drawX still advances by its width.
                                        if (Toolkit.DOUBLE_MENU && kind == 512) {
                                            FormItem.floatingBar.children.setElementAt(child, 0);
                                            FormItem.floatingBar.markDirty();
                                            child.removeFlags(458752L);
                                            child.addFlags(262144L);
                                            found |= FormItem.floatingBar.paint(g, null, Toolkit.getScreenWidth() - FormItem.floatingBar.requestedWidth, 0, 0, 0, focusedItem, inFocus);
                                            child.removeFlags(458752L);
                                            child.addFlags(65536L);
                                        } else {
                                            found |= child.paint(g, this, drawX, childY, tileX, tileY, focusedItem, inFocus);
                                        }
                                        drawX += child.requestedWidth;
                                        break;
                                    }
                                    case 131072: {
                                        found |= child.paint(g, this, centeredX, childY, tileX, tileY, focusedItem, inFocus);
                                        centeredX += child.requestedWidth;
                                        break;
                                    }
                                    case 262144: {
                                        found |= child.paint(g, this, rightX, childY, tileX, tileY, focusedItem, inFocus);
                                        rightX += child.requestedWidth;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break done;
                        }
                        case 256:
                            break;
                        case 2048: {
                            if (!this.hasFlags(16777216L)) {
                                return false;
                            }
                            found = true;
                            if (g == null) {
                                return false;
                            }
                            int capWidth = Toolkit.ICONS[38].getWidth();
                            g.drawImage(Toolkit.ICONS[38], drawX, top, 0);
                            g.drawImage(Toolkit.ICONS[41], drawX + this.width - capWidth, top, 0);
                            int curPercent = this.percent;
                            if (curPercent > 100) {
                                curPercent = 100;
                            } else if (curPercent < 0) {
                                curPercent = 0;
                            }
                            // Bar fill in 16.16 fixed point. Example: 50 percent with width 120
                            // and caps 10: (50 << 16) * 100 / 100 >> 16 = 50 pixels filled and 50
                            // empty.
                            int percentWidth = (curPercent << 16) * (this.width - (capWidth << 1)) / 100 >> 16;
                            if (percentWidth > this.width) {
                                percentWidth = this.width;
                            }
                            Toolkit.tileImageRegion(g, Toolkit.ICONS[39], drawX + capWidth, top, percentWidth, this.height);
                            Toolkit.tileImageRegion(g, Toolkit.ICONS[40], drawX + capWidth + percentWidth, top, this.width - ((capWidth << 1) + percentWidth), this.height);
                            g.drawImage(Toolkit.ICONS[41], drawX + capWidth + percentWidth, top, 0);
                            String percentText = String.valueOf(curPercent) + "%";
                            String textPercentText;
                            if (drawnText == null) {
                                textPercentText = percentText;
                            } else {
                                textPercentText = drawnText + " " + percentText;
                            }
                            int textPercentWidth;
                            // When the caption plus percent is wider than the bar, only the
                            // percent is drawn.
                            if ((textPercentWidth = Toolkit.measureString(textPercentText, this.fontType)) > this.width) {
                                textPercentText = percentText;
                                textPercentWidth = Toolkit.measureString(percentText, this.fontType);
                            }
                            int textX = drawX + ((this.width >> 1) - (textPercentWidth >> 1));
                            int textY = top + (this.requestedHeight >> 1) - (Toolkit.getFontHeight(0) >> 1);
                            if (g != null) {
                                g.setClip(textX, textY, this.width - (capWidth << 1), this.height);
                            }
                            Toolkit.drawString(g, textPercentText, this.fontType, textX, textY);
                            break done;
                        }
                        case 4096: {
                            FormItem grid;
                            // Grids with bit 67108864 whose first slot has more rows than fit give
                            // up one slider height at the bottom for a horizontal bar. It follows
                            // the first slot's scroll position, so every slot must stay
                            // synchronised.
                            if (g != null && this.hasFlags(67108864L) && (grid = (FormItem)this.children.firstElement()) != null && grid.countFitting(grid.firstVisible, 1) < grid.children.size()) {
                                int barHeight = Toolkit.ICONS[18].getHeight();
                                this.height -= barHeight;
                                if (this.hasFlags(16777216L)) {
                                    int sliderX = x + grid.scrollThumbOffset(this.width);
                                    int sliderWidth = grid.scrollThumbSize(this.width);
                                    int barY = top + this.height;
                                    Toolkit.tileImageRegion(g, Toolkit.ICONS[19], x, barY, this.width, barHeight);
                                    int capWidth = Toolkit.ICONS[20].getWidth();
                                    g.drawImage(Toolkit.ICONS[20], sliderX, barY, 0);
                                    Toolkit.tileImageRegion(g, Toolkit.ICONS[18], sliderX + capWidth, barY, sliderWidth - (capWidth << 1), barHeight);
                                    g.drawImage(Toolkit.ICONS[20], sliderX + sliderWidth - capWidth, barY, 0);
                                }
                            }
                            break;
                        }
                        default:
                            break done;
                    }
                    // Lists with bit 33554432 that overflow lose the bar's width, so children and
                    // the centre and right anchors stay clear of the bar, which is drawn at the
                    // original right edge.
                    if (g != null && this.hasFlags(33554432L) && this.countFitting(this.firstVisible, 1) < this.children.size()) {
                        int barWidth = Toolkit.ICONS[22].getWidth();
                        this.width -= barWidth;
                        centeredX -= barWidth;
                        rightX -= barWidth;
                        if (this.hasFlags(16777216L)) {
                            int curItemY = top + this.scrollThumbOffset(this.height);
                            int itemBlockHeight = this.scrollThumbSize(this.height);
                            int curItemX = x + originalWidth - barWidth;
                            Toolkit.tileImageRegion(g, Toolkit.ICONS[22], curItemX, top, barWidth, this.height);
                            int sliderHeight = Toolkit.ICONS[23].getHeight();
                            g.drawImage(Toolkit.ICONS[23], curItemX, curItemY, 0);
                            Toolkit.tileImageRegion(g, Toolkit.ICONS[21], curItemX, curItemY + sliderHeight, barWidth, itemBlockHeight - (sliderHeight << 1));
                            g.drawImage(Toolkit.ICONS[23], curItemX, curItemY + itemBlockHeight - sliderHeight, 0);
                        }
                    }
                    // Children stack downwards from firstVisible until the item's requested bottom
                    // or the screen bottom; a child index that no longer exists, because the list
                    // changed meanwhile, is skipped.
                    for (int i = this.firstVisible; i < this.children.size() && drawY < maxY && drawY < Toolkit.getScreenHeight(); ++i) {
                        FormItem child;
                        try {
                            child = (FormItem)this.children.elementAt(i);
                        }
                        catch (ArrayIndexOutOfBoundsException e) {
                            continue;
                        }
                        if (child != null) {
                            int alignX = drawX;
                            switch ((int)(child.flags & 458752L)) {
                                case 65536: {
                                    alignX = drawX;
                                    break;
                                }
                                case 131072: {
                                    alignX = centeredX - (child.requestedWidth >> 1);
                                    break;
                                }
                                case 262144: {
                                    alignX = rightX - child.requestedWidth;
                                    break;
                                }
                                default:
                                    break;
                            }
                            // A fill-width child in a column takes the whole content width.
                            if (child.hasFlags(68719476736L)) {
                                child.requestedWidth = this.width;
                            }
                            found |= child.paint(g, this, alignX, drawY, tileX, tileY, focusedItem, inFocus);
                            drawY += child.requestedHeight;
                        }
                    }
                    break done;
                }
                if (!this.hasFlags(16777216L)) {
                    return false;
                }
                found = true;
                // Text width excludes the frame caps of fields, plus the arrow area of choices.
                int textWidth = this.width;
                if (kind == 4) {
                    textWidth -= edgeWidth << 2;
                } else if (kind == 8) {
                    textWidth -= (edgeWidth << 2) + 8 + 5;
                }
                // Labels with bit 524288 are indented by ICONS[7], the same amount updateWidth
                // added on both sides.
                if (this.hasFlags(524288L) && kind != 4 && kind != 8) {
                    drawX += Toolkit.ICONS[7].getWidth();
                }
                if (drawnText != null) {
                    long align = this.flags & 0xE00000000000L;
                    int textY;
                    if (align == 35184372088832L) {
                        textY = top;
                    } else if (align == 140737488355328L) {
                        textY = top + this.requestedHeight - Toolkit.getFontHeight(this.fontType);
                    } else {
                        textY = top + (this.requestedHeight - Toolkit.getFontHeight(this.fontType) >> 1);
                    }
                    // In-place editing masks mode-65536 text with asterisks and shifts the text
                    // left once the caret passes the width, keeping room for one 'X'. Example:
                    // width 100, 'X' 8, caret at 120, so the text moves left by 120 - 92 = 28.
                    if (this.hasFlags(2199023255552L) && Toolkit.EDITED_ITEM == this) {
                        String nText = "";
                        if ((this.styleFlags & 0x1ffff) == 65536) {
                            for (int i = 0; i < drawnText.length(); ++i) {
                                nText = nText + "*";
                            }
                            drawnText = nText;
                        }
                        int clipX = drawX;
                        int caretWidth = Toolkit.measureString(drawnText.substring(0, FormItem.caretPos), this.fontType);
                        int maxText = textWidth - Toolkit.measureChar('X', 1);
                        if (caretWidth > maxText) {
                            drawX -= caretWidth - maxText;
                        }
                        int caretX = caretWidth + drawX;
                        // The pending character is drawn at the caret; in mid-text, the part after
                        // it is moved right by the pending character's width.
                        if (FormItem.pendingChar != '\0') {
                            Toolkit.drawChar(g, FormItem.pendingChar, 1, this.color, caretX, textY);
                            if (FormItem.caretPos == drawnText.length()) {
                                Toolkit.drawStringScrolled(g, drawnText, this.fontType, this.color, drawX, clipX, textY, -1);
                            } else {
                                String leftText = drawnText.substring(0, FormItem.caretPos);
                                String rightText = drawnText.substring(FormItem.caretPos, drawnText.length());
                                int leftSize = Toolkit.drawStringScrolled(g, leftText, this.fontType, this.color, drawX, clipX, textY, -1);
                                int middleSize = Toolkit.drawChar(g, FormItem.pendingChar, 1, this.color, drawX + leftSize, textY);
                                Toolkit.drawStringWrapped(g, rightText, this.fontType, this.color, drawX + leftSize + middleSize, textY, -1);
                            }
                            // a multi-tap character is committed after half a second without a key press
                            if (Toolkit.NOW_MILLIS - FormItem.lastKeyTime > 500L) {
                                Toolkit.measureChar(FormItem.pendingChar, 0);
                                this.commitChar();
                                FormItem.caretVisible = false;
                            }
                        } else {
                            Toolkit.drawStringScrolled(g, drawnText, this.fontType, this.color, drawX, clipX, textY, -1);
                            // With nothing pending, the caret is an 'l' that blinks each time the
                            // shared animator is due.
                            if (this.animator.isDue()) {
                                FormItem.caretVisible = !FormItem.caretVisible;
                            }
                            if (FormItem.caretVisible) {
                                Toolkit.drawChar(g, 'l', 1, this.color, caretX - 1, textY);
                            }
                        }
                    } else if ((this.styleFlags & 0x1ffff) == 65536 && this.text != null && this.text.length() > 0) {
                        // Outside editing, password text shows one asterisk per character,
                        // stopping at the item's right edge.
                        int nX = this.absoluteX;
                        int asterW = Toolkit.measureChar('*', this.fontType);
                        for (int i = 0; i < drawnText.length() && nX < this.absoluteX + this.width; nX += asterW, ++i) {
                            Toolkit.drawChar(g, '*', this.fontType, this.color, nX, textY);
                        }
                    } else if (!this.hasFlags(1048576L) && (!this.hasFlags(2097152L) || !inFocus)) {
                        // Static text wraps within textWidth. Scrolling labels and focus-scrolling
                        // labels go through paintScrolledText, which offsets the text by state.
                        Toolkit.drawStringWrapped(g, drawnText, this.fontType, this.color, drawX, textY, textWidth);
                    } else {
                        this.paintScrolledText(g, drawnText, this.fontType, this.color, drawX, textY, textWidth);
                    }
                }
            }
        }
        // The focus frame uses the width from before margins and scroll bars were taken off.
        if (focusedItem == this && !this.hasFlags(281474976710656L)) {
            Toolkit.drawFrame(g, originalAbsX, this.absoluteY, originalWidth, this.height, 0);
        }
        // Clears both redraw bits, so the item is skipped in later passes until setText, setColor
        // or a parent marks it again.
        this.flags &= 0x7ffffffffe7fffffL;
        return found;
    }

    /**
     * Turns state into a horizontal text offset and draws the text clipped at x. Text that
     * overflows by more than half the width loops; smaller overflow bounces back and forth by
     * flipping the forward bit that paint uses for stepping.
     */
    protected final int paintScrolledText(Graphics g, String text, int fontType, int colour, int x, int y, int maxWidth) {
        int textSize = Toolkit.measureString(text, fontType);
        int scrollOffset = 0;
        if (textSize > maxWidth) {
            // Looping mode moves 4 pixels per step. Once the offset passes the text width, state
            // becomes -(maxWidth / 4), so the text comes back in from the right edge.
            if (textSize - maxWidth > maxWidth >> 1) {
                if ((scrollOffset = this.state << 2) > textSize) {
                    this.state = (byte)(-(maxWidth >> 2));
                }
            } else {
                // Bounce mode moves 2 pixels per step. Example: text 300 in width 200 reverses
                // once 300 - 2 * state < 200, at step 51, and turns forward again once the offset
                // goes below 0 (for x >= 0).
                scrollOffset = this.state << 1;
                boolean reverse;
                if ((reverse = this.hasFlags(4194304L)) && textSize - scrollOffset < maxWidth) {
                    this.removeFlags(4194304L);
                } else if (!reverse && -scrollOffset > -Math.min(0, x)) {
                    this.flags |= 4194304L;
                }
            }
        }
        return Toolkit.drawStringScrolled(g, text, fontType, colour, x - scrollOffset, x, y, maxWidth);
    }

    /**
     * Empties the item: removes the children, clears text and percent, and selects index 0 at the
     * top so the item can be filled again.
     */
    public final void clearItems(Window parent) {
        this.children.removeAllElements();
        this.setText(null);
        this.setPercent(0);
        this.firstVisible = 0;
        this.setSelectedIndex(parent, 0);
    }

    static {
        charIndex = 0;
        lastKey = 0;
        pendingChar = '\0';
        lastKeyTime = 0L;
        // No caret exists until startEditing or the first keystroke sets it.
        caretPos = -1;
        caretVisible = false;
    }
}
