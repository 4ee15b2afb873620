package com.melnodor.senseysbrowser;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int inAppKeyboard = 2131230856;
        public static int keyboardRowsContainer = 2131230862;
        public static int keyboardHeaderRow = 2131230861;

        public static int paged_scroll_view = 2131230885;
        public static int recycler_view = 2131230893;
        public static int page_up = 2131230884;
        public static int page_down = 2131230883;

        public static int btnVoiceSearch = 2131230814;
        public static int btnKeyboard = 2131230801;
        public static int btnGo = 2131230793;
        public static int btnHome = 2131230796;
        public static int btnTopHome = 2131230811;

        public static int fullscreenContainer = 2131230843;
        public static int fullscreenOverlayControls = 2131230844;

        public static int mainLayout = 2131230867;
        public static int rootContainer = 2131230897;
        public static int videoModeMenuPanel = 2131230961;
        public static int btnWelcomeMessage = 2131230815;
        public static int btnTripTracker = 2131230812;
        public static int btnRadio = 2131230809;
        public static int btnLocalMusic = 2131230803;
        public static int btnLiveTv = 2131230802;
        public static int btnBack = 2131230787;
        public static int btnFullscreen = 2131230791;
        public static int btnVideoFitMode = 2131230813;
        public static int btnSettings = 2131230810;
        public static int progressBar = 2131230888;
        public static int topBar = 2131230951;
        public static int btnYoutube = 2131230816;
        public static int btnYtMusic = 2131230817;
        public static int btnExitFullscreen = 2131230790;
        public static int btnFullscreenHome = 2131230792;
        public static int btnCustomizeHome = 2131230789;
        public static int btnMenuVideoStandard = 2131230808;
        public static int btnMenuVideoFill = 2131230807;
        public static int btnMenuVideoCover = 2131230806;
        public static int btnMenuVideoContain = 2131230805;
        public static int tvMenuAaStatus = 2131230954;
        public static int tvMenuVideoModeTitle = 2131230955;
        public static int btnHideTopBar = 2131230795;
        public static int btnKbClear = 2131230797;
        public static int btnKbHide = 2131230798;
        public static int btnKbVoice = 2131230800;
        public static int btnKbTargetToggle = 2131230799;
        public static int urlInput = 2131230959;
        public static int btnAddCurrentFavorite = 2131230786;
        public static int btnChrome = 2131230788;
        public static int btnHideFullscreenControls = 2131230794;
        public static int topLeftCornerTrigger = 2131230952;
        public static int webViewContainer = 2131230969;
        public static int webView = 2131230968;
        public static int btnMenu = 2131230804;
        public static int menuDrawer = 2131230869;
        public static int scrollbar_thumb = 2131230902;
        public static int filler = 2131230840;
        public static int title = 2131230946;
        public static int right_icon = 2131230895;
        public static int icon = 2131230851;
        public static int container = 2131230826;
        public static int menuScrim = 2131230870;

        public static int icon_container = 2131230852;
        public static int text = 2131230940;
        public static int text_container = 2131230944;
        public static int max_width_layout = 2131230868;
    }

    public static final class layout {
        private layout() {}

        public static int activity_browser = 2131427356;
    }

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int purple_200 = 2131034334;
        public static int white = 2131034717;

        public static int purple_500 = 2131034335;
        public static int teal_200 = 2131034711;
        public static int purple_700 = 2131034336;
        public static int teal_700 = 2131034712;
    }

    public static final class style {
        private style() {}

        public static int Theme_SenseysAutoBrowser = 2131624228;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131755011;
        public static int backup_rules = 2131755009;
        public static int data_extraction_rules = 2131755010;

        public static int automotive_app_desc = 2131755008;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558429;
        public static int accessibility_phone_control_desc = 2131558427;
    }

    public static final class drawable {
        private drawable() {}

        public static int default_music_canvas = 2131165282;
    }
}
