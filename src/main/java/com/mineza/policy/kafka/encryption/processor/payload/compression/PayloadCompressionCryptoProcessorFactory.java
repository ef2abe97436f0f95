/*
 * Builds compression or decompression processors from the policy configuration by mapping the
 * configured algorithm to a Commons Compress compressor name. With no compression configuration,
 * or with algorithm NONE, the Maybe completes empty and no processor is built. Every processor
 * created here shares the one static CompressorStreamFactory.
 */
package com.mineza.policy.kafka.encryption.processor.payload.compression;

import com.mineza.policy.kafka.encryption.configuration.KafkaMessageEncryptionDecryptionPolicyConfiguration;
import com.mineza.policy.kafka.encryption.configuration.compression.CompressionConfiguration;
import com.mineza.policy.kafka.encryption.processor.payload.PayloadCryptoProcessor;

import io.reactivex.rxjava3.core.Maybe;

import java.util.Optional;

import org.apache.commons.compress.compressors.CompressorStreamFactory;

public class PayloadCompressionCryptoProcessorFactory {

    private final static CompressorStreamFactory compressorStreamFactory = new CompressorStreamFactory();

    public Maybe<PayloadCryptoProcessor> createCompressionProcessor(KafkaMessageEncryptionDecryptionPolicyConfiguration configuration) {
        // For example, GZIP maps to "gz", so a compressing processor using "gz" is emitted; a
        // missing configuration yields an empty Maybe.
        return Maybe.fromOptional(mapConfigToCompressorName(configuration))
                .map(compressorName -> new PayloadCompressionCryptoProcessor(compressorName, compressorStreamFactory));
    }

    public Maybe<PayloadCryptoProcessor> createDecompressionProcessor(KafkaMessageEncryptionDecryptionPolicyConfiguration configuration) {
        return Maybe.fromOptional(mapConfigToCompressorName(configuration))
                .map(compressorName -> new PayloadDecompressionCryptoProcessor(compressorName, compressorStreamFactory));
    }

    // NONE maps to null, which leaves the Optional empty so no processor is created
    private static Optional<String> mapConfigToCompressorName(KafkaMessageEncryptionDecryptionPolicyConfiguration configuration) {
        // A null algorithm also gives an empty Optional, because Optional.map treats a null result
        // as absent and the switch never runs.
        return Optional.ofNullable(configuration.getCompressionConfiguration())
                .map(CompressionConfiguration::getCompressionAlgorithm)
                .map(algorithm -> switch (algorithm) {
                    case NONE -> null;
                    // These strings must match the names CompressorStreamFactory recognises; a
                    // wrong name only fails when a stream is created during processing.
                    case GZIP -> "gz";
                    case LZ4_BLOCK -> "lz4-block";
                    case LZ4_FRAMED -> "lz4-framed";
                    case BZIP2 -> "bzip2";
                    case SNAPPY_FRAMED -> "snappy-framed";
                });
    }

}
