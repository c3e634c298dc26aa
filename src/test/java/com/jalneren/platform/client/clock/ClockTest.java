/*
 * Tests how TrustedClock settles on the current time: from a signed answer by our own server,
 * otherwise from at least two public sources that agree within 180 seconds, refusing public times
 * well behind the latest time already seen. Each clock keeps its state in a file in the temp
 * directory and in a memory registry. Clocks made through clock share that registry, so a value
 * one clock stores is seen by the next, and tests write the registry directly. Fixed sources
 * return a chosen number of seconds, and SILENT returns nothing.
 */
package com.jalneren.platform.client.clock;

import com.jalneren.platform.TestServer;
import com.jalneren.platform.client.ServerApi;
import com.jalneren.platform.client.os.Registry;
import com.jalneren.platform.common.Api;
import com.jalneren.platform.common.Json;
import com.jalneren.platform.common.SignedEnvelope;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.OptionalLong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClockTest {

    @TempDir
    Path dir;
    final Registry registry = Registry.memory();

    /**
     * The first source stands for our server; the rest are public sites.
     */
    TrustedClock clock(TimeSource ours, TimeSource... sites) {
        return new TrustedClock(dir.resolve("clock.json"), registry, System::nanoTime, ours, List.of(sites));
    }

    static TimeSource at(long seconds) {
        return TimeSource.fixed("site", () -> OptionalLong.of(seconds));
    }

    static final TimeSource SILENT = TimeSource.fixed("silent", OptionalLong::empty);

    @Test
    void theTimeComesFromOurSignedAnswerOrFromTwoPublicSitesThatAgree() throws Exception {
        try (TestServer server = new TestServer()) {
            // The signed answer carries a time 5000 s earlier than the unsigned field, and the
            // clock must follow the signed value.
            long real = System.currentTimeMillis() / 1000;
            server.time = nonce -> new Api.TimeResponse(real, SignedEnvelope.sign(SignedEnvelope.TIME,
                    Json.bytes(new Api.SignedTime(real - 5000, nonce)), server.passKey));
            TimeSource ours = TimeSource.ourServer(new ServerApi(server.uri(), "1.0.0"), List.of(server.passKey.verifyKey()));

            TrustedClock signed = clock(ours);
            assertEquals(TrustedClock.Source.SERVER, signed.start());
            // Allows one second for time passing since start.
            assertTrue(Math.abs(signed.now().getAsLong() - (real - 5000)) <= 1);

            // Signed with a nonce other than the one requested, so our server's answer is refused
            // and the clock falls back to the two public URLs on the same server.
            server.time = nonce -> new Api.TimeResponse(real, SignedEnvelope.sign(SignedEnvelope.TIME,
                    Json.bytes(new Api.SignedTime(real, "another-request-nonce1")), server.passKey));
            // Deleting the file and using a fresh registry start this clock with nothing seen.
            Files.delete(dir.resolve("clock.json"));
            TrustedClock sites = new TrustedClock(dir.resolve("clock.json"), Registry.memory(), System::nanoTime, ours,
                    List.of(TimeSource.httpDate(URI.create(server.uri() + "/a")), TimeSource.httpDate(URI.create(server.uri() + "/b"))));
            assertEquals(TrustedClock.Source.PUBLIC, sites.start());
            assertTrue(Math.abs(sites.now().getAsLong() - real) <= 5);
        }
    }

    @Test
    void publicSitesMustBeTwoAndAgree() {
        // 1000 and 1180 differ by 180 s and are accepted. One site alone is not enough, and 1000
        // with 1181 disagree even though a silent third is present.
        assertEquals(TrustedClock.Source.PUBLIC, clock(SILENT, at(1000), at(1180)).start());
        assertEquals(TrustedClock.Source.UNKNOWN, clock(SILENT, at(1000)).start());
        assertEquals(TrustedClock.Source.UNKNOWN, clock(SILENT, at(1000), at(1181), SILENT).start());
        // With no source answering, now() is empty.
        assertFalse(clock(SILENT).now().isPresent());
    }

    @Test
    void aPublicTimeWellBehindTheLatestSeenIsRefused() {
        registry.write("LatestSeen", "10000");
        // With 10000 seen, 9870 (130 s behind) is refused and 9890 (110 s behind) is accepted.
        assertEquals(TrustedClock.Source.UNKNOWN, clock(SILENT, at(9870), at(9870)).start());
        assertEquals(TrustedClock.Source.PUBLIC, clock(SILENT, at(9890), at(9890)).start());
        // Our server's time is taken even at 5000, far below 10000, and latestSeen follows it down
        // to 5000.
        TrustedClock ours = clock(at(5000));
        assertEquals(TrustedClock.Source.SERVER, ours.start());
        assertEquals(5000, ours.latestSeen());
    }

    @Test
    void theLatestSeenIsTheLargerOfFileAndRegistry() throws Exception {
        // The first clock stores 7000 in the file. The registry's 6000 loses to it, 8000 wins, and
        // a broken file still leaves the registry's 8000.
        clock(at(7000)).start();
        registry.write("LatestSeen", "6000");
        assertEquals(7000, clock(SILENT).latestSeen());
        registry.write("LatestSeen", "8000");
        assertEquals(8000, clock(SILENT).latestSeen());
        Files.writeString(dir.resolve("clock.json"), "broken");
        assertEquals(8000, clock(SILENT).latestSeen());
    }

    @Test
    void aStoredPassNewerThanAnythingSeenMeansOurServerOnly() {
        registry.write("LatestSeen", "1000");
        TrustedClock clock = clock(SILENT, at(5000), at(5000));
        assertEquals(TrustedClock.Source.PUBLIC, clock.start());

        // Once the stored pass's issue time is reported, the public reading no longer counts:
        // known() is false, refresh() fails, and only observeServer restores a source.
        clock.storedPassIssued(5000);

        assertFalse(clock.known());
        assertFalse(clock.refresh());
        clock.observeServer(5000);
        assertEquals(TrustedClock.Source.SERVER, clock.source());
    }
}
