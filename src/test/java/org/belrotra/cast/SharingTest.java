package org.belrotra.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.res.Configuration;

import com.screenshare.transmitter.R;

import org.belrotra.capture.CapturerBase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2, 3 and 7: sharing the screen with a receiver, and each way it ends. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest extends StandInTestBase {

  /**
   * Returns only after four checks pass: the status reads sharing with rx, the capturer has
   * started and the service shows a foreground notification. Later checks read that capturer and
   * notification.
   */
  private CapturerBase<?> share() throws Exception {
    openScreen();
    host.share("rx");
    assertTrue(host.idleUntil(() -> host.statusIs(R.string.status_sharing, "rx"), 20000));
    CapturerBase<?> capturer = capturer();
    assertTrue(capturer.isStarted());
    assertNotNull(shadowOf(host.service).getLastForegroundNotification());
    return capturer;
  }

  /**
   * Only the first check polls; the capturer and foreground checks run once the service has left
   * the call.
   */
  private void assertEnded(CapturerBase<?> capturer) {
    assertTrue(host.idleUntil(() -> !host.service.isInCall(), 10000));
    assertFalse(capturer.isStarted());
    assertTrue(shadowOf(host.service).isForegroundStopped());
  }

  @Test
  public void sharingStartsAndTheStopControlEndsIt() throws Exception {
    CapturerBase<?> capturer = share();
    assertTrue(host.idleUntil(() -> logged("call call-1 event CONNECTION: "), 10000));

    host.tapStop();
    assertEnded(capturer);
    assertTrue(host.idleUntil(() -> logged("call call-1 hung up by "), 10000));
    assertTrue(host.statusIs(R.string.status_ended, "HANG_UP"));
  }

  @Test
  public void tappingTheNotificationHangsUp() throws Exception {
    CapturerBase<?> capturer = share();
    Notification notification = shadowOf(host.service).getLastForegroundNotification();
    // Sending the notification's content intent ends the call here; the stop control is not
    // touched.
    notification.contentIntent.send();
    assertEnded(capturer);
    assertTrue(host.idleUntil(() -> logged("call call-1 hung up by "), 10000));
  }

  @Test
  public void theReceiverHangingUpEndsIt() throws Exception {
    CapturerBase<?> capturer = share();
    assertTrue(server.hangUp("rx"));
    assertEnded(capturer);
    assertTrue(host.statusIs(R.string.status_ended, "HANG_UP"));
  }

  @Test
  public void aRejectedCallEnds() {
    server.setRejecting("rx");
    openScreen();
    host.share("rx");
    assertTrue(host.idleUntil(() -> logged("call call-1 rejected by rx")
        && !host.service.isInCall(), 20000));
    // Only the prefix of the ended status is compared, because the reason is formatted as an empty
    // string; the full status is the failure message.
    assertTrue(host.status(), host.status().startsWith(host.activity.getString(R.string.status_ended, "")));
  }

  @Test
  public void theFreeLimitStopsSharingAndTheScreenSaysSo() {
    openScreen();
    // A short free limit, through the service's requestCall as the screen makes it.
    host.service.requestCall("rx", new Intent(), 500);
    assertTrue(host.idleUntil(() -> logged("call call-1 answered"), 10000));
    assertTrue(host.idleUntil(() -> host.statusIs(R.string.status_free_limit, 10), 10000));
    // The 500 given to requestCall ends the answered call without any stop from the test, and the
    // service marks itself auto-stopped.
    assertTrue(host.service.isAutoStopped());
    assertFalse(host.service.isInCall());
  }

  @Test
  public void rotationSwapsTheCaptureSize() throws Exception {
    CapturerBase<?> capturer = share();
    // captureSize gives "WxH". A landscape rotation swaps the two, and portrait restores them: for
    // example 720x1280 becomes 1280x720 and then 720x1280 again.
    String[] portrait = captureSize(capturer).split("x");
    host.rotate(Configuration.ORIENTATION_LANDSCAPE);
    assertEquals(portrait[1] + "x" + portrait[0], captureSize(capturer));
    host.rotate(Configuration.ORIENTATION_PORTRAIT);
    assertEquals(portrait[0] + "x" + portrait[1], captureSize(capturer));
  }
}
