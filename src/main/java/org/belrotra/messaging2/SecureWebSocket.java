package org.belrotra.messaging2;

import android.annotation.SuppressLint;
import android.util.Log;

import io.crossbar.autobahn.a.a_2;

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
public class SecureWebSocket extends a_2 implements io.crossbar.autobahn.a.b.a {

    private URI uri;
    /**
     * Compared byte for byte against each certificate's encoded public key.
     */
    private byte[] pinnedKey;
    private io.crossbar.autobahn.a.b.a listener;
    private SecretKeySpec key;
    private String cipherTransform;
    /**
     * Serializes every call into the wrapped listener, including decrypted messages.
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

    @SuppressLint("TrustAllX509TrustManager")
    private io.crossbar.autobahn.a.d.b configureTls(io.crossbar.autobahn.a.d.b builder) {
        if (builder == null) {
            builder = new io.crossbar.autobahn.a.d.b();
        }
        // Pinning applies only to wss URLs with a non-null key; otherwise the builder is returned
        // unchanged.
        if ("wss".equals(uri.getScheme()) && this.pinnedKey != null) {
            TrustManager[] tm = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws
                                CertificateException {
                            throw new CertificateException("Not supported");
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws
                                CertificateException {
                            // Each certificate must verify against the public key of the next one
                            // in the chain, and the chain is accepted at the first certificate
                            // whose key matches the pin. Chain links above the matching entry are
                            // never checked.
                            if (x509Certificates == null || x509Certificates.length == 0) {
                                throw new CertificateException("No trusted certificate(s)");
                            }
                            for (int i = 0; i < x509Certificates.length; i++) {
                                X509Certificate c = x509Certificates[i];
                                if (i > 0) {
                                    try {
                                        x509Certificates[i - 1].verify(c.getPublicKey());
                                    } catch (GeneralSecurityException e) {
                                        throw new CertificateException("Invalid certificate chain", e);
                                    }
                                }
                                // Key comparison uses the encoded form returned by getEncoded, not
                                // the whole certificate.
                                if (Arrays.equals(c.getPublicKey().getEncoded(), pinnedKey)) {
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
                ctx.init(null, tm, new SecureRandom());
                // If setup fails, only the error is logged and the builder is returned without the
                // socket factory.
                builder.a(ctx.getSocketFactory());
            } catch (Exception e) {
                Log.e("SecureWebSocket", "Failed to create SSL socket factory.", e);
            }
        }
        return builder;
    }

    private void decryptMessage(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(cipherTransform);
            // Block size is equal IV size.
            int ivSize = cipher.getBlockSize();
            // The frame layout is IV (one cipher block) followed by ciphertext, mirroring
            // sendEncrypted. A frame shorter than the IV throws, and the error is logged.
            IvParameterSpec ivSpec = new IvParameterSpec(data, 0, ivSize);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            byte[] decrypted = cipher.doFinal(
                    data,
                    ivSize,
                    data.length - ivSize);
            lock.lock();
            try {
                // The decrypted bytes are decoded with the platform default charset.
                listener.b(new String(decrypted));
            } finally {
                lock.unlock();
            }
        } catch (Exception e) {
            Log.e("SecureWebSocket", "Failed to decrypt binary message: " + uri, e);
        }
    }

    @Override
    public void a() {
        lock.lock();
        try {
            this.listener.a();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void a(byte[] payload) {
        lock.lock();
        try {
            this.listener.a(payload);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void a(int code, String reason) {
        lock.lock();
        try {
            this.listener.a(code, reason);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void a_(a_2 connection) {
        lock.lock();
        try {
            this.listener.a_(connection);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void a(io.crossbar.autobahn.a.d.a code) {
        lock.lock();
        try {
            this.listener.a(code);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void c() {
        lock.lock();
        try {
            this.listener.c();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void e_() {
        lock.lock();
        try {
            this.listener.e_();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void b(String payload) {
        lock.lock();
        try {
            this.listener.b(payload);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void b(byte[] payload) {
        lock.lock();
        try {
            this.listener.b(payload);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void a(String msg) {
        if (this.key != null) {
            // With a key set, every text message is sent as an encrypted binary frame, using the
            // platform-default byte encoding.
            sendEncrypted(msg.getBytes());
        } else {
            super.a(msg);
        }
    }

    @Override
    public void a(byte[] payload, boolean binary) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void b(byte[] payload, boolean binary) {
        if (binary) {
            // Binary frames are treated as encrypted; text frames pass through unchanged.
            decryptMessage(payload);
        } else {
            b(new String(payload));
        }
    }

    public void sendEncrypted(byte[] data) {
        try {
            // Generate initial vector.
            Cipher cipher = Cipher.getInstance(cipherTransform);
            // A fresh random IV is used for every message. For example, with a 16-byte block size
            // and 20 bytes of ciphertext, the frame is 36 bytes.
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
            super.a(joined, true);
        } catch (Exception e) {
            Log.e("SecureWebSocket", "Failed to send encrypted message: " + uri, e);
        }
    }

    @Override
    public void a(String url, String[] protocols, io.crossbar.autobahn.a.b.a handler,
            io.crossbar.autobahn.a.d.b builder, Map<String, String> headers) throws io.crossbar.autobahn.a.a.a {
        // uri must be set before configureTls, which reads its scheme.
        uri = URI.create(url);
        // This object registers itself as the socket listener so it can decrypt and serialize
        // callbacks; the real handler is stored afterwards under the lock.
        super.a(url, protocols, this, configureTls(builder), headers);
        lock.lock();
        try {
            this.listener = handler;
        } finally {
            lock.unlock();
        }
    }
}
