package com.lanterex.androidapp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
