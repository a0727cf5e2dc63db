// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), not the real library: starting it
// is only logged (Fabric records that it started); no report is collected or sent.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
  @Override
  protected void onInitialize(Context context) {
    Log.i("Crashlytics", "Crash reporting initialized.");
  }
}
