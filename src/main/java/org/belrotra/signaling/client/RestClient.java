/*
 * Wraps the shared HttpClient with a PeerSession as token provider and exposes authenticated peer
 * and channel operations. Four protected helpers fix the HTTP verb: request uses GET, requestWith
 * POST, send a bodiless PUT and sendWith PATCH, and each decodes the reply into the given protobuf
 * type before the typed callback runs. connect first has the session refresh or register its peer
 * and only then hands out a client, while of builds one without any network call. Subclasses such
 * as CallService reuse these helpers.
 */
package org.belrotra.signaling.client;

import android.os.Build;
import android.support.annotation.NonNull;

import com.google.protobuf.MessageLite;

import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.belrotra.ChannelProto;
import org.belrotra.ChannelProto.MessageAck;
import org.belrotra.SignalingProto.ChannelInfo;
import org.belrotra.SignalingProto.ClientInfo;
import org.belrotra.SignalingProto.DeviceMetadata;
import org.belrotra.SignalingProto.OrderRequest;
import org.belrotra.SignalingProto.OrderResult;
import org.belrotra.SignalingProto.PeerRequest;
import org.belrotra.SignalingProto.TokenReply;
import org.belrotra.callback.ErrorCallback;
import org.belrotra.callback.ResponseCallback;
import org.belrotra.messaging2.ByteEncoder;
import org.belrotra.restful.HttpClient;
import org.belrotra.restful.UrlBuilder;
import org.json.JSONObject;

public class RestClient {
    /**
     * Wraps raw bytes in a channel Message and POSTs it to /restful/channel/{channelId}/message;
     * the callback receives the count from the MessageAck.
     */
    private void sendBytes(String channelId, byte[] payload, ResponseCallback<Integer> callback, ErrorCallback errorCallback) {
        ChannelProto.Message.Builder message = ChannelProto.Message.newBuilder()
                .setPayload(com.google.protobuf.ByteString.copyFrom(payload));

        requestWith(UrlBuilder.create("/restful/channel")
                        .appendPath(channelId)
                        .appendPath("message")
                        .build(),
                message.build(),
                ChannelProto.MessageAck.getDefaultInstance(),
                (MessageAck messageAck) -> onMessageAck(callback, messageAck),
                errorCallback);
    }

    public static void connect(@NonNull PeerSession session, ResponseCallback<RestClient> callback, ErrorCallback errorCallback) {
        // The refreshed peer is not passed on; the new client reads it from the session when
        // needed.
        session.refreshPeer(peer -> onCreated(callback, session, peer), errorCallback);
    }

