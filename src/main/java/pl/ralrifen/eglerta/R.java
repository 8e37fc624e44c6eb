package pl.ralrifen.eglerta;

public final class R {

    private R() {
    }

    public static final class array {
        public static final int reply_entries = 2130903041;
        public static final int reply_values = 2130903042;

        private array() {
        }
    }

    public static final class color {
        public static final int alternateBrightes = 2131099675;
        public static final int alternateDarkest = 2131099676;
        public static final int alternateMiddle = 2131099677;
        public static final int colorBackground = 2131099700;
        public static final int colorOnBackground = 2131099701;
        public static final int colorOnPrimary = 2131099702;
        public static final int colorOnSecondary = 2131099703;
        public static final int colorOnSecondaryVariant = 2131099704;
        public static final int colorPrimary = 2131099705;
        public static final int colorPrimaryVariant = 2131099706;
        public static final int colorSecondary = 2131099707;
        public static final int colorSecondaryVariant = 2131099708;
        public static final int connected = 2131099709;
        public static final int disconnected = 2131099752;
        public static final int ic_launcher_eg_background = 2131099759;
        public static final int mainBrightes = 2131100087;
        public static final int mainDarkest = 2131100088;
        public static final int mainMiddle = 2131100089;

        private color() {
        }
    }

    public static final class dimen {
        public static final int text_margin = 2131165802;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_arrow = 2131230848;
        public static final int ic_connect_connected = 2131230851;
        public static final int ic_connect_connecting = 2131230852;
        public static final int ic_connect_disconnected = 2131230853;
        public static final int ic_launcher_eg_foreground = 2131230855;
        public static final int ic_menu_settings = 2131230859;
        public static final int ic_switch_rgb = 2131230864;
        public static final int ic_switch_rgb_background = 2131230865;
        public static final int ic_switch_rgb_center = 2131230866;
        public static final int ic_switch_rgb_level_0 = 2131230867;
        public static final int ic_switch_rgb_level_1 = 2131230868;
        public static final int ic_switch_rgb_level_2 = 2131230869;
        public static final int ic_switch_rgb_level_3 = 2131230870;
        public static final int ic_switch_rgb_level_4 = 2131230871;
        public static final int ic_switch_rgb_petrol = 2131230872;
        public static final int ic_xml_cost = 2131230873;
        public static final int ic_xml_gas = 2131230874;
        public static final int ic_xml_next = 2131230875;
        public static final int ic_xml_null = 2131230876;
        public static final int ic_xml_odometer = 2131230877;
        public static final int ic_xml_petrol = 2131230878;
        public static final int ic_xml_proc = 2131230879;
        public static final int ic_xml_switch = 2131230880;
        public static final int ic_xml_switch_negative = 2131230881;
        public static final int ic_xml_switch_positive = 2131230882;
        public static final int param_popup_rounded = 2131230951;

        private drawable() {
        }
    }

    public static final class id {
        public static final int mainFragmentView = 2131296498;
        public static final int menu_connect = 2131296522;
        public static final int menu_settings = 2131296523;
        public static final int paramPopupCancelButton = 2131296584;
        public static final int paramPopupHeader = 2131296585;
        public static final int paramPopupModel = 2131296586;
        public static final int paramPopupOkButton = 2131296587;
        public static final int paramPopupScrollView = 2131296588;
        public static final int settings = 2131296644;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131492892;
        public static final int param_popup = 2131492965;
        public static final int settings_activity = 2131492985;

        private layout() {
        }
    }

