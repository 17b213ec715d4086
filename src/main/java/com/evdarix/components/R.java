package com.evdarix.components;

public final class R {

    public static final class color {
        public static int button_contained_background_color = 2131034160;
        public static int button_contained_text_color = 2131034161;
        public static int button_grey = 2131034162;
        public static int button_grey_stroke = 2131034163;
        public static int button_outlined_stroke_color = 2131034166;
        public static int button_outlined_text_color = 2131034167;
        public static int button_pressed_dark = 2131034168;
        public static int button_pressed_light = 2131034169;
        public static int colorAccent = 2131034176;
        public static int colorPrimary = 2131034178;
        public static int colorPrimaryDark = 2131034179;
        public static int fallback_view_description = 2131034236;
        public static int fallback_view_title = 2131034237;
        public static int text_description = 2131035417;
        public static int text_subtitle = 2131035418;
        public static int text_title = 2131035419;
        public static int theme_main_tint_color = 2131035421;
    }

    public static final class id {
        public static int fallback_view_cancel_button = 2131296581;
        public static int fallback_view_description = 2131296582;
        public static int fallback_view_image = 2131296583;
        public static int fallback_view_message_group = 2131296584;
        public static int fallback_view_progress_bar = 2131296585;
        public static int fallback_view_title = 2131296586;
    }

    public static final class dimen {
        public static int border_size = 2131099737;
        public static int button_outlined_stroke_width = 2131099742;
        public static int button_padding = 2131099743;
        public static int button_radius = 2131099744;
        public static int button_size_small = 2131099745;
        public static int button_stroke_width = 2131099746;
        public static int button_stroke_width_large = 2131099747;
        public static int fallback_view_description = 2131099814;
        public static int fallback_view_illustration_size = 2131099815;
        public static int fallback_view_title = 2131099816;
        public static int icon_size = 2131099838;
        public static int illustration_size = 2131099839;
        public static int padding_extra_large = 2131100782;
        public static int padding_extra_small = 2131100783;
        public static int padding_large = 2131100784;
        public static int padding_normal = 2131100785;
        public static int padding_small = 2131100786;
        public static int text_description = 2131100830;
        public static int text_section = 2131100831;
        public static int text_size_extra_large = 2131100832;
        public static int text_size_large = 2131100833;
        public static int text_size_medium = 2131100834;
        public static int text_size_normal = 2131100835;
        public static int text_size_small = 2131100836;
        public static int text_subtitle = 2131100837;
        public static int text_title = 2131100838;
    }

    public static final class layout {
        public static int ks_fallback_view = 2131492955;
    }

    public static final class string {
        public static int default_cancel = 2131951695;
        public static int default_loading = 2131951698;
        public static int fallback_view_cancel_button = 2131951719;
        public static int fallback_view_loading_description = 2131951720;
    }

    public static final class style {
        public static int ContainedButton = 2132017450;
        public static int OutlinedButton = 2132017586;
    }
}
