package com.alviro.alviro;

/**
 * The identifiers of the app's own resources. The numeric ids in here are
 * what Android uses to find a resource.
 */
public final class R {
    private R() { }

    public static final class id {
        private id() { }
        public static int main = 2131230965;
        public static int address = 2131230791;
        public static int port = 2131231079;
        public static int ask = 2131230805;
        public static int password = 2131231071;
        public static int peek = 2131231075;
        public static int theme = 2131231190;
        public static int run = 2131231096;
        public static int state = 2131231152;
        public static int grant = 2131230925;
        public static int save = 2131231097;
        public static int new_password = 2131231036, new_certificate = 2131231035;
        public static int https = 2131230937, allow_upload = 2131230797, allow_delete = 2131230796;
    }

    public static final class layout {
        private layout() { }
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558403;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_theme_light = 2131165331;
        public static int ic_theme_dark = 2131165330;
    }

    public static final class xml {
        private xml() { }
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }

    public static final class string {
        private string() { }
        public static int app_name = 2131689503;
        public static int address_label = 2131689499;
        public static int port_label = 2131689636;
        public static int password_label = 2131689630;
        public static int hide = 2131689522;
        public static int show = 2131689644;
        public static int idle = 2131689525;
        public static int serving = 2131689643;
        public static int start = 2131689647;
        public static int stop = 2131689649;
        public static int no_address = 2131689629;
        public static int grant_storage = 2131689521;
        public static int use_https = 2131689653, ask_password = 2131689505;
        public static int new_certificate = 2131689627;
        public static int new_password = 2131689628;
        public static int allow_upload = 2131689501;
        public static int allow_delete = 2131689500;
        public static int theme_switch = 2131689652, theme_light = 2131689651, theme_dark = 2131689650;
        public static int save_settings = 2131689637, saved = 2131689638;
    }

    public static final class color {
        private color() { }
        public static int black = 2131034145;
        public static int white = 2131034858;
        public static int brand = 2131034146;
        public static int on_brand = 2131034834;
        public static int brand_dark = 2131034147;
        public static int on_brand_dark = 2131034835;
    }

    public static final class style {
        private style() { }
        public static int Base_Theme_AlviRo = 2131755097;
        public static int Theme_AlviRo = 2131755560;
    }
}
