package com.example.chatty;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099682;
        public static int purple_200 = 2131099744;
        public static int purple_500 = 2131099745;
        public static int purple_700 = 2131099746;
        public static int teal_200 = 2131099759;
        public static int teal_700 = 2131099760;
        public static int white = 2131099765;

        private color() {
        }
    }

    public static final class drawable {
        public static int chatty_logo = 2131230807;
        public static int ic_splash_logo = 2131230921;
        public static int ic_stat_chat = 2131230922;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int banned_title = 2131820573;
        public static int cancel = 2131820581;
        public static int chats_title = 2131820582;
        public static int confirm_logout = 2131820604;
        public static int connected = 2131820605;
        public static int connecting = 2131820606;
        public static int disconnected = 2131820610;
        public static int display_name = 2131820611;
        public static int emoji = 2131820613;
        public static int empty_chats = 2131820614;
        public static int err_invalid_credentials = 2131820615;
        public static int err_network = 2131820616;
        public static int err_unknown = 2131820617;
        public static int err_username_taken = 2131820618;
        public static int gcm_defaultSenderId = 2131820679;
        public static int gifs = 2131820683;
        public static int google_api_key = 2131820684;
        public static int google_app_id = 2131820685;
        public static int google_crash_reporting_api_key = 2131820686;
        public static int google_storage_bucket = 2131820687;
        public static int have_account = 2131820688;
        public static int hold_to_record = 2131820689;
        public static int image = 2131820690;
        public static int language = 2131820693;
        public static int language_arabic = 2131820694;
        public static int language_english = 2131820695;
        public static int language_system = 2131820696;
        public static int last_seen = 2131820697;
        public static int login = 2131820698;
        public static int logout = 2131820699;
        public static int message_hint = 2131820757;
        public static int new_chat = 2131820759;
        public static int no_account = 2131820760;
        public static int offline = 2131820762;
        public static int online = 2131820763;
        public static int password = 2131820764;
        public static int pending_message = 2131820765;
        public static int pending_title = 2131820766;
        public static int project_id = 2131820767;
        public static int recording = 2131820770;
        public static int register = 2131820771;
        public static int rejected_title = 2131820772;
        public static int release_to_send = 2131820773;
        public static int retry = 2131820774;
        public static int search_gifs = 2131820775;
        public static int search_users = 2131820777;
        public static int send = 2131820779;
        public static int server_url = 2131820780;
        public static int server_url_default = 2131820781;
        public static int settings = 2131820782;
        public static int slide_to_cancel = 2131820783;
        public static int start_chat = 2131820784;
        public static int stickers = 2131820789;
        public static int today = 2131820793;
        public static int typing = 2131820796;
        public static int username = 2131820797;
        public static int voice = 2131820798;
        public static int yesterday = 2131820799;
        public static int you = 2131820800;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Chatty = 2131886395;
        public static int Theme_Chatty_Splash = 2131886396;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;
        public static int network_security_config = 2132017153;

        private xml() {
        }
    }
}
