package com.jalneren.platform.common;

/** A signature, seal or signed document did not check out. */
public final class VerifyException extends Exception {

    public VerifyException(String message) {
        super(message);
    }

    public VerifyException(String message, Throwable cause) {
        super(message, cause);
    }
}
