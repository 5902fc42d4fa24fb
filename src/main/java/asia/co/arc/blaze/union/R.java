package asia.co.arc.blaze.union;

public final class R {

    public static final class color {
        public static final int colorAccent = 0x7f050029;
        public static final int colorPrimary = 0x7f05002a;
        public static final int colorPrimaryDark = 0x7f05002b;
        public static final int ic_launcher_background = 0x7f050041;

        private color() {
        }
    }


    public static final class drawable {
        public static final int ic_launcher_background = 0x7f07006c;

        private drawable() {
        }
    }



    public static final class mipmap {
        public static final int ic_launcher = 0x7f0c0000;
        public static final int ic_launcher_foreground = 0x7f0c0001;
        public static final int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }


    public static final class string {
        public static final int app_name = 0x7f0d001c;

        private string() {
        }
    }


    public static final class style {
        public static final int AppTheme = 0x7f0e0005;

        private style() {
        }
    }


    public static final class xml {
        public static final int locales_config = 0x7f100000;

        private xml() {
        }
    }

    private R() {
    }
}
