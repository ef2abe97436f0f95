/*
 * Contract for transforming one Kafka message within its execution context, emitting the resulting
 * message or an error; it extends Destroyable so implementations can release their state.
 */
package com.mineza.policy.kafka.encryption.processor.message;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Maybe;

import javax.security.auth.Destroyable;

/**
 * Crypto transformation for messages.
 * */
public interface MessageCryptoProcessor extends Destroyable {
    Maybe<KafkaMessage> process(KafkaMessage nativeKafkaMessage, KafkaMessageExecutionContext context);
}
