package quadatia.kkrishna.mart;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int ic_launcher_background = 0x7f050060;

    public static int purple_200 = 0x7f0502f9;

    public static int purple_500 = 0x7f0502fa;

    public static int purple_700 = 0x7f0502fb;

    public static int teal_200 = 0x7f050308;

    public static int teal_700 = 0x7f050309;

    public static int white = 0x7f05030c;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_banner = 0x7f070078;

    public static int ic_launcher_background = 0x7f070092;

    public static int ic_launcher_foreground = 0x7f070093;

    public static int logo = 0x7f07009d;
  }

  public static final class id {
    private id() {}

    public static int main = 0x7f0800f6;

    public static int progressBar = 0x7f080167;

    public static int splashLogo = 0x7f08019d;

    public static int swipeContainer = 0x7f0801b3;

    public static int webView = 0x7f0801f5;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;

    public static int activity_splash = 0x7f0b001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Mart = 0x7f100227;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;

    public static int file_paths = 0x7f120002;

    public static int network_security_config = 0x7f120003;
  }
}
