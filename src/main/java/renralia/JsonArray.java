package renralia;

/**
 * JSON array over Gson's tree; get and optObject give null past the end, the other getters throw
 * JsonException.
 */
public final class JsonArray {
    private final com.google.gson.JsonArray tree;

    JsonArray(com.google.gson.JsonArray tree) {
        this.tree = tree;
    }

    public int length() {
        return tree.size();
    }

    /** The value as JsonObject.get gives it, or null. */
    public Object get(int i) {
        // An out-of-range index and a JSON null both give null here instead of Gson's exception.
        return i >= 0 && i < tree.size() ? JsonObject.wrap(tree.get(i)) : null;
    }

    public String getString(int i) {
        // Any value becomes text: a number 5 gives "5", an object gives its JSON.
        return need(i).toString();
    }

    public int getInt(int i) {
        // The index labels the error message. A fractional value is truncated, e.g. 2.9 gives 2.
        return JsonObject.toNumber(need(i), new Integer(i)).intValue();
    }

    public JsonObject getObject(int i) {
        Object o = need(i);
        if (o instanceof JsonObject)
            return (JsonObject) o;
        throw new JsonException("JSONArray[" + i + "] is not a JSONObject.");
    }

    public JsonObject optObject(int i) {
        Object o = get(i);
        return o instanceof JsonObject ? (JsonObject) o : null;
    }

    public String toString() {
        return tree.toString();
    }

    private Object need(int i) {
        Object o = get(i);
        if (o == null)
            throw new JsonException("JSONArray[" + i + "] not found.");
        return o;
    }
}
