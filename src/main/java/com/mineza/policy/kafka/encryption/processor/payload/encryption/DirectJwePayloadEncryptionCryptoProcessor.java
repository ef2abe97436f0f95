/*
 * Encrypts each Kafka message payload into a compact JWE string, using the supplied symmetric key
 * itself as the content encryption key. The constructor builds one JWE encrypter from that key and
 * keeps the configured algorithm. For each message, process maps the algorithm to a content
 * encryption method, builds a header carrying the key's id, and encrypts. destroy and isDestroyed
 * only delegate to the key, so the processor counts as destroyed exactly when its key is.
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
 * A payload cryptography processor encrypting the target payload by wrapping it in a direct JSON web encryption object.
 * <b>Important</b> The content encryption key is the key provided in param as is.
 */
class DirectJwePayloadEncryptionCryptoProcessor extends BasePayloadEncryptionCryptoProcessor {

    private final Algorithm algorithm;
    private final JWEEncrypter encrypter;
    private final CryptoSymmetricKey encryptionKey;

    /**
     * Building the encrypter here means a CryptoKeyException from the provider surfaces at
     * construction, before any message is handled.
     */
    DirectJwePayloadEncryptionCryptoProcessor(final EncryptionConfiguration configuration, final CryptoSymmetricKey encryptionKey) throws CryptoKeyException {
        super(configuration);
        this.algorithm = configuration.getAlgorithm();
        this.encrypter = JoseCryptoProvider.createDirectEncrypter(encryptionKey);
        this.encryptionKey = encryptionKey;
    }

    @Override
    public Maybe<Buffer> process(Buffer payload, KafkaMessageExecutionContext ctx) {
        // The work is deferred until subscription and redone for each subscriber. Any exception,
        // including a JOSE encryption failure, is turned into an error signal through
        // CryptoProcessingException.wrapThrowable.
        return Maybe
                .fromCallable(() -> {
                    // With dir there is no key wrapping, so the JWE carries an empty encrypted-key
                    // part and the recipient must already hold the same key, located by the kid
                    // header.
                    final JWEAlgorithm keyWrappingAlgo = JWEAlgorithm.DIR;
                    final EncryptionMethod encryptionMethod = JoseCryptoProvider.mapAlgorithmToJweEncryptionMethod(algorithm);
                    final byte[] content = payload.getBytes();

                    final JWEHeader header = new JWEHeader.Builder(keyWrappingAlgo, encryptionMethod)
                            .keyID(encryptionKey.getKid())
                            .build();
                    final Payload jwePayload = new Payload(content);
                    final JWEObject object = new JWEObject(header, jwePayload);
                    object.encrypt(encrypter);
                    // Compact serialization gives five dot-separated base64url parts: header, an
                    // empty encrypted key, IV, ciphertext and authentication tag.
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
