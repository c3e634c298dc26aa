package com.jalneren.platform.client;

import com.jalneren.platform.client.clock.Ticker;
import com.jalneren.platform.client.clock.TimeSource;
import com.jalneren.platform.client.clock.TrustedClock;
import com.jalneren.platform.client.licence.Licence;
import com.jalneren.platform.client.licence.LicenceException;
import com.jalneren.platform.client.licence.LicenceStatus;
import com.jalneren.platform.client.module.ModuleInfo;
import com.jalneren.platform.client.module.ModuleLoader;
import com.jalneren.platform.client.module.ModuleStore;
import com.jalneren.platform.client.os.Protector;
import com.jalneren.platform.client.os.Registry;
import com.jalneren.platform.client.update.Progress;
import com.jalneren.platform.client.update.UpdateException;
import com.jalneren.platform.client.update.UpdateState;
import com.jalneren.platform.client.update.Updater;
import com.jalneren.platform.common.Nmod;
import com.jalneren.platform.common.Pass;
import com.jalneren.platform.common.PcIdentity;
import com.jalneren.platform.common.ReleaseList;
import com.jalneren.platform.common.SignedEnvelope;
import com.jalneren.platform.common.Versions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client platform: install, config, pc identity, trusted clock, licence, module store,
 * loader and updater, started together and closed together.
 */
