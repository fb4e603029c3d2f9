package net.renvezo.oneuihometweaks;

public final class R {
  private R() {
  }

  public static final class array {
    public static int xposed_scope = 0x7f030000;

    private array() {
    }
  }

  public static final class color {
    public static int icon_background = 0x7f06005f;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_back = 0x7f080087;

    public static int ic_display = 0x7f080090;

    public static int ic_home = 0x7f080093;

    public static int ic_info = 0x7f080094;

    public static int ic_language = 0x7f080096;

    public static int ic_launcher_foreground = 0x7f080097;

    public static int ic_launcher_monochrome = 0x7f080098;

    public static int ic_license = 0x7f080099;

    public static int ic_save = 0x7f0800a2;

    public static int ic_settings = 0x7f0800a4;

    public static int status_error = 0x7f080129;

    public static int status_off = 0x7f08012a;

    public static int status_ok = 0x7f08012b;

    public static int status_shield = 0x7f08012c;

    public static int status_wait = 0x7f08012d;

    private drawable() {
    }
  }

  public static final class id {
    public static int app_theme = 0x7f090052;

    public static int appearance_preview = 0x7f090053;

    public static int clear_guard = 0x7f09007c;

    public static int clock_date_info = 0x7f090080;

    public static int clock_date_left = 0x7f090081;

    public static int diy_avoid_widgets = 0x7f0900aa;

    public static int diy_icon_grid = 0x7f0900ab;

    public static int diy_note_button = 0x7f0900ac;

    public static int drawer_mode = 0x7f0900b5;

    public static int dynamic_ui = 0x7f0900b7;

    public static int focus_activate = 0x7f0900d7;

    public static int folder_return = 0x7f0900d8;

    public static int glass_settings = 0x7f0900df;

    public static int help = 0x7f0900e8;

    public static int hide_circle_search = 0x7f0900ea;

    public static int home_enabled = 0x7f0900ef;

    public static int home_graphics_trim = 0x7f0900f0;

    public static int home_heading = 0x7f0900f1;

    public static int home_retention = 0x7f0900f2;

    public static int home_retention_card = 0x7f0900f3;

    public static int home_retention_status = 0x7f0900f4;

    public static int home_unlock_motion = 0x7f0900f5;

    public static int home_unlock_motion_card = 0x7f0900f6;

    public static int home_unlock_motion_note = 0x7f0900f7;

    public static int icon_overlap_fix = 0x7f0900fd;

    public static int interaction_refresh = 0x7f090107;

    public static int interaction_refresh_hint = 0x7f090108;

    public static int label_mode = 0x7f09010f;

    public static int language = 0x7f090111;

    public static int layout_diagnostics = 0x7f090113;

    public static int licenses = 0x7f090117;

    public static int local_note_button = 0x7f09011d;

    public static int master = 0x7f090121;

    public static int nav_appearance = 0x7f09015f;

    public static int nav_home = 0x7f090160;

    public static int nav_settings = 0x7f090161;

    public static int nav_status = 0x7f090162;

    public static int navigation = 0x7f090163;

    public static int page_0 = 0x7f090193;

    public static int page_1 = 0x7f090194;

    public static int page_2 = 0x7f090195;

    public static int page_3 = 0x7f090196;

    public static int page_stub_0 = 0x7f090197;

    public static int page_stub_1 = 0x7f090198;

    public static int page_stub_2 = 0x7f090199;

    public static int page_stub_3 = 0x7f09019a;

    public static int pages = 0x7f09019b;

    public static int preview = 0x7f0901aa;

    public static int preview_enabled = 0x7f0901ab;

    public static int preview_info = 0x7f0901ac;

    public static int qs_brightness = 0x7f0901b0;

    public static int qs_brightness_value = 0x7f0901b1;

    public static int qs_dark = 0x7f0901b2;

    public static int qs_dark_value = 0x7f0901b3;

    public static int qs_enabled = 0x7f0901b4;

    public static int qs_legacy_design = 0x7f0901b5;

    public static int qs_legacy_preset = 0x7f0901b6;

    public static int qs_preview = 0x7f0901b7;

    public static int qs_reset = 0x7f0901b8;

    public static int qs_root = 0x7f0901b9;

    public static int qs_sound = 0x7f0901ba;

    public static int qs_sound_value = 0x7f0901bb;

    public static int qs_status = 0x7f0901bc;

    public static int qs_toolbar = 0x7f0901bd;

    public static int qs_volume = 0x7f0901be;

    public static int qs_volume_value = 0x7f0901bf;

    public static int quick_panel_settings = 0x7f0901c0;

    public static int recents_bar_info = 0x7f0901c3;

    public static int recents_focus_mode = 0x7f0901c4;

    public static int recents_hide_bar = 0x7f0901c5;

    public static int recents_live_info = 0x7f0901c6;

    public static int recents_live_section = 0x7f0901c7;

    public static int recents_live_tile = 0x7f0901c8;

