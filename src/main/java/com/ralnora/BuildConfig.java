package com.ralnora;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
