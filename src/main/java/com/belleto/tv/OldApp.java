/*
 * Checks whether the legacy TV package is installed and, at most once per process, shows a dialog
 * offering to uninstall it. The flag and a one-time telemetry key are set before the dialog
 * appears. Choosing remove opens the system uninstall confirmation, with a toast as the fallback.
 */
package com.belleto.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.Toast;

/** Offers, once per process, to uninstall the legacy TV app if it is still installed. */
final class OldApp {

    private static boolean askedThisRun;

    private OldApp() {
    }

    static boolean installed(Context context) {
        try {
            // Any installed version counts. Only NameNotFoundException means the package is
            // absent; any other failure propagates.
            context.getPackageManager().getPackageInfo(LegacyNames.TV_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /** Shows the notice if needed; true = something is in front of the user. */
    static boolean offerRemoval(Activity activity) {
        // Returns false with no side effects when the user was already asked or the package is not
        // installed.
        if (askedThisRun || !installed(activity)) return false;
        // Set before the dialog is shown, so choosing "later" also suppresses the notice until the
        // process restarts.
        askedThisRun = true;
        Metrics.get(activity).errorOnce("tv.oldapp.present");

        AlertDialog dialog = new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.old_app_title)
                .setMessage(R.string.old_app_text)
                .setPositiveButton(R.string.old_app_remove, (d, w) -> remove(activity))
                .setNegativeButton(R.string.old_app_later, null)
                .create();
        // D-pad gets a button the moment the notice appears
        dialog.setOnShowListener(d -> {
            Button remove = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (remove != null) remove.requestFocus();
        });
        dialog.show();
        return true;
    }

    private static void remove(Activity activity) {
        Intent confirm = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + LegacyNames.TV_PACKAGE));
        try {
            activity.startActivity(confirm);
        } catch (ActivityNotFoundException | SecurityException e) {
            // Raised when no activity handles the delete intent or the start is refused; the
            // old_app_manual toast is then the only feedback.
            Toast.makeText(activity, R.string.old_app_manual, Toast.LENGTH_LONG).show();
        }
    }
}
