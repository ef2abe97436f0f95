package com.mineza.gateway.stub;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageRequest;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageResponse;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Maybe;

import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the Kafka gateway: the records of one side of a request, produced or fetched. A
 * policy composes its transformer onto the flow, and the gateway subscribes to the flow once the
 * policy's Completable has completed. Every other member throws UnsupportedOperationException.
 */
public class StubKafkaMessageFlow implements KafkaMessageRequest, KafkaMessageResponse {

    private Flowable<KafkaMessage> messages;

    public StubKafkaMessageFlow(List<KafkaMessage> messages) {
        this.messages = Flowable.fromIterable(messages);
    }

    @Override
    public Flowable<KafkaMessage> messages() {
        return messages;
    }

    @Override
    public Completable onMessages(FlowableTransformer<KafkaMessage, KafkaMessage> transformer) {
        return Completable.fromRunnable(() -> messages = messages.compose(transformer));
    }

    /**
     * Throws here, while the gateway's flow takes the given records in place of its own.
     */
    @Override
    public void messages(Flowable<KafkaMessage> messages) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Completable onMessage(Function<KafkaMessage, Maybe<KafkaMessage>> onMessage) {
        throw new UnsupportedOperationException();
    }
}
