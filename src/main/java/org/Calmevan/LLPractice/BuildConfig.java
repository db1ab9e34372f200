package org.Calmevan.LLPractice;

public final class BuildConfig {
  /**
   * This boolean indicates whether the app is running in debug mode.
   */
  public static final boolean DEBUG = false;
}
