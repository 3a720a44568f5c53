package cn.telteren.xinli;

public final class R {
  private R() {}

  public static final class color {
    public static int brand=0x7f050021;

    public static int brand_dark=0x7f050022;

    public static int ink=0x7f050037;

    public static int ink_deep=0x7f050038;

    public static int line=0x7f050039;

    public static int paper=0x7f050048;

    public static int text_main=0x7f05005d;

    public static int text_sub=0x7f05005e;

    private color() {}
  }

  public static final class drawable {
    public static int bg_splash=0x7f070051;

    public static int ic_launcher_background=0x7f070060;

    public static int ic_launcher_foreground=0x7f070061;

    public static int ic_logo=0x7f070062;

    public static int ic_logo_brand=0x7f070063;

    public static int ic_offline=0x7f070064;

    public static int ic_stat_notify=0x7f070065;

    private drawable() {}
  }

  public static final class id {
    public static int btnPrivacyAgree=0x7f080041;

    public static int btnPrivacyExit=0x7f080042;

    public static int btnPrivacyPolicy=0x7f080043;

    public static int btnRetry=0x7f080044;

    public static int offlineView=0x7f080072;

    public static int privacyView=0x7f080075;

    public static int progressBar=0x7f080076;

    public static int webContainer=0x7f0800b9;

    private id() {}
  }

  public static final class layout {
    public static int activity_main=0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0c0000;

    public static int ic_launcher_round=0x7f0c0001;

    public static int ic_xinli_bg=0x7f0c0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0d001c;

    public static int channel_monitor=0x7f0d0024;

    public static int channel_monitor_desc=0x7f0d0025;

    public static int channel_psych=0x7f0d0026;

    public static int channel_psych_desc=0x7f0d0027;

    public static int download_failed=0x7f0d0028;

    public static int download_started=0x7f0d0029;

    public static int monitor_notify_text=0x7f0d002a;

    public static int monitor_notify_title=0x7f0d002b;

    public static int monitor_stop=0x7f0d002c;

    public static int offline_desc=0x7f0d002d;

    public static int offline_no_network=0x7f0d002e;

    public static int offline_retry=0x7f0d002f;

    public static int offline_title=0x7f0d0030;

    public static int privacy_agree=0x7f0d0031;

    public static int privacy_body=0x7f0d0032;

    public static int privacy_exit=0x7f0d0033;

    public static int privacy_policy_link=0x7f0d0034;

    public static int privacy_title=0x7f0d0035;

    private string() {}
  }

  public static final class style {
    public static int Theme_XSXAI=0x7f0e010a;

    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f100000;

    public static int network_security_config=0x7f100001;

    private xml() {}
  }
}
