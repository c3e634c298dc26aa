package com.jalneren.platform.client.boot;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

/** A core of the tests' own: notes its JVM options and writes its started marker. */
public final class MarkerCore {
    public static void main(String[] args) throws Exception {
        Path state = Path.of(System.getProperty("ntm.root"), "state");
        Files.write(state.resolve("core-args.txt"), ManagementFactory.getRuntimeMXBean().getInputArguments());
        Files.writeString(state.resolve("started-" + System.getProperty("ntm.core") + ".ok"), "1");
    }
}
