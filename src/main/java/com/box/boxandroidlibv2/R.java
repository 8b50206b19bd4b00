package com.box.boxandroidlibv2;

public final class R {
    public static final class drawable {
        public static final int boxandroidlibv2_box_background_header = 2130837508;
        public static final int boxandroidlibv2_btn_bar_press = 2130837509;
        public static final int boxandroidlibv2_btn_bar_selector = 2130837510;
        public static final int boxandroidlibv2_btn_bar_white = 2130837511;
        public static final int boxandroidlibv2_btn_cta_blue = 2130837512;
        public static final int boxandroidlibv2_btn_cta_blue_press = 2130837513;
        public static final int boxandroidlibv2_btn_cta_states = 2130837514;
        public static final int boxandroidlibv2_btn_round_blue = 2130837515;
        public static final int boxandroidlibv2_btn_round_blue_press = 2130837516;
        public static final int boxandroidlibv2_btn_toggle_round_blue_states = 2130837517;
        public static final int boxandroidlibv2_generic = 2130837518;
        public static final int boxandroidlibv2_ic_breadcrumb_arrow = 2130837519;
        public static final int boxandroidlibv2_ic_newfolder = 2130837520;
        public static final int boxandroidlibv2_ic_progress_spinner = 2130837521;
        public static final int boxandroidlibv2_icon_folder_personal = 2130837522;
        public static final int boxandroidlibv2_line_divider = 2130837523;
        public static final int boxandroidlibv2_list_item_divider = 2130837524;
        public static final int boxandroidlibv2_list_item_selector = 2130837525;
        public static final int boxandroidlibv2_list_selected_state = 2130837526;
        public static final int boxandroidlibv2_modal_divider = 2130837527;
        public static final int boxandroidlibv2_navigation_selector = 2130837528;
        public static final int boxandroidlibv2_progress_spinner = 2130837529;
        public static final int boxandroidlibv2_rectangle_light_blue = 2130837530;
        public static final int boxandroidlibv2_rectangle_light_grey = 2130837531;
    }

    public static final class id {
        public static final int PickerListView = 2131427344;
        public static final int boxItemMain = 2131427336;
        public static final int btnChoose = 2131427346;
        public static final int customTitle = 2131427342;
        public static final int folderChooserSpinner = 2131427343;
        public static final int icon = 2131427337;
        public static final int metaline = 2131427340;
        public static final int metaline_description = 2131427341;
        public static final int name = 2131427339;
        public static final int oauthview = 2131427331;
        public static final int password_edit = 2131427335;
        public static final int password_view = 2131427334;
        public static final int spinner = 2131427338;
        public static final int textView_navigationItem = 2131427347;
        public static final int transfersLayout = 2131427345;
        public static final int username_edit = 2131427333;
        public static final int username_view = 2131427332;
    }

    public static final class layout {
        public static final int boxandroidlibv2_activity_oauth = 2130903040;
        public static final int boxandroidlibv2_alert_dialog_text_entry = 2130903041;
        public static final int boxandroidlibv2_box_folder_list_item = 2130903042;
        public static final int boxandroidlibv2_box_list_item = 2130903043;
        public static final int boxandroidlibv2_custom_title = 2130903044;
        public static final int boxandroidlibv2_layout_file_picker = 2130903045;
        public static final int boxandroidlibv2_layout_folder_picker = 2130903046;
        public static final int boxandroidlibv2_layout_picker = 2130903047;
        public static final int boxandroidlibv2_navigation_dropdown_item_folder = 2130903048;
        public static final int boxandroidlibv2_navigation_item_folder = 2130903049;
    }

    public static final class string {
        public static final int CANCEL = 2131034126;
        public static final int OK = 2131034125;
        public static final int SSL_ERROR_WARNING = 2131034124;
        public static final int boxandroidlibv2_Authenticating = 2131034123;
        public static final int boxandroidlibv2_Cancel = 2131034119;
        public static final int boxandroidlibv2_Create_folder = 2131034122;
        public static final int boxandroidlibv2_Please_wait = 2131034120;
        public static final int boxandroidlibv2_Problem_fetching_folder = 2131034121;
        public static final int boxandroidlibv2_Select = 2131034118;
        public static final int boxandroidlibv2_alert_dialog_cancel = 2131034112;
        public static final int boxandroidlibv2_alert_dialog_ok = 2131034113;
        public static final int boxandroidlibv2_alert_dialog_password = 2131034114;
        public static final int boxandroidlibv2_alert_dialog_text_entry = 2131034115;
        public static final int boxandroidlibv2_alert_dialog_username = 2131034116;
        public static final int boxandroidlibv2_title_activity_oauth = 2131034117;
    }

    public static final class style {
        public static final int Theme_Boxandroidlibv2_DialogNoTitle = 2131099648;
    }
}
