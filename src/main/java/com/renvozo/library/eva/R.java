package com.renvozo.library.eva;

public final class R {
    public static final class bool {
        /**
         * 根据该bool值判断是否需要校验
         */
        public static final int eva_is_verify = 0x7f030003;

        private bool() {
        }
    }
}
