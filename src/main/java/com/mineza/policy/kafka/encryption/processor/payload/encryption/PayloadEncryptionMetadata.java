/*
 * Builds the metadata map that records which algorithm, mode and key id were used to encrypt a
 * payload.
 */
package com.mineza.policy.kafka.encryption.processor.payload.encryption;

import com.google.common.collect.ImmutableMap;
import com.mineza.policy.kafka.encryption.configuration.EncryptionConfiguration;

import java.util.Map;

public class PayloadEncryptionMetadata {
    public static String ENCRYPTION_ALGORITHM = "Encryption-Algorithm";
    public static String ENCRYPTION_MODE = "Encryption-Mode";
    public static String ENCRYPTION_KEY_ID = "Encryption-Key-Id";


    /**
     * Guava's ImmutableMap.of throws NullPointerException on a null value, so a missing key id or
     * mode fails here. A null algorithm already fails at name(). Entries keep the listed order.
     */
    public static Map<String, String> createEncryptionMetadataFromConfig(final EncryptionConfiguration configuration) {
        return ImmutableMap.of(
                PayloadEncryptionMetadata.ENCRYPTION_ALGORITHM, configuration.getAlgorithm().name(),
                PayloadEncryptionMetadata.ENCRYPTION_MODE, configuration.getMode().name(),
                PayloadEncryptionMetadata.ENCRYPTION_KEY_ID, configuration.getKeyId());
    }
}
