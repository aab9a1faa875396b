package fr.selsalin.tvlauncher;

public final class R {

    public static final class color {
        private color() {}
        public static int background = 0x7f05001d;
        public static int black = 0x7f050022;
        public static int border = 0x7f050023;
        public static int on_background = 0x7f050046;
        public static int on_primary = 0x7f050047;
        public static int on_surface = 0x7f050048;
        public static int primary = 0x7f050049;
        public static int surface = 0x7f050058;
        public static int surface_variant = 0x7f050059;
        public static int white = 0x7f050064;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f07005d;
        public static int ic_launcher_foreground = 0x7f07005e;
        public static int ic_logo = 0x7f07005f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001e;
    }

    public static final class style {
        private style() {}
        public static int Theme_TVLauncher = 0x7f0e010e;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int device_admin = 0x7f100002;
    }

    private R() {}
}
