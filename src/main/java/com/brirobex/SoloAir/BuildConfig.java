package com.brirobex.SoloAir;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.brirobex.SoloTrial";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "freemium";
    public static final int VERSION_CODE = 2420;
    public static final String VERSION_NAME = "2.4.2";
}
