package com.welrono.remotedesk;

public final class R {
  public static final class drawable {
    public static int app_icon = 0x7f010000;
    public static int notification_icon = 0x7f010001;
    private drawable() { }
  }

  public static final class string {
    public static int accessibility_description = 0x7f020000;
    public static int app_name = 0x7f020001;
    private string() { }
  }

  public static final class xml {
    public static int accessibility_service = 0x7f040000;
    public static int data_extraction_rules = 0x7f040001;
    private xml() { }
  }

  public static final class style {
    public static int AppTheme = 0x7f030000;
    private style() { }
  }

  private R() { }
}
