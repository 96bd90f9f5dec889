package com.renvozo.library.analytics.gid;

public final class R {
    public static final class string {
        public static final int app_name = 2131492928;
        public static final int teemo_ab_aes_key = 2131493208;
        public static final int teemo_app_key = 2131493209;
        public static final int teemo_app_password = 2131493210;
        public static final int teemo_rsa_key = 2131493211;

        private string() {
        }
    }

    public static final class integer {
        public static final int teemo_ab_aes_version = 2131230725;
        public static final int teemo_et_version = 2131230726;

        private integer() {
        }
    }
}
