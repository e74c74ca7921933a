package com.cymenix.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg                      = 0x7f020002;
    public static int youmu_launcher_background = 0x7f020007;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher            = 0x7f040006;
    public static int ic_launcher_foreground = 0x7f040007;
    public static int ic_shortcut_downloads  = 0x7f040008;
    public static int ic_shortcut_search     = 0x7f040009;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int app_name             = 0x7f090001;
    public static int shortcut_downloads   = 0x7f090012;
    public static int shortcut_search      = 0x7f090013;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0a0000;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0c0000;
    public static int shortcuts               = 0x7f0c0001;
    public static int update_paths           = 0x7f0c0002;
  }
}
