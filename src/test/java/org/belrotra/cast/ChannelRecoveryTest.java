/*
 * Tests the recovery paths of signaling: renewing a stale token, registering again as an unknown
 * peer, reconnecting after a drop, restarting a channel stopped mid-fetch, requests made before
 * the channel opens, and subscribing from inside an event. Some tests drive the screen. Others
 * build a separate channel through newChannel in the same way as ServiceBindingFragment.onCreate,
 * and count its openings through opens.
 */
package org.belrotra.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.toolbox.Volley;
import com.screenshare.transmitter.R;

import java.util.ArrayList;
import java.util.List;

import org.belrotra.d.channel.EventChannel;
import org.belrotra.d.channel.QueuedEventChannel;
import org.belrotra.signaling.client.PeerSession;
import org.belrotra.signaling.client.PreferencesPeerStore;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error paths the jobs rest on: token renewal, registering again, reconnecting. */
@RunWith(RobolectricTestRunner.class)
public class ChannelRecoveryTest extends StandInTestBase {

  /**
   * opens counts onOpen calls from newChannel's channels. got collects both the results and the
   * errors, because one method reference serves as both callbacks.
   */
  private int opens;
  private final List<Object> got = new ArrayList<>();

  /** Another event channel, made as the screen makes its own. */
  private QueuedEventChannel newChannel() {
    PeerSession session = PeerSession.create(Volley.newRequestQueue(host.app),
        AppSettings.getSignalingUrl(host.app), AppSettings.getAppKey(host.app),
        new PreferencesPeerStore(AppSettings.getPrefs(host.app)));
    return new QueuedEventChannel(host.app, new Handler(Looper.getMainLooper()), session,
        new EventChannel.ChannelListener() {
          @Override
          public void onOpen() {
            opens++;
          }

          @Override
          public void onClose() {
          }
        });
  }

  /**
   * Counts the server log lines that start with the given prefix.
   */
  private long count(String start) {
    return server.getLog().stream().filter(line -> line.startsWith(start)).count();
  }

  @Test
  public void aStaleTokenIsRenewedThroughTheChallengeAndTheRequestRetried() {
    openScreen();
    // This baseline is taken after the screen opens, so any renewal during startup is not counted,
    // and the test requires exactly one more.
    long renewals = count("token renewed");
    server.expireTokens();
    host.share("rx");
    assertTrue(host.idleUntil(() -> host.statusIs(R.string.status_sharing, "rx"), 20000));
    assertTrue(loggedContaining("stale token of peer"));
    assertTrue(count("token renewed") == renewals + 1);
  }

  @Test
  public void anUnknownPeerRegistersAgain() {
    openScreen();
    server.forgetPeers();
    server.dropChannels();
    assertTrue(host.idleUntil(() -> loggedContaining("registered again"), 20000));
    // Two openings are expected: the first when the screen opened, the second after registering
    // again.
    assertTrue(host.idleUntil(() -> count("channel opened") == 2, 20000));
  }

  @Test
  public void theChannelReconnectsAfterTheStandInDropsIt() {
    openScreen();
    server.dropChannels();
    assertTrue(host.idleUntil(() -> count("channel opened") == 2, 20000));
    host.share("rx");
    assertTrue(host.idleUntil(() -> host.statusIs(R.string.status_sharing, "rx"), 20000));
  }

  @Test
  public void aChannelStoppedWhileItsPeerIsFetchedOpensWhenStartedAgain() {
    QueuedEventChannel channel = newChannel();
    server.setReplyDelay(500);
    channel.start();
    // The logged "peer " line shows the peer fetch reached the server; the 500 ms reply delay
    // keeps it pending while the channel is stopped.
    assertTrue(host.idleUntil(() -> logged("peer "), 10000));
    channel.stop();
    // Waiting 1500 ms lets the delayed reply arrive after the stop.
    host.idleUntil(() -> false, 1500);
    server.setReplyDelay(0);
    channel.start();
    // Exactly one opening means the stopped attempt never opened, and the restart did.
    assertTrue(host.idleUntil(() -> opens == 1, 10000));
    channel.stop();
  }

  @Test
  public void requestsMadeBeforeTheChannelOpensAreAnsweredOnceOrToldTheyFailed() throws Exception {
    QueuedEventChannel channel = newChannel();
    // Before start, a send fails at once through the error callback with IllegalStateException.
    channel.sendInteger("rx", new JSONObject(), got::add, got::add);
    assertTrue(got.get(0) instanceof IllegalStateException);
    got.clear();
    channel.start();
    // This request is made after start but before the channel opens; it must be answered exactly
    // once with true.
    channel.requestBoolean("rx", new JSONObject().put("event", "signal"), got::add, got::add);
    assertTrue(host.idleUntil(() -> opens == 1, 10000));
    // The extra 300 ms gives a duplicate answer time to show up in got.
    host.idleUntil(() -> false, 300);
    assertEquals(List.of(true), got);
    channel.stop();
  }

  @Test
  public void aSubscriberMaySubscribeAnotherFromItsEvent() throws Exception {
    EventChannel channel = newChannel();
    channel.subscribe((id, seq, event, data, sync) -> {
      got.add("first " + seq);
      if (seq == 1) {
        // A subscriber added during event 1 does not get event 1 but does get event 2, giving the
        // expected order.
        channel.subscribe((id2, seq2, event2, data2, sync2) -> got.add("second " + seq2), "e");
      }
    }, "e");
    // Messages are fed straight to the channel, with no server involved.
    channel.onMessage("rx", 1, new JSONObject().put("event", "e"), false);
    channel.onMessage("rx", 2, new JSONObject().put("event", "e"), false);
    host.idle();
    assertEquals(List.of("first 1", "first 2", "second 2"), got);
  }
}
