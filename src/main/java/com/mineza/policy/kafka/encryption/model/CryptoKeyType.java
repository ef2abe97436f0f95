/*
 * Maps a base algorithm name and a key length in bits to one of three AES key types, each exposing
 * both values through getters.
 */
package com.mineza.policy.kafka.encryption.model;

import java.util.Map;
import java.util.Optional;

import lombok.Getter;

/**
 * Defines cryptographic key type based on algorithm and the length of the key
 */
public enum CryptoKeyType {
    AES_128("AES", 128),
    AES_192("AES", 192),
    AES_256("AES", 256);

    private static final Map<String, Map<Integer, CryptoKeyType>> LOOKUP =
            Map.of("AES", Map.of(
                    128, AES_128,
                    192, AES_192,
                    256, AES_256)
                    );

    /**
     * The match is exact and case-sensitive. An unknown algorithm leaves the Optional empty, and a
     * known one with an unlisted length makes get return null, which map turns empty; both throw
     * CryptoKeyException. For example, ("AES", 256) gives AES_256 but ("AES", 512) throws. A null
     * algorithm throws NullPointerException from the Map.of lookup.
     */
    public static CryptoKeyType lookup(String algorithm, int keyLength) throws CryptoKeyException {
        final Optional<Map<Integer, CryptoKeyType>> lookup = Optional.ofNullable(LOOKUP.get(algorithm));

        return lookup.map(integerCryptoKeyTypeMap -> integerCryptoKeyTypeMap.get(keyLength))
                .orElseThrow(() -> new CryptoKeyException("Unsupported key type for algorithm: " +
                        algorithm + " with key length: " + keyLength));
    }

    @Getter
    private final int keyLength;
    @Getter
    private final String baseAlgorithmName;

    CryptoKeyType(String baseAlgorithm, int keyLength) {
        this.baseAlgorithmName = baseAlgorithm;
        this.keyLength = keyLength;
    }


}
