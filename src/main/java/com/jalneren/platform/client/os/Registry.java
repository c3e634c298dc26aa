/*
 * Named string settings, kept under the manager key in the Windows registry on Windows and in an
 * in-memory map elsewhere.
 */
package com.jalneren.platform.client.os;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public interface Registry {
	String MANAGER_KEY = "Software\\NosTale Manager";

	Optional<String> read(String name);

	void write(String name, String value);

	static Registry platformDefault() {
		var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		// A missing os.name, or one not starting with windows, selects memory(), whose values live
		// only as long as that object.
		return os.startsWith("windows") ? new WindowsRegistry(MANAGER_KEY) : memory();
	}

	static Registry memory() {
		var values = new ConcurrentHashMap<String, String>();
		return new Registry() {
			@Override
			public Optional<String> read(String name) {
				return Optional.ofNullable(values.get(name));
			}

			@Override
			public void write(String name, String value) {
				values.put(name, value);
			}
		};
	}
}
