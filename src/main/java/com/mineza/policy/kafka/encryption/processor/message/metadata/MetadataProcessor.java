/*
 * Contract for a step that works on a Kafka message's metadata and reports completion or failure
 * through a Completable.
 */
package com.mineza.policy.kafka.encryption.processor.message.metadata;

import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;

public interface MetadataProcessor {

    Completable processMetadata(KafkaMessage message);

}
