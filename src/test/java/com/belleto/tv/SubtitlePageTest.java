/*
 * Builds SubtitlePage in each mode with a Host that records its calls, and drives its WebView
 * through Robolectric's shadow. Page loads are finished by hand, and LinkHub deliveries are made
 * by calling the hub's private methods reflectively. The last evaluated script shows what the page
 * was told and when.
 */
package com.belleto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.belleto.tv.link.Wire;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/** The subtitle page: its keys, what reaches it from LinkHub, and its end. */
@RunWith(RobolectricTestRunner.class)
public class SubtitlePageTest {

    /**
     * Host callbacks are appended in call order, each followed by a space.
     */
    private final StringBuilder calls = new StringBuilder();
    private final SubtitlePage.Host host = new SubtitlePage.Host() {
        @Override public void leave() { calls.append("leave "); }
        @Override public void pageLost() { calls.append("lost "); }
        @Override public void grantPermission() { calls.append("grant "); }
        @Override public void continueWithout() { calls.append("without "); }
        @Override public void pickHdmi(int number) { calls.append("pick").append(number).append(' '); }
    };

    @After
    public void reset() {
        Singletons.reset();
    }

    private SubtitlePage page(SubtitlePage.Mode mode) {
        return new SubtitlePage(RuntimeEnvironment.getApplication(), mode, host);
    }

    private static ShadowWebView web(SubtitlePage page) {
        return shadowOf((WebView) page.view);
    }

    /** What a renderer does once the page has loaded. */
    private static void finish(SubtitlePage page) {
        // Calls onPageFinished on the client the page installed, with its last loaded URL.
        web(page).getWebViewClient().onPageFinished((WebView) page.view, web(page).getLastLoadedUrl());
    }

    /** What LinkHub does with what its server delivers. */
    private static void deliver(String name, Class<?> type, Object value) {
        // Calls the named method on the shared LinkHub singleton, with one argument of the given
        // type.
        ReflectionHelpers.callInstanceMethod(LinkHub.get(RuntimeEnvironment.getApplication()), name,
                ReflectionHelpers.ClassParameter.from(type, value));
    }

    @Test
    public void keysCallTheHostOnTheirPage() {
        SubtitlePage game = page(SubtitlePage.Mode.IN_APP);
        game.open();
        game.key('3');
        game.key(PageKeys.BACK);
        // pick0 is logged before the digit's pick3, and BACK calls leave.
        assertEquals("pick0 pick3 leave ", calls.toString());

        calls.setLength(0);
        SubtitlePage ask = page(SubtitlePage.Mode.PERMISSION);
        ask.open();
        finish(ask);
        // A digit picks nothing here; it goes to the page like any other key.
        ask.key('3');
        // The digit reaches the page script as 51, the ASCII code of '3'.
        assertEquals("nino.key(51)", web(ask).getLastEvaluatedJavascript());
        // OK on the initial choice calls grant, and down (40) moves the choice to 1, so OK calls
        // without. Left (37) moves back, and OK calls grant again.
        ask.key(PageKeys.OK);
        ask.key(40);
        assertEquals("nino.choice(1)", web(ask).getLastEvaluatedJavascript());
        ask.key(PageKeys.OK);
        ask.key(37);
        ask.key(PageKeys.OK);
        assertEquals("grant without grant ", calls.toString());
    }

    @Test
    public void subtitleAndStyleReachThePageOnceLoadedAndAgainAfterARelaunch() throws Exception {
        SubtitlePage home = page(SubtitlePage.Mode.HOME);
        home.open();
        Map<String, Object> style = new LinkedHashMap<>();
        style.put("type", "style");
        style.put("color", "#ffcc00");
        deliver("deliverExtension", Map.class, style);
        deliver("deliverShow", Wire.Subtitle.class, new Wire.Subtitle("Hello"));
        // Before the load finishes nothing is evaluated; the style and subtitle are held.
        assertNull(web(home).getLastEvaluatedJavascript());
        String url = web(home).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/page.html?mode=home&params=&name="));

        finish(home);
        String told = "nino.sender(false);nino.extension({\"type\":\"style\",\"color\":\"#ffcc00\"});";
        // On load one script replays the sender state, the latest extension and the latest
        // subtitle, joined by semicolons.
        assertEquals(told + "nino.show(\"Hello\")", web(home).getLastEvaluatedJavascript());
        deliver("deliverShow", Wire.Subtitle.class, new Wire.Subtitle("Bye"));
        // Once loaded, each new subtitle goes straight to the page.
        assertEquals("nino.show(\"Bye\")", web(home).getLastEvaluatedJavascript());

        LinkHub.get(RuntimeEnvironment.getApplication()).setLaunchParams("install=1");
        // New launch params reload the page with them URL-encoded ('=' as %3D). The next finish
        // replays the same state with the latest subtitle.
        assertTrue(web(home).getLastLoadedUrl().contains("&params=install%3D1&"));
        finish(home);
        assertEquals(told + "nino.show(\"Bye\")", web(home).getLastEvaluatedJavascript());
    }

    @Test
    public void closesSafelyAndIsLostWithItsRenderer() throws Exception {
        SubtitlePage never = page(SubtitlePage.Mode.OVERLAY);
        // Closing a never-opened page, twice, destroys the WebView without throwing.
        never.close();
        never.close();
        assertTrue(web(never).wasDestroyCalled());

        SubtitlePage overlay = page(SubtitlePage.Mode.OVERLAY);
        overlay.open();
        finish(overlay);
        // Returning true reports the lost renderer as handled; the page calls pageLost and
        // destroys its WebView.
        assertTrue(web(overlay).getWebViewClient().onRenderProcessGone((WebView) overlay.view, null));
        assertEquals("lost ", calls.toString());
        assertTrue(web(overlay).wasDestroyCalled());
        // Closed with it: the hub no longer tells the dead page anything.
        deliver("deliverShow", Wire.Subtitle.class, new Wire.Subtitle("late"));
        // No extension or show came before this page loaded, so its load replay was only the
        // sender state, and nothing follows it.
        assertEquals("nino.sender(false)", web(overlay).getLastEvaluatedJavascript());
    }
}
