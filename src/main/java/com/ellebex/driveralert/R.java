package com.ellebex.driveralert;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f040021;
        public static int ic_launcher_background = 0x7f04003f;
        public static int ellebex_gold = 0x7f040062;
        public static int white = 0x7f040065;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f060074;
        public static int ic_launcher_foreground = 0x7f060075;
        public static int ic_stat_ellebex = 0x7f060076;
        public static int ellebex_logo = 0x7f060083;

        private drawable() {
        }
    }

    public static final class id {
        public static int main = 0x7f0700bb;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0a001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_foreground = 0x7f0b0001;
        public static int ic_launcher_monochrome = 0x7f0b0002;
        public static int ic_launcher_round = 0x7f0b0003;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int ellebex_alert = 0x7f0c0001;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int gcm_defaultSenderId = 0x7f0d0030;
        public static int google_api_key = 0x7f0d0031;
        public static int google_app_id = 0x7f0d0032;
        public static int google_crash_reporting_api_key = 0x7f0d0033;
        public static int google_storage_bucket = 0x7f0d0034;
        public static int project_id = 0x7f0d0035;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;

        private xml() {
        }
    }
}
