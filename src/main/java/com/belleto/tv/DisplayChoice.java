/*
 * Persists which display mode the user wants, in-app or overlay, under the displayMode key in the
 * screen preferences. normalize reduces any spelling to one of the two constants or null, and a
 * missing or unrecognized stored value differs from either mode when modes are compared.
 */
package com.belleto.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

final class DisplayChoice {
  static final String IN_APP = "inApp";
  static final String OVERLAY = "overlay";

  private DisplayChoice() {}

  static String normalize(String value) {
    if (value == null) return null;
    // Lowercases and drops every non-letter, so "In App", "in-app" and "INAPP" all become inapp.
    String cleaned = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
    if (cleaned.equals("inapp")) return IN_APP;
    if (cleaned.equals("overlay")) return OVERLAY;
    return null;
  }

  /**
   * True only when wanted is recognized and differs from current; a null or unknown current differs
   * from both: differs(null, "overlay") and differs(null, "inApp") are true.
   */
  static boolean differs(String current, String wanted) {
    String target = normalize(wanted);
    String existing = normalize(current);
    return target != null && !target.equals(existing);
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("screen", Context.MODE_PRIVATE);
  }

  static String stored(Context context) {
    return normalize(prefs(context).getString("displayMode", null));
  }

  static boolean wantsInApp(Context context) {
    return IN_APP.equals(stored(context));
  }

  /**
   * Returns whether anything was written; the normalized value is stored, never the raw input.
   */
  static boolean store(Context context, String value) {
    if (!differs(stored(context), value)) return false;
    prefs(context).edit().putString("displayMode", normalize(value)).apply();
    return true;
  }
}
