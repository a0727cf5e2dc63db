/*
 * Adds two asynchronous requests to event subscription: each sends JSON content to a topic and
 * answers through a typed success callback or an error callback.
 */
package org.belrotra.messaging;

import org.belrotra.callback.ErrorCallback;
import org.belrotra.callback.ResponseCallback;
import org.json.JSONObject;

public interface RequestSource extends EventSource
{
  void requestInteger(String topic, JSONObject content, ResponseCallback<Integer> success, ErrorCallback error);
  void requestBoolean(String topic, JSONObject content, ResponseCallback<Boolean> success, ErrorCallback error);
}
