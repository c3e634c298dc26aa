package com.jalneren.platform.client.boot;

import com.google.gson.annotations.SerializedName;
import com.jalneren.platform.client.Install;
import com.jalneren.platform.client.PlatformConfig;
import com.jalneren.platform.client.update.BootFiles;
import com.jalneren.platform.client.update.LaunchSpec;
import com.jalneren.platform.client.update.Progress;
import com.jalneren.platform.client.update.UpdateException;
import com.jalneren.platform.client.update.UpdateState;
import com.jalneren.platform.client.update.Updater;
import com.jalneren.platform.common.Codec;
import com.jalneren.platform.common.Json;
import com.jalneren.platform.common.Names;
import com.jalneren.platform.common.Pass;
import com.jalneren.platform.common.PcIdentity;
import com.jalneren.platform.common.ReleaseList;
import com.jalneren.platform.common.SignedEnvelope;
import com.jalneren.platform.common.Versions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Boot's startup decision. Everything here is best-effort: the Boot starts the
 * NosTale Manager without the internet whenever a version is already installed on this PC.
 *
 * <p>One pass:
 * <ol>
 *   <li>read state/update.json — what is current, what failed, which channel;</li>
 *   <li>ask for the release list — for the version and the self-update rules;</li>
 *   <li>stage a newer Boot if one is published;</li>
 *   <li>install an unseen version when the release list names one;</li>
 *   <li>fetch the per-user modules when a pass is on this PC;</li>
 *   <li>pick the version to start, verify and repair it, launch it, and fall back to the
 *       previous version if it does not start.</li>
 * </ol>
 */
public final class BootFlow {

    /**
     * Each run ends in one of these kinds. STILL_STARTING means the core was launched and is still
     * alive, but its start marker did not appear within startWait.
     */
    private static final Logger LOG = Logger.getLogger(BootFlow.class.getName());

    public enum Kind { STARTED, STILL_STARTING, SELF_UPDATE, FAILED }

    /**
     * version is null when nothing was chosen or started. notes is set only when this run
     * installed the version that then started or is still starting.
     */
    public record Result(Kind kind, String version, String message, String notes) { }

    private final Install install;
    private final PlatformConfig config;
    private final Updater updater;
    private final CoreLauncher launcher;
    private final Progress progress;
    private final Duration startWait;

    /**
     * Set for STARTED and TIMEOUT, so the Boot can wait for a process that may still come up. It
     * stays null when the core exited.
     */
    private CoreLauncher.Running started;

    /** Launch attempts per version. */
    static final int LAUNCH_TRIES = 3;

    public BootFlow(Install install, PlatformConfig config, Updater updater, CoreLauncher launcher,
                    Progress progress, Duration startWait) {
        this.install = install;
        this.config = config;
        this.updater = updater;
        this.launcher = launcher;
        this.progress = progress;
        this.startWait = startWait;
    }