    private static void onMessageAck(ResponseCallback callback, MessageAck messageAck)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        callback.onResponse(messageAck.getCount());
    }

    private static void onCreated(ResponseCallback callback, PeerSession session, Peer peer)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        callback.onResponse(new RestClient(session));
    }

    private static void onChannelInfo(ResponseCallback callback, ChannelInfo channelInfo)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // Each URI string is parsed with URI.create, which throws on a malformed entry; IV and key
        // are decoded with ByteEncoder into an Encryption.
        List<URI> uris = new ArrayList<>();
        for (String uri : channelInfo.getUrisList())
            uris.add(URI.create(uri));

        callback.onResponse(new Encryption(uris.toArray(new URI[uris.size()]),
                ByteEncoder.decode(channelInfo.getIv()),
                ByteEncoder.decode(channelInfo.getKey())));
    }

    private static void onOrderResult(ResponseCallback callback, OrderResult orderResult)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        callback.onResponse(orderResult.getResult());
    }

    /**
     * Wraps the reply's token and validity flag in an AuthToken.
     */
    private static void onTokenReply(ResponseCallback callback, TokenReply tokenReply)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        if (tokenReply.getToken() == null)
            callback.onResponse(null);
        else
            callback.onResponse(new AuthToken(tokenReply.getToken(), tokenReply.getValid()));
    }

    public static RestClient of(@NonNull PeerSession session) {
        return new RestClient(session);
    }

    private PeerSession session;
    private HttpClient client;

    protected RestClient(PeerSession session) {
        this.session = session;
        // Shares the session's HttpClient, so every client of one session uses the same HttpClient
        // instance.
        this.client = session.getClient();
    }

    public Peer getPeer() {
        return session.getPeer();
    }

    protected <T extends MessageLite> void request(String url, MessageLite responseInfo,
                                         ResponseCallback<T> callback, ErrorCallback errorCallback) {
        client.getWithAuth(session, url, new HttpClient.ResponseHandler<>(responseInfo, callback, errorCallback));
    }

    protected <T extends MessageLite> void requestWith(String url, MessageLite message, MessageLite responseInfo,
                                             ResponseCallback<T> callback, ErrorCallback errorCallback) {
        client.postWithAuth(session, url, message, new HttpClient.ResponseHandler<>(responseInfo, callback, errorCallback));
    }

    public void order(String region, String channel, String details,
                      ResponseCallback<Boolean> callback, ErrorCallback errorCallback) {
        // Sends the three strings in an OrderRequest PATCHed to /restful/peer/{id}/order; the
        // callback gets the reply's boolean result. Like the other peer paths, this needs a stored
        // peer, since its id forms the URL.
        OrderRequest orderRequest = OrderRequest.newBuilder()
                .setAppId(region)
                .setPeerId(channel)
                .setRegion(details)
                .build();

        sendWith(UrlBuilder.create("/restful/peer")
                        .appendPath(getPeer().getId())
                        .appendPath("order")
                        .build(),
                orderRequest,
                OrderResult.getDefaultInstance(),
                (OrderResult orderResult) -> onOrderResult(callback, orderResult),
                errorCallback);
    }

    public void register(ClientMetadata clientMetadata, ResponseCallback<AuthToken> callback, ErrorCallback errorCallback) {
        // Describes the device with its three-letter language code such as "eng", its default
        // time-zone id such as "Europe/Paris", and the build's manufacturer and model.
        ClientInfo clientInfo = ClientInfo.newBuilder()
                .setLanguage(Locale.getDefault().getISO3Language())
                .setTimezone(TimeZone.getDefault().getID())
                .build();

        PeerRequest.Builder request = PeerRequest.newBuilder()
                .setManufacturer(Build.MANUFACTURER)
                .setModel(Build.MODEL)
                .setClientInfo(clientInfo);

        // Name and version are added only when metadata is given; the two-argument overload passes
        // null.
        if (clientMetadata != null) {
            DeviceMetadata deviceMetadata = DeviceMetadata.newBuilder()
                    .setName(clientMetadata.getName())
                    .setVersion(clientMetadata.getVersion())
                    .build();

            request.setDeviceMetadata(deviceMetadata);
        }

        // PATCHes /restful/peer/{id}; PeerSession.refreshPeer uses this to confirm a stored peer
        // and treats a 410 reply as the cue to register again.
        sendWith(UrlBuilder.create("/restful/peer")
                        .appendPath(getPeer().getId())
                        .build(),
                request.build(),
                TokenReply.getDefaultInstance(),
                (TokenReply tokenReply) -> onTokenReply(callback, tokenReply),
                errorCallback);
    }

    public void register(ResponseCallback<AuthToken> callback, ErrorCallback errorCallback) {
        register(null, callback, errorCallback);
    }

    protected <T extends MessageLite> void send(String url, MessageLite responseInfo,
                                      ResponseCallback<T> callback, ErrorCallback errorCallback) {
        // Passes a null message, so the PUT carries no body.
        client.putWithAuth(session, url, null, new HttpClient.ResponseHandler<>(responseInfo, callback, errorCallback));
    }

    protected <T extends MessageLite> void sendWith(String url, MessageLite message, MessageLite responseInfo,
                                      ResponseCallback<T> callback, ErrorCallback errorCallback) {
        client.patchWithAuth(session, url, message, new HttpClient.ResponseHandler<>(responseInfo, callback, errorCallback));
    }

    public void listChannels(ResponseCallback<Encryption> callback, ErrorCallback errorCallback) {
        // GETs /restful/peer/{id}/channel and converts the ChannelInfo reply into an Encryption.
        request(UrlBuilder.create("/restful/peer")
                        .appendPath(getPeer().getId())
                        .appendPath("channel")
                        .build(),
                ChannelInfo.getDefaultInstance(),
                (ChannelInfo channelInfo) -> onChannelInfo(callback, channelInfo),
                errorCallback);
    }

    public void sendJson(String channelId, JSONObject payload, ResponseCallback<Integer> callback, ErrorCallback errorCallback) {
        // Encodes the JSON text with the platform default charset before sending; the payload must
        // not be null.
        sendBytes(channelId, payload.toString().getBytes(), callback, errorCallback);
    }
}
