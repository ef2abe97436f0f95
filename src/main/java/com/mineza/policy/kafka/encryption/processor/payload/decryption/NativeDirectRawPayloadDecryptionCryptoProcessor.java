/*
 * Decrypts payloads that are Base64 text of the [IV][ciphertext+tag] layout that
 * NativeCryptoProvider.encrypt produces, using a single JDK Cipher owned by this processor. The
 * constructor checks the algorithm family and key length before creating the cipher, so
 * misconfiguration fails at creation. Because the Cipher is re-initialised for every message, an
 * AtomicBoolean guards it: a second concurrent call fails instead of interleaving with the first.
 */
package com.mineza.policy.kafka.encryption.processor.payload.decryption;

import com.mineza.policy.kafka.encryption.configuration.DecryptionConfiguration;
import com.mineza.policy.kafka.encryption.model.CryptoAlgorithmException;
import com.mineza.policy.kafka.encryption.model.CryptoKeyException;
import com.mineza.policy.kafka.encryption.model.CryptoProcessingException;
import com.mineza.policy.kafka.encryption.model.CryptoSymmetricKey;
import com.mineza.policy.kafka.encryption.processor.payload.PayloadCryptoProcessor;
import com.mineza.policy.kafka.encryption.processor.payload.crypto.providers.NativeCryptoProvider;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.reactivex.rxjava3.core.Maybe;

import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.security.auth.DestroyFailedException;

import lombok.extern.slf4j.Slf4j;

/**
 * Payload cryptographic processor for decryption using DIRECT_RAW mode.
 * Uses JDK native AES-GCM decryption.
 * <p>
 * Input format:
 * <pre>
 * [IV (12 bytes)][CIPHERTEXT (variable)][AUTH TAG (16 bytes)]
 * </pre>
 * </p>
 * <p>
 * Characteristics:
 * <ul>
 *   <li>Reusable Cipher instance per processor</li>
 *   <li>Authenticated encryption with AES-GCM</li>
 * </ul>
 * </p>
 */
@Slf4j
class NativeDirectRawPayloadDecryptionCryptoProcessor implements PayloadCryptoProcessor {

    private final CryptoSymmetricKey decryptionKey;

    private final Cipher cipher;
    /**
     * True while one decryption holds the cipher.
     */
    private final AtomicBoolean inUse = new AtomicBoolean(false);

    /**
     * Checks run in a fixed order: the algorithm family first, then the exact key length for that
     * algorithm, and only then is the cipher created.
     */
    public NativeDirectRawPayloadDecryptionCryptoProcessor(DecryptionConfiguration configuration, CryptoSymmetricKey decryptionKey) throws CryptoKeyException, CryptoAlgorithmException {
        this.decryptionKey = decryptionKey;

        NativeCryptoProvider.validateAesGcmAlgorithm(configuration.getAlgorithm());
        NativeCryptoProvider.validateKeyLength(configuration.getAlgorithm(), decryptionKey.getKeyLength());

        this.cipher = NativeCryptoProvider.createCipher();
    }

    @Override
    public Maybe<Buffer> process(Buffer payload, KafkaMessageExecutionContext ctx) {
        return Maybe
            .fromCallable(
                () -> {
                    // compareAndSet claims the cipher without blocking. If another call holds it,
                    // this call fails at once, so callers must serialise their calls to process.
                    if (!inUse.compareAndSet(false, true)) {
                        throw new CryptoProcessingException("Concurrent access to Cipher instance detected. This processor is not thread-safe.");
                    }

                    try {
                        // Uses the standard Base64 alphabet. URL-safe text or a stray character
                        // throws IllegalArgumentException, which takes the same error path as
                        // decryption failures.
                        byte[] decoded = Base64.getDecoder().decode(payload.getBytes());
                        byte[] plaintext = NativeCryptoProvider.decrypt(cipher, decryptionKey.getSecretKey(), decoded);

                        return Buffer.buffer(plaintext);
                    } finally {
                        // The flag is cleared even when decoding or decryption fails. Otherwise a
                        // single bad message would make every later call report concurrent access.
                        inUse.set(false);
                    }
                }
            )
            .onErrorResumeNext(CryptoProcessingException::wrapThrowable);
    }

    @Override
    public void destroy() throws DestroyFailedException {
        decryptionKey.destroy();
    }

    @Override
    public boolean isDestroyed() {
        return decryptionKey.isDestroyed();
    }
}
