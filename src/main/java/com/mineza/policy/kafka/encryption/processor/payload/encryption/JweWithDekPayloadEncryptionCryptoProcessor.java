/*
 * Encrypts each Kafka message payload into a compact JWE string whose content key is generated per
 * message and wrapped under the configured symmetric key. The constructor creates one key-wrapping
 * encrypter from the key and the configured algorithm. For each message, process derives the
 * header's alg and enc from that same algorithm, adds the key id and encrypts. destroy and
 * isDestroyed only delegate to the key.
 */
package com.mineza.policy.kafka.encryption.processor.payload.encryption;

import com.mineza.policy.kafka.encryption.configuration.Algorithm;
import com.mineza.policy.kafka.encryption.configuration.EncryptionConfiguration;
import com.mineza.policy.kafka.encryption.model.CryptoKeyException;
import com.mineza.policy.kafka.encryption.model.CryptoProcessingException;
import com.mineza.policy.kafka.encryption.model.CryptoSymmetricKey;
import com.mineza.policy.kafka.encryption.processor.payload.crypto.providers.JoseCryptoProvider;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.reactivex.rxjava3.core.Maybe;

import javax.security.auth.DestroyFailedException;

/**
 * A payload cryptography processor encrypting the target payload by wrapping it in a JSON web encryption object using a random DEK.
 */
class JweWithDekPayloadEncryptionCryptoProcessor extends BasePayloadEncryptionCryptoProcessor {

    private final Algorithm algorithm;
    private final CryptoSymmetricKey encryptionKey;
    private final JWEEncrypter encrypter;

    /**
     * The encrypter here and the header alg in process both come from
     * configuration.getAlgorithm(), which keeps them consistent; an encrypter rejects a header alg
     * it does not support.
     */
    JweWithDekPayloadEncryptionCryptoProcessor(final EncryptionConfiguration configuration, final CryptoSymmetricKey encryptionKey) throws CryptoKeyException {
        super(configuration);
        this.algorithm = configuration.getAlgorithm();
        this.encryptionKey = encryptionKey;
        this.encrypter = JoseCryptoProvider.createKeyWrappingEncrypter(encryptionKey, configuration.getAlgorithm());
    }

    @Override
    public Maybe<Buffer> process(Buffer payload, KafkaMessageExecutionContext ctx) {
        // Runs lazily for each subscriber; any exception is turned into an error signal via
        // CryptoProcessingException.wrapThrowable.
        return Maybe
                .fromCallable(() -> {
                    final JWEAlgorithm keyWrappingAlgo = JoseCryptoProvider.mapAlgorithmToJweKeyWrappingAlgorithm(algorithm);
                    final EncryptionMethod encryptionMethod = JoseCryptoProvider.mapAlgorithmToJweEncryptionMethod(algorithm);
                    final byte[] contentBytes = payload.getBytes();

                    final JWEHeader header = new JWEHeader.Builder(keyWrappingAlgo, encryptionMethod)
                            .keyID(encryptionKey.getKid())
                            .build();
                    final Payload jwePayload = new Payload(contentBytes);
                    final JWEObject object = new JWEObject(header, jwePayload);
                    // For a key-wrapping alg, the encrypter generates a fresh random content
                    // encryption key on each call, encrypts the payload with it and wraps it under
                    // encryptionKey, so encrypting the same payload twice gives different output.
                    object.encrypt(encrypter);
                    // The five dot-separated base64url parts include the wrapped content key as
                    // the second part.
                    return Buffer.buffer(object.serialize());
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
