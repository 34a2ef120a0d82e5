/*
 * Shows an HDMI input full screen in a TvView, with the in-app SubtitlePage layered on top and a
 * chooser panel that offers other ports or the overlay when the picture stays dark. Tuning runs
 * open, then tune. The TvView callback and a once-a-second check loop on the main handler feed
 * PictureWatch until a picture is seen. When watch reports the picture missing and overlay is
 * allowed, the screen releases the input and asks its Owner to switch to overlay. The hosting
 * activity must drive start/stop and resumed/paused/stopped from its lifecycle and route keys
 * through chooserKey.
 */
package com.belleto.tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputManager;
import android.media.tv.TvView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class GameScreen implements SubtitlePage.Host {

  /**
   * Callbacks to the hosting activity; goOverlay receives a string resource naming the reason for
   * the switch.
   */
  interface Owner {
    void goOverlay(int noticeRes);

    void leave();

    void pageLost();
  }

  /**
   * Interval of the dark-picture check loop.
   */
  private static final long TICK_MS = 1000;
  /**
   * Upper bound on delayed retunes after a failed or dropped connection.
   */
  private static final int RETRIES = 5;

  private final Activity activity;
  private final Owner owner;
  final SubtitlePage page;
  final FrameLayout root;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final PictureWatch watch = new PictureWatch();
  /**
   * Held as one instance so schedule and paused can remove exactly this callback.
   */
  private final Runnable tick = this::check;
  private TvView tv;
  /**
   * 1-based port number as assigned by Inputs.ports, shown in the page status.
   */
  private int inputNumber;
  /**
   * Input being tuned; null after release, which stops resumed from retuning and makes pending
   * retries do nothing.
   */
  private String inputId;
  private int retries;
  /**
   * True between resumed and paused; the check loop runs only while this is set.
   */
  private boolean front;
  private boolean chooserOpen;
  /**
   * Set when the user closes the chooser, so the check loop stops reopening it until another port
   * is opened.
   */
  private boolean chooserDismissed;
  private LinearLayout box;
  private TextView boxText;
  private LinearLayout buttons;

  GameScreen(Activity activity, Owner owner) {
    this.activity = activity;
    this.owner = owner;
    root = new FrameLayout(activity);
    root.setBackgroundColor(Color.BLACK);
    // Without the TV input service, tv stays null, and every tuning path reports a source error
    // instead.
    if (activity.getSystemService(Context.TV_INPUT_SERVICE) != null) {
      tv = new TvView(activity);
      tv.setCallback(new Callback());
      tv.setStreamVolume(1f);
      root.addView(tv);
    }
    page = new SubtitlePage(activity, SubtitlePage.Mode.IN_APP, this);
    root.addView(page.view);
    buildChooser();
  }

  void start() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        activity.getWindow().setPreferMinimalPostProcessing(true);
      } catch (RuntimeException spotty) {
        // Some hardware does not support the hint. The page still works.
      }
    }
    page.open();
  }

  void stop() {
    main.removeCallbacksAndMessages(null);
    if (tv != null) tv.reset();
    page.close();
  }

  /**
   * A number below 1 means pick automatically: the port Inputs.console favors, or port 1 when it
   * finds none.
   */
  @Override
  public void pickHdmi(int number) {
    if (number < 1) {
      Inputs.Port console = Inputs.console(Inputs.ports(activity));
      number = console == null ? 1 : console.number;
    }
    open(number);
  }

  /**
   * Picks 1 to 9 go to the page as a digit character, so port 3 sends '0' + 3, the character '3';
   * other numbers open directly.
   */
  private void choose(int number) {
    hideChooser();
    if (number >= 1 && number <= 9) page.key('0' + number);
    else open(number);
  }

  @Override
  public void leave() {
    owner.leave();
  }

  @Override
  public void pageLost() {
    owner.pageLost();
  }

  /**
   * Resets the chooser and watch for the new port. An unknown number or a missing TvView reports
   * sourceError; when the TvView exists but no HDMI port is listed at all, it logs a no-access
   * error and shows the chooser, which then explains the missing access.
   */
  private void open(int number) {
    inputNumber = number;
    hideChooser();
    chooserDismissed = false;
    watch.restart();
    String id = Inputs.idOf(activity, number);
    if (tv == null || id == null) {
      page.hdmi(number, "sourceError", null);
      if (tv != null && Inputs.ports(activity).isEmpty()) {
        Metrics.get(activity).error("tv.hdmi.noaccess");
        showChooser(false);
      }
      return;
    }
    retries = 0;
    tune(id);
  }

  /**
   * Keeps the screen awake and starts the check loop while the input comes up.
   */
  private void tune(String id) {
    inputId = id;
    page.hdmi(inputNumber, "loading", null);
    watch.opened(SystemClock.elapsedRealtime());
    screenOn(true);
    tv.setStreamVolume(1f);
    tv.tune(id, TvContract.buildChannelUriForPassthroughInput(id));
    schedule();
  }

  /**
   * The delay grows linearly: the first retry waits 1500 ms and the fifth 7500 ms, and none follow
   * once retries reaches RETRIES. The posted task retunes only if inputId still equals the id
   * captured when it was posted, so a later open or release makes it do nothing.
   */
  private void retry() {
    if (tv == null || inputId == null || retries >= RETRIES) return;
    final String id = inputId;
    main.postDelayed(
        () -> {
          if (id.equals(inputId)) tune(id);
        },
        1500L * ++retries);
  }

  /**
   * Lets the screen sleep, shows the input error and keeps the check loop going.
   */
  private void dark() {
    screenOn(false);
    watch.dark(SystemClock.elapsedRealtime());
    page.hdmi(inputNumber, "inputError", null);
    schedule();
  }

  private void screenOn(boolean on) {
    if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Removing first keeps at most one tick pending; none is posted in the background or once a
   * picture has been seen.
   */
  private void schedule() {
    main.removeCallbacks(tick);
    if (front && !watch.everSeen()) main.postDelayed(tick, TICK_MS);
  }

  /**
   * Each tick first asks watch whether to move to overlay, given the time, whether the port
   * reports a connected device, and the overlay permission. Failing that, a long dark spell opens
   * the chooser once, worded for a dark connected port when a device is on and for an empty port
   * otherwise.
   */
  private void check() {
    if (!front || watch.everSeen() || tv == null) return;
    long now = SystemClock.elapsedRealtime();
    boolean somethingOn = Inputs.somethingOn(activity, inputId);
    if (watch.moveToOverlay(now, somethingOn, overlayPermitted())) {
      Metrics.get(activity).error("tv.hdmi.dark");
      release();
      owner.goOverlay(R.string.to_overlay_dark);
      return;
    }
    if (watch.tooLongDark(now)) {
      if (!chooserOpen && !chooserDismissed) {
        Metrics.get(activity).error(somethingOn ? "tv.hdmi.dark" : "tv.hdmi.empty");
        showChooser(somethingOn);
      }
    }
    schedule();
  }

  boolean overlayPermitted() {
    return Settings.canDrawOverlays(activity);
  }

  void release() {
    main.removeCallbacksAndMessages(null);
    if (tv != null) tv.reset();
    inputId = null;
  }

  /**
   * Retunes the last input on return to the foreground; tune restarts the check loop now that
   * front is true.
   */
  void resumed() {
    front = true;
    if (tv != null && inputId != null) tune(inputId);
    page.visible(true);
  }

  /**
   * Restarting watch keeps time spent in the background out of the next dark measurement.
   */
  void paused() {
    front = false;
    main.removeCallbacks(tick);
    watch.restart();
  }

  /**
   * True when watch.pushedAway decides to hand the input over to overlay mode; only the false path
   * marks the page invisible.
   */
  boolean stopped() {
    if (tv != null && inputId != null && watch.pushedAway(SystemClock.elapsedRealtime(), overlayPermitted())) {
      release();
      owner.goOverlay(R.string.to_overlay_dark);
      return true;
    }
    page.visible(false);
    return false;
  }

  /**
   * Scales design pixels from a 1920-wide layout by the longer screen side, so on a 3840x2160
   * screen px(32) gives 64.
   */
  private float px(float value) {
    return value
        * Math.max(
            activity.getResources().getDisplayMetrics().widthPixels,
            activity.getResources().getDisplayMetrics().heightPixels)
        / 1920f;
  }

  private void buildChooser() {
    box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setVisibility(View.GONE);
    GradientDrawable glass = new GradientDrawable();
    glass.setColor(0xEB0A122A);
    glass.setCornerRadius(px(32));
    // The stroke stays at least 1 pixel even on screens smaller than the design size.
    glass.setStroke(Math.max(1, Math.round(px(1))), 0x2EFFFFFF);
    box.setBackground(glass);
    int pad = Math.round(px(34));
    box.setPadding(pad, pad, pad, pad);

    boxText = new TextView(activity);
    boxText.setTextColor(0xFFF2F5FB);
    boxText.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(28));
    boxText.setLineSpacing(0, 1.3f);
    box.addView(boxText);

    buttons = new LinearLayout(activity);
    buttons.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams row =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    row.topMargin = pad;
    box.addView(buttons, row);

    FrameLayout.LayoutParams where =
        new FrameLayout.LayoutParams(Math.round(px(1400)), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    where.topMargin = Math.round(px(60));
    root.addView(box, where);
  }

  /**
   * Rebuilds the text and buttons from a fresh port list on every open. wronglySelected chooses
   * the wording for a connected but dark port versus an empty one. The overlay button appears only
   * with overlay permission; otherwise the text explains how to grant it.
   */
  private void showChooser(boolean wronglySelected) {
    chooserOpen = true;
    buttons.removeAllViews();
    List<Inputs.Port> ports = Inputs.ports(activity);
    StringBuilder text = new StringBuilder();
    Button firstChoice = null;
    if (ports.isEmpty()) {
      text.append(activity.getString(R.string.chooser_no_access));
    } else {
      if (inputNumber > 0)
        text.append(
                activity.getString(
                    wronglySelected ? R.string.chooser_dark : R.string.chooser_empty, inputNumber))
            .append(' ');
      text.append(activity.getString(R.string.chooser_pick))
          .append("\n\n")
          .append(activity.getString(R.string.chooser_still_dark));
      for (Inputs.Port port : ports) {
        String label = "HDMI " + port.number;
        if (port.device != null) label += " · " + port.device;
        else if (port.plugged) label += " · " + activity.getString(R.string.chooser_plugged);
        Button button = button(label, view -> choose(port.number));
        // A PlayStation always wins the focus; otherwise the first other plugged port does.
        if (Inputs.looksLikePlayStation(port.device) || (firstChoice == null && port.plugged && port.number != inputNumber)) firstChoice = button;
      }
    }
    if (overlayPermitted()) {
      text.append("\n\n").append(activity.getString(R.string.chooser_overlay));
      button(
          activity.getString(R.string.chooser_overlay_button),
          view -> {
            release();
            owner.goOverlay(R.string.to_overlay_chosen);
          });
    } else text.append("\n\n").append(activity.getString(R.string.permission_how));
    Button close =
        button(
            activity.getString(R.string.chooser_close),
            view -> {
              chooserDismissed = true;
              hideChooser();
            });
    boxText.setText(text);
    box.setVisibility(View.VISIBLE);
    // Focus goes to the preferred port button if there is one, else to the first button in the
    // row, so the D-pad starts on a sensible choice.
    View focus = firstChoice != null ? firstChoice : buttons.getChildCount() > 0 ? buttons.getChildAt(0) : close;
    focus.requestFocus();
  }

  /**
   * Each button is appended to the shared buttons row in call order and painted blue while
   * focused.
   */
  private Button button(String label, View.OnClickListener action) {
    Button button = new Button(activity);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextColor(0xFFFFFFFF);
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(26));
    StateListDrawable shade = new StateListDrawable();
    shade.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(0xFF2D8CFF));
    shade.addState(new int[] {}, new ColorDrawable(0x33FFFFFF));
    button.setBackground(shade);
    int pad = Math.round(px(16));
    button.setPadding(pad * 2, pad, pad * 2, pad);
    button.setFocusable(true);
    button.setOnClickListener(action);
    LinearLayout.LayoutParams where =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    where.rightMargin = pad;
    buttons.addView(button, where);
    return button;
  }

  /**
   * A no-op when already closed, so open and onVideoAvailable can call it unconditionally.
   */
  private void hideChooser() {
    if (!chooserOpen) return;
    chooserOpen = false;
    box.setVisibility(View.GONE);
    buttons.removeAllViews();
  }

  /**
   * Consumes Back and keys 1 to 4 only while the chooser is open, acting on key-down but also
   * swallowing the matching key-up; KEYCODE_3 minus KEYCODE_0 gives 3. Other keys return false so
   * the caller can pass them on.
   */
  boolean chooserKey(KeyEvent event) {
    if (!chooserOpen) return false;
    int code = event.getKeyCode();
    boolean numberShortcut = code >= KeyEvent.KEYCODE_1 && code <= KeyEvent.KEYCODE_4;
    if (code != KeyEvent.KEYCODE_BACK && !numberShortcut) return false;
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      if (numberShortcut) choose(code - KeyEvent.KEYCODE_0);
      else {
        chooserDismissed = true;
        hideChooser();
      }
    }
    return true;
  }

  boolean chooserOpen() {
    return chooserOpen;
  }

  private final class Callback extends TvView.TvInputCallback {
    @Override
    public void onVideoAvailable(String input) {
      // A visible picture resets the retry count and marks watch as seen, which ends the check
      // loop for this tune.
      retries = 0;
      watch.seen();
      hideChooser();
      screenOn(true);
      page.hdmi(inputNumber, "playing", null);
    }

    @Override
    public void onVideoUnavailable(String input, int reason) {
      // Tuning and buffering are transient, so they only update watch without showing an error;
      // any other reason counts as dark.
      if (reason == TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING
          || reason == TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING)
        watch.dark(SystemClock.elapsedRealtime());
      else dark();
    }

    @Override
    public void onConnectionFailed(String input) {
      // Shows the input error and schedules a delayed retune.
      dark();
      retry();
    }

    @Override
    public void onDisconnected(String input) {
      dark();
      retry();
    }
  }
}
