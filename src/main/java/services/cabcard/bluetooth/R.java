package services.cabcard.bluetooth;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int colorAccent = 0x7f0600b1;

        public static final int colorPrimary = 0x7f0600b2;

        public static final int colorPrimaryDark = 0x7f0600b3;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher_background = 0x7f0801b6;

        public static final int ic_launcher_foreground = 0x7f0801b7;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f110000;

        public static final int ic_launcher_round = 0x7f110002;
    }

    public static final class raw {
        private raw() {}

        public static final int app_v8_13d_21_11_2019 = 0x7f130000;
    }

    public static final class string {
        private string() {}

        public static final int action_close = 0x7f140030;

        public static final int app_name = 0x7f14004e;

        public static final int firmware_update_failed = 0x7f1402a9;

        public static final int firmware_update_successful = 0x7f1402aa;
    }

    public static final class style {
        private style() {}

        public static final int AppTheme = 0x7f150012;
    }
}
