/*
 * Shared base for the payload encryption processors: it builds the algorithm, mode and key id
 * metadata map once at construction and returns that same map on every resolveMetadata call.
 */
package com.mineza.policy.kafka.encryption.processor.payload.encryption;

import com.mineza.policy.kafka.encryption.configuration.EncryptionConfiguration;
import com.mineza.policy.kafka.encryption.processor.payload.PayloadCryptoProcessor;

import java.util.Map;

public abstract class BasePayloadEncryptionCryptoProcessor implements PayloadCryptoProcessor {
    private final Map<String, String> metadata;

    BasePayloadEncryptionCryptoProcessor(final EncryptionConfiguration configuration) {
        this.metadata = PayloadEncryptionMetadata.createEncryptionMetadataFromConfig(configuration);
    }

    @Override
    public Map<String, String> resolveMetadata() {
        return metadata;
    }
}
