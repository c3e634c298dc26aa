/*
 * Runs an HTTP server on a loopback port that a test points a platform at. One handler routes each
 * request by method and path to the time answer, the signed release, stored files or the lease
 * function, and records it in requests. Files are kept by their SHA-256, and module files need a
 * pass signed by passKey. Tests publish releases with core, boot and module entries, seal modules
 * with their own keys and answer leases through grant. The public volatile fields let a test
 * change answers or break downloads while the server runs.
 */
package com.jalneren.platform;

import com.jalneren.platform.client.Platform;
import com.jalneren.platform.client.PlatformConfig;
import com.jalneren.platform.client.clock.TimeSource;
import com.jalneren.platform.client.licence.Licence;
import com.jalneren.platform.client.os.Protector;
import com.jalneren.platform.client.os.Registry;
import com.jalneren.platform.common.Api;
import com.jalneren.platform.common.ApiError;
import com.jalneren.platform.common.Json;
import com.jalneren.platform.common.ModuleDescriptor;
import com.jalneren.platform.common.ModuleKeys;
import com.jalneren.platform.common.Nmod;
import com.jalneren.platform.common.Pass;
import com.jalneren.platform.common.PcIdentity;
import com.jalneren.platform.common.ReleaseList;
import com.jalneren.platform.common.Sha256;
import com.jalneren.platform.common.SignedEnvelope;
import com.jalneren.platform.common.SigningKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicLong;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/** The tests' own server on loopback: releases signed with its release key, files, and leases signed with its pass key. */
public final class TestServer implements AutoCloseable {

    /**
     * Both keys are fresh for each server, and config hands the platform their verify keys, so
     * only this instance's releases and passes are the ones it gets.
     */
    public final SigningKey releaseKey = SigningKey.generate("test-release");
    public final SigningKey passKey = SigningKey.generate("test-pass");
    private final HttpServer http;
    /**
     * Files are stored under the lowercase SHA-256 hex of their bytes, which is also the path
     * after Api.FILE.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Module files: served only for a pass that this server signed. */
    private final java.util.Set<String> guarded = ConcurrentHashMap.newKeySet();
    /** Each request as "METHOD path", with " range=N-" when a Range was asked for. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<Api.LeaseRequest> leaseRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Handed out on any path under Api.RELEASE; while it is null those requests get 404 with the
     * unknown-channel error.
     */
    public volatile SignedEnvelope release;
    public volatile String mainClass = "test.Main";
    /** Answers a lease with an {@link Api.LeaseResponse} or refuses it with an {@link ApiError}. */
    public volatile BiFunction<String, Api.LeaseRequest, Object> leases = (path, r) -> ApiError.UNKNOWN_KEY;
    /** Answers /api/time. */
    public volatile java.util.function.Function<String, Api.TimeResponse> time = nonce -> null;
    /** How many file downloads are cut off half way. */
    public volatile int cutShort;
    /** Bytes sent for every file instead of its own. */
    public volatile byte[] replacement;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; uri reads it back.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public URI uri() {
        return URI.create("http://localhost:" + http.getAddress().getPort());
    }

    public PlatformConfig config(String coreVersion) {
        return new PlatformConfig(uri(), "stable", List.of(passKey.verifyKey()), List.of(releaseKey.verifyKey()),
                List.of(), coreVersion, "1.0.0");
    }

    /** Keeps stored keys reversed, so a test sees that they are not stored as they are. */
    public static final Protector REVERSE = new Protector() {
        @Override
        public String name() {
            return "reverse";
        }

        @Override
        public byte[] protect(byte[] data) {
            // out[i] takes the byte from the other end, so bytes 1,2,3 become 3,2,1.
            byte[] out = new byte[data.length];
            for (int i = 0; i < data.length; i++) out[i] = data[data.length - 1 - i];
            return out;
        }

        @Override
        public byte[] unprotect(byte[] data) {
            // Reversing twice restores the input, so unprotect can reuse protect.
            return protect(data);
        }
    };

