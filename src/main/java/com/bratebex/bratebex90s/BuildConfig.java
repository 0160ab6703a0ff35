package com.bratebex.bratebex90s;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
