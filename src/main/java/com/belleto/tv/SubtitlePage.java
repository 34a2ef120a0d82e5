/*
 * The subtitle page that every screen shows: a WebView with the bundled assets/page.html, loaded
 * for its mode with the launch parameters LinkHub keeps. As a LinkHub viewer it tells the page
 * what arrives over the link through small script calls on window.nino; calls made before the page
 * has loaded wait in a queue and run in order once it has. Remote keys are handled here, so Back,
 * the in-app port digits and the permission page's two choices work whatever the page does; other
 * keys go to the page, which scrolls. The page sends its events and an install id back through
 * the NinoBridge script interface.
 */
package com.belleto.tv;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belleto.tv.link.Json;
import com.belleto.tv.link.Wire;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SubtitlePage implements LinkHub.Viewer {

    /**
     * HOME says how to connect a phone; PERMISSION offers the overlay grant or going on without
     * it; IN_APP and OVERLAY are transparent but for the subtitle.
     */
    enum Mode { HOME, PERMISSION, IN_APP, OVERLAY }

    /** The screen that shows the page. */
    interface Host {
        void leave();

        /** The page's renderer is gone: the page closes itself and the host builds a new one. */
        void pageLost();

        default void grantPermission() {}
        default void continueWithout() {}

        /** Port 1 to 9, or a number below 1 to pick automatically. */
        default void pickHdmi(int number) {}
    }

    final View view;

    private final Context context;
    private final Mode mode;
    private final Host host;
    private final WebView web;

    /** Script calls told before the page finished loading, in order. */
    private final List<String> waiting = new ArrayList<>();
    private boolean loaded;
    private boolean closed;

    /** The permission page's choice: 0 grant, 1 continue without. */
    private int choice;

    /** The last port state told, told again to a relaunched page. */
    private String port;

    SubtitlePage(Context context, Mode mode, Host host) {
        this.context = context;
        this.mode = mode;
        this.host = host;
        web = new WebView(context);
        view = web;
        web.getSettings().setJavaScriptEnabled(true);
        // Keys reach the page through key(), so the WebView never takes the focus, for example
        // from the game screen's chooser buttons.
        web.setFocusable(false);
        // The page paints its own background on home and permission; elsewhere what lies beneath
        // shows through.
        web.setBackgroundColor(Color.TRANSPARENT);
        web.addJavascriptInterface(new Bridge(), "NinoBridge");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                loaded = true;
                if (!waiting.isEmpty()) web.evaluateJavascript(TextUtils.join(";", waiting), null);
                waiting.clear();
            }

            // The host takes the dead WebView out of its window first, then it is destroyed.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                host.pageLost();
                close();
                return true;
            }
        });
    }

    /** Loads the page and watches LinkHub; the in-app page then asks for the console's port. */
    void open() {
        load(LinkHub.get(context).launchParams());
        LinkHub.get(context).watch(this);
        if (mode == Mode.IN_APP) host.pickHdmi(0);
    }

    /** Stops watching and destroys the WebView; safe on a page never opened, and more than once. */
    void close() {
        if (closed) return;
        closed = true;
        waiting.clear();
        LinkHub.get(context).unwatch(this);
        web.destroy();
    }

    /**
     * A PageKeys code. Back leaves; digits 1 to 9 pick a port on the in-app page; on the
     * permission page the arrows choose and OK confirms; anything else goes to the page.
     */
    void key(int code) {
        if (code == PageKeys.BACK) {
            host.leave();
        } else if (mode == Mode.IN_APP && code >= '1' && code <= '9') {
            host.pickHdmi(code - '0');
        } else if (mode == Mode.PERMISSION && code >= 37 && code <= 40) {
            // Left and up give the first choice, right and down the second.
            choice = code <= 38 ? 0 : 1;
            tell("nino.choice(" + choice + ")");
        } else if (mode == Mode.PERMISSION && code == PageKeys.OK) {
            if (choice == 0) host.grantPermission();
            else host.continueWithout();
        } else {
            tell("nino.key(" + code + ")");
        }
    }

    /** Shows a port and its state: loading, playing, inputError or sourceError. */
    void hdmi(int number, String state, String detail) {
        port = "nino.hdmi(" + number + "," + Json.write(state) + "," + Json.write(detail) + ")";
        tell(port);
    }

    /** Pauses or resumes the WebView. */
    void visible(boolean shown) {
        if (shown) web.onResume();
        else web.onPause();
    }

    @Override public void show(Wire.Subtitle subtitle) {
        tell("nino.show(" + Json.write(subtitle.text) + ")");
    }

    @Override public void clear() {
        tell("nino.clear()");
    }

    @Override public void sender(boolean present) {
        tell("nino.sender(" + present + ")");
    }

    @Override public void extension(Map<String, Object> fields) {
        tell("nino.extension(" + Json.write(fields) + ")");
    }

    /** Reloads with the new parameters; watching again tells the new page LinkHub's state. */
    @Override public void relaunch(String params) {
        load(params);
        LinkHub.get(context).watch(this);
        if (port != null) tell(port);
    }

    /** What was waiting for the old page is dropped: the callers tell the new one again. */
    private void load(String params) {
        loaded = false;
        waiting.clear();
        // The fresh page starts on the first choice.
        choice = 0;
        Uri.Builder url = Uri.parse("file:///android_asset/page.html").buildUpon()
            .appendQueryParameter("mode", mode.name().toLowerCase(Locale.ROOT))
            .appendQueryParameter("params", params);
        // A sender can be pointed at the TV by hand with its name and address.
        if (mode == Mode.HOME || mode == Mode.PERMISSION) {
            url.appendQueryParameter("name", LinkHub.get(context).tvName())
                .appendQueryParameter("address", LinkHub.address());
        }
        web.loadUrl(url.build().toString());
    }

    /** Runs a script call on the page, or keeps it until the page has loaded. */
    private void tell(String call) {
        if (closed) return;
        if (loaded) web.evaluateJavascript(call, null);
        else waiting.add(call);
    }

    /** What the page's script calls, on a WebView thread. */
    private final class Bridge {
        /** An event of the page, such as its own script errors. */
        @JavascriptInterface public void event(String raw) {
            Metrics.get(context).recordFromPage(raw);
        }

        /** An install id found in the launch parameters. */
        @JavascriptInterface public void install(String id) {
            Metrics.get(context).adoptInstall(id);
        }
    }
}
