/*
 * Sends protobuf-encoded requests through a Volley queue to baseUrl plus a path and routes replies
 * to a ResponseHandler. The auth variants take a TokenProvider whose token is appended as an auth
 * query parameter; an ErrorResponse with status 401 makes handleResponse ask the provider for a
 * new token and resend once with it. Replies are parsed into an ErrorResponse when possible,
 * otherwise into the handler's prototype type. Error responses, transport failures and exceptions
 * from the success callback all end in dispatchError.
 */
package org.belrotra.restful;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.belrotra.PeerProto;
import org.belrotra.callback.ErrorCallback;
import org.belrotra.callback.ResponseCallback;
import org.belrotra.signaling.client.ApiError;
import org.belrotra.signaling.client.HttpError;

public class HttpClient {

    /**
     * Shared by all requests of this client: set when a renewal starts, cleared by the resend or
     * by renewFailed. While set, further 401 replies become HttpErrors instead of starting another
     * renewal.
     */
    private boolean renewingToken = false;
    private RequestQueue queue;
    private String baseUrl;
    /**
     * Fallback error callback for handlers without their own; if both are null, errors are
     * dropped.
     */
    private ErrorCallback defaultErrorListener;

    public HttpClient(RequestQueue queue, String baseUrl) {
        this.queue = queue;
        this.baseUrl = baseUrl;
    }

    /**
     * Only used for log and error text. Methods other than GET, POST, PUT, DELETE and HEAD give
     * "(UNKNOWN)".
     */
    private String methodName(int method) {
        String name = "(UNKNOWN)";
        switch (method) {
            case Request.Method.GET:
                name = "GET";
                break;
            case Request.Method.POST:
                name = "POST";
                break;
            case Request.Method.PUT:
                name = "PUT";
                break;
            case Request.Method.DELETE:
                name = "DELETE";
                break;
            case Request.Method.HEAD:
                name = "HEAD";
                break;
        }
        return name;
    }

    public static HttpClient create(RequestQueue queue, String baseUrl) {
        return new HttpClient(queue, baseUrl);
    }

    /**
     * Resend after a successful renewal: it clears the flag and passes the new token with a null
     * provider, so a 401 on the resend is reported as an HttpError rather than renewed again.
     */
    private void sendRequest(
            int method, String path, MessageLite body, ResponseHandler handler, String token) {
        renewingToken = false;
        executeRequest(null, token, method, path, body, handler);
    }

    /**
     * Synchronized so that two replies cannot both read renewingToken as false and start two
     * renewals.
     */
    private synchronized void handleResponse(
            final TokenProvider provider,
            final int method, final String path, final MessageLite body,
            MessageLite response, final ResponseHandler handler) {
        Log.d("Restful", "Handling response: " + response);
        Exception failure;
        if (response instanceof PeerProto.ErrorResponse) {
            PeerProto.ErrorResponse error = (PeerProto.ErrorResponse) response;
            // Renewal needs all three: a 401 status, a provider for this request, and no renewal
            // already in progress.
            if ((error.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) && (provider != null) && !renewingToken) {
                Log.d("Restful", "Renewing token...");
                // The flag is set before renewToken is called, so a reply arriving during the
                // renewal already sees it.
                renewingToken = true;
                provider.renewToken(
                        auth -> sendRequest(method, path, body, handler, auth),
                        e -> renewFailed(handler, e));
                return;
            }
            failure = new HttpError(methodName(method), path, error.getStatusCode(), error.getStatusMessage());
        } else {
            // An exception thrown by the success callback is caught and passed to the error
            // callback instead.
            try {
                handler.successListener.onResponse(response);
                return;
            } catch (Exception e) {
                failure = e;
            }
        }
        dispatchError(handler, failure);
    }

    private void relayResponse(
            final TokenProvider provider,
            final int method, final String path, final MessageLite body,
            final ResponseHandler handler, MessageLite response) {
        handleResponse(provider, method, path, body, response, handler);
    }

