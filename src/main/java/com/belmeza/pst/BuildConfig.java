package com.belmeza.pst;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
