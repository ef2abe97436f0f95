/*
 * Holds the key material settings for the policy and can wipe its inline key. destroy overwrites
 * keyValue with '\0' the first time it is called, later calls do nothing, and isDestroyed reports
 * whether that has happened. toString includes only storeType, so the secret fields never appear
 * in its output.
 */
package com.mineza.policy.kafka.encryption.configuration.keystore;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.gravitee.secrets.api.annotation.Secret;
import io.gravitee.secrets.api.el.FieldKind;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.Destroyable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Configuration for storing a keystore.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(onlyExplicitlyIncluded = true)
public class KeyStoreConfiguration implements Destroyable {

    /**
     * This flag is set only by destroy, and JsonIgnore keeps it out of JSON mapping.
     */
    @JsonIgnore
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    @ToString.Include
    private StoreType storeType;

    @Secret
    private char[] keyValue;

    @Secret
    private String location;

    @Secret(FieldKind.KEYSTORE)
    private String content;

    @Secret(FieldKind.PASSWORD)
    private String password;

    @Secret(FieldKind.PASSWORD)
    private String keyPassword;

    @Override
    public void destroy() {
        // compareAndSet lets exactly one caller, even among concurrent ones, perform the wipe.
        if (destroyed.compareAndSet(false, true)) {
            if (keyValue != null) {
                Arrays.fill(keyValue, '\0');
            }
        }
    }

    @Override
    public boolean isDestroyed() {
        return destroyed.get();
    }
}
