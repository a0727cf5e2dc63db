package org.belrotra.cast;

import static org.junit.Assert.assertTrue;

import com.screenshare.transmitter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error paths the jobs rest on: token renewal, registering again, reconnecting. */
@RunWith(RobolectricTestRunner.class)
public class ChannelRecoveryTest extends StandInTestBase {

  private long count(String start) {
    return server.getLog().stream().filter(line -> line.startsWith(start)).count();
  }

  @Test
  public void aStaleTokenIsRenewedThroughTheChallengeAndTheRequestRetried() {
    openScreen();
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
}
