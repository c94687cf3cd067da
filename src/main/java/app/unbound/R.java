package app.unbound;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f080001;
        public static int opening = 0x7f080009;
        public static int page_failed = 0x7f08000a;
        public static int press_exit = 0x7f08000b;
        public static int wallet_missing = 0x7f08000d;
        public static int webview_missing = 0x7f08000e;
        private string() {}
    }

    public static final class style {
        public static int Theme_Unbound = 0x7f090005;
        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;
        private drawable() {}
    }

    public static final class color {
        public static int page = 0x7f020006;
        private color() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0b0000;
        public static int network_security_config = 0x7f0b0001;
        private xml() {}
    }
}
