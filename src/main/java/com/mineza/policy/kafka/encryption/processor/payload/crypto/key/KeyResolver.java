/*
 * Looks up a symmetric key by its id; the result may complete empty.
 */
package com.mineza.policy.kafka.encryption.processor.payload.crypto.key;

import com.mineza.policy.kafka.encryption.model.CryptoSymmetricKey;

import io.reactivex.rxjava3.core.Maybe;

public interface KeyResolver {

    Maybe<CryptoSymmetricKey> resolveKey(String keyId);

}
