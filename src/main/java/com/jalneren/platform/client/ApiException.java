package com.jalneren.platform.client;

import com.jalneren.platform.common.Api;
import com.jalneren.platform.common.ApiError;

import java.util.Optional;

/** The server refused a call and said why. */
public final class ApiException extends Exception {
    private final int status;
    private final Api.ErrorBody body;

    public ApiException(int status, Api.ErrorBody body) {
        super(body.message() != null ? body.message() : "The server answered with status " + status + ".");
        this.status = status;
        this.body = body;
    }

    public int status() {
        return status;
    }

    public Api.ErrorBody body() {
        return body;
    }

    /** The exact refusal the server sent, or empty when it sent a code this client doesn't know. */
    public Optional<ApiError> error() {
        return body.known();
    }

    /** Did the server send exactly that refusal? */
    public boolean is(ApiError error) {
        return error.code().equals(body.error());
    }
}
