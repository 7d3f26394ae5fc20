/*
 * Holds a text label for a form item and sizes its width from Toolkit's measurement of that text,
 * adding two margins when flag 536870912 is set. Painting runs the base paint first, then draws
 * the text wrapped and vertically centred. Font 1 is used when this item is the focused item's
 * last selectable item, otherwise font 0.
 */
package renralia;

import javax.microedition.lcdui.Graphics;

public class LabelItem extends FormItem 
{
	protected String label = null; //string body

	public LabelItem(int height, long styles) 
	{
		super(-1, height, 0x90002L | styles);
		super.setColor(0x0000ff);
	}
	public LabelItem(String str, int height, long styles) 
	{
		this(height, styles);
		label = str;	
		if(height == -1) updateHeight();
		updateWidth();
	}	
	public LabelItem() { this(-1, 0);} //empty label with dynamic size			
	public final String getLabel() {return label;} //get label text
	public final void updateWidth() 
	{
		requestedWidth = Toolkit.measureString(label, 1);
		if(hasFlags(536870912L))
		{
			requestedWidth += (Toolkit.getMargin() << 1);
		}
	}
	protected final boolean paintExtra(Graphics g, int x, int y)  {	return true;}             
	public final boolean paint(Graphics g, Widget owner, int absX, int absY, int tileX, int tileY, FormItem focusedItem, boolean inFocus) 
	{		
		// The text is drawn only when this item or its owner has flag 16777216; otherwise only the
		// base paint runs.
		boolean displayItem = (!hasFlags(16777216L)) ? (owner == null || !owner.hasFlags(16777216L)) ? false : true : true;				
		super.paint(g, owner, absX, absY, tileX, tileY, null, false);
		if(g != null && displayItem)
		{
			if(focusedItem != null)
			{
				// The item counts as active only when it is the last selectable item under the
				// focused item.
				focusedItem = focusedItem.findLastSelectable();
			}			
			boolean focused = (focusedItem == this);
			int font = (focused) ? 1 : 0;
			int hp = requestedHeight - Toolkit.getFontHeight(font);
			// This centres the text vertically: for example, a height of 30 with a font height of
			// 14 gives an offset of 8.
			int y0 = absY + (hp >> 1);
			Toolkit.drawStringWrapped(g, label, font, this.color, absoluteX, y0, width);
			return true;
		}
		return true;
	}	
}
