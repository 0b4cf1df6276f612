package com.callalor.pro2;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int banner = 2131099648;
        public static int ic_notif = 2131099676;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131492865;
        public static int gcm_defaultSenderId = 2131492901;
        public static int google_api_key = 2131492902;
        public static int google_app_id = 2131492903;
        public static int google_crash_reporting_api_key = 2131492904;
        public static int google_storage_bucket = 2131492905;
        public static int project_id = 2131492906;
    }

    public static final class color {
        private color() {}

        public static int ic_fond = 2130968591;
        public static int notif = 2130968592;
    }

    public static final class style {
        private style() {}

        public static int Plein = 2131558400;
    }
}
