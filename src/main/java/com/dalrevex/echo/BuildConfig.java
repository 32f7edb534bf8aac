package com.dalrevex.echo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dalrevex.echo";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 79;
  public static final String VERSION_NAME = "3.8.29";
}
