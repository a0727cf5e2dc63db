/*
 * Generic callback for a typed result whose handler may throw the checked java.security key,
 * algorithm and signature exceptions.
 */
package org.belrotra.callback;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

public interface ResponseCallback<T> {
    void onResponse(T result) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException;
}