public final class Platform implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(Platform.class.getName());

    /**
     * Startup options.
     *
     * @param root      the install folder
     * @param parent    the core's class loader
     * @param protector how the stored keys are protected
     * @param ticker    the trusted clock's ruler (monotonic time)
     * @param ourTime   the clock's primary source; {@code null} is our time server
     * @param publicTime public date sites; {@code null} is the configured ones
     * @param timing    licence timing parameters
     * @param background whether the platform runs its tick, renewal and update checks by itself;
     *                  with this on, {@link Platform#close() close} stops them
     */
    public record Options(Path root, ClassLoader parent, PlatformConfig config,
                          Protector protector, Registry registry, Ticker ticker,
                          TimeSource ourTime, List<TimeSource> publicTime,
                          Licence.Timing timing, Duration checkEvery,
                          boolean background, Path lockFile) {

        /** Options without a single-instance lock file. */
        public Options(Path root, ClassLoader parent, PlatformConfig config,
                       Protector protector, Registry registry, Ticker ticker,
                       TimeSource ourTime, List<TimeSource> publicTime,
                       Licence.Timing timing, Duration checkEvery, boolean background) {
            // A null lock file means start() takes no single-instance guard and close() has none
            // to release.
            this(root, parent, config, protector, registry, ticker, ourTime, publicTime,
                    timing, checkEvery, background, null);
        }

        /**
         * The real run, with the built-in config and the user's single-instance lock file.
         * A valid {@code ntm.core} system property replaces the core version.
         */
        public static Options defaults(Path root, ClassLoader parent) {
            PlatformConfig config = PlatformConfig.builtIn();
            // Only a value that Versions accepts replaces the core version; any other value is
            // silently ignored.
            String dev = System.getProperty("ntm.core");
            if (dev != null && Versions.isValid(dev)) {
                config = config.withCoreVersion(dev);
            }
            return new Options(root, parent, config,
                    Protector.platformDefault(), Registry.platformDefault(),
                    Ticker.system(), null, null,
                    Licence.Timing.DEFAULT, Duration.ofHours(1), true,
                    Install.userLockFile());
        }

        /** Swaps the single-instance lock file; {@code null} skips the guard. */
        public Options withLock(Path file) {
            return new Options(root, parent, config, protector, registry, ticker, ourTime,
                    publicTime, timing, checkEvery, background, file);
        }

        public Options withConfig(PlatformConfig other) {
            return new Options(root, parent, other, protector, registry, ticker, ourTime, publicTime,
                    timing, checkEvery, background, lockFile);
        }

        public Options withProtector(Protector other) {
            return new Options(root, parent, config, other, registry, ticker, ourTime, publicTime,
                    timing, checkEvery, background, lockFile);
        }

        public Options withRegistry(Registry other) {
            return new Options(root, parent, config, protector, other, ticker, ourTime, publicTime,
                    timing, checkEvery, background, lockFile);
        }

        public Options withTicker(Ticker other) {
            return new Options(root, parent, config, protector, registry, other, ourTime, publicTime,
                    timing, checkEvery, background, lockFile);
        }

        public Options withTime(TimeSource ours, List<TimeSource> publics) {
            return new Options(root, parent, config, protector, registry, ticker, ours, publics,
                    timing, checkEvery, background, lockFile);
        }

        public Options withTiming(Licence.Timing other, Duration checks) {
            return new Options(root, parent, config, protector, registry, ticker, ourTime, publicTime,
                    other, checks, background, lockFile);
        }

        public Options withBackground(boolean on) {
            return new Options(root, parent, config, protector, registry, ticker, ourTime, publicTime,
                    timing, checkEvery, on, lockFile);
        }
    }

    private final Install install;
    private final PlatformConfig config;
    private final ServerApi api;
    private final PcIdentity pc;
    private final TrustedClock clock;
    private final Licence licence;
    private final ModuleStore store;
    private final ModuleLoader loader;
    private final Updater updater;
    private final List<Consumer<PlatformEvent>> listeners = new CopyOnWriteArrayList<>();
    private final ReentrantLock updates = new ReentrantLock();
    private final ScheduledExecutorService scheduler;
    private final ScheduledExecutorService checker;
    /** The core version already announced as ready this run. */
    private volatile String coreReadyTold;
    /** The single-instance guard, held for the platform's life; {@code null} when the options skipped it. */
    private final SingleInstance single;

    /**
     * The order matters: the store must exist before the licence, which reads store::installed,
     * and the licence and clock must exist before the first module plan.
     */
    private Platform(Options options, SingleInstance held) throws IOException {
        this.install = new Install(options.root());
        // The state folder is created before the key store, clock and licence files are read or
        // written under it.
        Files.createDirectories(install.state());
        this.config = options.config();
        this.single = held;
        this.api = new ServerApi(config.server(), config.coreVersion());
        this.pc = PcKeyStore.loadOrCreate(install, options.protector());

        // A null option means the built-in source: our time server checked with the pass keys, and
        // one HTTP date source per configured site.
        TimeSource ours = options.ourTime() != null ? options.ourTime()
                : TimeSource.ourServer(api, config.passKeys());
        List<TimeSource> publics = options.publicTime() != null ? options.publicTime()
                : config.timeSites().stream().map(TimeSource::httpDate).toList();
        this.clock = new TrustedClock(install.clockFile(), options.registry(),
                options.ticker(), ours, publics);

        this.store = new ModuleStore(install, pc, config.coreVersion());
        this.licence = new Licence(install, config, api, pc, options.protector(), clock,
                store::installed, options.timing());
        // Platform listeners can only be added after start returns, so events emitted
        // synchronously during construction reach none of them.
        this.licence.addListener(status -> emit(new PlatformEvent.LicenceChanged(status)));
        this.updater = new Updater(install, config, api);
        this.loader = new ModuleLoader(store, options.parent(), this::emit,
                options.ticker()::nanoTime);

        // State from disk first, so the modules can be planned without the network.
        licence.load();
        clock.start();
        // The licence status is worked out once, after the clock has started and before the
        // modules are planned.
        licence.status();
        refreshModules();
        // This is registered after the first refresh, so the startup plan runs exactly once, from
        // the line above.
        licence.addPassListener(this::refreshModules);
        if (options.background()) {
            // These are daemon threads, so they never keep the JVM alive after the core exits.
            this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "ntm-platform");
                thread.setDaemon(true);
                return thread;
            });
            // Update checks get their own thread, so a slow download never delays the one-minute
            // tick or the renewal.
            this.checker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "ntm-updates");
                thread.setDaemon(true);
                return thread;
            });
            // When the licence reports that an update is needed, check at once on the update thread.
            licence.addUpdateNeededListener(() -> {
                // After close, the executor is shut down. Skipping here avoids a rejected task
                // from a late licence event.
                if (!checker.isShutdown()) {
                    checker.execute(this::backgroundCheck);
                }
            });
            licence.startAutoRenew(scheduler, Duration.ZERO);
            // A fixed delay means a slow tick pushes the next one back instead of stacking runs.
            scheduler.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.MINUTES);

            // scheduleWithFixedDelay rejects a delay of zero or less, so checkEvery must be at
            // least 1 ms. With 1 h the first check runs after 20 s, then hourly. With 5 s the
            // first check runs after 5 s.
            long every = options.checkEvery().toMillis();
            // The first check runs after at most 20 seconds, then every checkEvery.
            checker.scheduleWithFixedDelay(this::backgroundCheck,
                    Math.min(every, 20_000L), every, TimeUnit.MILLISECONDS);
        } else {
            this.scheduler = null;
            this.checker = null;
        }
    }

    public static Platform start(Path root, ClassLoader parent) throws IOException {
        return start(Options.defaults(root, parent));
    }

    /**
     * Starts the client, or refuses because one is running.
     *
     * <p>The lock is taken before anything that can fail, and released if startup fails.</p>
     */
    public static Platform start(Options options) throws IOException {
        // The lock is taken before the constructor touches any file, so a second instance fails
        // here without reading or writing state.
        SingleInstance held = options.lockFile() == null
                ? null : SingleInstance.acquire(options.lockFile());
        try {
            return new Platform(options, held);
        } catch (IOException | RuntimeException e) {
            // The lock is released on a failed start, so a later start in this process or another
            // can take it.
            if (held != null) {
                held.close();
            }
            throw e;
        }
    }

    public Install install() {
        return install;
    }

    public PlatformConfig config() {
        return config;
    }

    public Licence licence() {
        return licence;
    }

    public ModuleLoader modules() {
        return loader;
    }

    public Updater updater() {
        return updater;
    }

    public TrustedClock clock() {
        return clock;
    }

    public String pcId() {
        return pc.pcId();
    }

    public String coreVersion() {
        return config.coreVersion();
    }

    public void addListener(Consumer<PlatformEvent> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<PlatformEvent> listener) {
        listeners.remove(listener);
    }

    /**
     * The channel to ask: the pass's, which is signed by the server, before the saved one,
     * and the configured one last.
     */
    public String channel() {
        // A pass channel is preferred because the server signed it. A pass without a channel falls
        // through to the saved state.
        Optional<Pass> pass = licence.lastPass();
        if (pass.isPresent() && pass.get().channel() != null) {
            return pass.get().channel();
        }
        UpdateState state = UpdateState.load(install.updateFile(), config.channel(), config.bootVersion());
        return state.channel() != null ? state.channel() : config.channel();
    }

    /** Re-plans the loaded modules. Called at startup and whenever the pass changes. */
    public List<ModuleInfo> refreshModules() {
        // With no usable pass, the loader plans with null.
        return loader.refresh(modulesRelease(), licence.usablePass().orElse(null));
    }

    /**
     * The list the installed modules are taken from: the given list when it is for the running
     * core version, otherwise the stored release of that version, otherwise the given list.
     */
    private ReleaseList modulesFrom(ReleaseList channel) {
        // A channel release for another core version is never used for the running modules.
        if (channel != null && channel.version().equals(config.coreVersion())) {
            return channel;
        }
        // versionRelease is preferred. The coreRelease fallback is filtered because it may hold a
        // different version.
        Optional<Updater.Accepted> own = updater.versionRelease(config.coreVersion());
        if (own.isEmpty()) {
            own = updater.coreRelease(config.coreVersion())
                    .filter(a -> a.list().version().equals(config.coreVersion()));
        }
        // The result is null when the channel list is null and no stored release matches the
        // running version.
        return own.map(Updater.Accepted::list).orElse(channel);
    }

    public ReleaseList modulesRelease() {
        // Only stored releases are used here, so the modules can be planned without the network.
        return modulesFrom(updater.storedRelease(channel()).map(Updater.Accepted::list).orElse(null));
    }

    /**
     * Renews the pass now, then checks for updates. An update failing does not undo the renewal.
     */
    public LicenceStatus refreshLicence() throws LicenceException {
        // If the renewal fails, its exception propagates and no update check runs.
        LicenceStatus status = licence.renew();
        try {
            checkForUpdates(Progress.NONE);
        } catch (UpdateException e) {
            LOG.log(Level.INFO, "Update check after the licence refresh failed: " + e.getMessage());
        }
        return status;
    }

    /**
     * Checks for an update and installs what it finds.
     *
     * <p>Installing a core only saves it: the running core carries on until the next start.</p>
     */
    public void checkForUpdates(Progress progress) throws UpdateException {
        // This lock serialises manual and background checks. A check queued by the update-needed
        // listener during the renewal below waits until this one finishes.
        updates.lock();
        try {
            // Each check also samples the clock.
            clock.refresh();
            Updater.Accepted release = updater.fetchRelease(channel());
            ReleaseList list = release.list();
            // The modules come from the running core version's release, which may differ from the channel's.
            ReleaseList modules = modulesFrom(list);
            // The channel release's modules are fetched too, unless that version failed before.
            UpdateState before = UpdateState.load(install.updateFile(), channel(), config.bootVersion());
            // When list == modules, the channel release is the running one and is always fetched.
            // Otherwise a version recorded as failed is not downloaded again.
            boolean prefetch = list == modules || !before.hasFailed(list.version());
            // One renewal when the pass covers a module it holds no key for.
            Optional<Pass> pass = licence.usablePass();
            if (pass.isPresent() && (lacksKeys(modules, pass.get()) || (prefetch && lacksKeys(list, pass.get())))
                    && licence.hasKey()) {
                try {
                    licence.renew();
                } catch (LicenceException e) {
                    LOG.log(Level.INFO, "Pass not renewed for new module keys: " + e.getMessage());
                }
                // The pass is read again, so the installs below use the renewed keys if the
                // renewal worked.
                pass = licence.usablePass();
            }
            Optional<SignedEnvelope> envelope = licence.usablePassEnvelope();
            // Without both a pass and its envelope nothing is downloaded, but the loader is still
            // refreshed from what is stored.
            if (pass.isPresent() && envelope.isPresent()) {
                // This is a reference comparison: modulesFrom returns the same object when the
                // channel release is for the running version, so the list is not installed twice.
                if (modules != list) {
                    updater.installModules(modules, pass.get(), envelope.get(), progress);
                }
                if (prefetch) {
                    updater.installModules(list, pass.get(), envelope.get(), progress);
                }
            }
            loader.refresh(modules, pass.orElse(null));
            // Keep the files of both releases and those in use.
            Set<String> keep = new HashSet<>(loader.inUseFileNames());
            for (ReleaseList.Entry entry : modules.moduleFiles()) {
                keep.add(Nmod.fileName(entry.module(), entry.moduleVersion()));
            }
            store.cleanup(list, keep);
            updater.cleanDownloads(List.of(list, modules));
            // The state is read again just before it is written, rather than reusing the earlier
            // copy.
            UpdateState state = UpdateState.load(install.updateFile(), channel(), config.bootVersion());
            String version = list.version();
            // The running version is never reinstalled, and a version that has failed is skipped.
            if (!version.equals(config.coreVersion()) && !state.hasFailed(version)) {
                // The core is reinstalled when it is not the recorded current version, or when
                // verifyCore reports a problem for it.
                if (!version.equals(state.current()) || !updater.verifyCore(version).isEmpty()) {
                    updater.installCore(release, progress);
                    // The state is saved only after installCore returns. If the install throws,
                    // the version is not recorded.
                    state.withChannel(channel()).installed(version).save(install.updateFile());
                }
                // Each ready core version is announced once per run.
                if (!version.equals(coreReadyTold)) {
                    // The field is set before emit, so a check started by a listener does not
                    // announce the same version again. A different version is announced anew.
                    coreReadyTold = version;
                    emit(new PlatformEvent.CoreUpdateReady(version, list.notes()));
                }
            }
            // The release's boot files are staged for the next start; failing here is not fatal.
            try {
                // Boot files are staged on every check, including when no core was installed.
                updater.stageBoot(release, progress);
            } catch (UpdateException e) {
                LOG.log(Level.INFO, "New boot files not staged: " + e.getMessage());
            }
        } catch (IOException e) {
            throw new UpdateException("The update could not be saved: " + e.getMessage(), false, e);
        } finally {
            updates.unlock();
        }
    }

    /** Whether the release has a module the pass covers but holds no key for with the same hash. */
    private static boolean lacksKeys(ReleaseList list, Pass pass) {
        // A key for the right module and version but with a different hash counts as missing.
        for (ReleaseList.Entry entry : list.moduleFiles()) {
            if (pass.coversAny(entry.entitlements())
                    && pass.keyFor(entry.module(), entry.moduleVersion())
                    .filter(k -> k.sha256().equals(entry.sha256())).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records that the running core has started: writes its started marker and, for the
     * installed update, marks the update state as started once.
     */
    public void markStarted() {
        try {
            // The marker holds the start time in epoch milliseconds.
            Files.writeString(install.startedMarker(config.coreVersion()),
                    Long.toString(System.currentTimeMillis()));
            UpdateState state = UpdateState.load(install.updateFile(), channel(), config.bootVersion());
            // The started flag is set only when the running core is the recorded update, and only
            // once.
            if (config.coreVersion().equals(state.current()) && !state.startedOnce()) {
                state.started().save(install.updateFile());
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "started marker not written", e);
        }
    }

    private void tick() {
        try {
            // While the clock is unknown, retry a sample on the update thread, one at a time.
            if (!clock.known() && checker != null && !checker.isShutdown()) {
                // The flag stays set while a retry is queued or running, so at most one retry runs
                // at a time.
                if (clockAsk.compareAndSet(false, true)) {
                    checker.execute(() -> {
                        try {
                            if (clock.refresh()) {
                                // Newly learned time may change the licence and so the modules.
                                licence.status();
                                refreshModules();
                            }
                        } catch (RuntimeException e) {
                            LOG.log(Level.FINE, "clock refresh failed", e);
                        } finally {
                            // The flag is cleared in finally, so a failed retry does not block
                            // later ones.
                            clockAsk.set(false);
                        }
                    });
                }
            }
            // The status first; the idle module changes are applied after it.
            licence.status();
            loader.applyIdle();
        } catch (RuntimeException e) {
            // A failed tick must not stop the schedule.
            LOG.log(Level.WARNING, "platform tick failed", e);
        }
    }

    /** Whether a clock retry is queued or running. */
    private final AtomicBoolean clockAsk = new AtomicBoolean();

    /** The background update check; failures are only logged. */
    private void backgroundCheck() {
        try {
            checkForUpdates(Progress.NONE);
        } catch (UpdateException e) {
            LOG.log(Level.INFO, "Update check failed: " + e.getMessage());
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Update check failed", e);
        }
    }

    private void emit(PlatformEvent event) {
        // The copy-on-write list iterates a snapshot, so a listener may add or remove listeners
        // during emit. A failing listener does not stop the rest.
        for (Consumer<PlatformEvent> listener : listeners) {
            try {
                listener.accept(event);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "platform listener failed on " + event, e);
            }
        }
    }

    /** Stops the background work, flushes the clock and releases the single-instance lock. */
    @Override
    public void close() {
        // Renewal stops before its scheduler is shut down. shutdownNow interrupts running ticks
        // and checks.
        licence.stopAutoRenew();
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        if (checker != null) {
            checker.shutdownNow();
        }
        // A running tick, renewal, check or clock retry ends its writes before the clock is
        // flushed and the lock released; a download that ignores the interrupt is waited for
        // 10 s at most.
        try {
            if (scheduler != null) {
                scheduler.awaitTermination(10, TimeUnit.SECONDS);
            }
            if (checker != null) {
                checker.awaitTermination(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The clock is flushed after the background threads are stopped.
        clock.flush();
        if (single != null) {
            // The lock is released last, so no new instance can start before the clock file is
            // flushed.
            single.close();
        }
    }
}
