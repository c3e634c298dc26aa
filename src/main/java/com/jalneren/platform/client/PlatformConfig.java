package com.jalneren.platform.client;

import com.jalneren.platform.common.VerifyKey;
import com.jalneren.platform.common.Versions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The environment the platform runs against: where the server is, which keys verify it, and
 * which channel and versions this install considers its own.
 *
 * <p>Loaded from the jar's {@code platform.properties}.</p>
 *
 * <p>Key entries are {@code kid:publicKeyB64}, comma separated.</p>
 *
 * @param server       the server address, no trailing slash
 * @param channel      the initial channel
 * @param passKeys     the keys that can sign a pass
 * @param releaseKeys  the keys that can sign a release
 * @param timeSites    the public date sites of the clock; may be empty
 * @param coreVersion  the version of the core
 * @param bootVersion  the version of the boot files
 */
public record PlatformConfig(
        URI server,
        String channel,
        List<VerifyKey> passKeys,
        List<VerifyKey> releaseKeys,
        List<URI> timeSites,
        String coreVersion,
        String bootVersion,
        // A local development environment: plain http is allowed and the server override is honoured.
        boolean local
) {
    public static final String RESOURCE = "platform.properties";

    public PlatformConfig {
        // copyOf makes the lists immutable and throws on a null list or a null element.
        passKeys = List.copyOf(passKeys);
        releaseKeys = List.copyOf(releaseKeys);
        timeSites = List.copyOf(timeSites);
        if (!Versions.isValid(coreVersion) || !Versions.isValid(bootVersion)) {
            throw new IllegalArgumentException("bad coreVersion or bootVersion");
        }
        String text = server.toString();
        if (text.endsWith("/")) {
            server = URI.create(text.substring(0, text.length() - 1));
        }
        // Only local environments may use a server that is not https.
        if (!local && !"https".equalsIgnoreCase(server.getScheme())) {
            throw new IllegalArgumentException("the server address must be https, not " + server);
        }
    }

    /** Without the local flag: the config counts as local. */
    public PlatformConfig(URI server, String channel, List<VerifyKey> passKeys,
                          List<VerifyKey> releaseKeys, List<URI> timeSites,
                          String coreVersion, String bootVersion) {
        // This form sets local to true, so any scheme is accepted.
        this(server, channel, passKeys, releaseKeys, timeSites, coreVersion, bootVersion, true);
    }

    /**
     * The packaged environment.
     *
     * <p>{@code -Dntm.server} replaces the server address in local environments.</p>
     */
    public static PlatformConfig builtIn() {
        return builtIn(System.getProperty("ntm.server"));
    }

    /** Testable form: the override is a parameter, not the process' real property. */
    static PlatformConfig builtIn(String serverOverride) {
        Properties properties = new Properties();
        // The name has no leading slash, so it resolves next to this class, in
        // com/jalneren/platform/client.
        try (InputStream in = PlatformConfig.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(RESOURCE + " is missing from the client jar");
            }
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return parse(properties, serverOverride);
    }

    /**
     * The override is honoured only for the {@code local} environments; a packaged
     * environment keeps the address the file ships.
     */
    public static PlatformConfig parse(Properties p, String serverOverride) {
        // A blank override is ignored, and the override is used only when the properties say
        // local=true.
        if (serverOverride != null && !serverOverride.isBlank()
                && Boolean.parseBoolean(p.getProperty("local", "false").trim())) {
            // The caller's Properties are copied, not changed.
            Properties copy = new Properties();
            copy.putAll(p);
            copy.setProperty("server", serverOverride.trim());
            return parse(copy);
        }
        return parse(p);
    }

    public static PlatformConfig parse(Properties p) {
        // Missing keys take these defaults. The constructor then validates the versions and the
        // server scheme.
        return new PlatformConfig(
                URI.create(p.getProperty("server", "").trim()),
                p.getProperty("channel", "stable").trim(),
                keys(p.getProperty("passKeys", "")),
                keys(p.getProperty("releaseKeys", "")),
                list(p.getProperty("timeSites", "")).stream().map(URI::create).toList(),
                p.getProperty("coreVersion", "0.0.0").trim(),
                p.getProperty("bootVersion", "1.0.0").trim(),
                Boolean.parseBoolean(p.getProperty("local", "false").trim()));
    }

    /** Same settings, other address. */
    public PlatformConfig withServer(URI other) {
        return new PlatformConfig(other, channel, passKeys, releaseKeys, timeSites,
                coreVersion, bootVersion, local);
    }

    /** Same settings, other core version. */
    public PlatformConfig withCoreVersion(String version) {
        return new PlatformConfig(server, channel, passKeys, releaseKeys, timeSites,
                version, bootVersion, local);
    }

    /** {@code kid:key,kid:key} back into the form the properties carry. */
    public static String keysText(List<VerifyKey> keys) {
        // An empty key list gives an empty string, which keys() reads back as an empty list.
        StringBuilder out = new StringBuilder();
        for (VerifyKey key : keys) {
            if (!out.isEmpty()) {
                out.append(',');
            }
            out.append(key.kid()).append(':').append(key.publicB64());
        }
        return out.toString();
    }

    private static List<VerifyKey> keys(String text) {
        List<VerifyKey> keys = new ArrayList<>();
        for (String item : list(text)) {
            int colon = item.indexOf(':');
            // This rejects an item with no colon or an empty kid. The key is everything after the
            // first colon, so it may itself contain colons.
            if (colon <= 0) {
                throw new IllegalArgumentException("a key is kid:publicKey, not " + item);
            }
            keys.add(VerifyKey.of(item.substring(0, colon), item.substring(colon + 1)));
        }
        return keys;
    }

    private static List<String> list(String text) {
        List<String> items = new ArrayList<>();
        // Blank items are dropped and the rest are trimmed: "a, ,b" gives [a, b], and "" gives [].
        for (String item : text.split(",")) {
            if (!item.isBlank()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
