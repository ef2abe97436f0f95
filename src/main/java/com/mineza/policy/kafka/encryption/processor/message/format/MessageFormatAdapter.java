package com.mineza.policy.kafka.encryption.processor.message.format;

import com.mineza.policy.kafka.encryption.configuration.scope.ProcessedField;
import com.mineza.policy.kafka.encryption.model.CryptoProcessingException;

import io.gravitee.gateway.api.buffer.Buffer;

/**
 * Marshall/unmarshall native structures for processing.
 * Provides support for reading/writing message field values.
 *
 * @param <T> Representation of the message for processing. Support traversing and reading/writing field values.
 * @param <U> Descriptor of a specific field in the message.
 * */
public interface MessageFormatAdapter<T extends MessageObject<U>, U extends FieldDescriptor> {
    /**
     * Marshall an object representing the written message from a native representation.
     * @param messageContent content of the message
     * @return representation of the message suited for processing
     * */
    T toMessageObject(Buffer messageContent) throws CryptoProcessingException;
    /**
     * Create a native representation from a ready message object
     * @param messageObject message object ready for storage
     * @return content of the message
     * */
    Buffer fromMessageObject(T messageObject) throws CryptoProcessingException;

    /**
     * Create a descriptor for message processing - to read the defined field from the message
     * @param field the field to process
     * @return descriptor of the field compatible with this message format
     * */
    U toSourceFieldDescriptor(ProcessedField field);
    /**
     * Create a descriptor for message processing - to write the defined field to the given message
     * @param field the field to process
     * @return descriptor of the field compatible with this message format
     * */
    U toTargetFieldDescriptor(ProcessedField field);
}
