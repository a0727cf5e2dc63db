package org.belrotra.cast;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.screenshare.transmitter.R;

/**
 * The app's settings, kept in the default SharedPreferences under keys named by string resources.
 */
public class AppSettings {

  /**
   * Every setting lives in the one default preferences file; the peer store built in
   * ServiceBindingFragment is handed this same file.
   */
  public static SharedPreferences getPrefs(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * key is a string resource id, resolved to the preference name before lookup.
   */
  private static boolean getBoolean(Context context, int key, boolean defaultValue) {
    return getPrefs(context).getBoolean(context.getString(key), defaultValue);
  }

  public static boolean isCrashReportEnabled(Context context) {
    return getBoolean(context, R.string.crash_report_pref, false);
  }

  /**
   * Stores the choice and starts crash reporting at once, without waiting for the next launch.
   */
  public static void enableCrashReport(Context context) {
    getPrefs(context).edit().putBoolean(context.getString(R.string.crash_report_pref), true).apply();
    MyApplication.initCrashReporting(context);
  }

  public static boolean isHwAccelEnabled(Context context) {
    // Hardware acceleration and the mic default to on; HD and crash reports default to off.
    return getBoolean(context, R.string.hw_accel_pref, true);
  }

  public static boolean isHdEnabled(Context context) {
    return getBoolean(context, R.string.hd_pref, false);
  }

  public static boolean isMicEnabled(Context context) {
    return getBoolean(context, R.string.mic_pref, true);
  }

  /**
   * How long an unanswered call rings, in milliseconds.
   */
  public static long getCallTimeout(Context context) {
    // Default 30000 ms is 30 s. The value must be stored with putLong, since getLong does not
    // convert other types.
    return getPrefs(context).getLong(context.getString(R.string.call_timeout_pref), 30000L);
  }

  /**
   * The signaling service's base URL (no trailing slash); a stored value overrides the built-in one.
   */
  public static String getSignalingUrl(Context context) {
    return getPrefs(context).getString(context.getString(R.string.signaling_url_pref),
        context.getString(R.string.signaling_url));
  }

  public static String getAppKey(Context context) {
    // Always the built-in resource; unlike the URL, no stored value overrides it.
    return context.getString(R.string.signaling_app_key);
  }
}
