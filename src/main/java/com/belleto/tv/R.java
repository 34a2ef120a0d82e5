package com.belleto.tv;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f030000;
        public static int chooser_close = 0x7f030001;
        public static int chooser_dark = 0x7f030002;
        public static int chooser_empty = 0x7f030003;
        public static int chooser_no_access = 0x7f030004;
        public static int chooser_overlay = 0x7f030005;
        public static int chooser_overlay_button = 0x7f030006;
        public static int chooser_pick = 0x7f030007;
        public static int chooser_play_build = 0x7f030008;
        public static int chooser_plugged = 0x7f030009;
        public static int chooser_still_dark = 0x7f03000a;
        public static int old_app_later = 0x7f03000b;
        public static int old_app_manual = 0x7f03000c;
        public static int old_app_remove = 0x7f03000d;
        public static int old_app_text = 0x7f03000e;
        public static int old_app_title = 0x7f03000f;
        public static int overlay_notice = 0x7f030010;
        public static int permission_how = 0x7f030011;
        public static int permission_settings_missing = 0x7f030012;
        public static int press_input_again = 0x7f030013;
        public static int to_overlay_chosen = 0x7f030014;
        public static int to_overlay_dark = 0x7f030015;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int banner = 0x7f010000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int icon = 0x7f020000;
    }
}
