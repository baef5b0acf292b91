package com.jalsalio.zentrafleet.tracker;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_card = 0x7f020000;
        public static int bg_chip = 0x7f020001;
        public static int bg_ghost = 0x7f020002;
        public static int bg_header = 0x7f020003;
        public static int bg_input = 0x7f020004;
        public static int bg_primary = 0x7f020005;
        public static int bg_stop = 0x7f020006;
        public static int dot = 0x7f020007;
        public static int ic_launcher_background = 0x7f020008;
        public static int ic_launcher_foreground = 0x7f020009;
        public static int ic_logo = 0x7f02000a;
        public static int ic_notification = 0x7f02000b;

        private drawable() {}
    }

    public static final class color {
        public static int amber = 0x7f010000;
        public static int bg = 0x7f010001;
        public static int brand = 0x7f010002;
        public static int brand_dark = 0x7f010003;
        public static int brand_soft = 0x7f010004;
        public static int card = 0x7f010005;
        public static int card2 = 0x7f010006;
        public static int hint = 0x7f010007;
        public static int ink = 0x7f010008;
        public static int line = 0x7f010009;
        public static int muted = 0x7f01000a;
        public static int rose = 0x7f01000b;
        public static int text = 0x7f01000c;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f060000;
        public static int channel_name = 0x7f060001;
        public static int notif_title = 0x7f060002;

        private string() {}
    }

    public static final class id {
        public static int accuracy = 0x7f030000;
        public static int battery = 0x7f030001;
        public static int bgLocation = 0x7f030002;
        public static int coords = 0x7f030003;
        public static int deviceId = 0x7f030004;
        public static int footer = 0x7f030005;
        public static int int10 = 0x7f030006;
        public static int int30 = 0x7f030007;
        public static int int5 = 0x7f030008;
        public static int lastFix = 0x7f030009;
        public static int openMap = 0x7f03000a;
        public static int queued = 0x7f03000b;
        public static int root = 0x7f03000c;
        public static int sent = 0x7f03000d;
        public static int serverMsg = 0x7f03000e;
        public static int serverUrl = 0x7f03000f;
        public static int speed = 0x7f030010;
        public static int statusDot = 0x7f030011;
        public static int statusText = 0x7f030012;
        public static int title = 0x7f030013;
        public static int toggle = 0x7f030014;
        public static int vehicle1 = 0x7f030015;
        public static int vehicle2 = 0x7f030016;
        public static int vehicleBadge = 0x7f030017;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_round = 0x7f050001;

        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f080000;

        private xml() {}
    }

    public static final class style {
        public static int Chip = 0x7f070000;
        public static int GhostButton = 0x7f070001;
        public static int Input = 0x7f070002;
        public static int Label = 0x7f070003;
        public static int Theme_ZentraFleet = 0x7f070004;
        public static int Value = 0x7f070005;

        private style() {}
    }
}
