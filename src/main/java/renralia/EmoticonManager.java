package renralia;

import java.util.Vector;

/**
 * Registry of the inline elements found in text: link prefixes, the "<img" tag item and one
 * AnimatedIcon per emoticon code (AppConstants.loadEmoticons), or any other items keyed by their
 * text, like the "<<<" shortcut items. Each element is matched by its (lower-case) text.
 */
public final class EmoticonManager
{
	/**
	 * Created on the first getInstance call.
	 */
	private static EmoticonManager instance = null;

	private Vector items = null;
	/**
	 * Emoticons show until setVisible(false) is called.
	 */
	private boolean visible = true;

	public EmoticonManager()
	{
	}

	public static EmoticonManager getInstance()
	{
		if (instance == null)
			instance = new EmoticonManager();
		return instance;
	}

	// the elements built by the loader, in loadEmoticons order
	public final void setEmoticons(Vector emoticons)
	{
		items = emoticons;
	}

	public final void setItems(Vector v)
	{
		items = v;
	}

	// the show-emoticons option: when off, emoticon codes stay plain text
	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * Index of the element whose text starts lower at pos, the longest one when several do, or
	 * -1. Flag 2 leaves out the link prefixes (received text has its links from the server), not
	 * the "<img" tag the client puts in for a received picture.
	 */
	public final int findAt(String lower, int pos, long flags)
	{
		int found = -1, foundLength = 0;
		if (items == null || lower == null)
			return -1;
		for (int i = 0; i < items.size(); i++)
		{
			FormItem el = (FormItem) items.elementAt(i);
			String code;
			// Codes no longer than the best match so far are skipped, so the longest code wins and
			// a tie keeps the earlier index: with matching codes of lengths 2, 3 and 3, the first
			// 3 wins.
			if (el == null || (code = el.getText()) == null || code.length() <= foundLength)
				continue;
			if ((flags & 2L) != 0L && isLinkOrTag(code))
				continue;
			// Only AnimatedIcon elements are hidden; links, the tag and other items still match.
			if (!visible && el instanceof AnimatedIcon)
				continue;
			// startsWith compares case-sensitively, so the caller must pass lower-case text.
			if (lower.startsWith(code, pos))
			{
				found = i;
				foundLength = code.length();
			}
		}
		return found;
	}

	public final FormItem getEmoticon(int index)
	{
		// An index of -1 or one out of range gives null, which is how match reports that nothing
		// matched.
		if (items != null && index >= 0 && index < items.size())
			return (FormItem) items.elementAt(index);
		return null;
	}

	// the element matching lower at pos, or null
	public final FormItem match(String lower, int pos)
	{
		return getEmoticon(findAt(lower, pos, 0L));
	}

	private static boolean isLinkOrTag(String code)
	{
		// "<img" is not in this list, so flag 2 leaves it matchable.
		return code.equals("www.") || code.equals("http://") || code.equals("https://");
	}
}