    /** Runs the whole startup flow; blocks until the core is up, or the Boot gives up. */
    public Result run() throws InterruptedException {
        UpdateState state = UpdateState.load(install.updateFile(),
                config.channel(), config.bootVersion());
        // Channel precedence: the verified pass first, then the channel stored in the state, then
        // the configured one.
        String channel = channelFromPass().orElse(state.channel() != null ? state.channel() : config.channel());
        state = state.withChannel(channel).withBoot(config.bootVersion());

        // With no current version recorded, the newest installed version that verifies is picked
        // before any network call, so an offline start still has something to launch.
        if (state.current() == null) state = recover(state);

        String notes = null;
        // Why the release list could not be used. Shown when nothing installed can
        // be started either, so the message names the cause.
        String updateProblem = null;
        progress.update("Looking for updates", 0, 0);
        Updater.Accepted release = null;
        try {
            release = updater.fetchRelease(channel);
        } catch (UpdateException e) {
            LOG.log(Level.INFO, "No release list: " + e.getMessage()); // offline start
            updateProblem = e.getMessage();
        }

        if (release != null) {
            ReleaseList list = release.list();
            // True only when the list names a minimum Boot and this Boot's version is below it.
            boolean bootTooOld = list.minBoot() != null
                    && Versions.compare(config.bootVersion(), list.minBoot()) < 0;
            // A newer Boot is staged first. When this Boot is too old, the run ends so the
            // staged one can take over; if that needed update fails, the run stops here.
            try {
                boolean staged = updater.stageBoot(release, progress);
                // A batch staged by an earlier run also counts, so a too-old Boot still hands over
                // when nothing new was staged on this run.
                if (bootTooOld && (staged || BootFiles.hasStaged(install))) {
                    // The state is saved before handing over, so the next Boot keeps the chosen
                    // channel and Boot version.
                    save(state);
                    return new Result(Kind.SELF_UPDATE, null,
                            "The starter is updated first.", null);
                }
            } catch (UpdateException e) {
                if (bootTooOld) return new Result(Kind.FAILED, null,
                        "The starter must be updated first, but the download failed. " + e.getMessage(), null);
                LOG.log(Level.INFO, "New boot files not staged: " + e.getMessage()); // the manager part still runs
            }
            String version = list.version();
            // A version that failed before is installed anyway when the minimum core version requires it.
            boolean required = list.minCore() != null
                    && (state.current() == null || Versions.compare(state.current(), list.minCore()) < 0);
            // Install when the listed version is not the current one and has not failed before, or
            // when it is required. Example: current 1.2, list 1.3 marked failed, minCore 1.3:
            // required, so 1.3 is installed again.
            if (!version.equals(state.current()) && (!state.hasFailed(version) || required)) {
                try {
                    updater.installCore(release, progress);
                    state = state.installed(version);
                    notes = list.notes();
                    // Saved right after the install, so a crash before the launch still leaves the
                    // new version as current.
                    save(state);
                } catch (UpdateException e) {
                    LOG.log(Level.WARNING, "Version " + version + " not installed: " + e.getMessage());
                    updateProblem = e.getMessage();
                }
            }
            // Modules are fetched with every successful release check: best-effort,
            // never blocking the start.
            fetchModules(list);
            // The installed version is below the required minimum: say what happened and
            // what the client can do.
            if (list.minCore() != null && state.current() != null
                    && Versions.compare(state.current(), list.minCore()) < 0)
                return new Result(Kind.FAILED, state.current(),
                        "This version of NosTale Manager can't be used any more, and the new"
                                + " one could not be installed or started. "
                                + (updateProblem != null ? updateProblem + " " : "")
                                + "Start NosTale Manager again. If this keeps happening, contact us"
                                + " and send the files in " + install.state() + ".", null);
        }
        // The state decides which version is tried first. At most three rounds, each
        // starting one version; a version that does not start falls back to the previous one.
        String standIn = null;
        // Why the flow stood in or gave up, so the advice matches the real cause: a
        // Manager that won't launch is not always just damage (a file in use, an
        // antivirus hit), and "wait and try again" is the useful word then.
        String localProblem = null;
        for (int round = 0; round < 3; round++) {
            String version = standIn != null ? standIn : state.current();
            if (version == null) return new Result(Kind.FAILED, null,
                    updateProblem != null ? "Nothing is installed yet. " + updateProblem
                            + " Connect to the internet and start again."
                            : "Nothing is installed yet. Connect to the internet and start again.", null);

            // Damaged files are re-downloaded from the version's own release list when the
            // server has it; otherwise the version is treated as not started.
            List<String> problems = updater.verifyCore(version);
            // Unexpected code is removed first. Verification runs again only when something was
            // removed, because removal alone may clear the problems without a download.
            if (!problems.isEmpty() && updater.removeUnexpectedCode(version) > 0)
                problems = updater.verifyCore(version);
            if (!problems.isEmpty()) {
                LOG.warning("Version " + version + " has damaged or missing files: " + problems);
                // The release fetched on this run is reused when it is for this version. Otherwise
                // the version's own release is asked for, which may be empty when offline.
                Optional<Updater.Accepted> own = release != null && release.list().version().equals(version)
                        ? Optional.of(release) : updater.coreRelease(version);
                // When the repair fails or there is no release, the problems remain, and the
                // version is handled like one that did not start.
                if (own.isPresent()) try {
                    updater.installCore(own.get(), progress);
                    problems = updater.verifyCore(version);
                } catch (UpdateException e) {
                    LOG.log(Level.INFO, "repair of " + version + " failed: " + e.getMessage());
                }
            }
            if (problems.isEmpty()) {
                Path marker = install.startedMarker(version);
                // launch deletes the marker before starting, so a marker left by an earlier run
                // cannot count as a start.
                CoreLauncher.Running running = launch(version, marker);
                if (running == null) {
                    // The installed version could not be started on this PC at all —
                    // most often a file in use or an antivirus hit.
                    localProblem = "NosTale Manager " + version + " could not be started on this"
                            + " PC just now. A file of it may be in use, or an antivirus program"
                            + " may be checking it. Wait a moment and start again.";
                    if (standIn == null && state.previous() != null && !state.previous().equals(version)) {
                        LOG.warning("Starting " + state.previous() + " this once; " + version + " could not be launched");
                        standIn = state.previous();
                        continue;
                    }
                    save(state);
                    return new Result(Kind.FAILED, version, localProblem, null);
                }
                CoreLauncher.Outcome outcome = running.await(marker, startWait);
                if (outcome != CoreLauncher.Outcome.EXITED) started = running; // kept so the Boot can wait for it
                if (outcome == CoreLauncher.Outcome.STARTED) {
                    if (standIn != null) return new Result(Kind.STARTED, version, "", null); // a stand-in start leaves the state alone
                    // Reload the state, as it may have changed meanwhile; the version is
                    // marked started only while it is still the current one.
                    state = UpdateState.load(install.updateFile(), channel, config.bootVersion());
                    if (version.equals(state.current())) state = state.started();
                    save(state);
                    // Runs only after a confirmed start, so older versions stay on disk while the
                    // new one is unproven.
                    removeOlderCores(version);
                    return new Result(Kind.STARTED, version, "", notes);
                }
                // On a timeout the state is left unmarked: neither started nor failed.
                if (outcome == CoreLauncher.Outcome.TIMEOUT) return new Result(Kind.STILL_STARTING, version, "", notes);
                LOG.warning("Version " + version + " ended before it had started");
            }
            if (standIn != null) {
                // Both the current version and the stand-in failed; the message
                // describes the stand-in.
                save(state);
                return new Result(Kind.FAILED, version, localProblem != null ? localProblem
                        : "NosTale Manager could not be started. Please try again; if it keeps"
                                + " failing, contact us.", null);
            }
            // There is no different previous version to fall back to.
            if (state.previous() == null || state.previous().equals(version))
                {   save(state);
                    return new Result(Kind.FAILED, version, "NosTale Manager " + version
                        + " could not be started. Please try again; if it keeps failing, contact us.", null);
            }
            // The version did not start: mark it failed and fall back to the previous one.
            // The state is saved before the next launch.
            LOG.warning("Falling back from " + version + " to " + state.previous());
            state = state.fellBack();
            save(state);
            // The notes belonged to the version that just failed.
            notes = null;
        }
        // Reached only when all three rounds fell back without returning.
        return new Result(Kind.FAILED, state.current(), "NosTale Manager could not be started.", null);
    }

