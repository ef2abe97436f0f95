package com.mineza.policy.kafka.encryption.model;

/**
 * Checked failure raised when a key cannot be looked up, built or used with an algorithm.
 */
public class CryptoKeyException extends Exception {
    public CryptoKeyException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * For failures with no underlying exception to carry as cause.
     */
    public CryptoKeyException(String message) {
        super(message);
    }
}
