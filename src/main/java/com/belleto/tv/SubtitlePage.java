/*
 * SKELETON: to be written (issue 5).
 */
package com.belleto.tv;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

final class SubtitlePage {

    enum Mode { HOME, PERMISSION, IN_APP, OVERLAY }

    interface Host {
        void leave();
        void pageLost();
        default void grantPermission() {}
        default void continueWithout() {}
        default void pickHdmi(int number) {}
    }

    final View view;

    SubtitlePage(Context context, Mode mode, Host host) {
        view = new WebView(context);
    }

    void open() {}
    void close() {}
    void key(int code) {}
    void hdmi(int number, String state, String detail) {}
    void visible(boolean shown) {}
}
