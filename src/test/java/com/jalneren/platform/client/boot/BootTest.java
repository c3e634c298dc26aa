/*
 * Exercises the starter's boot flow against a test server: each test publishes signed releases,
 * runs a BootFlow over an install root in a temporary directory, and checks what was installed,
 * launched and recorded. A fake launcher stands in for starting a core process. It logs each
 * version it is asked to start in launched and reports the outcome a test put in outcomes, STARTED
 * by default. The updater and run helpers build a new Updater and BootFlow on every call, so
 * repeated runs within a test share only the files under the install root and the server's
 * published state. The later tests check the underlying rules directly: resumed downloads, size
 * and content checks, and launch parts that name files outside the signed list.
 */
package com.jalneren.platform.client.boot;

import com.jalneren.platform.TestServer;
import com.jalneren.platform.client.Install;
import com.jalneren.platform.client.PcKeyStore;
import com.jalneren.platform.client.PlatformConfig;
import com.jalneren.platform.client.ServerApi;
import com.jalneren.platform.client.os.Protector;
import com.jalneren.platform.client.update.BootFiles;
import com.jalneren.platform.client.update.Progress;
import com.jalneren.platform.client.update.UpdateException;
import com.jalneren.platform.client.update.UpdateState;
import com.jalneren.platform.client.update.Updater;
import com.jalneren.platform.common.Json;
import com.jalneren.platform.common.Pass;
import com.jalneren.platform.common.PcIdentity;
import com.jalneren.platform.common.ReleaseList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test gets a fresh server and install root from start, and stop closes the server after
 * every test, including those that already closed it themselves.
 */
class BootTest {

    /**
     * JUnit makes a new directory for each test; the main install root and any second root, such
     * as the empty one, live beneath it.
     */
    @TempDir
    Path dir;
    /**
     * Tests set its fields (mainClass, replacement, cutShort, release) to shape what it serves
     * next.
     */
    TestServer server;
    Install install;
    /**
     * Versions the fake launcher was asked to start, in call order, including ones whose outcome
     * was not STARTED; tests compare the whole list to see which versions were tried and which
     * were skipped.
     */
    final List<String> launched = new ArrayList<>();
    /**
     * Outcome the fake reports for each version; a version absent from the map starts.
     */
    final Map<String, CoreLauncher.Outcome> outcomes = new HashMap<>();

    /** Starts nothing: writes the started marker, or reports the outcome the test chose. */
    final CoreLauncher fake = (where, version, spec) -> {
        // Recorded before the outcome is looked up, so a version that fails still appears in
        // launched.
        launched.add(version);
        CoreLauncher.Outcome outcome = outcomes.getOrDefault(version, CoreLauncher.Outcome.STARTED);
        // The returned handle receives the marker path and a wait time from the flow; the fake
        // ignores the wait and answers at once.
        return (marker, wait) -> {
            if (outcome == CoreLauncher.Outcome.STARTED) {
                try {
                    // Only a STARTED outcome writes the marker, standing in for the started marker
                    // MarkerCore writes from a real process.
                    Files.writeString(marker, "1");
                } catch (IOException e) {
                    // The lambda cannot throw checked exceptions, so an I/O failure is wrapped.
                    throw new UncheckedIOException(e);
                }
            }
            return outcome;
        };
    };

    @BeforeEach
    void start() throws IOException {
        server = new TestServer();
        // Created fresh per test, so no test sees another's installed files.
        install = new Install(dir.resolve("root"));
    }

    @AfterEach
    void stop() {
        server.close();
    }

    Updater updater(Install where) {
        PlatformConfig config = server.config("1.0.0");
        // Every Updater reaches the server through a ServerApi with a five-second timeout.
        return new Updater(where, config, new ServerApi(config.server(), "1.0.0", Duration.ofSeconds(5)));
    }

    BootFlow.Result run(Install where, CoreLauncher launcher) throws InterruptedException {
        // launchRetryWait(ZERO) removes the pause between launch attempts, so the fallback test
        // retries an older version at once.
        return new BootFlow(where, server.config("1.0.0"), updater(where), launcher, Progress.NONE,
                Duration.ofSeconds(20)).launchRetryWait(Duration.ZERO).run();
    }

