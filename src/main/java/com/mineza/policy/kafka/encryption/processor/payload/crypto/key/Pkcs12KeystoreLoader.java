/*
 * Loads PKCS12 keystores from inline content or a file path. Each blocking load runs on the RxJava
 * io scheduler, and the result is delivered back on the Vert.x context. Vertx.currentContext() is
 * read when the method is called, not when the Single is subscribed.
 */
package com.mineza.policy.kafka.encryption.processor.payload.crypto.key;

import io.gravitee.common.util.KeyStoreUtils;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.vertx.core.Vertx;
import io.vertx.rxjava3.RxHelper;

import java.security.KeyStore;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Pkcs12KeystoreLoader {

    public static Single<KeyStore> loadKeyStoreFromContent(String content,
                                                           String password) {
        return Single.fromCallable(() -> KeyStoreUtils.initFromContent("PKCS12", content, password))
                .subscribeOn(Schedulers.io())
                .observeOn(RxHelper.scheduler(Vertx.currentContext()));
    }

    public static Single<KeyStore> loadKeyStoreFromLocation(String location,
                                                            String password) {
        return Single.fromCallable(() -> KeyStoreUtils.initFromPath("PKCS12", location, password))
                .subscribeOn(Schedulers.io())
                .observeOn(RxHelper.scheduler(Vertx.currentContext()));
    }

}
