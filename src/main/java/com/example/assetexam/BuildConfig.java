package com.example.assetexam;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
