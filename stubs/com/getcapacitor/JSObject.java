// Stand-in for Capacitor's bridge (see README).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object passed between the page and a plugin. */
public class JSObject extends JSONObject {
    public JSObject() {}
    public JSObject(String json) throws JSONException { super(json); }

    @Override public JSObject put(String key, boolean value) { return put(key, (Object) value); }
    @Override public JSObject put(String key, int value) { return put(key, (Object) value); }
    @Override public JSObject put(String key, double value) { return put(key, (Object) value); }

    @Override
    public JSObject put(String key, Object value) {
        try { super.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }

    /** The value as a string, or null where JSONObject would throw. */
    @Override
    public String getString(String key) {
        try { return super.getString(key); } catch (JSONException e) { return null; }
    }
}
