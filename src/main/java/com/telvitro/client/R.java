package com.telvitro.client;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher=0x7f010000, ic_launcher_nen=0x7f010001,
                         ic_launcher_round=0x7f010002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name=0x7f020000;
        private string() {}
    }
}
