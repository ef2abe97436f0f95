/*
 * Supplies key-value metadata about a processing step, defaulting to an empty map for
 * implementations that have none.
 */
package com.mineza.policy.kafka.encryption.processor.payload;

import java.util.Collections;
import java.util.Map;

public interface CryptoMetadataProvider {

    default Map<String, String> resolveMetadata() {
        return Collections.emptyMap();
    }

}
