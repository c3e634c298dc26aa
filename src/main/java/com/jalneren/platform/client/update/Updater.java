package com.jalneren.platform.client.update;

import com.jalneren.platform.client.ApiException;
import com.jalneren.platform.client.Install;
import com.jalneren.platform.client.PlatformConfig;
import com.jalneren.platform.client.ServerApi;
import com.jalneren.platform.common.ApiError;
import com.jalneren.platform.common.Json;
import com.jalneren.platform.common.Pass;
import com.jalneren.platform.common.ReleaseList;
import com.jalneren.platform.common.Sha256;
import com.jalneren.platform.common.SignedEnvelope;
import com.jalneren.platform.common.VerifyException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Fetches, verifies and installs releases. Nothing is ever installed without
 * a verified signed release list, and content is checked against it - always
 * - so the downloads themselves do not have to be trusted.
 * <p>
 * The release list the server sends is never used unless its signature checks
 * out. A good list is also saved by version.
 */
public final class Updater {

    private static final Logger LOG = Logger.getLogger(Updater.class.getName());

    /** A short pause and retry are often enough for a dropped connection. */
    private static final int ATTEMPTS = 4;

    private final Install install;
    private final PlatformConfig config;
    private final ServerApi api;

    /** A server release list together with its verified signed form. */
    public record Accepted(SignedEnvelope envelope, ReleaseList list) {

        /** The id of this list: the hash of its signed payload. */
        public String id() {
            // The id is the hash of the signed payload, so two lists with the same signed content
            // share one id.
            return envelope.payloadSha256();
        }
    }

    public Updater(Install install, PlatformConfig config, ServerApi api) {
        this.install = install;
        this.config = config;
        this.api = api;
    }

    /**
     * Fetches and verifies the current release for one channel. The list is
     * stored freshly - but a list older than the stored one is refused.
     *
     * @throws UpdateException if it cannot be fetched or not verified.
     */
    public Accepted fetchRelease(String channel) throws UpdateException {
        // Without a server connection this fails the same way as a network error, with the flag
        // set to true; only unreachable-server failures carry true.
        if (api == null) {
            throw new UpdateException("The update server can't be reached.", true, null);
        }
        SignedEnvelope envelope;
        try {
            envelope = api.release(channel);
        } catch (IOException e) {
            throw new UpdateException("The update server can't be reached.", true, e);
        } catch (ApiException e) {
            // A server-side refusal keeps the server's own message and is flagged false, unlike a
            // network failure.
            throw new UpdateException(e.getMessage(), false, e);
        }
        // Only a verified list is ever looked at any further.
        ReleaseList list;
        try {
            // Verification comes before anything on disk is touched, so an unverified list never
            // replaces a stored one.
            list = ReleaseList.verify(envelope, config.releaseKeys());
        } catch (VerifyException e) {
            throw new UpdateException("The update could not be checked and is not used.", false, e);
        }
        // A list that is older than an already stored one is refused.
        Optional<Accepted> stored = storedRelease(channel);
        // Only a strictly older list is refused; one with the same publish time passes, so
        // fetching the same list twice works.
        if (stored.isPresent() && list.published() < stored.get().list().published()) {
            throw new UpdateException("The update server sent an older release list than this computer already has. It is not used.",
                    false, null);
        }
        try {
            // The channel file is written before the per-version file. A failed write is only
            // logged, and the verified list is still returned and used.
            Json.writeText(install.releaseFile(channel), envelope.toJson() + "\n");
            // Keep it by version too - unless a newer list for the same
            // version has already come in.
            Optional<Accepted> sameVersion = versionRelease(list.version());
            // The comparison uses <=, so a list with an equal publish time overwrites the stored
            // copy for its version.
            if (sameVersion.isEmpty() || sameVersion.get().list().published() <= list.published()) {
                Json.writeText(install.versionRelease(list.version()), envelope.toJson() + "\n");
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "release list not stored", e);
        }
        return new Accepted(envelope, list);
    }

    /** The stored list of that version, if it is on disk, verified and sound. */
    public Optional<Accepted> versionRelease(String version) {
        // A file stored under one version name but holding another version's list is treated as
        // absent.
        return readRelease(install.versionRelease(version)).filter(a -> a.list().version().equals(version));
    }

