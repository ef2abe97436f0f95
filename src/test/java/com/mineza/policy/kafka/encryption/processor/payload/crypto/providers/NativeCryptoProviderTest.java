/*
 * Checks the length floor of decrypt. Encrypting an empty plaintext yields the smallest valid
 * payload, which must decrypt to an empty array. That payload cut short by one byte must be
 * refused with a CryptoProcessingException that states both lengths.
 */
package com.mineza.policy.kafka.encryption.processor.payload.crypto.providers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.policy.kafka.encryption.model.CryptoProcessingException;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class NativeCryptoProviderTest {

    @Test
    void refusesACiphertextShorterThanIvPlusTag() throws Exception {
        SecretKey key = new SecretKeySpec(new byte[16], "AES");
        Cipher cipher = NativeCryptoProvider.createCipher();
        // With no plaintext the output is just the 12-byte IV and the 16-byte tag, 28 bytes in
        // all.
        byte[] emptyPlaintextEncrypted = NativeCryptoProvider.encrypt(cipher, key, new SecureRandom(), new byte[0]);

        assertThat(NativeCryptoProvider.decrypt(cipher, key, emptyPlaintextEncrypted)).isEmpty();
        // Truncated to 27 bytes, the payload falls one short of the 28-byte minimum.
        assertThatThrownBy(() -> NativeCryptoProvider.decrypt(cipher, key, Arrays.copyOf(emptyPlaintextEncrypted, 27)))
            .isInstanceOf(CryptoProcessingException.class)
            .hasMessage("Invalid encrypted payload: expected at least 28 bytes, got 27 bytes");
    }
}
