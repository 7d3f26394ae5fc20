/*
 * Matches a fixed keyword list strictly in order: matchAt tests only the word at the cursor and
 * moves past it on a match, so each word is found at most once and an earlier unmatched word
 * blocks the later ones.
 */
package renralia;

// keyword matching utilities
public final class TokenMatcher
{
	private final String[] words;
	private int cursor;

	private TokenMatcher(String[] arr)
	{
		words = arr;
		cursor = 0;
	}

	/**
	 * A null or empty array gives null, which TextWrapper.wrap treats as no keywords.
	 */
	public static TokenMatcher create(String[] arr)
	{
		if (arr != null)
		if (arr.length != 0)
			return new TokenMatcher(arr);
		return null;
	}

	public final int matchAt(String buffer, int offset)
	{
		if (cursor < words.length)
		if (buffer != null &&
			words[cursor] != null &&
			buffer.length() >= offset + words[cursor].length() &&
			buffer.startsWith(words[cursor], offset))
		{
			return cursor++;
		}
		return -1;
	}

	public final String wordAt(int index)
	{
		if (index >= 0 &&
			index < words.length)
		{ return words[index]; }
		return null;
	}
}
