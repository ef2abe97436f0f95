/*
 * Rejects the whole produce request when a message cannot be handled. It builds an
 * InvalidRecordException naming the message's topic, partition and offset, and turns the
 * underlying Kafka ProduceRequest into an error response. It then interrupts execution with that
 * response, so the client receives that error.
 */
package com.mineza.policy.kafka.encryption.handler;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.InvalidRecordException;
import org.apache.kafka.common.requests.ProduceRequest;
import org.apache.kafka.common.requests.ProduceResponse;

/**
 * End request and send back Produce Request Error
 */
public class FailProduceRequestErrorHandler implements ErrorHandler {
    @Override
    public Completable onMessageError(KafkaMessageExecutionContext ctx, KafkaMessage message) {
        String reason = String.format(
                "Message encryption failed at topic: %s, at partition: %s at offset: %s",
                message.topic(),
                message.indexPartition(),
                message.offset());
        Throwable throwable = new InvalidRecordException(reason);
        // The cast expects the context to wrap a produce request; any other delegate type fails
        // with ClassCastException.
        ProduceRequest produceRequest = (ProduceRequest) ctx.executionContext().request().delegate();
        ProduceResponse errorResponse = produceRequest.getErrorResponse(0, throwable);
        return ctx.executionContext().interruptWith(errorResponse);
    }
}
