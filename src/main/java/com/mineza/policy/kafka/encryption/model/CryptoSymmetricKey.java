package com.mineza.policy.kafka.encryption.model;

import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * Represents symmetric key that can be loaded into memory to perform cryptographic operations.
 * It stores the key id, type of the key and reference to the secret key.
 * The key can be evicted from memory after the use by calling {@code destroy} method.
 */
@RequiredArgsConstructor(staticName = "of")
@ToString
@EqualsAndHashCode
@Getter
@Slf4j
public class CryptoSymmetricKey implements Destroyable {

    private final String kid;
    private final CryptoKeyType cryptoKeyType;
    private final SecretKey secretKey;

    public static CryptoSymmetricKey build(String keyId, SecretKey key) throws CryptoKeyException {
        // getEncoded returns a copy of the raw key bytes, which is wiped after use.
        byte[] encoded = key.getEncoded();

        try {
            // Length in bits is bytes times eight, so a 32-byte AES key maps to AES_256.
            CryptoKeyType keyType = CryptoKeyType.lookup(key.getAlgorithm(), encoded.length * Byte.SIZE);
            return CryptoSymmetricKey.build(keyId, key, keyType);
        } finally {
            // Runs even when lookup throws, so the copied key bytes never outlive this call.
            Arrays.fill(encoded, (byte) 0);
        }
    }

    /**
     * Skips validation: the caller must pass a keyType that matches the key.
     */
    public static CryptoSymmetricKey build(String keyId, SecretKey key, CryptoKeyType keyType) {
        return CryptoSymmetricKey.of(keyId, keyType, key);
    }

    public int getKeyLength() {
        return cryptoKeyType.getKeyLength();
    }

    /**
     * Key providers that do not support destruction throw; that is logged at debug level, so the
     * key may stay in memory.
     */
    @Override
    public void destroy() {
        try {
            secretKey.destroy();
        } catch (DestroyFailedException e) {
            log.debug("Unsupported destroy on secret key: {}", secretKey.getClass());
        }
    }

    @Override
    public boolean isDestroyed() {
        // Reports the state of the underlying SecretKey, so it can stay false after destroy when
        // destruction was unsupported.
        return getSecretKey().isDestroyed();
    }
}
