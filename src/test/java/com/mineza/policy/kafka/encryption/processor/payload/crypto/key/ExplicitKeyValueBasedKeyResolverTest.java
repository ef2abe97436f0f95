/*
 * Checks the inline-key resolver. A Base64 key value with store type NONE must be decoded into an
 * AES-256 key whose encoded bytes equal the 32 given, and once the key is built the
 * configuration's char array must hold only NUL characters. The two blockingGet calls first wait
 * for the resolver to be created and then for it to look up the key.
 */
package com.mineza.policy.kafka.encryption.processor.payload.crypto.key;

import static org.assertj.core.api.Assertions.assertThat;

import com.mineza.policy.kafka.encryption.configuration.keystore.KeyStoreConfiguration;
import com.mineza.policy.kafka.encryption.configuration.keystore.StoreType;
import com.mineza.policy.kafka.encryption.model.CryptoKeyType;
import com.mineza.policy.kafka.encryption.model.CryptoSymmetricKey;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class ExplicitKeyValueBasedKeyResolverTest {

    @Test
    void wipesTheConfiguredKeyValueOnceTheKeyIsBuilt() {
        // 32 ASCII characters give the 32 bytes AES-256 requires.
        byte[] keyBytes = "0123456789abcdef0123456789abcdef".getBytes();
        KeyStoreConfiguration keyStore = KeyStoreConfiguration.builder()
            .storeType(StoreType.NONE)
            .keyValue(Base64.getEncoder().encodeToString(keyBytes).toCharArray())
            .build();

        CryptoSymmetricKey key = ExplicitKeyValueBasedKeyResolver
            .createExplicitKeyValueBasedKeyResolver(keyStore, CryptoKeyType.AES_256)
            .blockingGet()
            .resolveKey("key-1")
            .blockingGet();

        assertThat(key.getSecretKey().getEncoded()).isEqualTo(keyBytes);
        // The same array reference that was configured is read back here, so the check only passes
        // if it was wiped in place.
        assertThat(keyStore.getKeyValue()).containsOnly('\0');
    }
}
