/*
 * Tests the game screen that MainActivity opens in in-app display mode. The screen tunes a
 * console's HDMI port and reports it to the page through nino.hdmi calls. On a dark port it shows
 * a port chooser after ten seconds, and that chooser takes digit and Back keys before the page
 * does. With the overlay permission it hands over to CaptionOverlay, and it retries failed input
 * connections. game sets up the ports, the permission and the stored choice, launches the
 * activity, and then finishes loading the page by hand, so later calls run at once and are not
 * queued.
 */
package com.belleto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.tv.TvView;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 4, the game screen, and the chooser's keys of job 5, with the HDMI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        Singletons.reset();
    }

    /** Opens the game screen on the given ports: by the stored choice, or by display mode with the permission. */
    private ActivityController<MainActivity> game(String ports, boolean permitted) {
        HdmiStandIn.install(app, ports);
        ShadowSettings.setCanDrawOverlays(permitted);
        // Without the permission the stored choice keeps the app in-app; with it, only the inApp
        // display mode leads to the game screen.
        app.getSharedPreferences("screen", 0).edit()
                .putBoolean("inApp", !permitted).putString("displayMode", "inApp").apply();
        ActivityController<MainActivity> controller = MainActivityTest.launch();
        idle(0);
        WebView page = find(controller.get().getWindow().getDecorView(), WebView.class).get(0);
        // Once loading finishes, SubtitlePage joins the calls that were waiting with ';' and runs
        // them as one script. This is why the first check sees two hdmi calls in one string.
        shadowOf(page).getWebViewClient().onPageFinished(page, "");
        return controller;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String told(MainActivity activity) {
        // Only the last script run is returned. After loading, each call runs on its own, so this
        // holds the newest call alone.
        return shadowOf(find(activity.getWindow().getDecorView(), WebView.class).get(0)).getLastEvaluatedJavascript();
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Only views that are shown count, so a closed chooser gives an empty list. The search
        // does not look inside a WebView, even though a WebView is a ViewGroup.
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private static List<String> chooser(MainActivity activity) {
        List<String> labels = new ArrayList<>();
        for (Button button : find(activity.getWindow().getDecorView(), Button.class)) labels.add(button.getText().toString());
        return labels;
    }

    private void assertOverlay(MainActivity activity, int notice) {
        assertEquals(app.getString(notice), ShadowToast.getTextOfLatestToast());
        assertEquals(CaptionOverlay.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consolePortIsTunedAndPlays() {
        MainActivity activity = game("1=plugged,2=PlayStation 5:picture,3=empty", false).get();
        // open asks for a port with pickHdmi(0), which picks one by itself. Port 2's loading and
        // playing calls wait until the page loads, and then run joined as "…loading…;…playing…".
        // endsWith is used because other waiting calls may come before them.
        assertTrue(told(activity).endsWith("nino.hdmi(2,\"loading\",null);nino.hdmi(2,\"playing\",null)"));
    }

    @Test
    public void darkPortOpensTheChooserWhoseKeysComeFirst() {
        MainActivity activity = game("1=PlayStation 5,2=plugged:picture,3=empty", false).get();
        // The console on port 1 shows no picture, so it reports inputError. The chooser stays
        // hidden at 9 s and appears at 10 s. "plugged" is labelled "plugged in", and the empty
        // port gets only its number.
        assertTrue(told(activity).endsWith("nino.hdmi(1,\"inputError\",null)"));
        idle(9_000);
        assertEquals(List.of(), chooser(activity));
        idle(1_000);
        assertEquals(List.of("HDMI 1 · PlayStation 5", "HDMI 2 · plugged in", "HDMI 3", "Close"), chooser(activity));
        MainActivityTest.press(activity, KeyEvent.KEYCODE_BACK);
        // Back closes the chooser without leaving the activity, and the chooser does not come back
        // even after 20 s.
        idle(20_000);
        assertEquals(List.of(), chooser(activity));
        assertFalse(activity.isFinishing());

        MainActivityTest.press(activity, KeyEvent.KEYCODE_3);
        // Port 3 is empty, so picking it goes dark, and the chooser comes back within 11 s.
        idle(11_000);
        assertEquals(4, chooser(activity).size());
        MainActivityTest.press(activity, KeyEvent.KEYCODE_2);
        idle(0);
        // The page has already loaded, so this is the last call on its own. The loading call ran
        // just before it.
        assertEquals("nino.hdmi(2,\"playing\",null)", told(activity));
        assertEquals(List.of(), chooser(activity));
    }

    @Test
    public void withPermissionADarkConsoleGoesToTheOverlay() {
        MainActivity activity = game("1=PlayStation 5", true).get();
        idle(10_000);
        assertOverlay(activity, R.string.to_overlay_dark);
    }

    @Test
    public void withPermissionTheChooserOffersTheOverlay() {
        MainActivity activity = game("1=empty,2=plugged,3=plugged:picture", true).get();
        idle(10_000);
        List<Button> buttons = find(activity.getWindow().getDecorView(), Button.class);
        // With the permission, the fourth button offers the overlay in place of Close.
        assertEquals(app.getString(R.string.chooser_overlay_button), buttons.get(3).getText());
        buttons.get(3).performClick();
        assertOverlay(activity, R.string.to_overlay_chosen);
    }

    @Test
    public void stoppedSoonAfterOpeningGoesToTheOverlay() {
        ActivityController<MainActivity> controller = game("1=PlayStation 5:picture", true);
        // Stopping the activity soon after it opens hands over to the overlay with the dark
        // notice, even though this port shows a picture.
        controller.pause().stop();
        assertOverlay(controller.get(), R.string.to_overlay_dark);
    }

    /** Counts tunes and leaves the session alone, so no picture or darkness is reported. */
    @Implements(TvView.class)
    public static class CountingTvView extends org.robolectric.shadows.ShadowViewGroup {
        static int tunes;

        @Implementation
        protected void tune(String inputId, Uri channelUri) {
            // Only counting tunes means no session events follow, so each tune neither plays nor
            // goes dark.
            tunes++;
        }
    }

    @Test
    @Config(shadows = CountingTvView.class)
    public void failedConnectionsRetryGrowingUpToFiveAndResumeRetunes() throws Exception {
        // The counter is static, so it is reset here rather than kept from an earlier test.
        CountingTvView.tunes = 0;
        ActivityController<MainActivity> controller = game("1=PlayStation 5", false);
        TvView tv = find(controller.get().getWindow().getDecorView(), TvView.class).get(0);
        // The callback that the screen registered is read from TvView's private field, so that
        // connection failures can be fed to it directly.
        TvView.TvInputCallback callback = ReflectionHelpers.getField(tv, "mCallback");
        int tunes = CountingTvView.tunes;
        // Retry n waits 1500·n ms. For retry 3, nothing happens at 4499 ms and a tune comes at
        // 4500 ms. The sixth failure brings no tune, so retries stop after five.
        for (int retry = 1; retry <= 6; retry++) {
            callback.onConnectionFailed("HDMI");
            idle(1500L * retry - 1);
            assertEquals(tunes, CountingTvView.tunes);
            idle(1);
            if (retry <= 5) tunes++;
            assertEquals(tunes, CountingTvView.tunes);
        }
        // A full stop-and-resume cycle tunes once more, even after the retries have run out.
        controller.pause().stop().restart().start().resume();
        assertEquals(tunes + 1, CountingTvView.tunes);
    }
}
