// Stand-in for Capacitor's bridge (see README).
package com.getcapacitor;

import android.content.Context;

/** Base of the app's plugins: the bridge makes one of each. */
public class Plugin {
    Bridge bridge;
    String name;

    public Context getContext() { return bridge.getContext(); }

    /** Hands the event to the page's listeners of that name. */
    protected void notifyListeners(String eventName, JSObject data) { bridge.notifyListeners(name + "." + eventName, data); }
}
