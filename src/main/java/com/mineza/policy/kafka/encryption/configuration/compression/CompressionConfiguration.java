/*
 * Holds the chosen compression algorithm and reports whether compression is switched on.
 */
package com.mineza.policy.kafka.encryption.configuration.compression;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CompressionConfiguration {

    private CompressionAlgorithm compressionAlgorithm;

    public boolean isCompressionEnabled() {
        // A null algorithm is not equal to NONE, so it reports compression as enabled.
        return compressionAlgorithm != CompressionAlgorithm.NONE;
    }
}
