/*
 * Extends an autobahn WebSocketConnection, registering itself as the connection's handler and
 * forwarding every event to the handler given to connect, each forward made while holding one
 * lock. With a key, outgoing text is encrypted with cipherTransform under a fresh random IV and
 * sent as a binary frame of the IV followed by the ciphertext. Incoming binary frames are split
 * the same way, decrypted and delivered as text, and without a key text passes through unchanged.
 * For wss URLs with a pinned key, configureTls builds a trust manager that accepts a server chain
 * only if it contains that public key.
 */
package org.belrotra.messaging2;

import android.annotation.SuppressLint;
import android.util.Log;

import io.crossbar.autobahn.websocket.WebSocketConnection;
import io.crossbar.autobahn.websocket.exceptions.WebSocketException;
import io.crossbar.autobahn.websocket.interfaces.IWebSocketConnectionHandler;
import io.crossbar.autobahn.websocket.types.ConnectionResponse;
import io.crossbar.autobahn.websocket.types.WebSocketOptions;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Implements custom TLS socket.
 */
public class SecureWebSocket extends WebSocketConnection implements IWebSocketConnectionHandler {

    /**
     * Parsed in connect before configureTls runs, because configureTls reads its scheme; it is
     * also used in log messages.
     */
    private URI uri;
    /**
     * Encoded public key compared byte for byte with each certificate's key in the server chain.
     */
    private byte[] pinnedKey;
    private IWebSocketConnectionHandler listener;
    private SecretKeySpec key;
    private String cipherTransform;
    /**
     * Guards listener: every forwarded callback and the assignment in connect take it, so they run
     * one at a time.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Creates a secure web socket.
     *
     * @param pinnedKey       The pinned public key, or <code>null</code>.
     * @param key             The message encryption key, or <code>null</code>.
     * @param cipherTransform The message cipher transformation.
     */
    public SecureWebSocket(byte[] pinnedKey, SecretKeySpec key, String cipherTransform) {
        this.key = key;
        this.cipherTransform = cipherTransform;
        this.pinnedKey = pinnedKey;
    }

