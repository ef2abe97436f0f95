package com.mineza.policy.kafka.encryption.configuration.metadata;

/**
 * Type of the placement of crypto metadata. It can be set to None if crypto metadata should not be put anywhere
 * or it can be placed into Kafka message headers.
 */
public enum MetadataPlacementType {
    /**
     * NONE keeps metadata out of the message entirely.
     */
    NONE, KAFKA_HEADER
}
