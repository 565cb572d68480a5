package com.ixlebex.probe;

public final class R {
    private R() {}

    public static final class bool {
        public static int ui_light_system_bars = 2130968579;

        private bool() {}
    }

    public static final class color {
        public static int app_launcher_background = 2131034141;
        public static int ui_background = 2131035057;
        public static int ui_error = 2131035058;
        public static int ui_muted = 2131035059;
        public static int ui_navigation_bar = 2131035060;
        public static int ui_on_primary = 2131035061;
        public static int ui_on_surface = 2131035062;
        public static int ui_outline = 2131035063;
        public static int ui_primary = 2131035064;
        public static int ui_primary_container = 2131035065;
        public static int ui_success = 2131035066;
        public static int ui_surface = 2131035067;
        public static int ui_surface_variant = 2131035068;
        public static int ui_warning = 2131035069;

        private color() {}
    }

    public static final class dimen {
        public static int ui_card_padding = 2131100679;
        public static int ui_content_max_width = 2131100680;
        public static int ui_corner = 2131100681;
        public static int ui_page_padding = 2131100682;

        private dimen() {}
    }

    public static final class drawable {
        public static int bg_ui_field = 2131165305;
        public static int bg_ui_icon = 2131165306;
        public static int bg_ui_nav_indicator = 2131165307;
        public static int ic_launcher_foreground = 2131165333;
        public static int ic_ui_back = 2131165343;
        public static int ic_ui_chevron = 2131165344;
        public static int ic_ui_ledger = 2131165345;
        public static int ic_ui_printer = 2131165346;
        public static int ic_ui_records = 2131165347;
        public static int ic_ui_settings = 2131165348;

        private drawable() {}
    }

    public static final class id {
        public static int advanced_panel = 2131230792;
        public static int btn_back = 2131230823;
        public static int btn_battery_settings = 2131230824;
        public static int btn_bluetooth_settings = 2131230825;
        public static int btn_check_local_storage = 2131230826;
        public static int btn_device_dashboard = 2131230827;
        public static int btn_forget_workbench = 2131230828;
        public static int btn_notification_settings = 2131230829;
        public static int btn_pause_printer = 2131230830;
        public static int btn_permissions = 2131230831;
        public static int btn_primary = 2131230832;
        public static int btn_reconnect_printer = 2131230833;
        public static int btn_refresh_devices = 2131230834;
        public static int btn_repair_workbench = 2131230835;
        public static int btn_save_local_printer = 2131230836;
        public static int btn_save_settings = 2131230837;
        public static int btn_settings = 2131230838;
        public static int btn_stop_agent = 2131230839;
        public static int btn_toggle_advanced = 2131230840;
        public static int btn_toggle_maintenance = 2131230841;
        public static int home_notice = 2131230957;
        public static int home_printer_state = 2131230958;
        public static int home_queue_count = 2131230959;
        public static int home_service_state = 2131230960;
        public static int home_status_detail = 2131230961;
        public static int home_status_icon = 2131230962;
        public static int home_status_title = 2131230963;
        public static int local_cloud = 2131230992;
        public static int local_connection = 2131230993;
        public static int local_diagnosis = 2131230994;
        public static int local_inpatient = 2131230995;
        public static int local_ledger = 2131230996;
        public static int local_lookup = 2131230997;
        public static int local_message = 2131230998;
        public static int local_page_title = 2131230999;
        public static int local_preview_button = 2131231000;
        public static int local_preview_image = 2131231001;
        public static int local_preview_number = 2131231002;
        public static int local_print_panel = 2131231003;
        public static int local_print_tab = 2131231004;
        public static int local_profile = 2131231005;
        public static int local_records_list = 2131231006;
        public static int local_records_more = 2131231007;
        public static int local_records_panel = 2131231008;
        public static int local_records_query = 2131231009;
        public static int local_records_search = 2131231010;
        public static int local_records_tab = 2131231011;
        public static int local_settings = 2131231012;
        public static int local_submit = 2131231013;
        public static int local_sync = 2131231014;
        public static int maintenance_panel = 2131231016;
        public static int page_content = 2131231119;
        public static int page_root = 2131231120;
        public static int page_scroll = 2131231121;
        public static int record_edit_age = 2131231140;
        public static int record_edit_diagnosis = 2131231141;
        public static int record_edit_duration = 2131231142;
        public static int record_edit_inpatient = 2131231143;
        public static int record_edit_laterality = 2131231144;
        public static int record_edit_operator = 2131231145;
        public static int record_edit_pain_site = 2131231146;
        public static int record_edit_reason = 2131231147;
        public static int settings_background_summary = 2131231181;
        public static int settings_operation_text = 2131231182;
        public static int settings_permission_summary = 2131231183;
        public static int settings_printer_input = 2131231184;
        public static int settings_printer_selector = 2131231185;
        public static int settings_printer_summary = 2131231186;
        public static int settings_server_input = 2131231187;
        public static int settings_token_input = 2131231188;
        public static int settings_token_summary = 2131231189;
        public static int settings_workbench_summary = 2131231190;
        public static int switch_boot_restore = 2131231230;
        public static int workbench_error = 2131231299;
        public static int workbench_local = 2131231300;
        public static int workbench_retry = 2131231301;
        public static int workbench_settings = 2131231302;
        public static int workbench_web = 2131231303;

        private id() {}
    }

    public static final class layout {
        public static int activity_local_workbench = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_settings = 2131427358;
        public static int activity_workbench = 2131427359;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int ShapeAppearance_Probe_Dialog = 2131755430;
        public static int ThemeOverlay_Probe_Dialog = 2131755827;
        public static int Theme_Probe = 2131755705;
        public static int Theme_Probe_Base = 2131755706;
        public static int Ui_Body = 2131755828;
        public static int Ui_Card = 2131755829;
        public static int Ui_Help = 2131755830;
        public static int Ui_Input = 2131755831;
        public static int Ui_OutlinedButton = 2131755832;
        public static int Ui_PrimaryButton = 2131755833;
        public static int Ui_Section = 2131755834;
        public static int Ui_TextButton = 2131755835;
        public static int Ui_Title = 2131755836;

        private style() {}
    }
}
