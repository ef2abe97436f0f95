/*
 * A stateless MetadataProcessor that leaves the message untouched and completes at once; the
 * factory hands out this single INSTANCE whenever metadata placement is absent or NONE.
 */
package com.mineza.policy.kafka.encryption.processor.message.metadata;

import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;

public class NoOpMetadataProcessor implements MetadataProcessor {

    private static final NoOpMetadataProcessor INSTANCE = new NoOpMetadataProcessor();

    public static NoOpMetadataProcessor getInstance() {
        return INSTANCE;
    }

    @Override
    public Completable processMetadata(KafkaMessage kafkaMessage) {
        return Completable.complete();
    }
}
