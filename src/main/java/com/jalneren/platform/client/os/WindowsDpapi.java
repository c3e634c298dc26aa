/*
 * Encrypts and decrypts blobs with Windows DPAPI through JNA, mixing in a fixed extra entropy, so
 * unprotect needs that same entropy to open data.
 */
package com.jalneren.platform.client.os;

import com.sun.jna.platform.win32.Crypt32Util;
import com.sun.jna.platform.win32.WinCrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Protects a blob with the Windows Data Protection API.
 */
public final class WindowsDpapi implements Protector {
	/** Extra entropy mixed into every protected blob. */
	private static final byte[] ENTROPY = "NosTale Manager state v1".getBytes(StandardCharsets.US_ASCII);

	@Override
	public String name() {
		return "dpapi";
	}

	@Override
	public byte[] protect(byte[] data) {
		// UI_FORBIDDEN makes the call fail rather than prompt the user.
		return Crypt32Util.cryptProtectData(data, ENTROPY, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN,
				"NosTale Manager", null);
	}

	@Override
	public byte[] unprotect(byte[] data) throws GeneralSecurityException {
		try {
			return Crypt32Util.cryptUnprotectData(data, ENTROPY, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, null);
		} catch (RuntimeException | Error e) {
			throw new GeneralSecurityException("DPAPI could not open the data: " + e.getMessage(), e);
		}
	}
}
