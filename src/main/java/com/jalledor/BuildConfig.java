package com.jalledor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
