/*
 * Tests Licence redeeming, renewal and status, and RunStop on its own, against a test server whose
 * lease answers each test sets. Platform.start receives two counters: ticks, a nanosecond count
 * that pass() advances, and now, the wall-clock seconds the server also stamps on the passes it
 * grants. A restart through start() reads the stored licence and pass again under the current
 * counters. grantFor and answerWith replace the server's lease handler; answerWith re-signs an
 * altered granted pass so tests can feed the client passes it must refuse. RunStop tests use plain
 * millisecond times with no platform involved.
 */
package com.jalneren.platform.client.licence;

import com.jalneren.platform.TestServer;
import com.jalneren.platform.client.Platform;
import com.jalneren.platform.common.Api;
import com.jalneren.platform.common.ApiError;
import com.jalneren.platform.common.Codec;
import com.jalneren.platform.common.Pass;
import com.jalneren.platform.common.PcIdentity;
import com.jalneren.platform.common.SigningKey;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenceTest {

    /**
     * Both keys follow the accepted key pattern, and redeem also takes them in lower case.
     */
    static final String KEY = "NTM-AAAA-BBBB-CCCC-DDDD-EEEE";
    static final String OTHER_KEY = "NTM-FFFF-GGGG-HHHH-JJJJ-KKKK";
    static final long DAY = 86_400L;
    @TempDir
    Path dir;
    TestServer server;
    final AtomicLong ticks = new AtomicLong();
    final AtomicLong now = new AtomicLong(1_800_000_000L);
    Platform platform;
    Licence licence;

    @BeforeEach
    void setUp() throws IOException {
        server = new TestServer();
        // Every test starts with passes for a 30-day licence unless it replaces the handler.
        grantFor(30 * DAY);
        start();
    }

    @AfterEach
    void tearDown() {
        platform.close();
        server.close();
    }

    /**
     * Also used to restart after close, reading the stored licence and pass from dir.
     */
    void start() throws IOException {
        platform = Platform.start(server.options(dir, "1.0.0", ticks, now));
        licence = platform.licence();
    }

    /** The server grants passes for a licence that ends this long after now. */
    void grantFor(long seconds) {
        // The pass is issued at now, the licence ends at now + seconds, and only tools is covered;
        // the path is ignored, so redeem and renew get the same answer.
        server.leases = (path, r) -> server.grant(r, now.get(), now.get() + seconds, List.of("tools"), List.of(), null);
    }

    /** The server answers with the granted pass changed and signed again by {@code signer}. */
    void answerWith(SigningKey signer, UnaryOperator<Pass> change) {
        server.leases = (path, r) -> {
            // The licence behind this pass ends one day after now, whatever change the caller
            // applies.
            Api.LeaseResponse granted = server.grant(r, now.get(), now.get() + DAY, List.of("tools"), List.of(), null);
            try {
                // Verified with the real key first so change works on the parsed pass.
                Pass pass = Pass.verify(granted.pass(), List.of(server.passKey.verifyKey()));
                return new Api.LeaseResponse(change.apply(pass).sign(signer), now.get(), 3);
            } catch (Exception e) {
                // Wrapped because the handler can't throw checked exceptions.
                throw new IllegalStateException(e);
            }
        };
    }

    void pass(long seconds) {
        // Advances only the tick counter, in nanoseconds: pass(DAY + 1) adds 86,401 × 10^9.
        ticks.addAndGet(seconds * 1_000_000_000L);
    }

    // ---- licence ----

    @Test
    void aRedeemedKeyGivesAValidLicenceAndIsStoredProtected() throws Exception {
        LicenceStatus status = licence.redeem(KEY.toLowerCase());

        assertEquals(LicenceState.VALID, status.state());
        assertTrue(status.covers("tools"));
        assertEquals(Set.of("tools"), status.entitlements());
        String stored = Files.readString(platform.install().licenceFile());
        // The stored text has a "reverse" entry and does not contain the Base64 form of the key.
        assertTrue(stored.contains("\"reverse\"") && !stored.contains(Codec.b64(KEY.getBytes())), stored);

        platform.close();
        // Restarting reads the stored licence back, still valid and with its key.
        start();
        assertEquals(LicenceState.VALID, licence.status().state());
        assertTrue(licence.hasKey());
    }

    @Test
    void textThatIsNoKeyIsRefusedHere() {
        LicenceException e = assertThrows(LicenceException.class, () -> licence.redeem("hello"));
        assertTrue(e.getMessage().startsWith("This is not a licence key."));
        // Refused locally, so no lease request reaches the server.
        assertTrue(server.leaseRequests.isEmpty());
    }

    @Test
    void aKeyInUseElsewhereWaitsForTheComputerReset() throws Exception {
        licence.redeem(KEY);
        // Only redeem is refused as used on another computer; renewals still get passes.
        server.leases = (path, r) -> path.equals(Api.REDEEM) ? ApiError.OTHER_COMPUTER
                : server.grant(r, now.get(), now.get() + DAY, List.of("tools"), List.of(), null);

        LicenceException e = assertThrows(LicenceException.class, () -> licence.redeem(OTHER_KEY));
        assertEquals(ApiError.OTHER_COMPUTER, e.error());
        // The refused key is kept pending while the old licence stays valid.
        assertTrue(licence.pendingKeyHint().isPresent());
        assertEquals(LicenceState.VALID, licence.status().state());

        // Resetting sends the pending key, as the last request shows, and clears it.
        licence.resetComputer();
        assertEquals(OTHER_KEY, server.leaseRequests.get(server.leaseRequests.size() - 1).key());
        assertTrue(licence.pendingKeyHint().isEmpty());
    }

    @Test
    void aBlockedLicenceDropsItsPassOnRenewal() throws Exception {
        licence.redeem(KEY);
        // Every lease answer becomes BLOCKED.
        server.leases = (path, r) -> ApiError.BLOCKED;

        assertThrows(LicenceException.class, () -> licence.renew());

        // The pass file is deleted and the state turns BLOCKED, but the key is kept.
        assertFalse(Files.exists(platform.install().passFile()));
        assertEquals(LicenceState.BLOCKED, licence.status().state());
        assertTrue(licence.hasKey());
    }

    @Test
    void aPassForAnotherPcRequestOrAnOlderOneIsRefused() throws Exception {
        licence.redeem(KEY);
        String otherPc = PcIdentity.generate().pcId();
        // Three altered passes, each re-signed with the real key: one for another PC, one with a
        // different nonce, and one issued and ending 10 s before the granted pass.
        List<UnaryOperator<Pass>> wrong = List.of(
                p -> new Pass(1, p.licence(), otherPc, p.issued(), p.until(), p.licenceEnds(), 1, p.modules(), p.keys(),
                        null, null, p.nonce()),
                p -> p.withNonce(Codec.b64(new byte[16])),
                p -> new Pass(1, p.licence(), p.pc(), p.issued() - 10, p.until() - 10, p.licenceEnds(), 1, p.modules(),
                        p.keys(), null, null, p.nonce()));
        for (UnaryOperator<Pass> change : wrong) {
            answerWith(server.passKey, change);
            LicenceException e = assertThrows(LicenceException.class, () -> licence.renew());
            assertTrue(e.getMessage().contains("could not be checked"));
        }
        // None of the refused passes replaced the stored one, so the licence is still valid.
        assertEquals(LicenceState.VALID, licence.status().state());
    }

    @Test
    void aPassSignedWithAnUnknownKeyAsksForANewerVersion() throws Exception {
        licence.redeem(KEY);
        AtomicInteger told = new AtomicInteger();
        licence.addUpdateNeededListener(told::incrementAndGet);
        // A freshly generated signing key that the client has no verify key for.
        answerWith(SigningKey.generate("next-pass"), p -> p);

        LicenceException e = assertThrows(LicenceException.class, () -> licence.renew());

        assertEquals(Licence.NEWER_VERSION, e.getMessage());
        // The listener runs exactly once for this one renewal.
        assertEquals(1, told.get());
    }

    @Test
    void theStatusFollowsTheTime() throws Exception {
        // With two days left the state is EXPIRING_SOON; a day and a second later the pass has
        // ended with no renewal, and after another day the licence itself has expired.
        grantFor(2 * DAY);
        assertEquals(LicenceState.EXPIRING_SOON, licence.redeem(KEY).state());
        pass(DAY + 1);
        assertEquals(LicenceState.PASS_ENDED_OFFLINE, licence.status().state());
        pass(DAY);
        assertEquals(LicenceState.EXPIRED, licence.status().state());

        platform.close();
        // Restarting with the wall time 1000 s earlier than before leaves the time unknown.
        now.set(now.get() - 1000);
        start();
        assertEquals(LicenceState.TIME_UNKNOWN, licence.status().state());
    }

    @Test
    void renewalBacksOffAndComesBeforeTheLicenceEnds() throws Exception {
        // The delay doubles from one minute with each failure and stops at 15: 1, 2, 4, 8, then 15
        // for both the fifth and the thirtieth.
        assertEquals(List.of(1L, 2L, 4L, 8L, 15L, 15L), List.of(1, 2, 3, 4, 5, 30).stream()
                .map(n -> licence.backoff(n).toMinutes()).toList());
        // With no licence redeemed, the interval asked for is returned unchanged.
        assertEquals(Duration.ofHours(1), licence.nextRenewalIn(Duration.ofHours(1)));

        grantFor(1800);
        licence.redeem(KEY);
        // A licence ending in 1800 s gives a wait of 1740 s, 60 s before its end; after 1790 s the
        // wait is 60 s, not the 10 s left.
        assertEquals(Duration.ofSeconds(1740), licence.nextRenewalIn(Duration.ofHours(1)));
        pass(1790);
        assertEquals(Duration.ofSeconds(60), licence.nextRenewalIn(Duration.ofHours(1)));
    }

    @Test
    void theRenewalTokenIsStoredAndSentBack() throws Exception {
        String token = Codec.b64(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        server.leases = (path, r) -> server.grant(r, now.get(), now.get() + DAY, List.of("tools"), List.of(), token);
        licence.redeem(KEY);

        licence.renew();

        // Request 0 is the redeem and request 1 the renewal, which carries the token back.
        assertEquals(token, server.leaseRequests.get(1).token());
    }

    // ---- run stop ----

    static LicenceStatus status(LicenceState state, boolean runs) {
        // Builds a status from a state and the runs flag, leaving the other fields empty or zero.
        return new LicenceStatus(state, runs, null, 0, 0, 0, Set.of(), null, -1, false, "");
    }

    @Test
    void aRunStopsAfterFifteenCountedMinutesOfAnEndedLicence() {
        RunStop stop = new RunStop();
        LicenceStatus over = status(LicenceState.EXPIRED, false);
        stop.update(status(LicenceState.VALID, true), 0);
        // An expired status whose runs flag is still true doesn't start the count.
        stop.update(status(LicenceState.EXPIRED, true), 0);
        assertFalse(stop.counting());

        stop.update(over, 0);
        // The step from 0 to 3,600,000 is an hour, but only MAX_STEP_MILLIS of it counts, so the
        // remaining grace is GRACE_MILLIS minus one step.
        stop.update(over, 3_600_000);
        assertEquals(RunStop.GRACE_MILLIS - RunStop.MAX_STEP_MILLIS, stop.remainingMillis());
        // Steps of 5 s each count in full, stopping short of the total grace, so due() stays
        // false.
        for (long t = 3_605_000; t < 3_600_000 + RunStop.GRACE_MILLIS - RunStop.MAX_STEP_MILLIS; t += 5_000) {
            stop.update(over, t);
        }
        assertFalse(stop.due());
        // The final jump is capped at one step as well, which is enough to reach the full grace.
        stop.update(over, 3_600_000 + RunStop.GRACE_MILLIS);
        assertTrue(stop.due());

        // A valid status clears both the count and the stop.
        stop.update(status(LicenceState.VALID, true), 3_700_000);
        assertFalse(stop.due() || stop.counting());
    }
}
