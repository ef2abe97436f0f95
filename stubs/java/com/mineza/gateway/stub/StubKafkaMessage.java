/*
 * Headers passed in are copied into an insertion-ordered map, so the policy's puts and removes
 * change only this record's own map, even when the caller passed an immutable map.
 */
package com.mineza.gateway.stub;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Kafka gateway: one record of partition 0 as the gateway hands it to a policy.
 * The members that the policy calls do the work; every other member throws
 * UnsupportedOperationException.
 */
public class StubKafkaMessage implements KafkaMessage {

    private final String topic;
    private final long offset;
    private final Map<String, Buffer> recordHeaders;
    private Buffer content;

    public StubKafkaMessage(String topic, long offset, Buffer content, Map<String, Buffer> recordHeaders) {
        this.topic = topic;
        this.offset = offset;
        this.content = content;
        this.recordHeaders = new LinkedHashMap<>(recordHeaders);
    }

    @Override
    public Buffer content() {
        return content;
    }

    @Override
    public Message content(Buffer content) {
        this.content = content;
        return this;
    }

    @Override
    public Map<String, Buffer> recordHeaders() {
        return recordHeaders;
    }

    @Override
    public KafkaMessage putRecordHeader(String key, Buffer value) {
        recordHeaders.put(key, value);
        return this;
    }

    @Override
    public KafkaMessage removeRecordHeader(String key) {
        recordHeaders.remove(key);
        return this;
    }

    @Override
    public String topic() {
        return topic;
    }

    @Override
    public int indexPartition() {
        return 0;
    }

    @Override
    public long offset() {
        return offset;
    }

    @Override
    public Message content(String content) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Buffer key() {
        throw new UnsupportedOperationException();
    }

    @Override
    public KafkaMessage key(Buffer key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public KafkaMessage key(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int sequence() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int sizeInBytes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String id() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String correlationId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String parentCorrelationId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long timestamp() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean error() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Message error(boolean error) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> metadata() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T attribute(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> List<T> attributeAsList(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Message attribute(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Message removeAttribute(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> attributeNames() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Map<String, T> attributes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T internalAttribute(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Message internalAttribute(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Message removeInternalAttribute(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> internalAttributeNames() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Map<String, T> internalAttributes() {
        throw new UnsupportedOperationException();
    }
}