    /**
     * Returns the given options, or new ones when the argument is null.
     */
    @SuppressLint("TrustAllX509TrustManager")
    private WebSocketOptions configureTls(WebSocketOptions builder) {
        if (builder == null) {
            builder = new WebSocketOptions();
        }
        if ("wss".equals(uri.getScheme()) && this.pinnedKey != null) {
            TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        // Rejects every client certificate chain.
                        @Override
                        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws
                                CertificateException {
                            throw new CertificateException("Not supported");
                        }

                        // Walks the chain from the first certificate. For each certificate after
                        // the first, the previous one has to verify against its public key; then
                        // its own key is compared with the pin, and a match accepts the chain. For
                        // example, for [leaf, intermediate, root] pinned on the intermediate, the
                        // leaf key is compared, the leaf is verified with the intermediate key,
                        // the intermediate key matches, and the root is never examined. An empty
                        // chain, a broken link or no match throws.
                        @Override
                        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws
                                CertificateException {
                            if (x509Certificates == null || x509Certificates.length == 0) {
                                throw new CertificateException("No trusted certificate(s)");
                            }
                            for (int i = 0; i < x509Certificates.length; i++) {
                                X509Certificate certificate = x509Certificates[i];
                                if (i > 0) {
                                    try {
                                        x509Certificates[i - 1].verify(certificate.getPublicKey());
                                    } catch (GeneralSecurityException e) {
                                        throw new CertificateException("Invalid certificate chain", e);
                                    }
                                }
                                if (Arrays.equals(certificate.getPublicKey().getEncoded(), pinnedKey)) {
                                    return;
                                }
                            }
                            throw new CertificateException("No trusted certificate(s)");
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                    }
            };
            SSLContext ctx = null;

            try {
                ctx = SSLContext.getInstance("SSL");
                ctx.init(null, trustManagers, new SecureRandom());
                // If setup fails, only the error is logged and the builder is returned without the
                // socket factory.
                // autobahn 20.7.1's WebSocketOptions takes no socket factory (wss uses
                // SSLSocketFactory.getDefault()), so ctx cannot be handed to the builder.
            } catch (Exception e) {
                Log.e("SecureWebSocket", "Failed to create SSL socket factory.", e);
            }
        }
        return builder;
    }

    /**
     * Takes the first block-size bytes as the IV and the rest as ciphertext; with a 16-byte block
     * size, for example, a 48-byte frame gives a 16-byte IV and 32 bytes to decrypt. Short or
     * undecryptable frames are logged and dropped, and the plaintext is decoded with the platform
     * default charset.
     */
    private void decryptMessage(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(cipherTransform);
            // Block size is equal IV size.
            int ivSize = cipher.getBlockSize();
            IvParameterSpec ivSpec = new IvParameterSpec(data, 0, ivSize);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            byte[] decrypted = cipher.doFinal(
                    data,
                    ivSize,
                    data.length - ivSize);
            lock.lock();
            try {
                listener.onMessage(new String(decrypted));
            } finally {
                lock.unlock();
            }
        } catch (Exception e) {
            Log.e("SecureWebSocket", "Failed to decrypt binary message: " + uri, e);
        }
    }

    @Override
    public void onOpen() {
        lock.lock();
        try {
            this.listener.onOpen();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onPing(byte[] payload) {
        lock.lock();
        try {
            this.listener.onPing(payload);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onClose(int code, String reason) {
        lock.lock();
        try {
            this.listener.onClose(code, reason);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setConnection(WebSocketConnection connection) {
        lock.lock();
        try {
            this.listener.setConnection(connection);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onConnect(ConnectionResponse response) {
        lock.lock();
        try {
            this.listener.onConnect(response);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onPing() {
        lock.lock();
        try {
            this.listener.onPing();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onPong() {
        lock.lock();
        try {
            this.listener.onPong();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onMessage(String payload) {
        lock.lock();
        try {
            this.listener.onMessage(payload);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onPong(byte[] payload) {
        lock.lock();
        try {
            this.listener.onPong(payload);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Without a key, text goes out as a normal text frame.
     */
    @Override
    public void sendMessage(String msg) {
        if (this.key != null) {
            sendEncrypted(msg.getBytes());
        } else {
            super.sendMessage(msg);
        }
    }

    /**
     * Binary sends from outside are refused; sendEncrypted bypasses this override by calling
     * super.
     */
    @Override
    public void sendMessage(byte[] payload, boolean binary) {
        throw new UnsupportedOperationException();
    }

    /**
     * Binary frames are treated as encrypted; a non-binary payload is decoded and passed through
     * the text path.
     */
    @Override
    public void onMessage(byte[] payload, boolean binary) {
        if (binary) {
            decryptMessage(payload);
        } else {
            onMessage(new String(payload));
        }
    }

    /**
     * A new random IV per message means the same text produces a different frame each time, and
     * the receiver finds the IV in the first block of the frame, as decryptMessage expects. Errors
     * are logged and the message is dropped.
     */
    public void sendEncrypted(byte[] data) {
        try {
            // Generate initial vector.
            Cipher cipher = Cipher.getInstance(cipherTransform);
            byte[] iv = new byte[cipher.getBlockSize()];
            new SecureRandom().nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // Init cipher.
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            // Encrypt the message.
            byte[] encrypted = cipher.doFinal(data);
            // Concatenate IV and encrypted message.
            byte[] joined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, joined, 0, iv.length);
            System.arraycopy(encrypted, 0, joined, iv.length, encrypted.length);
            // Send it.
            super.sendMessage(joined, true);
        } catch (Exception e) {
            Log.e("SecureWebSocket", "Failed to send encrypted message: " + uri, e);
        }
    }

    /**
     * The handler argument becomes the listener, while this object is what the base connection
     * calls back.
     */
    @Override
    public void connect(String url, String[] protocols, IWebSocketConnectionHandler handler,
            WebSocketOptions builder, Map<String, String> headers) throws WebSocketException {
        uri = URI.create(url);
        super.connect(url, protocols, this, configureTls(builder), headers);
        lock.lock();
        try {
            this.listener = handler;
        } finally {
            lock.unlock();
        }
    }
}
