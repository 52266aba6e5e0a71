package com.telritra.live;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131230934;
        public static int ic_notification = 2131230942;
        public static int layer_background = 2131230946;
        public static int layer_foreground = 2131230947;
    }

    public static final class string {
        private string() {}

        public static int project_id = 2131886528;
        public static int google_app_id = 2131886194;
        public static int google_api_key = 2131886193;
        public static int google_crash_reporting_api_key = 2131886195;
        public static int gcm_defaultSenderId = 2131886192;
        public static int default_web_client_id = 2131886176;
        public static int app_id = 2131886117;
        public static int app_name = 2131886118;
        public static int backup_api_key = 2131886121;
        public static int deep_link_http_uri = 2131886171;
        public static int deep_link_https_uri = 2131886172;
        public static int environment_name = 2131886179;
        public static int facebook_application_id = 2131886186;
        public static int firebase_database_url = 2131886191;
        public static int google_storage_bucket = 2131886196;
        public static int googleplay_clientid = 2131886197;
        public static int sc_manifest_package_name = 2131886538;
    }

    public static final class xml {
        private xml() {}

        public static int filesharing_paths = 2132082691;
        public static int image_sharing_paths = 2132082694;
    }
}
