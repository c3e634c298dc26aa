package com.jalneren.platform.client.module;

import com.jalneren.platform.client.PlatformEvent;
import com.jalneren.platform.common.Nmod;
import com.jalneren.platform.common.Pass;
import com.jalneren.platform.common.ReleaseList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The toolbar assembly, as a diff.
 *
 * <p>Each refresh takes over the licence view and reconciles what is open
 * with it: new entries set pages into the toolbar, vanished ones take them
 * out — but only when the affected module isn't running. A module under an
 * active run keeps its class loader; instead the change waits (the page
 * shows a note) and is applied once the module is idle.
 *
 * <p>"In use" is decided via the {@code idle} predicate set by the app.
 *
 * <p><b>Thread model:</b> the mutating operations are {@code synchronized}
 * on the loader. The <em>read paths</em>
 * ({@link #loaded}, {@link #get}, {@link #infos}, {@link #pendingIds}, {@link #inUseFileNames})
 * read a volatile, immutable {@link Snapshot} that the mutations publish;
 * they are therefore lock-free and always see a consistent view.
 */
public final class ModuleLoader {

    private static final Logger LOG = Logger.getLogger(ModuleLoader.class.getName());

    private final ModuleStore store;
    private final ClassLoader parent;
    private final Consumer<PlatformEvent> events;
    /**
     * How long a module dropped from the licence may keep running under an
     * active run before it is removed anyway.
     */
    public static final Duration DROP_GRACE = Duration.ofMinutes(15);

    /**
     * Used only for the drop grace. Only differences are compared, so nanoTime's arbitrary origin
     * doesn't matter.
     */
    private final LongSupplier nanos;
    // Mutations only under the lock.
    private final Map<String, LoadedModule> loaded = new LinkedHashMap<>();
    /**
     * Waiting changes per module. {@code choice} = the future state
     * (switchover target or {@code null} = removal), {@code sinceNanos} =
     * when this wait began. Only dropped removals run out DROP_GRACE later;
     * other waits last until the module is idle.
     */
    private record Waiting(ModuleStore.Choice choice, boolean dropped, long sinceNanos) {}

    /**
     * At most one waiting change per module id; a newer change replaces the older entry.
     */
    private final Map<String, Waiting> pending = new LinkedHashMap<>();
    /** Per module, including failed loads. */
    private final Map<String, ModuleInfo> infos = new LinkedHashMap<>();
    /**
     * Until setIdleCheck is called, every module counts as idle, so changes apply at once.
     */
    private volatile Predicate<String> idle = id -> true;
    /** Snapshot consumed by the read paths — lock-free. */
    private volatile Snapshot snapshot = new Snapshot(Map.of(), List.of(), Set.of(), Set.of());

    private record Snapshot(Map<String, LoadedModule> loaded, List<ModuleInfo> infos, Set<String> pending,
            Set<String> fileNames) {}

    public ModuleLoader(ModuleStore store, ClassLoader parent, Consumer<PlatformEvent> events) {
        this(store, parent, events, System::nanoTime);
    }

    /** Injectable time (nanoTime base) for the drop grace. */
    public ModuleLoader(
            ModuleStore store, ClassLoader parent, Consumer<PlatformEvent> events, LongSupplier nanos) {
        this.store = store;
        this.parent = parent;
        this.events = events;
        this.nanos = nanos;
    }

    /**
     * Tells whether a module has no active runs, so changes to it may be
     * applied right away.
     */
    public void setIdleCheck(Predicate<String> idleCheck) {
        this.idle = idleCheck;
    }

    // ---- Refresh ----

    /**
     * Take over the licence view. A {@code null} release list keeps the
     * current view.
     */
    public synchronized List<ModuleInfo> refresh(ReleaseList release, Pass pass) {
        // Publish runs in finally, so the snapshot matches the maps even if choose or a listener
        // throws midway.
        try {
            return refreshLocked(release, pass);
        } finally {
            publish();
        }
    }

    private List<ModuleInfo> refreshLocked(ReleaseList release, Pass pass) {
        // Answers from the last published snapshot; nothing is changed or published anew.
        if (release == null) {
            // Without a release list the view stays as it is.
            return infos();
        }
        // Rebuilt from scratch. A module that is neither in the release nor loaded loses its row
        // here.
        infos.clear();
        Set<String> seen = new HashSet<>();
        for (ModuleStore.Choice choice : store.choose(release, pass)) {
            seen.add(choice.id());
            LoadedModule current = loaded.get(choice.id());
            if (choice.state() == ModuleInfo.State.LOADED) {
                if (current == null) {
                    // New entry → Set in as a page.
                    open(choice).ifPresent(module -> {
                        loaded.put(module.id(), module);
                        // A fresh open cancels any change still waiting for this id.
                        pending.remove(module.id());
                        info(module);
                        emit(new PlatformEvent.ModuleAdded(module));
                    });
                } else if (current.sha256().equals(choice.entry().sha256())
                        && current.covered().equals(choice.covered())) {
                    // Same content, still same breadth → nothing to do.
                    pending.remove(choice.id());
                    // Rebuilt after the pending removal, so the waiting note disappears.
                    info(current);
                } else {
                    // Content hash or covered set differs: switch over now if idle, otherwise wait
                    // without a time limit.
                    change(choice.id(), choice, false);
                }
            } else if (current != null) {
                // Marked dropped, so unlike other removals it is forced after DROP_GRACE even
                // while in use.
                if (pass != null && choice.state() == ModuleInfo.State.NOT_IN_LICENCE) {
                    // Entitlement no longer in the licence → take out the page
                    // (dropped: removed anyway after DROP_GRACE).
                    change(choice.id(), null, true);
                } else {
                    // No pass, damaged or missing file → the open page stays.
                    info(current);
                }
            } else {
                // Not opened — show this module's state, including the reason.
                infos.put(choice.id(), new ModuleInfo(choice.id(), choice.id(), choice.entry().moduleVersion(),
                        choice.state(), choice.entry().entitlements(), choice.covered(), List.of(),
                        choice.message()));
            }
        }
        // Loaded but no longer in the release → module was removed.
        // Only counts with a pass; without one the open page stays.
        // Copied because change may remove entries from loaded during the loop.
        for (String id : new ArrayList<>(loaded.keySet())) {
            if (!seen.contains(id)) {
                if (pass == null) {
                    info(loaded.get(id));
                } else {
                    // A plain removal (not dropped): it waits for idle with no time limit.
                    change(id, null, false);
                }
            }
        }
        // These are the infos of this refresh; the snapshot is published afterwards, in finally.
        return List.copyOf(infos.values());
    }

    // ---- application of waiting changes ----

    /**
     * Apply the waiting change of this module now, whether it is idle or not.
     */
    public synchronized boolean applyPending(String id) {
        // Nothing waiting: no change and no publish.
        if (!pending.containsKey(id)) {
            return false;
        }
        try {
            // Removed from pending before apply, so info() built in apply shows no waiting note.
            apply(id, pending.remove(id).choice(), false);
        } finally {
            publish();
        }
        return true;
    }

    /** Apply all waiting changes whose modules run idle, and dropped ones whose grace is over. */
    public synchronized void applyIdle() {
        // Copied because applyPending removes entries. Re-entering the synchronized applyPending
        // is allowed, since the lock is reentrant.
        for (String id : new ArrayList<>(pending.keySet())) {
            if (isIdle(id)) {
                applyPending(id);
            } else if (graceOver(pending.get(id))) {
                // Still in use, but the drop grace is over: remove it anyway.
                try {
                    apply(id, pending.remove(id).choice(), true);
                } finally {
                    publish();
                }
            }
        }
    }

    /** A dropped removal times out DROP_GRACE after its start (see {@link #applyIdle}). */
    private boolean graceOver(Waiting waiting) {
        // Only dropped removals time out; switchovers and plain removals wait for idle. Example:
        // started at 0 ns, over from 900 000 000 000 ns on.
        return waiting != null
                && waiting.dropped()
                && waiting.choice() == null
                && nanos.getAsLong() - waiting.sinceNanos() >= DROP_GRACE.toNanos();
    }

    // ---- Queries ----

    /** The open modules, in the order they entered. */
    public List<LoadedModule> loaded() {
        // A fresh list per call, independent of later snapshots.
        return List.copyOf(snapshot.loaded().values());
    }

    /**
     * Lookup by module id. Answers from the last published snapshot, i.e.
     * without taking the lock.
     */
    public Optional<LoadedModule> get(String id) {
        return Optional.ofNullable(snapshot.loaded().get(id));
    }

    public List<ModuleInfo> infos() {
        return snapshot.infos();
    }

    /** Modules with a waiting change. */
    public Set<String> pendingIds() {
        return snapshot.pending();
    }

    /**
     * File names of the currently loaded modules — files that cleanup must keep.
     */
    public Set<String> inUseFileNames() {
        return snapshot.fileNames();
    }

    /**
     * Publish a new snapshot from the mutated maps (under the lock).
     */
    private void publish() {
        // Built with Nmod.fileName, the same naming cleanup uses, so the names compare directly.
        Set<String> names = new HashSet<>();
        for (LoadedModule module : loaded.values()) {
            names.add(Nmod.fileName(module.id(), module.version()));
        }
        // A LinkedHashMap copy keeps the order modules entered, which Map.copyOf would not.
        snapshot = new Snapshot(
                Collections.unmodifiableMap(new LinkedHashMap<>(loaded)),
                List.copyOf(infos.values()),
                Set.copyOf(pending.keySet()),
                Set.copyOf(names));
    }

    // ---- Inside ----

    /**
     * Apply a change: while the module is idle directly,
     * under an active run as a waiting change (see {@link #applyIdle}).
     * Already waiting for the same change? Then do <em>not</em> restart the grace period.
     */
    private void change(String id, ModuleStore.Choice choice, boolean dropped) {
        // Idle: apply at once and discard whatever was waiting.
        if (isIdle(id)) {
            pending.remove(id);
            apply(id, choice, false);
            return;
        }
        Waiting before = pending.get(id);
        // Two nulls count as the same change, so a removal repeated on each refresh keeps its
        // start time. A plain removal that becomes dropped is the same change, but its clock
        // restarts.
        boolean sameChange = before != null && sameChoice(before.choice(), choice);
        // Example: a dropped removal waiting since 0 and seen again after 15 minutes is forced out
        // here.
        if (sameChange && graceOver(before)) {
            // Already waiting and the grace period has expired → remove it.
            pending.remove(id);
            apply(id, null, true);
            return;
        }
        // If it's still the same change (and the same kind), keep the start time,
        // otherwise start a fresh grace period.
        pending.put(
                id,
                new Waiting(
                        choice,
                        dropped,
                        sameChange && before.dropped() == dropped ? before.sinceNanos() : nanos.getAsLong()));
        // Rebuilds the row so it shows the waiting note.
        LoadedModule current = loaded.get(id);
        if (current != null) {
            info(current); // The status note appears with the waiting change
        }
        // Emitted only once per distinct change, not on every refresh that repeats it.
        if (!sameChange) {
            emit(new PlatformEvent.ModuleChangeWaiting(
                    id, choice == null ? null : choice.entry().moduleVersion()));
        }
    }

    /** Set a change in (or out). {@code choice == null} = module not offered anymore. */
    private void apply(String id, ModuleStore.Choice choice, boolean forced) {
        LoadedModule previous = loaded.get(id);
        // Removing a module that isn't loaded is a no-op and emits nothing.
        if (choice == null) {
            if (previous != null) {
                loaded.remove(id);
                // The row goes too; it returns at the next refresh if the module is still listed.
                infos.remove(id);
                emit(new PlatformEvent.ModuleRemoved(previous, forced));
            }
            return;
        }
        // If opening fails, the previous module stays loaded while its row shows the failure
        // state.
        open(choice).ifPresent(module -> {
            loaded.put(id, module);
            info(module);
            emit(
                    previous == null
                            ? new PlatformEvent.ModuleAdded(module)
                            : new PlatformEvent.ModuleUpdated(previous, module));
        });
    }

    private Optional<LoadedModule> open(ModuleStore.Choice choice) {
        try {
            // Only LOADED choices with a key reach here. Anything else throws
            // IllegalArgumentException from the store, which is not caught.
            return Optional.of(store.open(choice, parent));
        } catch (ModuleStore.OpenException e) {
            LOG.log(Level.WARNING, "Module " + choice.id() + " not opened: " + e.getMessage(), e.getCause());
            // The failure's state and message are shown for this module.
            infos.put(
                    choice.id(),
                    new ModuleInfo(choice.id(), choice.id(), choice.entry().moduleVersion(),
                            e.state(), choice.entry().entitlements(),
                            choice.covered(), List.of(), e.getMessage()));
            emit(new PlatformEvent.ModuleFailed(choice.id(), e.getMessage()));
            return Optional.empty();
        }
    }

    private void info(LoadedModule module) {
        // The note depends on pending, so call this after pending is updated.
        boolean waiting = pending.containsKey(module.id());
        infos.put(
                module.id(),
                new ModuleInfo(
                        module.id(),
                        module.descriptor().name(),
                        module.version(),
                        ModuleInfo.State.LOADED,
                        module.descriptor().entitlements(),
                        module.covered(),
                        module.pages(),
                        waiting ? "A change waits until its runs have stopped." : ""));
    }

    private boolean isIdle(String id) {
        try {
            // Runs while the loader's lock is held.
            return idle.test(id);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "idle check failed for " + id, e);
            return false; // bad idle check → rather leave it in waiting state
        }
    }

    /** Same content and scope as the already wanted change? */
    private static boolean sameChoice(ModuleStore.Choice a, ModuleStore.Choice b) {
        // Both null: equal (repeated removal). Exactly one null: different.
        if (a == null || b == null) {
            return a == b;
        }
        return a.entry().sha256().equals(b.entry().sha256()) && a.covered().equals(b.covered());
    }

    private void emit(PlatformEvent event) {
        // Publish before the listener runs, so it reads the new state; its failures don't reach the loader.
        publish();
        try {
            // The listener runs on the calling thread while the loader's lock is held.
            events.accept(event);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "event listener failed on " + event, e);
        }
    }
}
