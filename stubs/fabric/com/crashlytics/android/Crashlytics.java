// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), not the real library: it records
// that crash reporting was initialized; no report is collected or sent.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
  private static volatile boolean initialized;

  /** Whether crash reporting was started in this process. */
  public static boolean isInitialized() {
    return initialized;
  }

  @Override
  protected void onInitialize(Context context) {
    initialized = true;
    Log.i("Crashlytics", "Crash reporting initialized.");
  }
}
