package com.dallalix.mykadreaderportablev4;

/**
 * Build settings of this app; DEBUG turns on the time bomb's logging.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
