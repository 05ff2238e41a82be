package com.elvero.mos;

/**
 * Identifiants de ressources déclarés statiquement.
 */
public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int brand = 0x7f040002;
        public static int navigationBar = 0x7f040010;
        public static int splashBackground = 0x7f040013;
        public static int statusBar = 0x7f040014;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_notification = 0x7f06001d;
        public static int splash = 0x7f06002c;
        public static int splash_branding = 0x7f06002d;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f0c0001;
        public static int channel_desc = 0x7f0c0009;
        public static int channel_name = 0x7f0c000a;
        public static int download_started = 0x7f0c001d;
        public static int file_error = 0x7f0c001f;
        public static int file_saved = 0x7f0c0020;
        public static int no_app = 0x7f0c0021;
        public static int offline_retry = 0x7f0c0022;
        public static int offline_text = 0x7f0c0023;
        public static int offline_title = 0x7f0c0024;
        public static int perm_camera_denied = 0x7f0c0025;
        public static int perm_enable = 0x7f0c0026;
        public static int perm_later = 0x7f0c0027;
        public static int perm_location_approx = 0x7f0c0028;
        public static int perm_location_denied = 0x7f0c0029;
        public static int perm_location_off = 0x7f0c002a;
        public static int perm_location_off_title = 0x7f0c002b;
        public static int perm_open_settings = 0x7f0c002c;
        public static int perm_title = 0x7f0c002d;
        public static int share_title = 0x7f0c002e;
    }

    public static final class style {
        private style() { }
        public static int Theme_MOS = 0x7f0d000c;
        public static int Theme_MOS_Starting = 0x7f0d000d;
    }

    public static final class xml {
        private xml() { }
        public static int filepaths = 0x7f0f0000;
    }
}
