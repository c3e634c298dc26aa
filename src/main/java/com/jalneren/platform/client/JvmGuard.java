package com.jalneren.platform.client;

import com.jalneren.platform.client.update.LaunchSpec;
import com.jalneren.platform.client.update.Updater;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The rules that keep the JVM running this manager (and the core inside it) free of anything
 * hidden: no option that loads a program into the JVM before it starts (agents, attach
 * listeners, changed flags), and exactly the module path, class path and options this copy
 * ships with.
 */
public final class JvmGuard {

    /** Environment variables a bare java reads for extra options. */
    public static final List<String> OPTION_VARIABLES = List.of(
            "JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS", "JDK_JAVA_OPTIONS", "CLASSPATH");

    /** The manager's own JVM options: no attach mechanism, no dynamic agent loading. */
    public static final List<String> HARDENING = List.of("-XX:+DisableAttachMechanism",
            "-XX:-EnableDynamicAgentLoading");

    /** Lower-case starts of options that load a program, change what the JVM runs, or change a system setting. */
    private static final List<String> FORBIDDEN = List.of(
            "-javaagent", "-agentlib", "-agentpath", "-xrunjdwp", "-xdebug",
            "-xbootclasspath", "--patch-module", "-djava.system.class.loader",
            "-xx:+enabledynamicagentloading", "-xx:-disableattachmechanism",
            "-xx:+startattachlistener", "-xx:flags", "-xx:vmoptionsfile",
            "-djdk.attach.allowattachself", "--upgrade-module-path", "-djavax.net.ssl.truststore");

    /** The JVM this process runs in carries an option that can't be allowed. */
    public static final class RefusedException extends Exception {
        public RefusedException(String message) {
            super(message);
        }
    }

    private JvmGuard() {
    }

    public static List<String> inputArguments() {
        return ManagementFactory.getRuntimeMXBean().getInputArguments();
    }

