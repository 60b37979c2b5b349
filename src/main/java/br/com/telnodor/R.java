package br.com.telnodor;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f020004;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_botao_play = 0x7f040000;

    public static int bg_botao_stop = 0x7f040001;

    public static int ic_launcher_foreground_vector = 0x7f040008;

    public static int ic_play = 0x7f040009;

    public static int ic_stop = 0x7f04000a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_avaliacao = 0x7f080001;

    public static int ic_launcher_avaliacao_foreground = 0x7f080002;

    public static int ic_launcher_avaliacao_round = 0x7f080003;

    public static int ic_launcher_foreground = 0x7f080004;

    public static int ic_launcher_round = 0x7f080005;
  }

  public static final class raw {
    private raw() {}

    public static int alarme_12 = 0x7f090000;

    public static int alarme_13 = 0x7f090001;

    public static int alarme_14 = 0x7f090002;

    public static int alarme_15 = 0x7f090003;

    public static int alarme_1_screaming = 0x7f090004;

    public static int alarme_22 = 0x7f090005;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0d0000;
  }
}
