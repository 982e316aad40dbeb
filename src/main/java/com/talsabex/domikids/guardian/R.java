package com.talsabex.domikids.guardian;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 2131099693;
    public static int colorPrimaryDark = 2131099694;
    public static int splashscreen_background = 2131099746;
    private color() {}
  }

  public static final class drawable {
    public static int ic_domi = 2131230896;
    public static int ic_launcher_background = 2131230898;
    public static int rn_edit_text_material = 2131230995;
    public static int splashscreen_logo = 2131231002;
    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427334;
    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_round = 2131689473;
    private mipmap() {}
  }

  public static final class string {
    public static int access_notice = 2131820571;
    public static int app_name = 2131820574;
    public static int cancel = 2131820582;
    public static int continue_action = 2131820615;
    public static int deny = 2131820618;
    public static int exit_message = 2131820636;
    public static int exit_title = 2131820637;
    public static int export_failed = 2131820690;
    public static int export_saved = 2131820691;
    public static int external_blocked = 2131820692;
    public static int headline = 2131820694;
    public static int home = 2131820695;
    public static int keep_preview = 2131820703;
    public static int lock = 2131820705;
    public static int lock_exit = 2131820706;
    public static int locked = 2131820707;
    public static int locking = 2131820708;
    public static int network_error = 2131820718;
    public static int react_native_dev_server_ip = 2131820724;
    public static int ready = 2131820725;
    public static int record_message = 2131820726;
    public static int record_title = 2131820727;
    public static int reload = 2131820728;
    public static int ssl_error = 2131820733;
    public static int stage_message = 2131820734;
    public static int stage_password = 2131820735;
    public static int stage_title = 2131820736;
    public static int stage_username = 2131820737;
    public static int unlock = 2131820750;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131886087;
    public static int Theme_App_SplashScreen = 2131886373;
    private style() {}
  }

  public static final class xml {
    public static int no_backups = 2132017156;
    public static int no_device_transfer = 2132017157;
    private xml() {}
  }
}
