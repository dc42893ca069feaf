package com.dalratro.fainbox;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
