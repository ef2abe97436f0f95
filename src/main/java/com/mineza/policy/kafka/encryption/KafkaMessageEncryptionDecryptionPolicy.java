/*
 * Gravitee Kafka policy that encrypts messages in the request phase and decrypts them in the
 * response phase. In each phase the configuration is first evaluated against the execution
 * context. The single shared factory then builds a processor, passing the error handler for that
 * phase. If evaluation or the factory yields nothing, the phase completes without registering a
 * message handler, so messages pass through as they are. Otherwise each message goes through the
 * processor in order. The processor is destroyed once the message stream ends.
 */
package com.mineza.policy.kafka.encryption;

import com.mineza.policy.kafka.encryption.configuration.KafkaMessageEncryptionDecryptionPolicyConfiguration;
import com.mineza.policy.kafka.encryption.configuration.eval.KafkaMessageEncryptionDecryptionPolicyConfigurationEvaluator;
import com.mineza.policy.kafka.encryption.handler.ErrorHandler;
import com.mineza.policy.kafka.encryption.handler.FailFetchRequestErrorHandler;
import com.mineza.policy.kafka.encryption.handler.FailProduceRequestErrorHandler;
import com.mineza.policy.kafka.encryption.processor.message.MessageCryptoProcessor;
import com.mineza.policy.kafka.encryption.processor.message.MessageCryptoProcessorFactory;
import com.mineza.policy.kafka.encryption.processor.message.metadata.MetadataProcessorFactory;
import com.mineza.policy.kafka.encryption.processor.message.strategy.MessageProcessingStrategyFactory;
import com.mineza.policy.kafka.encryption.processor.payload.compression.PayloadCompressionCryptoProcessorFactory;
import com.mineza.policy.kafka.encryption.processor.payload.decryption.PayloadDecryptionCryptoProcessorFactory;
import com.mineza.policy.kafka.encryption.processor.payload.encryption.PayloadEncryptionCryptoProcessorFactory;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KafkaMessageEncryptionDecryptionPolicy implements KafkaPolicy {

      /**
       * Evaluated again on every phase call, so the configuration may differ between contexts.
       */
      private final KafkaMessageEncryptionDecryptionPolicyConfigurationEvaluator configurationEvaluator;
      private final MessageCryptoProcessorFactory messageProcessorFactory;
      /**
       * Handed only to encryption processors; responseErrorHandler below is handed only to
       * decryption processors.
       */
      private final ErrorHandler requestErrorHandler = new FailProduceRequestErrorHandler();
      private final ErrorHandler responseErrorHandler = new FailFetchRequestErrorHandler();

      public KafkaMessageEncryptionDecryptionPolicy(
          final KafkaMessageEncryptionDecryptionPolicyConfiguration configuration
      ) {
          this.configurationEvaluator = new KafkaMessageEncryptionDecryptionPolicyConfigurationEvaluator(configuration);
          // Built once per policy instance and reused by both phases for every message.
          this.messageProcessorFactory = createMessageCryptoProcessorFactory();
      }

      @Override
      public String id() {
          return "kafka-message-encryption-decryption";
      }

      @Override
      public Completable onMessageRequest(final KafkaMessageExecutionContext ctx) {
          // Deferring postpones configuration evaluation until subscription rather than running it
          // when this method is called.
          return Completable.defer(
              () -> createEncryptionCryptoProcessor(ctx)
                  .concatMapCompletable(
                      processor -> Completable.defer(
                          () -> ctx
                              .request()
                              .onMessages(
                                  messages -> messages
                                      .concatMapMaybe(message -> processor.process(message, ctx))
                                      .doFinally(processor::destroy)
                              )
                      )
                  )
          );
      }

      @Override
      public Completable onMessageResponse(final KafkaMessageExecutionContext ctx) {
          return Completable.defer(
              () -> createDecryptionCryptoProcessor(ctx)
                  .concatMapCompletable(
                      processor -> Completable.defer(
                          () -> ctx
                              .response()
                              .onMessages(
                                  messages -> messages
                                      .concatMapMaybe(message -> processor.process(message, ctx))
                                      .doFinally(processor::destroy)
                              )
                      )
                  )
          );
      }

      /**
       * Emits empty when evaluation emits empty, and then no handler is registered for the
       * request.
       */
      private Maybe<MessageCryptoProcessor> createEncryptionCryptoProcessor(final KafkaMessageExecutionContext ctx) {
          return configurationEvaluator
              .eval(ctx)
              .concatMapMaybe(
                  configuration ->
                      messageProcessorFactory.createEncryptionProcessor(configuration, requestErrorHandler)
              );
      }

      private Maybe<MessageCryptoProcessor> createDecryptionCryptoProcessor(final KafkaMessageExecutionContext ctx) {
          return configurationEvaluator
              .eval(ctx)
              .concatMapMaybe(
                  configuration ->
                      messageProcessorFactory.createDecryptionProcessor(configuration, responseErrorHandler)
              );
      }

      /**
       * Static and stateless, so every policy instance wires its own factory chain.
       */
      private static MessageCryptoProcessorFactory createMessageCryptoProcessorFactory() {
          // One compression factory instance is shared by the encryption and decryption factories.
          final PayloadCompressionCryptoProcessorFactory compressionProcessorFactory = new PayloadCompressionCryptoProcessorFactory();
          return new MessageCryptoProcessorFactory(
              new PayloadEncryptionCryptoProcessorFactory(compressionProcessorFactory),
              new PayloadDecryptionCryptoProcessorFactory(compressionProcessorFactory),
              new MessageProcessingStrategyFactory(),
              new MetadataProcessorFactory()
          );
      }
}
