/*
 * Resolves symmetric keys by alias from a PKCS12 keystore that is loaded once when the resolver is
 * created. The keystore comes from inline content when that is present, and from a file location
 * otherwise. A lookup completes empty when the alias is absent or the key's algorithm differs from
 * the configured key type's base algorithm.
 */
package com.mineza.policy.kafka.encryption.processor.payload.crypto.key;

import com.mineza.policy.kafka.encryption.configuration.keystore.KeyStoreConfiguration;
import com.mineza.policy.kafka.encryption.model.CryptoKeyType;
import com.mineza.policy.kafka.encryption.model.CryptoSymmetricKey;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.SecretKey;

import lombok.AllArgsConstructor;

import org.springframework.util.StringUtils;

@AllArgsConstructor
class Pkcs12BasedKeyResolver implements KeyResolver {

    private final KeyStore pkcs12Keystore;

    private final KeyStoreConfiguration keyStoreConfig;

    private final CryptoKeyType keyType;

    public static Single<Pkcs12BasedKeyResolver> createPkcs12BasedKeyResolver(KeyStoreConfiguration keyStoreConfig,
                                                                              CryptoKeyType keyType) {
        // The configuration is destroyed only after the keystore has loaded; if loading fails, the
        // error propagates and the configuration is left untouched.
        return loadKeyStore(keyStoreConfig)
                .map(keyStore -> new Pkcs12BasedKeyResolver(keyStore, keyStoreConfig, keyType))
                .doOnSuccess(resolver -> keyStoreConfig.destroy());
    }

    @Override
    public Maybe<CryptoSymmetricKey> resolveKey(String keyId) {
        return retrieveKeyFromKeystore(keyId)
                .map(key -> CryptoSymmetricKey.build(keyId, key));
    }

    private Maybe<SecretKey> retrieveKeyFromKeystore(String keyId) {
        return Maybe.fromCallable(() -> {
                    // Returning null from Maybe.fromCallable completes the Maybe empty rather than
                    // failing.
                    if (!pkcs12Keystore.containsAlias(keyId)) {
                        return null;
                    }
                    // A null or empty key password passes null to getKey.
                    var keyPassword = StringUtils.hasLength(keyStoreConfig.getKeyPassword()) ? keyStoreConfig.getKeyPassword().toCharArray() : null;
                    return pkcs12Keystore.getKey(keyId, keyPassword);
                })
                .filter(key -> key != null && keyType.getBaseAlgorithmName().equals(key.getAlgorithm()))
                .map(Pkcs12BasedKeyResolver::asSecretKey);
    }

    private static Single<KeyStore> loadKeyStore(KeyStoreConfiguration keyStoreConfig) {
        // Inline content takes priority when both content and a location are configured.
        if (StringUtils.hasLength(keyStoreConfig.getContent())) {
            return Pkcs12KeystoreLoader.loadKeyStoreFromContent(keyStoreConfig.getContent(), keyStoreConfig.getPassword());
        }
        return Pkcs12KeystoreLoader.loadKeyStoreFromLocation(keyStoreConfig.getLocation(), keyStoreConfig.getPassword());
    }

    private static SecretKey asSecretKey(Key key) {
        if (key instanceof SecretKey secretKey) {
            return secretKey;
        }
        // A key that is not a SecretKey is rebuilt from its encoded bytes with the same algorithm
        // name.
        var encoded = Objects.requireNonNull(key).getEncoded();
        try {
            // SecureKeyMaterial keeps the array it is given, so hand it a copy before wiping the original
            return new SecureKeyMaterial(encoded.clone(), key.getAlgorithm());
        } finally {
            Arrays.fill(encoded, (byte) 0);
        }
    }

}
