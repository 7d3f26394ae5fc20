/*
 * Splits a message into tokens for line layout and measures each token's pixel width. wrap scans
 * the text once, cutting at whitespace and around keyword matches from TokenMatcher and around
 * emoticon codes, img tags and links found through EmoticonManager. It packs each token's start
 * offset, argument and type into one int. A second, backward pass measures widths, taking the next
 * token's offset as each token's end. The accessors read tokens by index and derive lengths from
 * neighbouring offsets, and endsLine tells layout where a line must break.
 */
package renralia;

import java.util.Vector;

public final class TextWrapper
{
	/**
	 * Kept so lengthAt can measure the last token and endsLine can check for newlines.
	 */
	protected final String text;

	private int[] tokens;
	private int[] widths;
	/**
	 * Bits for callers; the tokenizer itself never reads them.
	 */
	private byte flags;

	private TextWrapper(String buffer)
	{
		text = buffer;
	}

	// wrap distinct parts of a raw text in <text, width> pairs, as a tokenizing utility
	public static TextWrapper wrap(String s, TokenMatcher tm, EmoticonManager em, boolean isRich)
	{
		TextWrapper wrapper = new TextWrapper(s);
		int length = s.length(), lastIndex = 0;

		// Emoticons, tags and links are matched against this lowercased copy, keywords against the
		// original text.
		String indexText = s.toLowerCase();

		Vector wordIndexes = new Vector();
		for (int i = 0; i < length; i++)
		{
			// match keywords
			int type = 0;
			if (tm != null)
			{
				// TokenMatcher tests only its current word, so keywords are found in list order
				// and each at most once.
				int wordIndex = tm.matchAt(s, i);
				if (wordIndex != -1)
				{
					String word = tm.wordAt(wordIndex);
					type = 3;

					// add previous non-word token
					if (lastIndex != i)
						wordIndexes.addElement(pack(lastIndex, 0, 1));

					// add current word token
					wordIndexes.addElement(pack(i, wordIndex, 3));

					// proceed after word
					int min0 = Math.min(i + word.length(), length - 1);
					lastIndex = min0 + 1; i = min0;
				}
			}

			// match emoticon codes
			if (em != null)
			if (type == 0)
			{
				// Emoticon search runs only where no keyword matched at this index.
				int emoIndex = em.findAt(indexText, i, isRich ? 0L : 2L);
				if (emoIndex != -1)
				{
					// custom image emoticon given as an <img> tag
					int min = length - 1;
					if (indexText.startsWith("<img", i))
					{
						int end = indexText.indexOf('>', i);
						type = 2;
						// an unclosed tag runs to the end of the text
						if (end != -1)
							min = end;
					}
					else
					if (ByteCodec.isLinkAt(indexText, i))
					{
						int min0 = min; type = 3;

						// extract url beginning at i until nearest whitespace
						int qs = indexText.indexOf(' ', i),
							lf = indexText.indexOf('\n', i);
						// The link ends at the nearer of the next space or newline, or at the last
						// character when neither follows; that separator becomes part of the link
						// token.
						if (qs != -1 && lf != -1)
							min0 = Math.min(qs, lf);
						else
						if (qs == -1 && lf != -1)
							min0 = lf;
						else
						if (qs != -1 && lf == -1)
							min0 = qs;

						// add current hyperlink token
						min = min0;
					}
					else
					{ min = i + em.getEmoticon(emoIndex).getTextLength() - 1; type = 5; }

					// add previous text token
					if (lastIndex != i)
						wordIndexes.addElement(pack(lastIndex, 0, 1));

					// add custom image token
					wordIndexes.addElement(pack(i, emoIndex, type));
					// For a plain emoticon, min is its last character: a 2-character code at index
					// 10 gives min 11, so the next token starts at 12.
					lastIndex = min + 1; i = min;
				}
			}
			// match text for splitting, check whitespace chars
			if (type == 0)
			{
				char ch = s.charAt(i);
				if (ch == '\n' ||
					ch == ' '  ||
					ch == 160  ||
					ch == '\t')
				{
					// The whitespace character stays at the end of the token it closes; "hi there"
					// gives tokens at offsets 0 ("hi ") and 3 ("there").
					wordIndexes.addElement(pack(lastIndex, 0, 1));
					lastIndex = i + 1;
				}
			}
		}
		// Adds the trailing text after the last split; an empty string yields no tokens, so size()
		// is 0.
		if (lastIndex != length)
			wordIndexes.addElement(pack(lastIndex, 0, 1));
		if (wordIndexes.size() > 0)
		{
			// generate word metrics array
			wrapper.tokens = new int[wordIndexes.size()];
			wrapper.widths = new int[wordIndexes.size()];

			// Walking backwards, pos holds the next token's offset, so each width covers the
			// characters from offset up to pos.
			int pos = length;
			for (int i = wordIndexes.size() - 1; i >= 0; i--)
			{
				int index = ((Integer) wordIndexes.elementAt(i)).intValue();
				int offset = index & 0x0000FFFF,
					arg = unpackArg(index),
					type = index >> 28;

				wrapper.tokens[i] = index;
				switch (type)
				{
				case 3:
					// Keyword and link tokens get twice the toolkit margin, then fall through to
					// add their text width.
					wrapper.widths[i] = Toolkit.getMargin() << 1;
					// flow intentional
				case 1:
					wrapper.widths[i] += Toolkit.measureSubstring(s, 0, offset, pos - offset);
					break;
				case 2:
				case 5:
					// A missing emoticon widget falls through to a zero width.
					Widget emot = em.getEmoticon(arg);
					if (emot != null)
					{
						wrapper.widths[i] = emot.getRequestedWidth();
						break;
					}
				default:
					wrapper.widths[i] = 0;
				}
				pos = offset;
			}
		}
		return wrapper;
	}

