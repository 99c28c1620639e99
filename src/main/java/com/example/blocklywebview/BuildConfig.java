package com.example.blocklywebview;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vex.teacherapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "go";
  public static final int VERSION_CODE = 72904844;
  public static final String VERSION_NAME = "1.3.1.4-68b1df3eab";
}
