/*
 * Checked exception for failures while processing a message, with a helper that delivers it
 * through a reactive Maybe.
 */
package com.mineza.policy.kafka.encryption.model;

import io.reactivex.rxjava3.core.Maybe;

public class CryptoProcessingException extends Exception {
    public CryptoProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    public CryptoProcessingException(String message) {
        super(message);
    }

    /**
     * Returns a Maybe that emits no item and signals a new instance with a fixed message and the
     * given throwable as cause; T is free, so it fits any Maybe chain.
     */
    public static <T> Maybe<T> wrapThrowable(Throwable cause) {
        return Maybe.error(
                new CryptoProcessingException("Error occurred during message crypto processing",
                        cause
                )
                );
    }
}