    /** A platform against this server: our time from {@code now}, the ruler {@code ticks}, no background work. */
    public Platform.Options options(Path root, String coreVersion, AtomicLong ticks, AtomicLong now) {
        // The lock file sits in the root, so a second platform on the same root is refused while
        // one is open, as PlatformTest checks.
        return new Platform.Options(root, TestServer.class.getClassLoader(), config(coreVersion), REVERSE,
                Registry.memory(), ticks::get, TimeSource.fixed("ours", () -> OptionalLong.of(now.get())), List.of(),
                Licence.Timing.DEFAULT, Duration.ofHours(1), false, root.resolve("manager.lock"));
    }

    public String serve(byte[] bytes) {
        // The hash is both the key the file is served under and the value the release entry
        // carries.
        String sha = Sha256.hex(bytes);
        files.put(sha, bytes);
        return sha;
    }

    public ReleaseList.Entry core(String version, String name, byte[] bytes) {
        // A core entry's path is core/<version>/<name>, and publish strips that prefix to build
        // the class path.
        return ReleaseList.Entry.core("core/" + version + "/" + name, bytes.length, serve(bytes));
    }

    public ReleaseList.Entry boot(String name, byte[] bytes) {
        return ReleaseList.Entry.boot("app/" + name, bytes.length, serve(bytes));
    }

    public ReleaseList.Entry module(Sealed module, String... entitlements) {
        // Marking the hash guarded makes file demand a valid pass before it sends these bytes.
        guarded.add(module.sha256());
        return ReleaseList.Entry.module("modules/" + Nmod.fileName(module.id(), module.version()),
                module.file().length, serve(module.file()), module.id(), module.version(), List.of(entitlements));
    }

    /** Signs and serves a release on channel stable; the jars of the core entries form the class path. */
    public ReleaseList publish(String version, long published, String minCore, String minBoot,
                               List<ReleaseList.Entry> entries) {
        // Only core entries ending in .jar count; for version 1.1.0, core/1.1.0/core.jar becomes
        // core.jar.
        List<String> classPath = entries.stream().filter(e -> "core".equals(e.kind()) && e.path().endsWith(".jar"))
                .map(e -> e.path().substring(("core/" + version + "/").length())).toList();
        ReleaseList list = new ReleaseList(1, version, published, minCore, minBoot, "notes " + version,
                new ReleaseList.Launch(mainClass, classPath, null, null, null), entries);
        // Each publish replaces release, so the server offers one release at a time.
        release = list.sign(releaseKey);
        return list;
    }

    /** A sealed module with its key. */
    public record Sealed(String id, String version, byte[] file, byte[] key, String sha256) {
        public Pass.WrappedKey keyFor(byte[] pcPublic) {
            // The module key is wrapped for the given PC public key together with the module's id
            // and version.
            return new Pass.WrappedKey(id, version, sha256, ModuleKeys.wrap(key, pcPublic, id, version));
        }
    }

    public static Sealed seal(String id, String version, String minCore, String mainClass,
                              List<String> entitlements, Map<String, byte[]> entries) {
        Map<String, byte[]> all = new LinkedHashMap<>(entries);
        // The descriptor is put after the caller's entries, so it replaces any entry of the same
        // name. Its one page takes the first entitlement, so entitlements must not be empty.
        all.put(ModuleDescriptor.ENTRY, ModuleDescriptor.of(id, id, version, minCore, null, mainClass, entitlements,
                List.of(new ModuleDescriptor.Page(entitlements.get(0), "Page"))).toJson().getBytes(StandardCharsets.UTF_8));
        byte[] key = ModuleKeys.newKey();
        byte[] file = Nmod.pack(all, key);
        // Module entries and wrapped keys name the hash of the sealed file, not of its entries.
        return new Sealed(id, version, file, key, Sha256.hex(file));
    }

