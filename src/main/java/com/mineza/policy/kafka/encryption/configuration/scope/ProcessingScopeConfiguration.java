/*
 * Pairs a processing scope type with a list of processed fields; Lombok generates accessors,
 * equality, a builder and both constructors.
 */
package com.mineza.policy.kafka.encryption.configuration.scope;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class ProcessingScopeConfiguration {
    private ProcessingScopeType scopeType;
    private List<ProcessedField> fields;
}
