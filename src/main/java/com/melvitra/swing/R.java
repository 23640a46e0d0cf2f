package com.melvitra.swing;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int base = 0x7f020002;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int ic_launcher_monochrome = 0x7f040009;
    }

    public static final class font {
        private font() {}

        public static int barlow_cond_bold = 0x7f050000;
        public static int barlow_cond_extrabold = 0x7f050001;
        public static int barlow_cond_semibold = 0x7f050002;
        public static int barlow_extrabold = 0x7f050003;
        public static int barlow_medium = 0x7f050004;
        public static int barlow_regular = 0x7f050005;
        public static int barlow_semibold = 0x7f050006;
        public static int noto_sc_black = 0x7f050007;
        public static int noto_sc_medium = 0x7f050008;
        public static int noto_sc_regular = 0x7f050009;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_SwingTrainer = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0d0000;
    }
}