    private void executeRequest(
            final TokenProvider provider, String token,
            final int method, final String path, final MessageLite body,
            final ResponseHandler handler) {

        // No separator is added, so path must carry its own leading slash, e.g. "/api" plus
        // "/rooms" gives "/api/rooms".
        String base = baseUrl + path;
        // A token passed in wins; the provider is asked only when none is given, which is the case
        // for every public method.
        if ((token == null) && (provider != null)) {
            token = provider.getToken();
        }

        // The token joins with '?' or '&' depending on whether path already has a query: token abc
        // on /rooms gives /rooms?auth=abc, on /rooms?x=1 gives /rooms?x=1&auth=abc.
        String uri = (token == null) ? base : base + (path.indexOf('?') == -1 ? "?" : "&") + "auth=" + token;
        Log.d("Restful", "Making request: " + methodName(method) + " " + path);

        // Error reports get base, the URL without the auth parameter, for their text.
        ProtoRequest request = new ProtoRequest(method, uri, body, handler.responsePrototype,
            response -> relayResponse(provider, method, path, body, handler, response),
            error -> handleError(handler, method, base, error));

        // 15000 ms timeout with zero retries, so a slow request fails once with a TimeoutError and
        // Volley does not send it again.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * TimeoutError is passed through unchanged; any other VolleyError is replaced by its cause
     * when it has one.
     */
    private void handleError(final ResponseHandler handler, int method, String base, VolleyError error) {
        if (error instanceof TimeoutError) {
            dispatchError(handler, error);
        } else {
            Throwable e = error.getCause();
            // With no underlying cause, an ApiError is built instead. Its status is -1 when
            // error.networkResponse is null.
            if (e == null) {
                int status = error.networkResponse == null ? -1 : error.networkResponse.statusCode;
                e = new ApiError(methodName(method), base, status, error.getMessage());
            }
            dispatchError(handler, e);
        }
    }

    /**
     * Clears the flag so a later 401 may start a new renewal, then reports the renewal error to
     * the request's handler.
     */
    private void renewFailed(final ResponseHandler handler, Throwable error) {
        renewingToken = false;
        Log.e("Restful", "Failed to renew token; escalating error...", error);
        dispatchError(handler, error);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public <T extends MessageLite> void put(String path, MessageLite container, final ResponseHandler<T> handler) {
        executeRequest(null, null, Request.Method.PUT, path, container, handler);
    }

    public <T extends MessageLite> void get(String path, final ResponseHandler<T> handler) {
        executeRequest(null, null, Request.Method.GET, path, null, handler);
    }

    /**
     * The provider both supplies the token for this request and, on a 401, renews it; the other
     * auth methods share this path.
     */
    public <T extends MessageLite> void putWithAuth(
            TokenProvider provider, String path, MessageLite container, final ResponseHandler<T> handler) {
        executeRequest(provider, null, Request.Method.PUT, path, container, handler);
    }

    public <T extends MessageLite> void getWithAuth(
            TokenProvider provider, String path, final ResponseHandler<T> handler) {
        executeRequest(provider, null, Request.Method.GET, path, null, handler);
    }

    /**
     * Prefers the handler's own error callback, then the default one; exceptions thrown by the
     * callback are logged and swallowed.
     */
    protected void dispatchError(ResponseHandler handler, Throwable e) {
        try {
            ErrorCallback errorListener;
            if (handler.errorListener != null) {
                errorListener = handler.errorListener;
            } else if (defaultErrorListener != null){
                errorListener = defaultErrorListener;
            } else {
                return;
            }
            errorListener.onError(e);
        } catch (Exception ex) {
            Log.e("Restful", "Failed to dispatch error.", ex);
        }
    }

    public <T extends MessageLite> void postWithAuth(
            TokenProvider provider, String path, MessageLite container, final ResponseHandler<T> handler) {
        executeRequest(provider, null, Request.Method.POST, path, container, handler);
    }

    public <T extends MessageLite> void deleteWithAuth(
            TokenProvider provider, String path, final ResponseHandler<T> handler) {
        executeRequest(provider, null, Request.Method.DELETE, path, null, handler);
    }

    public <T extends MessageLite> void patchWithAuth(
            TokenProvider provider, String path, MessageLite container, final ResponseHandler<T> handler) {
        executeRequest(provider, null, Request.Method.PATCH, path, container, handler);
    }

    public <T extends MessageLite> void post(String path, MessageLite container, final ResponseHandler<T> handler) {
        executeRequest(null, null, Request.Method.POST, path, container, handler);
    }

    /**
     * Volley request that sends the body as protobuf bytes and parses the reply with the handler's
     * prototype.
     */
    private class ProtoRequest extends Request<MessageLite> {
        private final Object lock = new Object();
        private final MessageLite body;
        private final MessageLite responsePrototype;
        private com.android.volley.Response.Listener<MessageLite> listener;

        public ProtoRequest(
                int method, String url, MessageLite body, MessageLite responsePrototype,
                com.android.volley.Response.Listener<MessageLite> listener, com.android.volley.Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.body = body;
            this.responsePrototype = responsePrototype;
            this.listener = listener;
        }

        @Override
        protected com.android.volley.Response<MessageLite> parseNetworkResponse(NetworkResponse response) {
            // The header must equal application/x-protobuf exactly; a missing header or one with
            // extra parameters becomes a ParseError.
            String contentType = response.headers.get("Content-Type");
            if (!"application/x-protobuf".equals(contentType)) {
                return com.android.volley.Response.error(new com.android.volley.ParseError(new RuntimeException(
                        "Unexpected content type: " + contentType)));
            }

            try {
                // Try the error message first, then the expected response type.
                try {
                    // Any reply that parses as an ErrorResponse is delivered as one; the prototype
                    // is used only when that parse throws.
                    return com.android.volley.Response.success(PeerProto.ErrorResponse.newBuilder().mergeFrom(response.data).build(), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    if (responsePrototype != null) {
                        return com.android.volley.Response.success(responsePrototype.newBuilderForType().mergeFrom(response.data).build(), HttpHeaderParser.parseCacheHeaders(response));
                    }
                    // With no prototype, a null success is delivered, which handleResponse passes
                    // to the success callback.
                    return com.android.volley.Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                }
            } catch (InvalidProtocolBufferException e) {
                return com.android.volley.Response.error(new com.android.volley.ParseError(e));
            } catch (com.google.protobuf.UninitializedMessageException e) {
                return com.android.volley.Response.error(new com.android.volley.ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(MessageLite response) {
            com.android.volley.Response.Listener<MessageLite> currentListener;
            // Read under lock because cancel() may clear listener from another thread. Once cancel() has
            // run, responses are dropped.
            synchronized (lock) {
                currentListener = listener;
            }
            if (currentListener != null) {
                currentListener.onResponse(response);
            }
        }

        @Override
        public void cancel() {
            super.cancel();
            synchronized (lock) {
                listener = null;
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            // Both headers are fixed; no per-request headers are added.
            Map<String, String> headers = new HashMap<>();
            headers.put(
                    "Content-Type",
                    "application/x-protobuf");
            headers.put(
                    "Accept",
                    "application/x-protobuf");
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return "application/x-protobuf";
        }

        @Override
        public byte[] getBody() {
            // A null body sends no request body, as for GET and DELETE.
            return body == null ? null : body.toByteArray();
        }
    }

    /**
     * responsePrototype decides the type a non-error reply is parsed into.
     */
    public static class ResponseHandler<T extends MessageLite> {

        private ResponseCallback<T> successListener;
        private ErrorCallback errorListener;
        /**
         * Passed to ProtoRequest; when null, non-error replies arrive as null.
         */
        private MessageLite responsePrototype;

        public ResponseHandler(
                MessageLite responsePrototype,
                ResponseCallback<T> successListener,
                ErrorCallback errorListener) {
            this.responsePrototype = responsePrototype;
            this.successListener = successListener;
            this.errorListener = errorListener;
        }
    }
}
