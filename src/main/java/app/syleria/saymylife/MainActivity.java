/*
 * Registers VideoPrepPlugin before super.onCreate, which builds the bridge from the registered
 * plugins. It then wraps the bridge's file chooser so the picked Uris reach
 * VideoPrepPlugin.remember first and the page's callback after, unchanged.
 */
package app.syleria.saymylife;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

/** 启动页：注册 VideoPrep 插件；选文件回调里先让插件记下 Uri，再原样交给页面。 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(VideoPrepPlugin.class);
        super.onCreate(savedInstanceState);
        bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                return super.onShowFileChooser(webView, uris -> {
                    // remember runs first, so the plugin already knows the Uris by the time the
                    // page can call it with them.
                    VideoPrepPlugin.remember(MainActivity.this, uris);
                    callback.onReceiveValue(uris);
                }, params);
            }
        });
    }
}
