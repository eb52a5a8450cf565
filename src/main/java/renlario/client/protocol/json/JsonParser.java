package renlario.client.protocol.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    private JsonObject root;

    public JsonParser(String text) {
        try {
            root = new JsonObject(new JSONObject(text));
        } catch (JSONException e) {
            // not JSON: an empty root, so every lookup takes the caller's error path
            root = new JsonObject();
        }
    }

    public JsonObject getObject(String rootKey) throws JsonException {
        return root.optJsonObject(rootKey);
    }

    public JsonObject getRootObject() {
        return root;
    }
}
