/*
 * Rejects the whole fetch when a message cannot be handled. It builds a CorruptRecordException
 * naming the message's topic, partition and offset, and turns the underlying Kafka FetchRequest
 * into an error response. It then interrupts execution with that response, so the client gets the
 * error in place of records.
 */
package com.mineza.policy.kafka.encryption.handler;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.errors.CorruptRecordException;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.FetchRequest;

/**
 * Fail fetch request and send back {@link CorruptRecordException}
 */
public class FailFetchRequestErrorHandler implements ErrorHandler {
    @Override
    public Completable onMessageError(KafkaMessageExecutionContext ctx, KafkaMessage message) {
        String reason = String.format(
                "Message decryption failed at topic: %s, at partition: %s at offset: %s",
                message.topic(),
                message.indexPartition(),
                message.offset());
        Throwable throwable = new CorruptRecordException(reason);
        // The cast expects the context to wrap a fetch request; any other delegate type fails with
        // ClassCastException.
        FetchRequest fetchRequest = (FetchRequest) ctx.executionContext().request().delegate();
        // Throttle time 0; Kafka maps the exception to its matching error code for every requested
        // partition.
        AbstractResponse fetchResponse = fetchRequest.getErrorResponse(0, throwable);

        return ctx.executionContext().interruptWith(fetchResponse);
    }
}
