package com.mineza.policy.kafka.encryption.configuration;

import static com.mineza.policy.kafka.encryption.configuration.Algorithm.AES_128_GCM;
import static com.mineza.policy.kafka.encryption.configuration.Algorithm.AES_192_GCM;
import static com.mineza.policy.kafka.encryption.configuration.Algorithm.AES_256_GCM;

import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The mode used by Encryptor service to process a message.
 * Depending on the mode, the message will be serialized differently at the end of the encryption operation and the algos
 * that can be used to perform the encryption is restricted.
 *
 */
@RequiredArgsConstructor
@Getter
@Accessors(fluent = true)
public enum OperationMode {

    /**
     * Raw mode - message encoded as a base64 byte[] and encrypted using direct symmetric encryption
     */
    DIRECT_RAW_BASE64(false, Set.of(
            AES_128_GCM,
            AES_192_GCM,
            AES_256_GCM
    )),

    /**
     * JWE Mode - message is encrypted using direct symmetric encryption, minified using base64, and added into the payload field of a JWE
     */
    DIRECT_JWE(false, Set.of(
            AES_128_GCM,
            AES_192_GCM,
            AES_256_GCM
    )),

    /**
     * Data encryption key mode - message is encrypted using a data encryption key which is wrapped using direct
     * symmetric encryption.
     */
    JWE_WITH_DEK(true, Set.of(
            AES_128_GCM,
            AES_192_GCM,
            AES_256_GCM
    ));

    /**
     * True only for JWE_WITH_DEK, where the message key is itself wrapped rather than used
     * directly.
     */
    private final boolean usesDek;

    /**
     * Built with Set.of, so it is immutable and a duplicate entry would fail when the enum loads.
     * Every mode currently accepts the same three AES GCM sizes.
     */
    private final Set<Algorithm> compatibleAlgorithms;
}
