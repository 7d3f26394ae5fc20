package renralia;

import javax.microedition.lcdui.Graphics;

/**
 * This class is a body of row item to present text
 */

public class TextRowItem extends ItemList
{
	protected int rowHeight = Toolkit.ICONS[46].getHeight(); //height of a text row
	
	protected TextRowItem(int width, int itemHeight, long styles) 
	{
		super(width, itemHeight, styles);
	}		
	
	//body of row item serve as text row to present info
	public final  void addRow(String s) {addString(s);}

	protected int measureItem(Object item, boolean selected) 
	{		
		// Plain strings always take one fixed row height; any other item is measured by the list.
		return (item instanceof String) ? rowHeight : super.measureItem(item, selected);
	}
	protected boolean isSelectable(Object item) 
	{
		if(item instanceof FormItem)
		{
			// Form items carrying the top flag bit (2147483648) cannot be selected; every non-form
			// item is never selectable.
			return (((FormItem)item).hasFlags(2147483648L)) ? false : true;
		}		
		else
		{
			return false;
		}
	}
	protected final int paintRow(Graphics g, String entry, int x, int y) 
	{
		int w = padding + x;
		// Row vertical centre; the text top is then half a font height above it, so a 20px row
		// with 12px font puts text 4px below the row top.
		int y0 = y + (rowHeight >> 1);
		int y1 = y0 - (fontHeight >> 1);		
		// Text may use the full width minus padding on both sides, e.g. width 100 with padding 4
		// leaves 92.
		int w0 = width - (padding << 1);				
		//put row body
		Toolkit.fillArea(g, Toolkit.ICONS[46], x, y, width, rowHeight);				
		Toolkit.drawStringWrapped(g, entry, 1, color, w, y1, w0);
		return rowHeight;
	}
	protected final int getRowHeight() { return rowHeight;}	
	
	protected int drawObject(Graphics g, Object item, int x, int y, boolean active)
	{
		return (item instanceof String) ? paintRow(g, (String)item, x, y) : super.drawObject(g, item, x, y, active);
	}
	protected int drawItemContent(Graphics g, Object item, int x, int y, boolean active) 
	{		
		// Strings have no separate content; only the row height is reported.
		return (item instanceof String) ? rowHeight : super.drawItemContent(g, item, x, y, active);
	}
}
