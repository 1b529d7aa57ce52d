// Stand-in for Capacitor's bridge (see README).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Joins the page in the WebView to the plugins: its calls in, their results and events out. */
public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    BridgeWebChromeClient chromeClient;

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin plugin = c.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugin.name = c.getAnnotation(CapacitorPlugin.class).name();
                plugins.put(plugin.name, plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public WebView getWebView() { return webView; }
    public Activity getActivity() { return activity; }
    public Context getContext() { return activity; }

    /** The page calls a plugin's method; its result goes to the callback. */
    public void call(String pluginName, String methodName, JSObject data, Consumer<JSObject> result) throws ReflectiveOperationException {
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
        // Invokes the method at once on the caller's thread; Capacitor's bridge runs plugin calls
        // on its own worker thread.
        method.invoke(plugin, new PluginCall(data, result));
    }

    /** The page listens to a plugin's event. */
    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(pluginName + "." + eventName, k -> new ArrayList<>()).add(listener);
    }

    void notifyListeners(String event, JSObject data) {
        for (Consumer<JSObject> l : listeners.getOrDefault(event, List.of())) l.accept(data);
    }
}
