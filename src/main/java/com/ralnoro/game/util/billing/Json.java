package com.ralnoro.game.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject with chained puts. A put that JSONObject refuses is only printed.
 */
public class Json {

    private final JSONObject jsonObject;

    public Json() {
        jsonObject = new JSONObject();
    }

    /**
     * A text that is not a JSON object gives an empty one.
     */
    public Json(String json) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            parsed = new JSONObject();
        }
        jsonObject = parsed;
    }

    public Json put(String name, Object value) {
        try {
            jsonObject.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
