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
	 * A link without a scheme ("www.example.net", "example.net") gets "http://" in front; one with
	 * a scheme (http:, mailto:, tel:, sms:) stays as it is. The whitespace a link selected in a
	 * message carries after it is cut off. A link the platform cannot handle is dropped silently;
	 * null or empty links are ignored.
	 */
	public static final void open(MIDlet midlet, String url)
	{
		// trim also removes leading whitespace, and url is reassigned so the trimmed form is what
		// gets used.
		if(url == null || (url = url.trim()).length() == 0)
			return;
		if(!hasScheme(url))
			url = "http://" + url;
		try
		{
			midlet.platformRequest(url);
		}
		catch(ConnectionNotFoundException e)
		{
		}
	}
	
	// A scheme is the letters before the first ':'.
	private static boolean hasScheme(String url)
	{
		int colon = url.indexOf(':');
		// A colon at index 0 means an empty scheme, so ":x" gets the prefix.
		if(colon <= 0)
			return false;
		String scheme = url.substring(0, colon).toLowerCase();
		for(int i = 0; i < colon; i++)
		{
			char c = scheme.charAt(i);
			if(c < 'a' || c > 'z')
				return false;
		}
		return true;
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
