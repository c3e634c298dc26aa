package com.jalneren.platform.client.clock;

import com.jalneren.platform.client.ServerApi;
import com.jalneren.platform.common.Api;
import com.jalneren.platform.common.Codec;
import com.jalneren.platform.common.VerifyKey;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Collection;
import java.util.OptionalLong;
import java.util.function.Supplier;

public interface TimeSource {
    String name();
    /** Seconds, or nothing if this source does not answer. */
    OptionalLong now();

    /** Our server. Asks with a fresh nonce and demands a signed time that carries it, signed by one of
     *  the pass keys. */
    static TimeSource ourServer(ServerApi api, Collection<VerifyKey> passKeys) {
        // One generator serves every call; each call draws a fresh 16-byte nonce, so a signed
        // answer made for an earlier challenge does not verify against this one.
        SecureRandom random = new SecureRandom();
        return new TimeSource() {
            @Override public String name() { return "our server"; }
            @Override public OptionalLong now() {
                try {
                    byte[] nonce = new byte[16];
                    random.nextBytes(nonce);
                    String challenge = Codec.b64(nonce);
                    Api.TimeResponse answer = api.time(challenge);
                    // Any exception, from the request or from verify, becomes an empty answer, the
                    // same as a server that does not respond.
                    return OptionalLong.of(Api.SignedTime.verify(answer.signed(), passKeys, challenge).now());
                } catch (Exception e) {
                    return OptionalLong.empty();
                }
            }
        };
    }

    /** A public site, read for its Date header with a HEAD request; redirects are not followed. */
    static TimeSource httpDate(URI site) {
        // The client is built once per source and reused by every call; connects are limited to 5
        // seconds and each whole request to 8.
        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        return new TimeSource() {
            @Override public String name() { return site.getHost(); }
            @Override public OptionalLong now() {
                try {
                    HttpRequest request = HttpRequest.newBuilder(site)
                            .timeout(Duration.ofSeconds(8))
                            .method("HEAD", HttpRequest.BodyPublishers.noBody())
                            .header("User-Agent", "NosTaleManager-clock")
                            .build();
                    return ServerApi.dateOf(http.send(request, HttpResponse.BodyHandlers.discarding()));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the calling thread still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                    return OptionalLong.empty();
                } catch (Exception e) {
                    return OptionalLong.empty();
                }
            }
        };
    }

    /** A source with the given name whose answer comes from the supplier on every call. */
    static TimeSource fixed(String name, Supplier<OptionalLong> answer) {
        return new TimeSource() {
            @Override public String name() { return name; }
            // The supplier is called on every now(), not once.
            @Override public OptionalLong now() { return answer.get(); }
        };
    }
}
