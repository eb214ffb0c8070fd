package rs.lib;

public final class R {

	public static final class color {

		public static final int common_google_signin_btn_text_dark = 2131820757;

		public static final int common_google_signin_btn_text_dark_default = 2131820591;

		public static final int common_google_signin_btn_text_dark_disabled = 2131820592;

		public static final int common_google_signin_btn_text_dark_focused = 2131820593;

		public static final int common_google_signin_btn_text_dark_pressed = 2131820594;

		public static final int common_google_signin_btn_text_light = 2131820758;

		public static final int common_google_signin_btn_text_light_default = 2131820595;

		public static final int common_google_signin_btn_text_light_disabled = 2131820596;

		public static final int common_google_signin_btn_text_light_focused = 2131820597;

		public static final int common_google_signin_btn_text_light_pressed = 2131820598;

		public static final int common_plus_signin_btn_text_dark = 2131820759;

		public static final int common_plus_signin_btn_text_dark_default = 2131820599;

		public static final int common_plus_signin_btn_text_dark_disabled = 2131820600;

		public static final int common_plus_signin_btn_text_dark_focused = 2131820601;

		public static final int common_plus_signin_btn_text_dark_pressed = 2131820602;

		public static final int common_plus_signin_btn_text_light = 2131820760;

		public static final int common_plus_signin_btn_text_light_default = 2131820603;

		public static final int common_plus_signin_btn_text_light_disabled = 2131820604;

		public static final int common_plus_signin_btn_text_light_focused = 2131820605;

		public static final int common_plus_signin_btn_text_light_pressed = 2131820606;
	}

	public static final class drawable {

		public static final int common_full_open_on_phone = 2130837619;

		public static final int common_google_signin_btn_icon_dark = 2130837620;

		public static final int common_google_signin_btn_icon_dark_disabled = 2130837621;

		public static final int common_google_signin_btn_icon_dark_focused = 2130837622;

		public static final int common_google_signin_btn_icon_dark_normal = 2130837623;

		public static final int common_google_signin_btn_icon_dark_pressed = 2130837624;

		public static final int common_google_signin_btn_icon_light = 2130837625;

		public static final int common_google_signin_btn_icon_light_disabled = 2130837626;

		public static final int common_google_signin_btn_icon_light_focused = 2130837627;

		public static final int common_google_signin_btn_icon_light_normal = 2130837628;

		public static final int common_google_signin_btn_icon_light_pressed = 2130837629;

		public static final int common_google_signin_btn_text_dark = 2130837630;

		public static final int common_google_signin_btn_text_dark_disabled = 2130837631;

		public static final int common_google_signin_btn_text_dark_focused = 2130837632;

		public static final int common_google_signin_btn_text_dark_normal = 2130837633;

		public static final int common_google_signin_btn_text_dark_pressed = 2130837634;

		public static final int common_google_signin_btn_text_light = 2130837635;

		public static final int common_google_signin_btn_text_light_disabled = 2130837636;

		public static final int common_google_signin_btn_text_light_focused = 2130837637;

		public static final int common_google_signin_btn_text_light_normal = 2130837638;

		public static final int common_google_signin_btn_text_light_pressed = 2130837639;

		public static final int common_ic_googleplayservices = 2130837640;

		public static final int common_plus_signin_btn_icon_dark = 2130837641;

		public static final int common_plus_signin_btn_icon_dark_disabled = 2130837642;

		public static final int common_plus_signin_btn_icon_dark_focused = 2130837643;

		public static final int common_plus_signin_btn_icon_dark_normal = 2130837644;

		public static final int common_plus_signin_btn_icon_dark_pressed = 2130837645;

		public static final int common_plus_signin_btn_icon_light = 2130837646;

		public static final int common_plus_signin_btn_icon_light_disabled = 2130837647;

		public static final int common_plus_signin_btn_icon_light_focused = 2130837648;

		public static final int common_plus_signin_btn_icon_light_normal = 2130837649;

		public static final int common_plus_signin_btn_icon_light_pressed = 2130837650;

		public static final int common_plus_signin_btn_text_dark = 2130837651;

		public static final int common_plus_signin_btn_text_dark_disabled = 2130837652;

		public static final int common_plus_signin_btn_text_dark_focused = 2130837653;

		public static final int common_plus_signin_btn_text_dark_normal = 2130837654;

		public static final int common_plus_signin_btn_text_dark_pressed = 2130837655;

		public static final int common_plus_signin_btn_text_light = 2130837656;

		public static final int common_plus_signin_btn_text_light_disabled = 2130837657;

		public static final int common_plus_signin_btn_text_light_focused = 2130837658;

		public static final int common_plus_signin_btn_text_light_normal = 2130837659;

		public static final int common_plus_signin_btn_text_light_pressed = 2130837660;

		public static final int icon = 2130837769;
	}

	public static final class id {

		public static final int adjust_height = 2131951720;

		public static final int adjust_width = 2131951721;

		public static final int auto = 2131951678;

		public static final int dark = 2131951743;

		public static final int icon_only = 2131951740;

		public static final int light = 2131951744;

		public static final int none = 2131951661;

		public static final int preference_button = 2131951903;
		public static final int progressBar = 2131951853;

		public static final int standard = 2131951741;

		public static final int wide = 2131951742;
	}

	public static final class integer {

		public static final int google_play_services_version = 2131689486;
	}

	public static final class layout {

		public static final int button_preference_layout = 2130968617;
		public static final int main = 2130968727;
	}

	public static final class raw {

		public static final int gtm_analytics = 2131296257;
	}

	public static final class string {

		public static final int app_name = 2131493114;

		public static final int common_google_play_services_enable_button = 2131492928;

		public static final int common_google_play_services_enable_text = 2131492929;

		public static final int common_google_play_services_enable_title = 2131492930;

		public static final int common_google_play_services_install_button = 2131492931;

		public static final int common_google_play_services_install_text_phone = 2131492932;

		public static final int common_google_play_services_install_text_tablet = 2131492933;

		public static final int common_google_play_services_install_title = 2131492934;

		public static final int common_google_play_services_notification_ticker = 2131492935;

		public static final int common_google_play_services_unknown_issue = 2131492936;

		public static final int common_google_play_services_unsupported_text = 2131492937;

		public static final int common_google_play_services_unsupported_title = 2131492938;

		public static final int common_google_play_services_update_button = 2131492939;

		public static final int common_google_play_services_update_text = 2131492940;

		public static final int common_google_play_services_update_title = 2131492941;

		public static final int common_google_play_services_updating_text = 2131492942;

		public static final int common_google_play_services_updating_title = 2131492943;

		public static final int common_google_play_services_wear_update_text = 2131492944;

		public static final int common_open_on_phone = 2131492945;

		public static final int common_signin_button_text = 2131492946;

		public static final int common_signin_button_text_long = 2131492947;

		public static final int hello = 2131493179;
	}

	public static final class styleable {

		public static final int[] LoadingImageView = { 2130772360, 2130772361,
				2130772362 };

		public static final int LoadingImageView_circleCrop = 2;

		public static final int LoadingImageView_imageAspectRatio = 1;

		public static final int LoadingImageView_imageAspectRatioAdjust = 0;

		public static final int[] SignInButton = { 2130772435, 2130772436,
				2130772437 };

		public static final int SignInButton_buttonSize = 0;

		public static final int SignInButton_colorScheme = 1;

		public static final int SignInButton_scopeUris = 2;
	}
}
