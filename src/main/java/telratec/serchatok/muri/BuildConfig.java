package telratec.serchatok.muri;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
}
