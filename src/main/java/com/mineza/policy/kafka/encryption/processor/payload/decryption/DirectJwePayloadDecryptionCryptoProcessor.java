/*
 * Decrypts Kafka payloads that are JWE compact strings in direct mode, where the configured
 * symmetric key is itself the content encryption key. The decrypter is built once in the
 * constructor, so an unsupported key length fails at creation instead of on each message. destroy
 * and isDestroyed act on that key.
 */
package com.mineza.policy.kafka.encryption.processor.payload.decryption;

import com.mineza.policy.kafka.encryption.model.CryptoKeyException;
import com.mineza.policy.kafka.encryption.model.CryptoSymmetricKey;
import com.mineza.policy.kafka.encryption.processor.payload.PayloadCryptoProcessor;
import com.mineza.policy.kafka.encryption.processor.payload.crypto.providers.JoseCryptoProvider;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEObject;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.reactivex.rxjava3.core.Maybe;

import javax.security.auth.DestroyFailedException;

/**
 * Payload cryptographic processor for decryption using JWE Direct mode.
 * It uses the direct decryption provider from the JOSE library to perform decryption operations.
 */
class DirectJwePayloadDecryptionCryptoProcessor implements PayloadCryptoProcessor {

    private final CryptoSymmetricKey decryptionKey;

    private final JWEDecrypter decrypter;

    /**
     * Throws CryptoKeyException when the key length is one DirectDecrypter does not accept.
     */
    DirectJwePayloadDecryptionCryptoProcessor(CryptoSymmetricKey decryptionKey) throws CryptoKeyException {
        this.decryptionKey = decryptionKey;
        this.decrypter = JoseCryptoProvider.createDirectDecrypter(decryptionKey);
    }

    @Override
    public Maybe<Buffer> process(Buffer payload, KafkaMessageExecutionContext ctx) {
        // fromCallable defers parsing and decryption until subscription. A malformed JWE string or
        // a failed decryption reaches the subscriber as an onError signal.
        return Maybe.fromCallable(
            () -> {
                JWEObject object = JWEObject.parse(payload.toString());
                object.decrypt(decrypter);
                return Buffer.buffer(object.getPayload().toBytes());
            }
        );
    }

    @Override
    public void destroy() throws DestroyFailedException {
        // The processor's lifecycle is the key's: destroying the processor destroys the
        // CryptoSymmetricKey it was built with, and isDestroyed reports that key's state.
        decryptionKey.destroy();
    }

    @Override
    public boolean isDestroyed() {
        return decryptionKey.isDestroyed();
    }
}
