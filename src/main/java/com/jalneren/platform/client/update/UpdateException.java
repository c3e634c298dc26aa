package com.jalneren.platform.client.update;

/** An update could not be fetched, checked or installed. */
public final class UpdateException extends Exception {

	private final boolean offline;

	public UpdateException(String message, boolean offline, Throwable cause) {
		super(message, cause);
		this.offline = offline;
	}

	/** {@code true} when the server could not be reached; false for a refusal or a bad file. */
	public boolean offline() {
		return offline;
	}
}
