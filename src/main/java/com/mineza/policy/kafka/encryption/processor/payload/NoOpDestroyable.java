/*
 * Gives Destroyable types with nothing to release a default in which destroy does nothing and
 * isDestroyed always returns true.
 */
package com.mineza.policy.kafka.encryption.processor.payload;

import javax.security.auth.Destroyable;

public interface NoOpDestroyable extends Destroyable {
	@Override
	default void destroy() { }

	@Override
	default boolean isDestroyed() {
		return true;
	}
}