    BootFlow.Result run() throws InterruptedException {
        return run(install, fake);
    }

    /**
     * Every release published this way holds core.jar and data.txt, whose contents name the
     * version (for 1.1.0, "code 1.1.0" and "data 1.1.0"), so tests can tell which version's bytes
     * are on disk. Extra entries, such as starter files or modules, are appended after them.
     */
    ReleaseList publish(String version, long published, String minCore, String minBoot, ReleaseList.Entry... extra) {
        List<ReleaseList.Entry> entries = new ArrayList<>(List.of(
                server.core(version, "core.jar", ("code " + version).getBytes(StandardCharsets.UTF_8)),
                server.core(version, "data.txt", ("data " + version).getBytes(StandardCharsets.UTF_8))));
        entries.addAll(List.of(extra));
        return server.publish(version, published, minCore, minBoot, entries);
    }

    /**
     * Reads the update state from disk on each call, so assertions see what the last run saved,
     * using the same stable channel that fetchRelease asks for.
     */
    UpdateState state() {
        return UpdateState.load(install.updateFile(), "stable", "1.0.0");
    }

    /**
     * Packs one compiled class, found through its class loader under its package path (for
     * MarkerCore, com/jalneren/platform/client/boot/MarkerCore.class), into an in-memory jar that
     * a real JVM can run from a served core.
     */
    static byte[] jar(Class<?> type) throws IOException {
        String name = type.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both streams close before toByteArray runs, so the jar's closing directory is already
        // written into out.
        try (JarOutputStream jar = new JarOutputStream(out); InputStream in = type.getClassLoader().getResourceAsStream(name)) {
            jar.putNextEntry(new JarEntry(name));
            in.transferTo(jar);
        }
        return out.toByteArray();
    }

    // ---- what Boot does ----

    @Test
    void firstStartOnlineInstallsLaunchesWithTheStarterOptionsAndRecordsTheStart() throws Exception {
        // The real launcher will run this class as the core's main class.
        server.mainClass = MarkerCore.class.getName();
        // Published directly rather than through publish, so the core holds only the jar built
        // from MarkerCore.
        server.publish("1.0.0", 100, null, null, List.of(server.core("1.0.0", "core.jar", jar(MarkerCore.class))));
        // ProcessLauncher starts a real JVM here, and the flow gets 60 seconds rather than the 20
        // the fake-launcher runs use.
        BootFlow flow = new BootFlow(install, server.config("1.0.0"), updater(install),
                new ProcessLauncher("1.0.0"), Progress.NONE, Duration.ofSeconds(60));

        BootFlow.Result result = flow.run();
        // Waiting for the core to exit makes sure core-args.txt is fully written before it is
        // read.
        flow.started().orElseThrow().waitForExit();

        assertEquals(BootFlow.Kind.STARTED, result.kind(), result.message());
        assertTrue(Files.isRegularFile(install.coreRelease("1.0.0")));
        assertEquals("1.0.0", state().current());
        assertTrue(state().startedOnce());
        // MarkerCore wrote its JVM input arguments here, so the check sees the options the starter
        // actually passed to the child.
        List<String> options = Files.readAllLines(install.state("core-args.txt"));
        assertTrue(options.containsAll(List.of("-Dntm.core=1.0.0", "-Dntm.root=" + install.root(),
                "-XX:+DisableAttachMechanism", "-XX:-EnableDynamicAgentLoading")), options.toString());
    }

    @Test
    void offlineTheInstalledVersionStartsAndWithNothingInstalledBootSaysSo() throws Exception {
        // A first online run installs 1.0.0; after the server closes, every request fails and only
        // installed files are left to use.
        publish("1.0.0", 100, null, null);
        assertEquals(BootFlow.Kind.STARTED, run().kind());
        server.close();

        BootFlow.Result offline = run();
        assertEquals(BootFlow.Kind.STARTED, offline.kind());
        assertEquals(List.of("1.0.0", "1.0.0"), launched);

        // A second root under the same temp directory has nothing installed and no server to fetch
        // from, so there is nothing to fall back to.
        BootFlow.Result empty = run(new Install(dir.resolve("empty")), fake);
        assertEquals(BootFlow.Kind.FAILED, empty.kind());
        assertTrue(empty.message().startsWith("Nothing is installed yet. "), empty.message());
    }

