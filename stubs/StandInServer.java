/*
 * A stand-in for the licence and update server, for development on this machine only. It is not
 * the real server: it publishes one release at start (in place of the operator's publishing
 * tool), serves its signed list and files, answers the time, and refuses every licence, since it
 * holds no pass key. It listens on loopback.
 *
 * Run from the project folder after `mvn -B package`:
 *   java -cp "target/platform.jar:target/lib/*" stubs/StandInServer.java [--port 8080]
 *        [--channel stable] --version 1.0.0 --main <class> [--min-boot V] [--min-core V]
 *        [--notes TEXT] [--key stubs/release-key.json]
 *        --core FILE ... --boot FILE ... --module FILE=entitlement,entitlement ...
 * Core jars go on the launch class path in the order given.
 */

import com.jalneren.platform.common.Api;
import com.jalneren.platform.common.ApiError;
import com.jalneren.platform.common.Json;
import com.jalneren.platform.common.Nmod;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Publishes one signed release list built from the files named on the command line, and answers
 * HTTP requests for it on loopback. main pairs each --name with the argument after it into a list
 * per name, and one picks the last value given or a default. The constructor reads every core,
 * boot and module file through keep, which stores its bytes under their SHA-256 hex, and lists
 * each file with its size and digest. Jar names among the core files form the launch class path in
 * the order given, and module names and versions come from each file's Nmod header. handle routes
 * by method and path to the channel's signed list, the time, file bytes by digest, or an error. A
 * Range of bytes=N- with N inside the file gets a 206 with the tail; any other request for a
 * non-module file gets the whole file.
 */
public final class StandInServer {

    private final String channel;
    private final SignedEnvelope release;
    /** sha256 to the file's bytes. */
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> moduleFiles = new HashSet<>();

    private StandInServer(Map<String, List<String>> options) throws Exception {
        channel = one(options, "channel", "stable");
        String version = one(options, "version", null);
        List<ReleaseList.Entry> entries = new ArrayList<>();
        List<String> classPath = new ArrayList<>();
        for (String file : options.getOrDefault("core", List.of())) {
            String name = Path.of(file).getFileName().toString();
            entries.add(ReleaseList.Entry.core(ReleaseList.CORE + "/" + version + "/" + name, size(file), keep(file)));
            if (name.endsWith(".jar")) classPath.add(name);
        }
        for (String file : options.getOrDefault("boot", List.of())) {
            entries.add(ReleaseList.Entry.boot("app/" + Path.of(file).getFileName(), size(file), keep(file)));
        }
        for (String spec : options.getOrDefault("module", List.of())) {
            int eq = spec.lastIndexOf('=');
            if (eq < 0) throw new IllegalArgumentException("--module FILE=entitlement,...: " + spec);
            String file = spec.substring(0, eq);
            Nmod.Header header = Nmod.readHeader(Files.readAllBytes(Path.of(file)));
            String sha = keep(file);
            moduleFiles.add(sha);
            entries.add(ReleaseList.Entry.module("modules/" + Nmod.fileName(header.module(), header.version()),
                    size(file), sha, header.module(), header.version(),
                    Arrays.asList(spec.substring(eq + 1).split(","))));
        }
        ReleaseList list = new ReleaseList(1, version, Instant.now().getEpochSecond(),
                one(options, "min-core", null), one(options, "min-boot", null), one(options, "notes", null),
                new ReleaseList.Launch(one(options, "main", null), classPath, null, null, null), entries);
        release = list.sign(SigningKey.read(Path.of(one(options, "key", "stubs/release-key.json"))));
        System.out.println("Published " + version + " on channel " + channel + " with " + entries.size() + " files");
    }

    public static void main(String[] args) throws Exception {
        Map<String, List<String>> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) throw new IllegalArgumentException("not an option: " + args[i]);
            options.computeIfAbsent(args[i].substring(2), k -> new ArrayList<>()).add(args[i + 1]);
        }
        StandInServer stand = new StandInServer(options);
        int port = Integer.parseInt(one(options, "port", "8080"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stand::handle);
        server.start();
        System.out.println("The stand-in server listens on port " + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            // The time sites: any HEAD is answered with the Date header alone.
            if (method.equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
            } else if (path.equals(Api.TIME) && method.equals("GET")) {
                send(exchange, 200, Json.bytes(new Api.TimeResponse(Instant.now().getEpochSecond())));
            } else if (path.equals(Api.REDEEM) || path.equals(Api.RENEW) || path.equals(Api.RESET)) {
                lease(exchange);
            } else if (path.startsWith(Api.RELEASE) && method.equals("GET")) {
                if (path.substring(Api.RELEASE.length()).equals(channel)) {
                    send(exchange, 200, release.toJson().getBytes(StandardCharsets.UTF_8));
                } else {
                    error(exchange, ApiError.UNKNOWN_CHANNEL);
                }
            } else if (path.startsWith(Api.FILE) && method.equals("GET")) {
                file(exchange, path.substring(Api.FILE.length()));
            } else {
                error(exchange, ApiError.NOT_FOUND);
            }
        }
    }

    /** It knows no licence: every readable request is an unknown key. */
    private void lease(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            error(exchange, ApiError.METHOD_NOT_ALLOWED);
            return;
        }
        byte[] body = exchange.getRequestBody().readNBytes(Api.MAX_PUBLIC_BODY + 1);
        try {
            if (body.length > Api.MAX_PUBLIC_BODY) throw new IllegalArgumentException("too long");
            Json.read(body, Api.LeaseRequest.class);
        } catch (IllegalArgumentException e) {
            error(exchange, ApiError.BAD_REQUEST);
            return;
        }
        error(exchange, ApiError.UNKNOWN_KEY);
    }

    private void file(HttpExchange exchange, String sha) throws IOException {
        byte[] bytes = files.get(sha);
        if (bytes == null) {
            error(exchange, ApiError.UNKNOWN_FILE);
        } else if (moduleFiles.contains(sha)) {
            // It trusts no pass key, so no pass opens a module file.
            error(exchange, exchange.getRequestHeaders().containsKey("Authorization")
                    ? ApiError.PASS_INVALID : ApiError.PASS_REQUIRED);
        } else {
            long from = rangeStart(exchange.getRequestHeaders().getFirst("Range"));
            if (from > 0 && from < bytes.length) {
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
                send(exchange, 206, Arrays.copyOfRange(bytes, (int) from, bytes.length));
            } else {
                send(exchange, 200, bytes);
            }
        }
    }

    /** The N of {@code bytes=N-}, or 0. */
    private static long rangeStart(String range) {
        if (range == null || !range.startsWith("bytes=") || !range.endsWith("-")) return 0;
        try {
            return Long.parseLong(range.substring("bytes=".length(), range.length() - 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void error(HttpExchange exchange, ApiError error) throws IOException {
        send(exchange, error.status(), Json.bytes(error.body()));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String keep(String file) throws IOException {
        byte[] bytes = Files.readAllBytes(Path.of(file));
        String sha = Sha256.hex(bytes);
        files.put(sha, bytes);
        return sha;
    }

    private static long size(String file) throws IOException {
        return Files.size(Path.of(file));
    }

    private static String one(Map<String, List<String>> options, String name, String otherwise) {
        List<String> values = options.get(name);
        return values == null ? otherwise : values.get(values.size() - 1);
    }
}
