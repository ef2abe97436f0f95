/*
 * Runs a processing strategy on a message, then applies the metadata processor, and emits the same
 * message instance once both complete. If either step fails, the error handler is notified before
 * the original error is re-emitted. Destruction is delegated to the strategy.
 */
package com.mineza.policy.kafka.encryption.processor.message;

import com.mineza.policy.kafka.encryption.handler.ErrorHandler;
import com.mineza.policy.kafka.encryption.processor.message.metadata.MetadataProcessor;
import com.mineza.policy.kafka.encryption.processor.message.strategy.MessageProcessingStrategy;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import javax.security.auth.DestroyFailedException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Coordinates transforming messages:
 * <ul>
 *   <li>implements message-level processing by the specified {@link MessageProcessingStrategy}</li>
 *   <li>manages metadata on the processed message via the specified {@link MetadataProcessor}</li>
 *   <li>coordinates error handling if the processing fails</li>
 * </ul>
 * */
@Slf4j
@AllArgsConstructor
class StrategyBasedMessageCryptoProcessor implements MessageCryptoProcessor {
    private final MessageProcessingStrategy strategy;
    private final MetadataProcessor metadataProcessor;
    private final ErrorHandler errorHandler;

    @Override
    public Maybe<KafkaMessage> process(KafkaMessage message, KafkaMessageExecutionContext ctx) {
        // concatWith subscribes to the metadata step only after the strategy completes, so a
        // failed strategy skips metadata; if the error handler's Completable itself fails, that
        // error replaces the original one.
        return this.strategy.applyProcessingStrategy(message, ctx)
                .concatWith(this.metadataProcessor.processMetadata(message))
                .toSingle(() -> message)
                .onErrorResumeNext(e -> this.errorHandler.onMessageError(ctx, message).andThen(Single.error(e)))
                .toMaybe();
    }

    @Override
    public void destroy() throws DestroyFailedException {
        // Only the strategy is destroyed; the metadata processor and error handler are left
        // untouched.
        this.strategy.destroy();
    }

    @Override
    public boolean isDestroyed() {
        return this.strategy.isDestroyed();
    }
}
