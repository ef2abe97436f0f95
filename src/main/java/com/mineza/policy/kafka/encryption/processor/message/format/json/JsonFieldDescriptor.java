/*
 * Holds a JSON path, the Java type of its value, and flags telling JsonMessageObject whether to
 * convert the value through JSON on read or write.
 */
package com.mineza.policy.kafka.encryption.processor.message.format.json;

import com.mineza.policy.kafka.encryption.processor.message.format.FieldDescriptor;
import com.jayway.jsonpath.JsonPath;

import io.reactivex.rxjava3.core.Single;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Compiled {@link JsonPath}
 * */
@Accessors(fluent = true)
public class JsonFieldDescriptor implements FieldDescriptor {
    private final Single<JsonPath> compiledPath;
    @Getter
    private final Class<?> originalFieldType;
    @Getter
    private final boolean adaptOnRead;
    @Getter
    private final boolean adaptOnWrite;

    JsonFieldDescriptor(String path, Class<?> originalFieldType, boolean adaptOnRead, boolean adaptOnWrite) {
        // Compilation is deferred to the first subscription and cached, so each path compiles once
        // and an invalid path surfaces as an error during processing rather than at construction.
        this.compiledPath = Single.fromCallable(() -> JsonPath.compile(path))
                .cache();
        this.originalFieldType = originalFieldType;
        this.adaptOnRead = adaptOnRead;
        this.adaptOnWrite = adaptOnWrite;
    }

    Single<JsonPath> compiled() {
        return compiledPath;
    }
}
