/*
 * Issues call requests to the REST API for a PeerSession, reusing RestClient's authenticated
 * verbs: starting a call posts a CallRequest, events are posted, and cancel and fail update the
 * call's status. Replies are protobuf messages. A started call's CallInfo becomes CallDetails,
 * with server times corrected by an estimated clock offset, while the update methods answer their
 * callback with null.
 */
package org.belrotra.signaling.client;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.protobuf.MessageLite;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Date;
import java.util.List;

import org.belrotra.CallProto;
import org.belrotra.CallProto.CallInfo;
import org.belrotra.CallProto.CallUpdate;
import org.belrotra.CallProto.RelayInfo;
import org.belrotra.EventProto.Event;
import org.belrotra.callback.ErrorCallback;
import org.belrotra.callback.ResponseCallback;
import org.belrotra.restful.UrlBuilder;
import org.json.JSONObject;

public class CallService extends RestClient {
    private CallService(PeerSession session) {
        super(session);
    }

    public static CallService create(@NonNull PeerSession session) {
        return new CallService(session);
    }

    /**
     * Builds a RelayServer from the relay's URI list; the two credential fields become null when
     * the reply omits them.
     */
    private RelayServer buildRelay(RelayInfo info) {
        List<String> uris = info.getUrisList();
        String username = info.hasToken() ? info.getToken() : null;
        String password = info.hasRegion() ? info.getRegion() : null;
        return new RelayServer(uris.toArray(new String[uris.size()]), username, password);
    }

    /**
     * Estimates how far the server clock runs ahead of the local one by averaging two offsets: the
     * server's receive time against the request time, and its send time against now. Example:
     * request at 1000 ms, server receives at 1600 and sends at 1700, handled locally at 1300; that
     * gives 600 and 400, so the offset is 500, and a start of 2 s maps to local 1500 ms. Start and
     * end times arrive in seconds.
     */
    private CallDetails toCallDetails(long requestTime, CallInfo info) {
        long currTime = System.currentTimeMillis();
        long sendOffset = info.getSendTimeNanos() / 1000000L - currTime;
        long recvOffset = info.getRecvTimeNanos() / 1000000L - requestTime;
        long offset = (recvOffset + sendOffset) / 2;
        Log.d("Call", "Time offset: " + offset);

        Date start = new Date(info.getStartTime() * 1000L - offset);
        // An absent end time or relay stays null in the resulting details.
        Date end = info.hasEndTime() ? new Date(info.getEndTime() * 1000L - offset) : null;
        RelayServer relay = info.hasRelay() ? buildRelay(info.getRelay()) : null;
        return new CallDetails(info.getPeerId(), start, end, info.getLabel(), relay);
    }

    private void handleCallResponse(ResponseCallback callback, long requestTime, CallInfo info)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        callback.onResponse(toCallDetails(requestTime, info));
    }

    /**
     * The ack helpers ignore the reply body and report success to the callback with null.
     */
    private static void ackEvent(ResponseCallback callback, MessageLite response)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        callback.onResponse(null);
    }

    private static void ackSuccess(ResponseCallback callback, MessageLite response)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        callback.onResponse(null);
    }

    private static void ackFailure(ResponseCallback callback, MessageLite response)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        callback.onResponse(null);
    }

    private static void ackCanceled(ResponseCallback callback, MessageLite response)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        callback.onResponse(null);
    }

    public void callRemote(String identifier, long timeoutMillis, JSONObject call,
                           ResponseCallback<CallDetails> callback, ErrorCallback errorCallback) {
        // The request time is taken before anything is sent so that toCallDetails can measure the
        // round trip.
        long requestTime = System.currentTimeMillis();
        Log.d("Call", "Calling " + identifier + " with timeout " + timeoutMillis + "ms");
        // The timeout is sent in whole seconds, truncated: 1500 ms becomes 1, and anything under
        // 1000 ms becomes 0.
        CallProto.CallRequest.Builder callRequest = CallProto.CallRequest.newBuilder()
                .setTarget(identifier)
                .setTimeoutSeconds(timeoutMillis/1000);

        // An optional JSON payload travels as the bytes of its string form in the platform default
        // charset.
        if (call != null)
            callRequest.setPayload(com.google.protobuf.ByteString.copyFrom(call.toString().getBytes()));

        // POSTs to /restful/call and expects a CallInfo back, which handleCallResponse converts
        // using the saved request time.
        requestWith(UrlBuilder.create("/restful/call").build(),
                callRequest.build(),
                CallInfo.getDefaultInstance(),
                (CallInfo callInfo) -> handleCallResponse(callback, requestTime, callInfo),
                errorCallback);
    }

    public void postEvent(String callId, Event event, ResponseCallback<Void> callback,
                          ErrorCallback errorCallback) {
        UrlBuilder url = UrlBuilder.create("/restful/call")
                .appendPath(callId)
                .appendPath("event");

        // Posts the event to /restful/call/{callId}/event with no expected reply type; any success
        // is acknowledged with null.
        requestWith(url.build(),
                event,
                null,
                response -> ackEvent(callback, response),
                errorCallback);
    }

    public void cancelCall(String callId, JSONObject detail,
                          ResponseCallback<Void> callback, ErrorCallback errorCallback) {
        Log.d("Call", "Canceling call " + callId);
        // Cancelling PATCHes the call with status "canceled" and the optional detail as payload.
        CallUpdate.Builder update = CallUpdate.newBuilder().setStatus("canceled");
        if (detail != null)
            update.setPayload(com.google.protobuf.ByteString.copyFrom(detail.toString().getBytes()));

        sendWith(UrlBuilder.create("/restful/call")
                        .appendPath(callId)
                        .build(),
                update.build(),
                null,
                response -> ackCanceled(callback, response),
                errorCallback);
    }

    public void failCall(String callId, JSONObject call,
                           ResponseCallback<Void> callback, ErrorCallback errorCallback) {
        String url = UrlBuilder.create("/restful/call")
                .appendPath(callId)
                .build();
        // With a payload the call is PATCHed to status "failed"; without one, send issues a
        // bodiless PUT to the same URL instead.
        if (call != null)
            sendWith(url, CallUpdate.newBuilder()
                    .setStatus("failed")
                    .setPayload(com.google.protobuf.ByteString.copyFrom(call.toString().getBytes()))
                    .build(), null,
                    response -> ackSuccess(callback, response), errorCallback);
        else
            send(url, null,
                    response -> ackFailure(callback, response), errorCallback);
    }
}
