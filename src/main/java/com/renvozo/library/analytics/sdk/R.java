package com.renvozo.library.analytics.sdk;

public final class R {
    public static final class integer {

        public static final int teemo_ab_aes_version;

        public static final int teemo_et_version;

        static {
            teemo_ab_aes_version = 2131230725;
            teemo_et_version = 2131230726;
        }

        private integer() {
        }
    }

    public static final class string {

        public static final int app_name = 2131492928;

        public static final int teemo_ab_aes_key;

        public static final int teemo_app_key;

        public static final int teemo_app_password;

        public static final int teemo_rsa_key;

        static {
            teemo_ab_aes_key = 2131493208;
            teemo_app_key = 2131493209;
            teemo_app_password = 2131493210;
            teemo_rsa_key = 2131493211;
        }

        private string() {
        }
    }
}