    @Test
    void aNewerVersionIsInstalledAndStartedAndTheOlderCoreRemoved() throws Exception {
        publish("1.0.0", 100, null, null);
        run();
        // Publishing with the later time 200 makes 1.1.0 the release the next run picks up.
        publish("1.1.0", 200, null, null);

        BootFlow.Result result = run();

        assertEquals(BootFlow.Kind.STARTED, result.kind());
        assertEquals("1.1.0", result.version());
        assertEquals("notes 1.1.0", result.notes());
        // Only the older core's directory is checked for removal; the new one is the version that
        // was started.
        assertFalse(Files.exists(install.core("1.0.0")));
    }

    @Test
    void aDamagedFileIsFetchedAgainAndUnexpectedCodeRemoved() throws Exception {
        publish("1.0.0", 100, null, null);
        run();
        // One listed file is altered and one unlisted jar is added; the next run must restore the
        // first from the server and delete the second.
        Files.writeString(install.core("1.0.0").resolve("data.txt"), "changed");
        Files.writeString(install.core("1.0.0").resolve("extra.jar"), "stray");

        assertEquals(BootFlow.Kind.STARTED, run().kind());

        assertEquals("data 1.0.0", Files.readString(install.core("1.0.0").resolve("data.txt")));
        assertFalse(Files.exists(install.core("1.0.0").resolve("extra.jar")));
        // An empty list from verifyCore means no problems were found with the installed files.
        assertTrue(updater(install).verifyCore("1.0.0").isEmpty());
    }

    @Test
    void aVersionThatEndsBeforeItStartedIsMarkedFailedSkippedAndThePreviousStarts() throws Exception {
        publish("1.0.0", 100, null, null);
        run();
        publish("1.1.0", 200, null, null);
        // Makes the fake report that 1.1.0 ended before it started, without writing its marker.
        outcomes.put("1.1.0", CoreLauncher.Outcome.EXITED);

        BootFlow.Result result = run();
        assertEquals(BootFlow.Kind.STARTED, result.kind());
        assertEquals("1.0.0", result.version());
        assertEquals("1.0.0", state().current());
        assertTrue(state().hasFailed("1.1.0"));

        run();
        // The first run starts 1.0.0, the second tries 1.1.0 and then falls back to 1.0.0, and the
        // third skips the failed 1.1.0 entirely, adding only 1.0.0 to give four entries.
        assertEquals(List.of("1.0.0", "1.1.0", "1.0.0", "1.0.0"), launched);
    }

    @Test
    void aVersionBelowMinCoreThatCantBeReplacedFails() throws Exception {
        publish("1.0.0", 100, null, null);
        run();
        // minCore 1.1.0 rules out the installed 1.0.0, and the wrong replacement bytes make the
        // 1.1.0 download fail its check, so neither version may start.
        publish("1.1.0", 200, "1.1.0", null);
        server.replacement = "wrong".getBytes(StandardCharsets.UTF_8);

        BootFlow.Result result = run();

        assertEquals(BootFlow.Kind.FAILED, result.kind());
        assertTrue(result.message().contains("can't be used any more"), result.message());
    }

    @Test
    void changedStarterFilesAreStagedAndAListAskingForANewerStarterHandsOver() throws Exception {
        byte[] boot = "new starter".getBytes(StandardCharsets.UTF_8);
        // A starter file in the list is fetched into appNext, staged beside the starter in app
        // rather than written over it.
        publish("1.0.0", 100, null, null, server.boot("boot.jar", boot));
        assertEquals(BootFlow.Kind.STARTED, run().kind());
        assertTrue(BootFiles.hasStaged(install));
        assertEquals(List.of(install.appNext().resolve("boot.jar")), BootFiles.stagedJars(install));

        // The core version is the same, but minBoot 2.0 asks for a newer starter, so the flow
        // returns SELF_UPDATE instead of launching.
        publish("1.0.0", 200, null, "2.0", server.boot("boot.jar", boot));
        assertEquals(BootFlow.Kind.SELF_UPDATE, run().kind());

        // Applying moves the staged jar into app and clears the staged state.
        BootFiles.applyStaged(install);
        assertEquals("new starter", Files.readString(install.app().resolve("boot.jar")));
        assertFalse(BootFiles.hasStaged(install));
    }