	public final int size()
	{
		if (tokens != null)
			return tokens.length;
		return 0;
	}

	public final int widthAt(int index)
	{
		if (index >= 0 && index < size())
			return widths[index];
		return 0;
	}

	public final int kindAt(int index)
	{
		if (index >= 0 && index < size())
		{
			int w = tokens[index];
			return w >> 28;
		}
		return 0;
	}

	public final int argAt(int index)
	{
		if (index >= 0 && index < size())
			return unpackArg(tokens[index]);
		return -1;
	}

	public final int offsetAt(int index)
	{
		if (index >= 0 && index < size())
		{
			int word;

			word = tokens[index];
			return word & 0x0000FFFF;
		}
		return -1;
	}

	/**
	 * Each token runs to the next token's offset, and the last one to the end of the text; an
	 * out-of-range index gives 0.
	 */
	public final int lengthAt(int index)
	{
		int length = 0;

		if (index >= 0 && index < size())
		if (index + 1 != size())
			length = (tokens[index + 1] & 0x0000FFFF) -
				(tokens[index] & 0x0000FFFF);
		else
		if (text != null)
			length = text.length() - (tokens[index] & 0x0000FFFF);
		return length;
	}

	/**
	 * A break follows any img or keyword/link token and precedes one. Otherwise it follows a token
	 * that starts on the last character or ends in a newline.
	 */
	public final boolean endsLine(int index)
	{
		if (index >= 0 && index < size())
		{
			int word;

			word = tokens[index];
			int type = word >> 28,
				nextType = kindAt(index + 1);

			if (type == 2 ||
				type == 3 ||
				nextType == 2 ||
				nextType == 3)
			{ return true; }
			else
			if (text != null)
			{
				int offset = offsetAt(index),
					length = lengthAt(index);
				if (offset == text.length() - 1 ||
					text.charAt(offset + length - 1) == '\n')
				{ return true; }
			}
		}
		return false;
	}

	public final void clearLinks()
	{
		for (int i = 0; i < size(); i++)
		{
			if ((tokens[i] >> 28) == 3)
			{
				// clear keyword marker
				tokens[i] = pack(tokens[i] & 0x0000FFFF, 0, 1);
			}
		}
	}

	// token layout: type in bits 28-31 (1 text, 2 <img> tag, 3 keyword or link, 5 emoticon),
	// argument in bits 16-27, offset in bits 0-15
	private final static Integer pack(int offset, int arg, int type)
	{ return new Integer(((type & 0x0000000F) << 28) | ((arg & 0x00000FFF) << 16) | offset & 0x0000FFFF); }
	/**
	 * Pack's masks limit arguments to 0–4095 and offsets to 0–65535; pack(10, 3, 5) gives
	 * 0x5003000A, and this returns 3 for it.
	 */
	private final static int unpackArg(int word)
	{ return (word >> 16) & 0x00000FFF; }

	/**
	 * True when any of the given bits is set.
	 */
	public final boolean hasFlag(int what) { return (flags & what) > 0; }
	public final void setFlag(int what) { flags |= what; }
	public final void clearFlag(int what) { flags &= ~what; }
}
