/*
 * Removes every record header whose name starts with the configured prefix from a Kafka message,
 * undoing the prefixed headers an appender adds; the removal runs only on subscription.
 */
package com.mineza.policy.kafka.encryption.processor.message.metadata;

import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class KafkaHeadersMetadataStripper implements MetadataProcessor {

    private final String prefix;

    @Override
    public Completable processMetadata(KafkaMessage kafkaMessage) {
        return Completable.fromRunnable(() -> removeHeadersByPrefix(kafkaMessage));
    }

    private void removeHeadersByPrefix(KafkaMessage kafkaMessage) {
        // Matching names are first collected into a separate list so that the headers map is not
        // changed while its key set is being streamed.
        List<String> headersToBeRemoved = kafkaMessage.recordHeaders().keySet()
                .stream()
                .filter(k -> k.startsWith(prefix))
                .toList();
        headersToBeRemoved.forEach(kafkaMessage::removeRecordHeader);
    }
}
