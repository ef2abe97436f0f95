/*
 * A SecretKey over raw bytes that can be wiped: getEncoded hands out copies, and destroy zeroes
 * the held array.
 */
package com.mineza.policy.kafka.encryption.processor.payload.crypto.key;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.SecretKey;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class SecureKeyMaterial implements SecretKey {

    /**
     * The constructor keeps the array it is given instead of copying it, so destroy zeroes the
     * caller's array as well.
     */
    private final byte[] keyBytes;

    private final String algorithm;

    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return keyBytes.clone();
    }

    @Override
    public void destroy() {
        // compareAndSet lets only the first destroy call wipe the bytes; any later calls do
        // nothing.
        if (destroyed.compareAndSet(false, true)) {
            Arrays.fill(keyBytes, (byte) 0);
        }
    }

    @Override
    public boolean isDestroyed() {
        return destroyed.get();
    }

}
