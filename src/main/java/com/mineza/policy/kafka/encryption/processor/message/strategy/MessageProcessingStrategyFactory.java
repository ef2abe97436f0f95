/*
 * Builds the message processing strategy for a policy configuration, choosing by processing scope
 * type between transforming the whole payload and transforming selected JSON fields. The
 * encryption and decryption builders differ only in how configured fields become descriptors.
 * Encryption maps each ProcessedField with the adapter's source descriptor, and decryption uses
 * its target descriptor.
 */
package com.mineza.policy.kafka.encryption.processor.message.strategy;

import com.mineza.policy.kafka.encryption.configuration.KafkaMessageEncryptionDecryptionPolicyConfiguration;
import com.mineza.policy.kafka.encryption.configuration.scope.ProcessedField;
import com.mineza.policy.kafka.encryption.processor.message.format.FieldDescriptor;
import com.mineza.policy.kafka.encryption.processor.message.format.json.JsonMessageFormatAdapter;
import com.mineza.policy.kafka.encryption.processor.payload.PayloadCryptoProcessor;

import java.util.List;
import java.util.function.Function;

public class MessageProcessingStrategyFactory {

    public MessageProcessingStrategy createStrategyForEncryption(KafkaMessageEncryptionDecryptionPolicyConfiguration configuration, PayloadCryptoProcessor payloadCryptoProcessor) {
        return switch (configuration.getProcessingScope().getScopeType()) {
            // The whole payload goes through the given crypto processor, so no field list is read
            // from the configuration.
            case WHOLE_PAYLOAD -> new WholePayloadMessageProcessingStrategy(payloadCryptoProcessor);
            case JSON_INDIVIDUAL_FIELDS -> {
                // Each strategy gets its own JSON adapter, and that one adapter both builds the
                // field descriptors and parses and serializes the messages.
                JsonMessageFormatAdapter formatAdapter = new JsonMessageFormatAdapter();

                yield new IndividualFieldsMessageProcessingStrategy<>(
                        payloadCryptoProcessor,
                        formatAdapter,
                        mapFields(configuration, formatAdapter::toSourceFieldDescriptor)
                );
            }
        };
    }

    public MessageProcessingStrategy createStrategyForDecryption(KafkaMessageEncryptionDecryptionPolicyConfiguration configuration, PayloadCryptoProcessor payloadCryptoProcessor) {
        return switch (configuration.getProcessingScope().getScopeType()) {
            case WHOLE_PAYLOAD -> new WholePayloadMessageProcessingStrategy(payloadCryptoProcessor);
            case JSON_INDIVIDUAL_FIELDS -> {
                JsonMessageFormatAdapter formatAdapter = new JsonMessageFormatAdapter();

                yield new IndividualFieldsMessageProcessingStrategy<>(
                        payloadCryptoProcessor,
                        formatAdapter,
                        mapFields(configuration, formatAdapter::toTargetFieldDescriptor)
                );
            }
        };
    }

    /**
     * Maps every configured field, in order, with the supplied function. Stream.toList returns an
     * unmodifiable list, and its order sets the order in which the strategy processes fields.
     */
    private static <T extends FieldDescriptor> List<T> mapFields(KafkaMessageEncryptionDecryptionPolicyConfiguration configuration, Function<ProcessedField, T> fieldMappingFunction) {
        return configuration.getProcessingScope().getFields()
                .stream()
                .map(fieldMappingFunction)
                .toList();
    }
}
