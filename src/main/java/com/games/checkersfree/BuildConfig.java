package com.games.checkersfree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
