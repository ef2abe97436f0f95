/*
 * Passes the entire message content through the payload crypto processor and stores the result as
 * the new content. destroy and isDestroyed just forward to that processor, so the strategy's
 * destroyed state is always the processor's.
 */
package com.mineza.policy.kafka.encryption.processor.message.strategy;

import com.mineza.policy.kafka.encryption.processor.payload.PayloadCryptoProcessor;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Completable;

import javax.security.auth.DestroyFailedException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
class WholePayloadMessageProcessingStrategy implements MessageProcessingStrategy {

    PayloadCryptoProcessor delegatingPayloadCryptoProcessor;

    @Override
    public Completable applyProcessingStrategy(KafkaMessage message, KafkaMessageExecutionContext ctx) {
        // The content is replaced only when the processor emits a value, and ignoreElement then
        // drops that value. An error reaches the caller with the content left unchanged.
        return delegatingPayloadCryptoProcessor.process(message.content(), ctx)
                .doOnSuccess(message::content)
                .ignoreElement();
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
