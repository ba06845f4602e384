package jp.pelveno.caramel;

public final class R {
  private R() {}

  public static final class drawable {
    public static int caramel_background_dark = 0x7f080061;
    public static int caramel_background_light = 0x7f080062;
    public static int caramel_logo = 0x7f080063;

    private drawable() {}
  }

  public static final class xml {
    public static int update_paths = 0x7f100000;

    private xml() {}
  }
}