    /**
     * Set through launchRetryWait() before run().
     */
    private Duration launchRetryWait = Duration.ofSeconds(2);

    /** The pause between launch tries; two seconds by default. */
    public BootFlow launchRetryWait(Duration wait) { this.launchRetryWait = wait; return this; }

    /**
     * Tries to launch the version up to three times, with a short pause between tries.
     * Returns the running process, or null after three failures.
     */
    private CoreLauncher.Running launch(String version, Path marker) throws InterruptedException {
        // An IOException from launchSpec, from deleting the marker or from start counts as one
        // failed try. With the default pause, three failures wait 4 s in all before returning
        // null.
        for (int attempt = 1; attempt <= LAUNCH_TRIES; attempt++) try {
            LaunchSpec spec = updater.launchSpec(version);
            Files.deleteIfExists(marker);
            progress.update("Starting NosTale Manager " + version, 0, 0);
            return launcher.start(install, version, spec);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Version " + version + " could not be launched (try " + attempt + ")", e);
            // No pause after the last try.
            if (attempt < LAUNCH_TRIES) Thread.sleep(launchRetryWait.toMillis());
        }
        return null;
    }

    /** The started core, when this flow launched one. */
    public Optional<CoreLauncher.Running> started() { return Optional.ofNullable(started); }

