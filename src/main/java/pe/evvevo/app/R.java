package pe.evvevo.app;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int meses = 0x7f030000;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f06006a;

    public static int k_amber = 0x7f06006b;

    public static int k_bg = 0x7f06006c;

    public static int k_blue = 0x7f06006d;

    public static int k_card = 0x7f06006e;

    public static int k_chip = 0x7f06006f;

    public static int k_green = 0x7f060070;

    public static int k_line = 0x7f060071;

    public static int k_muted = 0x7f060072;

    public static int k_nav = 0x7f060073;

    public static int k_primary = 0x7f060074;

    public static int k_red = 0x7f060075;

    public static int k_surface = 0x7f060076;

    public static int k_text = 0x7f060077;

    public static int nav_item_tint = 0x7f060306;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_google = 0x7f0800a4;

    public static int ic_home = 0x7f0800a5;

    public static int ic_people = 0x7f0800b1;

    public static int ic_settings = 0x7f0800b3;
  }

  public static final class id {
    private id() {}

    public static int barraAvisos = 0x7f090053;

    public static int bottomNav = 0x7f09005a;

    public static int boxWaCode = 0x7f09005c;

    public static int btnAdd = 0x7f09005d;

    public static int btnAddWindow = 0x7f09005e;

    public static int btnBattery = 0x7f09005f;

    public static int btnEnd = 0x7f090060;

    public static int btnGoogle = 0x7f090061;

    public static int btnNext = 0x7f090062;

    public static int btnNotifAccess = 0x7f090063;

    public static int btnPrev = 0x7f090064;

    public static int btnRenovar = 0x7f090065;

    public static int btnSaludBateria = 0x7f090066;

    public static int btnSaludPermiso = 0x7f090067;

    public static int btnStart = 0x7f090068;

    public static int btnSubmit = 0x7f090069;

    public static int btnTest = 0x7f09006a;

    public static int btnUnlink = 0x7f09006b;

    public static int btnUpdate = 0x7f09006c;

    public static int btnVerificarWa = 0x7f09006d;

    public static int btnWaDone = 0x7f09006e;

    public static int btnWaVerify = 0x7f09006f;

    public static int cardPlan = 0x7f090072;

    public static int cardRanking = 0x7f090073;

    public static int cardSalud = 0x7f090074;

    public static int cardUpdate = 0x7f090075;

    public static int cardVerificarWa = 0x7f090076;

    public static int cardWhatsApp = 0x7f090077;

    public static int homeRoot = 0x7f0900db;

    public static int host = 0x7f0900dd;

    public static int inputBusiness = 0x7f0900e7;

    public static int inputCode = 0x7f0900e8;

    public static int inputEmail = 0x7f0900e9;

    public static int inputName = 0x7f0900ea;

    public static int inputPassword = 0x7f0900eb;

    public static int inputPhone = 0x7f0900ec;

    public static int linkCode = 0x7f0900fc;

    public static int listContainer = 0x7f0900fd;

    public static int nav_employees = 0x7f09013b;

    public static int nav_home = 0x7f09013c;

    public static int nav_settings = 0x7f09013d;

    public static int phoneHint = 0x7f090169;

    public static int rankingContainer = 0x7f090171;

    public static int rowBateria = 0x7f09017b;

    public static int rowPermiso = 0x7f09017c;

    public static int scheduleContainer = 0x7f090182;

    public static int spinnerDay = 0x7f0901a3;

    public static int switchRelay = 0x7f0901b7;

    public static int tabLogin = 0x7f0901b8;

    public static int tabRegister = 0x7f0901ba;

    public static int txtBusiness = 0x7f0901eb;

    public static int txtCount = 0x7f0901ec;

    public static int txtDate = 0x7f0901ed;

    public static int txtLastOk = 0x7f0901ee;

    public static int txtListener = 0x7f0901ef;

    public static int txtOr = 0x7f0901f0;

    public static int txtPermission = 0x7f0901f1;

    public static int txtPlan = 0x7f0901f2;

    public static int txtPlanDetalle = 0x7f0901f3;

    public static int txtQuota = 0x7f0901f4;

    public static int txtReinicio = 0x7f0901f5;

    public static int txtRelayState = 0x7f0901f6;

    public static int txtServer = 0x7f0901f7;

    public static int txtStatus = 0x7f0901f8;

    public static int txtTotal = 0x7f0901f9;

    public static int txtUpdate = 0x7f0901fa;

    public static int txtUpdateNotes = 0x7f0901fb;

    public static int txtVence = 0x7f0901fc;

    public static int txtVersion = 0x7f0901fd;

    public static int txtWaCode = 0x7f0901fe;

    public static int txtWaStatus = 0x7f0901ff;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;

    public static int activity_onboarding = 0x7f0c001d;

    public static int fragment_employees = 0x7f0c002e;

    public static int fragment_home = 0x7f0c002f;

    public static int fragment_settings = 0x7f0c0030;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav = 0x7f0e0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_round = 0x7f0f0001;
  }

  public static final class plurals {
    private plurals() {}

    public static int home_claims = 0x7f100000;

    public static int home_count = 0x7f100001;

    public static int plan_days = 0x7f100003;

    public static int plan_days_ago = 0x7f100004;

    public static int plan_days_left = 0x7f100005;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001e;

    public static int battery_button = 0x7f110020;

    public static int disclosure_accept = 0x7f110044;

    public static int disclosure_body = 0x7f110045;

    public static int disclosure_title = 0x7f110046;

    public static int emp_add_button = 0x7f110047;

    public static int emp_add_hint = 0x7f110048;

    public static int emp_btn_delete = 0x7f110049;

    public static int emp_btn_pause = 0x7f11004a;

    public static int emp_btn_qr = 0x7f11004b;

    public static int emp_btn_resume = 0x7f11004c;

    public static int emp_btn_unlink = 0x7f11004d;

    public static int emp_confirm_delete = 0x7f11004e;

    public static int emp_confirm_unlink = 0x7f11004f;

    public static int emp_empty = 0x7f110050;

    public static int emp_qr_done = 0x7f110051;

    public static int emp_qr_help = 0x7f110052;

    public static int emp_qr_share = 0x7f110053;

    public static int emp_qr_share_text = 0x7f110054;

    public static int emp_qr_title = 0x7f110055;

    public static int emp_quota = 0x7f110056;

    public static int emp_quota_unlimited = 0x7f110057;

    public static int emp_state_active = 0x7f110058;

    public static int emp_state_paused = 0x7f110059;

    public static int emp_state_unlinked = 0x7f11005a;

    public static int emp_title = 0x7f11005b;

    public static int home_amount = 0x7f110062;

    public static int home_empty = 0x7f110063;

    public static int home_ranking_title = 0x7f110064;

    public static int home_row_noname = 0x7f110065;

    public static int home_today = 0x7f110066;

    public static int home_total_label = 0x7f110067;

    public static int home_unclaimed = 0x7f110068;

    public static int last_ok = 0x7f11006b;

    public static int last_ok_never = 0x7f11006c;

    public static int link_bad_json = 0x7f11006d;

    public static int link_button = 0x7f11006e;

    public static int link_checking = 0x7f11006f;

    public static int link_help = 0x7f110070;

    public static int link_hint = 0x7f110071;

    public static int link_https_only = 0x7f110072;

    public static int link_invalid = 0x7f110073;

    public static int link_no_server = 0x7f110074;

    public static int link_title = 0x7f110075;

    public static int listener_off = 0x7f110076;

    public static int listener_on = 0x7f110077;

    public static int listener_reconnecting = 0x7f110078;

    public static int nav_employees = 0x7f1100dd;

    public static int nav_home = 0x7f1100de;

    public static int nav_settings = 0x7f1100df;

    public static int onb_back_simple = 0x7f1100e0;

    public static int onb_business = 0x7f1100e1;

    public static int onb_check_fields = 0x7f1100e2;

    public static int onb_email = 0x7f1100e3;

    public static int onb_fill_all = 0x7f1100e4;

    public static int onb_google = 0x7f1100e5;

    public static int onb_google_failed = 0x7f1100e6;

    public static int onb_google_finish = 0x7f1100e7;

    public static int onb_google_needs_data = 0x7f1100e8;

    public static int onb_google_opening = 0x7f1100e9;

    public static int onb_name = 0x7f1100ea;

    public static int onb_or = 0x7f1100eb;

    public static int onb_password = 0x7f1100ec;

    public static int onb_phone = 0x7f1100ed;

    public static int onb_phone_hint = 0x7f1100ee;

    public static int onb_submit_login = 0x7f1100ef;

    public static int onb_submit_register = 0x7f1100f0;

    public static int onb_tab_login = 0x7f1100f1;

    public static int onb_tab_register = 0x7f1100f2;

    public static int onb_use_code = 0x7f1100f3;

    public static int perm_button = 0x7f1100f9;

    public static int perm_missing = 0x7f1100fa;

    public static int perm_ok = 0x7f1100fb;

    public static int plan_cycle_resets = 0x7f1100fc;

    public static int plan_cycle_resets_no_quota = 0x7f1100fd;

    public static int plan_date = 0x7f1100fe;

    public static int plan_expired = 0x7f1100ff;

    public static int plan_expired_ago = 0x7f110100;

    public static int plan_expires = 0x7f110101;

    public static int plan_expires_days = 0x7f110102;

    public static int plan_expires_in_days = 0x7f110103;

    public static int plan_expires_today = 0x7f110104;

    public static int plan_free = 0x7f110105;

    public static int plan_lapsed = 0x7f110106;

    public static int plan_ok = 0x7f110107;

    public static int plan_renew = 0x7f110108;

    public static int plan_renew_opening = 0x7f110109;

    public static int plan_renew_unavailable = 0x7f11010a;

    public static int plan_title = 0x7f11010b;

    public static int plan_upgrade = 0x7f11010c;

    public static int relay_off = 0x7f11010d;

    public static int relay_on = 0x7f11010e;

    public static int relay_sin_cuota = 0x7f11010f;

    public static int relay_title = 0x7f110110;

    public static int salud_bat = 0x7f110111;

    public static int salud_bat_hint = 0x7f110112;

    public static int salud_bat_no_pantalla = 0x7f110113;

    public static int salud_perm = 0x7f110114;

    public static int salud_perm_btn = 0x7f110115;

    public static int salud_title = 0x7f110116;

    public static int schedule_add = 0x7f110117;

    public static int schedule_all_week = 0x7f110118;

    public static int schedule_empty = 0x7f110119;

    public static int schedule_help = 0x7f11011a;

    public static int schedule_title = 0x7f11011b;

    public static int settings_version = 0x7f110120;

    public static int status_server = 0x7f110124;

    public static int status_title = 0x7f110125;

    public static int tagline = 0x7f110126;

    public static int test_button = 0x7f110127;

    public static int test_sent = 0x7f110128;

    public static int unlink_button = 0x7f110129;

    public static int unlink_confirm = 0x7f11012a;

    public static int unlink_message = 0x7f11012b;

    public static int unlink_title = 0x7f11012c;

    public static int update_available = 0x7f11012d;

    public static int update_button = 0x7f11012e;

    public static int update_hint = 0x7f11012f;

    public static int update_no_browser = 0x7f110130;

    public static int wa_already_sent = 0x7f110131;

    public static int wa_code_help = 0x7f110132;

    public static int wa_consent = 0x7f110133;

    public static int wa_gate_body = 0x7f110134;

    public static int wa_gate_button = 0x7f110135;

    public static int wa_gate_title = 0x7f110136;

    public static int wa_help = 0x7f110137;

    public static int wa_no_whatsapp = 0x7f110138;

    public static int wa_opening = 0x7f110139;

    public static int wa_still_pending = 0x7f11013a;

    public static int wa_title = 0x7f11013b;

    public static int wa_unavailable = 0x7f11013c;

    public static int wa_verified = 0x7f11013d;

    public static int wa_verified_other = 0x7f11013e;

    public static int wa_verify = 0x7f11013f;

    public static int wa_verify_again = 0x7f110140;
  }

  public static final class style {
    private style() {}

    public static int EvvevoNavIndicator = 0x7f120122;

    public static int Theme_Evvevo = 0x7f120229;
  }
}
