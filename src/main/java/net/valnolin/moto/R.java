package net.valnolin.moto;

/** Application resource IDs. */
public final class R {
    private R() {
    }

    public static final class bool {
        public static int companion_presence_available = 2130968578;

        private bool() {
        }
    }

    public static final class drawable {
        public static int ic_bluetooth_notification = 2131165320;
        public static int ic_navigation_notification = 2131165340;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165404;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165405;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165406;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165407;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165408;
        public static int rn_edit_text_material = 2131165426;
        public static int src_assets_auth_loginsunlitroad = 2131165428;
        public static int src_assets_brand_oouappicon01 = 2131165429;
        public static int src_assets_brand_ooumark01 = 2131165430;
        public static int src_assets_images_motorcycleherotransparent = 2131165431;
        public static int src_assets_phoneicons_android = 2131165432;
        public static int src_assets_phoneicons_apple = 2131165433;
        public static int src_assets_phoneicons_google = 2131165434;
        public static int src_assets_phoneicons_honor = 2131165435;
        public static int src_assets_phoneicons_huawei = 2131165436;
        public static int src_assets_phoneicons_iqoo = 2131165437;
        public static int src_assets_phoneicons_oneplus = 2131165438;
        public static int src_assets_phoneicons_oppo = 2131165439;
        public static int src_assets_phoneicons_realme = 2131165440;
        public static int src_assets_phoneicons_samsung = 2131165441;
        public static int src_assets_phoneicons_vivo = 2131165442;
        public static int src_assets_phoneicons_xiaomi = 2131165443;
        public static int src_features_instruments_assets_classicday = 2131165444;
        public static int src_features_instruments_assets_classicnight = 2131165445;
        public static int src_features_instruments_assets_cockpitday = 2131165446;
        public static int src_features_instruments_assets_cockpitnight = 2131165447;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296327;

        private integer() {
        }
    }

    public static final class string {
        public static int amap_continue_in_background = 2131755036;
        public static int amap_continue_in_background_description = 2131755037;
        public static int amap_current_position = 2131755038;
        public static int amap_destination_search_failed = 2131755039;
        public static int amap_destination_search_failed_code = 2131755040;
        public static int amap_enable_device_location_first = 2131755041;
        public static int amap_getting_current_position = 2131755042;
        public static int amap_grant_precise_location = 2131755043;
        public static int amap_locating_current_position = 2131755044;
        public static int amap_location_permission_action = 2131755045;
        public static int amap_location_permission_continue = 2131755046;
        public static int amap_location_permission_message = 2131755047;
        public static int amap_location_required_message = 2131755048;
        public static int amap_location_required_title = 2131755049;
        public static int amap_location_retrying = 2131755050;
        public static int amap_location_timed_out = 2131755051;
        public static int amap_navigation_ended = 2131755052;
        public static int amap_navigation_init_failed = 2131755053;
        public static int amap_navigation_notification_body = 2131755054;
        public static int amap_navigation_notification_channel = 2131755055;
        public static int amap_navigation_notification_title = 2131755056;
        public static int amap_navigation_start_failed = 2131755057;
        public static int amap_no_destination_results = 2131755058;
        public static int amap_precise_location_required = 2131755059;
        public static int amap_recent_destinations = 2131755060;
        public static int amap_route_distance = 2131755061;
        public static int amap_route_failed = 2131755062;
        public static int amap_route_name = 2131755063;
        public static int amap_route_refresh = 2131755064;
        public static int amap_route_request_rejected = 2131755065;
        public static int amap_route_time = 2131755066;
        public static int amap_route_title = 2131755067;
        public static int amap_sdk_init_failed = 2131755068;
        public static int amap_search_destination = 2131755069;
        public static int amap_search_results = 2131755070;
        public static int amap_start_selected_route = 2131755071;
        public static int amap_waiting_for_location = 2131755072;
        public static int amap_waiting_for_sdk_location = 2131755073;
        public static int app_name = 2131755075;
        public static int ble_relay_access_label = 2131755077;
        public static int ble_relay_body = 2131755078;
        public static int ble_relay_channel = 2131755079;
        public static int ble_relay_stop = 2131755080;
        public static int ble_relay_title = 2131755081;
        public static int common_cancel = 2131755136;
        public static int common_open_settings = 2131755137;
        public static int common_unknown_error = 2131755138;
        public static int mirror_body = 2131755193;
        public static int mirror_stop = 2131755194;
        public static int mirror_title = 2131755195;
        public static int react_native_dev_server_ip = 2131755271;
        public static int terminal_body = 2131755291;
        public static int terminal_channel = 2131755292;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131689472;

        private raw() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820557;

        private style() {
        }
    }

    public static final class xml {
        public static int local_network_security = 2131951616;
        public static int locale_config = 2131951617;

        private xml() {
        }
    }
}
