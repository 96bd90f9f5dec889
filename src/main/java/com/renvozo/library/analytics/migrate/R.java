package com.renvozo.library.analytics.migrate;

public final class R {
    public static final class integer {
        private integer() {
        }

        public static final int teemo_ab_aes_version = 0x7f080005;
        public static final int teemo_et_version = 0x7f080006;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f0c0040;
        public static final int teemo_ab_aes_key = 0x7f0c0158;
        public static final int teemo_app_key = 0x7f0c0159;
        public static final int teemo_app_password = 0x7f0c015a;
        public static final int teemo_rsa_key = 0x7f0c015b;
    }
}