    @Test
    void swapGuardAllowsTwoTriesForEachStagedBatch() throws Exception {
        Files.createDirectories(install.appNext());
        Files.createDirectories(install.state());
        // The content of staged.json identifies the batch, and the guard counts tries against it.
        Files.writeString(install.appNext().resolve("staged.json"), "batch 1");
        SwapGuard.noteTry(install);
        // After one noted try another is allowed; after two, mayTry refuses.
        assertTrue(SwapGuard.mayTry(install));
        SwapGuard.noteTry(install);
        assertFalse(SwapGuard.mayTry(install));

        // New content counts as a new batch, so the tally starts again.
        Files.writeString(install.appNext().resolve("staged.json"), "batch 2");
        assertTrue(SwapGuard.mayTry(install));
        SwapGuard.noteTry(install);
        // done clears the count, and tries then reports 0.
        SwapGuard.done(install);
        assertEquals(0, SwapGuard.tries(install));
    }

    @Test
    void aSecondStarterAndAForbiddenOptionAreRefusedWithTheirExitCodes() throws Exception {
        // Holding the lock in this JVM makes the child starter find another instance already
        // running.
        assertTrue(InstanceLock.acquire(install));
        try {
            Process second = boot();
            // Exit code 2 signals that another starter holds the lock; the agent case below
            // expects 4 for a forbidden JVM option.
            assertEquals(2, second.waitFor());
            assertTrue(new String(second.getInputStream().readAllBytes()).contains("already running"));
        } finally {
            // Released in finally, so a failed assertion doesn't leave the lock held for the rest
            // of the run.
            InstanceLock.release();
        }
        Process agent = boot("-Xdebug");
        assertEquals(4, agent.waitFor());
        assertTrue(new String(agent.getInputStream().readAllBytes()).contains("-Xdebug"));
    }

