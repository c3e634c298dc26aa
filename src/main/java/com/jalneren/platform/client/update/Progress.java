/*
 * Receives done-of-total progress for a named phase; NONE discards every update.
 */
package com.jalneren.platform.client.update;

@FunctionalInterface
public interface Progress {
	void update(String phase, long done, long total);

	Progress NONE = (phase, done, total) -> {
	};
}
