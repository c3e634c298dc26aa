package com.jalneren.platform.client.licence;

import com.jalneren.platform.common.ApiError;

/**
 * Inwisselen, verlengen of resetten is mislukt.
 *
 * <p>Draagt wat de server zei (wanneer er iets was) en of de server niet bereikt werd.
 */
public final class LicenceException extends Exception {

    private final ApiError error;
    private final boolean offline;
    private final Long retryAt;

    /**
     * Only this package creates these. retryAt is the server's moment for a new attempt, or null
     * when it gave none.
     */
    LicenceException(String message, ApiError error, boolean offline, Long retryAt, Throwable cause) {
        super(message, cause);
        this.error = error;
        this.offline = offline;
        this.retryAt = retryAt;
    }

    /** De fout van de server, of {@code null}. */
    public ApiError error() {
        return error;
    }

    /** {@code true} wanneer de server niet bereikt werd. */
    public boolean offline() {
        return offline;
    }

    /** Wanneer opnieuw proberen mag, of {@code null}. */
    public Long retryAt() {
        return retryAt;
    }
}
