/*
 * Turns each checked IOException from Gson's reader into the unchecked JsonException. This
 * includes MalformedJsonException for bad syntax and EOFException for input that ends too early.
 * Callers walk the text in order: beginObject or beginArray, then a loop on hasNext reading names
 * and values, then the matching end call.
 */
package renralia;

import java.io.IOException;
import java.io.Reader;

/**
 * Pull reader of JSON text over Gson's streaming reader. peek() gives Gson's token number plus
 * one: 1 array, 3 object, 5 name, 6 string, 7 number, 8 boolean, 9 null. Read errors come as
 * JsonException; a token of the wrong kind gives IllegalStateException.
 */
public final class JsonReader {
    private final com.google.gson.stream.JsonReader in;

    public JsonReader(Reader reader) {
        in = new com.google.gson.stream.JsonReader(reader);
    }

    /**
     * Lenient mode lets Gson accept non-standard text such as unquoted names, single-quoted
     * strings and comments.
     */
    public void setLenient(boolean lenient) {
        in.setLenient(lenient);
    }

    public void beginObject() {
        try {
            in.beginObject();
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public void endObject() {
        try {
            in.endObject();
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public void beginArray() {
        try {
            in.beginArray();
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public void endArray() {
        try {
            in.endArray();
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public boolean hasNext() {
        // Returns false at the end of the current object or array, which ends the loop over its
        // members.
        try {
            return in.hasNext();
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public int peek() {
        try {
            // The other values are 2 for end of array, 4 for end of object and 10 for end of
            // document.
            return in.peek().ordinal() + 1;
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public String nextName() {
        try {
            return in.nextName();
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    /** Also reads a number, as its text. */
    public String nextString() {
        try {
            return in.nextString();
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Gson also reads a quoted number here. A value that is not exactly an int throws
     * NumberFormatException, not JsonException.
     */
    public int nextInt() {
        try {
            return in.nextInt();
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Follows the same rules as nextInt, using the long range.
     */
    public long nextLong() {
        try {
            return in.nextLong();
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public boolean nextBoolean() {
        try {
            return in.nextBoolean();
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public void nextNull() {
        try {
            in.nextNull();
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public void skipValue() {
        // Skips one whole value, including everything nested inside an object or array.
        try {
            in.skipValue();
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }
}
