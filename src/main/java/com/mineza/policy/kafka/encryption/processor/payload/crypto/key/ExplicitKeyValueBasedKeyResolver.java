/*
 * Resolves a symmetric key from a base64 value held directly in the key store configuration rather
 * than in a keystore file. The same configured value is used for every keyId, and the id is only
 * attached to the built key. After a key is built successfully, the configuration is destroyed.
 */
package com.mineza.policy.kafka.encryption.processor.payload.crypto.key;

import com.mineza.policy.kafka.encryption.configuration.keystore.KeyStoreConfiguration;
import com.mineza.policy.kafka.encryption.model.CryptoKeyType;
import com.mineza.policy.kafka.encryption.model.CryptoSymmetricKey;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKey;

public class ExplicitKeyValueBasedKeyResolver implements KeyResolver {

    private final KeyStoreConfiguration keyStore;

    private final CryptoKeyType keyType;

    private ExplicitKeyValueBasedKeyResolver(KeyStoreConfiguration keyStore,
                                             CryptoKeyType keyType) {
        this.keyStore = keyStore;
        this.keyType = keyType;
    }

    public static Single<ExplicitKeyValueBasedKeyResolver> createExplicitKeyValueBasedKeyResolver(KeyStoreConfiguration keyStore, CryptoKeyType keyType) {
        return Single.just(new ExplicitKeyValueBasedKeyResolver(keyStore, keyType));
    }

    @Override
    public Maybe<CryptoSymmetricKey> resolveKey(String keyId) {
        // Decoding happens as soon as resolveKey is called, before anyone subscribes, so invalid
        // base64 throws here instead of producing an error signal.
        SecretKey secretKey = new SecureKeyMaterial(decodeKeyValue(keyStore.getKeyValue()), keyType.getBaseAlgorithmName());
        // the key type is looked up from the key's own length, so a key that does not fit the
        // algorithm is refused; the configured key value is wiped once the key has been built
        return Maybe.fromCallable(() -> CryptoSymmetricKey.build(keyId, secretKey))
                .doOnSuccess(key -> keyStore.destroy());
    }

    private static byte[] decodeKeyValue(char[] keyValue) {
        // Encoding through a CharBuffer turns the key characters into UTF-8 bytes without creating
        // a String from them.
        var byteBuffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(keyValue));
        // remaining() gives the number of encoded bytes, which can be smaller than the buffer's
        // capacity.
        var base64Bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(base64Bytes);
        try {
            return Base64.getDecoder().decode(base64Bytes);
        } finally {
            // The intermediate base64 bytes are zeroed whether or not decoding succeeds; only the
            // decoded array leaves this method.
            Arrays.fill(base64Bytes, (byte) 0);
        }
    }

}
