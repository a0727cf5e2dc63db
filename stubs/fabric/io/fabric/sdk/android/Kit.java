// Stand-in for Fabric (io.fabric.sdk.android.Kit), not the real library.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * A service started through {@link Fabric#with}.
 */
public abstract class Kit {
  protected abstract void onInitialize(Context context);
}
