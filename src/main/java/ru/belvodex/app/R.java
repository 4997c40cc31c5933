package ru.belvodex.app;

/**
 * Resource ID reference (0x7f_TT_NNNN: package 0x7f, resource-type, entry).
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int splash_bg = 0x7f020014;
        public static int bg = 0x7f020004;
        public static int card = 0x7f020007;
        public static int ink = 0x7f02000b;
        public static int ink2 = 0x7f02000c;
        public static int line = 0x7f02000d;
        public static int accent = 0x7f020000;
        public static int accent_soft = 0x7f020001;
        public static int ok = 0x7f020010;
        public static int ok_soft = 0x7f020011;
        public static int warn = 0x7f020017;
        public static int warn_soft = 0x7f020018;
        public static int info = 0x7f020009;
        public static int info_soft = 0x7f02000a;
        public static int pro = 0x7f020012;
        public static int pro_soft = 0x7f020013;
        public static int ic_launcher_background = 0x7f020008;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int Theme_BelvoDex = 0x7f0a000a;
    }
}
