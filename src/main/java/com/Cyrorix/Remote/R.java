package com.Cyrorix.Remote;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int app_bg=0x7f050000;
        public static final int header_bg=0x7f050001;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int logo=0x7f020001;
    }
    public static final class id {
        public static final int MainLayout=0x7f080006;
        public static final int about=0x7f080010;
        public static final int button_scan=0x7f080004;
        public static final int dataOut=0x7f080008;
        public static final int header=0x7f080007;
        public static final int logo=0x7f080009;
        public static final int newLicense=0x7f08000c;
        public static final int newMeter=0x7f08000b;
        public static final int new_devices=0x7f080003;
        public static final int paired_devices=0x7f080001;
        public static final int returnSetup=0x7f08000a;
        public static final int settings=0x7f08000f;
        public static final int textSize=0x7f08000e;
        public static final int title_license=0x7f080005;
        public static final int title_new_devices=0x7f080002;
        public static final int title_paired_devices=0x7f080000;
        public static final int viewLicense=0x7f08000d;
    }
    public static final class layout {
        public static final int device_list=0x7f030000;
        public static final int device_name=0x7f030001;
        public static final int license=0x7f030002;
        public static final int main=0x7f030003;
    }
    public static final class menu {
        public static final int discover=0x7f070000;
        public static final int main=0x7f070001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int long_app_name=0x7f060001;
        public static final int caption_idle=0x7f060002;
        public static final int caption_lic_check=0x7f060003;
        public static final int caption_enabling=0x7f060004;
        public static final int caption_license=0x7f060005;
        public static final int caption_scanning=0x7f060006;
        public static final int caption_btcycle=0x7f060007;
        public static final int caption_connecting=0x7f060008;
        public static final int caption_connected=0x7f060009;
        public static final int title_license=0x7f06000a;
        public static final int scanning=0x7f06000b;
        public static final int select_device=0x7f06000c;
        public static final int none_paired=0x7f06000d;
        public static final int none_found=0x7f06000e;
        public static final int title_paired_devices=0x7f06000f;
        public static final int title_other_devices=0x7f060010;
        public static final int button_scan=0x7f060011;
        public static final int title_preferences=0x7f060012;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
