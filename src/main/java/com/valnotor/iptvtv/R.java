package com.valnotor.iptvtv;

public final class R {
    public static final class drawable {
        public static int banner     = 2131034113;
        public static int ic_launcher = 2131034223;
        public static int pitch_bg   = 2131034237;
        public static int channel_placeholder = 2131034114;
        private drawable() {}
    }
    public static final class string {
        public static int app_name = 2131492865;
        public static int playing_now = 2131492866;
        private string() {}
    }
    public static final class style {
        public static int Theme_ValnoTorIptv = 2131558447;
        private style() {}
    }
    public static final class xml {
        public static int file_paths = 2131689473;
        private xml() {}
    }
    private R() {}
}
