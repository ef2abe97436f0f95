/*
 * Reads and writes values in a parsed JSON document through compiled paths carried by field
 * descriptors. Reads convert the value to bytes, writes convert bytes back to a value, and
 * toStringBuffer serializes the document after all writes. The document context is mutated in
 * place, so one instance accumulates every setField applied to it.
 */
package com.mineza.policy.kafka.encryption.processor.message.format.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.policy.kafka.encryption.model.CryptoProcessingException;
import com.mineza.policy.kafka.encryption.processor.message.format.MessageObject;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import io.gravitee.gateway.api.buffer.Buffer;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.io.IOException;
import java.util.Optional;

import lombok.AllArgsConstructor;

/**
 * Interface for reading/writing {@link JsonPath} values.
 * Values are adapted through JSON serialization depending on the field descriptor
 * {@link JsonFieldDescriptor#adaptOnRead()}/{@link JsonFieldDescriptor#adaptOnWrite()}.
 * */
@AllArgsConstructor
public class JsonMessageObject implements MessageObject<JsonFieldDescriptor> {
    /**
     * Shared across instances; ObjectMapper is thread-safe once configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private final DocumentContext documentContext;

    public Maybe<Buffer> getField(JsonFieldDescriptor fieldDescriptor) {
        return fieldDescriptor.compiled()
                .mapOptional(compiledPath -> {
                    // With adaptOnRead, the value is read as its configured type and serialized as
                    // JSON, e.g. a STRING field holding abc becomes the bytes "abc" with quotes
                    // and a NUMERIC 42 becomes 42; otherwise it is read as a String and its text
                    // is used without quotes.
                    Class<?> readAs = fieldDescriptor.adaptOnRead() ? fieldDescriptor.originalFieldType() : String.class;

                    return Optional.ofNullable(documentContext.read(compiledPath, readAs))
                            .map(fieldValue -> {
                                if (fieldDescriptor.adaptOnRead())
                                    return Buffer.buffer(adaptValueOnRead(fieldValue));

                                return Buffer.buffer(fieldValue.toString());
                            });
                });
    }

    /**
     * With adaptOnWrite the bytes must be valid JSON of the configured type, e.g. "abc" with
     * quotes for STRING, and a parse failure becomes the Completable's error; otherwise the bytes
     * are stored as a JSON string.
     */
    public Completable setField(JsonFieldDescriptor fieldDescriptor, Buffer value) {
        return fieldDescriptor.compiled()
                .map(compiledPath -> documentContext.set(compiledPath,
                        fieldDescriptor.adaptOnWrite() ? adaptValueOnWrite(fieldDescriptor, value) : value.toString()))
                .ignoreElement();
    }

    public Buffer toStringBuffer() {
        return Buffer.buffer(documentContext.jsonString());
    }

    private static byte[] adaptValueOnRead(Object value) {
        try {
            return mapper.writeValueAsBytes(value);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(new CryptoProcessingException("Failed to serialize JSON field into byte array", e));
        }
    }

    private static Object adaptValueOnWrite(JsonFieldDescriptor fieldDescriptor, Buffer value) {
        try {
            return mapper.readValue(value.getBytes(), fieldDescriptor.originalFieldType());
        } catch (IOException e) {
            throw new RuntimeException(new CryptoProcessingException(
                    "Failed to deserialize byte array into JSON field of type: " + fieldDescriptor.originalFieldType(),
                    e));
        }
    }
}
