package renlario.client.protocol.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject {

    final JSONObject json;

    public JsonObject() {
        this(new JSONObject());
    }

    JsonObject(JSONObject json) {
        this.json = json;
    }

    public boolean has(String name) {
        return json.has(name);
    }

    public Object get(String name) throws JsonException {
        try {
            Object value = json.get(name);
            if (value instanceof JSONObject) {
                return new JsonObject((JSONObject) value);
            } else if (value instanceof JSONArray) {
                return new JsonArray((JSONArray) value);
            }
            return value;
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public String getString(String name) throws JsonException {
        try {
            return json.getString(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public String optString(String name) {
        return json.optString(name);
    }

    public JsonObject getJsonObject(String name) throws JsonException {
        try {
            return new JsonObject(json.getJSONObject(name));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject optJsonObject(String name) {
        JSONObject value = json.optJSONObject(name);
        return (value == null) ? null : new JsonObject(value);
    }

    public JsonArray getJsonArray(String name) throws JsonException {
        try {
            return new JsonArray(json.getJSONArray(name));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject put(String name, Object value) throws JsonException {
        try {
            json.put(name, JsonArray.unwrap(value));
            return this;
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
