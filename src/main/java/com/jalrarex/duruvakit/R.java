package com.jalrarex.duruvakit;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int app_accent = 2130903042;
        public static int app_bg = 2130903043;
        public static int app_card = 2130903044;
        public static int app_card_soft = 2130903045;
        public static int widget_active = 2130903050;
        public static int widget_bg = 2130903051;
        public static int widget_muted = 2130903052;
        public static int widget_row = 2130903053;
        public static int widget_text = 2130903054;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 2131034118;
        public static int ic_symbol = 2131034119;
        public static int widget_active_background = 2131034133;
        public static int widget_background = 2131034134;
        public static int widget_box_active_background = 2131034135;
        public static int widget_box_background = 2131034136;
        public static int widget_preview = 2131034137;
        public static int widget_preview_boxed = 2131034138;
        public static int widget_preview_circle = 2131034139;
        public static int widget_preview_prayer_horizontal = 2131034140;
        public static int widget_row_background = 2131034141;
    }

    public static final class id {
        private id() {}

        public static int boxed_grid = 2131099688;
        public static int boxed_item_1 = 2131099689;
        public static int boxed_item_2 = 2131099693;
        public static int boxed_item_3 = 2131099694;
        public static int boxed_item_4 = 2131099695;
        public static int boxed_item_5 = 2131099696;
        public static int boxed_item_6 = 2131099697;
        public static int boxed_item_7 = 2131099698;
        public static int boxed_item_8 = 2131099699;
        public static int boxed_item_9 = 2131099700;
        public static int boxed_item_10 = 2131099690;
        public static int boxed_item_11 = 2131099691;
        public static int boxed_item_12 = 2131099692;
        public static int boxed_name_1 = 2131099701;
        public static int boxed_name_2 = 2131099705;
        public static int boxed_name_3 = 2131099706;
        public static int boxed_name_4 = 2131099707;
        public static int boxed_name_5 = 2131099708;
        public static int boxed_name_6 = 2131099709;
        public static int boxed_name_7 = 2131099710;
        public static int boxed_name_8 = 2131099711;
        public static int boxed_name_9 = 2131099712;
        public static int boxed_name_10 = 2131099702;
        public static int boxed_name_11 = 2131099703;
        public static int boxed_name_12 = 2131099704;
        public static int boxed_time_1 = 2131099713;
        public static int boxed_time_2 = 2131099717;
        public static int boxed_time_3 = 2131099718;
        public static int boxed_time_4 = 2131099719;
        public static int boxed_time_5 = 2131099720;
        public static int boxed_time_6 = 2131099721;
        public static int boxed_time_7 = 2131099722;
        public static int boxed_time_8 = 2131099723;
        public static int boxed_time_9 = 2131099724;
        public static int boxed_time_10 = 2131099714;
        public static int boxed_time_11 = 2131099715;
        public static int boxed_time_12 = 2131099716;
        public static int publisher_message = 2131099740;
        public static int status = 2131099743;
        public static int widget_image = 2131099762;
        public static int widget_root = 2131099763;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131230720;
        public static int widget_boxed_times = 2131230730;
        public static int widget_duruvakit = 2131230731;
        public static int widget_prayer_times = 2131230732;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
        public static int location_permission_rationale = 2131361802;
        public static int notification_permission_rationale = 2131361803;
        public static int background_location_rationale = 2131361794;
        public static int widget_duruvakit = 2131361805;
        public static int widget_kutulu = 2131361806;
        public static int widget_vakitler = 2131361807;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131427328;
    }

    public static final class xml {
        private xml() {}

        public static int boxed_widget_info = 2131558400;
        public static int duruvakit_widget_info = 2131558401;
        public static int prayer_widget_info = 2131558402;
    }
}
