package com.obvalix.lotterywinnerus;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
