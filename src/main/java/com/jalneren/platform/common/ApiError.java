/*
 * Maps each error code sent over the wire to its HTTP status and the message shown for it. On the
 * receiving side, of turns a code string back into a constant, and Api.ErrorBody.known calls it.
 * On the sending side, the body overloads build an Api.ErrorBody from the constant, with any
 * fields not passed left null. Status and message are fixed for each constant, so only the detail,
 * retry time and missing list differ from one response to the next.
 */
package com.jalneren.platform.common;

import java.util.List;
import java.util.Optional;

/**
 * The error vocabulary: each code with its HTTP status and the message shown for it.
 */
public enum ApiError {

    /**
     * The first argument is the wire code that of matches exactly and case-sensitively, so
     * renaming one means of returns empty for the old spelling.
     */
    BAD_REQUEST("bad_request", 400, "The request could not be read."),
    UNKNOWN_KEY("unknown_key", 404, "This licence key is not known. Check that it is typed correctly."),
    EXPIRED("expired", 403, "This licence has run out."),
    BLOCKED("blocked", 403, "This licence is blocked. Please contact us."),
    /**
     * OTHER_COMPUTER, NOT_BOUND and STALE_TOKEN all answer 409, so a client can tell them apart
     * only by the code, not the status.
     */
    OTHER_COMPUTER("other_computer", 409, "This licence is in use on another computer. You can move it to this computer with \"Reset this licence's computer\"."),
    NOT_BOUND("not_bound", 409, "This licence is not active on this computer. Enter your key again to activate it here."),
    STALE_TOKEN("stale_token", 409, "This licence was renewed from another copy of this computer's data. Enter your licence key again to keep using it here."),
    /**
     * RESET_LIMIT and RATE_LIMITED share 429; the three-argument body is the only overload that
     * can carry a retryAt time.
     */
    RESET_LIMIT("reset_limit", 429, "This licence's computer was reset too often. Try again later or contact us."),
    BAD_PC_KEY("bad_pc_key", 400, "This computer's key could not be read. Restart the manager and try again."),
    PASS_REQUIRED("pass_required", 401, "A valid licence is needed for this file."),
    PASS_INVALID("pass_invalid", 401, "Your licence pass is not valid any more. Refresh the licence and try again."),
    NOT_COVERED("not_covered", 403, "Your licence does not include this module."),
    UNKNOWN_FILE("unknown_file", 404, "This file is not on the server."),
    UNKNOWN_CHANNEL("unknown_channel", 404, "There is no release on this update channel yet."),
    RATE_LIMITED("rate_limited", 429, "Too many requests. Please wait a minute and try again."),
    UNAUTHORIZED("unauthorized", 401, "The admin token is missing or wrong."),
    UNKNOWN_LICENCE("unknown_licence", 404, "There is no licence with this id."),
    UNKNOWN_RELEASE("unknown_release", 404, "There is no release with this id."),
    HASH_MISMATCH("hash_mismatch", 400, "The file's content does not match its SHA-256."),
    BAD_SIGNATURE("bad_signature", 400, "The release list is not signed with a trusted release key."),
    /**
     * Like MISSING_MODULE_KEYS below, this can list the absent items through the missing argument
     * of the full body overload.
     */
    MISSING_FILES("missing_files", 409, "Some files of this release are not uploaded yet."),
    MISSING_MODULE_KEYS("missing_module_keys", 409, "Some module keys of this release are not uploaded yet."),
    KEY_CONFLICT("key_conflict", 409, "A different key is already stored for this module version."),
    /**
     * The two string parts are joined at compile time into one message.
     */
    OLDER_RELEASE("older_release", 409, "Managers refuse a release list older than the one they already have. "
            + "To go back, publish the old build again as a new version."),
    TOO_LARGE("too_large", 413, "The upload is too large."),

    /* Shop. */
    UNKNOWN_ITEM("unknown_item", 400, "A selected module is not in the catalogue."),
    NOT_FOR_SALE("not_for_sale", 409, "This selection has no price yet and can't be ordered."),
    UNKNOWN_DISCOUNT("unknown_discount", 404, "There is no discount code with this name."),
    DISCOUNT_EXISTS("discount_exists", 409, "A discount code with this name exists already."),
    UNKNOWN_ORDER("unknown_order", 404, "There is no order with this reference."),
    ORDER_CLOSED("order_closed", 409, "This order is paid or cancelled already."),
    DISCOUNT_USED_UP("discount_used_up", 409, "The discount code of this order has been used up in the meantime. Please place the order again."),
    PAYMENT_UNAVAILABLE("payment_unavailable", 503, "Payment is not available right now. Please try again in a few minutes."),

    NOT_FOUND("not_found", 404, "Not found."),
    METHOD_NOT_ALLOWED("method_not_allowed", 405, "This method is not allowed here."),
    SERVER_ERROR("server_error", 500, "Something went wrong on our server. Please try again later.");

    private final String code;
    private final int status;
    private final String message;

    ApiError(String code, int status, String message) {
        this.code = code;
        this.status = status;
        this.message = message;
    }

    public String code() { return code; }
    public int status() { return status; }
    public String message() { return message; }

    /** The error for an incoming code, if it is one this build knows. */
    public static Optional<ApiError> of(String code) {
        // A linear scan over values() in declaration order; a null code never equals a stored one,
        // so of(null) gives empty. For example, of("expired") gives EXPIRED, while of("EXPIRED")
        // gives empty.
        for (ApiError e : values()) if (e.code.equals(code)) return Optional.of(e);
        return Optional.empty();
    }

    /** The body: {@code error} plus {@code message}. */
    public Api.ErrorBody body() {
        // Detail, retryAt and missing are all null here, so the body carries only the code and its
        // fixed message.
        return new Api.ErrorBody(code, message, null, null, null);
    }

    /** The body with a {@code detail}. */
    public Api.ErrorBody body(String detail) {
        return new Api.ErrorBody(code, message, detail, null, null);
    }

    /** The full body. */
    public Api.ErrorBody body(String detail, Long retryAt, List<String> missing) {
        // The missing list goes into the record as it is passed, because Api.ErrorBody neither
        // copies it nor replaces null.
        return new Api.ErrorBody(code, message, detail, retryAt, missing);
    }
}
