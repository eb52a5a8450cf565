package renlario.client.protocol.json;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonArray {

    final JSONArray json;

    public JsonArray() {
        this(new JSONArray());
    }

    JsonArray(JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public JsonObject optJsonObject(int index) {
        JSONObject value = json.optJSONObject(index);
        return (value == null) ? null : new JsonObject(value);
    }

    public JsonArray put(Object value) {
        json.put(unwrap(value));
        return this;
    }

    static Object unwrap(Object value) {
        if (value instanceof JsonObject) {
            return ((JsonObject) value).json;
        } else if (value instanceof JsonArray) {
            return ((JsonArray) value).json;
        }
        return value;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
