/*
 * ApiError subtype for HTTP failures; PeerSession reacts to its 410 code.
 */
package org.belrotra.signaling.client;

public class HttpError extends ApiError {

    public HttpError(String category, String detail, int code, String message) {
        super(category, detail, code, message);
    }
}
