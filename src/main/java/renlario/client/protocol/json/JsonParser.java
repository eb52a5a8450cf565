package renlario.client.protocol.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    private JSONObject root;

    public JsonParser(String text) {
        try {
            root = new JSONObject(text);
        } catch (JSONException e) {
            // not JSON: an empty root, so every lookup takes the caller's error path
            root = new JSONObject();
        }
    }

    public JSONObject getObject(String rootKey) {
        return root.optJSONObject(rootKey);
    }

    public JSONObject getRootObject() {
        return root;
    }
}
