/*
 * Each enum constant ties a configurable algorithm to the key type it needs and its algorithm
 * family; all three use AES-GCM and differ only in key size.
 */
package com.mineza.policy.kafka.encryption.configuration;

import com.mineza.policy.kafka.encryption.model.CryptoAlgorithmFamily;
import com.mineza.policy.kafka.encryption.model.CryptoKeyType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum Algorithm {
    AES_128_GCM(CryptoKeyType.AES_128, CryptoAlgorithmFamily.AES_GCM),
    AES_192_GCM(CryptoKeyType.AES_192, CryptoAlgorithmFamily.AES_GCM),
    AES_256_GCM(CryptoKeyType.AES_256, CryptoAlgorithmFamily.AES_GCM);

    private final CryptoKeyType matchingKeyType;
    private final CryptoAlgorithmFamily algorithmFamily;
}
