/*
 * Each begin or write call first runs name(), which writes the pending member name through Gson
 * and clears it. Each end call clears the name without writing it. The depth field counts open
 * containers, so only the end call that closes the outermost one flushes.
 */
package renralia;

import java.io.IOException;
import java.io.Writer;

/**
 * JSON text writer over Gson's streaming writer. A name is written with the value that follows
 * it, so a name left without a value is dropped. The Writer is flushed when the top-level value
 * ends.
 */
public final class JsonWriter {
    private final com.google.gson.stream.JsonWriter out;
    /**
     * Number of open objects and arrays: each begin call raises it and each end call lowers it.
     */
    private int depth;
    /**
     * The pending member name, or null when there is none; a second writeName before a value
     * replaces the first.
     */
    private String name;

    public JsonWriter(Writer writer) {
        out = new com.google.gson.stream.JsonWriter(writer);
    }

    public void beginObject() {
        try {
            name();
            out.beginObject();
            depth++;
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public void endObject() {
        try {
            // Clearing the name first keeps a dangling name from reaching Gson, which rejects
            // closing an object right after a name.
            name = null;
            out.endObject();
            end();
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public void beginArray() {
        try {
            name();
            out.beginArray();
            depth++;
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public void endArray() {
        try {
            name = null;
            out.endArray();
            end();
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public void writeName(String name) {
        this.name = name;
    }

    public void writeString(String value) {
        try {
            name();
            out.value(value);
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public void writeInt(int value) {
        try {
            name();
            out.value(value);
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    public void writeBoolean(boolean value) {
        try {
            name();
            out.value(value);
        } catch (IOException e) {
            throw new JsonException(e);
        }
    }

    private void name() throws IOException {
        // Gson throws IllegalStateException when a name is written outside an object.
        if (name != null)
            out.name(name);
        name = null;
    }

    private void end() throws IOException {
        // Example: beginObject, beginArray, endArray, endObject moves depth through 1, 2, 1, 0 and
        // flushes only at the last step.
        if (--depth == 0)
            out.flush();
    }
}
