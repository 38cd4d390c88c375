package app.talrerix.mobile;

public final class R {
    private R() {}

    public static final class id {
        public static int webview = 2131230921;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int capacitor_bridge_layout_main = 2131427357;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int title_activity_main = 2131624002;
        public static int package_name = 2131623998;
        public static int custom_url_scheme = 2131623990;
        public static int gcm_defaultSenderId = 2131623992;
        public static int project_id = 2131623999;
        public static int google_app_id = 2131623994;
        public static int google_api_key = 2131623993;
        public static int google_storage_bucket = 2131623996;
        public static int google_crash_reporting_api_key = 2131623995;

        private string() {}
    }

    public static final class raw {
        public static int talrerix_dating_message = 2131558406;
        public static int talrerix_dating_call = 2131558405;
        public static int talrerix_chats_message = 2131558404;
        public static int talrerix_chats_call = 2131558403;
        public static int talrerix_beauty_message = 2131558402;
        public static int talrerix_beauty_call = 2131558401;
        public static int talrerix_market_message = 2131558408;
        public static int talrerix_market_call = 2131558407;

        private raw() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165302;
        public static int talrerix_launcher_inset = 2131165305;
        public static int ic_notification_talrerix = 2131165303;
        public static int ic_launcher_background = 2131165301;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034179;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme = 2131689477;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;

        private xml() {}
    }
}
