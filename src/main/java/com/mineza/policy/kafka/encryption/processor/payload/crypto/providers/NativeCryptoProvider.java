/*
 * Provides raw AES-GCM through the JDK Cipher: it checks the algorithm family and key size,
 * creates a cipher, encrypts to a self-contained blob and decrypts that blob. Encryption draws a
 * fresh 12-byte IV on every call and prepends it to the ciphertext and 16-byte tag, and decryption
 * splits that same layout apart. The Cipher is supplied by the caller and re-initialised on each
 * call, so the caller owns it and must not use one instance from several threads at once.
 */
package com.mineza.policy.kafka.encryption.processor.payload.crypto.providers;

import com.mineza.policy.kafka.encryption.configuration.Algorithm;
import com.mineza.policy.kafka.encryption.model.CryptoAlgorithmException;
import com.mineza.policy.kafka.encryption.model.CryptoAlgorithmFamily;
import com.mineza.policy.kafka.encryption.model.CryptoKeyException;
import com.mineza.policy.kafka.encryption.model.CryptoProcessingException;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class NativeCryptoProvider {

    /**
     * Tag length in bits, as GCMParameterSpec expects. 128 bits is the 16-byte tag that doFinal
     * appends.
     */
    private static final int GCM_TAG_LENGTH = 128;
    /**
     * IV length in bytes: 12 bytes, or 96 bits. encrypt, extractIv and the minimum length check
     * all rely on this value, so changing it breaks reading of blobs written earlier.
     */
    private static final int GCM_IV_LENGTH = 12;

    private static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";

    public static Cipher createCipher() throws CryptoAlgorithmException {
        try {
            return Cipher.getInstance(CIPHER_ALGORITHM);
        } catch (Exception e) {
            throw new CryptoAlgorithmException("Failed to initialize Cipher instance", e);
        }
    }

    /**
     * Only the algorithm family is checked here. Key size is checked separately by
     * validateKeyLength.
     */
    public static void validateAesGcmAlgorithm(Algorithm algorithm) throws CryptoAlgorithmException {
        if (algorithm.getAlgorithmFamily() != CryptoAlgorithmFamily.AES_GCM) {
            throw new CryptoAlgorithmException("Only AES-GCM algorithms are supported, got: " + algorithm);
        }
    }

    /**
     * Requires an exact match between the key type's length and the actual length, compared as
     * plain integers; the error message reports both in bits. A longer key is rejected just like a
     * shorter one.
     */
    public static void validateKeyLength(Algorithm algorithm, int actualKeyLength) throws CryptoKeyException {
        int expectedKeyLength = algorithm.getMatchingKeyType().getKeyLength();
        if (expectedKeyLength != actualKeyLength) {
            throw new CryptoKeyException(
                String.format("Key size mismatch: expected %d bits for %s, got %d bits",
                    expectedKeyLength,
                    algorithm,
                    actualKeyLength)
            );
        }
    }

    /**
     * Example: a 10-byte plaintext yields 12 IV bytes, 10 ciphertext bytes and 16 tag bytes, for a
     * 38-byte result. Any failure, including from init, is wrapped as CryptoProcessingException.
     */
    public static byte[] encrypt(Cipher cipher, SecretKey key, SecureRandom random, byte[] plaintext) throws CryptoProcessingException {
        try {
            // IV: 12 bytes (96 bits for GCM)
            byte[] iv = generateRandomIv(random);

            // Init Cipher
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            // The cipher is re-initialised with the new IV on every call. A cipher reused across
            // calls never carries an old IV into a new message.
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);

            // Encrypt (ciphertext + tag)
            byte[] ciphertextWithTag = cipher.doFinal(plaintext);

            // Build output: [IV][CIPHERTEXT+TAG]
            ByteBuffer outputBuffer = ByteBuffer.allocate(iv.length + ciphertextWithTag.length);
            outputBuffer.put(iv);
            outputBuffer.put(ciphertextWithTag);

            // The buffer was sized to exactly the bytes written, so the backing array is the
            // complete output with no spare capacity.
            return outputBuffer.array();

        } catch (Exception e) {
            throw new CryptoProcessingException("Encryption failed", e);
        }
    }


    /**
     * Expects the layout written by encrypt. If the tag does not verify, doFinal throws, and the
     * error surfaces as "Decryption failed" with no plaintext returned.
     */
    public static byte[] decrypt(Cipher cipher, SecretKey key, byte[] ciphertext) throws CryptoProcessingException {
        try {
            // Validate minimum length
            int minimumLength = getMinimumCiphertextLength();
            // Anything shorter than 28 bytes cannot hold an IV and a tag. A 28-byte input is
            // accepted and decrypts to an empty array if its tag verifies.
            if (ciphertext.length < minimumLength) {
                throw new CryptoProcessingException(
                    String.format("Invalid encrypted payload: expected at least %d bytes, got %d bytes",
                        minimumLength,
                        ciphertext.length)
                );
            }

            ByteBuffer buffer = ByteBuffer.wrap(ciphertext);

            // Extract components
            byte[] iv = extractIv(buffer);
            byte[] ciphertextWithTag = extractCiphertextWithTag(buffer);

            // Init Cipher
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);

            // Decrypt
            return cipher.doFinal(ciphertextWithTag);

        } catch (CryptoProcessingException e) {
            // Rethrown unchanged so the specific length message is not replaced by the generic
            // "Decryption failed" below.
            throw e;
        } catch (Exception e) {
            throw new CryptoProcessingException("Decryption failed", e);
        }
    }

    private static int getMinimumCiphertextLength() {
        // 12 + 128 / 8 = 28 bytes: the IV plus the tag, with zero bytes of ciphertext.
        return GCM_IV_LENGTH + (GCM_TAG_LENGTH / Byte.SIZE);
    }

    private static byte[] generateRandomIv(SecureRandom random) {
        byte[] iv = new byte[GCM_IV_LENGTH];
        // Randomness comes from the caller's SecureRandom, so IV quality depends on the instance
        // passed in.
        random.nextBytes(iv);

        return iv;
    }

    private static byte[] extractIv(ByteBuffer buffer) {
        byte[] iv = new byte[GCM_IV_LENGTH];
        buffer.get(iv);

        return iv;
    }

    private static byte[] extractCiphertextWithTag(ByteBuffer buffer) {
        // After the IV has been read, everything that remains is the ciphertext followed by the
        // tag. GCM decryption needs both together in a single doFinal call.
        byte[] ciphertextWithTag = new byte[buffer.remaining()];
        buffer.get(ciphertextWithTag);

        return ciphertextWithTag;
    }
}
