/*
 * Entry point of the starter. It first finishes a pending swap when launched with "--swap-from"
 * and a process id, then takes the instance lock. It may hand over to newly staged starter jars,
 * checks the JVM, and runs BootFlow inside a progress window. Exit code 2 means another instance
 * holds the lock, 4 means the JVM was refused, 1 means a failure or a failed self-update, and 0
 * means success. On success the starter waits for any process the flow started before exiting.
 */
package com.jalneren.platform.client.boot;

import com.jalneren.platform.client.Install;
import com.jalneren.platform.client.JvmGuard;
import com.jalneren.platform.client.PlatformConfig;
import com.jalneren.platform.client.ServerApi;
import com.jalneren.platform.client.update.BootFiles;
import com.jalneren.platform.client.update.UpdateState;
import com.jalneren.platform.client.update.Updater;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Boot {

    private static final Logger LOG = Logger.getLogger(Boot.class.getName());

    private Boot() {
    }

    public static void main(String[] args) throws Exception {
        // Headless when the system property is true, the environment variable equals "1", or AWT
        // reports no display.
        boolean headless = Boolean.getBoolean("boot.headless")
                || "1".equals(System.getenv("NTM_BOOT_HEADLESS"))
                || GraphicsEnvironment.isHeadless();
        Install install = new Install(root());
        Files.createDirectories(install.state());

        boolean swap = args.length == 2 && args[0].equals("--swap-from");
        // Runs before the lock is taken: the new starter waits for the old one, which releases the
        // lock before it exits, and moves the staged files into place.
        if (swap) finishSwap(install, Long.parseLong(args[1]));

        if (!InstanceLock.acquire(install)) {
            String message = "NosTale Manager is already running. "
                    + "Look for its window, or wait until the first start has finished.";
            try (ProgressWindow view = new ProgressWindow(headless)) {
                view.error(message);
            }
            System.exit(2);
            return;
        }

        SwapGuard.cleanUp(install);

        // A starter that was itself swapped in skips this, so it cannot hand over again in a loop.
        // SwapGuard limits how many hand-overs are tried.
        if (!swap && BootFiles.hasStaged(install)) {
            if (SwapGuard.mayTry(install)) {
                SwapGuard.noteTry(install);
                if (startSwap(install, headless)) {
                    // Frees the lock so the new starter process can take it.
                    InstanceLock.release();
                    return;
                }
            } else {
                LOG.warning("The new starter was staged but did not take over twice; this starter carries on");
            }
        }

        PlatformConfig config = PlatformConfig.builtIn();

        try {
            JvmGuard.checkBoot(config);
        } catch (JvmGuard.RefusedException e) {
            try (ProgressWindow view = new ProgressWindow(headless)) {
                view.error(e.getMessage());
            }
            System.exit(4);
            return;
        }

        // The server override is read only for a local configuration. Otherwise the value is null.
        String serverOverride = config.local() ? System.getProperty("ntm.server") : null;
        UpdateState state = UpdateState.load(install.updateFile(),
                config.channel(), config.bootVersion());
        // The user agent reports the core version recorded in the update state, falling back to
        // the built-in one.
        String coreVersion = state.current() != null ? state.current() : config.coreVersion();
        ServerApi api = new ServerApi(config.server(), coreVersion);
        // Read as whole seconds from the system property boot.startWait, 180 by default.
        Duration startWait = Duration.ofSeconds(
                Long.getLong("boot.startWait", 180L));
        BootFlow.Result result;
        BootFlow flow;
        int exit;
        try (ProgressWindow view = new ProgressWindow(headless)) {
            flow = new BootFlow(install, config,
                    new Updater(install, config, api),
                    new ProcessLauncher(config.bootVersion(), serverOverride),
                    view, startWait);
            result = flow.run();

            switch (result.kind()) {
                case SELF_UPDATE -> {
                    boolean allowed = SwapGuard.mayTry(install);
                    if (allowed) SwapGuard.noteTry(install);
                    // Exits with 0 only when SwapGuard allows another try and the new starter
                    // actually launched.
                    exit = allowed && startSwap(install, headless) ? 0 : 1;
                    if (exit == 0) InstanceLock.release();
                    if (exit != 0)
                        view.error("The starter could not update itself. Please reinstall NosTale Manager.");
                }
                case FAILED -> {
                    view.error(result.message());
                    exit = 1;
                }
                default -> {
                    exit = 0;
                }
            }
        }

        // Keeps this JVM alive until the process started by the flow exits, and only when the run
        // succeeded.
        if (exit == 0 && flow.started().isPresent()) {
            try {
                flow.started().get().waitForExit();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        System.exit(exit);
    }

    /**
     * The ntm.root property wins. Otherwise, code loaded from a folder named "app" (in any letter
     * case) resolves to that folder's parent, so /opt/x/app/boot.jar gives /opt/x. If neither
     * applies, or the location can't be read, the default root is used.
     */
    static Path root() {
        String override = System.getProperty("ntm.root");
        if (override != null && !override.isBlank()) return Path.of(override);
        try {
            Path location = Path.of(Boot.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            Path dir = Files.isDirectory(location) ? location : location.getParent();
            if (dir != null && dir.getParent() != null
                    && dir.getFileName().toString().equalsIgnoreCase("app")) {
                return dir.getParent();
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "Boot's own location unknown", e);
        }
        return Install.defaultRoot();
    }

    /**
     * Copies the staged jars into a fresh folder under downloads and starts a new JVM from the
     * copies, returning true once it is launched. When no jars are staged, it applies the staged
     * files directly and returns false. Any IOException is logged and returns false.
     */
    static boolean startSwap(Install install, boolean headless) {
        try {
            List<Path> jars = BootFiles.stagedJars(install);
            if (jars.isEmpty()) {
                BootFiles.applyStaged(install);
                return false;
            }
            Path side = install.downloads().resolve("boot-swap-" + System.currentTimeMillis());
            Files.createDirectories(side);
            List<String> classPath = new ArrayList<>();
            for (Path jar : jars) {
                Path copy = side.resolve(jar.getFileName());
                Files.copy(jar, copy, StandardCopyOption.REPLACE_EXISTING);
                classPath.add(copy.toString());
            }

            List<String> command = new ArrayList<>();
            command.add(ProcessLauncher.java(install).toString());
            command.add("-Dntm.root=" + install.root());
            if (PlatformConfig.builtIn().local())
                Optional.ofNullable(System.getProperty("ntm.server"))
                        .ifPresent(s -> command.add("-Dntm.server=" + s));
            if (headless) command.add("-Dboot.headless=true");
            command.add("-cp");
            command.add(String.join(File.pathSeparator, classPath));
            command.add(Boot.class.getName());
            command.add("--swap-from");
            // Passes this process's id so the new starter can wait for it to exit in finishSwap.
            command.add(Long.toString(ProcessHandle.current().pid()));

            ProcessBuilder swap = new ProcessBuilder(command)
                    .directory(install.root().toFile())
                    .inheritIO();
            // The child's environment is first passed through JvmGuard.cleanEnvironment.
            JvmGuard.cleanEnvironment(swap.environment());
            swap.start();
            return true;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "The new starter could not be started", e);
            return false;
        }
    }

    /**
     * Waits up to 60 s for the old starter to exit, logging and carrying on if it doesn't. It then
     * tries applyStaged up to 20 times, 500 ms apart, which is about 10 s in all. SwapGuard.done
     * runs only after a successful apply.
     */
    static void finishSwap(Install install, long oldBootPid) throws InterruptedException {
        ProcessHandle.of(oldBootPid).ifPresent(old -> {
            try {
                old.onExit().get(60, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOG.log(Level.INFO, "old Boot still running", e);
            }
        });
        for (int attempt = 0; attempt < 20; attempt++) {
            try {
                BootFiles.applyStaged(install);
                SwapGuard.done(install);
                return;
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
        LOG.warning("The new starter files could not be moved into place; the next start tries again");
    }
}
