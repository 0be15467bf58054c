package com.termux.x11;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int slide_in_left = 2130771993;
        public static int slide_in_right = 2130771994;
        public static int slide_out_left = 2130771995;
        public static int slide_out_right = 2130771996;
    }

    public static final class array {
        private array() {
        }

        public static int displayFilteringVariants = 2130903040;
        public static int displayResolution = 2130903041;
        public static int displayResolutionVariants = 2130903042;
        public static int ekbarPositionValues = 2130903043;
        public static int forceOrientationVariants = 2130903044;
        public static int screenIdleTimeoutEntries = 2130903045;
        public static int screenIdleTimeoutValues = 2130903046;
        public static int touchscreenInputModesEntries = 2130903047;
        public static int touchscreenInputModesValues = 2130903048;
        public static int transformCapturedPointerEntries = 2130903049;
        public static int transformCapturedPointerValues = 2130903050;
        public static int userActionsMediaKeyValues = 2130903051;
        public static int userActionsValues = 2130903052;
        public static int userActionsVolumeDownValues = 2130903053;
        public static int userActionsVolumeUpValues = 2130903054;
    }

    public static final class attr {
        private attr() {
        }

        public static int extraKeysButtonActiveBackgroundColor = 2130968728;
        public static int extraKeysButtonActiveTextColor = 2130968729;
        public static int extraKeysButtonBackgroundColor = 2130968730;
        public static int extraKeysButtonTextColor = 2130968731;
    }

    public static final class color {
        private color() {
        }

        public static int lorie_ic_launcher_background = 2131099701;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_extra_key_arrow_down = 2131230815;
        public static int ic_extra_key_arrow_left = 2131230816;
        public static int ic_extra_key_arrow_right = 2131230817;
        public static int ic_extra_key_arrow_up = 2131230818;
        public static int ic_extra_key_keyboard = 2131230819;
        public static int ic_extra_key_settings = 2131230820;
        public static int ic_x11_icon = 2131230824;
        public static int ic_zoom_in = 2131230825;
        public static int ic_zoom_out = 2131230826;
        public static int ic_zoom_reset = 2131230827;
        public static int lorie_ic_displays = 2131230828;
        public static int lorie_ic_exit = 2131230829;
        public static int lorie_ic_help = 2131230830;
        public static int lorie_ic_settings = 2131230831;
        public static int mouse_buttons = 2131230832;
        public static int no_server_signal_background = 2131230833;
    }

    public static final class id {
        private id() {
        }

        public static int activity_termux_bottom_space_view = 2131361850;
        public static int button = 2131361860;
        public static int button_left_click = 2131361862;
        public static int button_middle_click = 2131361863;
        public static int button_right_click = 2131361864;
        public static int button_visibility = 2131361865;
        public static int displays_button = 2131361883;
        public static int exit_button = 2131361887;
        public static int extra_keys_config = 2131361890;
        public static int extra_keys_config_description = 2131361891;
        public static int frame = 2131361897;
        public static int help_button = 2131361901;
        public static int lorieView = 2131361919;
        public static int mouse_button_left_click = 2131361923;
        public static int mouse_button_middle_click = 2131361924;
        public static int mouse_button_right_click = 2131361925;
        public static int mouse_buttons = 2131361926;
        public static int mouse_buttons_position = 2131361927;
        public static int mouse_buttons_secondary_layer = 2131361928;
        public static int mouse_helper_secondary_layer = 2131361929;
        public static int mouse_helper_visibility = 2131361930;
        public static int no_server_signal = 2131361933;
        public static int preferences_button = 2131361943;
        public static int stub = 2131361987;
        public static int terminal_toolbar_back_button = 2131362005;
        public static int terminal_toolbar_extra_keys = 2131362006;
        public static int terminal_toolbar_text_input = 2131362007;
        public static int terminal_toolbar_view_pager = 2131362008;
        public static int textView = 2131362013;
        public static int x11_image = 2131362037;
    }

    public static final class interpolator {
        private interpolator() {
        }

        public static int launch_task_micro_alpha = 2131492871;
        public static int launch_task_micro_ydelta = 2131492872;
    }

    public static final class layout {
        private layout() {
        }

        public static int extra_keys_config = 2131558430;
        public static int lorie_view_terminal_toolbar_extra_keys = 2131558434;
        public static int lorie_view_terminal_toolbar_text_input = 2131558435;
        public static int main_activity = 2131558436;
        public static int preference = 2131558443;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int lorie_ic_launcher = 2131623939;
        public static int lorie_ic_launcher_background = 2131623940;
        public static int lorie_ic_launcher_foreground = 2131623941;
        public static int lorie_ic_launcher_monochrome = 2131623942;
        public static int lorie_ic_launcher_round = 2131623943;
    }

    public static final class raw {
        private raw() {
        }

        public static int keep = 2131689472;
    }

    public static final class string {
        private string() {
        }

        public static int displays_button_text = 2131755045;
        public static int displays_dialog_empty = 2131755046;
        public static int displays_dialog_title = 2131755047;
        public static int exit_button_text = 2131755048;
        public static int extra_keys_config_desc = 2131755050;
        public static int help_button_text = 2131755054;
        public static int lorie_app_name = 2131755055;
        public static int lorie_notification_content_text = 2131755056;
        public static int lorie_notification_exit = 2131755057;
        public static int lorie_notification_open_preferences = 2131755058;
        public static int lorie_notification_release_pointer_and_keyboard_capture = 2131755059;
        public static int lorie_notification_restart_activity = 2131755060;
        public static int lorie_notification_toggle_additional_key_bar = 2131755061;
        public static int lorie_notification_toggle_fullscreen = 2131755062;
        public static int lorie_notification_toggle_soft_keyboard = 2131755063;
        public static int lorie_pref_PIP = 2131755064;
        public static int lorie_pref_PIP_summary = 2131755065;
        public static int lorie_pref_Reseed = 2131755066;
        public static int lorie_pref_Reseed_summary = 2131755067;
        public static int lorie_pref_adjustHeightForEK = 2131755068;
        public static int lorie_pref_adjustResolution = 2131755069;
        public static int lorie_pref_backButtonAction = 2131755070;
        public static int lorie_pref_capturedPointerSpeedFactor = 2131755071;
        public static int lorie_pref_clipboardEnable = 2131755072;
        public static int lorie_pref_configureResponseToUserActions = 2131755073;
        public static int lorie_pref_dexMetaKeyCapture = 2131755074;
        public static int lorie_pref_dexMetaKeyCapture_summary = 2131755075;
        public static int lorie_pref_displayFilteringMode = 2131755076;
        public static int lorie_pref_displayResolutionCustom = 2131755077;
        public static int lorie_pref_displayResolutionExact = 2131755078;
        public static int lorie_pref_displayResolutionMode = 2131755079;
        public static int lorie_pref_displayScale = 2131755080;
        public static int lorie_pref_displayStretch = 2131755081;
        public static int lorie_pref_ekbar = 2131755082;
        public static int lorie_pref_ekbarPosition = 2131755083;
        public static int lorie_pref_ekbarPositionIgnoreOrientation = 2131755084;
        public static int lorie_pref_enableAccessibilityService = 2131755085;
        public static int lorie_pref_enableAccessibilityServiceAutomatically = 2131755086;
        public static int lorie_pref_enableAccessibilityServiceAutomatically_summary = 2131755087;
        public static int lorie_pref_enableAccessibilityService_summary = 2131755088;
        public static int lorie_pref_enforceCharBasedInput = 2131755089;
        public static int lorie_pref_enforceCharBasedInput_summary = 2131755090;
        public static int lorie_pref_extra_keys_config = 2131755091;
        public static int lorie_pref_filterOutWinkey = 2131755092;
        public static int lorie_pref_filterOutWinkey_summary = 2131755093;
        public static int lorie_pref_forceOrientation = 2131755094;
        public static int lorie_pref_fullscreen = 2131755095;
        public static int lorie_pref_fullscreen_summary = 2131755096;
        public static int lorie_pref_hardwareKbdScancodesWorkaround = 2131755097;
        public static int lorie_pref_hardwareKbdScancodesWorkaround_summary = 2131755098;
        public static int lorie_pref_hideCutout = 2131755099;
        public static int lorie_pref_ignoreGamepadEvents = 2131755100;
        public static int lorie_pref_ignoreGamepadEvents_summary = 2131755101;
        public static int lorie_pref_kbd = 2131755102;
        public static int lorie_pref_main = 2131755103;
        public static int lorie_pref_mediaKeysAction = 2131755104;
        public static int lorie_pref_notificationButton0Action = 2131755105;
        public static int lorie_pref_notificationButton1Action = 2131755106;
        public static int lorie_pref_notificationTapAction = 2131755107;
        public static int lorie_pref_opacityEKBar = 2131755108;
        public static int lorie_pref_other = 2131755109;
        public static int lorie_pref_output = 2131755110;
        public static int lorie_pref_pauseKeyInterceptingWithEsc = 2131755111;
        public static int lorie_pref_pointer = 2131755112;
        public static int lorie_pref_pointerCapture = 2131755113;
        public static int lorie_pref_pointerCapture_summary = 2131755114;
        public static int lorie_pref_preferScancodes = 2131755115;
        public static int lorie_pref_preferScancodes_summary = 2131755116;
        public static int lorie_pref_requestNotificationPermission = 2131755117;
        public static int lorie_pref_scaleTouchpad = 2131755118;
        public static int lorie_pref_screenIdleTimeout = 2131755119;
        public static int lorie_pref_screenIdleTimeoutSystem = 2131755120;
        public static int lorie_pref_showAdditionalKbd = 2131755121;
        public static int lorie_pref_showAdditionalKbd_summary = 2131755122;
        public static int lorie_pref_showIMEWhileExternalConnected = 2131755123;
        public static int lorie_pref_showIMEWhileExternalConnected_summary = 2131755124;
        public static int lorie_pref_showMouseHelper = 2131755125;
        public static int lorie_pref_showMouseHelper_summary = 2131755126;
        public static int lorie_pref_showStylusClickOverride = 2131755127;
        public static int lorie_pref_showStylusClickOverride_summary = 2131755128;
        public static int lorie_pref_storeSecondaryDisplayPreferencesSeparately = 2131755129;
        public static int lorie_pref_storeSecondaryDisplayPreferencesSeparately_summary = 2131755130;
        public static int lorie_pref_stylusButtonContactModifierMode = 2131755131;
        public static int lorie_pref_stylusButtonContactModifierMode_summary = 2131755132;
        public static int lorie_pref_stylusIsMouse = 2131755133;
        public static int lorie_pref_stylusIsMouse_summary = 2131755134;
        public static int lorie_pref_summary_requiresExactOrCustom = 2131755135;
        public static int lorie_pref_summary_requiresIntercepting = 2131755136;
        public static int lorie_pref_summary_requiresTrackpadAndNative = 2131755137;
        public static int lorie_pref_summary_screenIdleTimeoutConflict = 2131755138;
        public static int lorie_pref_swipeDownAction = 2131755139;
        public static int lorie_pref_swipeUpAction = 2131755140;
        public static int lorie_pref_tapToMove = 2131755141;
        public static int lorie_pref_touchMode = 2131755142;
        public static int lorie_pref_transformCapturedPointer = 2131755143;
        public static int lorie_pref_useTermuxEKBarBehaviour = 2131755144;
        public static int lorie_pref_useTermuxEKBarBehaviour_summary = 2131755145;
        public static int lorie_pref_userActions = 2131755146;
        public static int lorie_pref_version = 2131755147;
        public static int lorie_pref_volumeDownAction = 2131755148;
        public static int lorie_pref_volumeUpAction = 2131755149;
        public static int lorie_pref_xrMode = 2131755150;
        public static int lorie_pref_zoomFollowsCursor = 2131755151;
        public static int no_server_signal = 2131755152;
        public static int not_connected = 2131755153;
        public static int preferences_button_text = 2131755157;
    }

    public static final class style {
        private style() {
        }

        public static int LorieAppTheme = 2131820706;
        public static int Preference_Category_Material = 2131820719;
        public static int Preference_DialogPreference_EditTextPreference_Material = 2131820724;
        public static int Preference_DialogPreference_Material = 2131820725;
        public static int Preference_Material = 2131820730;
        public static int Preference_SeekBarPreference_Material = 2131820734;
        public static int Preference_SwitchPreferenceCompat_Material = 2131820738;
    }

    public static final class xml {
        private xml() {
        }

        public static int accessibility_service_config = 2131951616;
        public static int keep = 2131951617;
        public static int lorie_shortcuts = 2131951618;
        public static int preferences = 2131951619;
    }
}
