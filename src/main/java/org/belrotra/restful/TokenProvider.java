/*
 * Supplies the current auth token and renews it asynchronously through success and error
 * callbacks.
 */
package org.belrotra.restful;

import org.belrotra.callback.ErrorCallback;
import org.belrotra.callback.ResponseCallback;

public interface TokenProvider {

    String getToken();

    void renewToken(ResponseCallback<String> callback, ErrorCallback errorListener);
}
