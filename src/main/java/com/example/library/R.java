package com.example.library;

public final class R {
    public static final class anim {
        public static final int actionsheet_dialog_in = 2130968576;
        public static final int actionsheet_dialog_out = 2130968577;
        public static final int my_scale_action = 2130968582;
        public static final int my_scale_finish = 2130968583;
        public static final int push_bottom_in = 2130968584;
        public static final int push_bottom_out = 2130968585;
        public static final int push_left_in = 2130968586;
        public static final int push_left_out = 2130968587;
        public static final int push_right_in = 2130968588;
        public static final int push_right_out = 2130968589;
        public static final int push_up_in = 2130968590;
        public static final int push_up_out = 2130968591;
    }

    public static final class attr {
        public static final int behindOffset = 2130771977;
        public static final int behindScrollScale = 2130771979;
        public static final int behindWidth = 2130771978;
        public static final int edge_flag = 2130771969;
        public static final int edge_size = 2130771968;
        public static final int fadeDegree = 2130771985;
        public static final int fadeEnabled = 2130771984;
        public static final int mode = 2130771974;
        public static final int selectorDrawable = 2130771987;
        public static final int selectorEnabled = 2130771986;
        public static final int shadowDrawable = 2130771982;
        public static final int shadowWidth = 2130771983;
        public static final int shadow_bottom = 2130771972;
        public static final int shadow_left = 2130771970;
        public static final int shadow_right = 2130771971;
        public static final int touchModeAbove = 2130771980;
        public static final int touchModeBehind = 2130771981;
        public static final int viewAbove = 2130771975;
        public static final int viewBehind = 2130771976;
        public static final int SwipeBackLayoutStyle = 2130771973;
    }

    public static final class color {
        public static final int black = 2131099649;
        public static final int btn_green = 2131099650;
        public static final int tab_bottom_bg = 2131099652;
        public static final int trans = 2131099653;
        public static final int white = 2131099648;
        public static final int yellow = 2131099651;
        public static final int alertdialog_line = 2131099654;
        public static final int actionsheet_blue = 2131099655;
        public static final int actionsheet_gray = 2131099657;
        public static final int actionsheet_red = 2131099656;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165184;
        public static final int activity_vertical_margin = 2131165185;
        public static final int slidingmenu_offset = 2131165190;
        public static final int text_font_14sp = 2131165186;
        public static final int text_font_16sp = 2131165187;
        public static final int text_font_18sp = 2131165188;
        public static final int text_font_20sp = 2131165189;
    }

    public static final class drawable {
        public static final int actionsheet_bottom_normal = 2130837513;
        public static final int actionsheet_bottom_pressed = 2130837514;
        public static final int actionsheet_bottom_selector = 2130837515;
        public static final int actionsheet_middle_normal = 2130837516;
        public static final int actionsheet_middle_pressed = 2130837517;
        public static final int actionsheet_middle_selector = 2130837518;
        public static final int actionsheet_single_normal = 2130837519;
        public static final int actionsheet_single_pressed = 2130837520;
        public static final int actionsheet_single_selector = 2130837521;
        public static final int actionsheet_top_normal = 2130837522;
        public static final int actionsheet_top_pressed = 2130837523;
        public static final int actionsheet_top_selector = 2130837524;
        public static final int back = 2130837540;
        public static final int ic_launcher = 2130837641;
        public static final int ex_shadow_bottom = 2130837619;
        public static final int ex_shadow_left = 2130837620;
        public static final int ex_shadow_right = 2130837621;
        public static final int ex_xlistview_arrow = 2130837622;
        public static final int ex_xlistview_arrowdown = 2130837623;
    }

    public static final class id {
        public static final int all = 2131034115;
        public static final int bottom = 2131034114;
        public static final int left = 2131034112;
        public static final int margin = 2131034117;
        public static final int right = 2131034113;
        public static final int txt_title = 2131034471;
        public static final int mainlayout = 2131034189;
        public static final int slidingmenumain = 2131034521;
        public static final int lLayout_content = 2131034541;
        public static final int txt_cancel = 2131034542;
        public static final int sLayout_content = 2131034540;
        public static final int xlistview_header_content = 2131034323;
        public static final int xlistview_header_arrow = 2131034327;
        public static final int xlistview_header_progressbar = 2131034328;
        public static final int xlistview_header_time = 2131034326;
        public static final int xlistview_header_text = 2131034324;
        public static final int xlistview_header_hint_textview = 2131034325;
        public static final int xlistview_footer_content = 2131034320;
        public static final int xlistview_footer_progressbar = 2131034321;
        public static final int xlistview_footer_hint_textview = 2131034322;
        public static final int swipe = 2131034319;
        public static final int selected_view = 2131034116;
        public static final int fullscreen = 2131034118;
    }

