package zennodex.TVgame.Shooting_LITE;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
