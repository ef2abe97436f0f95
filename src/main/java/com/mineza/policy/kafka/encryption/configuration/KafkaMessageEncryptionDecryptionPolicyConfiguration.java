/*
 * Gathers the policy's settings into one Gravitee PolicyConfiguration, split into key store,
 * processing scope, encryption, decryption, metadata and compression sections; Lombok supplies
 * accessors, equality, an empty constructor, an all-fields constructor and a builder.
 */
package com.mineza.policy.kafka.encryption.configuration;

import com.mineza.policy.kafka.encryption.configuration.compression.CompressionConfiguration;
import com.mineza.policy.kafka.encryption.configuration.keystore.KeyStoreConfiguration;
import com.mineza.policy.kafka.encryption.configuration.metadata.MetadataConfiguration;
import com.mineza.policy.kafka.encryption.configuration.scope.ProcessingScopeConfiguration;

import io.gravitee.policy.api.PolicyConfiguration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The no-argument constructor, and a builder with unset fields, leave every section null, so code
 * reading this object must handle absent sections.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class KafkaMessageEncryptionDecryptionPolicyConfiguration implements PolicyConfiguration {

    private KeyStoreConfiguration keyStore;

    private ProcessingScopeConfiguration processingScope;

    private EncryptionConfiguration encryption;

    private DecryptionConfiguration decryption;

    private MetadataConfiguration metadataConfiguration;

    private CompressionConfiguration compressionConfiguration;
}
