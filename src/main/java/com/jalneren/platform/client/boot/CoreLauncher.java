package com.jalneren.platform.client.boot;

import com.jalneren.platform.client.Install;
import com.jalneren.platform.client.update.LaunchSpec;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;

/**
 * How the Boot starts the core. The production implementation ({@link ProcessLauncher})
 * starts the core as its own process; the interface keeps the "started" decision testable.
 */
public interface CoreLauncher {

    /** A started core. */
    interface Running {
        /**
         * Waits up to {@code wait} for the core's start marker. STARTED means the marker
         * appeared; EXITED means the process ended before it had started; TIMEOUT means
         * it neither started nor ended within the wait.
         */
        Outcome await(Path startMarker, Duration wait) throws InterruptedException;

        /** Blocks until the core ends. */
        default void waitForExit() throws InterruptedException { }
    }

    /**
     * BootFlow marks a version started only on STARTED. EXITED leads to a fallback, and TIMEOUT to
     * STILL_STARTING.
     */
    enum Outcome { STARTED, EXITED, TIMEOUT }

    /** Starts the given version's core. An IOException means it could not be started at all. */
    Running start(Install install, String version, LaunchSpec spec) throws IOException;
}
