/*
 * Builds message processors by first obtaining a payload crypto processor from the encryption or
 * decryption factory and, when one is available, wrapping it in a
 * StrategyBasedMessageCryptoProcessor together with a processing strategy and a metadata
 * processor. Both build paths share the same strategy and metadata factories and the error handler
 * supplied by the caller. The result is a Maybe, so an empty payload-processor Maybe yields no
 * message processor, and an error from it propagates unchanged.
 */
package com.mineza.policy.kafka.encryption.processor.message;

import com.mineza.policy.kafka.encryption.configuration.KafkaMessageEncryptionDecryptionPolicyConfiguration;
import com.mineza.policy.kafka.encryption.handler.ErrorHandler;
import com.mineza.policy.kafka.encryption.processor.message.metadata.MetadataProcessorFactory;
import com.mineza.policy.kafka.encryption.processor.message.strategy.MessageProcessingStrategyFactory;
import com.mineza.policy.kafka.encryption.processor.payload.decryption.PayloadDecryptionCryptoProcessorFactory;
import com.mineza.policy.kafka.encryption.processor.payload.encryption.PayloadEncryptionCryptoProcessorFactory;

import io.reactivex.rxjava3.core.Maybe;

import lombok.AllArgsConstructor;

/**
 * Assemble the components to build {@link MessageCryptoProcessor} transforming messages.
 * */
@AllArgsConstructor
public class MessageCryptoProcessorFactory {
    private final PayloadEncryptionCryptoProcessorFactory encryptionCryptoProcessorFactory;
    private final PayloadDecryptionCryptoProcessorFactory decryptionCryptoProcessorFactory;

    private final MessageProcessingStrategyFactory messageProcessingStrategyFactory;
    private final MetadataProcessorFactory metadataProcessorFactory;

    /**
     * The strategy and the metadata appender are both built from the same payload processor
     * instance emitted by the encryption factory.
     */
    public Maybe<MessageCryptoProcessor> createEncryptionProcessor(
            KafkaMessageEncryptionDecryptionPolicyConfiguration configuration,
            ErrorHandler errorHandler) {
        return this.encryptionCryptoProcessorFactory
                .createEncryptionProcessor(configuration)
                .map(payloadCryptoProcessor ->
                        new StrategyBasedMessageCryptoProcessor(
                                this.messageProcessingStrategyFactory.createStrategyForEncryption(configuration, payloadCryptoProcessor),
                                this.metadataProcessorFactory.createMetadataAppender(configuration, payloadCryptoProcessor),
                                errorHandler
                        ));
    }

    /**
     * Unlike encryption, the metadata stripper is built from the configuration alone; the payload
     * processor goes only to the decryption strategy.
     */
    public Maybe<MessageCryptoProcessor> createDecryptionProcessor(
            KafkaMessageEncryptionDecryptionPolicyConfiguration configuration,
            ErrorHandler errorHandler) {
        return this.decryptionCryptoProcessorFactory
                .createDecryptionProcessor(configuration)
                .map(payloadCryptoProcessor ->
                        new StrategyBasedMessageCryptoProcessor(
                                this.messageProcessingStrategyFactory.createStrategyForDecryption(configuration, payloadCryptoProcessor),
                                this.metadataProcessorFactory.createMetadataStripper(configuration),
                                errorHandler
                        ));
    }
}
