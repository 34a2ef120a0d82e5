/*
 * Stands in for the Android TV that runs the app: Robolectric plays the device, and this class
 * does the system's part that Robolectric leaves undone. main runs it, a Robolectric test class,
 * through JUnitCore (its name matches no test pattern, so the build's tests leave it alone). Its
 * one test method boots the app as a 1920x1080 TV (NinoTvApp starts first), launches MainActivity
 * with ACTION_MAIN and keeps the main looper running with the clock following the wall clock. It
 * starts and stops the services the app asks for, hands starts of MainActivity to the running
 * activity or to a new one, ends a finishing activity, hands an uncaught exception on the main
 * thread to the default handler and ends, and prints every other activity start, each toast,
 * dialog, notification and overlay window, and the text and buttons the window in front shows
 * besides the page (WebViewStandIn prints what the page is told). Lines typed on stdin are the
 * remote (key names, to the window in front; an arrow it leaves unused moves the focus) and the
 * system settings (grant, revoke, home, open, launch, trim, quit). It ends on quit, at the end of
 * stdin, or when the app has finished and no service runs.
 *
 * Settings (system properties): nino.overlay=true grants the overlay permission at start;
 * nino.hdmi describes the HDMI ports (see HdmiStandIn.install); nino.displayMode and nino.params
 * are extras of the first launch; nino.oldApp=true has the legacy app installed.
 */
package com.belleto.tv;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = WebViewStandIn.class)
public class TvLauncher {

    /** Ports when nino.hdmi is not set. */
    private static final String HDMI = "1=PlayStation 5:picture,2=plugged,3=empty";

    /** The remote's keys by the names typed. */
    private static final Map<String, Integer> KEYS = new LinkedHashMap<>();

    static {
        KEYS.put("up", KeyEvent.KEYCODE_DPAD_UP);
        KEYS.put("down", KeyEvent.KEYCODE_DPAD_DOWN);
        KEYS.put("left", KeyEvent.KEYCODE_DPAD_LEFT);
        KEYS.put("right", KeyEvent.KEYCODE_DPAD_RIGHT);
        KEYS.put("ok", KeyEvent.KEYCODE_DPAD_CENTER);
        KEYS.put("back", KeyEvent.KEYCODE_BACK);
        for (int digit = 0; digit <= 9; digit++) KEYS.put("" + digit, KeyEvent.KEYCODE_0 + digit);
        KEYS.put("red", KeyEvent.KEYCODE_PROG_RED);
        KEYS.put("green", KeyEvent.KEYCODE_PROG_GREEN);
        KEYS.put("yellow", KeyEvent.KEYCODE_PROG_YELLOW);
        KEYS.put("blue", KeyEvent.KEYCODE_PROG_BLUE);
        KEYS.put("input", KeyEvent.KEYCODE_TV_INPUT);
    }

    /** The focus directions of the arrow keys. */
    private static final Map<Integer, Integer> FOCUS = Map.of(
            KeyEvent.KEYCODE_DPAD_UP, View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT);

    private static final Pattern EXTRA =
            Pattern.compile("(displayMode|params)=(.*?)(?=\\s+(?:displayMode|params)=|$)");

    private static final long STARTED = System.nanoTime();

    /** Runs the launcher; the exit code is 1 when the app crashed or the run failed. */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(TvLauncher.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Prints one line, "seconds [who] what", as the launcher's output. */
    static void say(String who, String what) {
        System.out.printf("%7.1f [%s] %s%n",
                (System.nanoTime() - STARTED) / 1e9, who, what.replace('\n', ' '));
    }

    private Application app;
    private boolean advertised;
    private Handler main;
    private ActivityController<MainActivity> activity;
    /** True while the activity is resumed; false while it is stopped. */
    private boolean front;
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startIds;
    private int toastsSeen;
    private final Set<Dialog> dialogsSeen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Dialog> dialogsOpen = Collections.newSetFromMap(new IdentityHashMap<>());
    /** What screen last printed. */
    private String onScreen = "";
    private final Map<String, Notification> notices = new HashMap<>();
    private final Set<View> windows = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean quit;

    @Test
    public void run() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        main = new Handler(Looper.getMainLooper());
        boolean overlay = Boolean.getBoolean("nino.overlay");
        String hdmi = System.getProperty("nino.hdmi", HDMI);
        ShadowSettings.setCanDrawOverlays(overlay);
        HdmiStandIn.install(app, hdmi);
        if (Boolean.getBoolean("nino.oldApp")) {
            PackageInfo legacy = new PackageInfo();
            legacy.packageName = LegacyNames.TV_PACKAGE;
            shadowOf(app.getPackageManager()).installPackage(legacy);
        }
        say("tv", "1920x1080 TV; overlay permission " + (overlay ? "granted" : "not granted")
                + "; HDMI " + hdmi + (Boolean.getBoolean("nino.oldApp") ? "; legacy app installed" : ""));
        say("tv", "type keys " + String.join(" ", KEYS.keySet())
                + ", or grant, revoke, home, open, launch displayMode=.. params=.., trim, quit");

        Intent first = launcher();
        if (System.getProperty("nino.displayMode") != null)
            first.putExtra("displayMode", System.getProperty("nino.displayMode"));
        if (System.getProperty("nino.params") != null)
            first.putExtra("params", System.getProperty("nino.params"));
        listen();
        try {
            deliver(first);
            loop();
        } catch (RuntimeException | Error crash) {
            // As on the device, an uncaught exception on the main thread goes to the default
            // handler and ends the process.
            say("tv", "the app crashed: " + crash);
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            if (handler != null) handler.uncaughtException(Thread.currentThread(), crash);
            throw crash;
        }
    }

