/*
 * Uses the first constructor that getConstructors returns and binds the configuration JSON to that
 * constructor's first parameter type. Each line becomes a record whose offset is its line index.
 * Fetch runs on the produce output, and a RuntimeException from either phase prints its cause and
 * exits with status 1.
 */
package com.mineza.gateway.stub;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.Vertx;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

/**
 * Stand-in for the Kafka gateway's part: loads the policy that plugin.properties names, binds its
 * configuration from a JSON file, runs it over records produced to partition 0 of a topic, then over
 * the same records fetched back, and prints what the broker and the consumer would get.
 * <p>
 * Arguments: configuration JSON file, records file (one record value a line).
 */
public class GatewayRunner {

    public static void main(String[] args) throws Exception {
        Properties plugin = new Properties();
        try (InputStream descriptor = GatewayRunner.class.getClassLoader().getResourceAsStream("plugin.properties")) {
            plugin.load(descriptor);
        }
        Constructor<?> constructor = Class.forName(plugin.getProperty("class")).getConstructors()[0];
        Object configuration = new ObjectMapper().readValue(new File(args[0]), constructor.getParameterTypes()[0]);
        KafkaPolicy policy = (KafkaPolicy) constructor.newInstance(configuration);

        String topic = "orders";
        List<KafkaMessage> records = new ArrayList<>();
        for (String value : Files.readAllLines(Path.of(args[1]))) {
            records.add(new StubKafkaMessage(topic, records.size(), Buffer.buffer(value), Map.of()));
        }

        Vertx vertx = Vertx.vertx();
        int status = 0;
        try {
            List<KafkaMessage> written = run("produce", StubKafkaMessageExecutionContext.produce(topic, records), vertx, policy::onMessageRequest);
            run("fetch", StubKafkaMessageExecutionContext.fetch(topic, written), vertx, policy::onMessageResponse);
        } catch (RuntimeException e) {
            System.out.println("policy failed: " + (e.getCause() != null ? e.getCause() : e));
            status = 1;
        }
        vertx.close().toCompletionStage().toCompletableFuture().join();
        System.exit(status);
    }

    private static List<KafkaMessage> run(
        String side,
        StubKafkaMessageExecutionContext ctx,
        Vertx vertx,
        Function<KafkaMessageExecutionContext, Completable> policyPhase
    ) {
        System.out.println(side + ":");
        List<KafkaMessage> messages = ctx.run(vertx, policyPhase);
        if (ctx.executionContext().getInterruption() != null) {
            System.out.println("  interrupted with " + ctx.executionContext().getInterruption().errorCounts().keySet());
        }
        for (KafkaMessage message : messages) {
            System.out.println("  " + message.content() + (message.recordHeaders().isEmpty() ? "" : "  headers " + message.recordHeaders()));
        }
        return messages;
    }
}
