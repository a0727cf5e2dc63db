/*
 * Manages the local peer's identity and authentication token against the REST API and serves as
 * the token provider for authenticated requests. refreshPeer either registers a fresh key pair or
 * re-registers the stored peer, and falls back to full registration with the same keys when the
 * server answers 410 Gone. renewToken runs a challenge and response: it fetches a nonce, signs it
 * with the peer's private key and exchanges the signature for a token, which getToken then
 * formats. The PeerStore supplies and keeps the peer throughout.
 */
package org.belrotra.signaling.client;

import com.android.volley.RequestQueue;

import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import org.belrotra.PeerProto.Challenge;
import org.belrotra.PeerProto.RegisterRequest;
import org.belrotra.PeerProto.TokenUpdate;
import org.belrotra.SignalingProto.PeerRegistration;
import org.belrotra.callback.ErrorCallback;
import org.belrotra.callback.ResponseCallback;
import org.belrotra.messaging2.ByteEncoder;
import org.belrotra.restful.HttpClient;
import org.belrotra.restful.TokenProvider;
import org.belrotra.restful.UrlBuilder;

public class PeerSession implements TokenProvider {
    private HttpClient client;
    private PeerStore store;
    private String appKey;

    private PeerSession(HttpClient client, String appKey, PeerStore store) {
        this.client = client;
        this.appKey = appKey;
        this.store = store;
    }

    public static PeerSession create(RequestQueue reqQueue, String baseUrl, String appKey, PeerStore store) {
        HttpClient client = HttpClient.create(reqQueue, baseUrl);
        return new PeerSession(client, appKey, store);
    }

    /**
     * Sets the token on the object the store returns. When no peer is stored the token is dropped,
     * and savePeer is not called, so the token is not written through the store.
     */
    private void updateToken(String token) {
        Peer peer = store.loadPeer();
        if (peer != null)
            peer.setToken(token);
    }

    /**
     * POSTs the encoded public key to /restful/peer with the app key as a query parameter; a known
     * peer id, when given, goes in the request's token field. The reply's peer id is combined with
     * the same key pair into a new Peer.
     */
    private void registerPeer(
            String peerId, PrivateKey privateKey, PublicKey publicKey,
            ResponseCallback<Peer> callback, ErrorCallback errorCallback) {
        RegisterRequest.Builder request = RegisterRequest.newBuilder()
                .setPublicKey(ByteEncoder.encode(publicKey.getEncoded()));

        if (peerId != null)
            request.setToken(peerId);

        String url = UrlBuilder.create("/restful/peer").addParam("appkey", appKey).build();
        client.post(url, request.build(),
                new HttpClient.ResponseHandler<>(PeerRegistration.getDefaultInstance(),
                        (PeerRegistration peerReg) -> onPeerRegistered(privateKey, publicKey, callback, peerReg),
                        errorCallback));
    }

