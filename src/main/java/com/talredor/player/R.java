package com.talredor.player;

public final class R {
    private R() {}

    public static final class color {
        public static int player_icon_background = 0x7f010000;

        private color() {}
    }

    public static final class drawable {
        public static int bg_player_app = 0x7f020000;
        public static int bg_player_button_primary = 0x7f020001;
        public static int bg_player_button_secondary = 0x7f020002;
        public static int bg_player_panel = 0x7f020003;
        public static int bg_player_qr = 0x7f020004;
        public static int bg_player_status = 0x7f020005;
        public static int bg_player_ticker = 0x7f020006;
        public static int ic_player_foreground = 0x7f020007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;

        private mipmap() {}
    }

    public static final class raw {
        public static int background = 0x7f040000;

        private raw() {}
    }

    public static final class style {
        public static int Theme_TalreDor_Player = 0x7f050000;

        private style() {}
    }
}
