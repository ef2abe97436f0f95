package com.mineza.policy.kafka.encryption.processor.message.format;

import io.gravitee.gateway.api.buffer.Buffer;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

/**
 * Format-specific view of a message; descriptors must come from the adapter of the same format.
 */
public interface MessageObject<T extends FieldDescriptor> {
    /**
     * Retrieve field based on the defined descriptor
     *
     * @param fieldDescriptor description of the field to retrieve. Compatible with this message format
     * @return field value to retrieve
     * */
    Maybe<Buffer> getField(T fieldDescriptor);

    /**
     * Set a value of the specified field
     *
     * @param fieldDescriptor description of the field to change. Compatible with this message format
     * @param value new value
     * */
    Completable setField(T fieldDescriptor, Buffer value);

    /**
     * Return representation of the finished message
     *
     * @return message ready for further processing or storing in the broker
     * */
    Buffer toStringBuffer();
}