    /**
     * Runs Boot in a child JVM started from this JVM's java binary and class path. The given
     * options come before the properties and main class, so the JVM receives them rather than
     * Boot.
     */
    private Process boot(String... options) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(options));
        command.addAll(List.of("-Dntm.root=" + install.root(), "-Dboot.headless=true",
                "-cp", System.getProperty("java.class.path"), Boot.class.getName()));
        // Error output is merged into standard output, so one stream holds every message the
        // assertions look for.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Test
    void headlessTheProgressTextsGoToTheConsoleOnceEach() {
        // System.out is swapped for a buffer so the console text can be read back, and the
        // original is restored in finally.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try (ProgressWindow view = new ProgressWindow(true)) {
            view.update("Looking for updates", 0, 0);
            // The same text with new counts (1 of 2) is not printed again; only a change of text
            // adds a line.
            view.update("Looking for updates", 1, 2);
            view.update("Starting", 0, 0);
        } finally {
            System.setOut(console);
        }
        assertEquals("Looking for updates" + System.lineSeparator() + "Starting" + System.lineSeparator(),
                out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void bootFetchesTheModuleFilesItsStoredPassHoldsKeysFor() throws Exception {
        // Creates this computer's identity with Protector.plain(), so the pass below can hold a
        // key made for its public key.
        PcIdentity pc = PcKeyStore.loadOrCreate(install, Protector.plain());
        // Two sealed modules are published, but the pass will carry a key only for tools.
        TestServer.Sealed tools = TestServer.seal("tools", "1.0.0", null, "x.Main", List.of("tools"), Map.of());
        TestServer.Sealed stats = TestServer.seal("stats", "1.0.0", null, "x.Main", List.of("stats"), Map.of());
        publish("1.0.0", 100, null, null, server.module(tools, "tools"), server.module(stats, "stats"));
        // Times are in seconds: the pass is issued now, valid for an hour, and the licence ends a
        // day later.
        long now = System.currentTimeMillis() / 1000;
        Pass pass = Pass.of("lic-1", pc.pcId(), now, now + 3600, now + 86_400, 1, List.of("tools", "stats"),
                List.of(tools.keyFor(pc.publicRaw())), null, null);
        // Signed with the server's pass key and written where the flow reads the stored pass.
        Json.writeText(install.passFile(), pass.sign(server.passKey).toJson());

        assertEquals(BootFlow.Kind.STARTED, run().kind());

        // tools is fetched and matches its listed size and SHA-256; stats is named in the pass but
        // has no key, so it is not fetched.
        assertTrue(Updater.matches(install.moduleFile("tools", "1.0.0"), tools.file().length, tools.sha256()));
        assertFalse(Files.exists(install.moduleFile("stats", "1.0.0")));
    }

    // ---- the rules they rest on ----

    @Test
    void aBrokenDownloadIsResumedWhereItStopped() throws Exception {
        // 400,000 random bytes from a fixed seed, and cutShort set to 1 so that a download breaks
        // off and the updater has to resume it.
        byte[] big = new byte[400_000];
        new Random(1).nextBytes(big);
        server.publish("1.0.0", 100, null, null, List.of(server.core("1.0.0", "big.jar", big)));
        server.cutShort = 1;
        Updater updater = updater(install);

        updater.installCore(updater.fetchRelease("stable"), Progress.NONE);

        assertTrue(updater.verifyCore("1.0.0").isEmpty());
        // A logged request containing " range=" shows that a later fetch asked for the remaining
        // bytes rather than starting over.
        assertTrue(server.requests.stream().anyMatch(r -> r.contains(" range=")), server.requests.toString());
    }

    @Test
    void wrongContentAndTooManyBytesAreRefused() throws Exception {
        publish("1.0.0", 100, null, null);
        Updater updater = updater(install);
        // The release is fetched once and reused, so both installs check against the same signed
        // sizes and hashes.
        Updater.Accepted release = updater.fetchRelease("stable");

        // "code 9.9.9" has the same 10-character length as "code 1.0.0" but different bytes, so
        // only the content check can catch it.
        server.replacement = "code 9.9.9".getBytes(StandardCharsets.UTF_8);
        UpdateException wrong = assertThrows(UpdateException.class, () -> updater.installCore(release, Progress.NONE));
        assertTrue(wrong.getMessage().contains("damaged"));
        // offline() is false because the server answered; the data was wrong, not the connection.
        assertFalse(wrong.offline());

        // Starts with the right content but runs past the listed size.
        server.replacement = "code 1.0.0 and more".getBytes(StandardCharsets.UTF_8);
        UpdateException tooLong = assertThrows(UpdateException.class, () -> updater.installCore(release, Progress.NONE));
        assertTrue(tooLong.getMessage().contains("damaged"));
        // A refused download leaves no core release file behind.
        assertFalse(Files.exists(install.coreRelease("1.0.0")));
    }

    @Test
    void aLaunchPartNamingAFileBesideTheSignedListIsRefused() throws Exception {
        // A list signed here by hand whose launch class path names other.jar, a file that is not
        // among its entries; setting server.release makes the server serve exactly this list.
        ReleaseList list = new ReleaseList(1, "1.0.0", 100, null, null, null,
                new ReleaseList.Launch("test.Main", List.of("core.jar", "other.jar"), null, null, null),
                List.of(server.core("1.0.0", "core.jar", "code".getBytes(StandardCharsets.UTF_8))));
        server.release = list.sign(server.releaseKey);

        BootFlow.Result result = run();

        assertEquals(BootFlow.Kind.FAILED, result.kind());
        // The flow refuses before any launch.
        assertTrue(launched.isEmpty());
        // verifyCore names other.jar among its problems.
        assertTrue(updater(install).verifyCore("1.0.0").stream().anyMatch(p -> p.contains("other.jar")));
    }
}
