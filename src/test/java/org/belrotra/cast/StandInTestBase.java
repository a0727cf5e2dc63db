package org.belrotra.cast;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.belrotra.capture.CapturerBase;
import org.junit.After;
import org.junit.Before;

import standin.signaling.SignalingServer;

/**
 * Runs the signaling stand-in (receiver "rx" answers) and the app's screen against it.
 */
public abstract class StandInTestBase {
  protected SignalingServer server;
  protected Host host;

  @Before
  public void startStandIn() throws Exception {
    server = new SignalingServer("rx");
    // Port 0 lets the system pick a free port, which getBaseUrl then carries.
    server.start(0);
    host = new Host(server.getBaseUrl());
  }

  @After
  public void stopStandIn() {
    if (host.controller != null) {
      host.controller.pause().stop().destroy();
      host.idle();
    }
    server.stop();
  }

  /** Opens the screen and waits, as a user would, until the app's event channel is open. */
  protected void openScreen() {
    host.launch();
    assertTrue(host.idleUntil(() -> host.fragment().service != null && logged("channel opened"),
        10000));
  }

  protected boolean logged(String start) {
    return server.getLog().stream().anyMatch(line -> line.startsWith(start));
  }

  protected boolean loggedContaining(String part) {
    return server.getLog().stream().anyMatch(line -> line.contains(part));
  }

  /** The service's screen capturer, or null when it has none. */
  protected CapturerBase<?> capturer() throws Exception {
    // Reads the field by name, so renaming it in TransmitterService makes this throw
    // NoSuchFieldException.
    Field field = TransmitterService.class.getDeclaredField("screenCapturer");
    field.setAccessible(true);
    return (CapturerBase<?>) field.get(host.service);
  }

  /** The size that the screen capturer captures at, "WIDTHxHEIGHT". */
  protected static String captureSize(CapturerBase<?> capturer) throws Exception {
    Field field = CapturerBase.class.getDeclaredField("capturer");
    field.setAccessible(true);
    // The WebRTC stand-in's capturer prints as "ScreenCapturerAndroid WxH@fps".
    return field.get(capturer).toString().replaceAll(".* (\\d+x\\d+)@.*", "$1");
  }
}
