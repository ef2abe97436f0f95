/*
 * The interruption is stored only once the Completable that interruptWith returns is subscribed,
 * because the assignment runs inside defer; the error that follows is an IllegalStateException.
 */
package com.mineza.gateway.stub;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaRequest;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaResponse;
import io.gravitee.gateway.reactive.api.context.kafka.NetworkController;
import io.reactivex.rxjava3.core.Completable;

import java.util.function.Function;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Stand-in for the Kafka gateway: the context of one Kafka request. A policy that interrupts the
 * request leaves its response here for the gateway to send back, and the chain ends with an error.
 * Every other member throws UnsupportedOperationException.
 */
@RequiredArgsConstructor
public class StubKafkaExecutionContext extends StubBaseExecutionContext implements KafkaExecutionContext {

    private final StubKafkaRequest request;

    @Getter
    private AbstractResponse interruption;

    @Override
    public KafkaRequest request() {
        return request;
    }

    @Override
    public <T extends AbstractResponse> Completable interruptWith(T response) {
        return Completable.defer(() -> {
            interruption = response;
            return Completable.error(new IllegalStateException("Request interrupted with " + response.errorCounts()));
        });
    }

    @Override
    public Completable interruptWith(Errors error) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ApiKeys apiKey() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int correlationId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public KafkaResponse response() {
        throw new UnsupportedOperationException();
    }

    @Override
    public KafkaConnectionContext connectionContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public KafkaPrincipal principal() {
        throw new UnsupportedOperationException();
    }

    @Override
    public NetworkController networkController() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addActionOnResponse(Function<KafkaExecutionContext, Completable> action) {
        throw new UnsupportedOperationException();
    }
}
