/*
 * Single-method callback that is handed a Throwable; it returns nothing.
 */
package org.belrotra.callback;

public interface ErrorCallback {
    void onError(Throwable thrown);
}
