// Stand-in for Capacitor's bridge (see README).
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/** Shows the page in a WebView, joined by the bridge to the plugins registered before onCreate. */
public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> plugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) { plugins.add(plugin); }
    public Bridge getBridge() { return bridge; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // No page is loaded into the WebView here, unlike Capacitor, which serves the app's web
        // assets into it.
        setContentView(webView);
        bridge = new Bridge(this, webView, plugins);
    }

    /** The file picker's result goes to the WebView's chrome client. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (bridge.chromeClient != null && requestCode == BridgeWebChromeClient.FILE_CHOOSER) bridge.chromeClient.onChosen(resultCode, data);
    }
}
