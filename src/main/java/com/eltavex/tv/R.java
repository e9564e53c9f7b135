package com.eltavex.tv;

public final class R {
  private R() {}

  public static final class color {

    private color() {}

    public static int bg = 2130903042;
  }

  public static final class drawable {

    private drawable() {}

    public static int banner = 2131034115;

    public static int ic_launcher = 2131034224;
  }

  public static final class string {

    private string() {}

    public static int app_name = 2131492867;

    public static int default_web_client_id = 2131492898;

    public static int gcm_defaultSenderId = 2131492955;

    public static int google_api_key = 2131492956;

    public static int google_app_id = 2131492957;

    public static int google_crash_reporting_api_key = 2131492958;

    public static int google_storage_bucket = 2131492959;

    public static int project_id = 2131492964;
  }

  public static final class style {

    private style() {}

    public static int Theme_TvApp = 2131558447;
  }

  public static final class xml {

    private xml() {}

    public static int network_security_config = 2131689473;
  }
}
