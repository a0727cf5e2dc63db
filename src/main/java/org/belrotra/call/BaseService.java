/*
 * Holds the handler and signaling session shared by call services, and builds a fresh CallService
 * from that session on each request.
 */
package org.belrotra.call;

import android.os.Handler;

import org.belrotra.signaling.client.CallService;
import org.belrotra.signaling.client.PeerSession;

abstract class BaseService {

  protected Handler handler;
  protected PeerSession client;

  public BaseService(Handler handler, PeerSession client) {
    this.handler = handler;
    this.client = client;
  }

  protected CallService createCallService() {
    return CallService.create(client);
  }
}
