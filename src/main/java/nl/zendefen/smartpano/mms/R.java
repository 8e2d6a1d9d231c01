package nl.zendefen.smartpano.mms;

public final class R {

    public static final class array {
        public static int bitrate_labels = 2130903040;
        public static int bitrate_values = 2130903041;
        public static int exposure = 2130903042;
        public static int iso = 2130903043;
        public static int preview_frequence_labels = 2130903044;
        public static int preview_frequence_values = 2130903045;
        public static int qualities = 2130903046;
        public static int system_status_level_labels = 2130903047;
        public static int system_status_level_values = 2130903048;
        public static int widths = 2130903049;

        private array() {
        }
    }

    public static final class color {
        public static int alert = 2131099675;
        public static int background = 2131099678;
        public static int colorAccent = 2131099696;
        public static int colorBlue = 2131099697;
        public static int colorFadedWhite = 2131099698;
        public static int colorGreen = 2131099699;
        public static int colorPrimary = 2131099700;
        public static int colorRed = 2131099701;
        public static int silver = 2131099853;
        public static int switch_thumb_tint = 2131099860;
        public static int switch_track_tint = 2131099861;
        public static int verbose = 2131099866;
        public static int warning = 2131099867;

        private color() {
        }
    }

    public static final class dimen {
        public static int icon_border_size = 2131165335;
        public static int larger_icon_size = 2131165339;
        public static int paddingX = 2131165585;
        public static int paddingY = 2131165586;
        public static int system_notification_text_size = 2131165592;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int amber_circle = 2131230813;
        public static int blue_circle = 2131230816;
        public static int green_circle = 2131230830;
        public static int grey_circle = 2131230831;
        public static int hdd = 2131230832;
        public static int ic_launcher_background = 2131230836;
        public static int ic_launcher_foreground = 2131230837;
        public static int ic_mms_launcher_background = 2131230838;
        public static int logo = 2131230843;
        public static int red_circle = 2131230878;
        public static int zendefen_icon = 2131230879;

        private drawable() {
        }
    }

    public static final class id {
        public static int charge_status = 2131296351;
        public static int connect_button = 2131296367;
        public static int constrainsView = 2131296368;
        public static int controls = 2131296373;
        public static int eth_status = 2131296414;
        public static int external_storage_image = 2131296418;
        public static int gps_fix = 2131296433;
        public static int gps_float = 2131296434;
        public static int network_sheet_connectivity = 2131296527;
        public static int network_sheet_enabled_switch = 2131296528;
        public static int network_sheet_eth_ip = 2131296529;
        public static int network_sheet_hotspot_button = 2131296530;
        public static int network_sheet_mode = 2131296531;
        public static int network_sheet_progress = 2131296532;
        public static int network_sheet_reset_button = 2131296533;
        public static int network_sheet_wifi_button = 2131296534;
        public static int network_sheet_wifi_ip = 2131296535;
        public static int network_sheet_wpa_state = 2131296536;
        public static int nw_status = 2131296544;
        public static int open_connect = 2131296547;
        public static int open_network = 2131296548;
        public static int open_settings = 2131296549;
        public static int qr_label = 2131296568;
        public static int qr_view = 2131296569;
        public static int record_button = 2131296572;
        public static int recording_fragment_logo = 2131296573;
        public static int recording_fragment_title = 2131296574;
        public static int recording_splash_screen = 2131296575;
        public static int relativeLayout = 2131296578;
        public static int settings = 2131296611;
        public static int show_ip_address = 2131296616;
        public static int system_message = 2131296646;
        public static int vg_preview = 2131296702;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int connect_popup = 2131492893;
        public static int network_bottom_sheet = 2131492955;
        public static int notification = 2131492956;
        public static int settings_activity = 2131492982;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_org = 2131623937;
        public static int ic_launcher_round = 2131623938;
        public static int ic_mms_launcher = 2131623939;
        public static int ic_mms_launcher_foreground = 2131623940;
        public static int ic_mms_launcher_round = 2131623941;
        public static int timestamp = 2131623942;

        private mipmap() {
        }
    }

    public static final class string {
        public static int Settings = 2131820544;
        public static int app_name = 2131820572;
        public static int cannot_start_recording_no_gps = 2131820576;
        public static int close_smartpano = 2131820582;
        public static int connect = 2131820583;
        public static int done = 2131820585;
        public static int network = 2131820649;
        public static int network_confirm_cancel = 2131820650;
        public static int network_confirm_reset_message = 2131820651;
        public static int network_confirm_reset_title = 2131820652;
        public static int network_confirm_switch = 2131820653;
        public static int network_confirm_to_hotspot_message = 2131820654;
        public static int network_confirm_to_hotspot_title = 2131820655;
        public static int network_confirm_to_wifi_message = 2131820656;
        public static int network_confirm_to_wifi_title = 2131820657;
        public static int network_manager_enabled = 2131820658;
        public static int network_reset_config = 2131820659;
        public static int network_sheet_connectivity_label = 2131820660;
        public static int network_sheet_eth_ip_label = 2131820661;
        public static int network_sheet_mode_label = 2131820662;
        public static int network_sheet_title = 2131820663;
        public static int network_sheet_wifi_ip_label = 2131820664;
        public static int network_sheet_wpa_state_label = 2131820665;
        public static int network_switch_failed = 2131820666;
        public static int network_switch_to_hotspot = 2131820667;
        public static int network_switch_to_wifi = 2131820668;
        public static int network_switching_in_progress = 2131820669;
        public static int recording_icon_description = 2131820677;
        public static int scan_frontend_qr = 2131820678;
        public static int scan_hotspot_qr = 2131820679;
        public static int show_ip_address = 2131820681;
        public static int start_record = 2131820682;
        public static int stop_recording = 2131820684;

        private string() {
        }
    }

    public static final class style {
        public static int ActionbarStyle = 2131886080;
        public static int AppTheme = 2131886089;
        public static int Button = 2131886310;
        public static int MyTitleTextStyle = 2131886325;
        public static int ZendefenIcon = 2131886409;
        public static int Theme_SmartPanoVideo = 2131886582;

        private style() {
        }
    }

    public static final class xml {
        public static int setting_controls = 2132017152;

        private xml() {
        }
    }

    private R() {
    }
}
