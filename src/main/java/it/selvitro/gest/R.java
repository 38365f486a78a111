package it.selvitro.gest;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int gest_launch_bg = 2130837523;
        public static int ic_launcher_background = 2130837524;
    }

    public static final class drawable {
        private drawable() {}

        public static int host_mark = 2130968599;
        public static int ic_apple_logo = 2130968600;
        public static int ic_google_g = 2130968607;
        public static int login_hero = 2130968608;
    }

    public static final class id {
        private id() {}

        public static int gest_dialog_full_size = 2131034170;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class string {
        private string() {}

        public static int action_cancel = 2131296256;
        public static int action_done = 2131296257;
        public static int app_name = 2131296259;
        public static int createorg_card_optional = 2131296288;
        public static int createorg_card_org = 2131296289;
        public static int createorg_email_label = 2131296290;
        public static int createorg_email_placeholder = 2131296291;
        public static int createorg_failed = 2131296292;
        public static int createorg_kicker = 2131296293;
        public static int createorg_name_label = 2131296294;
        public static int createorg_name_note = 2131296295;
        public static int createorg_name_placeholder = 2131296296;
        public static int createorg_title = 2131296297;
        public static int createorg_vat_label = 2131296298;
        public static int createorg_vat_placeholder = 2131296299;
        public static int error_title = 2131296303;
        public static int login_apple = 2131296309;
        public static int login_claim = 2131296310;
        public static int login_email = 2131296311;
        public static int login_email_placeholder = 2131296312;
        public static int login_failed = 2131296313;
        public static int login_forgot = 2131296314;
        public static int login_google = 2131296315;
        public static int login_hide_password = 2131296316;
        public static int login_no_account = 2131296317;
        public static int login_or = 2131296318;
        public static int login_password = 2131296319;
        public static int login_password_placeholder = 2131296320;
        public static int login_register = 2131296321;
        public static int login_show_password = 2131296322;
        public static int login_submit = 2131296323;
        public static int login_subtitle = 2131296324;
        public static int login_title = 2131296325;
        public static int logout_confirm = 2131296326;
        public static int logout_confirm_message = 2131296327;
        public static int logout_confirm_title = 2131296328;
        public static int menu_title = 2131296386;
        public static int noorg_create = 2131296388;
        public static int noorg_logout = 2131296389;
        public static int noorg_refresh = 2131296390;
        public static int noorg_title = 2131296391;
        public static int placeholder_coming = 2131296393;
        public static int placeholder_coming_title = 2131296394;
        public static int reset_failed = 2131296397;
        public static int reset_footer = 2131296398;
        public static int reset_header = 2131296399;
        public static int reset_send = 2131296400;
        public static int reset_sending = 2131296401;
        public static int reset_sent = 2131296402;
        public static int reset_title = 2131296403;
        public static int retry = 2131296404;
        public static int action_logout = 2131296405;
        public static int auth_email_placeholder = 2131296406;
        public static int createorg_submit = 2131296407;
        public static int createorg_submitting = 2131296408;
    }

    public static final class style {
        private style() {}

        public static int Theme_Gest = 2131361802;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131492864;
    }
}
