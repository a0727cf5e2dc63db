/*
 * Tests the crash-report prompt. It is shown once even across a pause and resume, and yes stores
 * the setting and starts reporting at once. A setting already stored as on starts reporting when
 * the app is created and suppresses the prompt. A checked box with no keeps the prompt from
 * showing on a later launch.
 */
package org.belrotra.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.screenshare.transmitter.R;

import io.fabric.sdk.android.Fabric;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: the crash-report prompt and crash reporting through the Fabric stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportPromptTest extends StandInTestBase {

  @Before
  public void newProcess() {
    // Clears the reporting library's state before each test, as a new process would.
    Fabric.reset();
  }

  private boolean reportingOn() {
    return AppSettings.getPrefs(host.app).getBoolean(host.app.getString(R.string.crash_report_pref), false);
  }

  @Test
  public void theScreenAsksOnceAndYesTurnsReportingOn() {
    host.launch();
    assertEquals(host.activity.getString(R.string.crash_report_prompt_message), host.dialogMessage());
    // Resuming runs promptCrashReport again, yet only one dialog may have been shown.
    host.controller.pause().resume();
    host.idle();
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertFalse(Fabric.isInitialized());

    host.answerDialog(DialogInterface.BUTTON_POSITIVE);
    assertTrue(reportingOn());
    assertTrue(Fabric.isInitialized());
  }

  @Test
  public void withReportingOnTheAppStartsItAtLaunchAndDoesNotAsk() {
    AppSettings.getPrefs(host.app).edit()
        .putBoolean(host.app.getString(R.string.crash_report_pref), true).commit();
    // Runs the app's startup again, now with the setting stored as on.
    host.app.onCreate();
    assertTrue(Fabric.isInitialized());
    host.launch();
    assertTrue(ShadowDialog.getShownDialogs().isEmpty());
  }

  @Test
  public void theCheckedBoxSuppressesThePromptLater() {
    host.launch();
    ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox)).setChecked(true);
    host.answerDialog(DialogInterface.BUTTON_NEGATIVE);
    assertFalse(reportingOn());
    host.controller.pause().stop().destroy();

    host.launch();
    // The one dialog is the one from the first launch, so the second launch showed none.
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertFalse(Fabric.isInitialized());
  }
}
