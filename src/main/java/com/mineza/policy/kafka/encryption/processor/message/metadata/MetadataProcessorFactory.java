/*
 * Builds the metadata appender or stripper that matches a policy configuration's placement type.
 * It falls back to the shared no-op instance when metadata is not configured or placement is NONE.
 * For KAFKA_HEADER, both processors receive the same configured header prefix, so the headers an
 * appender writes are the ones a stripper built from that configuration removes.
 */
package com.mineza.policy.kafka.encryption.processor.message.metadata;

import com.mineza.policy.kafka.encryption.configuration.KafkaMessageEncryptionDecryptionPolicyConfiguration;
import com.mineza.policy.kafka.encryption.processor.payload.CryptoMetadataProvider;

public class MetadataProcessorFactory {

    public MetadataProcessor createMetadataAppender(KafkaMessageEncryptionDecryptionPolicyConfiguration configuration, CryptoMetadataProvider cryptoMetadataProvider) {
        // Without a metadata configuration nothing is written, so the no-op processor is returned
        // before any placement type is read.
        if (configuration.getMetadataConfiguration() == null) {
            return NoOpMetadataProcessor.getInstance();
        }
        return switch (configuration.getMetadataConfiguration().getPlacementType()) {
            case KAFKA_HEADER ->
                    new KafkaHeadersMetadataAppender(configuration.getMetadataConfiguration().getHeaderPrefix(), cryptoMetadataProvider);
            case NONE -> NoOpMetadataProcessor.getInstance();
        };
    }

    /**
     * Follows the same rule as the appender: without a metadata configuration no headers are
     * stripped.
     */
    public MetadataProcessor createMetadataStripper(KafkaMessageEncryptionDecryptionPolicyConfiguration configuration) {
        if (configuration.getMetadataConfiguration() == null) {
            return NoOpMetadataProcessor.getInstance();
        }
        return switch (configuration.getMetadataConfiguration().getPlacementType()) {
            case KAFKA_HEADER ->
                    new KafkaHeadersMetadataStripper(configuration.getMetadataConfiguration().getHeaderPrefix());
            case NONE -> NoOpMetadataProcessor.getInstance();
        };
    }
}
