/*
 * Builds the encryption processor for the policy configuration as a reactive pipeline. It resolves
 * the symmetric key named in the configuration from the key store and picks a processor class by
 * encryption mode. It then optionally chains a compression processor with it. The result is an
 * empty Maybe when encryption is not configured or no key is found. Failures while resolving the
 * key or building a processor reach the subscriber as error signals.
 */
package com.mineza.policy.kafka.encryption.processor.payload.encryption;

import com.mineza.policy.kafka.encryption.configuration.EncryptionConfiguration;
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

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PayloadEncryptionCryptoProcessorFactory {
    private final PayloadCompressionCryptoProcessorFactory compressionProcessorFactory;

    /**
     * Yields empty, meaning no encryption step, when the encryption section or its mode is null.
     * Checked exceptions thrown inside map become error signals, because RxJava functions may
     * throw.
     */
    public Maybe<PayloadCryptoProcessor> createEncryptionProcessor(final KafkaMessageEncryptionDecryptionPolicyConfiguration configuration) {
        final EncryptionConfiguration encryptionConfig = configuration.getEncryption();

        if (encryptionConfig != null && encryptionConfig.getMode() != null) {
            return resolveEncryptionKeyFromConfig(encryptionConfig, configuration.getKeyStore())
                    .map(encryptionKey -> createProcessor(encryptionKey, encryptionConfig))
                    .flatMap(processor -> prependWithOptionalCompressionProcessor(processor, configuration));
        }

        return Maybe.empty();
    }

    private static PayloadCryptoProcessor createProcessor(final CryptoSymmetricKey encryptionKey, final EncryptionConfiguration encryptionConfig) throws CryptoKeyException, CryptoAlgorithmException {
        // The switch has no default branch, so each mode constant needs its own case, and adding a
        // mode means adding a processor here.
        return switch(encryptionConfig.getMode()) {
            case DIRECT_RAW_BASE64 -> new NativeDirectRawPayloadEncryptionCryptoProcessor(encryptionConfig, encryptionKey);
            case DIRECT_JWE -> new DirectJwePayloadEncryptionCryptoProcessor(encryptionConfig, encryptionKey);
            case JWE_WITH_DEK -> new JweWithDekPayloadEncryptionCryptoProcessor(encryptionConfig, encryptionKey);
        };
    }

    /**
     * If the compression factory yields a processor, it is passed as the first argument of the
     * chain and the encryption processor as the second. Otherwise defaultIfEmpty keeps the bare
     * encryption processor, so after toMaybe this Maybe is never empty.
     */
    private Maybe<PayloadCryptoProcessor> prependWithOptionalCompressionProcessor(final PayloadCryptoProcessor processor, final KafkaMessageEncryptionDecryptionPolicyConfiguration configuration) {
        return compressionProcessorFactory.createCompressionProcessor(configuration)
                .map(compressionProcessor -> ChainingPayloadCryptoProcessor.chainPayloadCryptoProcessors(compressionProcessor, processor))
                .defaultIfEmpty(processor)
                .toMaybe();
    }

    /**
     * The resolver is chosen by the key type that matches the configured algorithm and is then
     * asked for the configured key id. An empty lookup leaves the whole creation chain empty.
     */
    private static Maybe<CryptoSymmetricKey> resolveEncryptionKeyFromConfig(final EncryptionConfiguration configuration,
                                                                    final KeyStoreConfiguration keyStore) {
        return KeyResolverFactory.createKeyResolver(keyStore, configuration.getAlgorithm().getMatchingKeyType())
                .flatMapMaybe(keyResolver -> keyResolver.resolveKey(configuration.getKeyId()));
    }
}
