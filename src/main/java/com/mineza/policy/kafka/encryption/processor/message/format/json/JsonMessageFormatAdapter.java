/*
 * Parses message bytes into a JSON document context and builds field descriptors from configured
 * fields. A source descriptor reads the field as its configured type and serializes it to JSON
 * bytes; a target descriptor parses bytes back into that type on write. A value read through a
 * source descriptor can therefore be written back through a target descriptor with its JSON type
 * kept.
 */
package com.mineza.policy.kafka.encryption.processor.message.format.json;

import com.mineza.policy.kafka.encryption.configuration.scope.ProcessedField;
import com.mineza.policy.kafka.encryption.configuration.scope.ProcessedFieldType;
import com.mineza.policy.kafka.encryption.processor.message.format.MessageFormatAdapter;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import io.gravitee.gateway.api.buffer.Buffer;

import java.util.List;
import java.util.Map;

/**
 * Produces descriptors of {@link JsonPath} fields.
 * The descriptors apply compiled {@link JsonPath}.
 * */
public class JsonMessageFormatAdapter implements MessageFormatAdapter<JsonMessageObject, JsonFieldDescriptor> {
    /**
     * Flag pairs passed positionally to JsonFieldDescriptor as adaptOnRead then adaptOnWrite; each
     * descriptor adapts in one direction only.
     */
    private static final boolean ADAPT_ON_READ = true;
    private static final boolean ADAPT_ON_WRITE = true;

    private static final boolean DO_NOT_ADAPT_ON_WRITE = false;
    private static final boolean DO_NOT_ADAPT_ON_READ = false;

    @Override
    public JsonMessageObject toMessageObject(Buffer messageContent) {
        // A definite path that cannot be read (whichever step is missing) reads as null, so
        // JsonMessageObject.getField yields empty and the field is skipped.
        var documentContext = JsonPath.using(Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS))
                .parse(messageContent.toString());
        return new JsonMessageObject(documentContext);
    }

    @Override
    public Buffer fromMessageObject(JsonMessageObject messageObject) {
        // Serializes the document's current state, including any values set through setField.
        return messageObject.toStringBuffer();
    }

    @Override
    public JsonFieldDescriptor toSourceFieldDescriptor(ProcessedField field) {
        return new JsonFieldDescriptor(field.getFieldPath(),
                mapFieldType(field.getFieldType()),
                ADAPT_ON_READ, DO_NOT_ADAPT_ON_WRITE);
    }

    @Override
    public JsonFieldDescriptor toTargetFieldDescriptor(ProcessedField field) {
        return new JsonFieldDescriptor(field.getFieldPath(),
                mapFieldType(field.getFieldType()),
                DO_NOT_ADAPT_ON_READ, ADAPT_ON_WRITE);
    }

    /**
     * The switch expression over the enum has no default, so adding a field type fails compilation
     * until it is mapped here; NUMERIC maps to the Number supertype rather than a concrete numeric
     * class.
     */
    private static Class<?> mapFieldType(ProcessedFieldType fieldType) {
        return switch (fieldType) {
            case STRING -> String.class;
            case BOOLEAN -> Boolean.class;
            case NUMERIC -> Number.class;
            case OBJECT -> Map.class;
            case LIST -> List.class;
        };
    }
}
