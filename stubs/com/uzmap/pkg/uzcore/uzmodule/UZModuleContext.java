package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Consumer;

/**
 * Stand-in for the host engine's class: one call from the page, with its JSON parameters and the
 * page's callback, which gets the text of each result.
 */
public class UZModuleContext {

    private final JSONObject params;
    private final Consumer<String> callback;

    public UZModuleContext(String params, Consumer<String> callback) throws JSONException {
        this.params = new JSONObject(params);
        this.callback = callback;
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    /** The page's callback gets the text of ret as it is now; the callback is kept whatever delete says. */
    public void success(JSONObject ret, boolean delete) {
        callback.accept(ret.toString());
    }
}
