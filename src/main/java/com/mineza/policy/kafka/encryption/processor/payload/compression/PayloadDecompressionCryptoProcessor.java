/*
 * Reverses compression by reading the payload through a Commons Compress input stream for the
 * named algorithm and collecting the decoded bytes in memory. It keeps the empty default metadata.
 */
package com.mineza.policy.kafka.encryption.processor.payload.compression;

import com.mineza.policy.kafka.encryption.processor.payload.NoOpDestroyable;
import com.mineza.policy.kafka.encryption.processor.payload.PayloadCryptoProcessor;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.reactivex.rxjava3.core.Maybe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import lombok.AllArgsConstructor;

import org.apache.commons.compress.compressors.CompressorStreamFactory;

@AllArgsConstructor
class PayloadDecompressionCryptoProcessor implements PayloadCryptoProcessor, NoOpDestroyable {

    private final String compressorName;

    private final CompressorStreamFactory compressorStreamFactory;

    @Override
    public Maybe<Buffer> process(Buffer payload,
                                 KafkaMessageExecutionContext ctx) {
        return Maybe.fromCallable(() -> {
            try (var outputStream = new ByteArrayOutputStream()) {
                // Corrupt input, or data that does not match the named format, throws inside the
                // callable and reaches the subscriber as an error.
                try (var compressorInputStream = compressorStreamFactory.createCompressorInputStream(compressorName, new ByteArrayInputStream(payload.getBytes()))) {
                    compressorInputStream.transferTo(outputStream);
                }
                return Buffer.buffer(outputStream.toByteArray());
            }
        });
    }

}
