/*
 * Runs the subtitle page as a full-screen window drawn over other apps, kept running by a
 * foreground notification. begin starts the service, and onStartCommand makes it foreground before
 * anything else. It then attaches a SubtitlePage in OVERLAY mode when overlay permission allows;
 * otherwise it stops and brings MainActivity forward. The page's Host callbacks either stop the
 * service or rebuild the window, and a LinkHub mode listener hands control back to MainActivity
 * when the mode turns in-app. The static alive flag is true while the service runs with a page
 * attached, and onDestroy removes the window, closes the page and unregisters the listener.
 */
package com.belleto.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;

public class CaptionOverlay extends Service implements LinkHub.ModeListener {
  private static final String CHANNEL = "caption";
  private static final int NOTICE = 7;
  /**
   * Set and cleared on the service's main thread but read through alive() from other code, hence
   * volatile; true from a successful start until onDestroy.
   */
  private static volatile boolean alive;

  static boolean alive() {
    return alive;
  }

  /**
   * From API 26 a start from the background must go through startForegroundService, which obliges
   * the service to call startForeground promptly; onStartCommand does that first.
   */
  static void begin(Context context) {
    Intent intent = new Intent(context, CaptionOverlay.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
    else context.startService(intent);
  }

  private WindowManager windows;
  private SubtitlePage page;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Called on every start, even one that then fails, so the foreground promise made by
    // startForegroundService is always kept before stopSelf.
    foreground();
    // A repeated start with a page already attached just keeps it; attach runs only when there is
    // no page and the overlay permission is granted.
    if (page != null || (Settings.canDrawOverlays(this) && attach())) {
      alive = true;
      return START_NOT_STICKY;
    }
    // Without permission, or when the window is refused, the service stops and reopens the main
    // activity; a failing startActivity is swallowed because there is nothing further to fall back
    // to.
    stopSelf();
    Intent returnHome = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      startActivity(returnHome);
    } catch (RuntimeException ignored) {
    }
    return START_NOT_STICKY;
  }

  /**
   * The Host's leave stops the service and its pageLost rebuilds the window; page is assigned only
   * after addView succeeds, so a refused window leaves page null and the new page closed.
   */
  private boolean attach() {
    windows = (WindowManager) getSystemService(WINDOW_SERVICE);
    SubtitlePage subtitles = new SubtitlePage(
        this,
        SubtitlePage.Mode.OVERLAY,
        new SubtitlePage.Host() {
          @Override public void leave() {
            stopSelf();
          }

          @Override public void pageLost() {
            reattach();
          }
        });
    try {
      windows.addView(subtitles.view, fullScreenLayer());
    } catch (RuntimeException blocked) {
      subtitles.close();
      return false;
    }
    page = subtitles;
    subtitles.open();
    // Registers for mode changes only once the window is up; onDestroy unregisters whether or not
    // this ran.
    LinkHub.get(this).listenMode(this);
    return true;
  }

  /**
   * Full-screen translucent layer that never takes focus, so remote key presses keep going to the
   * app underneath; TYPE_PHONE is used below API 26, where TYPE_APPLICATION_OVERLAY does not
   * exist.
   */
  private static WindowManager.LayoutParams fullScreenLayer() {
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
    lp.format = PixelFormat.TRANSLUCENT;
    lp.type =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
    lp.flags =
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    // The minimal post-processing field exists only from API 30.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) lp.preferMinimalPostProcessing = true;
    return lp;
  }

  /**
   * Removes the current window, ignoring a removal failure, and closes its page, then attaches a
   * fresh page; if that attach also fails, the service stops.
   */
  private void reattach() {
    if (page != null) {
      try {
        windows.removeView(page.view);
      } catch (RuntimeException ignored) {
      }
      page.close();
      page = null;
    }
    if (!attach()) stopSelf();
  }

  /**
   * Creates the low-importance channel on every call; from API 34 the special-use foreground type
   * is passed explicitly.
   */
  private void foreground() {
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      manager.createNotificationChannel(
          new NotificationChannel(CHANNEL, "Nino", NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(this, CHANNEL);
    } else builder = new Notification.Builder(this);
    Notification notice =
        builder
            .setSmallIcon(R.mipmap.icon)
            .setContentTitle("Nino")
            .setContentText(getString(R.string.overlay_notice))
            .setOngoing(true)
            .build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      startForeground(
          NOTICE, notice, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else startForeground(NOTICE, notice);
  }

  @Override
  public void displayModeChanged(String mode) {
    // Only a switch to in-app mode matters: the overlay stops itself and reopens the main activity
    // as a new task.
    if (!DisplayChoice.IN_APP.equals(mode)) return;
    stopSelf();
    try {
      startActivity(
          new Intent(this, MainActivity.class)
              .setAction(Intent.ACTION_MAIN)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (RuntimeException ignored) {
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // Cleared first so alive() reports false while teardown runs.
    alive = false;
    LinkHub.get(this).unlistenMode(this);
    if (page != null) {
      try {
        windows.removeView(page.view);
      } catch (RuntimeException ignored) {
      }
      page.close();
      page = null;
    }
    super.onDestroy();
  }
}
