/*
 * Drives MainActivity through Robolectric to check its first screen, the overlay-permission page,
 * launch extras and the notice about the older app package. The screen shown is read from the
 * private "showing" field. Started services and activities come from the application shadow, and
 * telemetry from the queue file via OnDisk. launch() and press() are shared with KeysTest.
 */
package com.belleto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 2, 3 and 9: the first screen, the permission page, launch extras and the old app notice. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        Singletons.reset();
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs create, start and resume, so the first screen is already chosen when it
        // returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    static Startup.Plan plan(MainActivity activity) {
        // The private field "showing" holds the Startup.Plan currently on screen.
        return ReflectionHelpers.getField(activity, "showing");
    }

    static void press(MainActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private String startedService() {
        // Each call takes the next recorded service start off the shadow, so a start is seen once;
        // null when none is left.
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void firstScreenFollowsPermissionChoiceAndMode() throws Exception {
        MainActivity asking = launch().get();
        assertEquals(Startup.Plan.ASK_PERMISSION, plan(asking));
        assertNull(startedService());
        ShadowSettings.setCanDrawOverlays(true);
        // The activity that asked for permission notices the grant within the 2 s the looper is
        // advanced. It then moves to HOME and starts CaptionOverlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Startup.Plan.HOME, plan(asking));
        assertEquals(CaptionOverlay.class.getName(), startedService());

        assertEquals(Startup.Plan.HOME, plan(launch().get()));
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(Startup.Plan.ASK_PERMISSION, plan(launch().get()));
        // Splitting with limit -1 and subtracting one counts occurrences. Exactly one
        // tv.overlay.denied is expected, although two launches asked for permission.
        assertEquals(1, OnDisk.settledQueue(app).split("tv\\.overlay\\.denied", -1).length - 1);
        ShadowSettings.setCanDrawOverlays(true);
        // A stored displayMode of inApp wins over a granted permission.
        app.getSharedPreferences("screen", 0).edit().putString("displayMode", "inApp").apply();
        assertEquals(Startup.Plan.IN_APP, plan(launch().get()));
    }

    @Test
    public void storedInAppChoiceShowsTheGameScreen() throws Exception {
        // The boolean inApp key alone also selects the in-app screen.
        app.getSharedPreferences("screen", 0).edit().putBoolean("inApp", true).apply();
        assertEquals(Startup.Plan.IN_APP, plan(launch().get()));
    }

    @Test
    public void permissionPageGrantsOrContinuesWithout() throws Exception {
        // With checkActivities on, starting an unresolvable activity fails, so the first OK only
        // toasts. Once a details-settings activity is registered, the same OK opens it.
        shadowOf(app).checkActivities(true);
        MainActivity activity = launch().get();
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(app.getString(R.string.permission_settings_missing), ShadowToast.getTextOfLatestToast());

        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(android.net.Uri.fromParts("package", app.getPackageName(), null));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "android.settings";
        settings.activityInfo.name = "Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        // Right then OK takes the continue-without choice: the in-app screen, remembered as the
        // inApp boolean.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Startup.Plan.IN_APP, plan(activity));
        assertTrue(app.getSharedPreferences("screen", 0).getBoolean("inApp", false));
    }

    @Test
    public void grantSeenOnResumeMovesHomeAndBackLeaves() throws Exception {
        ActivityController<MainActivity> controller = launch();
        // The grant happens while the activity is stopped, so only the restart and resume path can
        // notice it.
        controller.pause().stop();
        ShadowSettings.setCanDrawOverlays(true);
        controller.restart().start().resume();
        assertEquals(Startup.Plan.HOME, plan(controller.get()));
        press(controller.get(), KeyEvent.KEYCODE_BACK);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void launchExtrasReachLinkHubAndModeListeners() throws Exception {
        List<String> told = new ArrayList<>();
        LinkHub hub = LinkHub.get(app);
        hub.listenMode(told::add);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN)
                .putExtra("params", "room=7").putExtra("displayMode", "in app"));
        assertEquals("room=7", hub.launchParams());
        assertEquals(Startup.Plan.IN_APP, plan(controller.get()));
        // This intent carries only displayMode, so the kept params stay. "INAPP" is no change from
        // "in app", so listeners hear IN_APP once.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("displayMode", "INAPP"));
        assertEquals("room=7", hub.launchParams());
        assertEquals(List.of(DisplayChoice.IN_APP), told);
    }

    @Test
    public void overlayFromTheLinkLeavesTheGameScreenOnlyWithPermission() throws Exception {
        app.getSharedPreferences("screen", 0).edit().putBoolean("inApp", true).apply();
        MainActivity activity = launch().get();
        LinkHub hub = LinkHub.get(app);
        // Without the overlay permission the request only toasts how to grant it, and the in-app
        // screen stays.
        hub.applyDisplayMode("overlay");
        assertEquals(app.getString(R.string.permission_how), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        hub.applyDisplayMode("inApp");
        assertEquals(Startup.Plan.IN_APP, plan(activity));
        // With permission, inApp leaves the plan at IN_APP, while overlay toasts the choice,
        // starts CaptionOverlay and finishes the activity.
        hub.applyDisplayMode("overlay");
        assertEquals(app.getString(R.string.to_overlay_chosen), ShadowToast.getTextOfLatestToast());
        assertEquals(CaptionOverlay.class.getName(), startedService());
        assertTrue(activity.isFinishing());
    }

    private void installLegacy() {
        PackageInfo legacy = new PackageInfo();
        // Registers a package under the older app's name and grants the overlay permission.
        legacy.packageName = LegacyNames.TV_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(legacy);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static void remove() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oldAppNoticeShowsOnceAndRemoveOpensUninstall() throws Exception {
        installLegacy();
        launch();
        remove();
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // The uninstall intent names the package as the scheme-specific part of its data URI.
        assertEquals(LegacyNames.TV_PACKAGE, delete.getData().getSchemeSpecificPart());

        ShadowDialog.reset();
        launch();
        // A second launch within the same test shows no dialog, and the queue holds
        // tv.oldapp.present.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(OnDisk.settledQueue(app).contains("tv.oldapp.present"));
    }

    @Test
    public void oldAppRemoveWithoutUninstallerToasts() {
        installLegacy();
        // With no activity resolving the uninstall intent, Remove falls back to the old_app_manual
        // toast.
        shadowOf(app).checkActivities(true);
        launch();
        remove();
        assertEquals(app.getString(R.string.old_app_manual), ShadowToast.getTextOfLatestToast());
    }
}