    public static List<String> forbidden(List<String> arguments) {
        List<String> found = new ArrayList<>();
        for (String argument : arguments) {
            String lower = argument.toLowerCase(Locale.ROOT);
            for (String start : FORBIDDEN) {
                if (lower.startsWith(start)) {
                    found.add(argument);
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Refuses a bootstrap JVM that carries a forbidden option, and, unless the config is local,
     * one that sets {@code ntm.server}.
     */
    public static void checkBoot(PlatformConfig config) throws RefusedException {
        checkBoot(inputArguments(), config.local());
    }

    static void checkBoot(List<String> arguments, boolean local) throws RefusedException {
        List<String> found = new ArrayList<>(forbidden(arguments));
        if (!local) {
            for (String argument : arguments) {
                if (argument.startsWith("-Dntm.server")) {
                    found.add(argument);
                }
            }
        }
        if (!found.isEmpty()) {
            throw new RefusedException("NosTale Manager can't start with these Java options set on this PC: "
                    + shorten(found)
                    + ". Remove them (they come from the environment variable JAVA_TOOL_OPTIONS or _JAVA_OPTIONS, "
                    + "or from the file app\\NosTale Manager.cfg) and start again.");
        }
    }

    /** Removes the option variables (in any letter case) from the environment handed to the core. */
    public static void cleanEnvironment(Map<String, String> environment) {
        Set<String> names = new HashSet<>();
        for (String name : OPTION_VARIABLES) {
            names.add(name.toUpperCase(Locale.ROOT));
        }
        environment.keySet().removeIf(name -> names.contains(name.toUpperCase(Locale.ROOT)));
    }

    /**
     * Exactly the options the core starts with, in this order: the runtime options from
     * launch.properties first, then the install root, the core version, the boot version, the
     * server override when present, the manager's own hardening options, and finally the module
     * path and the added modules.
     */
    public static List<String> coreOptions(Install install, String version, LaunchSpec spec,
                                           String bootVersion, String serverOverride) {
        Path core = install.core(version);
        List<String> options = new ArrayList<>(spec.jvmArgs(core, install.root()));
        options.add("-Dntm.root=" + install.root());
        options.add("-Dntm.core=" + version);
        options.add("-Dntm.boot=" + bootVersion);
        if (serverOverride != null && !serverOverride.isBlank()) {
            options.add("-Dntm.server=" + serverOverride);
        }
        options.addAll(HARDENING);
        if (!spec.modulePath().isEmpty()) {
            options.add("--module-path=" + join(core, spec.modulePath()));
        }
        if (!spec.addModules().isEmpty()) {
            options.add("--add-modules=" + String.join(",", spec.addModules()));
        }
        return options;
    }

    /** The class path the core starts with, each entry resolved below the core's folder. */
    public static String coreClassPath(Install install, String version, LaunchSpec spec) {
        return join(install.core(version), spec.classPath());
    }

    private static String join(Path core, List<String> paths) {
        List<String> full = new ArrayList<>();
        for (String path : paths) {
            full.add(core.resolve(path).toString());
        }
        return String.join(File.pathSeparator, full);
    }

    /**
     * Inside the core: proves the JVM was started by the starter with exactly the options it
     * writes - same flags, the whole class path, and only the version's own files on the
     * module path. Any difference is refused.
     */
    public static void checkCore() throws RefusedException {
        String root = System.getProperty("ntm.root");
        String core = System.getProperty("ntm.core");
        if (root == null || core == null) {
            throw new RefusedException("NosTale Manager must be started with its own starter (NosTale Manager.exe).");
        }
        PlatformConfig config = PlatformConfig.builtIn();
        Install install = new Install(Path.of(root));
        LaunchSpec spec;
        try {
            spec = new Updater(install, config, null).launchSpec(core);
        } catch (IOException | RuntimeException e) {
            throw new RefusedException("This copy of NosTale Manager is damaged (" + e.getMessage()
                    + "). Start it with NosTale Manager.exe, which repairs it.");
        }
        checkCore(inputArguments(), System.getProperty("java.class.path", ""),
                System.getProperty("jdk.module.path", ""), install, core, spec, config.local());
    }

    static void checkCore(List<String> arguments, String classPath, String modulePath,
                          Install install, String version, LaunchSpec spec, boolean local) throws RefusedException {
        Path core = install.core(version);
        List<String> signed = spec.jvmArgs(core, install.root());
        List<String> signedStarts = new ArrayList<>();
        for (String template : spec.jvmArgs()) {
            int at = template.indexOf("${");
            if (at > 0) {
                signedStarts.add(template.substring(0, at));
            }
        }
        List<String> strange = new ArrayList<>();
        for (String argument : arguments) {
            boolean known = signed.contains(argument)
                    || HARDENING.contains(argument)
                    || signedStarts.stream().anyMatch(argument::startsWith)
                    || argument.startsWith("-Dntm.root=")
                    || argument.startsWith("-Dntm.core=")
                    || argument.startsWith("-Dntm.boot=")
                    || local && argument.startsWith("-Dntm.server=")
                    || argument.startsWith("--module-path=")
                    || argument.equals("--add-modules=" + String.join(",", spec.addModules()));
            if (!known) {
                strange.add(argument);
            }
        }
        Set<Path> allowedClasses = new HashSet<>();
        for (String path : spec.classPath()) {
            allowedClasses.add(core.resolve(path).normalize());
        }
        Set<Path> allowedModules = new HashSet<>();
        for (String path : spec.modulePath()) {
            allowedModules.add(core.resolve(path).normalize());
        }
        strange.addAll(notAmong(classPath, allowedClasses, "class path: "));
        strange.addAll(notAmong(modulePath, allowedModules, "module path: "));
        if (!HARDENING.stream().allMatch(arguments::contains)) {
            strange.add("(started without the starter's own options)");
        }
        if (!strange.isEmpty()) {
            throw new RefusedException("NosTale Manager was started with options that are not its own: "
                    + shorten(strange) + ". Start it with NosTale Manager.exe.");
        }
    }

    private static List<String> notAmong(String pathList, Set<Path> allowed, String label) {
        List<String> out = new ArrayList<>();
        for (String item : pathList.split(Pattern.quote(File.pathSeparator))) {
            if (item.isBlank()) {
                continue;
            }
            try {
                if (!allowed.contains(Path.of(item).toAbsolutePath().normalize())) {
                    out.add(label + item);
                }
            } catch (InvalidPathException e) {
                out.add(label + item);
            }
        }
        return out;
    }

    private static String shorten(List<String> items) {
        List<String> out = new ArrayList<>();
        for (String item : items.subList(0, Math.min(items.size(), 4))) {
            out.add(item.length() > 80 ? item.substring(0, 80) + "..." : item);
        }
        return String.join(", ", out) + (items.size() > 4 ? ", ..." : "");
    }
}
