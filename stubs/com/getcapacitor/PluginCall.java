// Stand-in for Capacitor's bridge (see README).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Consumer;

/** One call from the page: its data, and the way its result goes back. */
public class PluginCall {
    private final JSObject data;
    private final Consumer<JSObject> result;

    PluginCall(JSObject data, Consumer<JSObject> result) {
        this.data = data;
        this.result = result;
    }

    public JSObject getData() { return data; }
    public String getString(String key) { return data.getString(key); }

    public String getString(String key, String defaultValue) {
        String value = data.getString(key);
        return value != null ? value : defaultValue;
    }

    public JSObject getObject(String key, JSObject defaultValue) {
        JSONObject value = data.optJSONObject(key);
        try { return value != null ? new JSObject(value.toString()) : defaultValue; } catch (JSONException e) { return defaultValue; }
    }

    public void resolve() { resolve(new JSObject()); }
    /**
     * Capacitor sends the result back to the page; this stub only hands it to the consumer given
     * at construction.
     */
    public void resolve(JSObject value) { result.accept(value); }
}
