/*
 * Splits text shaped prefix:@@:label:@@:target plus three trailing characters into a shown label
 * and a link target, and opens the target through Toolkit on command 3.
 */
package renralia;

/**
 * This class implements item that works as browse link, url text
 */

public final class BrowserItem extends LabelItem
{
	private String payload = null; //link target
	
	private BrowserItem(int unused) 
	{
		super(-1, 0);
		super.setText("<<<brws");
	}
	public BrowserItem() {this(-1);}			
	public final void setText(String str) 
	{	
		super.setText(str); 
		label = null; 
		payload = null;
		if(str != null && str.length() != 0)
		{
			int i = str.indexOf(":@@:");
			int j = str.indexOf(":@@:", i + 1);
			// A non-empty prefix is required: "a:@@:Go:@@:tgtEND" gives label "Go" and payload
			// "tgt"; otherwise the whole text is the label.
			if(i > 0 && j > 0)
			{
				label = str.substring(i + 4, j);
				payload = str.substring(j + 4, str.length() - 3);
			}
			else
			{
				label = str;
			}
			updateSize();
		}
	}	
	protected final boolean handleEvent(Window window, int command)
	{
		if(command == 3 && payload != null)
		{			
			Toolkit.openLink(payload);
			return true;
		}		
		return super.handleEvent(window, command);
	}
}
