package com.valleto.voicechat;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 2131034141;
        public static int colorAccent = 2131034158;
        public static int colorPrimary = 2131034159;
        public static int colorPrimaryDark = 2131034160;
        public static int text_dark = 2131034762;
        public static int white = 2131034765;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_ptt_button = 2131165306;
        public static int bg_rounded_btn = 2131165307;
        public static int ic_exit = 2131165345;
        public static int ic_launcher_background = 2131165347;
        public static int ic_launcher_foreground = 2131165348;
        public static int ic_mic = 2131165352;
        public static int ic_my_icon = 2131165357;
        public static int ic_power = 2131165358;
        public static int ic_settings = 2131165360;
        public static int ic_volume_up = 2131165361;
        public static int walkie_icon = 2131165436;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnCreate10 = 2131230820;
        public static int btnCreate2 = 2131230821;
        public static int btnEnterVoiceChat = 2131230822;
        public static int btnExit = 2131230823;
        public static int btnGoogleSignIn = 2131230824;
        public static int btnJoin = 2131230825;
        public static int btnJoinRoom = 2131230826;
        public static int btnMaxVolume = 2131230827;
        public static int btnPower = 2131230828;
        public static int btnPtt = 2131230829;
        public static int etRoomCode = 2131230910;
        public static int topBar = 2131231195;
        public static int tvGeneratedCode = 2131231206;
        public static int tvInstruction = 2131231207;
        public static int tvRoomCode = 2131231208;
        public static int tvStatus = 2131231209;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_create_room = 2131427356;
        public static int activity_home = 2131427357;
        public static int activity_join_room = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_voice_chat = 2131427360;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int firebase_database_url = 2131755071;
        public static int gcm_defaultSenderId = 2131755072;
        public static int google_api_key = 2131755073;
        public static int google_app_id = 2131755074;
        public static int google_storage_bucket = 2131755075;
        public static int project_id = 2131755179;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820553;
        public static int Base_AppTheme = 2131820559;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
