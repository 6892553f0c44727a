package sharp.jp.android.widget_ageofthemoon;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
