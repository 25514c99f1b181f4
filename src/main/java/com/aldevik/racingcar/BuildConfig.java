package com.aldevik.racingcar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
