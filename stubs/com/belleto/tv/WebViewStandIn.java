/*
 * Stands in for the WebView's renderer in the launcher. Robolectric's WebView loads no page and
 * runs no script; this shadow of it (registered by TvLauncher's @Config) finishes each page load
 * as a renderer would, calling the WebViewClient's onPageFinished in a task posted on the main
 * looper after loadUrl, and prints every loadUrl and evaluateJavascript call, so that what the
 * page is told can be read. Each WebView gets a number, "page#N", in the order of its first load.
 */
package com.belleto.tv;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {

    private static int pages;

    @RealObject
    private WebView real;
    private String name;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        say("load " + url + " (in " + real.getContext().getClass().getSimpleName() + ")");
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) client.onPageFinished(real, url);
        });
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        say("js " + script);
    }

    private void say(String what) {
        if (name == null) name = "page#" + ++pages;
        TvLauncher.say(name, what);
    }
}
