// Stand-in for the WebRTC Android library (org.webrtc), not the real library: no native code is
// loaded and no media is captured, encoded or sent.
package org.webrtc;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class ThreadUtils {
  /**
   * Runs the callable on the handler's thread (at the front of its queue) and waits, without
   * giving up on interrupts, for its result. On the handler's own thread it runs directly.
   */
  public static <V> V invokeAtFrontUninterruptibly(Handler handler, Callable<V> callable) {
    if (handler.getLooper().getThread() == Thread.currentThread()) {
      try {
        return callable.call();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    Object[] result = new Object[1];
    Exception[] caught = new Exception[1];
    CountDownLatch barrier = new CountDownLatch(1);
    handler.postAtFrontOfQueue(() -> {
      try {
        result[0] = callable.call();
      } catch (Exception e) {
        caught[0] = e;
      }
      barrier.countDown();
    });
    boolean interrupted = false;
    while (true) {
      try {
        barrier.await();
        break;
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
    if (caught[0] != null) {
      throw new RuntimeException(caught[0]);
    }
    @SuppressWarnings("unchecked")
    V value = (V) result[0];
    return value;
  }

  public static void invokeAtFrontUninterruptibly(Handler handler, Runnable runner) {
    invokeAtFrontUninterruptibly(handler, () -> {
      runner.run();
      return null;
    });
  }
}
