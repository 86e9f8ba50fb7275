package com.yx.schoolcut;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
