package com.jalneren.platform.client.os;

import java.security.GeneralSecurityException;
import java.util.Locale;

/**
 * How stored keys are protected. A file written under one protector's name reads as unreadable
 * under another.
 */
public interface Protector {

	String name();

	byte[] protect(byte[] data);

	byte[] unprotect(byte[] data) throws GeneralSecurityException;

	static Protector platformDefault() {
		var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		// Anywhere but Windows, the bytes are kept as they are.
		return os.startsWith("windows") ? new WindowsDpapi() : plain();
	}

	/** Keeps the bytes as they are. */
	static Protector plain() {
		return new Protector() {
			@Override
			public String name() {
				return "plain";
			}

			@Override
			public byte[] protect(byte[] data) {
				return data.clone();
			}

			@Override
			public byte[] unprotect(byte[] data) {
				return data.clone();
			}
		};
	}
}
