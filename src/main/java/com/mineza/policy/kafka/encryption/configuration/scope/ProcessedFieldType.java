package com.mineza.policy.kafka.encryption.configuration.scope;

/**
 * Type of data in the field to process.
 */
public enum ProcessedFieldType {
    /**
     * Declared kind of value held in a processed JSON field.
     */
    STRING,
    NUMERIC,
    BOOLEAN,
    OBJECT,
    LIST
}
