package com.mineza.gateway.stub;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.Vertx;
import io.vertx.rxjava3.RxHelper;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.compress.Compression;
import org.apache.kafka.common.message.ProduceRequestData;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.SimpleRecord;
import org.apache.kafka.common.requests.FetchRequest;
import org.apache.kafka.common.requests.ProduceRequest;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Stand-in for the Kafka gateway: the context a policy gets for the records of one produce or
 * fetch request on partition 0 of a topic, and the gateway's part in running a policy over them.
 * Every other member throws UnsupportedOperationException.
 */
@AllArgsConstructor
public class StubKafkaMessageExecutionContext extends StubBaseExecutionContext implements KafkaMessageExecutionContext {

    private final StubKafkaExecutionContext executionContext;
    private final StubKafkaMessageFlow request;
    private final StubKafkaMessageFlow response;
    private final StubKafkaMessageFlow records;

    /**
     * Records that a producer sends, behind a real ProduceRequest (acks -1) holding them.
     */
    public static StubKafkaMessageExecutionContext produce(String topic, List<KafkaMessage> messages) {
        ProduceRequestData.TopicProduceData topicData = new ProduceRequestData.TopicProduceData()
            .setName(topic)
            .setPartitionData(List.of(new ProduceRequestData.PartitionProduceData().setIndex(0).setRecords(toMemoryRecords(messages))));
        ProduceRequest produceRequest = ProduceRequest
            .forCurrentMagic(
                new ProduceRequestData()
                    .setAcks((short) -1)
                    .setTimeoutMs(30_000)
                    .setTopicData(new ProduceRequestData.TopicProduceDataCollection(List.of(topicData).iterator()))
            )
            .build();
        StubKafkaMessageFlow records = new StubKafkaMessageFlow(messages);
        return new StubKafkaMessageExecutionContext(
            new StubKafkaExecutionContext(new StubKafkaRequest(produceRequest)),
            records,
            new StubKafkaMessageFlow(List.of()),
            records
        );
    }

    /**
     * Records that a consumer fetches, behind a real FetchRequest for the topic's partition 0: copies
     * of the given ones, value and headers, as the broker stored them.
     */
    public static StubKafkaMessageExecutionContext fetch(String topic, List<KafkaMessage> stored) {
        List<KafkaMessage> messages = stored
            .stream()
            .<KafkaMessage>map(message -> new StubKafkaMessage(topic, message.offset(), message.content(), message.recordHeaders()))
            .toList();
        FetchRequest.PartitionData partitionData = new FetchRequest.PartitionData(Uuid.ZERO_UUID, 0, 0, 1 << 20, Optional.empty());
        FetchRequest fetchRequest = FetchRequest.Builder
            .forConsumer((short) 12, 500, 1, Map.of(new TopicPartition(topic, 0), partitionData))
            .build((short) 12);
        StubKafkaMessageFlow records = new StubKafkaMessageFlow(messages);
        return new StubKafkaMessageExecutionContext(
            new StubKafkaExecutionContext(new StubKafkaRequest(fetchRequest)),
            new StubKafkaMessageFlow(List.of()),
            records,
            records
        );
    }

    /**
     * Does the gateway's part: on a Vert.x context, subscribes to the policy's Completable, then to
     * the flow of records, and returns what comes out of it; no records when the policy interrupted
     * the request. A failure of the Completable itself is thrown.
     */
    public List<KafkaMessage> run(Vertx vertx, Function<KafkaMessageExecutionContext, Completable> policyPhase) {
        return Completable
            .defer(() -> policyPhase.apply(this))
            .andThen(Flowable.defer(records::messages))
            .toList()
            .onErrorResumeNext(error -> executionContext.getInterruption() != null ? Single.just(List.of()) : Single.error(error))
            .subscribeOn(RxHelper.scheduler(vertx.getOrCreateContext()))
            .blockingGet();
    }

    @Override
    public StubKafkaExecutionContext executionContext() {
        return executionContext;
    }

    @Override
    public StubKafkaMessageFlow request() {
        return request;
    }

    @Override
    public StubKafkaMessageFlow response() {
        return response;
    }

    /**
     * Throws in this stub, while the gateway returns the principal of the client connection.
     */
    @Override
    public KafkaPrincipal principal() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws in this stub, while the gateway gives a template engine for evaluating expressions
     * against the message.
     */
    @Override
    public TemplateEngine getTemplateEngine(KafkaMessage message) {
        throw new UnsupportedOperationException();
    }

    private static MemoryRecords toMemoryRecords(List<KafkaMessage> messages) {
        return MemoryRecords.withRecords(
            Compression.NONE,
            messages.stream().map(message -> new SimpleRecord(message.content().getBytes())).toArray(SimpleRecord[]::new)
        );
    }
}
