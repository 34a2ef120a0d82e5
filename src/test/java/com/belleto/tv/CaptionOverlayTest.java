/*
 * Tests the CaptionOverlay service under Robolectric. With the overlay permission it posts its
 * notice, counts as alive and adds one window holding the subtitle page in overlay mode, and it
 * builds a new page when the old page's renderer dies. Without the permission, or once the display
 * mode turns to in-app, it stops itself and starts MainActivity instead.
 */
package com.belleto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Job 6: the caption overlay service, and its hand-back on display mode inApp (job 8). */
@RunWith(RobolectricTestRunner.class)
public class CaptionOverlayTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Runs after each test, so what one test left in the app's singletons does not reach the
        // next one.
        Singletons.reset();
    }

    private ServiceController<CaptionOverlay> begin() {
        // begin only asks the app to start the service, and Robolectric records that intent
        // without running it; the helper builds the service from the recorded intent and drives
        // onCreate and onStartCommand itself, with flags 0 and start id 1.
        CaptionOverlay.begin(app);
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(CaptionOverlay.class, started).create().startCommand(0, 1);
    }

    private List<View> windows(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The shadow of the window manager lists the views that were added to it, so every check
        // on windows reads it through this helper.
        return ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(manager)).getViews();
    }

    private void assertHandsBackToMain(CaptionOverlay service) {
        // A hand-back has two parts: the service has stopped itself, and the next activity it
        // started is MainActivity.
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void withPermissionShowsThePageOverEverything() {
        ShadowSettings.setCanDrawOverlays(true);
        CaptionOverlay service = begin().get();
        assertEquals(app.getString(R.string.overlay_notice),
                shadowOf(service.getSystemService(android.app.NotificationManager.class))
                        .getAllNotifications().get(0).extras.getString("android.text"));
        assertTrue(CaptionOverlay.alive());
        List<View> shown = windows(service);
        assertEquals(1, shown.size());
        WindowManager.LayoutParams layer = (WindowManager.LayoutParams) shown.get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, layer.type);
        // The flag is tested as one bit, because the window may carry other flags as well.
        assertTrue((layer.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        assertTrue(shadowOf((WebView) shown.get(0)).getLastLoadedUrl().contains("mode=overlay"));

        WebView lost = (WebView) shown.get(0);
        // SubtitlePage's client ignores the detail, so passing null is enough; it calls pageLost
        // and then close, and the host must leave exactly one window, holding a different WebView.
        shadowOf(lost).getWebViewClient().onRenderProcessGone(lost, null);
        assertEquals(1, windows(service).size());
        assertNotSame(lost, windows(service).get(0));
    }

    @Test
    public void withoutPermissionStopsAndOpensTheApp() {
        CaptionOverlay service = begin().get();
        assertFalse(CaptionOverlay.alive());
        assertHandsBackToMain(service);
    }

    @Test
    public void displayModeInAppHandsBack() {
        ShadowSettings.setCanDrawOverlays(true);
        CaptionOverlay service = begin().get();
        LinkHub.get(app).applyDisplayMode("in-app");
        // Idling the main looper runs whatever the mode change queued there before the hand-back
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertHandsBackToMain(service);
    }
}
