/*
 * Device-free checks of the text helpers: URL encoding, Tokenizer fields split by semicolons or a
 * given delimiter, TokenMatcher's in-order word matching, and DateTextUtil's folded containment.
 */
package renralia;

import static org.junit.Assert.*;

import org.junit.Test;

/** Rules every request and text view rests on: URL encoding, field splitting, word matching. */
public class TextRulesTest {

    @Test
    public void encodeUrlKeepsUnreservedAndEscapesTheRest() throws Exception {
        assertEquals("abc", UrlEncodedFlags.encodeUrl("abc", "UTF-8"));
        // A space becomes '+', while '&', '=' and the UTF-8 bytes of ż become %XX escapes in
        // upper-case hex.
        assertEquals("a+b%26c%3D%C5%BC", UrlEncodedFlags.encodeUrl("a b&c=\u017c", "UTF-8"));
        // A surrogate pair is encoded as one four-byte UTF-8 sequence, not as two separate halves.
        assertEquals("%F0%9F%98%80", UrlEncodedFlags.encodeUrl("\ud83d\ude00", "UTF-8"));
    }

    @Test
    public void tokenizerSplitsOnSemicolons() {
        Tokenizer t = new Tokenizer("a;bc;;d");
        assertEquals("a", t.nextToken());
        // skipToken passes bc without returning it; the empty field between the two semicolons
        // comes back as "".
        t.skipToken();
        assertEquals("", t.nextToken());
        assertEquals("d", t.nextToken());
        assertNull(t.nextToken());
    }

    @Test
    public void tokenizerEndsAfterALastFieldWithoutDelimiterAndKeepsAnEmptyFirstField() {
        Tokenizer t = new Tokenizer("a;b");
        t.skipToken();
        t.skipToken();
        assertNull(t.nextToken());
        t = new Tokenizer(",1001,1002");
        // A leading delimiter gives an empty first field rather than being skipped.
        assertEquals("", t.nextField(','));
        assertEquals("1001", t.nextField(','));
        assertEquals("1002", t.nextField(','));
        assertNull(t.nextField(','));
    }

    @Test
    public void tokenMatcherFindsWordsOnlyInListOrder() {
        assertNull(TokenMatcher.create(new String[0]));
        TokenMatcher m = TokenMatcher.create(new String[] {"ala", "kot"});
        // The matcher steps through its word list in order: at 0, "kot" is not the expected "ala",
        // so -1; "ala" at 4 gives index 0; then "kot" at 0 gives 1; after that the list is used
        // up, so -1.
        assertEquals(-1, m.matchAt("kot ala", 0));
        assertEquals(0, m.matchAt("kot ala", 4));
        assertEquals(1, m.matchAt("kot ala", 0));
        assertEquals(-1, m.matchAt("kot ala", 0));
        assertEquals("kot", m.wordAt(1));
    }

    @Test
    public void foldedMatchFindsAWordAfterAPartMatchEndingAtASeparator() {
        // The fold table must be built before any folded comparison.
        DateTextUtil.initFoldTable();
        // "Jan" matches "janu" only in part before the space; the search must go on and find the
        // word at the start of Janusz.
        assertTrue(DateTextUtil.containsFolded("Jan Janusz", "janu"));
    }
}
