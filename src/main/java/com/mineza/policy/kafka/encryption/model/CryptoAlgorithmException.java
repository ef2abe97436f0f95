/*
 * Checked exception carrying a message and, through the first constructor, an underlying cause.
 */
package com.mineza.policy.kafka.encryption.model;

public class CryptoAlgorithmException extends Exception {
    public CryptoAlgorithmException(String message, Throwable cause) {
        super(message, cause);
    }
    public CryptoAlgorithmException(String message) {
        super(message);
    }
}