    public static final class layout {
        public static final int activity_base = 2130903043;
        public static final int slidingmenumain = 2130903203;
        public static final int view_actionsheet = 2130903212;
        public static final int ex_xlistview_footer = 2130903093;
        public static final int ex_xlistview_header = 2130903094;
        public static final int ex_swipeback_layout = 2130903092;
    }

    public static final class string {
        public static final int xlistview_footer_hint_normal = 2131230748;
        public static final int xlistview_footer_hint_ready = 2131230746;
        public static final int xlistview_footer_hint_no_more = 2131230747;
        public static final int xlistview_header_hint_normal = 2131230744;
        public static final int xlistview_header_hint_ready = 2131230745;
        public static final int xlistview_header_hint_loading = 2131230743;
        public static final int xlistview_header_last_time = 2131230749;
        public static final int pull_to_refresh_pull_label = 2131230750;
        public static final int pull_to_refresh_release_label = 2131230751;
        public static final int pull_to_refresh_release_label_no_more = 2131230752;
        public static final int pull_to_refresh_refreshing_label = 2131230753;
        public static final int ex_str_loading = 2131230720;
        public static final int ex_str_param_not_empty = 2131230721;
        public static final int ex_str_net_no = 2131230722;
        public static final int ex_str_device_net_type_unknown = 2131230723;
        public static final int ex_str_device_net_type_gprs = 2131230724;
        public static final int ex_str_device_net_type_edge = 2131230725;
        public static final int ex_str_device_net_type_umts = 2131230726;
        public static final int ex_str_device_net_type_cdma = 2131230727;
        public static final int ex_str_device_net_type_evdo0 = 2131230728;
        public static final int ex_str_device_net_type_evdoa = 2131230729;
        public static final int ex_str_device_net_type_1xrtt = 2131230730;
        public static final int ex_str_device_net_type_hsdpa = 2131230731;
        public static final int ex_str_device_net_type_hsupa = 2131230732;
        public static final int ex_str_device_net_type_hspa = 2131230733;
        public static final int ex_str_device_net_type_iden = 2131230734;
        public static final int ex_str_device_net_type_evdob = 2131230735;
        public static final int ex_str_device_net_type_lte = 2131230736;
        public static final int ex_str_device_net_type_ehrpd = 2131230737;
        public static final int ex_str_device_net_type_hspap = 2131230738;
        public static final int ex_str_device_phone_type_none = 2131230739;
        public static final int ex_str_device_phone_type_gsm = 2131230740;
        public static final int ex_str_device_phone_type_cmda = 2131230741;
        public static final int ex_str_device_phone_type_sip = 2131230742;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
        public static final int ActionSheetDialogAnimation = 2131296260;
        public static final int SwipeBackLayout = 2131296258;
        public static final int ActionSheetDialogStyle = 2131296259;
    }

    public static final class styleable {
        public static final int[] SlidingMenu = new int[]{2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987};
        public static final int SlidingMenu_behindOffset = 3;
        public static final int SlidingMenu_behindScrollScale = 5;
        public static final int SlidingMenu_behindWidth = 4;
        public static final int SlidingMenu_fadeDegree = 11;
        public static final int SlidingMenu_fadeEnabled = 10;
        public static final int SlidingMenu_mode = 0;
        public static final int SlidingMenu_selectorDrawable = 13;
        public static final int SlidingMenu_selectorEnabled = 12;
        public static final int SlidingMenu_shadowDrawable = 8;
        public static final int SlidingMenu_shadowWidth = 9;
        public static final int SlidingMenu_touchModeAbove = 6;
        public static final int SlidingMenu_touchModeBehind = 7;
        public static final int SlidingMenu_viewAbove = 1;
        public static final int SlidingMenu_viewBehind = 2;
        public static final int[] SwipeBackLayout = new int[]{2130771968, 2130771969, 2130771970, 2130771971, 2130771972};
        public static final int SwipeBackLayout_edge_flag = 1;
        public static final int SwipeBackLayout_edge_size = 0;
        public static final int SwipeBackLayout_shadow_bottom = 4;
        public static final int SwipeBackLayout_shadow_left = 2;
        public static final int SwipeBackLayout_shadow_right = 3;
    }
}
