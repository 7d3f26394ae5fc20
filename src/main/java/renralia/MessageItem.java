/*
 * Splits text shaped prefix:@@:label:@@:body plus three trailing characters into a shown label and
 * a message body, shown in a message form with the OK menu text on command 3.
 */
package renralia;

/**
 * This class implements message item that works as dynamic shortcut
 */

public final class MessageItem extends LabelItem
{
	private String payload = null;
	
	private MessageItem(int unused) 
	{
		super(-1, 0);
		super.setText("<<<msg");
	}
	public MessageItem() {this(-1);}			
	public final void setText(String str) 
	{	
		super.setText(str); 
		label = null; 
		payload = null;
		// Null or empty text leaves both label and payload null and skips resizing.
		if(str != null && str.length() !=0)
		{
			int i = str.indexOf(":@@:");
			int j = str.indexOf(":@@:", i + 1);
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
			MainScreen.showMessageForm(payload, null, AppConstants.okMenuText, null);
			return true;
		}		
		return super.handleEvent(window, command);
	}
}
