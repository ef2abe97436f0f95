package com.mineza.policy.kafka.encryption.configuration.scope;

/**
 * Scope which defines which part of data should be processed.
 * {@code WHOLE_PAYLOAD} defines that whole Kafka message payload should be processed at once.
 * {@code JSON_INDIVIDUAL_FIELDS} instructs to process only fields within JSON payload.
 */
public enum ProcessingScopeType {
    /**
     * Treats the payload as one opaque unit rather than parsing it as JSON.
     */
    WHOLE_PAYLOAD,
    JSON_INDIVIDUAL_FIELDS
}
