/*
 * Writes the metadata supplied by a CryptoMetadataProvider onto a Kafka message as record headers,
 * each name built as the configured prefix plus the metadata key. For example, prefix "enc-" and
 * entry "k1" give the header "enc-k1".
 */
package com.mineza.policy.kafka.encryption.processor.message.metadata;

import com.mineza.policy.kafka.encryption.processor.payload.CryptoMetadataProvider;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;

import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class KafkaHeadersMetadataAppender implements MetadataProcessor {

    private final String prefix;
    private final CryptoMetadataProvider cryptoMetadataProvider;

    @Override
    public Completable processMetadata(KafkaMessage kafkaMessage) {
        // The metadata map is resolved as soon as processMetadata is called, but the headers are
        // written only when the returned Completable is subscribed.
        Map<String, String> metadata = cryptoMetadataProvider.resolveMetadata();
        return writeMetadataAsKafkaHeaders(kafkaMessage, metadata);
    }

    private Completable writeMetadataAsKafkaHeaders(KafkaMessage kafkaMessage, Map<String, String> metadata) {
        return Completable.fromRunnable(() -> metadata.forEach((k, v) -> kafkaMessage.putRecordHeader(prefix + k, Buffer.buffer(v))));
    }
}
