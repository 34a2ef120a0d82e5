/*
 * Lists the device's top-level HDMI passthrough inputs as Port records numbered from 1 in a stable
 * order, each with the name of any device reported beneath it and its connection state. ports
 * queries TvInputManager afresh on every call and returns an empty list when the service is absent
 * or the query throws; idOf and console build on it. somethingOn and stateOf turn state queries
 * into answers that lean toward connected when the state cannot be read.
 */
package com.belleto.tv;

import android.content.Context;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Inputs {

  /**
   * number is the 1-based position after sorting, device the label of a child input, label the
   * custom name or empty, and plugged whether the state was connected.
   */
  static final class Port {
    final int number;
    final String id;
    final String device;
    final String label;
    final boolean plugged;

    Port(int number, String id, String device, String label, boolean plugged) {
      this.number = number;
      this.id = id;
      this.device = device;
      this.label = label;
      this.plugged = plugged;
    }
  }

  private static final Pattern PLAYSTATION =
      Pattern.compile("ps\\s*5|play\\s*station", Pattern.CASE_INSENSITIVE);
  /**
   * Captures up to 18 digits followed only by non-digits to the end, so the value fits in a long;
   * "hdmi3" and "HW3/x" both give 3.
   */
  private static final Pattern TRAILING_DIGITS = Pattern.compile("(\\d{1,18})\\D*$");

  private Inputs() {}

  static List<Port> ports(Context context) {
    List<Port> result = new ArrayList<>();
    TvInputManager tv = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
    if (tv == null) return result;
    List<TvInputInfo> all;
    try {
      all = tv.getTvInputList();
    } catch (RuntimeException denied) {
      return result;
    }
    List<TvInputInfo> hdmi = new ArrayList<>();
    for (TvInputInfo input : all) {
      // Child inputs, those with a parent id, are excluded here and used only for device names.
      if (input.getType() == TvInputInfo.TYPE_HDMI
          && input.isPassthroughInput()
          && input.getParentId() == null) hdmi.add(input);
    }
    // Sorts by trailing number with ties broken by id text, so ids ending 1, 2, 10 sort
    // numerically rather than as text.
    hdmi.sort(
        (a, b) -> {
          int byNumber = Long.compare(trailingNumber(a.getId()), trailingNumber(b.getId()));
          return byNumber != 0 ? byNumber : a.getId().compareTo(b.getId());
        });
    for (int index = 0; index < hdmi.size(); index++) {
      TvInputInfo input = hdmi.get(index);
      result.add(
          new Port(
              index + 1,
              input.getId(),
              childName(context, all, input.getId()),
              customLabel(context, input),
              stateOf(tv, input.getId()) == TvInputManager.INPUT_STATE_CONNECTED));
    }
    return result;
  }

  /**
   * Rescans all inputs on each call; null when no port has that number.
   */
  static String idOf(Context context, int number) {
    for (Port port : ports(context)) if (port.number == number) return port.id;
    return null;
  }

  /**
   * A missing service or a null id counts as something on; only an explicit disconnected state
   * returns false.
   */
  static boolean somethingOn(Context context, String inputId) {
    TvInputManager tv = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
    if (tv == null || inputId == null) return true;
    return stateOf(tv, inputId) != TvInputManager.INPUT_STATE_DISCONNECTED;
  }

  /**
   * Preference order: a custom label matching the console pattern, then a device name matching it,
   * then the single plugged port; two or more plugged ports without a match give null.
   */
  static Port console(List<Port> ports) {
    for (Port port : ports) if (looksLikePlayStation(port.label)) return port;
    for (Port port : ports) if (looksLikePlayStation(port.device)) return port;
    Port onlyPlugged = null;
    for (Port port : ports) {
      if (!port.plugged) continue;
      if (onlyPlugged != null) return null;
      onlyPlugged = port;
    }
    return onlyPlugged;
  }

  static boolean looksLikePlayStation(String text) {
    return text != null && PLAYSTATION.matcher(text).find();
  }

  /**
   * Ids without trailing digits return Long.MAX_VALUE, so they sort after numbered ones.
   */
  static long trailingNumber(String value) {
    Matcher found = TRAILING_DIGITS.matcher(value);
    return found.find() ? Long.parseLong(found.group(1)) : Long.MAX_VALUE;
  }

  /**
   * A failing state query is reported as connected-standby, which counts as neither plugged in
   * ports nor disconnected in somethingOn.
   */
  private static int stateOf(TvInputManager tv, String id) {
    try {
      return tv.getInputState(id);
    } catch (RuntimeException strict) {
      return TvInputManager.INPUT_STATE_CONNECTED_STANDBY;
    }
  }

  /**
   * Returns the first non-blank trimmed label among inputs whose parent is parentId, or null when
   * there is none.
   */
  private static String childName(Context context, List<TvInputInfo> all, String parentId) {
    for (TvInputInfo input : all) {
      if (!parentId.equals(input.getParentId())) continue;
      try {
        CharSequence loaded = input.loadLabel(context);
        if (loaded != null && loaded.toString().trim().length() > 0) return loaded.toString().trim();
      } catch (RuntimeException broken) {
        // Skip labels that fail to load.
      }
    }
    return null;
  }

  /**
   * Returns an empty string rather than null on absence or failure, so console's pattern check
   * simply finds no match.
   */
  private static String customLabel(Context context, TvInputInfo input) {
    try {
      CharSequence label = input.loadCustomLabel(context);
      return label != null ? label.toString().trim() : "";
    } catch (RuntimeException broken) {
      return "";
    }
  }
}
