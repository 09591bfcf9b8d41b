package se.galvilor.commons.android;

public final class R {
	public R() {
	}

	public static final class attr {
		public static final int swActionSearchIcon = 2130772227;
		public static final int swSearchBoxLayout = 2130772228;
	}

	public static final class drawable {
		public static final int balloon_disclosure = 2130837579;
		public static final int balloon_overlay_bg_selector = 2130837580;
		public static final int balloon_overlay_close = 2130837581;
		public static final int balloon_overlay_focused = 2130837582;
		public static final int balloon_overlay_unfocused = 2130837583;
		public static final int ic_map_dot = 2130837635;
	}

	public static final class id {
		public static final int balloon_close = 2131623945;
		public static final int balloon_disclosure = 2131624072;
		public static final int balloon_inner_layout = 2131623946;
		public static final int balloon_item_snippet = 2131624071;
		public static final int balloon_item_title = 2131624070;
		public static final int balloon_main_layout = 2131624069;
		public static final int fw_content_place_holder = 2131623947;
		public static final int fw_map_view = 2131623948;
		public static final int fw_progress_indicator = 2131623949;
		public static final int fw_sync_progress_placeholder = 2131623950;
		public static final int fw_sync_progressbar = 2131623951;
		public static final int fw_sync_status = 2131623952;
	}

	public static final class layout {
		public static final int balloon_overlay = 2130968603;
		public static final int fragment_foreground_sync_progress = 2130968621;
		public static final int list_item_with_icon_2 = 2130968628;
		public static final int map_view = 2130968629;
		public static final int shell_activity = 2130968642;
		public static final int web_view = 2130968648;
	}

	public static final class string {
		public static final int no_content = 2131230760;
		public static final int request_seed_download = 2131230761;
		public static final int request_update_download = 2131230762;
		public static final int sync_checking_updates = 2131230763;
		public static final int sync_data_is_up_to_date = 2131230764;
		public static final int sync_delta_update_failed = 2131230765;
		public static final int sync_downloading = 2131230766;
		public static final int sync_err_cleanup_failure = 2131230767;
		public static final int sync_err_generic = 2131230768;
		public static final int sync_err_no_internet_connection = 2131230769;
		public static final int sync_extracting_initial_content = 2131230770;
		public static final int sync_extracting_metadata = 2131230771;
		public static final int sync_extracting_new_content = 2131230772;
		public static final int sync_updating_data = 2131230773;
		public static final int sync_updating_db = 2131230774;
	}

	public static final class style {
		public static final int Theme_Galvilor = 2131427357;
	}

	public static final class styleable {
		public static final int[] GalvilorTheme = new int[] { 2130772227, 2130772228 };
		public static final int GalvilorTheme_swActionSearchIcon = 0;
		public static final int GalvilorTheme_swSearchBoxLayout = 1;
	}
}
