/*
 * Draws a number inside a framed panel over the top-right corner of another form item. wrap binds
 * a new badge to its target, setPercent stores the number and updates visibility only when it
 * changes, and paintExtra sizes the panel from the text and places it from the target's position.
 * Font and icon sizes are measured once and shared by all badges through static fields.
 */
package renralia;

import javax.microedition.lcdui.Graphics;

public final class CounterBadge extends FormItem
{
  /**
   * The arguments are ignored; every badge is built with zero size and the same flags.
   */
  private CounterBadge(int requestedWidth, int requestedHeight, long flags)
  {
    super(0, 0, 35184372350978L);

    // A zero cache value means not yet measured, so only the first badge pays for the lookups.
    if (cachedFontHeight == 0)
      cachedFontHeight = Toolkit.getFontHeight(2);
    if (cachedEdgeWidth == 0)
      cachedEdgeWidth = Toolkit.ICONS[54].getWidth();
    if (cachedEdgeHeight == 0)
      cachedEdgeHeight = Toolkit.ICONS[48].getHeight();
  }

  public final static CounterBadge wrap(FormItem target)
  {
    CounterBadge badge = new CounterBadge(0, 0, 35184372350978L);
    badge.target = target;
    return badge;
  }

  public final void setPercent(int percent)
  {
    if (getPercent() != percent)
    {
      super.setPercent(percent);
      // setVisible(true) sets the hidden bit: the badge is hidden while the value is zero.
      setVisible(percent == 0);
    }
  }

  protected final boolean paintExtra(Graphics g, int itemX, int itemY)
  {
    // Without a Graphics, a target or the paint flag, nothing is drawn but true is still returned.
    if (g != null && target != null && hasFlags(16777216L))
    {
      String text = String.valueOf(getPercent());
      // Example: text 12 pixels wide and edge width 3 gives a badge 19 wide.
      int badgeWidth = Toolkit.measureString(text, 2) + (cachedEdgeWidth << 1) + 1;
      int badgeHeight = cachedFontHeight + (cachedEdgeHeight << 1) + 1;

      // the badge sits on the top right corner of the target
      int x = target.getLeft() + target.getRequestedWidth() - badgeWidth + cachedEdgeWidth;
      // One pixel above the target's top edge.
      int y = target.getTop() - 1;

      int textX = x + cachedEdgeWidth;
      int textY = y + cachedEdgeHeight;

      // The clip stays set to the badge rectangle after this method returns.
      g.setClip(x, y, badgeWidth, badgeHeight);
      Toolkit.drawFramedPanel(g, x, y, badgeWidth, badgeHeight, 47);
      Toolkit.drawStringWrapped(g, text, 2, color, textX, textY, -1);
      return true;
    }

    return true;
  }

  private static int cachedFontHeight = 0;

  private static int cachedEdgeWidth = 0;

  private static int cachedEdgeHeight = 0;

  private FormItem target = null;
}
