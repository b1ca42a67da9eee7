package cc.soldera.scorekeeper;

public final class R {
  private R() {
  }

  public static final class color {
    public static int launcher_background = 2130837508;

    private color() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131427328;

    private style() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules = 2131558400;
    public static int report_paths = 2131558401;

    private xml() {
    }
  }

  public static final class drawable {
    public static int app_icon = 2130968576;
    public static int launch_app_icon = 2130968583;
    public static int launch_artwork = 2130968584;
    public static int launch_identity = 2130968585;

    public static int launcher_foreground = 2130968586;

    private drawable() {
    }
  }

  public static final class raw {
    public static int baseball_rules_2022 = 2131296257;

    public static int baseball_rules_index = 2131296258;

    public static int baseball_rule_glossary = 2131296256;

    private raw() {
    }
  }
}
