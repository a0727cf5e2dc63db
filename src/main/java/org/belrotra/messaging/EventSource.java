package org.belrotra.messaging;

import org.json.JSONException;
import org.json.JSONObject;

public interface EventSource
{
  interface EventListener
  {
    void onEvent(String id, long timestamp, String topicRelativePath, JSONObject parameters, boolean mine) throws JSONException;
  }
  void subscribe(EventListener listener, String... topicSegments);
  /**
   * Removes a listener from every topic it subscribed to.
   */
  void removeListener(EventListener listener);
}
