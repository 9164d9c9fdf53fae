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
        public static int txtFullName = 0x7f0700c0;
        public static int txtMobile = 0x7f0700c1;
        public static int txtNationalCode = 0x7f0700c2;
        public static int txtCarBrand = 0x7f0700c3;
        public static int txtCarModel = 0x7f0700c4;
        public static int txtAddress = 0x7f0700c5;
        public static int spnCarType = 0x7f0700c6;
        public static int txtSelectedClass = 0x7f0700c7;
        public static int txtReviewStatus = 0x7f0700c8;
        public static int txtStatus = 0x7f0700c9;
        public static int btnSaveProfile = 0x7f0700ca;
        public static int imgSelfieWithCar = 0x7f0700cb;
        public static int imgVehicleCard = 0x7f0700cc;
        public static int imgNationalCard = 0x7f0700cd;
        public static int imgInsurance = 0x7f0700ce;
        public static int imgLicense = 0x7f0700cf;
        public static int btnBackProfile = 0x7f0700d0;
        public static int btnPickSelfieWithCar = 0x7f0700d1;
        public static int btnPickVehicleCard = 0x7f0700d2;
        public static int btnPickNationalCard = 0x7f0700d3;
        public static int btnPickInsurance = 0x7f0700d4;
        public static int btnPickLicense = 0x7f0700d5;
        public static int txtLoginMobile = 0x7f0700d6;
        public static int txtLoginCode = 0x7f0700d7;
        public static int btnSendCode = 0x7f0700d8;
        public static int btnVerifyCode = 0x7f0700d9;
        public static int btnOpenProfile = 0x7f0700da;
        public static int btnOpenTrips = 0x7f0700db;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_driver_profile = 0x7f0a001b;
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
