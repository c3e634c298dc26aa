package com.jalneren.platform.client;

import com.jalneren.platform.client.licence.LicenceStatus;
import com.jalneren.platform.client.module.LoadedModule;

/**
 * What the platform announces to its listeners.
 */
public sealed interface PlatformEvent {

    /** A module was added. */
    record ModuleAdded(LoadedModule module) implements PlatformEvent {}

    /** A module was replaced by another version. */
    record ModuleUpdated(LoadedModule previous, LoadedModule module) implements PlatformEvent {}

    /** A module was removed; {@code forced} tells whether the removal was forced. */
    record ModuleRemoved(LoadedModule previous, boolean forced) implements PlatformEvent {
        /**
         * The one-argument form records a removal that was not forced. PlatformEvent is sealed, so
         * a switch over its records can be exhaustive, and adding a record breaks such switches
         * until they handle it.
         */
        public ModuleRemoved(LoadedModule previous) {
            this(previous, false);
        }
    }

    /** A module change is waiting to be applied. */
    record ModuleChangeWaiting(String id, String version) implements PlatformEvent {}

    /** A module failed to load. */
    record ModuleFailed(String id, String message) implements PlatformEvent {}

    /** The licence status changed. */
    record LicenceChanged(LicenceStatus status) implements PlatformEvent {}

    /** A core update is installed and waits for the next start. */
    record CoreUpdateReady(String version, String notes) implements PlatformEvent {}
}
