package renralia;

import java.util.Vector;

/**
 * Contact entry built from one semicolon-separated record string; fields that fail to parse keep
 * their defaults instead of aborting.
 */
public final class ImportedContact extends Chat {
    /**
     * Stays null until addUniqueItem gets its first non-empty string, so readers must allow for no
     * items at all.
     */
    private Vector uniqueItems = null;

    /**
     * Shared by every instance, so parsing is not reentrant; each parse resets both inputs to null
     * when done.
     */
    private static Tokenizer primaryTokenizer = null;
    private static Tokenizer secondaryTokenizer = null;

    public ImportedContact() {
        // Only the first instance creates the shared tokenizers, and later instances reuse them.
        if (primaryTokenizer == null) primaryTokenizer = new Tokenizer(null);
        if (secondaryTokenizer == null) secondaryTokenizer = new Tokenizer(null);
    }

    private ImportedContact(String input) {
        this();
        // Null or empty input returns here with every field at its default, and data is left
        // unset.
        if (input == null || input.length() <= 0) {
            return;
        }
        // Seven-character prefix marks a short form whose remainder is both the name and, when
        // numeric, the id.
        if (input.startsWith("i;;;;;;")) {
            setKind(1);
            try {
                // The prefix is 7 characters, so "i;;;;;;1234" gives name "1234" and id 1234,
                // while "i;;;;;;abc" keeps name "abc" and the default id.
                setName(input.substring(7, input.length()));
                setId(Integer.parseInt(getName()));
            } catch (Exception e) {
                // Keep default values on malformed payload.
            }
        } else {
            // Slots 0 to 2 hold the first three fields, slot 3 the current id candidate, and slot
            // 4 the field read after the skipped run.
            String[] tokens = new String[5];
            String originKey = null;
            primaryTokenizer.setInput(input);
            // Each read is guarded on its own so a truncated record still fills the earlier slots.
            try { tokens[0] = primaryTokenizer.nextToken(); } catch (Exception e) { /* ignore */ }
            try { tokens[1] = primaryTokenizer.nextToken(); } catch (Exception e) { /* ignore */ }
            try { tokens[2] = primaryTokenizer.nextToken(); } catch (Exception e) { /* ignore */ }
            try { setName(primaryTokenizer.nextToken()); } catch (Exception e) { /* ignore */ }
            try { originKey = primaryTokenizer.nextToken(); } catch (Exception e) { /* ignore */ }
            try { tokens[3] = primaryTokenizer.nextToken(); } catch (Exception e) { /* ignore */ }

            // A comma-separated field holds several items
            if (tokens[3] != null && tokens[3].indexOf(44) != -1) {
                secondaryTokenizer.setInput(tokens[3]);
                String item = null;
                while ((item = secondaryTokenizer.nextField(',')) != null) {
                    addUniqueItem(item);
                }
                // The comma list is not kept as a field; the next field becomes the first id
                // candidate.
                tokens[3] = primaryTokenizer.nextToken();
            }
            // Cleared whether or not the comma branch used it.
            secondaryTokenizer.setInput(null);

            boolean idFound = false;
            // Walks fields until one parses as an integer id; non-numeric fields are kept as items
            // and leave the id at -1.
            for (; !idFound && tokens[3] != null; tokens[3] = primaryTokenizer.nextToken()) {
                // The loop update still runs once after idFound is set, so tokens[3] ends up
                // holding the field after the id (or null), not the id.
                try {
                    setId(Integer.parseInt(tokens[3]));
                    idFound = true;
                } catch (Exception e) {
                    addUniqueItem(tokens[3]);
                    setId(-1);
                    // The group marker ends the search with a locally generated id instead of a
                    // parsed one, and consumes one extra field.
                    if (tokens[3].equals(AppConstants.groupPhoneText)) {
                        setStatus(10);
                        setId(Session.nextId());
                        idFound = true;
                        // Skip the token following the group marker
                        primaryTokenizer.nextToken();
                    }
                }
            }

            // Five fields between the id and the last kept field are passed over without being
            // read.
            try {
                primaryTokenizer.skipToken();
                primaryTokenizer.skipToken();
                primaryTokenizer.skipToken();
                primaryTokenizer.skipToken();
                primaryTokenizer.skipToken();
            } catch (Exception e) {
                // Ignore trailing fields when payload is partial.
            }
            try { tokens[4] = primaryTokenizer.nextToken(); } catch (Exception e) { /* ignore */ }
            // Marked invalid only when the origin field is also missing; with an origin present, a
            // -1 id or null name is left as is.
            if (getUin() == -1 || getName() == null) {
                if (originKey == null) {
                    setId(-1);
                    setName("invalid");
                }
            }

            // Fields are re-emitted in a fixed order, with anything after an embedded semicolon
            // cut off and null written as empty.
            StringBuffer normalized = new StringBuffer();
            // Example: with fields a, b, c, the name, origin o, id 5, then x, five skipped fields
            // and t, this gives "c;a;b;x;o;t;", since tokens[3] is the field after the id.
            normalized
                .append(stripAfterSemicolon(tokens[2])).append(';')
                .append(stripAfterSemicolon(tokens[0])).append(';')
                .append(stripAfterSemicolon(tokens[1])).append(';')
                .append(stripAfterSemicolon(tokens[3])).append(';')
                .append(stripAfterSemicolon(originKey)).append(';')
                .append(stripAfterSemicolon(tokens[4])).append(';');
            String normalizedKey = normalized.toString();

            // data keeps the normalized form, not the raw record.
            data = normalizedKey;
            primaryTokenizer.setInput(null);
        }
    }

    /**
     * Record bytes hold two bytes per character; an odd trailing byte is dropped, and a missing
     * record parses as an empty string.
     */
    public static ImportedContact fromRecord(RecordStoreWrapper store) {
        String text = "";
        byte[] bytes = store.nextRecord();
        if (bytes != null) {
            // Example: 10 bytes give 5 chars.
            char[] chars = new char[bytes.length / 2];
            Session.unpackChars(chars, bytes, 0, chars.length);
            text = new String(chars);
        }
        ImportedContact contact = new ImportedContact(text);
        // Every contact from a record gets flag 2048, including an empty or "invalid" one.
        contact.addFlag(2048);
        return contact;
    }

    /**
     * Ignores null and empty strings and keeps the first occurrence only; the vector is created
     * lazily.
     */
    private void addUniqueItem(String s) {
        if (s != null && s.length() > 0) {
            if (uniqueItems == null) uniqueItems = new Vector(1);
            // Vector.contains compares with equals, so duplicates are matched by content.
            if (!uniqueItems.contains(s)) uniqueItems.addElement(s);
        }
    }

    /**
     * Keeps each emitted value to one field: null gives "" and "a;b" gives "a".
     */
    private static String stripAfterSemicolon(String s) {
        if (s == null) return "";
        int i = s.indexOf(';');
        if (i != -1) return s.substring(0, i);
        return s;
    }
}
