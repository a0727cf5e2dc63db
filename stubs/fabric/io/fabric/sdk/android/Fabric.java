// Stand-in for Fabric (io.fabric.sdk.android.Fabric), not the real library: it starts the given kits
// once per process and records that it did; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
  private static volatile Fabric singleton;

  private Fabric() {
  }

  public static Fabric with(Context context, Kit... kits) {
    synchronized (Fabric.class) {
      if (singleton == null) {
        for (Kit kit : kits) {
          kit.onInitialize(context.getApplicationContext());
        }
        singleton = new Fabric();
        Log.i("Fabric", "Initialized " + kits.length + " kit(s).");
      }
      return singleton;
    }
  }

  public static boolean isInitialized() {
    return singleton != null;
  }

  /** For tests: forgets the started kits, as a new process would. */
  public static synchronized void reset() {
    singleton = null;
  }
}
