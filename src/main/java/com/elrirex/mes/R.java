package com.elrirex.mes;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 0x7f040001;
        public static int ic_launcher_foreground = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_ElrirexMes = 0x7f0b0008;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
    }
}
