/*
 * Persists the local peer in SharedPreferences as its id and ByteEncoder-encoded RSA key bytes,
 * and caches the loaded or saved peer in memory so later loads skip parsing. Only the id and the
 * keys are written, so a token set on the peer is not persisted.
 */
package org.belrotra.signaling.client;

import android.content.SharedPreferences;
import android.util.Log;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.belrotra.messaging2.ByteEncoder;

public class PreferencesPeerStore implements PeerStore {
    private SharedPreferences prefs;
    private Peer cachedPeer;
    private Lock lock = new ReentrantLock();

    public PreferencesPeerStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Expects PKCS#8 bytes, the encoding getEncoded yields for the RSA private keys saved by
     * savePeer.
     */
    private PrivateKey parsePrivateKey(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(bytes));
    }

    private PublicKey parsePublicKey(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(new X509EncodedKeySpec(bytes));
    }

    @Override
    public KeyPair createKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Generates 2048-bit RSA keys, matching the RSA key factory used when loading; any
            // failure is logged and rethrown unchecked.
            generator.initialize(2048);
            return generator.genKeyPair();
        } catch (Exception err) {
            Log.e("PeerStore", "Failed to create key pair.", err);
            throw new RuntimeException(err);
        }
    }

    @Override
    public void savePeer(Peer peer) {
        cachedPeer = peer;
        // apply writes asynchronously; the cache set just before lets loadPeer return the new peer
        // at once.
        prefs.edit()
                .putString("uid", peer.getId())
                .putString("privateKey", ByteEncoder.encode(peer.getPrivateKey().getEncoded()))
                .putString("publicKey", ByteEncoder.encode(peer.getPublicKey().getEncoded()))
                .apply();
    }

    @Override
    public Peer loadPeer() {
        // The lock serializes loads so that concurrent callers do not parse and cache the peer
        // separately.
        lock.lock();
        try {
            if (cachedPeer != null)
                return cachedPeer;

            try {
                String uid = prefs.getString("uid", null);
                // No stored id means no peer, and PeerSession.refreshPeer then registers a new
                // one.
                if (uid == null)
                    return null;

                PrivateKey privateKey = parsePrivateKey(ByteEncoder.decode(prefs.getString("privateKey", null)));
                PublicKey publicKey = parsePublicKey(ByteEncoder.decode(prefs.getString("publicKey", null)));
                cachedPeer = new Peer(uid, privateKey, publicKey);
                return cachedPeer;
            } catch (Exception err) {
                Log.e("PeerStore", "Failed to load peer.", err);
                return null;
            }
        } finally {
            lock.unlock();
        }
    }
}
