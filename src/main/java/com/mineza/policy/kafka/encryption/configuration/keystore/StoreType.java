package com.mineza.policy.kafka.encryption.configuration.keystore;

/**
 * Type of store for the encryption key to use.
 */
public enum StoreType {
    /**
     * NONE and PKCS12 are the only store types accepted.
     */
    NONE,
    PKCS12,
}