    private static void onPeerRegistered(PrivateKey privateKey, PublicKey publicKey, ResponseCallback callback, PeerRegistration peerReg)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        callback.onResponse(new Peer(peerReg.getPeerId(), privateKey, publicKey));
    }

    /**
     * Signs the decoded challenge nonce with the peer's key, re-encodes the signature and sends it
     * as a query parameter on the same token URL; the TokenUpdate reply goes to onTokenUpdate.
     */
    private void sendSignedRequest(Peer peer, UrlBuilder baseUrl, ResponseCallback callback, ErrorCallback errorCallback, Challenge challenge)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        String signature = ByteEncoder.encode(peer.sign(ByteEncoder.decode(challenge.getNonce())));
        String tokenUrl = baseUrl.addParam("signature", signature).build();
        client.get(tokenUrl, new HttpClient.ResponseHandler<>(TokenUpdate.getDefaultInstance(),
                (TokenUpdate tokenUpdate) -> onTokenUpdate(callback, tokenUpdate),
                errorCallback));
    }

    /**
     * The auth token from re-registration is ignored; the caller only receives the stored peer.
     */
    private static void onPeerLoaded(ResponseCallback callback, Peer peer, AuthToken authToken)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        callback.onResponse(peer);
    }

    private void onPeerSaved(ResponseCallback callback, Peer peer)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        store.savePeer(peer);
        callback.onResponse(peer);
    }

    /**
     * Stores the new token first, so that getToken below already includes it.
     */
    private void onTokenUpdate(ResponseCallback callback, TokenUpdate tokenUpdate)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        updateToken(tokenUpdate.getToken());
        callback.onResponse(getToken());
    }

    private void notifyPeerSaved(ResponseCallback callback, Peer peer)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        store.savePeer(peer);
        callback.onResponse(peer);
    }

    /**
     * Any other error, including non-HTTP failures, is passed unchanged to the caller's error
     * callback; after a successful re-registration the returned peer replaces the stored one.
     */
    private void handleRegisterError(Peer peer, ResponseCallback callback, ErrorCallback errorCallback, Throwable error) {
        // 410 Gone: register the stored peer again with its existing keys
        if ((error instanceof HttpError) && (((HttpError)error).getCode() == HttpURLConnection.HTTP_GONE))
            registerPeer(peer.getId(), peer.getPrivateKey(), peer.getPublicKey(),
                    newPeer -> onPeerSaved(callback, newPeer), errorCallback);
        else
            errorCallback.onError(error);
    }

    /**
     * Returns the HTTP client's base URL given at creation.
     */
    public String getAppId() {
        return client.getBaseUrl();
    }

    /**
     * The peer will be registered with the API if no stored peer is loaded.
     */
    public void refreshPeer(ResponseCallback<Peer> callback, ErrorCallback errorCallback) {
        Peer peer = store.loadPeer();
        if (peer == null) {
            // A new peer gets a fresh key pair from the store and registers with no id; the
            // resulting peer is saved before the callback runs.
            KeyPair keyPair = store.createKeyPair();
            PrivateKey privateKey = keyPair.getPrivate();
            PublicKey publicKey = keyPair.getPublic();
            registerPeer(null, privateKey, publicKey,
                    newPeer -> notifyPeerSaved(callback, newPeer), errorCallback);
        } else {
            // A stored peer is confirmed by PATCHing its device details; on success the callback
            // receives the stored peer itself.
            RestClient.of(this).register(
                    authToken -> onPeerLoaded(callback, peer, authToken),
                    error -> handleRegisterError(peer, callback, errorCallback, error));
        }
    }

    HttpClient getClient() {
        return client;
    }

    @Override
    public void renewToken(ResponseCallback<String> callback, ErrorCallback errorCallback) {
        // Fails at once without a stored peer, since the token URL needs its id.
        Peer peer = store.loadPeer();
        if (peer == null) {
            errorCallback.onError(new RuntimeException("No peer."));
        } else {
            UrlBuilder requestUrl = UrlBuilder.create("/restful/peer")
                    .appendPath(peer.getId())
                    .appendPath("token");
            // First GETs a Challenge from /restful/peer/{id}/token; sendSignedRequest then
            // completes the exchange.
            client.get(requestUrl.build(), new HttpClient.ResponseHandler<>(Challenge.getDefaultInstance(),
                    (Challenge challenge) -> sendSignedRequest(peer, requestUrl, callback, errorCallback, challenge),
                    errorCallback));
        }
    }

    public Peer getPeer() {
        return store.loadPeer();
    }

    @Override
    public String getToken() {
        // Returns null unless a stored peer holds a token; otherwise the result is P, the id, a
        // colon and the token, so peer "abc" with token "t1" gives "Pabc:t1".
        Peer peer = store.loadPeer();
        if ((peer == null) || (peer.getToken() == null))
            return null;

        return "P" + peer.getId() + ":" + peer.getToken();
    }
}
