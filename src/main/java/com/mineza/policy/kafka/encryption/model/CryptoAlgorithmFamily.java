/*
 * Enumerates algorithm families; AES_GCM is its single constant.
 */
package com.mineza.policy.kafka.encryption.model;

public enum CryptoAlgorithmFamily {
    AES_GCM
}
