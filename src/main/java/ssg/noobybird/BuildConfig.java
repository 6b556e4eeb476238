package ssg.noobybird;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
