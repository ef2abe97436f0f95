package com.mineza.policy.kafka.encryption.processor.message.format;

/**
 * Describes a field of a message; the form is specific to the message format.
 * */
public interface FieldDescriptor {
}