    public static int recents_retention = 0x7f0901c9;

    public static int reload_targets = 0x7f0901cb;

    public static int restart_home = 0x7f0901cd;

    public static int root = 0x7f0901d4;

    public static int root_status = 0x7f0901d5;

    public static int save_grid_positions = 0x7f0901d8;

    public static int snapshot_keep = 0x7f0901fe;

    public static int snapshot_keep_label = 0x7f0901ff;

    public static int status_cards = 0x7f090214;

    public static int systemui_enabled = 0x7f09021a;

    public static int volume_mode = 0x7f09025f;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 0x7f0c001c;

    public static int activity_quick_panel = 0x7f0c001d;

    public static int main_page_appearance = 0x7f0c003b;

    public static int main_page_home = 0x7f0c003c;

    public static int main_page_settings = 0x7f0c003d;

    public static int main_page_status = 0x7f0c003e;

    private layout() {
    }
  }

  public static final class menu {
    public static int navigation = 0x7f0e0000;

    private menu() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f11001c;

    public static int app_theme = 0x7f11001d;

    public static int back = 0x7f11001f;

    public static int clear_guard = 0x7f110035;

    public static int clear_guard_note = 0x7f110036;

    public static int clock_date_left = 0x7f110038;

    public static int clock_date_left_note = 0x7f110039;

    public static int close = 0x7f11003a;

    public static int diy_avoid_widgets = 0x7f11003b;

    public static int diy_avoid_widgets_note = 0x7f11003c;

    public static int diy_icon_grid = 0x7f11003d;

    public static int diy_icon_grid_note = 0x7f11003e;

    public static int drawer_labels = 0x7f11003f;

    public static int dynamic_ui = 0x7f110040;

    public static int focus_activate = 0x7f110046;

    public static int focus_backend_missing = 0x7f110047;

    public static int focus_disarmed = 0x7f110048;

    public static int focus_dispatched = 0x7f110049;

    public static int focus_native = 0x7f11004a;

    public static int focus_notify = 0x7f11004b;

    public static int focus_preserve = 0x7f11004c;

    public static int folder_return = 0x7f11004d;

    public static int folder_return_note = 0x7f11004e;

    public static int follow_system = 0x7f11004f;

    public static int glass_moved = 0x7f110050;

    public static int glass_title = 0x7f110051;

    public static int grid_save_changed = 0x7f110052;

    public static int grid_save_commit = 0x7f110053;

    public static int grid_save_confirm = 0x7f110054;

    public static int grid_save_done = 0x7f110055;

    public static int grid_save_failed = 0x7f110056;

    public static int grid_save_nochanges = 0x7f110057;

    public static int grid_save_note = 0x7f110058;

    public static int grid_save_unavailable = 0x7f110059;

    public static int grid_save_wait = 0x7f11005a;

    public static int guard_reset_done = 0x7f11005b;

    public static int guard_reset_failed = 0x7f11005c;

    public static int help = 0x7f11005d;

    public static int help_text = 0x7f11005e;

    public static int hide_circle_search = 0x7f110060;

    public static int hide_circle_search_note = 0x7f110061;

    public static int home_graphics_trim = 0x7f110062;

    public static int home_graphics_trim_note = 0x7f110063;

    public static int home_labels = 0x7f110064;

    public static int home_retention = 0x7f110065;

    public static int home_retention_backend_missing = 0x7f110066;

    public static int home_retention_note = 0x7f110067;

    public static int home_unlock_motion = 0x7f110068;

    public static int home_unlock_motion_note = 0x7f110069;

    public static int home_unlock_motion_older_note = 0x7f11006a;

    public static int hot_accepted = 0x7f11006b;

    public static int hot_busy = 0x7f11006c;

    public static int hot_current = 0x7f11006d;

    public static int hot_initial = 0x7f11006e;

    public static int hot_rejected = 0x7f11006f;

    public static int hot_unavailable = 0x7f110070;

    public static int icon_overlap_fix = 0x7f110072;

    public static int icon_overlap_fix_note = 0x7f110073;

    public static int interaction_refresh = 0x7f110074;

    public static int interaction_refresh_hint = 0x7f110075;

    public static int language = 0x7f110077;

    public static int language_title = 0x7f110078;

    public static int layout_clear = 0x7f110079;

    public static int layout_clear_confirm = 0x7f11007a;

    public static int layout_diagnostics = 0x7f11007b;

    public static int layout_io_error = 0x7f11007c;

    public static int layout_log_size = 0x7f11007d;

    public static int layout_logging = 0x7f11007e;

    public static int layout_note = 0x7f11007f;

    public static int layout_privacy = 0x7f110080;

    public static int layout_protect = 0x7f110081;

    public static int layout_share = 0x7f110082;

    public static int license_title = 0x7f110083;

    public static int license_unavailable = 0x7f110084;

    public static int licenses = 0x7f110085;

    public static int live_preview = 0x7f110086;

