/*
 * Holds where crypto metadata should be placed and a header prefix string, with Lombok-generated
 * accessors, builder and constructors.
 */
package com.mineza.policy.kafka.encryption.configuration.metadata;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class MetadataConfiguration {
    private MetadataPlacementType placementType;
    private String headerPrefix;
}
