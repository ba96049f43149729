package top.pmh13.mctier;

public final class R {

    /**
     * 颜色
     */
    public static final class color {

        public static int ic_launcher_background = 2130837508;

        private color() {
        }
    }

    /**
     * 图片
     */
    public static final class drawable {

        public static int ic_crown = 2130968582;

        public static int ic_gitee = 2130968583;

        public static int ic_github = 2130968584;

        public static int mctier_logo = 2130968585;

        public static int sponsor_alipay = 2130968599;

        public static int sponsor_wechat = 2130968600;

        private drawable() {
        }
    }

    /**
     * 启动图标
     */
    public static final class mipmap {

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_foreground = 2131230721;

        public static int ic_launcher_round = 2131230722;

        private mipmap() {
        }
    }

    public static final class raw {

        public static int new_msg = 2131296256;

        public static int user_joined = 2131296257;

        public static int user_left = 2131296258;

        private raw() {
        }
    }

    public static final class string {

        public static int accessibility_rc_desc = 2131361792;

        public static int app_name = 2131361796;
        private string() {
        }
    }

    public static final class style {
        public static int Theme_MCTier = 2131427337;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 2131558400;

        public static int data_extraction_rules = 2131558401;

        public static int file_paths = 2131558402;
        private xml() {
        }
    }

    private R() {
    }
}