    public static int local_labels_note = 0x7f110087;

    public static int master = 0x7f11009b;

    public static int master_note = 0x7f11009c;

    public static int mode_auto = 0x7f1100b8;

    public static int mode_black = 0x7f1100b9;

    public static int mode_local = 0x7f1100ba;

    public static int mode_native_auto = 0x7f1100bb;

    public static int mode_off = 0x7f1100bc;

    public static int mode_white = 0x7f1100bd;

    public static int module_description = 0x7f1100be;

    public static int normal_no_restart = 0x7f110109;

    public static int own_license = 0x7f11010a;

    public static int page_note = 0x7f11010b;

    public static int page_notifications = 0x7f11010c;

    public static int preview_note = 0x7f110112;

    public static int qs_active = 0x7f110113;

    public static int qs_bars = 0x7f110114;

    public static int qs_brightness_label = 0x7f110115;

    public static int qs_buttons = 0x7f110116;

    public static int qs_dark_label = 0x7f110117;

    public static int qs_enable = 0x7f110118;

    public static int qs_legacy_design = 0x7f110119;

    public static int qs_legacy_note = 0x7f11011a;

    public static int qs_legacy_preset = 0x7f11011b;

    public static int qs_legacy_unavailable = 0x7f11011c;

    public static int qs_note = 0x7f11011d;

    public static int qs_off = 0x7f11011e;

    public static int qs_percent = 0x7f11011f;

    public static int qs_preview_label = 0x7f110120;

    public static int qs_preview_loading = 0x7f110121;

    public static int qs_preview_unavailable = 0x7f110122;

    public static int qs_reset_label = 0x7f110123;

    public static int qs_scope_note = 0x7f110124;

    public static int qs_sound_label = 0x7f110125;

    public static int qs_title = 0x7f110126;

    public static int qs_unavailable = 0x7f110127;

    public static int qs_volume_label = 0x7f110128;

    public static int qs_waiting = 0x7f110129;

    public static int recents_bar_buttons = 0x7f11012a;

    public static int recents_bar_system = 0x7f11012b;

    public static int recents_focus_mode = 0x7f11012c;

    public static int recents_focus_note = 0x7f11012d;

    public static int recents_hide_bar = 0x7f11012e;

    public static int recents_hide_bar_note = 0x7f11012f;

    public static int recents_live_tile = 0x7f110130;

    public static int recents_live_tile_note = 0x7f110131;

    public static int recents_retention = 0x7f110132;

    public static int reload_done = 0x7f110133;

    public static int reload_failed = 0x7f110134;

    public static int reload_preview = 0x7f110135;

    public static int reload_targets = 0x7f110136;

    public static int reload_title = 0x7f110137;

    public static int reload_volume = 0x7f110138;

    public static int reload_warning = 0x7f110139;

    public static int restart_busy = 0x7f11013a;

    public static int restart_done = 0x7f11013b;

    public static int restart_failed = 0x7f11013c;

    public static int restart_home = 0x7f11013d;

    public static int restart_note = 0x7f11013e;

    public static int root_granted = 0x7f11013f;

    public static int root_missing = 0x7f110140;

    public static int root_pending = 0x7f110141;

    public static int save = 0x7f110142;

    public static int save_grid_positions = 0x7f110143;

    public static int saved = 0x7f110144;

    public static int scope_home = 0x7f110145;

    public static int scope_preview = 0x7f110146;

    public static int scope_volume = 0x7f110147;

    public static int snapshot_keep = 0x7f11014e;

    public static int snapshot_keep_note = 0x7f11014f;

    public static int status_active = 0x7f110150;

    public static int status_bar = 0x7f110151;

    public static int status_details = 0x7f110153;

    public static int status_error = 0x7f110154;

    public static int status_guard = 0x7f110155;

    public static int status_help = 0x7f110156;

    public static int status_no_colors = 0x7f110157;

    public static int status_off = 0x7f110158;

    public static int status_open_details = 0x7f110159;

    public static int status_ready = 0x7f11015a;

    public static int status_response = 0x7f11015b;

    public static int status_title = 0x7f11015c;

    public static int status_unconfirmed = 0x7f11015d;

    public static int status_unsupported = 0x7f11015e;

    public static int status_unused = 0x7f11015f;

    public static int status_waiting_note = 0x7f110160;

    public static int tab_appearance = 0x7f110161;

    public static int tab_home = 0x7f110162;

    public static int tab_settings = 0x7f110163;

    public static int tab_status = 0x7f110164;

    public static int volume_dark = 0x7f110165;

    public static int volume_light = 0x7f110166;

    public static int volume_system = 0x7f110167;

    public static int volume_theme = 0x7f110168;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_OneUIHomeTweaks = 0x7f120350;

    private style() {
    }
  }

  public static final class xml {
    public static int diagnostic_paths = 0x7f140000;

    public static int locales_config = 0x7f140001;

    private xml() {
    }
  }
}
