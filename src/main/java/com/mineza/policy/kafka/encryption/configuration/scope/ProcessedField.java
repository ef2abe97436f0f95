package com.mineza.policy.kafka.encryption.configuration.scope;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A JSON field to process, addressed by a JsonPath such as {@code $.card.number}, with the JSON
 * type its value is restored to.
 */
@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class ProcessedField {
    /**
     * A path the record lacks is skipped, and no field is added for it.
     */
    private String fieldPath;
    private ProcessedFieldType fieldType;
}
