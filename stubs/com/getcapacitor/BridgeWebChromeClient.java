// Stand-in for Capacitor's bridge (see README).
package com.getcapacitor;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** The WebView's chrome client: answers the page's file input with the system's picker. */
public class BridgeWebChromeClient extends WebChromeClient {
    static final int FILE_CHOOSER = 1;
    private final Bridge bridge;
    private ValueCallback<Uri[]> pending;

    public BridgeWebChromeClient(Bridge bridge) {
        this.bridge = bridge;
        bridge.chromeClient = this;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        pending = callback;
        // The input's accept types are ignored and any file type is offered here; Capacitor's
        // client passes them to the picker.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        bridge.getActivity().startActivityForResult(intent, FILE_CHOOSER);
        return true;
    }

    /** The picked Uris to the callback, or null when the picker was cancelled. */
    void onChosen(int resultCode, Intent data) {
        Uri[] uris = null;
        ClipData clip = data != null ? data.getClipData() : null;
        if (resultCode == Activity.RESULT_OK && clip != null) {
            uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            uris = new Uri[]{data.getData()};
        }
        if (pending != null) pending.onReceiveValue(uris);
        pending = null;
    }
}
