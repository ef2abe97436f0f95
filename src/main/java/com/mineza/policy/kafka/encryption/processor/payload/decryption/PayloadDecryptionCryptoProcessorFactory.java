/*
 * Builds the decryption processor for a policy configuration as a Maybe. The result is empty when
 * no decryption section or mode is configured. Otherwise the key is resolved from the key store, a
 * processor is chosen by mode, and a decompression processor is chained after it when the
 * compression factory yields one. Key resolution must finish before any processor is constructed,
 * because every constructor needs the resolved key.
 */
package com.mineza.policy.kafka.encryption.processor.payload.decryption;

import com.mineza.policy.kafka.encryption.configuration.DecryptionConfiguration;
import com.mineza.policy.kafka.encryption.configuration.KafkaMessageEncryptionDecryptionPolicyConfiguration;
import com.mineza.policy.kafka.encryption.configuration.keystore.KeyStoreConfiguration;
import com.mineza.policy.kafka.encryption.model.CryptoAlgorithmException;
import com.mineza.policy.kafka.encryption.model.CryptoKeyException;
import com.mineza.policy.kafka.encryption.model.CryptoSymmetricKey;
import com.mineza.policy.kafka.encryption.processor.payload.ChainingPayloadCryptoProcessor;
import com.mineza.policy.kafka.encryption.processor.payload.PayloadCryptoProcessor;
import com.mineza.policy.kafka.encryption.processor.payload.compression.PayloadCompressionCryptoProcessorFactory;
import com.mineza.policy.kafka.encryption.processor.payload.crypto.key.KeyResolverFactory;

import io.reactivex.rxjava3.core.Maybe;

import lombok.RequiredArgsConstructor;

/**
 * Factory for creating decryption processors based on configuration.
 */
@RequiredArgsConstructor
public class PayloadDecryptionCryptoProcessorFactory {

    private final PayloadCompressionCryptoProcessorFactory compressionProcessorFactory;

    public Maybe<PayloadCryptoProcessor> createDecryptionProcessor(KafkaMessageEncryptionDecryptionPolicyConfiguration configuration) {
        DecryptionConfiguration decryptionConfig = configuration.getDecryption();

        // A missing decryption section or mode means the policy has no decryption step, which is
        // signalled by an empty Maybe rather than an error.
        if (decryptionConfig == null || decryptionConfig.getMode() == null) {
            return Maybe.empty();
        }

        // If the resolver finds no key, the whole result is empty. Key or algorithm exceptions
        // thrown by a processor constructor inside map surface as errors of the returned Maybe.
        return resolveDecryptionKey(decryptionConfig, configuration.getKeyStore())
            .map(decryptionKey -> createProcessor(decryptionKey, decryptionConfig))
            .flatMap(processor -> appendOptionalCompressionProcessor(processor, configuration));
    }

    private static PayloadCryptoProcessor createProcessor(CryptoSymmetricKey decryptionKey, DecryptionConfiguration decryptionConfig) throws CryptoKeyException, CryptoAlgorithmException {
        // The mode alone picks the processor. DIRECT_JWE uses the algorithm only to choose the key
        // type during key resolution, while the other two modes also pass it to their processor.
        return switch (decryptionConfig.getMode()) {
            case DIRECT_RAW_BASE64 -> new NativeDirectRawPayloadDecryptionCryptoProcessor(decryptionConfig, decryptionKey);
            case DIRECT_JWE -> new DirectJwePayloadDecryptionCryptoProcessor(decryptionKey);
            case JWE_WITH_DEK -> new JweWithDekPayloadDecryptionCryptoProcessor(decryptionConfig, decryptionKey);
        };
    }

    private Maybe<PayloadCryptoProcessor> appendOptionalCompressionProcessor(PayloadCryptoProcessor processor, KafkaMessageEncryptionDecryptionPolicyConfiguration configuration) {
        // The decryption processor is passed first and the decompression processor second. When no
        // decompression processor is produced, defaultIfEmpty falls back to the decryption
        // processor alone, so this result is never empty.
        return compressionProcessorFactory
            .createDecompressionProcessor(configuration)
            .map(decompressionProcessor -> ChainingPayloadCryptoProcessor.chainPayloadCryptoProcessors(processor, decompressionProcessor))
            .defaultIfEmpty(processor)
            .toMaybe();
    }

    /**
     * The key type comes from the algorithm, so the resolver looks up the keyId as a key of that
     * type. flatMapMaybe lets an absent key become an empty result instead of an error.
     */
    private static Maybe<CryptoSymmetricKey> resolveDecryptionKey(DecryptionConfiguration configuration, KeyStoreConfiguration keyStore) {
        return KeyResolverFactory.createKeyResolver(
            keyStore,
            configuration.getAlgorithm().getMatchingKeyType()
        )
            .flatMapMaybe(keyResolver -> keyResolver.resolveKey(configuration.getKeyId()));
    }
}
