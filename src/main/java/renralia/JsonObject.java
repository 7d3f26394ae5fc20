/*
 * Converts each value of a Gson tree into plain Java types as it is read, so callers never handle
 * Gson classes. Every read goes through get and wrap. The get methods then call need, which throws
 * when the value is absent, and check the type or go through toNumber. The opt methods either test
 * the type or catch JsonException and return the default. Nested objects and arrays come back as
 * new wrappers over the same Gson subtrees.
 */
package renralia;

import java.util.Collections;
import java.util.Enumeration;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * JSON object over Gson's tree. A missing key and a JSON null read alike: get and the opt methods
 * give null or the default, the get methods throw JsonException.
 */
public final class JsonObject {
    final com.google.gson.JsonObject tree;

    public JsonObject() {
        tree = new com.google.gson.JsonObject();
    }

    /** Parses text; JsonException when it is not a JSON object. */
    public JsonObject(String text) {
        try {
            // A syntax error and a valid value that is not an object, such as an array, both
            // surface as RuntimeExceptions from Gson and become a single JsonException.
            tree = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new JsonException(e);
        }
    }

    JsonObject(com.google.gson.JsonObject tree) {
        this.tree = tree;
    }

    /** The value as String, Boolean, Integer, Long, Double, JsonObject or JsonArray; else null. */
    public Object get(String key) {
        return wrap(tree.get(key));
    }

    public boolean isNull(String key) {
        // True both for a missing key and for a JSON null, because wrap returns null for each.
        return get(key) == null;
    }

    public String getString(String key) {
        // Any present value is turned into text: 5 gives "5", true gives "true", and a nested
        // object gives its JSON text.
        return need(key).toString();
    }

    public String optString(String key, String def) {
        Object o = get(key);
        return o != null ? o.toString() : def;
    }

    public int getInt(String key) {
        // A string value is parsed as well: "12" becomes 12.0 and then 12. A fraction is cut off,
        // so 2.7 gives 2.
        return toNumber(need(key), key).intValue();
    }

    public int optInt(String key, int def) {
        try {
            // Falls back to def on a missing key, a null value or text that is not a number.
            return getInt(key);
        } catch (JsonException e) {
            return def;
        }
    }

    public long getLong(String key) {
        return toNumber(need(key), key).longValue();
    }

    public boolean getBoolean(String key) {
        // Accepts a real boolean or the text "true" or "false" in any case; 1 or "yes" throws.
        Object o = need(key);
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue();
        String s = o.toString();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
            return s.equalsIgnoreCase("true");
        throw new JsonException("JSONObject[" + key + "] is not a Boolean.");
    }

    public boolean optBoolean(String key, boolean def) {
        try {
            return getBoolean(key);
        } catch (JsonException e) {
            return def;
        }
    }

    public JsonObject getObject(String key) {
        Object o = need(key);
        if (o instanceof JsonObject)
            return (JsonObject) o;
        throw new JsonException("JSONObject[" + key + "] is not a JSONObject.");
    }

    public JsonObject optObject(String key) {
        Object o = get(key);
        return o instanceof JsonObject ? (JsonObject) o : null;
    }

    public JsonArray getArray(String key) {
        Object o = need(key);
        if (o instanceof JsonArray)
            return (JsonArray) o;
        throw new JsonException("JSONObject[" + key + "] is not a JSONArray.");
    }

    public JsonArray optJsonArray(String key) {
        Object o = get(key);
        return o instanceof JsonArray ? (JsonArray) o : null;
    }

    public Enumeration keys() {
        // Key names in the order Gson keeps them, which is insertion order.
        return Collections.enumeration(tree.keySet());
    }

    public void put(String key, int value) {
        // Replaces any earlier value under the same key.
        tree.addProperty(key, new Integer(value));
    }

    public String toString() {
        return tree.toString();
    }

    private Object need(String key) {
        Object o = get(key);
        if (o == null)
            throw new JsonException("JSONObject[" + key + "] not found.");
        return o;
    }

    /**
     * The argument at only names the key or index in the error message. A Number passes through
     * unchanged; anything else is read as text with Double.valueOf, so "1e3" gives 1000.0 and a
     * Boolean throws JsonException.
     */
    static Number toNumber(Object o, Object at) {
        if (o instanceof Number)
            return (Number) o;
        try {
            return Double.valueOf(o.toString());
        } catch (NumberFormatException e) {
            throw new JsonException("JSON[" + at + "] is not a number.");
        }
    }

    static Object wrap(JsonElement e) {
        // A member Gson does not have and a JSON null both map to null, which is why need and the
        // opt methods treat the two alike.
        if (e == null || e.isJsonNull())
            return null;
        // The new wrapper shares the Gson subtree, so a put on the nested object also changes this
        // one.
        if (e.isJsonObject())
            return new JsonObject(e.getAsJsonObject());
        if (e.isJsonArray())
            return new JsonArray(e.getAsJsonArray());
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean())
            return p.getAsBoolean() ? Boolean.TRUE : Boolean.FALSE;
        // A primitive that is neither boolean nor number is a string here.
        if (!p.isNumber())
            return p.getAsString();
        // Numbers get the smallest type that fits: 5 gives an Integer; 3000000000 fails the int
        // round-trip and gives a Long; 2.5 or 1e3 fail Long.parseLong and give a Double.
        String s = p.getAsString();
        try {
            long l = Long.parseLong(s);
            return l == (int) l ? (Object) new Integer((int) l) : new Long(l);
        } catch (NumberFormatException x) {
            return Double.valueOf(s);
        }
    }
}
