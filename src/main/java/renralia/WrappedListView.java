/*
 * Lists chat messages as rows, each message split into line rows that fit the view width.
 * updateItem builds or reuses a message's TextWrapper, sets display flags on it, stores a
 * CellLabel under it with putProperty and calls layoutLines, which inserts CellSpan rows ahead of
 * any attached views. The items vector maps each span's index back to its wrapper, and
 * measureItem, drawObject, drawItemContent and hitItem read that wrapper to size, draw and
 * hit-test the row. paintExtra rebuilds every span when the width changes, and handleCommand hands
 * the text of a selected item of kind 2 or 3 to the selection listener.
 */
package renralia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class WrappedListView extends ItemList
{
  public static WrappedListView create(Session listener, SelectionListener selectionListener,
    int height, long flags)
  {
    // The flags argument is ignored, and the content width is always -1.
    WrappedListView view = new WrappedListView(-1, height, 416645382144L);
    // The listener supplies the server clock and the contact lookup that updateItem uses.
    view.listener = listener;
    view.selectionListener = selectionListener;
    return view;
  }

  protected WrappedListView(int contentWidth, int contentHeight, long flags)
  {
    super(contentWidth, contentHeight, flags);
    items = new Vector(0, 10);
    attachedViews = new Hashtable(1);
    // Example: an itemHeight of 20 leaves 5 extra pixels under each message's last row.
    trailingPad = itemHeight >> 2;
    // Starting from a width no real layout has, the first paint with items present rebuilds the
    // spans.
    cachedWidth = contentWidth;
    // Room for this icon is kept beside the time text on a message's first row, or none when it is
    // missing.
    if (Toolkit.ICONS[59] != null)
      iconWidth = Toolkit.ICONS[59].getWidth();
    else
      iconWidth = 0;
  }

  public final void updateItem(Message message, boolean selected)
  {
    if (message == null)
      return;

    boolean byMe = message.hasFlag(1);
    boolean pagerMsg = message.hasFlag(2);

    TextWrapper wrapped;
    // The wrapper is built once and kept on the message; the last argument is true only when the
    // message has neither flag 1 nor flag 2.
    if ((wrapped = message.cachedLayout) == null) {
      wrapped = TextWrapper.wrap(message.label, TokenMatcher.create(message.tags), EmoticonManager.getInstance(),
        !byMe && !pagerMsg);
      message.cachedLayout = wrapped;
    }

    // Flag 2 makes drawObject draw the name header; flag 4 drops the header height and makes
    // layoutLines indent the first row for the time text.
    if (selected)
      wrapped.setFlag(2);
    else
      wrapped.setFlag(4);

    // Flag 8 lets kind-3 items be selected and framed when focused.
    if (message.info == null || !message.info.hasFlag(1))
      wrapped.setFlag(8);

    // Flag 1 suppresses the semi-transparent background that drawObject fills behind the rows.
    if (byMe)
      wrapped.setFlag(1);

    // Flag 32 adds one font-height row under the header for the fromSmsText line.
    if (message.hasFlag(8))
      wrapped.setFlag(32);

    CellLabel label = new CellLabel(this);
    label.timeText = DateTextUtil.formatRelativeDate(message.timestamp, listener.serverClock(), AppConstants.monthNames, AppConstants.relativeDayNames);
    // label stays null unless selected; drawObject reads it only under flag 2, which is set in
    // that same case.
    if (selected)
      if (byMe) {
        Chat chat = listener.getContactById(message.senderUin);
        if (chat != null && chat.getTitle() != null)
          label.label = chat.getTitle();
        else
          label.label = Integer.toString(message.senderUin);
      } else
        label.label = MainScreen.ownName.getText();

    if (!byMe && !pagerMsg)
      wrapped.setFlag(16);

    // Must come before layoutLines, which reads this label to size the first-row indent.
    putProperty(wrapped, label);
    layoutLines(wrapped);
  }

  public final void resetItem(Message message)
  {
    // Only a cached layout with flag 2 and without flag 1 is changed; the spans are not rebuilt,
    // so line breaks stay as they were.
    if (message != null && message.cachedLayout != null && !message.hasFlag(1) && message.hasFlag(2))
    {
      TextWrapper wrapped = message.cachedLayout;
      wrapped.clearLinks();
      wrapped.clearFlag(16);
      markDirty();
    }
  }

  public final void attachView(int viewId, FormItem item)
  {
    // Hashtable needs object keys, so the id is boxed; an id already present is ignored.
    Integer integerKey = new Integer(viewId);
    if (attachedViews.containsKey(integerKey))
      return;

    attachedViews.put(integerKey, item);

    // Attached items go at the end, and addSegment inserts message rows before them, so they stay
    // below all messages.
    append(item);
  }

  public final void detachView(int viewId)
  {
    Integer integerKey = new Integer(viewId);
    if (!attachedViews.containsKey(integerKey))
      return;

    Object item;
    if ((item = attachedViews.remove(integerKey)) != null)
      removeItem(item);
  }

  public final void reset()
  {
    // The wrappers stay cached on their messages, so a later updateItem reuses them.
    super.reset();
    items.removeAllElements();
    attachedViews.clear();
  }

  public final void selectLast(Window parentWindow)
  {
    int prevState = selectedIndex;
    // Sets the index one past the last row directly, without going through setSelectedIndex.
    selectedIndex = itemCount();
    updateFocus(parentWindow, -1, prevState);
    markDirty();
  }

  // Splits a message into line segments that fit the available width.
  protected final void layoutLines(TextWrapper wrapped)
  {
    // A wrapper's position in items is the index each of its spans stores.
    int line = items.indexOf(wrapped);
    if (line == -1) {
      line = items.size();
      items.addElement(wrapped);
    }

    // Nothing is laid out while the width is unknown; paintExtra lays it out once a width arrives.
    if (wrapped.size() > 0 && width > 0)
    {
      // the first line leaves room for the time label
      int indent = 0;
      CellLabel label;
      // Example: iconWidth 8, padding 2 and time text 30 wide give an indent of 40, so a 200-wide
      // view leaves 156 for the first row.
      if (wrapped.hasFlag(4) && (label = (CellLabel)getProperty(wrapped)) != null)
        indent = iconWidth + padding + Toolkit.measureString(label.timeText, 0);
      int w = width - (padding << 1) - indent;
      if (hasFlags(33554432L))
        w -= scrollBarWidth;

      // firstIndex and count describe the pending row, remWidth its used width, trimmedHead the
      // characters of its first item already placed on earlier rows, and remLength the characters
      // of a split item on the current row.
      int firstIndex = 0;
      int count = 0;
      int remWidth = 0;
      boolean wrap = false;
      int trimmedHead = 0;
      int remLength = 0;

      int i = 0;
      while (i < wrapped.size())
      {
        int itemWidth;
        // A text item wider than a whole row is split between characters.
        if ((itemWidth = wrapped.widthAt(i)) > w && wrapped.kindAt(i) == 1)
        {
          if (wrap)
          {
            // The first row is the one starting at item 0 with nothing trimmed; once it is emitted
            // the indent is given back, since only that row shares room with the time text.
            if (firstIndex == 0 && trimmedHead == 0)
              w += indent;

            addSegment(line, firstIndex, count, trimmedHead, 0);

            trimmedHead = 0;
            remLength = 0;
            remWidth = 0;
            firstIndex = i;
            count = 0;
          }

          // a text item wider than the line is broken between characters
          int itemOffset = wrapped.offsetAt(i);
          int itemLength = wrapped.lengthAt(i);
          int offset = 0;
          for (int j = 0; j < itemLength; j++)
          {
            char c = wrapped.text.charAt(itemOffset + j);
            int advance = Toolkit.measureChar(c, 0);
            // Example: w 100, characters 10 wide and a 25-character item starting a row give spans
            // with head 0 tail 10 and head 10 tail 10, then leave 5 characters pending with head
            // 20.
            if (remWidth + offset + advance > w)
            {
              if (firstIndex == 0 && trimmedHead == 0)
                w += indent;

              // If earlier items are pending, the row holds them plus the cut item; otherwise only
              // the cut item.
              if (firstIndex != i)
                addSegment(line, firstIndex, count + 1, trimmedHead, remLength);
              else
                addSegment(line, firstIndex, 1, trimmedHead, remLength);

              trimmedHead = firstIndex == i ? trimmedHead + remLength : remLength;
              remLength = 1;
              offset = advance;
              remWidth = 0;

              firstIndex = i;
            }
            else
            {
              offset += advance;
              remLength++;
            }

          }

          // The split item's leftover characters become a one-item pending row of width offset.
          remLength = 0;
          remWidth = offset;
          count = 1;
        }
        else if (wrap || remWidth + itemWidth > w)
        {
          // With nothing pending, item i goes alone on its own row even if it overflows, and the
          // next row starts after it.
          boolean emptyLine = count == 0;

          if (firstIndex == 0 && trimmedHead == 0)
            w += indent;

          if (emptyLine)
            count = 1;

          addSegment(line, firstIndex, count, trimmedHead, 0);

          if (emptyLine)
          {
            firstIndex = i + 1;
            count = 0;
            remWidth = 0;
          }
          else
          {
            firstIndex = i;
            count = 1;
            remWidth = itemWidth;
          }

          trimmedHead = 0;
          remLength = 0;
        }
        else
        {
          remWidth += itemWidth;
          count++;
        }

        // An item that ends a line forces a break before the next item.
        wrap = wrapped.endsLine(i);
        i++;
      }

      // Emits the last pending row.
      if (count > 0)
        addSegment(line, firstIndex, count, trimmedHead, 0);
    }
  }

  private void addSegment(int line, int startIndex, int length, int head, int tail)
  {
    CellSpan segment = new CellSpan(this, line, startIndex, length, head, tail);
    // Placed before the trailing attached views, so those stay at the bottom.
    insertAt(segment, itemCount() - attachedViews.size());
  }

  private int rowKind(int itemIndex)
  {
    // A row's kind is the kind of its first item; 0 for non-span rows or a stale wrapper index.
    int kind = 0;
    Object v;
    CellSpan segment;
    if ((v = super.itemAt(itemIndex)) instanceof CellSpan && (segment = (CellSpan)v) != null &&
        segment.index >= 0 && segment.index < items.size())
    {
      TextWrapper wrapped = (TextWrapper) items.elementAt(segment.index);
      kind = wrapped.kindAt(segment.start);
    }
    return kind;
  }

  public final int selectedKind()
  {
    return rowKind(selectedIndex);
  }

  public final Object itemAt(int index)
  {
    Object v;
    // Span rows are hidden from outside callers; internal code reads them through super.itemAt.
    if ((v = super.itemAt(index)) instanceof CellSpan)
      return null;
    return v;
  }

  public final int hitItem(int itemIndex, int x, int y, int top)
  {
    Object v;
    if ((v = super.itemAt(itemIndex)) instanceof CellSpan)
    {
      int height = 0;
      int firstWrapHeight = 0;

      CellSpan segment = (CellSpan)v;
      if (segment.index >= 0 && segment.index < items.size())
      {
        TextWrapper wrapped = (TextWrapper) items.elementAt(segment.index);
        if (isFirstSegment(segment))
        {
          firstWrapHeight = wrapped.hasFlag(4) ? 0 : itemHeight;
          if (wrapped.hasFlag(32))
            firstWrapHeight += fontHeight;
          top += firstWrapHeight;
        }

        height += measureIcons(wrapped, segment.start, segment.length);
        // A y inside the row's content band, below any header, counts as a hit and returns -1;
        // otherwise the row's height, the same as measureItem gives, is returned. Example: top
        // 100, header 20, content 16 hits for y from 121 to 136.
        if (y > top && y <= top + height)
          return -1;
        if (isLastSegment(segment, wrapped))
          height += trailingPad;

        return firstWrapHeight + height;
      }
      return firstWrapHeight + height;
    }
    return super.hitItem(itemIndex, x, y, top);
  }

  protected int measureItem(Object v, boolean containerItem)
  {
    if (v instanceof CellSpan)
    {
      int height = 0;

      CellSpan segment = (CellSpan)v;
      if (segment.index >= 0 && segment.index < items.size())
      {
        TextWrapper wrapped = (TextWrapper) items.elementAt(segment.index);
        // Height is the tallest item on the row, plus the header on a first row and the padding on
        // a last row. Example: fontHeight 12, an emoticon 16 tall and a header of 20 give 36, or
        // 41 with a trailing pad of 5.
        height += measureIcons(wrapped, segment.start, segment.length);

        if (isFirstSegment(segment))
        {
          height += wrapped.hasFlag(4) ? 0 : itemHeight;
          if (wrapped.hasFlag(32))
            height += fontHeight;
        }

        if (isLastSegment(segment, wrapped))
          height += trailingPad;

        return height;
      }
      return height;
    }
    return super.measureItem(v, containerItem);
  }

  protected boolean isSelectable(Object item)
  {
    CellSpan segment;
    TextWrapper wrapped;
    if (item instanceof CellSpan && (segment = (CellSpan)item).index >= 0 &&
        segment.index < items.size() && (wrapped = (TextWrapper) items.elementAt(segment.index)) != null)
    {
      int itemKind;
      // A span is selectable when it starts with a kind-2 item, or a kind-3 item under flag 8.
      if ((itemKind = wrapped.kindAt(segment.start)) == 2 ||
          (itemKind == 3 && wrapped.hasFlag(8)))
        return true;
      return false;
    }
    return super.isSelectable(item);
  }

  public final void setSelectedIndex(Window parentWindow, int index)
  {
    int oldSelection = selectedIndex;
    super.setSelectedIndex(parentWindow, index);
    // Focus is refreshed only when the selection actually moved.
    if (oldSelection != selectedIndex)
      updateFocus(parentWindow, selectedIndex, oldSelection);
  }

  private void updateFocus(Window parentWindow, int selection, int prevSelection)
  {
    if (parentWindow != null)
    {
      int newKind = rowKind(selection);
      int oldKind = rowKind(prevSelection);
      // The active item is repainted only when the new or old row starts with a kind 2 or 3 item;
      // a null window does nothing.
      if (newKind != 2 && newKind != 3 &&
          oldKind != 2 && oldKind != 3)
        return;
      Widget focusableItem;
      if ((focusableItem = parentWindow.getActiveItem()) != null)
        focusableItem.markDirty();
    }
  }

  private int measureIcons(TextWrapper wrapped, int startIndex, int length)
  {
    int maxHeight = 0;
    if (startIndex >= 0 && startIndex < wrapped.size())
    {
      int endIndex;
      if ((endIndex = startIndex + length) > wrapped.size())
        endIndex = wrapped.size();

      int i = startIndex;
      while (i < endIndex)
      {
        int itemHeight = fontHeight;
        int itemKind;
        // Items of kind 2 and 5 count their emoticon's height, or 0 when there is none; every
        // other kind counts one font height.
        if ((itemKind = wrapped.kindAt(i)) == 2 || itemKind == 5)
        {
          Widget widget;
          if ((widget = Session.getEmoticonManager().getEmoticon(wrapped.argAt(i))) != null)
            itemHeight = widget.getRequestedHeight();
          else
            itemHeight = 0;
        }

        if (itemHeight > maxHeight)
          maxHeight = itemHeight;
        i++;
      }
    }
    return maxHeight;
  }

  private static boolean isFirstSegment(CellSpan segment)
  {
    // A span starting at item 0 with no skipped characters begins its message.
    if (segment.start == 0 && segment.offset == 0)
      return true;
    return false;
  }

  private static boolean isLastSegment(CellSpan segment, TextWrapper wrapped)
  {
    // A span ending at the last item without cutting it short ends its message.
    if (segment.start + segment.length == wrapped.size() && segment.tail == 0)
      return true;
    return false;
  }

  protected int drawObject(Graphics g, Object v, int x, int y, boolean focused)
  {
    if (v instanceof CellSpan)
    {
      int height = 0;

      CellSpan segment = (CellSpan)v;
      if (segment.index >= 0 && segment.index < items.size())
      {
        TextWrapper wrapped = (TextWrapper) items.elementAt(segment.index);
        int xOffset = x + padding;
        int remWidth = width - (padding << 1);

        int iconsHeight = measureIcons(wrapped, segment.start, segment.length);
        // Text sits at the bottom of the row's content band, level with the bottom of the tallest
        // emoticon.
        int textY = y + (iconsHeight - fontHeight);

        boolean firstSegment = isFirstSegment(segment);
        boolean lastSegment = isLastSegment(segment, wrapped);

        height = iconsHeight;
        if (firstSegment)
        {
          int headerHeight = wrapped.hasFlag(4) ? 0 : itemHeight;
          if (wrapped.hasFlag(32))
            headerHeight += fontHeight;
          textY += headerHeight;
          height += headerHeight;
        }

        // Bottom edge of the content band, used to bottom-align emoticons.
        int baseline = y + height;

        if (lastSegment)
          height += trailingPad;

        if (!wrapped.hasFlag(1))
          Toolkit.fillArea(g, AppConstants.listSemiTransparentImage, x, y, this.width, height);

        if (firstSegment)
        {
          CellLabel label = (CellLabel)getProperty(wrapped);
          // Example: 196 of room, iconWidth 8, padding 2 and time text 30 wide leave 156 for the
          // name, and the time starts 166 from xOffset.
          int labelWidth = remWidth - (iconWidth + padding + Toolkit.measureString(label.timeText, 0));

          int timeY = textY;

          if (wrapped.hasFlag(2))
          {
            // With flag 2 the name and time are centred vertically in the header band at the top
            // of the row.
            timeY = y + (itemHeight - fontHeight >> 1);

            Toolkit.drawStringWrapped(g, label.label, 1, color, xOffset, timeY, labelWidth);
            if (wrapped.hasFlag(32))
              Toolkit.drawStringWrapped(g, AppConstants.fromSmsText, 0, secondaryColor, xOffset, timeY + fontHeight, remWidth);
          }
          else
          {
            // Without a header the first row's text stops before the time label, matching the
            // indent in layoutLines.
            remWidth = labelWidth;
          }

          if (wrapped.hasFlag(16))
            ItemList.drawIcon(g, Toolkit.ICONS[59], xOffset + labelWidth, timeY + (fontHeight >> 1));

          Toolkit.drawStringWrapped(g, label.timeText, 0, secondaryColor, xOffset + labelWidth + iconWidth + padding, timeY, -1);
        }

        if (segment.start >= 0 && segment.start < wrapped.size())
        {
          int endIndex;
          if ((endIndex = segment.start + segment.length) > wrapped.size())
            endIndex = wrapped.size();

          for (int i = segment.start; i < endIndex; i++)
          {
            int itemWidth = wrapped.widthAt(i);

            switch (wrapped.kindAt(i))
            {
            case 1:
            {
              // consecutive text items are drawn in one call
              int offsetFromStart = wrapped.offsetAt(i);
              int lineLength = 0;
              do {
                int advance = wrapped.lengthAt(i);
                if (segment.start == i) {
                  offsetFromStart += segment.offset;
                  advance -= segment.offset;
                }
                if (segment.start + segment.length == i + 1 && segment.tail > 0) {
                  advance = segment.tail;
                }
                lineLength += advance;
              }
              while (++i < endIndex && wrapped.kindAt(i) == 1);
              // Steps back one, because the for loop advances again.
              i--;

              int textWidth = Toolkit.drawStringClipped(g, wrapped.text, offsetFromStart, lineLength, 0, color, xOffset, textY, remWidth);
              xOffset += textWidth;
              remWidth -= textWidth;
              break;
            }
            case 2:
            case 5:
            {
              FormItem widget;
              if ((widget = Session.getEmoticonManager().getEmoticon(wrapped.argAt(i))) != null)
              {
                // Emoticons are bottom-aligned to the baseline; x moves only when the widget
                // exists.
                drawWidget(g, widget, xOffset, baseline - widget.getRequestedHeight(), focused);
                xOffset += itemWidth;
              }
              break;
            }
            case 3:
            {
              int itemOffset = wrapped.offsetAt(i);
              int itemLength = wrapped.lengthAt(i);
              // When focused with flag 8 the item is framed with padding on both sides and its
              // width capped to the room left.
              if (focused && wrapped.hasFlag(8))
              {
                remWidth -= padding << 1;
                if (itemWidth > remWidth)
                  itemWidth = Toolkit.measureStringLimited(wrapped.text, itemOffset, itemLength, 0, remWidth) + (padding << 1);
                Toolkit.drawFramedPanel(g, xOffset, textY, itemWidth, fontHeight, 0);
                setClipArea(g);

                xOffset += padding;
              }
              Toolkit.drawStringClipped(g, wrapped.text, itemOffset, itemLength, 0, 255, xOffset, textY, remWidth);

              xOffset += itemWidth;
              remWidth -= itemWidth;
              break;
            }
            default:
              break;
            }
          }
        }

        return height;
      }
      return height;
    }
    return super.drawObject(g, v, x, y, focused);
  }

  protected final int drawItemContent(Graphics g, Object v, int x, int y, boolean focused)
  {
    if (v instanceof CellSpan)
    {
      int height = 0;

      CellSpan segment = (CellSpan)v;
      if (segment.index >= 0 && segment.index < items.size())
      {
        TextWrapper wrapped = (TextWrapper) items.elementAt(segment.index);
        // A second pass that draws only kind-5 emoticons; it uses the same header and baseline as
        // drawObject and moves x by each item's stored width.
        height += measureIcons(wrapped, segment.start, segment.length);
        if (isFirstSegment(segment))
        {
          height += wrapped.hasFlag(4) ? 0 : itemHeight;
          if (wrapped.hasFlag(32))
            height += fontHeight;
        }

        int xOffset = x + padding;
        int baseline = y + height;
        if (segment.start >= 0 && segment.start < wrapped.size())
        {
          int endIndex;
          if ((endIndex = segment.start + segment.length) > wrapped.size())
            endIndex = wrapped.size();

          for (int i = segment.start; i < endIndex; i++)
          {
            int itemWidth = wrapped.widthAt(i);

            if (wrapped.kindAt(i) == 5)
            {
              FormItem widget;
              if ((widget = Session.getEmoticonManager().getEmoticon(wrapped.argAt(i))) != null)
              {
                drawWidget(g, widget, xOffset, baseline - widget.getRequestedHeight(), focused);
                xOffset += itemWidth;
              }
            }
            else
            {
              xOffset += itemWidth;
            }
          }
        }
        return height;
      }
      return height;
    }
    return super.drawItemContent(g, v, x, y, focused);
  }

  protected final boolean paintExtra(Graphics g, int x, int y)
  {
    // a width change requires splitting all messages again
    if (hasFlags(16777216L) && cachedWidth != width && items.size() > 0)
    {
      // Attached views are appended back first, so the rebuilt spans are inserted ahead of them;
      // wrapper indices in items do not change.
      removeAll();

      Enumeration en = attachedViews.elements();
      while (en.hasMoreElements())
        append(en.nextElement());

      for (int i = 0; i < items.size(); i++)
      {
        TextWrapper wrapped = (TextWrapper) items.elementAt(i);
        layoutLines(wrapped);
      }

      // Recorded only after a rebuild, so a width change with no messages is picked up on a later
      // paint.
      cachedWidth = width;
    }

    return super.paintExtra(g, x, y);
  }

  protected final boolean scrollTo(int position)
  {
    boolean needsRepaint = super.scrollToDrag(position);
    if (needsRepaint)
    {
      int offset = 0;
      // Selects the first row from firstVisible whose running height passes the position. Example:
      // rows 20 and 30 tall at position 35 select the second; a null window skips the focus
      // repaint.
      for (int i = firstVisible; i < itemCount(); i++)
      {
        offset += measureItem(super.itemAt(i), false);
        if (position - offset < 0)
        {
          setSelectedIndex(null, i);
          return needsRepaint;
        }
      }
      return needsRepaint;
    }

    return needsRepaint;
  }

  protected boolean handleCommand(int keyCode, int index)
  {
    boolean consumed = false;
    if (selectionListener != null)
    {
      // Key codes 16 and 3 report the whole first item of the span, not just its trimmed part;
      // other keys return false for the caller to handle.
      if (keyCode == 16 || keyCode == 3)
      {
        Object v;
        CellSpan segment;
        TextWrapper wrapped;
        int itemKind;
        if ((v = super.itemAt(index)) instanceof CellSpan && (segment = (CellSpan)v) != null && segment.index >= 0 &&
            segment.index < items.size() && ((itemKind = (wrapped = (TextWrapper) items.elementAt(segment.index)).kindAt(segment.start)) == 2 ||
            itemKind == 3))
        {
          int itemOffset = wrapped.offsetAt(segment.start);
          int itemLength = wrapped.lengthAt(segment.start);
          int end = itemOffset + itemLength;
          String selection = wrapped.text.substring(itemOffset, end);
          this.selectionListener.onSelect(this, itemKind, selection);
          consumed = true;
        }
      }
    }
    return consumed;
  }

  /**
   * Wrappers in the order they were first laid out.
   */
  private Vector items;

  /**
   * Attached items keyed by boxed view id.
   */
  private Hashtable attachedViews;

  private int trailingPad;

  /**
   * Width the current spans were built for.
   */
  private int cachedWidth;
  private int iconWidth;
}
