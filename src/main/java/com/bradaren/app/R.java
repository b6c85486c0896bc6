package com.bradaren.app;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131492892;
    }

    public static final class id {
        private id() {
        }

        public static int webView = 2131296721;
        public static int progressBar = 2131296589;
        public static int errorLayout = 2131296415;
        public static int retryButton = 2131296597;
        public static int refreshLayout = 2131296595;
        public static int loadingLayout = 2131296481;
        public static int loadingMessage = 2131296482;
        public static int errorMessage = 2131296416;
        public static int errorTitle = 2131296417;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int splash_screen = 2131230970;
        public static int ic_brand_mark = 2131230879;
        public static int ic_app_icon = 2131230877;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755036;
        public static int error_title = 2131755078;
        public static int error_message = 2131755077;
        public static int retry = 2131755207;
        public static int gcm_defaultSenderId = 2131755090;
        public static int google_api_key = 2131755094;
        public static int google_app_id = 2131755095;
        public static int google_crash_reporting_api_key = 2131755096;
        public static int google_storage_bucket = 2131755097;
        public static int project_id = 2131755206;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_AllSportsApp_Launcher = 2131821068;
        public static int Theme_AllSportsApp = 2131821067;
    }

    public static final class color {
        private color() {
        }

        public static int primary_blue = 2131100411;
        public static int surface_bg = 2131100427;
        public static int primary_blue_soft = 2131100412;
    }
}
