package org.belrotra.cast;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.screenshare.transmitter.R;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part under Robolectric, for the start and the tests: what Android itself does for the
 * app on a device (creating the bound service, the connectivity broadcast, the screen-capture
 * grant, configuration changes, running the main looper). It never does the app's own work.
 */
public class Host {
  public final Application app = RuntimeEnvironment.getApplication();
  public final TransmitterService service;
  public ActivityController<TransmitterActivity> controller;
  public TransmitterActivity activity;
  private String lastStatus;

  static {
    // Runs once when the class loads, before any request is sent.
    allowPatch();
  }

  /**
   * Points the app at the signaling service (its setting) and registers the service for binding.
   */
  public Host(String signalingUrl) {
    // autobahn tells Android from the JVM by the vendor; on a device it is Android's.
    System.setProperty("java.vendor", "The Android Project");
    // commit rather than apply, so the URL is stored before the service and the screen read it.
    AppSettings.getPrefs(app).edit()
        .putString(app.getString(R.string.signaling_url_pref), signalingUrl).commit();
    // With the mic granted, start goes straight to the capture prompt.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    service = Robolectric.setupService(TransmitterService.class);
    // Makes bindService deliver this service's binder for its component.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, TransmitterService.class), service.onBind(null));
    // A device delivers the sticky connectivity broadcast to every receiver registered for it.
    app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /**
   * Android's HttpURLConnection sends PATCH; the JDK's refuses it unless its method list has it.
   */
  private static void allowPatch() {
    try {
      // Opening a connection loads and initializes HttpURLConnection, so its static methods list
      // is set before it is read.
      new URL("http://127.0.0.1/").openConnection();
      // methods is final, so plain reflection cannot set it; Unsafe writes the static slot
      // directly.
      Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
      unsafeField.setAccessible(true);
      sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
      Field methods = HttpURLConnection.class.getDeclaredField("methods");
      Object base = unsafe.staticFieldBase(methods);
      long offset = unsafe.staticFieldOffset(methods);
      String[] old = (String[]) unsafe.getObject(base, offset);
      // Already present means nothing to do, so the list is never widened twice.
      if (!Arrays.asList(old).contains("PATCH")) {
        String[] widened = Arrays.copyOf(old, old.length + 1);
        widened[old.length] = "PATCH";
        unsafe.putObject(base, offset, widened);
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public TransmitterActivity launch() {
    controller = Robolectric.buildActivity(TransmitterActivity.class).setup();
    activity = controller.get();
    idle();
    return activity;
  }

  public TransmitterFragment fragment() {
    return (TransmitterFragment) activity.getSupportFragmentManager()
        .findFragmentById(android.R.id.content);
  }

  /**
   * Runs what is due on the main looper, moving its clock on as the time passes on a device.
   */
  public void idle() {
    // Each call moves the looper clock on by 10 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    String status = status();
    if (status != null && !status.equals(lastStatus)) {
      System.out.println("[screen] " + status);
      lastStatus = status;
    }
  }

  /**
   * Runs the main looper until the condition holds or the time is up; returns the condition.
   */
  public boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
    // The deadline is wall-clock time, because replies from the signaling server come on other
    // threads; each round moves the looper clock 10 ms.
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    // One more round runs whatever the last change posted before the final check.
    idle();
    return condition.getAsBoolean();
  }

  public String status() {
    // Null before launch or when there is no status view.
    TextView view = activity == null ? null : activity.findViewById(R.id.status);
    return view == null ? null : view.getText().toString();
  }

  public boolean statusIs(int resId, Object... args) {
    return activity.getString(resId, args).equals(status());
  }

  /**
   * The user types the receiver id and taps start; the system's capture prompt is granted.
   */
  public void share(String receiverId) {
    ((EditText) activity.findViewById(R.id.receiver_id)).setText(receiverId);
    activity.findViewById(R.id.start_button).performClick();
    idle();
    // The mic is already granted, so the start click has requested screen capture; RESULT_OK
    // stands for the user's grant.
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
    idle();
  }

  public void tapStop() {
    activity.findViewById(R.id.stop_button).performClick();
    idle();
  }

  /**
   * The message of the dialog on screen, or null.
   */
  public String dialogMessage() {
    // The latest dialog may already be dismissed, which also gives null.
    Dialog dialog = ShadowDialog.getLatestDialog();
    TextView message = dialog == null || !dialog.isShowing()
        ? null : dialog.findViewById(android.R.id.message);
    return message == null ? null : message.getText().toString();
  }

  /**
   * The user taps a button (DialogInterface.BUTTON_POSITIVE, _NEGATIVE) of the dialog on screen.
   */
  public void answerDialog(int which) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    idle();
  }

  public void rotate(int orientation) {
    Configuration config = new Configuration(app.getResources().getConfiguration());
    config.orientation = orientation;
    // Only the service gets the change; the activity is not recreated.
    service.onConfigurationChanged(config);
  }
}
