package com.ralretix.itrace.streaming;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02001e;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }
    public static final class string {
        public static final int network_type_lan=0x7f060053;
        public static final int network_type_mobile=0x7f060054;
        public static final int network_type_none=0x7f060055;
    }
}
