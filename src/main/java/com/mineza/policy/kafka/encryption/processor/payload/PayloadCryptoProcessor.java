/*
 * Contract for one step that transforms a message payload buffer, which also exposes metadata
 * about the step and can be destroyed to release any secrets it holds.
 */
package com.mineza.policy.kafka.encryption.processor.payload;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.reactivex.rxjava3.core.Maybe;

import javax.security.auth.Destroyable;

public interface PayloadCryptoProcessor extends CryptoMetadataProvider, Destroyable {

    /**
     * The result may complete empty, and a chaining caller then skips the steps after it.
     */
    Maybe<Buffer> process(Buffer payload, KafkaMessageExecutionContext ctx);

}