    /** Reads typed lines on a thread of their own and hands each to the main looper. */
    private void listen() {
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line.trim();
                    main.post(() -> command(typed));
                }
            } catch (IOException ignored) {
                // Taken as the end of input.
            }
            main.post(() -> command("quit"));
        }, "tv-remote");
        reader.setDaemon(true);
        reader.start();
    }

    /** Runs the main looper with the clock following the wall clock, doing the system's part. */
    private void loop() throws InterruptedException {
        long last = System.nanoTime();
        while (!quit) {
            system();
            if (activity == null && services.isEmpty()) {
                say("tv", "the app has finished and no service runs");
                return;
            }
            Thread.sleep(10);
            long passed = (System.nanoTime() - last) / 1_000_000;
            last += passed * 1_000_000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
        }
        say("tv", "quit");
    }

    /** Acts on what the app asked of the system until it asks nothing more, then prints the rest. */
    private void system() {
        for (int round = 0; round < 100 && acted(); round++) shadowOf(Looper.getMainLooper()).idle();
        toasts();
        dialogs();
        screen();
        notices();
        windows();
        advertised();
    }

    /** Prints once where the link server is advertised over NSD, so a sender can be pointed at it. */
    private void advertised() {
        NsdManager.RegistrationListener advert = ReflectionHelpers.getField(LinkHub.get(app), "advert");
        if (advertised || advert == null) return;
        advertised = true;
        NsdServiceInfo info = shadowOf(app.getSystemService(NsdManager.class)).getRegisteredServiceInfo(advert);
        say("nsd", info.getServiceType() + " \"" + info.getServiceName() + "\" on port " + info.getPort()
                + ", v=" + new String(info.getAttributes().get("v"), StandardCharsets.UTF_8));
    }

    private boolean acted() {
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
            acted = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopService(intent.getComponent() == null ? null : intent.getComponent().getClassName());
            acted = true;
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                stopService(name);
                acted = true;
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
                finishing();
                deliver(intent);
            } else {
                say("activity", "start " + describe(intent));
            }
            acted = true;
        }
        return finishing() || acted;
    }

    /** Ends the activity once it is finishing; true if it did. */
    private boolean finishing() {
        if (activity == null || !activity.get().isFinishing()) return false;
        if (front) activity.pause().windowFocusChanged(false).stop();
        activity.destroy();
        activity = null;
        front = false;
        say("activity", "MainActivity finished");
        return true;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException | NullPointerException notOurs) {
            say("service", "start " + describe(intent));
            return;
        }
        ServiceController<? extends Service> running = services.get(name);
        if (running == null) {
            running = Robolectric.buildService(type, intent).create();
            services.put(name, running);
            say("service", type.getSimpleName() + " created");
        } else {
            running.withIntent(intent);
        }
        say("service", type.getSimpleName() + " start command");
        running.startCommand(0, ++startIds);
    }

    private void stopService(String name) {
        ServiceController<? extends Service> running = services.remove(name);
        if (running == null) return;
        running.destroy();
        say("service", running.get().getClass().getSimpleName() + " stopped");
    }

    /** Hands a start of MainActivity to the running activity, or to a new one. */
    private void deliver(Intent intent) {
        say("activity", "MainActivity " + describe(intent));
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
            activity.windowFocusChanged(true);
        } else if (front) {
            activity.newIntent(intent);
        } else {
            activity.restart().newIntent(intent).resume().topActivityResumed(true).windowFocusChanged(true);
        }
        front = true;
    }

    /** The intent of the TV's launcher for the app. */
    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClass(app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // ---- typed lines -------------------------------------------------------------------------

    private void command(String line) {
        if (line.isEmpty()) return;
        Integer key = KEYS.get(line);
        if (key != null) {
            press(line, key);
        } else if (line.equals("grant") || line.equals("revoke")) {
            ShadowSettings.setCanDrawOverlays(line.equals("grant"));
            say("settings", "overlay permission " + (line.equals("grant") ? "granted" : "revoked"));
        } else if (line.equals("home")) {
            if (activity == null || !front) {
                say("tv", "home: no app in front");
                return;
            }
            say("tv", "home: the app goes to the background");
            activity.pause().windowFocusChanged(false).stop();
            front = false;
        } else if (line.equals("open")) {
            deliver(launcher());
        } else if (line.startsWith("launch")) {
            Intent intent = new Intent().setClass(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Matcher extra = EXTRA.matcher(line.substring("launch".length()).trim());
            while (extra.find()) intent.putExtra(extra.group(1), extra.group(2));
            deliver(intent);
        } else if (line.equals("trim")) {
            say("tv", "memory trim RUNNING_LOW");
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        } else if (line.equals("quit")) {
            quit = true;
        } else {
            say("tv", "unknown: " + line);
        }
    }

    /**
     * A key of the remote, down then up, to the window in front: the showing dialog, else the
     * activity. A direction the window leaves unused moves the focus, as the system does.
     */
    private void press(String name, int code) {
        Dialog dialog = dialogsOpen.isEmpty() ? null : dialogsOpen.iterator().next();
        if (dialog == null && (activity == null || !front)) {
            say("tv", "no app in front for " + name);
            return;
        }
        Window.Callback target = dialog != null ? dialog : activity.get();
        Window window = dialog != null ? dialog.getWindow() : activity.get().getWindow();
        long now = SystemClock.uptimeMillis();
        if (!target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
                && FOCUS.containsKey(code)) {
            View focused = window.getDecorView().findFocus();
            View next = focused == null ? null : focused.focusSearch(FOCUS.get(code));
            if (next != null) next.requestFocus(FOCUS.get(code));
        }
        target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
    }

    // ---- what the app shows --------------------------------------------------------------------

    private void toasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toastsSeen < shown.size(); toastsSeen++) {
            Object text = ReflectionHelpers.getField(Shadow.extract(shown.get(toastsSeen)), "text");
            say("toast", String.valueOf(text));
        }
    }

    private void dialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() || !dialogsSeen.add(dialog)) continue;
            dialogsOpen.add(dialog);
            say("dialog", "shown: " + ((ShadowDialog) Shadow.extract(dialog)).getTitle());
        }
        for (Iterator<Dialog> open = dialogsOpen.iterator(); open.hasNext(); ) {
            if (open.next().isShowing()) continue;
            open.remove();
            say("dialog", "closed");
        }
    }

    /**
     * Prints, when it changes, the text and buttons (the focused one in angle brackets) that the
     * app's window in front shows besides the page.
     */
    private void screen() {
        Window window = !dialogsOpen.isEmpty() ? dialogsOpen.iterator().next().getWindow()
                : activity != null && front ? activity.get().getWindow() : null;
        if (window == null) return;
        StringBuilder text = new StringBuilder();
        texts(window.getDecorView(), text);
        String now = text.toString().trim();
        if (now.equals(onScreen)) return;
        say("screen", now.isEmpty() ? "(the page alone)" : now);
        onScreen = now;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || view instanceof WebView) return;
        if (view instanceof Button) {
            out.append(view.isFocused() ? " <" : " [").append(((Button) view).getText())
                    .append(view.isFocused() ? ">" : "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(' ').append(((TextView) view).getText());
        }
        if (!(view instanceof ViewGroup)) return;
        for (int at = 0; at < ((ViewGroup) view).getChildCount(); at++) texts(((ViewGroup) view).getChildAt(at), out);
    }

    private void notices() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Map<String, Notification> now = new HashMap<>();
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            String key = "#" + posted.getId() + (posted.getTag() == null ? "" : " " + posted.getTag());
            now.put(key, posted.getNotification());
            if (notices.get(key) == posted.getNotification()) continue;
            Bundle extras = posted.getNotification().extras;
            say("notification", key + " " + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (posted.isOngoing() ? " (ongoing)" : ""));
        }
        for (String key : notices.keySet()) {
            if (!now.containsKey(key)) say("notification", key + " removed");
        }
        notices.clear();
        notices.putAll(now);
    }

    /** Prints the windows added over other apps (system window types) and their removal. */
    private void windows() {
        WindowManager manager = app.getSystemService(WindowManager.class);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
        for (View view : views) {
            if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params.type < WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW || !windows.add(view)) continue;
            say("window", "added over other apps: " + view.getClass().getSimpleName()
                    + (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            ? ", application overlay" : ", type " + params.type)
                    + (params.width == WindowManager.LayoutParams.MATCH_PARENT
                            && params.height == WindowManager.LayoutParams.MATCH_PARENT ? ", full screen" : "")
                    + ((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0
                            ? ", not focusable" : ", focusable"));
        }
        for (Iterator<View> shown = windows.iterator(); shown.hasNext(); ) {
            View view = shown.next();
            if (views.contains(view)) continue;
            shown.remove();
            say("window", "removed: " + view.getClass().getSimpleName());
        }
    }

    /** Action, data, component and extras of an intent, the legacy app's name left out. */
    private String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() == null ? "(no action)" : intent.getAction());
        if (intent.getData() != null) {
            String data = intent.getDataString();
            text.append(' ').append(data.endsWith(":" + LegacyNames.TV_PACKAGE) ? "package:(legacy app)" : data);
        }
        if (intent.getComponent() != null) text.append(' ').append(intent.getComponent().getShortClassName());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) text.append(' ').append(key).append('=').append(extras.get(key));
        }
        return text.toString();
    }
}
