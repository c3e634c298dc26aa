package com.jalneren.platform.common;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A release's files and launch settings, signed whole.
 *
 * <p>
 * Every listed file carries its size and SHA-256.
 * </p>
 */
public record ReleaseList(
        int format,
        String version,
        long published,
        String minCore,
        String minBoot,
        String notes,
        Launch launch,
        List<Entry> files) {

    /** Files under {@code core/<version>/}. */
    public static final String CORE = "core";
    /** Module files under {@code modules/}. */
    public static final String MODULE = "module";
    /** Files under {@code app/}. */
    public static final String BOOT = "boot";

    public ReleaseList {
        // Null files becomes an empty list. List.copyOf makes the list immutable and throws on a
        // null element.
        files = files == null ? List.of() : List.copyOf(files);
    }

    /**
     * One file of the release.
     *
     * <p>
     * Core files lie under {@code core/<version>/}, boot files under {@code app/}, module files are
     * {@code modules/<id>-<version>.nmod} and list the entitlements they need.
     * </p>
     */
    public record Entry(
            String path,
            long size,
            String sha256,
            String kind,
            String module,
            String moduleVersion,
            List<String> entitlements) {

        public Entry {
            // Unlike the other lists, null stays null. Core and boot entries carry none, and
            // validate catches a module entry without entitlements.
            entitlements = entitlements == null ? null : List.copyOf(entitlements);
        }

        /** A file under {@code core/<released version>/}. */
        public static Entry core(String path, long size, String sha256) {
            return new Entry(path, size, sha256, CORE, null, null, null);
        }

        /** A file under {@code app/}. */
        public static Entry boot(String path, long size, String sha256) {
            return new Entry(path, size, sha256, BOOT, null, null, null);
        }

        /** A sealed module file. */
        public static Entry module(String path, long size, String sha256, String module, String moduleVersion,
                                   List<String> entitlements) {
            return new Entry(path, size, sha256, MODULE, module, moduleVersion, entitlements);
        }

        public boolean isModule() {
            return MODULE.equals(kind);
        }
    }

    public record Launch(
            String mainClass,
            List<String> classPath,
            List<String> modulePath,
            List<String> addModules,
            List<String> jvmArgs) {

        /**
         * Absent launch lists become empty, immutable lists.
         */
        public Launch {
            classPath = classPath == null ? List.of() : List.copyOf(classPath);
            modulePath = modulePath == null ? List.of() : List.copyOf(modulePath);
            addModules = addModules == null ? List.of() : List.copyOf(addModules);
            jvmArgs = jvmArgs == null ? List.of() : List.copyOf(jvmArgs);
        }
    }

    /** A copy with another publish timestamp. */
    public ReleaseList withPublished(long time) {
        // Not validated here; sign validates before signing.
        return new ReleaseList(format, version, time, minCore, minBoot, notes, launch, files);
    }

    /** This release's module files, in listed order. */
    public List<Entry> moduleFiles() {
        return files.stream().filter(Entry::isModule).toList();
    }

    /** This release's files of one kind, in listed order. */
    public List<Entry> filesOf(String kind) {
        // Exact, case-sensitive match on kind.
        return files.stream().filter(f -> kind.equals(f.kind())).toList();
    }

    // ---- sign and verify ----------------------------------------------------

    public SignedEnvelope sign(SigningKey releaseKey) {
        validate();
        // The "release" label keeps an envelope signed as another document type from being read as
        // a release list.
        return SignedEnvelope.sign(SignedEnvelope.RELEASE, Json.bytes(this), releaseKey);
    }

    public static ReleaseList verify(SignedEnvelope envelope, Collection<VerifyKey> trustedReleaseKeys)
            throws VerifyException {
        byte[] payload = envelope.verify(SignedEnvelope.RELEASE, trustedReleaseKeys);
        try {
            // Parse and validate failures both arrive as IllegalArgumentException and leave as a
            // VerifyException.
            ReleaseList list = Json.read(payload, ReleaseList.class);
            list.validate();
            return list;
        } catch (IllegalArgumentException e) {
            throw new VerifyException("release list refused: " + e.getMessage(), e);
        }
    }

    /** Checks the format, every version, and every file's path, size, hash and kind. */
    public void validate() {
        if (format != 1) {
            throw new IllegalArgumentException("format " + format);
        }
        if (!Versions.isValid(version)) {
            throw new IllegalArgumentException("bad version: " + version);
        }
        if (minCore != null && !Versions.isValid(minCore)) {
            throw new IllegalArgumentException("bad minCore: " + minCore);
        }
        if (minBoot != null && !Versions.isValid(minBoot)) {
            throw new IllegalArgumentException("bad minBoot: " + minBoot);
        }
        Set<String> seen = new HashSet<>();
        // "id version" pairs seen so far.
        Set<String> moduleVersions = new HashSet<>();
        for (Entry f : files) {
            if (f == null) {
                throw new IllegalArgumentException("empty file entry");
            }
            String path = f.path();
            if (!Names.isSafePath(path)) {
                throw new IllegalArgumentException("bad path: " + path);
            }
            // Paths are compared without case, as on a case-insensitive file system.
            if (!seen.add(path.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("path twice: " + path);
            }
            // Size zero is allowed; only a negative size is refused.
            if (f.size() < 0 || !Names.isSha256(f.sha256())) {
                throw new IllegalArgumentException("bad size or sha256: " + path);
            }
            // A missing kind becomes "", so the switch falls to default and throws.
            String kind = f.kind() == null ? "" : f.kind();
            switch (kind) {
                case CORE -> {
                    // For version 2.1.0 a core path looks like core/2.1.0/lib/a.jar; a path under
                    // another release's core folder is refused.
                    if (!path.startsWith(CORE + "/" + version + "/") || f.module() != null) {
                        throw new IllegalArgumentException("a core file lies under " + CORE + "/" + version + "/: " + path);
                    }
                }
                case BOOT -> {
                    if (!path.startsWith("app/") || f.module() != null) {
                        throw new IllegalArgumentException("a boot file lies under app/: " + path);
                    }
                }
                case MODULE -> {
                    // The path must name the same module and version as the entry.
                    if (!Names.isId(f.module()) || !Versions.isValid(f.moduleVersion())) {
                        throw new IllegalArgumentException("bad module id or version: " + path);
                    }
                    // Module "abc" at 1.2.0 must lie at exactly modules/abc-1.2.0.nmod.
                    if (!path.equals("modules/" + Nmod.fileName(f.module(), f.moduleVersion()))) {
                        throw new IllegalArgumentException("a module file is modules/<module>-<version>.nmod: "
                                + path);
                    }
                    // At least one entitlement, each a valid id.
                    if (f.entitlements() == null || f.entitlements().isEmpty()
                            || !f.entitlements().stream().allMatch(Names::isId)) {
                        throw new IllegalArgumentException("a module file needs entitlements: " + path);
                    }
                    if (!moduleVersions.add(f.module() + " " + f.moduleVersion())) {
                        throw new IllegalArgumentException("module version twice: " + path);
                    }
                }
                default -> throw new IllegalArgumentException("bad kind '" + f.kind() + "': " + path);
            }
        }
    }
}
