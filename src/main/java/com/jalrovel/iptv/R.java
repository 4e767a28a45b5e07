package com.jalrovel.iptv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int player_panel_bg = 2131231047;
        public static int button_bg = 2131230850;
        public static int category_bg = 2131230851;
        public static int channel_bg = 2131230852;
        public static int icon_play = 2131230965;
        public static int icon_pause = 2131230964;
        public static int icon_prev = 2131230966;
        public static int icon_next = 2131230963;
        public static int icon_rewind = 2131230969;
        public static int icon_forward = 2131230960;
        public static int icon_upload = 2131230971;
        public static int icon_refresh = 2131230968;
        public static int icon_fullscreen = 2131230961;
        public static int icon_zoom = 2131230972;
        public static int icon_ratio = 2131230967;
        public static int icon_tracks = 2131230970;
        public static int icon_info = 2131230962;
        public static int icon_fit = 2131230959;
        public static int player_control_bg = 2131231046;
        public static int action_button_bg = 2131230839;
        public static int ibba_logo = 2131230939;
        public static int ibba_logo_image = 2131230940;

        private drawable() {}
    }

    public static final class id {
        public static int mainRoot = 2131362089;
        public static int channelGroup = 2131361898;
        public static int catLive = 2131361888;
        public static int catMovies = 2131361889;
        public static int catSeries = 2131361890;
        public static int catFavorites = 2131361887;
        public static int catAll = 2131361886;
        public static int favoritesOnly = 2131362027;
        public static int activateButton = 2131361859;
        public static int deviceText = 2131361937;
        public static int uploadButton = 2131362336;
        public static int refreshButton = 2131362212;
        public static int channelList = 2131361899;
        public static int emptyText = 2131361961;
        public static int progressBar = 2131362206;
        public static int playerTouch = 2131362198;
        public static int channelOverlay = 2131361903;
        public static int playerView = 2131362199;
        public static int channelName = 2131361901;
        public static int playerTitle = 2131362197;
        public static int channelLogo = 2131361900;
        public static int favoriteButton = 2131362026;
        public static int channelNav = 2131361902;
        public static int prevChannel = 2131362205;
        public static int nextChannel = 2131362158;
        public static int rewindButton = 2131362215;
        public static int forwardButton = 2131362044;
        public static int playPauseButton = 2131362196;
        public static int tracksButton = 2131362320;
        public static int epgButton = 2131361968;
        public static int aspectButton = 2131361870;
        public static int infoButton = 2131362069;
        public static int epgBanner = 2131361967;
        public static int durationText = 2131361952;
        public static int positionText = 2131362202;
        public static int listTitle = 2131362086;
        public static int sortButton = 2131362256;
        public static int epgList = 2131361970;
        public static int epgEmpty = 2131361969;
        public static int groupSpinner = 2131362052;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131558429;
        public static int activity_player = 2131558430;
        public static int activity_epg = 2131558428;
        public static int item_channel = 2131558459;

        private layout() {}
    }

    public static final class style {
        public static int Theme_JalroVelIPTV = 2131886668;

        private style() {}
    }

    public static final class color {
        public static int black = 2131099681;
        public static int white = 2131100436;
        public static int cyan = 2131099698;
        public static int blue_light = 2131099682;
        public static int blue_stroke = 2131099683;
        public static int muted = 2131100408;
        public static int panel = 2131100412;
        public static int panel2 = 2131100413;

        private color() {}
    }

    public static final class xml {
        public static int file_paths = 2132017152;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {}
    }
}
