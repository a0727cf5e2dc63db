/*
 * Starts a JDK HttpServer on a free local port and points an HttpClient with a Volley queue at it.
 * The server records each query string and answers every path with the protobuf chosen by the
 * test's reply function. Replies reach the handlers through Robolectric's main looper, so await()
 * idles that looper until a callback has stored its result. The tests cover three cases: an
 * ErrorResponse body becomes an HttpError, other bodies parse as TokenReply, and a 401 on an
 * authorized get renews the token once and then retries.
 */
package org.belrotra.restful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.toolbox.Volley;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.belrotra.PeerProto;
import org.belrotra.SignalingProto;
import org.belrotra.callback.ErrorCallback;
import org.belrotra.callback.ResponseCallback;
import org.belrotra.signaling.client.HttpError;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HttpClient's reply handling through real requests to a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
  private HttpServer server;
  private HttpClient client;
  /**
   * A copy-on-write list, because the server's handler adds to it on its own threads while the
   * test reads it.
   */
  private final List<String> queries = new CopyOnWriteArrayList<>();
  /**
   * Volatile because the test sets it and server threads read it. Each test sets it before its
   * first request; a null value would throw inside the handler.
   */
  private volatile Function<String, MessageLite> reply;
  /**
   * Set by either handler callback. Tests reset it to null before a second request, because
   * await() stops as soon as it is non-null.
   */
  private Object result;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which is read back below to build the client's base
    // URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String query = exchange.getRequestURI().getQuery();
      // A request without a query is recorded as "null", through String.valueOf.
      queries.add(String.valueOf(query));
      byte[] body = reply.apply(String.valueOf(query)).toByteArray();
      exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
      // Every reply has status 200, so an error reaches the client only through the body's
      // content.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    client = HttpClient.create(Volley.newRequestQueue(RuntimeEnvironment.getApplication()),
        "http://127.0.0.1:" + server.getAddress().getPort());
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private static PeerProto.ErrorResponse error(int code) {
    return PeerProto.ErrorResponse.newBuilder().setStatusCode(code).setStatusMessage("no").build();
  }

  /**
   * Each call builds a new handler that expects a TokenReply and stores either the parsed reply or
   * the error in result.
   */
  private HttpClient.ResponseHandler<SignalingProto.TokenReply> handler() {
    return new HttpClient.ResponseHandler<>(SignalingProto.TokenReply.getDefaultInstance(),
        reply -> result = reply, error -> result = error);
  }

  /**
   * Polls at most 1000 times with a 10 ms sleep, about ten seconds in all. It returns quietly if
   * nothing arrives, and the following assertion then fails.
   */
  private void await() throws InterruptedException {
    for (int i = 0; i < 1000 && result == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  @Test
  public void errorReplyBecomesHttpErrorAndOtherReplyParsesAsExpectedType() throws Exception {
    reply = query -> error(404);
    client.get("/restful/peer/x", handler());
    await();
    assertTrue(result instanceof HttpError);
    assertEquals(404, ((HttpError) result).getCode());

    result = null;
    reply = query -> SignalingProto.TokenReply.newBuilder().setToken("t1").setValid(true).build();
    client.get("/restful/peer/x", handler());
    await();
    assertEquals("t1", ((SignalingProto.TokenReply) result).getToken());
  }

  @Test
  public void unauthorizedRenewsTokenOnceAndRetries() throws Exception {
    int[] renewals = {0};
    // getToken always returns "old", and each renewal counts itself and hands "new" to the
    // callback.
    TokenProvider provider = new TokenProvider() {
      @Override
      public String getToken() {
        return "old";
      }

      @Override
      public void renewToken(ResponseCallback<String> callback, ErrorCallback errorListener) {
        renewals[0]++;
        try {
          callback.onResponse("new");
        } catch (Exception e) {
          errorListener.onError(e);
        }
      }
    };
    // Only a request with auth=new succeeds. The first try with auth=old gets a 401, and the retry
    // after one renewal gets the token reply.
    reply = query -> query.equals("auth=new")
        ? SignalingProto.TokenReply.newBuilder().setToken("ok").build() : error(401);
    client.getWithAuth(provider, "/restful/peer/x", handler());
    await();
    assertEquals("ok", ((SignalingProto.TokenReply) result).getToken());
    assertEquals(List.of("auth=old", "auth=new"), queries);
    assertEquals(1, renewals[0]);

    // A second 401 on the retry is not renewed again: it fails as an HttpError.
    result = null;
    // Every reply is now 401. The request with "old" renews once more, bringing renewals to 2, and
    // the retry's 401 is delivered as the error.
    reply = query -> error(401);
    client.getWithAuth(provider, "/restful/peer/x", handler());
    await();
    assertEquals(401, ((HttpError) result).getCode());
    assertEquals(2, renewals[0]);
  }
}
