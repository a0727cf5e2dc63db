/*
 * Starts crash reporting at app launch only when the user setting enables it. initCrashReporting
 * can also be called later, and it does nothing if the crash library is already initialized.
 */
package org.belrotra.cast;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class MyApplication extends Application {

  public static void initCrashReporting(Context context) {
    if (!Fabric.isInitialized()) {
      Fabric.with(context, new Crashlytics());
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    if (AppSettings.isCrashReportEnabled(this)) {
      initCrashReporting(this);
    }
  }
}
