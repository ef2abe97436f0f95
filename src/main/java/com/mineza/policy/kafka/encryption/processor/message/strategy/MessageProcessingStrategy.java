/*
 * Contract for transforming a Kafka message within its execution context, completing once the
 * message is updated; extending Destroyable lets callers release the crypto resources behind it.
 */
package com.mineza.policy.kafka.encryption.processor.message.strategy;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;

import javax.security.auth.Destroyable;

public interface MessageProcessingStrategy extends Destroyable {

    Completable applyProcessingStrategy(KafkaMessage message, KafkaMessageExecutionContext ctx);

}
