package br.com.telnodor;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "br.com.heyfolks";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 108;
    public static final String VERSION_NAME = "1.12.42";
    public static final boolean TRIAL = true;
    public static final String EXPIRA = "2026-11-18";
    public static final String LICENCA_CLIENTE = "";
}
