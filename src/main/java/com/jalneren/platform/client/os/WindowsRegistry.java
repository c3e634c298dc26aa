/*
 * A Registry backed by string values under one key of HKEY_CURRENT_USER; reads give empty on any
 * failure, and writes create the key when needed.
 */
package com.jalneren.platform.client.os;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.Optional;

public final class WindowsRegistry implements Registry {
	private final String key;

	public WindowsRegistry(String key) {
		this.key = key;
	}

	@Override
	public Optional<String> read(String name) {
		try {
			// Checking the key and the value first turns a missing entry into empty without going
			// through an exception.
			if (!Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, key) ||
					!Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, key, name))
				return Optional.empty();
			return Optional.ofNullable(
					Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, key, name));
		} catch (RuntimeException | Error e) {
			return Optional.empty();
		}
	}

	@Override
	public void write(String name, String value) {
		try {
			// Creating the key first lets the first write succeed on a profile that lacks it.
			if (!Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, key))
				Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, key);
			Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, key, name, value);
		} catch (RuntimeException | Error ignored) {
			// Writing is best effort; failures are ignored.
		}
	}

	/** Removes the whole key. */
	public void deleteKey() {
		// Unlike read and write, this method catches nothing, so failures reach the caller.
		if (Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, key))
			Advapi32Util.registryDeleteKey(WinReg.HKEY_CURRENT_USER, key);
	}
}
