/*
 * Decides, for every launch intent, which screen to show: the subtitle page in home or permission
 * mode, or the in-app game screen. route first hands the params and displayMode extras to LinkHub,
 * then asks Startup.decide, starts the caption overlay when needed and rebuilds only when the plan
 * changes. While the permission screen is up, a repeating main-thread poll watches for the overlay
 * grant. Key events go to the system for TV input keys, then to the game's chooser, then to page
 * scrolling. The activity listens to LinkHub for display-mode changes from the link and stops
 * listening in onDestroy.
 */
package com.belleto.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

public class MainActivity extends Activity
        implements SubtitlePage.Host, GameScreen.Owner, LinkHub.ModeListener {

    /** How often to look for the overlay permission having been granted. */
    private static final long PERMISSION_POLL_MS = 2000;
    /** How long to wait after the input key before concluding no menu opened. */
    private static final long INPUT_MENU_MS = 700;

    /**
     * Started when the input key seems to have opened no menu.
     */
    private static final String LIVE_TV_ACTION = "com.android.tv.action.FORCE_LAUNCH_ON_BOOT";

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the pending poll.
     */
    private final Runnable permissionPoll = this::pollPermission;

    /** What is on screen, so a decision to change can be recognised as one. */
    private Startup.Plan showing;
    private SubtitlePage page;
    private GameScreen game;
    /**
     * True between onResume and onPause, so a game screen built in between is told it is resumed.
     */
    private boolean isResumedNow;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Registered before route, so a displayMode in the launch intent already reaches
        // displayModeChanged; while nothing is showing, that call returns without routing.
        LinkHub.get(this).listenMode(this);
        route(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent returns the newest launch.
        setIntent(intent);
        route(intent);
    }

    /** Decides what to show for a launch, in one place. */
    private void route(Intent intent) {
        LinkHub hub = LinkHub.get(this);

        hub.setLaunchParams(intent.getStringExtra("params"));

        String wanted = intent.getStringExtra("displayMode");
        // Applied before deciding, so DisplayChoice.wantsInApp already reflects the requested
        // mode.
        if (wanted != null) hub.applyDisplayMode(wanted);

        boolean user = Intent.ACTION_MAIN.equals(intent.getAction());
        // A MAIN launch always counts; otherwise only while something other
        // than QUIET is on screen.
        boolean occupied = user || (showing != null && showing != Startup.Plan.QUIET);

        // The decision takes the overlay permission, the stored in-app choice, the display-mode
        // wish and whether a screen is occupied.
        Startup.Plan plan = Startup.decide(
            true,
            permitted(), chosenInApp(), DisplayChoice.wantsInApp(this), occupied);

        // HOME and QUIET both need the caption overlay running; it is started only when it is not
        // already alive.
        if ((plan == Startup.Plan.HOME || plan == Startup.Plan.QUIET) &&
                !CaptionOverlay.alive()) CaptionOverlay.begin(this);

        if (plan == Startup.Plan.QUIET) {
            // QUIET with nothing shown yet finishes the activity; with a screen already up, that
            // screen stays.
            if (showing == null) finish();
            return;
        }
        // A second MAIN launch while HOME is showing keeps the existing page instead of rebuilding
        // it.
        if (plan == showing) return;
        show(plan);

        // Only a MAIN launch that changed the screen reaches offerRemoval.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) OldApp.offerRemoval(this);
    }

    private void show(Startup.Plan plan) {
        // Any pending poll is cancelled; it is posted again below only for ASK_PERMISSION.
        main.removeCallbacks(permissionPoll);

        // The old screen is closed only once the new one is on screen.
        SubtitlePage oldPage = page;
        GameScreen oldGame = game;
        page = null;
        game = null;
        showing = plan;

        if (plan == Startup.Plan.IN_APP) {
            game = new GameScreen(this, this);
            setContentView(game.root);
            game.start();
            // When not yet resumed, onResume calls resumed instead.
            if (isResumedNow) game.resumed();
        } else {
            FrameLayout bg = new FrameLayout(this);
            bg.setBackgroundColor(Color.BLACK);
            // HOME maps to the home mode; any other plan that is not IN_APP gets the permission
            // mode.
            bg.addView((page = new SubtitlePage(this,
                plan == Startup.Plan.HOME
                    ? SubtitlePage.Mode.HOME
                    : SubtitlePage.Mode.PERMISSION,
                this)).view);
            setContentView(bg);
            page.open();

            if (plan == Startup.Plan.ASK_PERMISSION) {
                Metrics.get(this).errorOnce("tv.overlay.denied");
                // Watch for the permission being granted in settings.
                main.postDelayed(permissionPoll, PERMISSION_POLL_MS);
            }
        }

        // Closing the old screen after setContentView means there is never a moment with no
        // content.
        if (oldPage != null) oldPage.close();
        if (oldGame != null) oldGame.stop();
    }

    // ---- the answers the two pages ask -------------------------------------

    private boolean permitted() { return Settings.canDrawOverlays(this); }

    private boolean chosenInApp() {
        return getSharedPreferences("screen", MODE_PRIVATE)
            .getBoolean("inApp", false);
    }

    /** Moves on to the home page once the overlay permission is granted. */
    private void pollPermission() {
        // The poll ends without re-posting once another plan is showing or the activity is
        // finishing.
        if (showing != Startup.Plan.ASK_PERMISSION || isFinishing()) return;

        if (permitted()) {
            if (!CaptionOverlay.alive()) CaptionOverlay.begin(this);
            show(Startup.Plan.HOME);
            return;
        }
        // Not yet granted, so check again in 2000 ms.
        main.postDelayed(permissionPoll, PERMISSION_POLL_MS);
    }

    // ---- SubtitlePage.Host -------------------------------------------------

    @Override
    public void grantPermission() {
        Uri toThisApp = Uri.fromParts("package", getPackageName(), null);

        // Tried from the most specific settings screen to the most general.
        if (open(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).setData(toThisApp))) return;
        if (open(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))) return;
        if (open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(toThisApp))) return;

        // Reached only when none of the three settings screens could be started.
        Toast.makeText(this, R.string.permission_settings_missing, Toast.LENGTH_LONG).show();
    }

    /** Starts an activity; false if there is none or it may not be started. */
    private boolean open(Intent request) {
        try {
            startActivity(request);
            return true;
        } catch (ActivityNotFoundException | SecurityException gone) {
            return false;
        }
    }

    @Override
    public void continueWithout() {
        // Persisted, so later routes see chosenInApp as true.
        getSharedPreferences("screen", MODE_PRIVATE).edit()
            .putBoolean("inApp", true)
            .apply();
        show(Startup.Plan.IN_APP);
    }

    @Override
    public void leave() {
        finish();
    }

    /** Rebuilds the screen that was showing. */
    @Override
    public void pageLost() {
        if (isFinishing()) return;
        // The same plan is rebuilt from scratch; when nothing was showing, nothing happens.
        Startup.Plan again = showing;
        if (again != null) {
            showing = null;
            show(again);
        }
    }

    @Override
    public void goOverlay(int noticeRes) {
        // noticeRes is a string resource id shown as a toast before the overlay takes over.
        Toast.makeText(this, noticeRes, Toast.LENGTH_LONG).show();
        CaptionOverlay.begin(this);
        finish();
    }

    // ---- keys ---------------------------------------------------------------

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();

        // ---- TV input keys are left to the system ----
        if (k == KeyEvent.KEYCODE_TV_INPUT
                || (k >= KeyEvent.KEYCODE_TV_INPUT_HDMI_1
                        && k <= KeyEvent.KEYCODE_TV_INPUT_HDMI_4)) {
            // Check afterwards whether the input menu actually opened.
            if (k == KeyEvent.KEYCODE_TV_INPUT && e.getAction() == KeyEvent.ACTION_UP)
                main.postDelayed(this::inputMenuDidNotOpen, INPUT_MENU_MS);
            // Returning false without calling super leaves all input keys unconsumed. Only the
            // release of the generic input key schedules the follow-up check.
            return false;
        }

        // ---- the chooser belongs to the page that drew it ----
        if (game != null && game.chooserKey(e)) return true;
        // While the chooser is open, every key takes the default dispatch path and none scrolls.
        if (game != null && game.chooserOpen()) return super.dispatchKeyEvent(e);

        // ---- scrolling ----
        SubtitlePage now = game != null ? game.page : page;
        // 0 means the key is not a page key, and it goes to default dispatch.
        int pageKey = PageKeys.of(k);
        if (pageKey == 0 || now == null) return super.dispatchKeyEvent(e);
        // Only down events, including repeats, scroll the page.
        if (e.getAction() == KeyEvent.ACTION_DOWN) now.key(pageKey);
        // The key is consumed, up as well as down.
        return true;
    }

    /** The input key opened nothing while we still had focus: hand over to Live TV. */
    private void inputMenuDidNotOpen() {
        // Losing focus within 700 ms means something else took the screen, so nothing is done.
        if (!hasWindowFocus() || isFinishing()) return;
        if (game != null) game.release();
        // The toast shows only when Live TV could be started; the activity finishes either way.
        if (open(new Intent(LIVE_TV_ACTION).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)))
            Toast.makeText(this, R.string.press_input_again, Toast.LENGTH_LONG).show();
        finish();
    }

    // ---- lifecycle -------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        Metrics.get(this).step("app.foreground");
        isResumedNow = true;
        if (game != null) game.resumed();
        if (showing == Startup.Plan.ASK_PERMISSION) {
            // Check right away for a grant made while we were in the background.
            main.removeCallbacks(permissionPoll);
            // Polls at once; pollPermission posts itself again while the permission is still
            // missing.
            pollPermission();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumedNow = false;
        if (game != null) game.paused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Metrics.get(this).step("app.background");
        Metrics.get(this).flushSoon();
        // When finishing, stopped is skipped and onDestroy calls stop.
        if (game != null && !isFinishing()) game.stopped();
    }

    // ---- from the link ----------------------------------------------------------

    /** A display mode was asked for over the link. */
    @Override
    public void displayModeChanged(String mode) {
        // Switching to the overlay applies only from the game screen. With the permission it
        // releases the game and leaves; without it, a toast shows how to grant it.
        if (DisplayChoice.OVERLAY.equals(mode)) {
            if (game == null) return;
            if (permitted()) {
                game.release();
                goOverlay(R.string.to_overlay_chosen);
            } else {
                Toast.makeText(this, R.string.permission_how, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Any other mode re-routes as a MAIN launch, but only while a subtitle page is showing.
        if (showing == null || showing == Startup.Plan.IN_APP) return;
        route(new Intent(Intent.ACTION_MAIN));
    }

    @Override
    protected void onDestroy() {
        LinkHub.get(this).unlistenMode(this);
        // Drops any pending permission poll and input-menu check, so neither runs after
        // destruction.
        main.removeCallbacksAndMessages(null);
        if (page != null) page.close();
        if (game != null) game.stop();
        page = null;
        game = null;
        super.onDestroy();
    }
}
