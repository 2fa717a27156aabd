package eu.sytavik.android.xmpp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
