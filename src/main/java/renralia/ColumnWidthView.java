package renralia;

import javax.microedition.lcdui.Graphics;

/**
 * A list whose rows line up their first children in one column.
 */
public final class ColumnWidthView extends ItemList
{
  protected ColumnWidthView(int contentWidth, int contentHeight, long flags)
  {
    // All constructor arguments except the height are ignored.
    super(-1, contentHeight, 141767475200L);
  }

  protected final int drawWidget(Graphics g, FormItem item, int x, int y, boolean focused)
  {
    if (item.children != null && item.children.size() > 0) {
      // Set just before drawing, so each row uses the width measured in the last paint.
      item.getFirstChild().setRequestedWidth(columnWidth);
    }
    return super.drawWidget(g, item, x, y, focused);
  }

  protected final boolean paintExtra(Graphics g, int x, int y)
  {
    Object v;
    FormItem item;
    int measuredWidth;

    // all rows share the width of the widest first column
    if (hasFlags(16777216L))
    {
      // Recomputed only when flag 16777216 is set; otherwise the last width is kept.
      columnWidth = 0;
      for (int i = 0; i < itemCount(); i++)
        if ((v = itemAt(i)) instanceof FormItem && (item = (FormItem)v).children != null &&
            item.children.size() > 0)
        {
          // drawWidget left the last column width in the cell, so its own width is measured again
          item.getFirstChild().updateWidth();
          if ((measuredWidth = item.getFirstChild().getRequestedWidth()) > columnWidth)
            columnWidth = measuredWidth;
        }
    }
    return super.paintExtra(g, x, y);
  }

  private int columnWidth;
}
