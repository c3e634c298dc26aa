/*
 * Talks to one server over HttpURLConnection. Every request starts in open, which joins the base
 * address and path and sets the user agent and timeouts. JSON calls go through call, which reads
 * the whole body, capped at 16 MiB, into an Answer; checkError then turns any status of 400 or
 * more into an ApiException. download streams a file straight to the caller and can resume it with
 * a Range request. Each HTTP response's Date header is parsed into lastDate, the only mutable
 * field, which other threads can read through lastDate().
 */
package com.jalneren.platform.client;

import com.jalneren.platform.common.Api;
import com.jalneren.platform.common.ApiError;
import com.jalneren.platform.common.Json;
import com.jalneren.platform.common.SignedEnvelope;
import com.jalneren.platform.common.VerifyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.OptionalLong;
import java.util.function.LongConsumer;

public class ServerApi {
    /**
     * readSmall reads one byte past this limit, so a body longer than it can be told apart from
     * one of exactly this size.
     */
    private static final int MAX_SMALL_BODY = 16 * 1024 * 1024;

    private final URI base;
    private final String userAgent;
    private final int connectMillis;
    private final int readMillis;
    /**
     * Epoch seconds from the last Date header that parsed. It stays null until then, and volatile
     * makes each new value visible to every thread.
     */
    private volatile Long lastDate;

    public ServerApi(URI base, String coreVersion) {
        this(base, coreVersion, Duration.ofSeconds(20));
    }

    public ServerApi(URI base, String coreVersion, Duration timeout) {
        this.base = base;
        this.userAgent = "NosTaleManager/" + coreVersion;
        // Clamps the timeout to between 1 and Integer.MAX_VALUE milliseconds. Duration.ZERO
        // therefore becomes 1 ms, not 0, which HttpURLConnection would treat as no timeout.
        this.readMillis = (int) Math.max(1, Math.min(Integer.MAX_VALUE, timeout.toMillis()));
        // The connect timeout is the read timeout capped at 10 s. The 20 s default gives 10 000 ms
        // to connect and 20 000 ms to read.
        this.connectMillis = Math.min(readMillis, 10_000);
    }

    public URI base() {
        return base;
    }

    public OptionalLong lastDate() {
        Long d = lastDate;
        return d == null ? OptionalLong.empty() : OptionalLong.of(d);
    }

    /**
     * For statuses of 400 and above, body holds the error stream, which may be empty. date is the
     * raw Date header or null.
     */
    private record Answer(int status, byte[] body, String date) {}

    public Api.LeaseResponse lease(String path, Api.LeaseRequest request)
            throws IOException, ApiException {
        Answer a = call(path, "POST", Json.bytes(request));
        Api.LeaseResponse lease = readJson(a, Api.LeaseResponse.class);
        // An answer that parses but has no pass is turned into an IOException rather than
        // returned.
        if (lease.pass() == null) throw new IOException("the server's answer has no pass");
        return lease;
    }

    public Api.TimeResponse time(String nonce) throws IOException, ApiException {
        // The nonce is appended as it is, without encoding, so the caller must pass a value that
        // is safe in a query string.
        Answer a = call("/api/time?nonce=" + nonce, "GET", null);
        return readJson(a, Api.TimeResponse.class);
    }

    public SignedEnvelope release(String channel) throws IOException, ApiException {
        Answer a = call(Api.RELEASE + channel, "GET", null);
        // Error statuses throw before the body is handed to the envelope parser.
        checkError(a);
        try {
            return SignedEnvelope.fromJson(new String(a.body(), StandardCharsets.UTF_8));
        } catch (VerifyException e) {
            throw new IOException("the release list could not be read", e);
        }
    }