    /** A pass for the PC of the request, issued at {@code now}, with the request's nonce. */
    public Api.LeaseResponse grant(Api.LeaseRequest request, long now, long licenceEnds, List<String> modules,
                                   List<Sealed> keyed, String token) {
        byte[] pcPublic = PcIdentity.parsePublic(request.pcKey());
        List<Pass.WrappedKey> keys = keyed.stream().map(s -> s.keyFor(pcPublic)).toList();
        // The pass ends at whichever comes first of now plus Pass.MAX_LIFETIME and the licence
        // end, so a licence ending sooner than that lifetime cuts the pass short.
        Pass pass = Pass.of("lic-1", PcIdentity.pcId(pcPublic), now, Math.min(now + Pass.MAX_LIFETIME, licenceEnds),
                licenceEnds, 2, modules, keys, null, null).withNonce(request.nonce());
        return new Api.LeaseResponse(pass.sign(passKey), now, 3, token);
    }

    /** A download cut off half way ends without closing the exchange, so the client sees a broken stream. */
    private void handle(HttpExchange exchange) throws IOException {
        {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            // substring(6) drops the "bytes=" prefix, so a Range of bytes=100- is logged as
            // range=100-.
            requests.add(exchange.getRequestMethod() + " " + path + (range == null ? "" : " range=" + range.substring(6)));
            // HEAD is tested first, so every path answers a HEAD with 200 and no body (length -1).
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
            } else if (path.equals(Api.TIME)) {
                String query = exchange.getRequestURI().getQuery();
                // The nonce is everything after nonce= in the query; a time function that returns
                // null gives a 500 server error.
                Api.TimeResponse answer = time.apply(query.substring("nonce=".length()));
                if (answer == null) send(exchange, 500, ApiError.SERVER_ERROR.body());
                else send(exchange, 200, answer);
            } else if (path.startsWith(Api.RELEASE)) {
                if (release == null) send(exchange, 404, ApiError.UNKNOWN_CHANNEL.body());
                else send(exchange, 200, release);
            } else if (path.startsWith(Api.FILE)) {
                file(exchange, path.substring(Api.FILE.length()), range);
            } else {
                // Any other path is taken as a lease request, and its body must parse as a
                // LeaseRequest. The path goes to leases, so one function can tell redeem from
                // renew.
                Api.LeaseRequest request = Json.read(exchange.getRequestBody().readAllBytes(), Api.LeaseRequest.class);
                leaseRequests.add(request);
                Object answer = leases.apply(path, request);
                // An ApiError is sent with its own status and body; any other object is sent as
                // JSON with 200.
                if (answer instanceof ApiError error) send(exchange, error.status(), error.body());
                else send(exchange, 200, answer);
            }
        }
        // An exception from any branch above skips this close.
        exchange.close();
    }

    private void file(HttpExchange exchange, String sha, String range) throws IOException {
        // A replacement is sent for every hash, even one never served, but the guard below still
        // checks the requested hash.
        byte[] bytes = replacement != null ? replacement : files.get(sha);
        if (bytes == null) {
            send(exchange, 404, ApiError.UNKNOWN_FILE.body());
            return;
        }
        if (guarded.contains(sha)) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            try {
                // A missing header makes substring throw, which lands in the catch like a bad
                // pass; the null check then chooses PASS_REQUIRED over PASS_INVALID.
                Pass.verify(SignedEnvelope.parseCompact(auth.substring(Api.PASS_AUTH.length())), List.of(passKey.verifyKey()));
            } catch (Exception e) {
                send(exchange, 401, (auth == null ? ApiError.PASS_REQUIRED : ApiError.PASS_INVALID).body());
                return;
            }
        }
        // Only open-ended ranges are read: bytes=100- gives 100, the digits between the prefix and
        // the final dash.
        long from = range == null ? 0 : Long.parseLong(range.substring(6, range.length() - 1));
        byte[] body = Arrays.copyOfRange(bytes, (int) from, bytes.length);
        // For 1000 bytes from 100 the header reads bytes 100-999/1000, and the status below is
        // 206.
        if (from > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        // Each cut-off download uses up one count of cutShort; a body of one byte or none is
        // always sent whole.
        if (cutShort > 0 && body.length > 1) {
            cutShort--;
            // Length 0 asks for a chunked body, so no length is promised; half the body is flushed
            // and the throw leaves the exchange unclosed.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, 0);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            throw new IOException("cut short on purpose");
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = Json.bytes(body);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        // Stops at once, allowing no delay for exchanges in progress.
        http.stop(0);
    }
}
