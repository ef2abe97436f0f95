/*
 * Runs two payload processors in sequence, feeding the first one's output into the second with the
 * same message context. Metadata from both processors is merged into one map. Destroy and the
 * destroyed check both cover the two wrapped processors.
 */
package com.mineza.policy.kafka.encryption.processor.payload;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.reactivex.rxjava3.core.Maybe;

import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.security.auth.DestroyFailedException;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ChainingPayloadCryptoProcessor implements PayloadCryptoProcessor {

    /**
     * Used as the merge function, so on a duplicate metadata key the value seen later wins; the
     * second processor's map is streamed last, so its value is kept.
     */
    private final static BinaryOperator<String> PREFER_OVERRIDE_RESULT = (v1, v2) -> v2;

    private final PayloadCryptoProcessor firstProcessor;

    private final PayloadCryptoProcessor secondProcessor;

    public static PayloadCryptoProcessor chainPayloadCryptoProcessors(PayloadCryptoProcessor firstProcessor,
                                                                      PayloadCryptoProcessor secondProcessor) {
        return new ChainingPayloadCryptoProcessor(firstProcessor, secondProcessor);
    }

    @Override
    public Maybe<Buffer> process(Buffer payload, KafkaMessageExecutionContext ctx) {
        // If the first processor completes empty, flatMap never calls the second and the whole
        // chain completes empty; an error from either step ends the chain with that error.
        return firstProcessor.process(payload, ctx)
                .flatMap(result -> secondProcessor.process(result, ctx));
    }

    @Override
    public Map<String, String> resolveMetadata() {
        return Stream.of(firstProcessor.resolveMetadata(), secondProcessor.resolveMetadata())
                .flatMap(m -> m.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, PREFER_OVERRIDE_RESULT));
    }

    @Override
    public void destroy() throws DestroyFailedException {
        firstProcessor.destroy();
        secondProcessor.destroy();
    }

    @Override
    public boolean isDestroyed() {
        // Reports destroyed only when both wrapped processors are destroyed, so one live processor
        // makes the chain count as live.
        return firstProcessor.isDestroyed() && secondProcessor.isDestroyed();
    }

}
