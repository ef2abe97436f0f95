/*
 * Translates the configured AES-GCM algorithm into Nimbus JOSE identifiers and builds JWE
 * encrypters and decrypters from a symmetric key. Direct mode uses the key as the content
 * encryption key, while key-wrapping mode uses it with AES Key Wrap around a per-message content
 * key. Every method is static and stateless, and each factory converts the library's
 * KeyLengthException into CryptoKeyException so callers see one key error type.
 */
package com.mineza.policy.kafka.encryption.processor.payload.crypto.providers;

import com.mineza.policy.kafka.encryption.configuration.Algorithm;
import com.mineza.policy.kafka.encryption.model.CryptoKeyException;
import com.mineza.policy.kafka.encryption.model.CryptoSymmetricKey;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.crypto.AESDecrypter;
import com.nimbusds.jose.crypto.AESEncrypter;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;

import javax.crypto.SecretKey;

/**
 * Factory class for creating JOSE cryptographic encrypter and decrypter instances.
 * It provides methods to map algorithm configurations to JOSE-specific types and
 * to instantiate encrypter/decrypter pairs for different encryption modes.
 */
public class JoseCryptoProvider {
    /**
     * Each AES-GCM constant maps to GCM content encryption of the same size, for example
     * AES_256_GCM to A256GCM. The switch has no default, so a new Algorithm constant will not
     * compile until it is mapped here.
     */
    public static EncryptionMethod mapAlgorithmToJweEncryptionMethod(Algorithm algorithm) {
        return switch (algorithm) {
            case AES_128_GCM -> EncryptionMethod.A128GCM;
            case AES_192_GCM -> EncryptionMethod.A192GCM;
            case AES_256_GCM -> EncryptionMethod.A256GCM;
        };
    }

    /**
     * Pairs each GCM strength with AES Key Wrap of the same size, for example AES_128_GCM to
     * A128KW. The wrapping key therefore follows the content algorithm's size.
     */
    public static JWEAlgorithm mapAlgorithmToJweKeyWrappingAlgorithm(Algorithm algorithm) {
        return switch (algorithm) {
            case AES_128_GCM -> JWEAlgorithm.A128KW;
            case AES_192_GCM -> JWEAlgorithm.A192KW;
            case AES_256_GCM -> JWEAlgorithm.A256KW;
        };
    }

    /**
     * DirectEncrypter rejects a key whose length is not a size it accepts. That failure becomes
     * CryptoKeyException, so a bad key fails when the processor is built rather than on the first
     * message.
     */
    public static JWEEncrypter createDirectEncrypter(CryptoSymmetricKey encryptionKey) throws CryptoKeyException {
        try {
            return new DirectEncrypter(encryptionKey.getSecretKey());
        } catch (KeyLengthException e) {
            throw new CryptoKeyException("Invalid encryption key length", e);
        }
    }

    public static JWEDecrypter createDirectDecrypter(CryptoSymmetricKey decryptionKey) throws CryptoKeyException {
        try {
            return new DirectDecrypter(decryptionKey.getSecretKey());
        } catch (KeyLengthException e) {
            throw new CryptoKeyException("Invalid decryption key length", e);
        }
    }

    /**
     * The switch only confirms that the algorithm is one of the three GCM constants. Every branch
     * builds the same AESEncrypter, whose wrap strength is taken from the key's own length, not
     * from the algorithm argument.
     */
    public static JWEEncrypter createKeyWrappingEncrypter(CryptoSymmetricKey keyEncryptionKey, Algorithm algorithm) throws CryptoKeyException {
        try {
            SecretKey secretKey = keyEncryptionKey.getSecretKey();
            return switch (algorithm) {
                case AES_128_GCM, AES_192_GCM, AES_256_GCM -> new AESEncrypter(secretKey);
            };
        } catch (KeyLengthException e) {
            throw new CryptoKeyException("Invalid encryption key length", e);
        }
    }

    /**
     * Mirrors createKeyWrappingEncrypter. A length AESDecrypter refuses becomes
     * CryptoKeyException.
     */
    public static JWEDecrypter createKeyWrappingDecrypter(CryptoSymmetricKey keyDecryptionKey, Algorithm algorithm) throws CryptoKeyException {
        try {
            SecretKey secretKey = keyDecryptionKey.getSecretKey();
            return switch (algorithm) {
                case AES_128_GCM, AES_192_GCM, AES_256_GCM -> new AESDecrypter(secretKey);
            };
        } catch (KeyLengthException e) {
            throw new CryptoKeyException("Invalid decryption key length", e);
        }
    }
}