    public static final class menu {
        public static final int menu_main = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher_eg = 2131689472;
        public static final int ic_launcher_eg_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int id_12345678 = 2131820544;
        public static final int id_87654321 = 2131820545;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886108;
        public static final int cancel = 2131886116;
        public static final int inj_ACTUAL = 2131886131;
        public static final int inj_CLOSE = 2131886132;
        public static final int inj_CLOSE_ERR = 2131886133;
        public static final int inj_CONNECTED = 2131886134;
        public static final int inj_CONNECTING = 2131886135;
        public static final int inj_COST_100 = 2131886136;
        public static final int inj_Clear = 2131886137;
        public static final int inj_Consumption = 2131886138;
        public static final int inj_Cost = 2131886139;
        public static final int inj_DISCONNECTED = 2131886140;
        public static final int inj_DOSES = 2131886141;
        public static final int inj_Distance = 2131886142;
        public static final int inj_EG_Injecto_Lerta = 2131886143;
        public static final int inj_ENGINE = 2131886144;
        public static final int inj_Econometer = 2131886145;
        public static final int inj_FROM_ENGINE_START = 2131886146;
        public static final int inj_From_start = 2131886147;
        public static final int inj_GAS_PRICE = 2131886148;
        public static final int inj_GAS_l100 = 2131886149;
        public static final int inj_GAS_m3100 = 2131886150;
        public static final int inj_Gas = 2131886151;
        public static final int inj_Gas_fuel_price = 2131886152;
        public static final int inj_HPS = 2131886153;
        public static final int inj_LTFT = 2131886154;
        public static final int inj_Lambda = 2131886155;
        public static final int inj_Load = 2131886156;
        public static final int inj_Loop = 2131886157;
        public static final int inj_MAP = 2131886158;
        public static final int inj_Mode = 2131886159;
        public static final int inj_NA = 2131886160;
        public static final int inj_NO_ERRORS = 2131886161;
        public static final int inj_OBD_errors = 2131886162;
        public static final int inj_OBD_readings = 2131886163;
        public static final int inj_OPEN_ERR = 2131886164;
        public static final int inj_OPEN_LOAD = 2131886165;
        public static final int inj_OPEN_TEMP = 2131886166;
        public static final int inj_PENDING = 2131886167;
        public static final int inj_PETROL_PRICE = 2131886168;
        public static final int inj_PETROL_l100 = 2131886169;
        public static final int inj_PRESURES = 2131886170;
        public static final int inj_Petrol = 2131886171;
        public static final int inj_Petrol_fuel_price = 2131886172;
        public static final int inj_Price = 2131886173;
        public static final int inj_Proportions = 2131886174;
        public static final int inj_READINGS = 2131886175;
        public static final int inj_RPM = 2131886176;
        public static final int inj_RTFT = 2131886177;
        public static final int inj_Ratio = 2131886178;
        public static final int inj_Read = 2131886179;
        public static final int inj_Readings = 2131886180;
        public static final int inj_Reducer = 2131886181;
        public static final int inj_STFT = 2131886182;
        public static final int inj_STORED = 2131886183;
        public static final int inj_Speed = 2131886184;
        public static final int inj_Status = 2131886185;
        public static final int inj_TEMPERATURES = 2131886186;
        public static final int inj_TOTAL = 2131886187;
        public static final int inj_Temperature = 2131886188;
        public static final int ok = 2131886278;
        public static final int pref_advanced = 2131886284;
        public static final int pref_autoconnect = 2131886285;
        public static final int pref_autoconnect_OFF = 2131886286;
        public static final int pref_autoconnect_ON = 2131886287;
        public static final int pref_default_XML_ID = 2131886288;
        public static final int pref_force_via_wifi = 2131886289;
        public static final int pref_ip_address = 2131886290;
        public static final int pref_ip_address_default = 2131886291;
        public static final int pref_keep_screen_ON = 2131886292;
        public static final int pref_last_XML_ID = 2131886293;
        public static final int pref_load_last_xml_id = 2131886294;
        public static final int pref_title = 2131886295;
        public static final int pref_xml_address = 2131886296;
        public static final int pref_xml_address_default = 2131886297;
        public static final int pref_xml_id_default = 2131886298;
        public static final int unit_C = 2131886303;
        public static final int unit_V = 2131886304;
        public static final int unit_bar = 2131886305;
        public static final int unit_cost = 2131886306;
        public static final int unit_cost100 = 2131886307;
        public static final int unit_km = 2131886308;
        public static final int unit_kmh = 2131886309;
        public static final int unit_l100 = 2131886310;
        public static final int unit_lh = 2131886311;
        public static final int unit_m3100 = 2131886312;
        public static final int unit_m3h = 2131886313;
        public static final int unit_mg = 2131886314;
        public static final int unit_ms = 2131886315;
        public static final int unit_proc = 2131886316;
        public static final int unit_x = 2131886317;
        public static final int xmlLoader_newFirmRequire1 = 2131886320;
        public static final int xmlLoader_newFirmRequire2 = 2131886321;
        public static final int xmlLoader_newSoftRequire1 = 2131886322;
        public static final int xmlLoader_newSoftRequire2 = 2131886323;
        public static final int xmlLoader_newSoftRequire3 = 2131886324;
        public static final int xmlLoader_newSoftRequire4 = 2131886325;
        public static final int xmlLoader_openingConnection1 = 2131886326;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_EGProtocol = 2131952161;
        public static final int Theme_EGProtocol_AlertDialogButton = 2131952162;
        public static final int Theme_EGProtocol_Button = 2131952163;
        public static final int Theme_EGProtocol_DialogAlert = 2131952164;
        public static final int Theme_EGProtocol_Label = 2131952165;

        private style() {
        }
    }

    public static final class xml {
        public static final int automotive_app_desc = 2132082688;
        public static final int backup_rules = 2132082689;
        public static final int data_extraction_rules = 2132082690;
        public static final int root_preferences = 2132082691;

        private xml() {
        }
    }
}
