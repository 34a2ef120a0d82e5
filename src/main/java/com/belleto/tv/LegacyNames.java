/*
 * Holds a package name kept Base64-encoded in the source and decoded as UTF-8 once, when the class
 * loads.
 */
package com.belleto.tv;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

final class LegacyNames {
  static final String TV_PACKAGE = decode("Y29tLmNvdWNoc3Vicy50dg==");

  private LegacyNames() {}

  private static String decode(String value) {
    return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
  }
}
