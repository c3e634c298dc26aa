package com.jalneren.platform.client;

import com.jalneren.platform.common.Names;
import com.jalneren.platform.common.Nmod;

import java.nio.file.Path;

/**
 * Where everything sits under the install root.
 *
 * <p>Manager-owned paths are fixed below the root (app, runtime, core/&lt;ver&gt;, modules,
 * state, downloads). Anything that comes from outside travels as a relative path and is checked
 * by {@link #resolve(String)}, so it can't point outside this root.</p>
 */
public record Install(Path root) {

    public Install {
        root = root.toAbsolutePath().normalize();
    }

    /** The per-user default root. */
    public static Path defaultRoot() {
        String appData = System.getenv("LOCALAPPDATA");
        if (appData != null && !appData.isBlank()) {
            return Path.of(appData, "NosTale Manager");
        }
        return Path.of(System.getProperty("user.home"), ".nostale-manager-install");
    }

    public Path app() { return root.resolve("app"); }
    public Path appNext() { return app().resolve(".next"); }
    public Path runtime() { return root.resolve("runtime"); }
    public Path coreRoot() { return root.resolve("core"); }
    public Path core(String version) { return coreRoot().resolve(version); }
    public Path modules() { return root.resolve("modules"); }
    public Path moduleFile(String module, String version) { return modules().resolve(Nmod.fileName(module, version)); }
    /** The files that come with a module. */
    public Path moduleDiskFiles(String module, String version) {
        return modules().resolve(".files").resolve(module + "-" + version);
    }
    public Path downloads() { return root.resolve("downloads"); }
    public Path state() { return root.resolve("state"); }
    public Path state(String file) { return state().resolve(file); }
    public Path pcFile() { return state("pc.json"); }
    public Path licenceFile() { return state("licence.json"); }
    public Path passFile() { return state("pass.json"); }
    public Path renewalFile() { return state("renewal.json"); }

    /**
     * One manager per Windows user: the lock sits in the per-user default root, not in this
     * install's root.
     */
    public static Path userLockFile() {
        return defaultRoot().resolve("manager.lock");
    }
    public Path clockFile() { return state("clock.json"); }
    public Path updateFile() { return state("update.json"); }
    public Path releaseFile(String channel) { return state("release-" + channel + ".json"); }

    /** What this copy installed, and what it ran. */
    public Path versionRelease(String version) { return state("release-v" + version + ".json"); }
    public Path startedMarker(String version) { return state("started-" + version + ".ok"); }
    public Path coreRelease(String version) { return core(version).resolve("release.json"); }
    public Path launchFile(String version) { return core(version).resolve("launch.properties"); }

    /** Resolves an external relative path below the root, refusing anything that could step outside. */
    public Path resolve(String listPath) {
        if (!Names.isSafePath(listPath)) {
            throw new IllegalArgumentException("unsafe path: " + listPath);
        }
        Path resolved = root.resolve(listPath).normalize();
        if (!resolved.startsWith(root)) {
            throw new IllegalArgumentException("path leaves the install: " + listPath);
        }
        return resolved;
    }
}
