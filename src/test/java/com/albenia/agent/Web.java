/*
 * Builds a fixed WebResourceRequest so tests can pass requests to the app's WebView clients
 * directly. The URL, main-frame flag, redirect flag and method are set once in the constructor.
 * The request always reports no user gesture and an empty header map. page() gives the usual case
 * of a top-level GET that is not a redirect.
 */
package com.albenia.agent;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

/** A request as the WebView hands it to the app's clients. */
final class Web implements WebResourceRequest {
    final Uri url;
    final boolean mainFrame;
    final boolean redirect;
    final String method;

    Web(String url, boolean mainFrame, boolean redirect, String method) {
        this.url = Uri.parse(url);
        this.mainFrame = mainFrame;
        this.redirect = redirect;
        this.method = method;
    }

    static Web page(String url) {
        return new Web(url, true, false, "GET");
    }

    @Override
    public Uri getUrl() {
        return url;
    }

    @Override
    public boolean isForMainFrame() {
        return mainFrame;
    }

    @Override
    public boolean isRedirect() {
        return redirect;
    }

    @Override
    public boolean hasGesture() {
        return false;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return Map.of();
    }
}
