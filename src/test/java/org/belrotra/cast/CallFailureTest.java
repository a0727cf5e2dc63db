/*
 * Robolectric tests for how calls fail: an unknown or offline receiver, a call requested while one
 * is being placed or running, a rejection that arrives before the call is placed, and an
 * unanswered call that ends at its deadline or is canceled by Stop. They drive the screen through
 * host and check the status line, the dialog text and the server's log.
 */
package org.belrotra.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.screenshare.transmitter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4 and the ends of an unanswered call: what fails is told on screen. */
@RunWith(RobolectricTestRunner.class)
public class CallFailureTest extends StandInTestBase {

  @Test
  public void unknownAndOfflineReceiversAreToldOnScreen() {
    openScreen();
    host.share("nobody");
    // status_failed is formatted with the error enum, so the status shows its name, here
    // NOT_FOUND.
    assertTrue(host.idleUntil(() -> host.statusIs(R.string.status_failed, "NOT_FOUND"), 10000));
    assertEquals(host.activity.getString(R.string.call_error_not_found, "nobody"), host.dialogMessage());

    server.setOffline("rx");
    host.share("rx");
    assertTrue(host.idleUntil(() -> host.statusIs(R.string.status_failed, "OFFLINE"), 10000));
    assertEquals(host.activity.getString(R.string.call_error_offline, "rx"), host.dialogMessage());
  }

  @Test
  public void aCallPlacedWhileOneRunsIsRefused() {
    server.addReceiver("rx2");
    openScreen();
    // The second request comes while the first is still being placed, the third while it runs.
    host.service.requestCall("rx", new Intent(), 0);
    host.service.requestCall("rx2", new Intent(), 0);
    assertTrue(host.idleUntil(() -> logged("call call-1 answered"), 10000));
    host.service.requestCall("rx2", new Intent(), 0);
    // A condition that is always false just runs the looper for one second, giving a refused call
    // time to show up in the log.
    host.idleUntil(() -> false, 1000);
    assertTrue(host.service.isInCall());
    assertFalse(logged("call call-2"));
  }

  @Test
  public void aRejectionThatComesBeforeTheCallIsPlacedEndsItAndFreesTheReceiver() {
    server.setRejecting("rx");
    openScreen();
    server.setAnswerDelay(0);
    // Replies wait 500 ms while answers come at once, so the rejection lands before the call is
    // placed.
    server.setReplyDelay(500);
    host.share("rx");
    assertTrue(host.idleUntil(() -> host.statusIs(R.string.status_failed, "ERROR"), 10000));
    server.setReplyDelay(0);
    // rx is added back as a normal receiver, and reaching the sharing status shows it was freed.
    server.addReceiver("rx");
    host.share("rx");
    assertTrue(host.idleUntil(() -> host.statusIs(R.string.status_sharing, "rx"), 10000));
  }

  @Test
  public void anUnansweredCallEndsAtItsDeadlineOrIsCanceledByStop() {
    server.setSilent("rx");
    // A 1500 ms timeout replaces the 30000 ms default, so TIMEOUT comes well within the 10000 ms
    // wait.
    AppSettings.getPrefs(host.app).edit()
        .putLong(host.app.getString(R.string.call_timeout_pref), 1500).commit();
    openScreen();
    host.share("rx");
    assertTrue(host.idleUntil(() -> host.statusIs(R.string.status_ended, "TIMEOUT"), 10000));
    assertTrue(host.idleUntil(() -> loggedContaining("call call-1 failed by"), 5000));

    host.share("rx");
    assertTrue(host.idleUntil(() -> logged("call call-2 rings"), 10000));
    // Stop while call-2 rings must cancel it on the server and leave the service out of a call.
    host.tapStop();
    assertTrue(host.idleUntil(() -> loggedContaining("call call-2 canceled by"), 5000));
    assertFalse(host.service.isInCall());
  }
}
