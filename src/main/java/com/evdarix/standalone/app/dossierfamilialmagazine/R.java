package com.evdarix.standalone.app.dossierfamilialmagazine;

public final class R {

    public static final class string {
        public static int app_name = 2131951645;
        public static int default_web_client_id = 2131951702;
        public static int fileprovider_authority = 2131951723;
        public static int gcm_defaultSenderId = 2131951727;
        public static int gcm_sender_id = 2131951728;
        public static int google_api_key = 2131951766;
        public static int google_app_id = 2131951767;
        public static int google_crash_reporting_api_key = 2131951768;
        public static int google_storage_bucket = 2131951769;
        public static int ks_account_login_form_title = 2131951813;
        public static int ks_account_login_signin_button_text = 2131951817;
        public static int ks_kiosk_front_issue_view_signin_button_text = 2131951867;
        public static int ks_menu_bottom_experts = 2131951880;
        public static int logs_file_provider_authority = 2131951910;
        public static int project_id = 2131952192;
    }

    public static final class font {
        public static int heebo_bold = 2131230720;
        public static int notoserif_regular = 2131230721;
    }

    public static final class color {
        public static int available_articles_indicator_end_bg_color = 2131034141;
        public static int available_articles_indicator_end_text_color = 2131034142;
        public static int available_articles_indicator_start_text_color = 2131034144;
        public static int button_contained_background_color = 2131034160;
        public static int button_contained_text_color = 2131034161;
        public static int colorAccent = 2131034176;
        public static int colorPrimary = 2131034178;
        public static int colorPrimaryDark = 2131034179;
        public static int indicator_background_color = 2131034245;
        public static int indicator_text_color = 2131034246;
        public static int logo_background_color = 2131034247;
        public static int logo_capsule_stroke_color = 2131034248;
        public static int navigation_tint_color = 2131035074;
        public static int navigation_tint_color_complement = 2131035075;
        public static int notification_icon_tint_color = 2131035078;
        public static int or_articles_bottom_button_tint_selected = 2131035162;
        public static int or_articles_bottom_button_tint_selected_dark = 2131035163;
        public static int or_articles_bottom_button_tint_selected_light = 2131035164;
        public static int or_articles_personalize_brightness_thumb = 2131035168;
        public static int or_articles_personalize_brightness_thumb_dark = 2131035169;
        public static int or_articles_personalize_brightness_thumb_light = 2131035170;
        public static int or_flat_plan_line_color = 2131035219;
        public static int or_flat_plan_selected_color = 2131035220;
        public static int or_logo_capsule_color = 2131035234;
        public static int or_logo_capsule_color_dark = 2131035235;
        public static int or_logo_capsule_color_light = 2131035236;
        public static int or_logo_capsule_stroke_color = 2131035237;
        public static int or_logo_capsule_stroke_color_dark = 2131035238;
        public static int or_logo_capsule_stroke_color_light = 2131035239;
        public static int or_navigation_button_tint = 2131035252;
        public static int or_navigation_button_tint_dark = 2131035253;
        public static int or_navigation_button_tint_light = 2131035254;
        public static int or_progress_color = 2131035276;
        public static int or_rubric_selected_background_dark = 2131035283;
        public static int or_rubric_selected_background_light = 2131035284;
        public static int or_rubric_tint = 2131035285;
        public static int or_rubric_tint_dark = 2131035286;
        public static int or_rubric_tint_light = 2131035287;
        public static int or_rubric_unselected_background_dark = 2131035288;
        public static int or_rubric_unselected_background_light = 2131035289;
        public static int or_toolbar_title_text = 2131035371;
        public static int or_toolbar_title_text_dark = 2131035372;
        public static int or_toolbar_title_text_light = 2131035373;
        public static int or_tutorial_articles_indicator_bg_color = 2131035375;
        public static int or_tutorial_articles_indicator_text_color = 2131035376;
        public static int or_tutorial_main_color = 2131035378;
        public static int reader_main_tint_color = 2131035390;
        public static int reader_main_tint_color_complement = 2131035391;
        public static int reader_main_tint_color_complement_dark = 2131035392;
        public static int reader_main_tint_color_complement_light = 2131035393;
        public static int reader_main_tint_color_dark = 2131035394;
        public static int reader_main_tint_color_dark_opacity_60 = 2131035395;
        public static int reader_main_tint_color_light = 2131035396;
        public static int reader_main_tint_color_light_opacity_60 = 2131035397;
        public static int reader_main_tint_color_opacity_60 = 2131035398;
        public static int theme_adaptive_icon_background = 2131035420;
        public static int theme_main_tint_color = 2131035421;
        public static int theme_main_tint_color_complement = 2131035422;
        public static int theme_main_tint_color_opacity_60 = 2131035423;
    }

    public static final class navigation {
        public static int debug_nav_graph = 2131755008;
    }

    public static final class xml {
        public static int network_security_config = 2132213767;
    }

    public static final class layout {
        public static int feed_item_article_double = 2131492919;
        public static int feed_item_article_simple = 2131492920;
    }

    public static final class drawable {
        public static int app_logo = 2131165303;
        public static int app_logo_light = 2131165304;
        public static int ic_baseline_phone_24 = 2131165356;
        public static int ic_lock = 2131165399;
        public static int push_small_icon = 2131165586;
        public static int tutorial_kiosk = 2131165612;
        public static int tutorial_library = 2131165613;
        public static int tutorial_reader_article = 2131165614;
        public static int tutorial_reader_pdf = 2131165615;
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
    }

    public static final class id {
        public static int DataBaseViewerFragment = 2131296260;
        public static int DebugMenuFragment = 2131296261;
        public static int SettingsFragment = 2131296270;
        public static int action_DebugMenuFragment_to_DatabaseViewerFragment = 2131296318;
        public static int action_DebugMenuFragment_to_InfoFragment = 2131296319;
        public static int action_DebugMenuFragment_to_SettingsFragment = 2131296320;
        public static int banner = 2131296420;
        public static int bottomContainer = 2131296436;
        public static int date = 2131296516;
        public static int description2 = 2131296526;
        public static int guide = 2131296654;
        public static int infoFragment = 2131296696;
        public static int nav_graph = 2131296831;
        public static int picture = 2131296921;
        public static int surtitle = 2131297082;
        public static int title = 2131297142;
        public static int video_play = 2131297183;
    }

    public static final class style {
        public static int AppTheme = 2132017163;
        public static int AppTheme_NoActionBar = 2132017165;
        public static int OneReaderTheme = 2132017562;
    }
}
