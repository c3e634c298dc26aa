package com.jalneren.platform.common;

import com.google.gson.annotations.SerializedName;

/**
 * The JSON shape of a key file. {@code private} and {@code public} are Java keywords, hence the
 * renamed components with explicit names.
 */
record KeyFileJson(
        int format,
        String type,
        String kid,
        @SerializedName("private") String privateKey,
        @SerializedName("public") String publicKey
) {
    /**
     * An explicit accessor does not inherit the component's annotation, so the wire name is
     * repeated here.
     */
    @SerializedName("private")
    public String privateKey() {
        return privateKey;
    }

    @SerializedName("public")
    public String publicKey() {
        return publicKey;
    }
}
