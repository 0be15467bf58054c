package app.alveria;

public final class R {
    private R() {
    }

    public static final class color {
        public static int stage = 0x7f060053;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f080065;
        public static int ic_launcher_monochrome = 0x7f080066;
        public static int ic_notification = 0x7f080067;
        public static int ic_x11_icon = 0x7f080068;

        private drawable() {
        }
    }

    public static final class font {
        public static int titillium_web_black = 0x7f090000;
        public static int titillium_web_bold = 0x7f090001;
        public static int titillium_web_regular = 0x7f090002;
        public static int titillium_web_semibold = 0x7f090003;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
        public static int lorie_ic_launcher = 0x7f0e0003;
        public static int lorie_ic_launcher_background = 0x7f0e0004;
        public static int lorie_ic_launcher_foreground = 0x7f0e0005;
        public static int lorie_ic_launcher_monochrome = 0x7f0e0006;
        public static int lorie_ic_launcher_round = 0x7f0e0007;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int game_paused = 0x7f10002b;
        public static int game_playing = 0x7f10002c;
        public static int game_quitting = 0x7f10002d;
        public static int notification_channel = 0x7f100093;
        public static int quit = 0x7f100096;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_AlveRia_Launcher = 0x7f11012b;

        private style() {
        }
    }
}
