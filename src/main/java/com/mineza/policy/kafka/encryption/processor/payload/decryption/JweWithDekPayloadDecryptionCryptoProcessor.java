/*
 * Decrypts Kafka payloads that are JWE compact strings whose content key is wrapped with AES Key
 * Wrap under the configured key. For each message the decrypter unwraps the per-message data
 * encryption key carried in the JWE, then decrypts the content with it. The decrypter is built
 * once in the constructor; destroy and isDestroyed act on the configured key.
 */
package com.mineza.policy.kafka.encryption.processor.payload.decryption;

import com.mineza.policy.kafka.encryption.configuration.DecryptionConfiguration;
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
 * Payload cryptographic processor for decryption using JWE mode.
 * It uses the key wrapping decrypter from the JOSE library to perform decryption operations.
 */
class JweWithDekPayloadDecryptionCryptoProcessor implements PayloadCryptoProcessor {

    private final CryptoSymmetricKey decryptionKey;

    private final JWEDecrypter decrypter;

    /**
     * The configured algorithm is only checked to be one of the AES-GCM constants. The wrap
     * strength the decrypter accepts comes from the key's length.
     */
    JweWithDekPayloadDecryptionCryptoProcessor(DecryptionConfiguration configuration, CryptoSymmetricKey decryptionKey) throws CryptoKeyException {
        this.decryptionKey = decryptionKey;
        this.decrypter = JoseCryptoProvider.createKeyWrappingDecrypter(decryptionKey, configuration.getAlgorithm());
    }

    @Override
    public Maybe<Buffer> process(Buffer payload, KafkaMessageExecutionContext ctx) {
        return Maybe.fromCallable(
            () -> {
                // The JWE header inside the message names its own alg and enc. decrypt fails, and
                // the Maybe errors, when the header does not match what this decrypter supports or
                // when the key cannot unwrap the content key.
                JWEObject object = JWEObject.parse(payload.toString());
                object.decrypt(decrypter);
                return Buffer.buffer(object.getPayload().toBytes());
            }
        );
    }

    @Override
    public void destroy() throws DestroyFailedException {
        // Destroys the wrapping key passed to the constructor.
        decryptionKey.destroy();
    }

    @Override
    public boolean isDestroyed() {
        return decryptionKey.isDestroyed();
    }
}
