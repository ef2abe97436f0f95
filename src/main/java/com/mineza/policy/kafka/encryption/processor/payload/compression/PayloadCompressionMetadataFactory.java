/*
 * Builds the single-entry metadata map that records which compressor name was applied to a
 * payload.
 */
package com.mineza.policy.kafka.encryption.processor.payload.compression;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class PayloadCompressionMetadataFactory {

    public static String COMPRESSION_ALGORITHM = "Compression-Algorithm";

    public static Map<String, String> createMetadataFromCompressorName(String compressorName) {
        // ImmutableMap.of rejects a null value, so compressorName must be non-null.
        return ImmutableMap.of(COMPRESSION_ALGORITHM, compressorName);
    }

}