    // --- helpers -------------------------------------------------------------------------

    /** The channel from the installed, verified pass, when it names a valid one. */
    private Optional<String> channelFromPass() {
        // A missing, unreadable or unverifiable pass yields empty. The failure is logged at FINE
        // only, and the caller falls back to the stored channel.
        try {
            if (Files.isRegularFile(install.passFile())) {
                var envelope = SignedEnvelope.fromJson(Files.readString(install.passFile()));
                String channel = Pass.verify(envelope, config.passKeys()).channel();
                // A channel that fails Names.isId is ignored, just like a missing one.
                if (Names.isId(channel)) return Optional.of(channel);
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "no channel from the pass", e);
        }
        return Optional.empty();
    }

    /**
     * Fetches the modules for this user, when a pass for this PC is installed here.
     * Every failure only logs: the start matters more than the modules.
     */
    private void fetchModules(ReleaseList list) {
        try {
            if (!Files.isRegularFile(install.passFile())
                    || !Files.isRegularFile(install.pcFile())) return;
            var envelope = SignedEnvelope.fromJson(Files.readString(install.passFile()));
            var pass = Pass.verify(envelope, config.passKeys());
            var pc = Json.readFile(install.pcFile(), PcPublic.class);
            // The pass must be bound to this PC: the id derived from the stored public key has to
            // equal pass.pc(). Otherwise nothing is fetched.
            if (!PcIdentity.pcId(Codec.unb64(pc.publicKey())).equals(pass.pc())) return;
            updater.installModules(list, pass, envelope, progress);
        } catch (Exception e) {
            LOG.log(Level.INFO, "Module files not fetched by Boot: " + e.getMessage());
        }
    }

    /**
     * The JSON field is named "public", which is a Java keyword, hence the mapping.
     */
    private record PcPublic(@SerializedName("public") String publicKey) { }

    /** No current version in the state: the newest installed version that verifies is used. */
    private UpdateState recover(UpdateState state) {
        List<String> versions = new ArrayList<>();
        if (Files.isDirectory(install.coreRoot())) {
            try (var dirs = Files.newDirectoryStream(install.coreRoot())) {
                for (Path dir : dirs) {
                    String name = dir.getFileName().toString();
                    if (Versions.isValid(name) && Files.isDirectory(dir)) versions.add(name);
                }
            } catch (IOException e) { LOG.log(Level.FINE, "core folder unreadable", e); }
        }
        // Newest first, by Versions.ORDER.
        versions.sort(Comparator.comparing((String v) -> v, Versions.ORDER).reversed());
        for (String version : versions)
            if (updater.verifyCore(version).isEmpty())
                return new UpdateState(1, state.channel(), version, null, true, state.boot(), state.failed());
        // No version verifies: current stays null, and the launch loop ends with "Nothing is
        // installed yet".
        return state;
    }

    /** Removes the installed versions older than the running one. */
    private void removeOlderCores(String running) {
        if (!Files.isDirectory(install.coreRoot())) return;
        try (var dirs = Files.newDirectoryStream(install.coreRoot())) {
            for (Path dir : dirs) {
                String name = dir.getFileName().toString();
                // Only folders with a valid version name that are strictly older are removed. The
                // running version, newer ones and unrelated folders stay.
                if (Versions.isValid(name) && Versions.compare(name, running) < 0) deleteTree(dir);
            }
        } catch (IOException e) { LOG.log(Level.INFO, "old core folders not removed", e); }
    }

    private static void deleteTree(Path folder) {
        try (var walk = Files.walk(folder)) {
            // Reverse order deletes children before their parents. The first failure stops the
            // rest of that folder.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
        } catch (IOException e) { LOG.log(Level.INFO, "not removed: " + folder, e); }
    }

    private void save(UpdateState state) {
        // A failed write only logs. The run continues with the state held in memory.
        try { state.save(install.updateFile()); }
        catch (IOException e) { LOG.log(Level.WARNING, "update.json not written", e); }
    }
}
