package renralia;

import javax.microedition.lcdui.Graphics;

public class LabelItem extends FormItem 
{
	protected String text2 = null; //string body

	public LabelItem(int width, long styles) 
	{
		super(-1, width, 0x90002L | styles);
		super.setColor(0x0000ff);
	}
	public LabelItem(String str, int width, long styles) 
	{
		this(width, styles);
		text2 = str;	
		// Height is recomputed only for dynamically sized labels.
		if(width == -1) updateHeight();
		updateWidth();
	}	
	public LabelItem() { this(-1, 0);} //empty label with dynamic size			
	public final String getText2() {return text2;} //get label text
	public final void updateWidth() 
	{
		requestedWidth = Toolkit.measureString(text2, 1);
		// Framed labels reserve padding on both sides of the text.
		if(hasFlags(536870912L))
		{
			requestedWidth += (Toolkit.getMargin() << 1);
		}
	}
	protected final boolean paintExtra(Graphics g, int x, int y)  {	return true;}             
	public final boolean paint(Graphics g, Widget owner, int absX, int absY, int absRootX, int absRootY, FormItem root, boolean rootSelected) 
	{		
		// Drawn if this item or its owner carries flag 16777216; otherwise only the base paint
		// runs.
		boolean displayItem = (!hasFlags(16777216L)) ? (owner == null || !owner.hasFlags(16777216L)) ? false : true : true;				
		super.paint(g, owner, absX, absY, absRootX, absRootY, null, false);
		if(g != null && displayItem)
		{
			if(root != null)
			{
				// The item counts as active only when it is the last selectable item under the
				// root.
				root = root.findLastSelectable();
			}			
			boolean inRoot = (root == this);
			int color = (inRoot) ? 1 : 0;
			// Leftover height split evenly above the text, e.g. height 30 with font 16 starts text
			// 7px down.
			int hp = requestedHeight - Toolkit.getFontHeight(color);
			int y0 = absY + (hp >> 1);
			Toolkit.drawStringWrapped(g, text2, color, this.color, absoluteX, y0, width);
			return true;
		}
		return true;
	}	
}
