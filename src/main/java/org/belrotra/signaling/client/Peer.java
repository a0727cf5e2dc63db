/*
 * Holds this device's id, key pair and token with the signaling service. sign returns a
 * SHA256withRSA signature of the given bytes made with the private key. The token starts null and
 * changes only through setToken.
 */
package org.belrotra.signaling.client;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * This device's identity with the signaling service: its id, RSA key pair and current token.
 */
public class Peer {
    private String id;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private String token;

    /**
     * The token is not set by the constructor, so it stays null until setToken is called.
     */
    public Peer(String id, PrivateKey privateKey, PublicKey publicKey) {
        this.id = id;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public String getId() {
        return id;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public byte[] sign(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // A new Signature is created on each call, so separate calls share no signer state.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(data);
        return signature.sign();
    }
}
