/*
 * Chooses the key resolver from the configured store type: a directly configured key value for
 * NONE, a loaded keystore for PKCS12. Because the switch expression must cover every store type, a
 * new type needs a case here before it compiles.
 */
package com.mineza.policy.kafka.encryption.processor.payload.crypto.key;

import com.mineza.policy.kafka.encryption.configuration.keystore.KeyStoreConfiguration;
import com.mineza.policy.kafka.encryption.model.CryptoKeyType;

import io.reactivex.rxjava3.core.Single;

public class KeyResolverFactory {

  public static Single<? extends KeyResolver> createKeyResolver(KeyStoreConfiguration keyStore, CryptoKeyType keyType) {
    return switch (keyStore.getStoreType()) {
      case NONE -> ExplicitKeyValueBasedKeyResolver.createExplicitKeyValueBasedKeyResolver(keyStore, keyType);
      case PKCS12 -> Pkcs12BasedKeyResolver.createPkcs12BasedKeyResolver(keyStore, keyType);
    };
  }

}
