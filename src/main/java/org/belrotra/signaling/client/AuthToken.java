/*
 * Holds a token string together with a flag telling whether the server marked it valid.
 */
package org.belrotra.signaling.client;

public class AuthToken {
    private String token;
    private boolean valid;

    public AuthToken(String token, boolean valid) {
        this.token = token;
        this.valid = valid;
    }
}
