package com.ralretix.itrace.codec;

public final class R {

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
    }

    public static final class string {
        public static final int app_name = 2131099655;
        public static final int network_type_lan = 2131099731;
        public static final int network_type_mobile = 2131099732;
        public static final int network_type_none = 2131099733;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837534;
    }
}
