/*
 * Tests the platform end to end against a TestServer on loopback: starting and closing, an update
 * check and the JVM guard. Each test gets a fresh server and temporary folder. start builds a
 * platform from the server's options, using a ticks ruler and a now clock that the tests set by
 * hand, and records its events in events. Times are in seconds, as the thirty days written as 30 *
 * 86_400 in the lease answer show.
 */
package com.jalneren.platform.client;

import com.jalneren.platform.TestServer;
import com.jalneren.platform.client.clock.TimeSource;
import com.jalneren.platform.client.licence.Licence;
import com.jalneren.platform.client.licence.LicenceState;
import com.jalneren.platform.client.update.BootFiles;
import com.jalneren.platform.client.update.LaunchSpec;
import com.jalneren.platform.client.update.Progress;
import com.jalneren.platform.client.update.UpdateState;
import com.jalneren.platform.common.ReleaseList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlatformTest {

    /**
     * The key redeemed in the update test; the lease function there grants it whatever its value.
     */
    static final String KEY = "NTM-AAAA-BBBB-CCCC-DDDD-EEEE";
    @TempDir
    Path dir;
    TestServer server;
    final AtomicLong ticks = new AtomicLong();
    final AtomicLong now = new AtomicLong(1_800_000_000L);
    final List<PlatformEvent> events = new ArrayList<>();

    @BeforeEach
    void setUp() throws IOException {
        server = new TestServer();
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    Platform start(String coreVersion) throws IOException {
        Platform platform = Platform.start(server.options(dir.resolve("root"), coreVersion, ticks, now));
        platform.addListener(events::add);
        return platform;
    }

    // ---- start and close ----

    @Test
    void aStartKeepsThePcIdentityOneManagerAtATimeAndMarksTheStart() throws Exception {
        String pcId;
        try (Platform platform = start("1.0.0")) {
            pcId = platform.pcId();
            assertTrue(Files.isRegularFile(platform.install().pcFile()));
            // A second start on the same root while the first is open is refused, so only one
            // manager runs at a time.
            assertThrows(SingleInstance.AlreadyRunningException.class, () -> start("1.0.0"));
            // A saved state gives markStarted a file to update; afterwards the state must show a
            // start, and 1.0.0 must not count as failed.
            new UpdateState(1, "stable", "1.0.0", null, false, "1.0.0", List.of("1.0.0"))
                    .save(platform.install().updateFile());

            platform.markStarted();

            assertTrue(Files.isRegularFile(platform.install().startedMarker("1.0.0")));
            UpdateState state = UpdateState.load(platform.install().updateFile(), "stable", "1.0.0");
            assertTrue(state.startedOnce());
            assertFalse(state.hasFailed("1.0.0"));
            // A null in the failed list makes the file unfit, and load falls back to the empty
            // state instead of throwing.
            Files.writeString(platform.install().updateFile(), "{\"format\":1,\"channel\":\"stable\",\"failed\":[null]}");
            assertEquals(UpdateState.empty("stable", "1.0.0"), UpdateState.load(platform.install().updateFile(), "stable", "1.0.0"));
        }
        try (Platform again = start("1.0.0")) {
            // The identity kept in pc.json survives a close and a restart.
            assertEquals(pcId, again.pcId());
            // Corrupting pc.json makes the next start set the file aside as pc.json.unreadable and
            // make a new identity.
            Files.writeString(again.install().pcFile(), "{ not json");
        }
        try (Platform renewed = start("1.0.0")) {
            assertNotEquals(pcId, renewed.pcId());
            assertTrue(Files.isRegularFile(renewed.install().state("pc.json.unreadable")));
        }
        // close waits for a background check whose time answer ignores the interrupt
        CountDownLatch asked = new CountDownLatch(1);
        AtomicBoolean slow = new AtomicBoolean();
        AtomicBoolean answered = new AtomicBoolean();
        // Background work is turned on, and once slow is set the time source below blocks, so
        // close can be caught during a check.
        Platform.Options options = server.options(dir.resolve("root"), "1.0.0", ticks, now).withBackground(true)
                .withTiming(Licence.Timing.DEFAULT, Duration.ofMillis(1))
                .withTime(TimeSource.fixed("ours", () -> {
                    if (slow.get()) {
                        asked.countDown();
                        // The wait spins instead of sleeping, so an interrupt from close cannot
                        // cut the 300 ms short; answered is set only if the wait runs to its end.
                        for (long end = System.nanoTime() + 300_000_000L; System.nanoTime() < end; ) {
                            Thread.onSpinWait();
                        }
                        answered.set(true);
                    }
                    return OptionalLong.of(now.get());
                }), List.of());
        try (Platform background = Platform.start(options)) {
            slow.set(true);
            // close begins only once a check is inside the slow answer.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
        }
        // This holds only if close returned after the slow answer finished.
        assertTrue(answered.get());
    }

    // ---- update check ----

    @Test
    void anUpdateCheckInstallsTheNextCoreFetchesKeyedModulesAndStagesTheStarter() throws Exception {
        TestServer.Sealed tools = TestServer.seal("tools", "1.0.0", null, "x.Main", List.of("tools"), Map.of());
        // Each lease is granted for thirty days with the tools module and its wrapped key, so the
        // module can be fetched.
        server.leases = (path, r) -> server.grant(r, now.get(), now.get() + 30 * 86_400L, List.of("tools"),
                List.of(tools), null);
        server.publish("1.1.0", 100, null, null, List.of(
                server.core("1.1.0", "core.jar", "code".getBytes(StandardCharsets.UTF_8)),
                server.boot("boot.jar", "starter".getBytes(StandardCharsets.UTF_8)),
                server.module(tools, "tools")));
        try (Platform platform = start("1.0.0")) {
            Install install = platform.install();
            Files.createDirectories(install.modules());
            // An installed module file that the release does not list, which the check is expected
            // to remove.
            Files.writeString(install.moduleFile("old", "1.0"), "gone");
            assertEquals(LicenceState.VALID, platform.licence().redeem(KEY).state());

            platform.checkForUpdates(Progress.NONE);
            platform.refreshLicence();

            assertTrue(platform.updater().verifyCore("1.1.0").isEmpty());
            assertEquals("1.1.0", UpdateState.load(install.updateFile(), "stable", "1.0.0").current());
            assertEquals(1, events.stream().filter(e -> e instanceof PlatformEvent.CoreUpdateReady).count());
            assertTrue(Files.isRegularFile(install.moduleFile("tools", "1.0.0")));
            assertFalse(Files.exists(install.moduleFile("old", "1.0")));
            assertTrue(BootFiles.hasStaged(install));
            // substring(5) drops "POST "; the only POSTs are one redeem and one renew, in that
            // order.
            assertEquals(List.of("/api/redeem", "/api/renew"), server.requests.stream()
                    .filter(r -> r.startsWith("POST")).map(r -> r.substring(5)).toList());
            assertTrue(server.requests.get(server.requests.size() - 1).startsWith("GET /api/release/"));
        }
    }

    // ---- JVM guard ----

    @Test
    void theCoreTakesExactlyTheStarterOptionsAndClassPath() throws Exception {
        Install install = new Install(dir);
        LaunchSpec spec = new LaunchSpec("x.Main", List.of("lib/a.jar", "b.jar"), List.of(), List.of(),
                List.of("-Xmx256m", "-Dlogs=${core}/logs"));
        // The options and class path built here for the spec are exactly what checkCore must
        // accept.
        List<String> options = JvmGuard.coreOptions(install, "1.0.0", spec, "1.0.0", null);
        String classPath = JvmGuard.coreClassPath(install, "1.0.0", spec);

        JvmGuard.checkCore(options, classPath, "", install, "1.0.0", spec, false);

        // Each refusal below changes one thing: an extra option, an extra jar on the class path,
        // or the HARDENING options taken out.
        List<String> extra = new ArrayList<>(options);
        extra.add("-Dother=1");
        assertThrows(JvmGuard.RefusedException.class,
                () -> JvmGuard.checkCore(extra, classPath, "", install, "1.0.0", spec, false));
        String beside = classPath + java.io.File.pathSeparator + dir.resolve("core/1.0.0/c.jar");
        assertThrows(JvmGuard.RefusedException.class,
                () -> JvmGuard.checkCore(options, beside, "", install, "1.0.0", spec, false));
        List<String> bare = new ArrayList<>(options);
        bare.removeAll(JvmGuard.HARDENING);
        assertThrows(JvmGuard.RefusedException.class,
                () -> JvmGuard.checkCore(bare, classPath, "", install, "1.0.0", spec, false));
    }

    @Test
    void theStarterRefusesAgentsAndAServerOverrideOutsideALocalConfig() throws Exception {
        // An agent is refused even when the local-config flag is true; a server override is
        // refused only when it is false.
        assertThrows(JvmGuard.RefusedException.class, () -> JvmGuard.checkBoot(List.of("-javaagent:a.jar"), true));
        assertThrows(JvmGuard.RefusedException.class,
                () -> JvmGuard.checkBoot(List.of("-Dntm.server=http://localhost:1"), false));
        JvmGuard.checkBoot(List.of("-Dntm.server=http://localhost:1", "-Xmx1g"), true);
        // forbidden returns only the offending options, here the -XX:Flags entry, and leaves
        // -Xmx1g out.
        assertEquals(List.of("-XX:Flags=x"), JvmGuard.forbidden(List.of("-Xmx1g", "-XX:Flags=x")));
    }
}
