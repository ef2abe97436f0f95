/*
 * Lombok bean for decryption settings: key id, algorithm and mode, with accessors, a builder, and
 * no-argument and all-argument constructors.
 */
package com.mineza.policy.kafka.encryption.configuration;

import io.gravitee.secrets.api.annotation.Secret;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DecryptionConfiguration {
    @Secret
    private String keyId;
    private Algorithm algorithm;
    private OperationMode mode;
}
