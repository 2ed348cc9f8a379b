package edu.zenrario.banxue;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 2130968576;
        public static int ic_notification = 2130968583;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 2131296256;
        public static int AppThemeBase = 2131296257;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131427328;
        public static int network_security_config = 2131427329;

        private xml() {}
    }
}
