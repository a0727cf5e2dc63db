/*
 * Opens the transmitter activity under Robolectric with a TransmitterService registered for
 * binding. It then checks that the fragment holds that same service instance, uses the Pro SKU and
 * is not in a call, and that the receiver field and start button are shown.
 */
package org.belrotra.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import com.screenshare.transmitter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransmitterActivityTest {
  @Test
  public void opensTheTransmitterScreenWithTheServiceBound() {
    Application app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof MyApplication);
    // The host's part: a device creates the bound service; Robolectric needs it registered.
    TransmitterService service = Robolectric.setupService(TransmitterService.class);
    // Maps the service's component to its binder so that the activity's bindService connects to
    // this instance, which assertSame checks below.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, TransmitterService.class), service.onBind(null));

    TransmitterActivity activity = Robolectric.buildActivity(TransmitterActivity.class).setup().get();
    // Runs the main-looper work posted during setup, such as the service connection callback,
    // before anything is checked.
    shadowOf(Looper.getMainLooper()).idle();

    TransmitterFragment fragment = (TransmitterFragment) activity.getSupportFragmentManager()
        .findFragmentById(android.R.id.content);
    assertEquals(activity.getString(R.string.sku_pro), fragment.getSku());
    assertSame(service, fragment.service);
    assertFalse(service.isInCall());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.receiver_id).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.start_button).getVisibility());
  }
}
