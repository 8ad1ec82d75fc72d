package com.solvito.wantiku;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvito.tgjiaoshi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "WTK_z_TGjiaoshi";
  public static final int VERSION_CODE = 4450;
  public static final String VERSION_NAME = "4.4.5.0";
}
