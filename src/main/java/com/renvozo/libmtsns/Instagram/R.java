package com.renvozo.libmtsns.Instagram;

public final class R {

    public static final class drawable {
        private drawable() {
        }

        public static final int lib_sns_bg_dialog_common = 2131099848;
        public static final int lib_sns_progress_rotate = 2131099849;
        public static final int lib_sns_progressbar4 = 2131099850;
    }

    public static final class layout {
        private layout() {
        }

        public static final int lib_sns_progress_dialog = 2131296317;
        public static final int webview_content = 2131296344;
    }

    public static final class id {
        private id() {
        }

        public static final int progeress = 2131165394;
        public static final int sns_webview = 2131165434;
        public static final int txt_progress = 2131165499;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131492928;
        public static final int login_again = 2131493043;
        public static final int login_cancel = 2131493044;
        public static final int login_fail = 2131493045;
        public static final int login_first = 2131493046;
        public static final int login_success = 2131493047;
        public static final int logout_success = 2131493048;
        public static final int share_cancel = 2131493114;
        public static final int share_error_appid_nofound = 2131493115;
        public static final int share_error_connect = 2131493116;
        public static final int share_error_connect_server_timeout = 2131493117;
        public static final int share_error_loadPic = 2131493118;
        public static final int share_error_params = 2131493119;
        public static final int share_error_properties = 2131493120;
        public static final int share_error_unknow = 2131493121;
        public static final int share_fail = 2131493122;
        public static final int share_processing = 2131493124;
        public static final int share_sending = 2131493127;
        public static final int share_success = 2131493128;
        public static final int share_uninstalled_instagram = 2131493130;
        public static final int sns_authorize_need = 2131493198;
        public static final int sns_loadWebPage = 2131493199;
        public static final int sns_loginFailed_checkNetwork = 2131493200;
        public static final int sns_loginFailed_tryAgain = 2131493201;
        public static final int sns_repeat_same_msg_tips = 2131493202;
        public static final int sns_waitamoment = 2131493203;

    }

    public static final class style {
        private style() {
        }

        public static final int sns_progressdialog = 2131558789;
        public static final int sns_theme = 2131558790;
        public static final int sns_translucent = 2131558791;
        public static final int sns_webview = 2131558792;
    }

    public static final class xml {
        private xml() {
        }

        public static final int libmtsns_file_provider_path = 2131689473;
    }
}
