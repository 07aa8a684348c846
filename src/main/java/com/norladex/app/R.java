package com.norladex.app;

public final class R {
    public static final class color {
        public static final int app_accent = 2130771968;
        public static final int app_background = 2130771969;
        public static final int app_muted = 2130771970;
        public static final int app_navigation_indicator = 2130771971;
        public static final int app_surface = 2130771972;
        public static final int app_text = 2130771973;
    }

    public static final class drawable {
        public static final int ic_back = 2130837504;
        public static final int ic_compose = 2130837505;
        public static final int ic_launcher_foreground = 2130837506;
        public static final int ic_nav_chat = 2130837507;
        public static final int ic_nav_feed = 2130837508;
        public static final int ic_nav_settings = 2130837509;
        public static final int ic_nav_wallet = 2130837510;
        public static final int ic_reload = 2130837511;
        public static final int ic_share = 2130837512;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2130968576;
        public static final int back = 2130968577;
        public static final int chat = 2130968578;
        public static final int compose = 2130968579;
        public static final int compose_post = 2130968580;
        public static final int compose_wish = 2130968581;
        public static final int feed = 2130968582;
        public static final int feed_author = 2130968583;
        public static final int feed_empty = 2130968584;
        public static final int feed_item_meta = 2130968585;
        public static final int feed_kind_post = 2130968586;
        public static final int feed_kind_wish = 2130968587;
        public static final int feed_media = 2130968588;
        public static final int feed_open_post = 2130968589;
        public static final int feed_open_wish = 2130968590;
        public static final int feed_refresh = 2130968591;
        public static final int feed_unavailable = 2130968592;
        public static final int feed_web = 2130968593;
        public static final int feed_web_short = 2130968594;
        public static final int loading = 2130968595;
        public static final int no_external_handler = 2130968596;
        public static final int no_file_picker = 2130968597;
        public static final int offline_text = 2130968598;
        public static final int offline_title = 2130968599;
        public static final int reload = 2130968600;
        public static final int settings = 2130968601;
        public static final int share = 2130968602;
        public static final int try_again = 2130968603;
        public static final int wallet = 2130968604;
    }

    public static final class style {
        public static final int Theme_NorlaDex = 2131034112;
    }

    public static final class xml {
        public static final int data_extraction_rules = 2131099648;
    }
}
