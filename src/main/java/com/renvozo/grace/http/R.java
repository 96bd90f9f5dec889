package com.renvozo.grace.http;

public final class R {

    public final static class string {
        public final static int app_name=0x7f0c0040;

        private string() {}
    }

}
