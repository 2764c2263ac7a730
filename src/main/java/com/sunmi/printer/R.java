package com.sunmi.printer;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f060021;
        public static int colorAccent = 0x7f06002e;
        public static int colorPrimary = 0x7f06002f;
        public static int colorPrimaryDark = 0x7f060030;
        public static int gray = 0x7f06005f;
        public static int light_gray = 0x7f060062;
        public static int white = 0x7f060306;
    }

    public static final class drawable {
        private drawable() {}
        public static int browser_icon_button_bg = 0x7f080079;
        public static int browser_key_action_bg = 0x7f08007a;
        public static int browser_key_bg = 0x7f08007b;
        public static int browser_key_done_bg = 0x7f08007c;
        public static int browser_toolbar_bg = 0x7f08007d;
        public static int card_background = 0x7f080086;
        public static int edit_text_background = 0x7f08008c;
        public static int ic_fullscreen_24 = 0x7f080090;
        public static int ic_fullscreen_exit_24 = 0x7f080091;
        public static int ic_launcher = 0x7f080093;
        public static int ic_launcher_foreground = 0x7f080094;
        public static int splash_background = 0x7f0800e4;
        public static int url_bar_bg = 0x7f0800e8;
    }

    public static final class id {
        private id() {}
        public static int action_home = 0x7f09003d;
        public static int action_logout = 0x7f09003f;
        public static int action_printer_diagnostic = 0x7f090045;
        public static int action_settings = 0x7f090046;
        public static int action_super_admin = 0x7f090047;
        public static int activate_button = 0x7f09004a;
        public static int add_device_button = 0x7f09004d;
        public static int app_logo = 0x7f090058;
        public static int browser_keyboard = 0x7f09006b;
        public static int browser_progress = 0x7f09006c;
        public static int browser_toolbar = 0x7f09006d;
        public static int btn_back = 0x7f09006e;
        public static int btn_config = 0x7f09006f;
        public static int btn_direct_print = 0x7f090070;
        public static int btn_fullscreen = 0x7f090071;
        public static int btn_go = 0x7f090072;
        public static int btn_hide_keyboard = 0x7f090073;
        public static int btn_refresh = 0x7f090074;
        public static int btn_refresh_status = 0x7f090075;
        public static int btn_restore_keyboard = 0x7f090076;
        public static int btn_self_check = 0x7f090077;
        public static int connection_status = 0x7f090091;
        public static int connection_type_spinner = 0x7f090092;
        public static int device_image = 0x7f0900ad;
        public static int device_model = 0x7f0900ae;
        public static int device_name = 0x7f0900af;
        public static int device_name_input = 0x7f0900b0;
        public static int device_size = 0x7f0900b1;
        public static int devices_recycler_view = 0x7f0900b2;
        public static int edit_browser_url_button = 0x7f0900c9;
        public static int email_edit_text = 0x7f0900cc;
        public static int fullscreen_exit_hotspot = 0x7f0900e5;
        public static int key_0 = 0x7f090106;
        public static int key_1 = 0x7f090107;
        public static int key_2 = 0x7f090108;
        public static int key_3 = 0x7f090109;
        public static int key_4 = 0x7f09010a;
        public static int key_5 = 0x7f09010b;
        public static int key_6 = 0x7f09010c;
        public static int key_7 = 0x7f09010d;
        public static int key_8 = 0x7f09010e;
        public static int key_9 = 0x7f09010f;
        public static int key_a = 0x7f090110;
        public static int key_b = 0x7f090111;
        public static int key_bs = 0x7f090112;
        public static int key_bs_num = 0x7f090113;
        public static int key_c = 0x7f090114;
        public static int key_clear = 0x7f090115;
        public static int key_colon_num = 0x7f090116;
        public static int key_d = 0x7f090117;
        public static int key_dash = 0x7f090118;
        public static int key_dash_num = 0x7f090119;
        public static int key_done = 0x7f09011a;
        public static int key_dot = 0x7f09011b;
        public static int key_dot_num = 0x7f09011c;
        public static int key_e = 0x7f09011d;
        public static int key_f = 0x7f09011e;
        public static int key_g = 0x7f09011f;
        public static int key_h = 0x7f090120;
        public static int key_http = 0x7f090121;
        public static int key_http_num = 0x7f090122;
        public static int key_https = 0x7f090123;
        public static int key_https_num = 0x7f090124;
        public static int key_i = 0x7f090125;
        public static int key_j = 0x7f090126;
        public static int key_k = 0x7f090127;
        public static int key_l = 0x7f090128;
        public static int key_m = 0x7f090129;
        public static int key_n = 0x7f09012a;
        public static int key_o = 0x7f09012b;
        public static int key_p = 0x7f09012c;
        public static int key_q = 0x7f09012d;
        public static int key_r = 0x7f09012e;
        public static int key_s = 0x7f09012f;
        public static int key_slash = 0x7f090130;
        public static int key_slash_num = 0x7f090131;
        public static int key_space = 0x7f090132;
        public static int key_t = 0x7f090133;
        public static int key_u = 0x7f090134;
        public static int key_v = 0x7f090135;
        public static int key_w = 0x7f090136;
        public static int key_x = 0x7f090137;
        public static int key_y = 0x7f090138;
        public static int key_z = 0x7f090139;
        public static int keyboard_letters_section = 0x7f09013a;
        public static int keyboard_numeric_section = 0x7f09013b;
        public static int keyboard_type_spinner = 0x7f09013c;
        public static int login_button = 0x7f090148;
        public static int model_spinner = 0x7f090167;
        public static int new_device_section = 0x7f090193;
        public static int password_edit_text = 0x7f0901b6;
        public static int preview_text = 0x7f0901c0;
        public static int print_button = 0x7f0901c1;
        public static int print_now_button = 0x7f0901c2;
        public static int print_status = 0x7f0901c3;
        public static int print_width_columns = 0x7f0901c4;
        public static int print_width_value = 0x7f0901c5;
        public static int printer_size_spinner = 0x7f0901c6;
        public static int progress_bar = 0x7f0901c7;
        public static int received_info = 0x7f0901cc;
        public static int register_button = 0x7f0901ce;
        public static int register_link = 0x7f0901cf;
        public static int reset_kiosk_button = 0x7f0901d1;
        public static int save_config_button = 0x7f0901da;
        public static int serial_edit_text = 0x7f0901f2;
        public static int splash_logo = 0x7f090206;
        public static int test_print_button = 0x7f09022a;
        public static int tv_connection = 0x7f09024b;
        public static int tv_last_result = 0x7f09024c;
        public static int tv_model = 0x7f09024d;
        public static int tv_paper = 0x7f09024e;
        public static int tv_serial = 0x7f09024f;
        public static int tv_state = 0x7f090250;
        public static int tv_version = 0x7f090251;
        public static int url_bar = 0x7f090256;
        public static int webview = 0x7f090261;
        public static int width_decrease_button = 0x7f090263;
        public static int width_increase_button = 0x7f090264;
    }

    public static final class string {
        private string() {}
        public static int activate = 0x7f11001b;
        public static int activation_hint = 0x7f11001c;
        public static int activation_title = 0x7f11001d;
        public static int app_name = 0x7f11001f;
        public static int cancel = 0x7f110027;
        public static int configuration = 0x7f11002d;
        public static int devices = 0x7f11002f;
        public static int email_hint = 0x7f110030;
        public static int intent_print_button = 0x7f110038;
        public static int intent_print_title = 0x7f110039;
        public static int login_button = 0x7f11003b;
        public static int login_title = 0x7f11003c;
        public static int logout = 0x7f11003d;
        public static int password_hint = 0x7f1100a4;
        public static int register_button = 0x7f1100aa;
        public static int register_title = 0x7f1100ab;
        public static int save = 0x7f1100ac;
        public static int test_print = 0x7f1100b4;
    }

    public static final class style {
        private style() {}
        public static int BrowserKey = 0x7f12011f;
        public static int BrowserKeyAction = 0x7f120120;
        public static int BrowserKeyActionWide = 0x7f120121;
        public static int BrowserKeyDone = 0x7f120122;
        public static int Theme_SunmiPrinter = 0x7f120275;
    }

    public static final class menu {
        private menu() {}
        public static int menu_main = 0x7f0e0000;
    }

    public static final class layout {
        private layout() {}
        public static int activity_activation = 0x7f0c001c;
        public static int activity_browser = 0x7f0c001d;
        public static int activity_configuration = 0x7f0c001e;
        public static int activity_intent_print = 0x7f0c001f;
        public static int activity_login = 0x7f0c0020;
        public static int activity_main = 0x7f0c0021;
        public static int activity_printer_diagnostic = 0x7f0c0022;
        public static int activity_splash = 0x7f0c0023;
        public static int activity_test_print = 0x7f0c0024;
        public static int item_device = 0x7f0c0035;
    }

    public static final class array {
        private array() {}
        public static int connection_types = 0x7f030000;
        public static int keyboard_types = 0x7f030001;
        public static int printer_sizes = 0x7f030002;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f140000;
    }
}
