package com.mineza.gateway.stub;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaRequest;

import lombok.AllArgsConstructor;

import org.apache.kafka.common.requests.AbstractRequest;

/**
 * Stand-in for the Kafka gateway: the Kafka protocol request behind a context. Every member other
 * than delegate() throws UnsupportedOperationException.
 */
@AllArgsConstructor
public class StubKafkaRequest implements KafkaRequest {

    private final AbstractRequest delegate;

    @Override
    @SuppressWarnings("unchecked")
    public <T extends AbstractRequest> T delegate() {
        return (T) delegate;
    }

    /**
     * Throws here, unlike the gateway, which accepts the call.
     */
    @Override
    public void notifyChange() {
        throw new UnsupportedOperationException();
    }
}