    /** The last stored list of that channel, if it is on disk, verified and sound. */
    public Optional<Accepted> storedRelease(String channel) {
        // Unlike the per-version lookup, this does not check the version, because a channel file
        // may hold any version.
        return readRelease(install.releaseFile(channel));
    }

    private Optional<Accepted> readRelease(Path file) {
        try {
            // A missing file means "nothing stored" and is not logged; only a file that exists but
            // fails is warned about.
            if (!Files.isRegularFile(file)) {
                return Optional.empty();
            }
            SignedEnvelope envelope = SignedEnvelope.fromJson(Files.readString(file));
            return Optional.of(new Accepted(envelope, ReleaseList.verify(envelope, config.releaseKeys())));
        } catch (IOException | VerifyException e) {
            // A stored list that no longer checks out is refused, not used.
            LOG.log(Level.WARNING, "stored release list refused: " + file, e);
            return Optional.empty();
        }
    }

    /**
     * Fetches the core files of a release and installs them as a new version.
     * What is already there is reused (only the changed parts are fetched), and
     * the file list is finally set up once all files check out.
     *
     * @throws UpdateException if a file cannot be fetched or checked.
     */
    public void installCore(Accepted release, Progress progress) throws UpdateException {
        ReleaseList list = release.list();
        // All core files are fetched and checked before the signed list is written into the
        // version. A version interrupted mid-download therefore has no stored list, and verifyCore
        // and launchSpec reject it.
        fetchAll(list.filesOf(ReleaseList.CORE), null, "Downloading version " + list.version(), progress);
        try {
            Json.writeText(install.coreRelease(list.version()), release.envelope().toJson() + "\n");
            // The launch part belongs to this signed file list. If it is not
            // shipped as a file, a stray one left lying in the folder must not
            // be used - start and verification work from the list instead.
            Path launch = install.launchFile(list.version());
            // Resolved paths are compared, so the list entry and the launch file match however the
            // entry path is spelled.
            boolean shipped = list.filesOf(ReleaseList.CORE).stream()
                    .anyMatch(f -> install.resolve(f.path()).equals(launch));
            if (!shipped) {
                Files.deleteIfExists(launch);
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new UpdateException("Version " + list.version() + " could not be set up: " + e.getMessage(),
                    false, e);
        }
    }

    /** Problems within an installed version - indicates missing or corrupt files. */
    public List<String> verifyCore(String version) {
        List<String> problems = new ArrayList<>();
        Optional<Accepted> release = readRelease(install.coreRelease(version));
        // The stored list must name the requested version; a list copied into another version's
        // place does not count.
        if (release.isEmpty() || !release.get().list().version().equals(version)) {
            problems.add("version " + version + " has no valid signed file list");
            return problems;
        }
        ReleaseList list = release.get().list();
        for (ReleaseList.Entry entry : list.filesOf(ReleaseList.CORE)) {
            Path file = install.resolve(entry.path());
            if (!matches(file, entry.size(), entry.sha256())) {
                problems.add(entry.path());
            }
        }
        // The launch part has to check out as well - otherwise only starting
        // would fail, and that looks like everything is fine.
        try {
            // A launch part that fails is reported as one problem message rather than ending the
            // check.
            launchSpec(list);
        } catch (IOException e) {
            problems.add(e.getMessage());
        }
        // A code file that does not belong to the version must not ride
        // along silently.
        for (Path extra : unexpectedCode(list)) {
            // Paths are reported with forward slashes, whatever the platform's separator.
            problems.add("unexpected file " + install.root().relativize(extra).toString().replace('\\', '/'));
        }
        return problems;
    }

    /**
     * How an installed version is started, read from its signed file list.
     *
     * @throws IOException if the spec is missing, does not belong to the
     *                     version, or does not check out.
     */
    public LaunchSpec launchSpec(String version) throws IOException {
        Optional<Accepted> release = readRelease(install.coreRelease(version));
        if (release.isEmpty() || !release.get().list().version().equals(version)) {
            throw new IOException("version " + version + " has no valid signed file list");
        }
        return launchSpec(release.get().list());
    }

    private LaunchSpec launchSpec(ReleaseList list) throws IOException {
        Map<Path, ReleaseList.Entry> listed = new HashMap<>();
        for (ReleaseList.Entry entry : list.filesOf(ReleaseList.CORE)) {
            // Keys come from install.resolve. The launch paths below must reach the same form for
            // the lookup to hit.
            listed.put(install.resolve(entry.path()), entry);
        }
        Path shipped = install.launchFile(list.version());
        // The launch part is either signed in the list itself or shipped as a
        // file that has to check out against that same list.
        LaunchSpec spec;
        try {
            if (list.launch() != null) {
                spec = LaunchSpec.from(list.launch());
            } else {
                // A shipped launch file counts only if the list names it and its size and hash
                // match. A file lying in the folder is never enough on its own.
                if (!listed.containsKey(shipped) || !matches(shipped, listed.get(shipped).size(), listed.get(shipped).sha256())) {
                    throw new IOException("the signed list of version " + list.version()
                            + " does not say how to start it");
                }
                // This is read only after the hash check above, so the bytes parsed are the signed
                // ones.
                spec = LaunchSpec.read(shipped);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("the launch part of version " + list.version()
                    + " can't be used: " + e.getMessage(), e);
        }
        // A launch part that points beside the signed list starts code that was
        // never looked at - refuse it, exactly like a check that does not pass.
        Path core = install.core(list.version());
        List<String> paths = new ArrayList<>(spec.classPath());
        paths.addAll(spec.modulePath());
        for (String path : paths) {
            Path file;
            try {
                // Normalising makes "lib/../a.jar" compare equal to the listed "a.jar". A "../"
                // that leaves the version folder ends up at a path the list does not hold, so it
                // is refused.
                file = core.resolve(path).normalize();
            } catch (InvalidPathException e) {
                throw new IOException("the launch part names a path that can't be used: " + path);
            }
            // Wildcards are refused: every path must be a file of the list.
            if (!path.contains("*") && listed.containsKey(file)) {
                continue;
            }
            throw new IOException("the launch part names " + path + ", which is not a file of the signed list");
        }
        return spec;
    }

    /** The kinds of files that make up code. */
    private static final Set<String> CODE_ENDINGS = Set.of(".jar", ".dll", ".exe", ".class", ".jmod");

    /**
     * Executable files in the version folder that do not belong to its signed
     * file list. They are not on the list, so nothing vouches for them.
     * Resource files count for nothing and are not reported.
     */
    private List<Path> unexpectedCode(ReleaseList list) {
        Path core = install.core(list.version());
        if (!Files.isDirectory(core)) {
            return List.of();
        }
        Set<Path> listed = new HashSet<>();
        for (ReleaseList.Entry entry : list.filesOf(ReleaseList.CORE)) {
            listed.add(install.resolve(entry.path()));
        }
        List<Path> extra = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(core)) {
            for (Path file : walk.filter(Files::isRegularFile).toList()) {
                // The ending is lowercased with Locale.ROOT, so "X.JAR" counts as code on any
                // system locale. A name without a dot is never code.
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                int dot = name.lastIndexOf('.');
                if (dot < 0 || !CODE_ENDINGS.contains(name.substring(dot))) {
                    continue;
                }
                // Normalised so the comparison uses the same form as the listed set.
                if (!listed.contains(file.normalize())) {
                    extra.add(file);
                }
            }
        } catch (IOException | UncheckedIOException e) {
            // A folder that can't be walked yields no report rather than an error.
            LOG.log(Level.FINE, "core folder unreadable", e);
        }
        return extra;
    }

    /**
     * Removes the unexpected code files of an installed version, keeping the
     * contents of what belongs to it.
     *
     * @return how many files were removed.
     */
    public int removeUnexpectedCode(String version) {
        Optional<Accepted> release = readRelease(install.coreRelease(version));
        if (release.isEmpty() || !release.get().list().version().equals(version)) {
            return 0;
        }
        int removed = 0;
        // The stored list must have verified and matched the version above. Otherwise nothing is
        // deleted and 0 is returned.
        for (Path extra : unexpectedCode(release.get().list())) {
            try {
                Files.deleteIfExists(extra);
                removed++;
                LOG.warning("Removed a file that does not belong to version " + version + ": " + extra);
            } catch (IOException e) {
                LOG.log(Level.WARNING, "could not remove " + extra, e);
            }
        }
        return removed;
    }

    /** The stored release list of that installed version, verified. */
    public Optional<Accepted> coreRelease(String version) {
        return readRelease(install.coreRelease(version));
    }

    /**
     * Stages the boot files that are new in {@code release} for the start next
     * time. They are fetched like every other file, checked against the signed
     * list, and only then staged.
     *
     * @return true, if something is now staged.
     * @throws UpdateException if the file cannot be fetched or checked.
     */
    public boolean stageBoot(Accepted release, Progress progress) throws UpdateException {
        List<ReleaseList.Entry> changed = BootFiles.changed(install, release.list());
        if (changed.isEmpty()) {
            return false;
        }
        List<Target> targets = new ArrayList<>();
        for (ReleaseList.Entry entry : changed) {
            // New boot files go to their staging paths, not over the files currently in use.
            targets.add(new Target(entry, BootFiles.stagedPath(install, entry.path())));
        }
        fetchTargets(targets, null, "Downloading the new starter", progress);
        try {
            // Staging is recorded only after every changed file has been fetched and checked.
            BootFiles.writeStaged(install, changed);
            return true;
        } catch (IOException e) {
            throw new UpdateException("The new starter could not be prepared.", false, e);
        }
    }

    /**
     * Fetches the module files of {@code list}, bound to the pass.
     *
     * <p>Only files the pass holds a matching key for, and that are not
     * already correct on disk, are downloaded. A module file the server
     * refuses for the pass is skipped.
     *
     * @return the entries of the files that were actually installed.
     * @throws UpdateException if a file cannot be fetched or checked.
     */
    public List<ReleaseList.Entry> installModules(ReleaseList list, Pass pass,
            SignedEnvelope passEnvelope, Progress progress) throws UpdateException {
        List<Target> targets = new ArrayList<>();
        for (ReleaseList.Entry entry : list.moduleFiles()) {
            // A file is wanted only if the pass has a key for its module and version whose hash
            // equals the entry's hash. A key for other content does not count.
            boolean keyed = pass.keyFor(entry.module(), entry.moduleVersion())
                    .filter(k -> k.sha256().equals(entry.sha256())).isPresent();
            Path file = install.resolve(entry.path());
            if (keyed && !matches(file, entry.size(), entry.sha256())) {
                targets.add(new Target(entry, file));
            }
        }
        List<ReleaseList.Entry> done = new ArrayList<>();
        long total = targets.stream().mapToLong(t -> t.entry().size()).sum();
        checkSpace(total);
        long base = 0;
        for (Target target : targets) {
            try {
                // The compact pass travels as the download authorisation, so the server can refuse
                // a file for this pass.
                fetch(target, "Pass " + passEnvelope.compact(), "Downloading modules", base, total, progress);
                done.add(target.entry());
            } catch (UpdateException e) {
                // Only the three pass-related refusals are tolerated. Any other API error, and
                // every network or local failure, stops the whole module install.
                if (!(e.getCause() instanceof ApiException api)
                        || (!api.is(ApiError.NOT_COVERED) && !api.is(ApiError.PASS_INVALID)
                        && !api.is(ApiError.PASS_REQUIRED))) {
                    throw e;
                }
                // A refused file simply remains missing.
                LOG.info("module file " + target.entry().path() + " refused: " + api.getMessage());
            }
            // The offset advances for a refused file too, so later files keep their place within
            // the total.
            base += target.entry().size();
        }
        return done;
    }

    /** One file to install: its entry and where it is supposed to be. */
    private record Target(ReleaseList.Entry entry, Path file) {
    }

    /** Fetches all files of a listing – except those that are already correct. */
    private void fetchAll(List<ReleaseList.Entry> entries, String auth, String text,
            Progress progress) throws UpdateException {
        List<Target> targets = new ArrayList<>();
        for (ReleaseList.Entry entry : entries) {
            targets.add(new Target(entry, install.resolve(entry.path())));
        }
        fetchTargets(targets, auth, text, progress);
    }

    /**
     * Fetches the missing and corrupt entries of {@code targets}, one after
     * the other, and installs them at their targets.
     */
    private void fetchTargets(List<Target> targets, String auth, String text, Progress progress)
            throws UpdateException {
        List<Target> missing = new ArrayList<>();
        for (Target target : targets) {
            if (!matches(target.file(), target.entry().size(), target.entry().sha256())) {
                missing.add(target);
            }
        }
        long total = missing.stream().mapToLong(t -> t.entry().size()).sum();
        checkSpace(total);
        long base = 0;
        for (Target target : missing) {
            fetch(target, auth, text, base, total, progress);
            base += target.entry().size();
        }
        // A final full update is sent even when nothing was missing; in that case it reports 0 of
        // 0.
        progress.update(text, total, total);
    }

    /**
     * Fetches one entry — resuming an incomplete download, retrying a broken
     * one — and installs it at its target. Every download is verified against
     * the signed list, which is what makes that safe: a partial download is
     * never mistaken for a complete one.
     */
    private void fetch(Target target, String auth, String text, long base, long total, Progress progress)
            throws UpdateException {
        if (api == null) {
            throw new UpdateException("The update server can't be reached.", true, null);
        }
        ReleaseList.Entry entry = target.entry();
        // Partial files are named by content hash, so one download serves every list and path that
        // wants the same bytes.
        Path part = install.downloads().resolve(entry.sha256() + ".part");
        IOException lastNetwork = null;
        boolean wrongContent = false;
        for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
            try {
                Files.createDirectories(part.getParent());
                long have = Files.isRegularFile(part) ? Files.size(part) : 0;
                // A partial file that is already in the right size has to
                // check out before it is trusted at all: a stale file of the
                // wrong content must not get stuck and keep the download from
                // finishing.
                if (have >= entry.size() && have > 0) {
                    // If the partial file fails this check, it is rewritten from the start on this
                    // try.
                    if (!checkPart(part, entry)) {
                        have = 0;
                        wrongContent = true;
                    }
                }
                // A zero-byte entry is always "downloaded", which creates or truncates the file so
                // the check below can find it.
                if (have < entry.size() || entry.size() == 0) {
                    // Failing to open the file is a problem on this computer,
                    // not of the download.
                    long offset = have;
                    OutputStream out;
                    try {
                        // At offset 0 the file is truncated, so a leftover partial file can't leak
                        // into the new one.
                        out = Files.newOutputStream(part, StandardOpenOption.CREATE,
                                StandardOpenOption.WRITE, offset > 0
                                        ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
                    } catch (IOException e) {
                        throw new LocalException(e);
                    }
                    long started;
                    try (out) {
                        // The stream's limit is offset plus the full size, which leaves room for a
                        // server that sends the whole file again. Progress is capped at the entry
                        // size per file.
                        started = api.download(entry.sha256(), auth, offset,
                                new LimitedStream(out, part, offset, entry.size()),
                                done -> progress.update(text,
                                        base + Math.min(done, entry.size()), total));
                    }
                    // A server that disregarded the offset sends the file
                    // whole: the old start has to be cut off again.
                    if (started == 0L && offset > 0) {
                        // started == 0 means the server began at byte 0. The first offset bytes
                        // are then a duplicate; for example, with offset 400 the bytes 0 to 399
                        // appear twice, and the first copy is cut.
                        dropPrefix(part, offset);
                    }
                }
                // This check alone decides whether the file is used, whatever path the bytes took
                // to get here.
                if (!checkPart(part, entry)) {
                    wrongContent = true;
                    // A damaged download is discarded entirely and fetched
                    // anew.
                    Files.deleteIfExists(part);
                    LOG.warning("download of " + entry.path() + " has the wrong content (try " + attempt + ")");
                    // A wrong-content retry starts from scratch, without the pause a network
                    // failure gets.
                    continue;
                }
                try {
                    // Moving the verified file into place is a local matter:
                    // a failure here is reported like a failed write.
                    Files.createDirectories(target.file().getParent());
                    try {
                        // An atomic move is tried first, so the target never appears half-written.
                        // Where the file system can't move atomically, a plain replacing move
                        // follows.
                        Files.move(part, target.file(), StandardCopyOption.REPLACE_EXISTING,
                                StandardCopyOption.ATOMIC_MOVE);
                    } catch (IOException e) {
                        Files.move(part, target.file(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    return;
                } catch (IOException e) {
                    throw new LocalException(e);
                }
            } catch (ApiException e) {
                // Server refusals are not retried; they end the fetch at once.
                throw new UpdateException(e.getMessage(), false, e);
            } catch (LocalException e) {
                // The message has to tell what is to be done - a disk that is
                // full is reported as such.
                throw new UpdateException(localProblem(e.getCause(), entry.size()), false, e.getCause());
            } catch (TooLongException e) {
                // Too many bytes counts as wrong content, not as a network failure, for the final
                // message.
                wrongContent = true;
                // The partial file is now surplus - without this a retry
                // would always find the same error.
                deleteQuietly(part);
            } catch (IOException e) {
                lastNetwork = e;
                LOG.log(Level.INFO, "download of " + entry.path() + " broke off (try " + attempt + ")", e);
                // The pauses grow with each try: 300, 600, 900 and 1200 ms over the four tries.
                sleep(300L * attempt);
            }
        }
        // If any try produced wrong content, that message wins over a network failure on a later
        // try.
        if (wrongContent) {
            throw new UpdateException("A downloaded file was damaged and is not used. Please try again later.", false, null);
        }
        throw new UpdateException("The download broke off. Check the internet connection and try again.",
                true, lastNetwork);
    }

    /**
     * Removes all left over partial downloads that do not belong to a file of
     * one of the {@code keep} lists. Everything that is still wanted stays on
     * disk, so its download can be resumed.
     */
    public void cleanDownloads(Collection<ReleaseList> keep) {
        Set<String> named = new HashSet<>();
        for (ReleaseList list : keep) {
            if (list != null) {
                // Null lists are skipped. Hashes from all lists are merged, so a part wanted by
                // any of them stays.
                list.files().forEach(f -> named.add(f.sha256() + ".part"));
            }
        }
        if (!Files.isDirectory(install.downloads())) {
            return;
        }
        try (DirectoryStream<Path> parts = Files.newDirectoryStream(install.downloads(), "*.part")) {
            for (Path part : parts) {
                // Only files matching "*.part" are looked at; other files in the folder are left
                // alone.
                if (!named.contains(part.getFileName().toString())) {
                    deleteQuietly(part);
                }
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "downloads folder unreadable", e);
        }
    }

    /**
     * Whether a download has the expected content. The file size alone proves
     * nothing - a wrong file of the right size passes for correct until the
     * hashing is through.
     */
    private static boolean checkPart(Path part, ReleaseList.Entry entry) throws IOException {
        return Files.isRegularFile(part) && Files.size(part) == entry.size()
                && Sha256.hex(part).equals(entry.sha256());
    }

    /** Cuts the first {@code prefix} bytes off a file. */
    private static void dropPrefix(Path file, long prefix) throws IOException {
        byte[] all = Files.readAllBytes(file);
        // The Math.min keeps the copy in range when the file is shorter than the prefix; it then
        // becomes empty. The whole file is held in memory for this.
        byte[] rest = Arrays.copyOfRange(all, (int) Math.min(prefix, all.length), all.length);
        Files.write(file, rest);
    }

    /** The server sent more bytes than the signed list allows. */
    private static final class TooLongException extends IOException {
        TooLongException() {
            super("more bytes than the list says");
        }
    }

    /**
     * A problem on this computer - a disk that is full, a file that is locked
     * or not accessible.
     */
    private static final class LocalException extends IOException {
        LocalException(IOException cause) {
            super(cause.getMessage(), cause);
        }

        @Override
        public synchronized IOException getCause() {
            // The cast holds because the only constructor takes an IOException as the cause.
            return (IOException) super.getCause();
        }
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it. The retry loop itself
            // keeps going.
            Thread.currentThread().interrupt();
        }
    }

    /** Reserved beyond the list's sizes - a full disk is no fun to deal with. */
    private static final long RESERVE = 64L * 1024 * 1024;

    /**
     * Makes sure there is enough room for the missing files - before the first
     * byte is actually downloaded. Without this the download fills the whole
     * disk and only then fails. This is only a safeguard: if the check itself
     * fails, nothing is blocked.
     */
    private void checkSpace(long bytes) throws UpdateException {
        // When nothing is missing, nothing is checked, even if the disk is full.
        if (bytes <= 0) {
            return;
        }
        long free = usableSpace();
        long needed = bytes + RESERVE;
        // -1 means the space could not be read, and then nothing is blocked. For example, 100 MiB
        // missing needs 164 MiB free.
        if (free >= 0 && free < needed) {
            throw new UpdateException(spaceText(needed), false, null);
        }
    }

    /** The free space on this computer's installation target, if it is readable. */
    private long usableSpace() {
        try {
            Path root = install.root();
            Files.createDirectories(root);
            // The root is created first so the file store can be found on a fresh install.
            return Files.getFileStore(root).getUsableSpace();
        } catch (IOException | RuntimeException e) {
            // Then nothing is measured instead: a faulty reading must not
            // block the install. The fitting error shows up later anyway.
            return -1;
        }
    }

    private String spaceText(long needed) {
        Path drive = install.root().getRoot();
        // Shifting by 20 gives whole MiB, rounded down and at least 1; for example, 171,966,464
        // bytes gives 164 MB.
        return "There is not enough free space on " + (drive == null ? "the disk" : drive.toString())
                + " for the update (" + Math.max(1, needed >> 20) + " MB needed). Free some space"
                + " and start NosTale Manager again.";
    }

    /**
     * Writing to the installation target failed. If the reason really is a
     * full disk, the message says so - anything else points at a file that is
     * locked or not accessible, for example by antivirus software.
     */
    private String localProblem(IOException cause, long size) {
        long free = usableSpace();
        // The threshold is the file size plus 16 MiB, but the message asks for the size plus 64
        // MiB. For a 10 MiB file, under 26 MiB free counts as a full disk, and the message asks
        // for 74 MB.
        if (free >= 0 && free < size + RESERVE / 4) {
            return spaceText(size + RESERVE);
        }
        String file = cause instanceof FileSystemException fs && fs.getFile() != null
                ? " (" + fs.getFile() + ")" : "";
        return "A file of NosTale Manager can't be written" + file + ". Another program, such as an"
                + " antivirus, may be using it. Wait a moment and start NosTale Manager again.";
    }

    /** A file is only there if its size and signed hash match. */
    public static boolean matches(Path file, long size, String sha256) {
        try {
            return Files.isRegularFile(file) && Files.size(file) == size
                    && Sha256.hex(file).equals(sha256);
        } catch (IOException e) {
            // A file that can't be read counts as not matching, so it is fetched again.
            return false;
        }
    }

    /**
     * Hands the downloaded bytes to the partial file and stops before the file
     * would grow beyond what the signed list allows.
     */
    private static final class LimitedStream extends OutputStream {

        private final OutputStream out;
        private final long limit;
        private long written;

        LimitedStream(OutputStream out, Path part, long offset, long size) {
            this.out = out;
            this.written = offset;
            // written starts at offset, so the limit allows exactly size more bytes. With offset
            // 400 and size 1000, writes stop past 1400 in total.
            this.limit = offset + size;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // The whole write is refused before any part of it reaches the file, so the partial
            // file never exceeds the limit.
            if (written + len > limit) {
                // This is the server's data - not a local problem
                throw new TooLongException();
            }
            // Also on this computer things can fail - and then they have to be
            // told apart from a broken download, or a locked or full file is
            // reported as if the server had made a mistake.
            try {
                out.write(b, off, len);
            } catch (IOException e) {
                throw new LocalException(e);
            }
            written += len;
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }
    }
}
