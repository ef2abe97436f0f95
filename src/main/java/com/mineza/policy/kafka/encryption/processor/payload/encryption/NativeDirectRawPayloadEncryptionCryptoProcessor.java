/*
 * Encrypts each Kafka message payload with the configured AES-GCM key through a JCA Cipher and
 * emits the raw result as Base64 text, with no JWE structure or header. The constructor validates
 * the algorithm and key length, then creates a single Cipher and SecureRandom that every call
 * shares. An AtomicBoolean flag admits one encryption at a time. Overlapping calls fail instead of
 * queueing. destroy and isDestroyed only delegate to the key.
 */
package com.mineza.policy.kafka.encryption.processor.payload.encryption;

import com.mineza.policy.kafka.encryption.configuration.EncryptionConfiguration;
import com.mineza.policy.kafka.encryption.model.CryptoAlgorithmException;
import com.mineza.policy.kafka.encryption.model.CryptoKeyException;
import com.mineza.policy.kafka.encryption.model.CryptoProcessingException;
import com.mineza.policy.kafka.encryption.model.CryptoSymmetricKey;
import com.mineza.policy.kafka.encryption.processor.payload.crypto.providers.NativeCryptoProvider;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.reactivex.rxjava3.core.Maybe;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.security.auth.DestroyFailedException;

import lombok.extern.slf4j.Slf4j;

/**
 * A payload cryptography processor encrypting the target payload directly with the configured AES-GCM key,
 * without any JWE envelope, and Base64-encoding the result.
 */
@Slf4j
class NativeDirectRawPayloadEncryptionCryptoProcessor extends BasePayloadEncryptionCryptoProcessor {

    private final Cipher cipher;
    private final CryptoSymmetricKey encryptionKey;
    private final SecureRandom secureRandom;
    // Guards the shared Cipher instance, which is not thread-safe
    private final AtomicBoolean inUse = new AtomicBoolean(false);

    /**
     * Algorithm and key length are checked before the Cipher is created, so an unsupported
     * algorithm or a key size that does not match it throws from the constructor and no processor
     * is built.
     */
    public NativeDirectRawPayloadEncryptionCryptoProcessor(final EncryptionConfiguration configuration, final CryptoSymmetricKey encryptionKey) throws CryptoKeyException, CryptoAlgorithmException {
        super(configuration);
        this.encryptionKey = encryptionKey;
        this.secureRandom = new SecureRandom();

        NativeCryptoProvider.validateAesGcmAlgorithm(configuration.getAlgorithm());
        NativeCryptoProvider.validateKeyLength(configuration.getAlgorithm(), encryptionKey.getKeyLength());

        this.cipher = NativeCryptoProvider.createCipher();
    }

    @Override
    public Maybe<Buffer> process(Buffer payload, KafkaMessageExecutionContext ctx) {
        return Maybe
                .fromCallable(() -> {
                    // A caller that arrives while another encryption is running fails at once with
                    // CryptoProcessingException instead of waiting. The subscriber sees that
                    // failure as an error signal.
                    if (!inUse.compareAndSet(false, true)) {
                        throw new CryptoProcessingException("Concurrent access to Cipher instance detected. This processor is not thread-safe.");
                    }
                    try {
                        final byte[] plaintextBytes = payload.getBytes();
                        // The shared Cipher, the raw secret key, the SecureRandom and the
                        // plaintext are all passed to the provider; the byte layout of the result
                        // is whatever NativeCryptoProvider.encrypt returns.
                        final byte[] encrypted = NativeCryptoProvider.encrypt(cipher, encryptionKey.getSecretKey(), secureRandom, plaintextBytes);
                        // Standard Base64 with padding turns n bytes into 4*ceil(n/3) characters,
                        // for example 28 bytes into 40 characters.
                        final byte[] encoded = Base64.getEncoder().encode(encrypted);
                        return Buffer.buffer(encoded);
                    } finally {
                        // Cleared in finally so that a failed encryption does not leave the flag
                        // set and reject every later call.
                        inUse.set(false);
                    }
                })
                .onErrorResumeNext(CryptoProcessingException::wrapThrowable);
    }

    @Override
    public void destroy() throws DestroyFailedException {
        encryptionKey.destroy();
    }

    @Override
    public boolean isDestroyed() {
        return encryptionKey.isDestroyed();
    }
}
