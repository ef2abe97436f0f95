/*
 * Contract for reacting to a failing Kafka message: implementations get the execution context and
 * message and return a Completable.
 */
package com.mineza.policy.kafka.encryption.handler;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;

public interface ErrorHandler {
    Completable onMessageError(KafkaMessageExecutionContext ctx, KafkaMessage message);
}
