package renralia;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Hands links to the platform through MIDlet.platformRequest.
 */
public final class LinkOpener
{
	private LinkOpener()
	{
	}
	
	/**
	 * A bare "www." link gets "http://" in front; the whitespace a link selected in a message
	 * carries after it is cut off. A link the platform cannot handle is dropped silently; null or
	 * empty links are ignored.
	 */
	public static final void open(MIDlet midlet, String url)
	{
		if(url == null || (url = url.trim()).length() == 0)
			return;
		if(url.toLowerCase().startsWith("www."))
			url = "http://" + url;
		try
		{
			midlet.platformRequest(url);
		}
		catch(ConnectionNotFoundException e)
		{
		}
	}
	
	/**
	 * Whether text looks like an e-mail address: no spaces, one '@' with something before it,
	 * and after it a '.' that is neither its first nor the last character. Example:
	 * "jan@example.pl" gives true, "jan@pl" and "@example.pl" give false.
	 */
	public static final boolean isEmail(String text)
	{
		if(text == null || text.indexOf(' ') != -1)
			return false;
		int at = text.indexOf('@');
		if(at <= 0 || text.indexOf('@', at + 1) != -1)
			return false;
		int dot = text.lastIndexOf('.');
		return dot > at + 1 && dot < text.length() - 1;
	}
}
