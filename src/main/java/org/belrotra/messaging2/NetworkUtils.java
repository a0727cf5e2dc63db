package org.belrotra.messaging2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Implements helper methods for messaging.
 */
public class NetworkUtils {

    /**
     * Returns the given value unchanged.
     */
    public static String identity(String value) {
        // Returns its argument unchanged; MessageChannel passes the URL through it before
        // connecting.
        return value;
    }

    /**
     * Checks if any live network interface is available.
     * <p>
     * Note: Requires {@link android.Manifest.permission#ACCESS_NETWORK_STATE}.
     *
     * @param context The application context.
     * @return True if internet connection is available, false otherwise.
     */
    public static boolean isNetworkAvailable(Context context) {
        // Without permission to read network state, the answer is assumed to be "available" rather
        // than blocking callers.
        if (!hasNetworkStatePermission(context)) {
            // default to true
            return true;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            // default to reachable internet
            return true;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available; no active network means false.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private static boolean hasNetworkStatePermission(Context context) {
        // Before API 23 (M), permissions are granted at install time, so no runtime check is
        // needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
