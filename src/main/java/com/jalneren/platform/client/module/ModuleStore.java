package com.jalneren.platform.client.module;

import com.jalneren.platform.client.Install;
import com.jalneren.platform.common.Api;
import com.jalneren.platform.common.ModuleDescriptor;
import com.jalneren.platform.common.ModuleKeys;
import com.jalneren.platform.common.Names;
import com.jalneren.platform.common.Nmod;
import com.jalneren.platform.common.Pass;
import com.jalneren.platform.common.PcIdentity;
import com.jalneren.platform.common.ReleaseList;
import com.jalneren.platform.common.Sha256;
import com.jalneren.platform.common.VerifyException;
import com.jalneren.platform.common.Versions;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The modules folder next to the core, and its logic.
 *
 * <p>{@link #choose} merges downloaded files and release view into one
 * list — positive as well as negative: "not covered", "not downloaded",
 * "no pass". {@link #open} turns the chosen file (and only that one)
 * into a working module.
 */
public final class ModuleStore {

    private static final Logger LOG = Logger.getLogger(ModuleStore.class.getName());
    /** modules/&lt;id&gt;-&lt;version&gt;.nmod */
    private static final Pattern FILE =
            Pattern.compile("([a-z0-9][a-z0-9-]{0,31})-([0-9]{1,9}(?:\\.[0-9]{1,9}){0,3})\\.nmod");

    private final Install install;
    private final PcIdentity pc;
    private final String coreVersion;

    public ModuleStore(Install install, PcIdentity pc, String coreVersion) {
        this.install = install;
        this.pc = pc;
        this.coreVersion = coreVersion;
    }

    /**
     * One per module — what to do with it and what the row says.
     *
     * @param entry which entry this is about (the downloaded one, if available)
     * @param state what you can do with it
     * @param covered of its entitlements the ids your pass runs
     * @param key your key — only with {@code LOADED}
     * @param message the reason shown with its state
     */
    public record Choice(
            String id,
            ReleaseList.Entry entry,
            ModuleInfo.State state,
            Set<String> covered,
            Pass.WrappedKey key,
            String message) {}

    /** The module does not open — with the state to show. */
    public static final class OpenException extends Exception {
        private final ModuleInfo.State state;

        OpenException(ModuleInfo.State state, String message, Throwable cause) {
            super(message, cause);
            this.state = state;
        }

        public ModuleInfo.State state() {
            return state;
        }
    }

    /** Available module files, read from their names. Only regular files count. */
    public List<Api.Installed> installed() {
        List<Api.Installed> found = new ArrayList<>();
        // A missing folder means no modules, not an error.
        if (!Files.isDirectory(install.modules())) {
            return found;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(install.modules(), "*.nmod")) {
            for (Path file : files) {
                // Example: tools-1.2.3.nmod gives id tools and version 1.2.3. Ids are 1–32 chars
                // and can't start with a hyphen. Versions have 1–4 numeric parts. In a-1-2.nmod
                // the id is a-1 and the version is 2.
                Matcher m = FILE.matcher(file.getFileName().toString());
                // Names that don't match are skipped silently, and so are directories named
                // *.nmod.
                if (m.matches() && Files.isRegularFile(file)) {
                    found.add(new Api.Installed(m.group(1), m.group(2)));
                }
            }
        } catch (IOException e) {
            // On a read failure the files found so far are still returned.
            LOG.log(Level.WARNING, "modules folder unreadable", e);
        }
        found.sort(Comparator.comparing(Api.Installed::module).thenComparing(Api.Installed::version, Versions.ORDER));
        return found;
    }

    // ---- Diff values ----

    /**
     * One choice per module in the release list. The newest version that is
     * already downloaded is preferred; without one, the newest release counts.
     */
    public List<Choice> choose(ReleaseList release, Pass pass) {
        // A LinkedHashMap keeps the release list's order of first appearance, so choices come out
        // in that order.
        Map<String, List<ReleaseList.Entry>> byId = new LinkedHashMap<>();
        for (ReleaseList.Entry entry : release.moduleFiles()) {
            byId.computeIfAbsent(entry.module(), k -> new ArrayList<>()).add(entry);
        }
        List<Choice> choices = new ArrayList<>();
        for (Map.Entry<String, List<ReleaseList.Entry>> group : byId.entrySet()) {
            String id = group.getKey();
            List<ReleaseList.Entry> versions = new ArrayList<>(group.getValue());
            // Newest first; the sort is stable, so versions that compare equal keep their list
            // order.
            versions.sort((a, b) -> Versions.compare(b.moduleVersion(), a.moduleVersion()));
            ReleaseList.Entry newest = versions.get(0);

            ReleaseList.Entry present = null;
            // The first hit is the newest downloaded version, even if a newer release isn't
            // downloaded.
            for (ReleaseList.Entry entry : versions) {
                if (Files.isRegularFile(install.resolve(entry.path()))) {
                    present = entry;
                    break;
                }
            }
            // Without a file, name target (and state) by the newest release.
            ReleaseList.Entry shown = present != null ? present : newest;

            // Without a pass every module is NO_PASS with nothing covered, even with its file
            // present.
            if (pass == null) {
                // Without a pass nothing can be opened.
                choices.add(new Choice(
                        id, shown, ModuleInfo.State.NO_PASS, Set.of(), null, "The licence must be valid to open this module."));
                continue;
            }
            // Intersection in the entry's order. Example: entitlements [tools, stats] with pass
            // modules {stats, x} gives [stats].
            Set<String> covered = new LinkedHashSet<>(shown.entitlements());
            covered.retainAll(pass.modules());
            // Coverage comes from the downloaded version's entitlements if one exists, else from
            // the newest.
            if (covered.isEmpty()) {
                choices.add(new Choice(
                        id, shown, ModuleInfo.State.NOT_IN_LICENCE, Set.of(), null, "Not in your licence."));
            } else if (present == null) {
                choices.add(new Choice(id, newest, ModuleInfo.State.NOT_DOWNLOADED, covered, null, "Not downloaded yet."));
            } else {
                // The pass's key must match the downloaded file's hash.
                ReleaseList.Entry file = present;
                // The key must be for this exact version and this exact file hash; a key for
                // another build gives NO_PASS.
                Pass.WrappedKey key = pass.keyFor(id, file.moduleVersion())
                        .filter(k -> k.sha256().equals(file.sha256()))
                        .orElse(null);
                if (key == null) {
                    choices.add(new Choice(id, file, ModuleInfo.State.NO_PASS, covered, null,
                            "The licence doesn't carry this module's key yet. Press \"Refresh licence\"."));
                } else {
                    choices.add(new Choice(id, file, ModuleInfo.State.LOADED, covered, key, ""));
                }
            }
        }
        return choices;
    }

    // ---- loading and open up ----

    /**
     * Open the selected file (unwrap key, decrypt, verify) and build the class
     * loader.
     *
     * @param parent the parent class loader for the module
     */
    public LoadedModule open(Choice choice, ClassLoader parent) throws OpenException {
        // Only LOADED choices from choose() with a key are accepted here.
        if (choice.state() != ModuleInfo.State.LOADED || choice.key() == null) {
            throw new IllegalArgumentException("module " + choice.id() + " can't be opened: " + choice.state());
        }
        ReleaseList.Entry entry = choice.entry();

        byte[] bytes;
        try {
            bytes = Files.readAllBytes(install.resolve(entry.path()));
        } catch (IOException e) {
            throw new OpenException(ModuleInfo.State.DAMAGED, "The module file can't be read.", e);
        }
        // The hash is checked before any unwrapping or decrypting.
        String sha = Sha256.hex(bytes);
        if (!sha.equals(entry.sha256())) {
            throw new OpenException(
                    ModuleInfo.State.DAMAGED,
                    "The module file is damaged. It is downloaded again at the next update check.",
                    null);
        }

        // Starts as null so finally wipes only a key that unwrap actually returned.
        byte[] moduleKey = null;
        Nmod.Contents contents;
        try {
            moduleKey = ModuleKeys.unwrap(choice.key().key(), pc, entry.module(), entry.moduleVersion());
            contents = Nmod.unpack(bytes, moduleKey);
        } catch (VerifyException e) {
            // Key binding, signature or format failed; the cause tells why.
            throw new OpenException(
                    ModuleInfo.State.DAMAGED,
                    "The module could not be opened on this computer. Press \"Refresh licence\".",
                    e);
        } finally {
            if (moduleKey != null) {
                // Zeroed after unpacking, whether it succeeded or failed.
                Arrays.fill(moduleKey, (byte) 0);
            }
        }

        // The file must hold the module and version the release names.
        ModuleDescriptor descriptor = contents.descriptor();
        // Rejects a file whose contents name a different module or version than its release entry.
        if (!descriptor.id().equals(entry.module())
                || Versions.compare(descriptor.version(), entry.moduleVersion()) != 0) {
            throw new OpenException(
                    ModuleInfo.State.DAMAGED, "The module file holds another module than the release names.", null);
        }
        // Below minCore the message asks for an update; otherwise it gives the generic message.
        if (!descriptor.runsOn(coreVersion)) {
            throw new OpenException(
                    ModuleInfo.State.WRONG_CORE,
                    descriptor.minCore() != null
                                    && Versions.compare(coreVersion, descriptor.minCore()) < 0
                            ? "This module needs manager version " + descriptor.minCore()
                                    + " or newer. Restart the manager to update."
                            : "This module doesn't run on manager version " + coreVersion + ".",
                    null);
        }

        // Narrowed to the descriptor's own entitlements. Example: descriptor [stats] with choice
        // covered [tools, stats] gives [stats].
        Set<String> covered = new LinkedHashSet<>(descriptor.entitlements());
        covered.retainAll(choice.covered());

        // Unpack assets to disk → module class loader can load them from there.
        Path diskFolder = null;
        // Without assets no folder is created and diskFolder stays null.
        Map<String, byte[]> disk = contents.diskFiles();
        if (!disk.isEmpty()) {
            diskFolder = install.moduleDiskFiles(entry.module(), entry.moduleVersion());
            try {
                writeDiskFiles(diskFolder, disk);
            } catch (IOException e) {
                throw new OpenException(
                        ModuleInfo.State.DAMAGED,
                        "The module's files could not be written to " + diskFolder + ".",
                        e);
            }
        }
        // Only non-disk files in memory — memory usage is then proportional to the code.
        Map<String, byte[]> memory = new LinkedHashMap<>();
        // Entries under files/ stay out of memory; the class loader finds assets in diskFolder.
        contents.entries().forEach((name, data) -> {
            if (!name.startsWith(Nmod.FILES_FOLDER)) {
                memory.put(name, data);
            }
        });
        // The loader is named id-version, for example tools-1.2.3.
        ModuleClassLoader loader = new ModuleClassLoader(
                entry.module() + "-" + entry.moduleVersion(), memory, diskFolder, parent);
        return new LoadedModule(descriptor, covered, loader, diskFolder, sha);
    }

    /**
     * Write assets only if missing or different. Each target path is checked
     * to stay inside the module folder.
     */
    private static void writeDiskFiles(Path folder, Map<String, byte[]> files) throws IOException {
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Checked twice: the name itself, then the normalized path. For example, ../x
            // normalizes outside the folder and is rejected.
            if (!Names.isSafePath(file.getKey())) {
                throw new IOException("unsafe file name in module: " + file.getKey());
            }
            Path target = folder.resolve(file.getKey()).normalize();
            if (!target.startsWith(folder)) {
                throw new IOException("unsafe file name in module: " + file.getKey());
            }
            // Unchanged files are skipped, so reopening doesn't rewrite them; the comparison reads
            // the whole file.
            if (Files.isRegularFile(target) && Arrays.equals(Files.readAllBytes(target), file.getValue())) {
                continue;
            }
            Files.createDirectories(target.getParent());
            // Written to a .tmp sibling first, so an interrupted write doesn't leave a
            // half-written target.
            Path temp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.write(temp, file.getValue());
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---- Garbage collection ----

    /**
     * Remove module files and unpacked file folders that no longer
     * appear in the current release — old versions after a module update.
     * Files of currently loaded modules ({@code inUse}) are kept.
     */
    public void cleanup(ReleaseList release, Set<String> inUse) {
        // Every version listed in the release is kept, not only the newest.
        Set<String> valid = new HashSet<>();
        for (ReleaseList.Entry entry : release.moduleFiles()) {
            valid.add(Nmod.fileName(entry.module(), entry.moduleVersion()));
        }
        // Delete module files
        if (!Files.isDirectory(install.modules())) {
            // Without a modules folder the asset folders aren't checked either.
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(install.modules(), "*.nmod")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                // inUse keeps the files of open modules even after the release dropped them.
                if (valid.contains(name) || inUse.contains(name)) {
                    continue;
                }
                try {
                    Files.deleteIfExists(file);
                } catch (IOException e) {
                    // The file may still be open; a later cleanup tries again.
                    LOG.log(Level.FINE, "old module file not removed: " + file, e);
                }
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "modules folder unreadable", e);
        }
        // Delete unpacked asset folders accordingly.
        Path unpacked = install.modules().resolve(".files");
        // A folder name plus .nmod is matched against the same names, so an asset folder stays
        // exactly when that file name would.
        if (!Files.isDirectory(unpacked)) {
            return;
        }
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(unpacked)) {
            for (Path dir : dirs) {
                String name = dir.getFileName().toString() + ".nmod";
                // Plain files in .files are skipped.
                if (!Files.isDirectory(dir) || valid.contains(name) || inUse.contains(name)) {
                    continue;
                }
                deleteTree(dir);
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "unpacked module files unreadable", e);
        }
    }

    private static void deleteTree(Path folder) {
        try (Stream<Path> walk = Files.walk(folder)) {
            // Reverse order deletes children before their parents. The list is built before
            // deleting; the first failure ends the whole tree.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "not removed (in use?): " + folder, e);
        }
    }
}
