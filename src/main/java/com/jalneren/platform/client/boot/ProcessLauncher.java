package com.jalneren.platform.client.boot;

import com.jalneren.platform.client.Install;
import com.jalneren.platform.client.JvmGuard;
import com.jalneren.platform.client.update.LaunchSpec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the core as its own Java process, with the core folder as the working directory.
 */
public final class ProcessLauncher implements CoreLauncher {

    /** Longest argument list passed on the command line; a longer one goes into an argument file. */
    private static final int MAX_COMMAND_LINE = 24_000;
    private final String bootVersion;
    private final String serverOverride;

    public ProcessLauncher(String bootVersion) { this(bootVersion, null); }

    /**
     * @param serverOverride the server the core is pointed at; null for the default.
     */
    public ProcessLauncher(String bootVersion, String serverOverride) {
        this.bootVersion = bootVersion;
        this.serverOverride = serverOverride;
    }

    @Override
    public Running start(Install install, String version, LaunchSpec spec) throws IOException {
        Path core = install.core(version);
        List<String> args = new ArrayList<>(JvmGuard.coreOptions(
                install, version, spec, bootVersion, serverOverride));
        // -cp is added only when the spec lists class path entries.
        if (!spec.classPath().isEmpty()) {
            args.add("-cp");
            args.add(JvmGuard.coreClassPath(install, version, spec));
        }
        // The main class comes last, after all JVM options.
        args.add(spec.mainClass());

        List<String> command = new ArrayList<>();
        command.add(java(install).toString());
        // Past the budget the whole argument list moves into an argument file read with @.
        int length = args.stream().mapToInt(a -> a.length() + 3).sum();
        if (length <= MAX_COMMAND_LINE) command.addAll(args);
        else {
            // One file per version in the state folder, rewritten at each long launch. It holds
            // the main class too, so the command line keeps only the launcher and @file.
            Path argFile = install.state("launch-" + version + ".args");
            Files.createDirectories(argFile.getParent());
            StringBuilder text = new StringBuilder();
            // One quoted token per line, the form the java launcher reads from an @ file.
            for (String arg : args) text.append(quote(arg)).append(System.lineSeparator());
            Files.writeString(argFile, text, StandardCharsets.UTF_8);
            command.add("@" + argFile);
        }
        // Stdout and stderr go to a log file.
        Path log = install.state("core-" + version + ".log");
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(core.toFile())
                .redirectErrorStream(true)
                .redirectOutput(log.toFile());
        // The Boot's environment settings must not leak into the core.
        JvmGuard.cleanEnvironment(builder.environment());
        Process process = builder.start();
        return new Running() {
            @Override
            public Outcome await(Path startMarker, Duration wait) throws InterruptedException {
                // nanoTime gives a deadline unaffected by wall-clock changes.
                long end = System.nanoTime() + wait.toNanos();
                while (true) {
                    if (Files.exists(startMarker)) return Outcome.STARTED;
                    // Check the marker again after the process ended: a core may
                    // acknowledge and end quickly, and acknowledging wins.
                    if (!process.isAlive())
                        return Files.exists(startMarker) ? Outcome.STARTED : Outcome.EXITED;
                    if (System.nanoTime() >= end) return Outcome.TIMEOUT;
                    // Polls every 150 ms, so a TIMEOUT can arrive up to one poll after the wait.
                    Thread.sleep(150);
                }
            }

            @Override
            public void waitForExit() throws InterruptedException {
                process.waitFor();
            }
        };
    }

    /** The Java launcher from the installation's runtime, else from the running JVM. */
    static Path java(Install install) {
        // javaw is tried first, so no console window opens where it exists.
        for (String name : List.of("javaw.exe", "java.exe", "java")) {
            Path candidate = install.runtime().resolve("bin").resolve(name);
            if (Files.isRegularFile(candidate)) return candidate;
        }
        Path base = Path.of(System.getProperty("java.home"), "bin");
        for (String name : List.of("javaw.exe", "java.exe", "java"))
            if (Files.isRegularFile(base.resolve(name))) return base.resolve(name);
        // Last resort even if the file is missing; start then fails with an IOException, which
        // launch retries.
        return base.resolve("java");
    }

    /** A token as an argument-file line: always quoted, with backslashes and quotes escaped. */
    static String quote(String arg) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. Example: a\"b becomes "a\\\"b".
        return "\"" + arg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

}
