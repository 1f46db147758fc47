package com.soldelor;

/**
 * 应用资源 ID。
 */
public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    private mipmap() {}
  }
  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040006;
    private drawable() {}
  }
  public static final class color {
    public static int ic_launcher_background = 0x7f020004;
    private color() {}
  }
  public static final class string {
    public static int app_name = 0x7f090001;
    private string() {}
  }
  public static final class style {
    public static int Theme_Soldelor = 0x7f0a000a;
    private style() {}
  }
  public static final class xml {
    public static int file_paths = 0x7f0c0001;
    public static int data_extraction_rules = 0x7f0c0000;
    public static int usb_device_filter = 0x7f0c0002;
    private xml() {}
  }
}
