/*
 * Translates Android key codes into the codes the page expects. Digits, arrows and Enter take the
 * usual DOM keyCode values, Back and the colour keys get fixed numbers, and any unmapped key gives
 * 0, which means it is not passed on.
 */
package com.belleto.tv;

import android.view.KeyEvent;

/** Maps Android key codes to the page's key codes; 0 for keys that are not passed on. */
final class PageKeys {

    static final int OK = 13;
    static final int BACK = 4;

    static final int RED = 403;
    static final int GREEN = 404;
    static final int YELLOW = 405;
    static final int BLUE = 406;

    private PageKeys() {
    }

    static int of(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Android numbers KEYCODE_0 to KEYCODE_9 as 7 to 16, so adding 41 gives 48 to 57;
            // KEYCODE_5, which is 12, becomes 53.
            return keyCode + 41;   // digit keys map to 48..57
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 40;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 38;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 37;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 39;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // D-pad centre, Enter and numpad Enter all give the same OK code.
                return OK;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // Escape works as Back, so both give 4.
                return BACK;
            case KeyEvent.KEYCODE_PROG_RED:
                return RED;
            case KeyEvent.KEYCODE_PROG_GREEN:
                return GREEN;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                return YELLOW;
            case KeyEvent.KEYCODE_PROG_BLUE:
                return BLUE;
            default:
                return 0;
        }
    }
}
