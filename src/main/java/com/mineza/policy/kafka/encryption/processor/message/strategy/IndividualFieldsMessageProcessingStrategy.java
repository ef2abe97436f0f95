/*
 * Encrypts or decrypts only selected fields of a message. The format adapter parses the content
 * into a message object, and each configured field is read, passed through the payload crypto
 * processor and written back. The object is then serialized to replace the message content. Fields
 * are handled one after another on the same mutable object, and the message is changed only if
 * every field succeeds.
 */
package com.mineza.policy.kafka.encryption.processor.message.strategy;

import com.mineza.policy.kafka.encryption.processor.message.format.FieldDescriptor;
import com.mineza.policy.kafka.encryption.processor.message.format.MessageFormatAdapter;
import com.mineza.policy.kafka.encryption.processor.message.format.MessageObject;
import com.mineza.policy.kafka.encryption.processor.payload.PayloadCryptoProcessor;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

import javax.security.auth.DestroyFailedException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
class IndividualFieldsMessageProcessingStrategy<FLD extends FieldDescriptor, OBJ extends MessageObject<FLD>> implements MessageProcessingStrategy {

    PayloadCryptoProcessor delegatingPayloadCryptoProcessor;
    MessageFormatAdapter<OBJ, FLD> messageFormatAdapter;
    List<FLD> fieldsPaths;

    @Override
    public Completable applyProcessingStrategy(KafkaMessage message, KafkaMessageExecutionContext ctx) {
        // Parsing is deferred until subscription, and the content is replaced only on completion,
        // so a failure in parsing or in any field leaves the original content in place.
        return Single.fromCallable(() -> messageFormatAdapter.toMessageObject(message.content()))
                .flatMapCompletable(messageObject -> processFields(messageObject, ctx)
                        .doOnComplete(() -> message.content(messageFormatAdapter.fromMessageObject(messageObject))));
    }

    private Completable processFields(OBJ messageObject, KafkaMessageExecutionContext ctx) {
        // concat subscribes to each field's Completable only after the previous one completes,
        // which keeps changes to the shared message object in list order; an empty field list
        // completes at once and the content is simply re-serialized.
        return Completable.concat(
                fieldsPaths.stream()
                        .map(fieldPath -> processField(messageObject, fieldPath, ctx))
                        .toList()
        );
    }

    private Completable processField(OBJ messageObject, FLD fieldPath, KafkaMessageExecutionContext ctx) {
        // The processed value is written back through the same descriptor it was read from, so
        // each descriptor names both the source and the destination of its field.
        return messageObject.getField(fieldPath)
                .flatMap(fieldValue -> delegatingPayloadCryptoProcessor.process(fieldValue, ctx))
                .flatMapCompletable(processedValue -> messageObject.setField(fieldPath, processedValue));
    }

    @Override
    public void destroy() throws DestroyFailedException {
        delegatingPayloadCryptoProcessor.destroy();
    }

    @Override
    public boolean isDestroyed() {
        return delegatingPayloadCryptoProcessor.isDestroyed();
    }
}
