package com.sz.yundonging.ticket;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int theme_red=0x7f040002;
        public static final int theme_red_pressed=0x7f040003;
        public static final int theme_white=0x7f040004;
        public static final int theme_yellow=0x7f040000;
        public static final int theme_yellow_pressed=0x7f040001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
        public static final int margin_corners_radius=0x7f050002;
        public static final int size_normal=0x7f050003;
    }
    public static final class drawable {
        public static final int button=0x7f020000;
        public static final int dialog_loading_bg=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int push=0x7f020003;
        public static final int round_button_red=0x7f020004;
        public static final int round_button_yellow=0x7f020005;
    }
    public static final class id {
        public static final int action_settings=0x7f090008;
        public static final int activity_rel=0x7f090000;
        public static final int id_count=0x7f090003;
        public static final int id_notify=0x7f090002;
        public static final int id_refresh=0x7f090006;
        public static final int id_rel_button=0x7f090005;
        public static final int id_submit=0x7f090007;
        public static final int id_time=0x7f090004;
        public static final int id_yanzheng_img=0x7f090001;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int code=0x7f060005;
        public static final int code_fetch=0x7f060006;
        public static final int count=0x7f060003;
        public static final int fetch_fail=0x7f060007;
        public static final int hello_world=0x7f060002;
        public static final int time=0x7f060004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
