package org.belrotra.cast;

import android.content.DialogInterface;

import com.screenshare.transmitter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.signaling.SignalingServer;

/**
 * The start (see README): runs the signaling stand-in with receiver "receiver-1", opens the
 * transmitter screen under Robolectric and, doing only the host's part, shares the screen with the
 * receiver given as -Dreceiver (default receiver-1), then stops. Prints the screen's status lines
 * and the stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTransmitter {
  @Test
  public void run() throws Exception {
    String receiver = System.getProperty("receiver", "receiver-1");
    SignalingServer server = new SignalingServer("receiver-1");
    server.start(0);
    try {
      Host host = new Host(server.getBaseUrl());
      host.launch();
      System.out.println("[prompt] " + host.dialogMessage() + " -> No");
      // The first prompt is printed and then answered No.
      host.answerDialog(DialogInterface.BUTTON_NEGATIVE);
      // The user types the id once the app is connected to the signaling service.
      host.idleUntil(() -> host.fragment().service != null
          && server.getLog().stream().anyMatch(line -> line.startsWith("channel opened")), 10000);
      host.share(receiver);
      // Waits up to 30 s for the sharing status or for a dialog. A dialog ends the run with its
      // message printed.
      host.idleUntil(() -> host.statusIs(R.string.status_sharing, receiver)
          || host.dialogMessage() != null, 30000);
      if (host.dialogMessage() != null) {
        System.out.println("[alert] " + host.dialogMessage());
      } else {
        // The condition never holds, so each call just idles for its full time: 2 s of sharing
        // before the stop, and 1 s after the call ends.
        host.idleUntil(() -> false, 2000);
        host.tapStop();
        host.idleUntil(() -> !host.service.isInCall(), 10000);
        host.idleUntil(() -> false, 1000);
      }
      host.controller.pause().stop().destroy();
      host.idle();
    } finally {
      server.stop();
    }
  }
}
