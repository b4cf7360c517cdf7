package com.ixrorix.sdk;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int dialog_20corner_bluebg = 2130771968;
        public static int dialog_4corner_bg = 2130771969;
        public static int shape_box_gray_3corner = 2130771970;
    }

    public static final class id {
        private id() {
        }

        public static int btn_login = 2130837510;
        public static int et_user_name = 2130837525;
        public static int et_user_pass = 2130837526;
        public static int linearName = 2130837527;
    }

    public static final class layout {
        private layout() {
        }

        public static int base_sdk_login = 2130903041;
    }

    public static final class style {
        private style() {
        }

        public static int ZYDialogTheme = 2131034112;
        public static int login_editText_style = 2131034113;
    }
}
