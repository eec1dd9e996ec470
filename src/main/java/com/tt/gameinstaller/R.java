package com.tt.gameinstaller;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int icon = 2131558400;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int bg_button_primary = 2131165306;
        public static int bg_button_secondary = 2131165307;
        public static int bg_card = 2131165308;
        public static int bg_check_item = 2131165309;
        public static int bg_game_cover = 2131165310;
        public static int bg_gradient = 2131165311;
        public static int bg_gradient_green = 2131165312;
        public static int bg_progress = 2131165313;
        public static int bg_progress_fill = 2131165314;
        public static int bg_round_white = 2131165315;
        public static int ic_arrow_back = 2131165329;
        public static int ic_check_circle = 2131165337;
        public static int ic_download = 2131165340;
        public static int ic_error = 2131165341;
        public static int ic_game = 2131165344;
        public static int ic_launcher_background = 2131165346;
        public static int ic_launcher_foreground = 2131165347;
        public static int ic_more = 2131165351;
        public static int ic_star = 2131165358;
        public static int ic_tag = 2131165359;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnInstall = 2131230828;
        public static int btnNegative = 2131230829;
        public static int btnPositive = 2131230830;
        public static int buttonContainer = 2131230832;
        public static int checkDataPermission = 2131230847;
        public static int checkItemDescription = 2131230848;
        public static int checkItemTitle = 2131230849;
        public static int checkItemsContainer = 2131230850;
        public static int checkObbPermission = 2131230851;
        public static int checkPermission = 2131230852;
        public static int checkStorage = 2131230853;
        public static int checksContainer = 2131230857;
        public static int dialogTitle = 2131230894;
        public static int gameCoverIcon = 2131230951;
        public static int gameName = 2131230952;
        public static int gameSize = 2131230953;
        public static int gameVersion = 2131230954;
        public static int iconCheck = 2131230974;
        public static int iconError = 2131230975;
        public static int iconLoading = 2131230976;
        public static int main = 2131231006;
        public static int progressContainer = 2131231128;
        public static int progressDetail = 2131231129;
        public static int progressIndicator = 2131231130;
        public static int progressTitle = 2131231131;
        public static int topContainer = 2131231245;

        private id() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
        public static int network_security_config = 2131886087;

        private xml() {
        }
    }

    public static final class layout {
        public static int activity_home = 2131427373;
        public static int activity_main = 2131427374;
        public static int dialog_check_status = 2131427391;
        public static int item_check = 2131427394;

        private layout() {
        }
    }

    public static final class style {
        public static int Base_Theme_GameInstaller = 2131755096;
        public static int Theme_GameInstaller = 2131755628;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int app_name_display = 2131689501;
        public static int btn_cancel = 2131689508;
        public static int btn_clean_storage = 2131689509;
        public static int btn_done = 2131689510;
        public static int btn_install = 2131689511;
        public static int btn_manual_install = 2131689512;
        public static int btn_open = 2131689513;
        public static int btn_retry = 2131689514;
        public static int btn_start_install = 2131689515;
        public static int btn_update = 2131689516;
        public static int cancel_install = 2131689524;
        public static int check_not_installed = 2131689528;
        public static int check_storage = 2131689529;
        public static int check_storage_available = 2131689530;
        public static int check_title = 2131689531;
        public static int check_version = 2131689532;
        public static int completed = 2131689534;
        public static int confirm = 2131689535;
        public static int copy_package_toast = 2131689536;
        public static int data_permission_status_authorized = 2131689537;
        public static int data_permission_status_unauthorized_click = 2131689538;
        public static int data_permission_title = 2131689539;
        public static int device_match_info = 2131689540;
        public static int device_not_support_install = 2131689541;
        public static int dialog_installed_message = 2131689542;
        public static int dialog_installed_title = 2131689543;
        public static int dialog_open = 2131689544;
        public static int dialog_uninstall_old = 2131689545;
        public static int error_apk_not_found = 2131689547;
        public static int error_loading_game_info = 2131689549;
        public static int error_obb_copy_failed = 2131689550;
        public static int error_title = 2131689551;
        public static int game_size = 2131689555;
        public static int game_version = 2131689556;
        public static int install_env_ok_hint = 2131689559;
        public static int install_manual_hint = 2131689560;
        public static int install_unknown_source_hint = 2131689561;
        public static int installed_success_tint = 2131689562;
        public static int installing = 2131689563;
        public static int installing_hint = 2131689564;
        public static int latest_current = 2131689566;
        public static int latest_message = 2131689567;
        public static int latest_title = 2131689568;
        public static int loading = 2131689569;
        public static int manual_obb_dialog_confirm = 2131689587;
        public static int manual_obb_dialog_message = 2131689588;
        public static int manual_obb_dialog_title = 2131689589;
        public static int more = 2131689612;
        public static int obb_manual_mode_toast = 2131689681;
        public static int obb_permission_status_authorized = 2131689682;
        public static int obb_permission_status_manual_only = 2131689683;
        public static int obb_permission_status_manual_only_toast = 2131689684;
        public static int obb_permission_status_unauthorized_click = 2131689685;
        public static int obb_permission_title = 2131689686;
        public static int open_game = 2131689687;
        public static int permission_denied = 2131689693;
        public static int permission_granted = 2131689694;
        public static int permission_required_hint = 2131689695;
        public static int permission_storage = 2131689696;
        public static int progress_apk = 2131689697;
        public static int progress_apk_done = 2131689698;
        public static int progress_data = 2131689699;
        public static int progress_extracting = 2131689700;
        public static int progress_extracting_res = 2131689701;
        public static int progress_extracting_with_percent = 2131689702;
        public static int progress_installing = 2131689703;
        public static int progress_installing_main = 2131689704;
        public static int progress_obb = 2131689705;
        public static int progress_percent = 2131689706;
        public static int progress_time_remaining = 2131689707;
        public static int request_permission = 2131689708;
        public static int status_new_install = 2131689716;
        public static int status_ready_install = 2131689717;
        public static int status_storage_ok = 2131689718;
        public static int status_version_check = 2131689719;
        public static int storage_available = 2131689720;
        public static int storage_insufficient_message = 2131689721;
        public static int storage_insufficient_title = 2131689722;
        public static int storage_required = 2131689723;
        public static int success_apk_done = 2131689724;
        public static int success_message = 2131689725;
        public static int success_obb_done = 2131689726;
        public static int success_title = 2131689727;
        public static int uninstalled = 2131689728;
        public static int update_current = 2131689729;
        public static int update_latest = 2131689730;
        public static int update_title = 2131689731;
        public static int updateing_hint = 2131689732;

        private string() {
        }
    }

    public static final class dimen {
        public static int button_height = 2131099730;
        public static int button_height_large = 2131099731;
        public static int card_elevation = 2131099732;
        public static int card_max_width = 2131099733;
        public static int corner_radius = 2131099745;
        public static int corner_radius_l = 2131099746;
        public static int corner_radius_s = 2131099747;
        public static int corner_radius_xl = 2131099748;
        public static int game_cover_height = 2131099805;
        public static int icon_size = 2131099813;
        public static int icon_size_200 = 2131099814;
        public static int icon_size_l = 2131099815;
        public static int icon_size_s = 2131099816;
        public static int icon_size_xl = 2131099817;
        public static int icon_size_xxl = 2131099818;
        public static int icon_size_xxxl = 2131099819;
        public static int progress_bar_height = 2131100687;
        public static int progress_indicator_size = 2131100688;
        public static int spacing = 2131100689;
        public static int spacing_l = 2131100690;
        public static int spacing_m = 2131100691;
        public static int spacing_s = 2131100692;
        public static int spacing_xl = 2131100693;
        public static int spacing_xs = 2131100694;
        public static int spacing_xxl = 2131100695;
        public static int spacing_xxxl = 2131100696;
        public static int text_size = 2131100697;
        public static int text_size_l = 2131100698;
        public static int text_size_s = 2131100699;
        public static int text_size_xl = 2131100700;
        public static int text_size_xs = 2131100701;
        public static int text_size_xxl = 2131100702;
        public static int text_size_xxxl = 2131100703;

        private dimen() {
        }
    }

    public static final class color {
        public static int bg_card = 2131034152;
        public static int bg_card_light = 2131034153;
        public static int bg_dark = 2131034154;
        public static int bg_dark_end = 2131034155;
        public static int black = 2131034156;
        public static int danger = 2131034171;
        public static int green_bg_center = 2131034218;
        public static int green_bg_end = 2131034219;
        public static int green_bg_start = 2131034220;
        public static int green_button_text = 2131034221;
        public static int green_text_shadow = 2131034222;
        public static int overlay_dark = 2131035052;
        public static int overlay_light = 2131035053;
        public static int primary = 2131035054;
        public static int primary_dark = 2131035055;
        public static int primary_light = 2131035058;
        public static int progress_bg = 2131035065;
        public static int ripple_light = 2131035066;
        public static int secondary = 2131035069;
        public static int secondary_dark = 2131035070;
        public static int secondary_light = 2131035071;
        public static int success = 2131035076;
        public static int text_hint = 2131035083;
        public static int text_on_green_hint = 2131035084;
        public static int text_on_green_primary = 2131035085;
        public static int text_on_green_secondary = 2131035086;
        public static int text_primary = 2131035087;
        public static int text_secondary = 2131035088;
        public static int warning = 2131035091;
        public static int white = 2131035092;

        private color() {
        }
    }

    public static final class attr {
        public static int riv_borderColor = 2130904067;
        public static int riv_borderWidth = 2130904068;
        public static int riv_cornerRadius = 2130904069;
        public static int riv_cornerRadiusBottomLeft = 2130904070;
        public static int riv_cornerRadiusBottomRight = 2130904071;
        public static int riv_cornerRadiusTopLeft = 2130904072;
        public static int riv_cornerRadiusTopRight = 2130904073;
        public static int riv_isOval = 2130904074;
        public static int riv_ratioX = 2130904075;
        public static int riv_ratioY = 2130904076;

        private attr() {
        }
    }

    public static final class styleable {
        public static int RoundedImageView_riv_borderColor = 0;
        public static int RoundedImageView_riv_borderWidth = 1;
        public static int RoundedImageView_riv_cornerRadius = 2;
        public static int RoundedImageView_riv_cornerRadiusBottomLeft = 3;
        public static int RoundedImageView_riv_cornerRadiusBottomRight = 4;
        public static int RoundedImageView_riv_cornerRadiusTopLeft = 5;
        public static int RoundedImageView_riv_cornerRadiusTopRight = 6;
        public static int RoundedImageView_riv_isOval = 7;
        public static int RoundedImageView_riv_ratioX = 8;
        public static int RoundedImageView_riv_ratioY = 9;
        public static int[] RoundedImageView = {R.attr.riv_borderColor, R.attr.riv_borderWidth, R.attr.riv_cornerRadius, R.attr.riv_cornerRadiusBottomLeft, R.attr.riv_cornerRadiusBottomRight, R.attr.riv_cornerRadiusTopLeft, R.attr.riv_cornerRadiusTopRight, R.attr.riv_isOval, R.attr.riv_ratioX, R.attr.riv_ratioY};

        private styleable() {
        }
    }
}