    /**
     * Returns the file position where the written bytes begin: offset when the server answers 206
     * with a matching range, otherwise 0. For example, asking from 1000 and getting 200 returns 0,
     * and the caller must drop the bytes it already had. onProgress receives the file position
     * reached so far.
     */
    public long download(String sha256, String passAuth, long offset,
            OutputStream out, LongConsumer onProgress)
            throws IOException, ApiException {
        HttpURLConnection conn = open(Api.FILE + sha256, "GET");
        if (passAuth != null) conn.setRequestProperty("Authorization", passAuth);
        if (offset > 0) conn.setRequestProperty("Range", "bytes=" + offset + "-");
        try {
            int status = conn.getResponseCode();
            noteDate(conn.getHeaderField("Date"));
            if (status >= 400) throw error(status, readSmall(conn.getErrorStream()));
            // Only a 206 means the server honoured the Range header. Any other success status
            // carries the file from its first byte.
            long start = status == 206 ? offset : 0;
            // Asking from 1000 passes on "bytes 1000-4999/5000" and fails on "bytes 0-4999/5000".
            if (status == 206 && !contentRangeStartsAt(conn.getHeaderField("Content-Range"), offset)) {
                throw new IOException("the server sent another part of the file than asked for");
            }
            // Resets the caller's progress to zero when a resume falls back to the whole file.
            if (start == 0 && offset > 0) onProgress.accept(0);
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[64 * 1024];
                long done = start;
                for (int n; (n = in.read(buf)) >= 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    onProgress.accept(done);
                }
            }
            return start;
        } catch (IOException | ApiException | RuntimeException e) {
            conn.disconnect();
            throw e;
        }
    }

    private static boolean contentRangeStartsAt(String header, long requested) {
        // A missing header is accepted. A header that is present must begin with exactly "bytes
        // N-", so any other unit or spacing is rejected.
        if (header == null) return true;
        String h = header.trim();
        return h.startsWith("bytes " + requested + "-");
    }


    private HttpURLConnection open(String path, String method) throws IOException {
        URL url;
        try {
            // Joined by plain string concatenation, so base and path must together form a valid
            // URI.
            url = URI.create(base + path).toURL();
        } catch (IllegalArgumentException e) {
            throw new IOException("bad server address: " + base, e);
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(connectMillis);
        conn.setReadTimeout(readMillis);
        conn.setInstanceFollowRedirects(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", userAgent);
        return conn;
    }

    private Answer call(String path, String method, byte[] jsonBody) throws IOException {
        HttpURLConnection conn = open(path, method);
        try {
            if (jsonBody != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // A fixed length sends a Content-Length header and streams the body rather than
                // buffering it.
                conn.setFixedLengthStreamingMode(jsonBody.length);
                try (OutputStream o = conn.getOutputStream()) {
                    o.write(jsonBody);
                }
            }
            int status = conn.getResponseCode();
            String date = conn.getHeaderField("Date");
            noteDate(date);
            // getErrorStream may return null, and readSmall turns that into an empty body.
            byte[] body = readSmall(status >= 400
                    ? conn.getErrorStream() : conn.getInputStream());
            return new Answer(status, body, date);
        } catch (IOException | RuntimeException e) {
            conn.disconnect();
            throw e;
        }
    }

    private static byte[] readSmall(InputStream in) throws IOException {
        if (in == null) return new byte[0];
        try (in) {
            byte[] body = in.readNBytes(MAX_SMALL_BODY + 1);
            if (body.length > MAX_SMALL_BODY)
                throw new IOException("the server's answer is too large");
            return body;
        }
    }

    private void noteDate(String dateHeader) {
        OptionalLong d = parseDate(dateHeader);
        // A missing or unparseable header keeps the previous value.
        if (d.isPresent()) lastDate = d.getAsLong();
    }

    private static OptionalLong parseDate(String dateHeader) {
        if (dateHeader == null) return OptionalLong.empty();
        try {
            return OptionalLong.of(ZonedDateTime
                    .parse(dateHeader.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toEpochSecond());
        } catch (RuntimeException e) {
            return OptionalLong.empty();
        }
    }

    /**
     * Parses the same RFC 1123 format for a java.net.http response but does not update lastDate.
     */
    public static OptionalLong dateOf(HttpResponse<?> response) {
        return parseDate(response.headers().firstValue("Date").orElse(null));
    }

    private static <T> T readJson(Answer a, Class<T> type) throws IOException, ApiException {
        checkError(a);
        try {
            return Json.read(a.body(), type);
        } catch (IllegalArgumentException e) {
            throw new IOException("the server's answer could not be read", e);
        }
    }

    private static void checkError(Answer a) throws ApiException {
        if (a.status() >= 400) throw error(a.status(), a.body());
    }

    /**
     * Falls back to SERVER_ERROR with a text such as "status 503". This happens when Json.read
     * throws IllegalArgumentException or the parsed body has no error name.
     */
    private static ApiException error(int status, byte[] body) {
        Api.ErrorBody parsed;
        try {
            parsed = Json.read(body, Api.ErrorBody.class);
            if (parsed.error() == null) throw new IllegalArgumentException("no error name");
        } catch (IllegalArgumentException e) {
            parsed = ApiError.SERVER_ERROR.body("status " + status);
        }
        return new ApiException(status, parsed);
    }
}
