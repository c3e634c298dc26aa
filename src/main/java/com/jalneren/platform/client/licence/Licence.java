package com.jalneren.platform.client.licence;

import com.jalneren.platform.client.ApiException;
import com.jalneren.platform.client.Install;
import com.jalneren.platform.client.PlatformConfig;
import com.jalneren.platform.client.ServerApi;
import com.jalneren.platform.client.clock.TrustedClock;
import com.jalneren.platform.client.os.Protector;
import com.jalneren.platform.common.Api;
import com.jalneren.platform.common.ApiError;
import com.jalneren.platform.common.Codec;
import com.jalneren.platform.common.Json;
import com.jalneren.platform.common.LicenceKeys;
import com.jalneren.platform.common.Names;
import com.jalneren.platform.common.Pass;
import com.jalneren.platform.common.PcIdentity;
import com.jalneren.platform.common.SignedEnvelope;
import com.jalneren.platform.common.VerifyException;
import com.jalneren.platform.common.Versions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Het plaatselijke recht om te draaien.
 *
 * <p>Hij koppelt de bewaarde sleutel, de bewaarde pas, de klok en de server aan één
 * {@link LicenceStatus}, en verlengt de pas desgewenst zelf.
 */
public final class Licence {

    private static final Logger LOG = Logger.getLogger(Licence.class.getName());

    /** Seconden voor het einde van de licentie die als ‘bijna op’ tellen. */
    public static final long EXPIRING_SOON = 3 * 86_400L;

    /** Datum en tijd in leesbare vorm, in het Engels. */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("d MMMM yyyy 'at' HH:mm", Locale.ENGLISH);

    /** Hoeveel vernieuwingstokens {@code renewal.json} ten hoogste bewaart. */
    private static final int MAX_TOKENS = 8;

    /**
     * Hoe vaak de app zelf opnieuw een pas ophaalt.
     *
     * @param renewEvery hoe vaak verlengen na een geslaagde keer
     * @param retryFirst hoe lang de eerste wachttijd na een mislukking is
     * @param retryMax   de hoogste wachttijd
     */
    public record Timing(Duration renewEvery, Duration retryFirst, Duration retryMax) {
        /** Voor de app zelf. */
        public static final Timing DEFAULT = new Timing(Duration.ofHours(1),
                Duration.ofMinutes(1), Duration.ofMinutes(15));
    }

    /** {@code licence.json}: de versleutelde sleutel en hoe hij is versleuteld. */
    private record KeyFile(int format, String key, String protection) {}

    /** {@code renewal.json}: de versleutelde vernieuwingstokens per sleutel-hash. */
    private record RenewalFile(int format, String protection, Map<String, String> tokens) {}

    // -------------------------------------------------------------- afhankelijkheden

    private final SecureRandom random = new SecureRandom();
    private final Install install;
    private final PlatformConfig config;
    private final ServerApi api;
    private final PcIdentity pc;
    private final Protector protector;
    private final TrustedClock clock;
    private final Supplier<List<Api.Installed>> installed;
    private final Timing timing;
    private final ZoneId zone;

    /** Hoeveel bots er draaien; wordt met elke lease meegestuurd. Kan {@code null} zijn. */
    private volatile IntSupplier botCount;

    // -------------------------------------------------------------- de stand
    private final List<Consumer<LicenceStatus>> listeners = new CopyOnWriteArrayList<>();

    /** Horen wanneer een nieuwe pas is aangenomen. */
    private final List<Runnable> passListeners = new CopyOnWriteArrayList<>();

    /** Laat maar één lease tegelijk lopen. */
    private final ReentrantLock actions = new ReentrantLock();

    private String key;
    /**
     * Een getypte sleutel die bij {@code /api/redeem} {@code OTHER_COMPUTER} kreeg terwijl er al
     * een andere sleutel met pas is; hij wacht op {@code /api/reset}.
     */
    private String pendingKey;

    private Pass pass;
    /** Het einde van de licentie volgens de laatst bekende pas; blijft staan als de pas wegvalt. */
    private long lastLicenceEnds;
    /** De pas precies zoals die is ontvangen. */
    private SignedEnvelope passEnvelope;
    /** Welke weigering de app als laatste hoorde. */
    private ApiError refusal;
    /** De sleutel lag er wel maar is niet te openen. */
    private boolean keyUnreadable;
    /** De pas is getekend met een sleutel die deze versie niet kent. */
    private boolean newerVersionNeeded;
    private final List<Runnable> updateNeededListeners = new CopyOnWriteArrayList<>();
    /** Hoeveel resets nog over zijn volgens de server; {@code -1} als dat onbekend is. */
    private int resetsLeft = -1;
    /** De laatst berekende stand, om wijzigingen te melden. */
    private LicenceStatus last;

    // -------------------------------------------------------------- automatisch verlengen

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> nextRenewal;
    /** Hoeveel keer op rij het verlengen mislukte. */
    private int failures;

    static final String NEWER_VERSION = "A newer version of the manager is needed. Restart it to update.";
    static final String KEY_UNREADABLE = "The licence key stored on this computer could not be read. Enter your key again on the Licence page.";

    // -------------------------------------------------------------- constructie

    public Licence(Install install, PlatformConfig config, ServerApi api, PcIdentity pc,
                   Protector protector, TrustedClock clock,
                   Supplier<List<Api.Installed>> installed, Timing timing) {
        this.install = install;
        this.config = config;
        this.api = api;
        this.pc = pc;
        this.protector = protector;
        this.clock = clock;
        this.installed = installed;
        this.timing = timing;
        // The zone is read once here. Later changes to the system zone do not affect the dates
        // shown.
        this.zone = ZoneId.systemDefault();
    }

    /** Leest de bewaarde sleutel en pas in en geeft de stand. */
    public LicenceStatus load() {
        String storedKey = null;
        boolean unreadable = false;
        try {
            if (Files.isRegularFile(install.licenceFile())) {
                // Set before the attempt, so any exception, another format or another protector
                // leaves the key marked unreadable with no key loaded.
                unreadable = true;   // er ligt iets; lukt het openen niet, dan is de sleutel onleesbaar
                KeyFile file = Json.readFile(install.licenceFile(), KeyFile.class);
                if (file.format() == 1 && protector.name().equals(file.protection())) {
                    storedKey = LicenceKeys.normalize(
                            new String(protector.unprotect(Codec.unb64(file.key())),
                                    StandardCharsets.UTF_8));
                    unreadable = false;
                }
                // Een andere protector dan hier telt ook als onleesbaar.
            }
        } catch (Exception e) {
            // Een onbruikbare sleutel houdt het opstarten niet tegen.
            LOG.log(Level.WARNING, "The stored licence key can't be opened on this PC", e);
        }

        SignedEnvelope envelope = null;
        Pass stored = null;
        try {
            if (Files.isRegularFile(install.passFile())) {
                envelope = SignedEnvelope.fromJson(Files.readString(install.passFile()));
                stored = checkPass(envelope);
            }
        } catch (IOException | VerifyException e) {
            // De pas wordt genegeerd; een geslaagde lease haalt een nieuwe.
            LOG.log(Level.WARNING, "The stored pass is not usable here", e);
            envelope = null;
            stored = null;
        }

        // Key, pass and end are set together so status() never mixes old and new values. The
        // envelope is kept only alongside a verified pass.
        synchronized (this) {
            key = storedKey;
            keyUnreadable = unreadable;
            pass = stored;
            // Zero means the end is unknown; nextRenewalIn then falls back to the normal interval.
            lastLicenceEnds = stored == null ? 0 : stored.licenceEnds();
            passEnvelope = stored == null ? null : envelope;
        }

        if (stored != null) {
            // Only a pass that passed checkPass gives the clock its issued time.
            clock.storedPassIssued(stored.issued());
        }
        return status();
    }

    // -------------------------------------------------------------- de verrichtingen

    /**
     * Wisselt een getypte sleutel in via {@code /api/redeem}.
     *
     * @throws LicenceException wanneer de sleutel ongeldig is of de server weigert
     */
    public LicenceStatus redeem(String typedKey) throws LicenceException {
        String normal;
        try {
            normal = LicenceKeys.normalize(typedKey);
        } catch (IllegalArgumentException e) {
            throw new LicenceException(
                    "This is not a licence key. A key looks like NTM-XXXX-XXXX-XXXX-XXXX-XXXX.",
                    ApiError.UNKNOWN_KEY, false, null, e);
        }
        // The key is written to disk only after the server's pass has been accepted.
        return lease("/api/redeem", normal, true);
    }

    /** Verlengt de pas met de bewaarde sleutel via {@code /api/renew}. */
    public LicenceStatus renew() throws LicenceException {
        String stored;
        synchronized (this) {
            stored = key;
        }
        if (stored == null) {
            throw new LicenceException(
                    "No licence key is stored on this computer. Enter your key.", null, false, null, null);
        }
        return lease("/api/renew", stored, false);
    }

    /**
     * Zet de licentie via {@code /api/reset} op deze computer, met de wachtende sleutel of
     * anders de bewaarde.
     *
     * @throws LicenceException wanneer er geen sleutel is of de server weigert
     */
    public LicenceStatus resetComputer() throws LicenceException {
        String stored;
        String pending;
        synchronized (this) {
            stored = key;
            pending = pendingKey;
        }
        if (pending != null) {
            return lease("/api/reset", pending, true);   // bewaard pas wanneer vaststaat dat hij klopt
        }
        if (stored == null) {
            throw new LicenceException(
                    "No licence key is stored on this computer. Enter your key.", null, false, null, null);
        }
        // The stored key is already on disk, so it is not written again.
        return lease("/api/reset", stored, false);
    }

    /** Een hint van de wachtende sleutel, als die er is. */
    public synchronized Optional<String> pendingKeyHint() {
        return Optional.ofNullable(pendingKey).map(LicenceKeys::hint);
    }

    /** Voert {@code POST path} uit en verwerkt het antwoord tot een pas. */
    private LicenceStatus lease(String path, String useKey, boolean storeKey) throws LicenceException {
        // Serialises leases so two requests never race over the pass, token and files. The object
        // monitor is not held during the network call, so status() is not blocked by it.
        actions.lock();
        try {
            // A fresh 16-byte nonce per request; accept() rejects any pass that does not echo it.
            byte[] raw = new byte[16];
            random.nextBytes(raw);
            String nonce = Codec.b64(raw);

            IntSupplier count = botCount;
            Integer bots = null;
            if (count != null) {
                try {
                    // Negative counts are sent as 0. If the supplier throws, bots stays null and
                    // the lease still goes out.
                    bots = Math.max(0, count.getAsInt());
                } catch (RuntimeException e) {
                    // Het aantal is alleen extra informatie voor de lease.
                    LOG.log(Level.FINE, "bot count not known", e);
                }
            }

            Api.LeaseResponse response;
            try {
                response = api.lease(path, new Api.LeaseRequest(
                        useKey, pc.publicB64(), config.coreVersion(), config.bootVersion(),
                        installed.get(), nonce, readToken(useKey), bots));
            } catch (IOException e) {
                // Recompute before throwing so listeners see the current state, for example a pass
                // that has just run out.
                status();
                throw new LicenceException(
                        "The licence server can't be reached. Check the internet connection and try again.",
                        null, true, null, e);
            } catch (ApiException e) {
                // The refusal is recorded before the exception leaves, so status() already
                // reflects it for the caller.
                refused(path, useKey, e);
                throw new LicenceException(e.getMessage(), e.error().orElse(null), false,
                        e.body().retryAt(), e);
            }
            accept(response, useKey, storeKey, nonce);
            return status();
        } finally {
            actions.unlock();
        }
    }

    // -------------------------------------------------------------- de controle

    /** Controleert het antwoord, bewaart het en neemt het over. */
    private void accept(Api.LeaseResponse response, String useKey, boolean storeKey, String nonce)
            throws LicenceException {
        Pass fresh;
        try {
            fresh = checkPass(response.pass());
            // The nonce ties the pass to this request, so a pass from an earlier exchange is
            // rejected.
            if (!nonce.equals(fresh.nonce())) {
                throw new VerifyException("the pass does not answer this request");
            }
            Pass held;
            synchronized (this) {
                held = pass;
            }
            // A pass issued at the same second as the held one is still accepted; only strictly
            // older ones are refused.
            if (held != null && fresh.issued() < held.issued()) {
                // Een oudere pas dan de huidige wordt niet aangenomen.
                throw new VerifyException("the pass is older than the one this computer already has");
            }
        } catch (VerifyException e) {
            // This depends on the verifier's message starting with exactly this text. If that text
            // changes, an unknown signing key is reported as an ordinary check failure.
            if (e.getMessage() != null && e.getMessage().startsWith("signed with an unknown key")) {
                // Getekend met een sleutel die deze versie niet kent: een nieuwere versie is nodig.
                synchronized (this) {
                    newerVersionNeeded = true;
                }
                status();
                for (Runnable listener : updateNeededListeners) {
                    try {
                        listener.run();
                    } catch (RuntimeException ex) {
                        LOG.log(Level.WARNING, "update listener failed", ex);
                    }
                }
                throw new LicenceException(NEWER_VERSION, null, false, null, e);
            }
            throw new LicenceException(
                    "The licence server's answer could not be checked. Please try again later.",
                    null, false, null, e);
        }
        // The clock sees the server's time only from a pass that passed all checks above.
        clock.observeServer(fresh.issued());
        // The token is saved before the pass file. storeToken logs its own failures, so they never
        // stop acceptance.
        if (response.token() != null) {
            storeToken(useKey, response.token());
        }

        try {
            // If writing fails, the in-memory state below is still updated. The pass then lasts
            // only for this session.
            Json.writeText(install.passFile(), response.pass().toJson() + "\n");
            if (storeKey) {
                storeKey(useKey);
            }
        } catch (IOException e) {
            // Niet bewaard, maar de pas werkt tot de app sluit.
            LOG.log(Level.WARNING, "The pass could not be saved; it works until the manager closes", e);
        }

        // All state changes for an accepted pass happen in one block. Resetting failures here is
        // the only place the backoff count returns to zero.
        synchronized (this) {
            key = useKey;
            keyUnreadable = false;
            newerVersionNeeded = false;   // er is zojuist een werkend antwoord gehad
            if (useKey.equals(pendingKey)) {
                pendingKey = null;   // de wachtende sleutel is nu de sleutel
            }
            pass = fresh;
            lastLicenceEnds = fresh.licenceEnds();
            passEnvelope = response.pass();
            refusal = null;
            resetsLeft = response.resetsLeft();
            failures = 0;
        }
        // Listeners run outside the lock. One that throws is logged and the rest still run.
        for (Runnable listener : passListeners) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "pass listener failed", e);
            }
        }
    }

    /** Opent het bewaarde vernieuwingstoken voor deze sleutel; {@code null} als er geen bruikbaar is. */
    private String readToken(String forKey) {
        try {
            if (!Files.isRegularFile(install.renewalFile())) {
                return null;
            }
            RenewalFile file = Json.readFile(install.renewalFile(), RenewalFile.class);
            if (file.format() != 1 || !protector.name().equals(file.protection())
                    || file.tokens() == null) {
                return null;
            }
            // Tokens are looked up by the key's hash, never by the key itself.
            String stored = file.tokens().get(LicenceKeys.hash(forKey));
            if (stored == null) {
                return null;
            }
            String token = new String(
                    protector.unprotect(Codec.unb64(stored)), StandardCharsets.UTF_8);
            // A decrypted value that is not a valid nonce is treated as no token.
            return Names.isNonce(token) ? token : null;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "The stored renewal token can't be opened on this PC", e);
            return null;
        }
    }

    /** Bewaart het token voor {@code forKey}; boven {@link #MAX_TOKENS} vallen de oudste weg. */
    private void storeToken(String forKey, String token) {
        try {
            Map<String, String> tokens = new LinkedHashMap<>();
            try {
                if (Files.isRegularFile(install.renewalFile())) {
                    RenewalFile file = Json.readFile(install.renewalFile(), RenewalFile.class);
                    if (file.format() == 1 && protector.name().equals(file.protection())
                            && file.tokens() != null) {
                        tokens.putAll(file.tokens());
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                // Een onleesbaar bestand wordt opnieuw geschreven.
                LOG.log(Level.FINE, "renewal.json unreadable; written anew", e);
            }
            String hash = LicenceKeys.hash(forKey);
            // LinkedHashMap keeps insertion order, so removing and re-adding moves this key to the
            // newest end.
            tokens.remove(hash);   // opnieuw achteraan zetten
            tokens.put(hash, Codec.b64(protector.protect(token.getBytes(StandardCharsets.UTF_8))));
            // The first entry is the least recently stored. With 8 entries and a new key, 9 remain
            // and the oldest is dropped.
            while (tokens.size() > MAX_TOKENS) {
                tokens.remove(tokens.keySet().iterator().next());
            }
            Json.writeFile(install.renewalFile(),
                    new RenewalFile(1, protector.name(), tokens));
        } catch (Exception e) {
            LOG.log(Level.WARNING, "The renewal token could not be saved", e);
        }
    }

    /** Hoe de app weet hoeveel bots er draaien. */
    public void setBotCount(IntSupplier count) {
        botCount = count;
    }

    /** De sleutel versleuteld bewaren. */
    private void storeKey(String useKey) throws IOException {
        Json.writeFile(install.licenceFile(), new KeyFile(1,
                Codec.b64(protector.protect(useKey.getBytes(StandardCharsets.UTF_8))),
                protector.name()));
    }

    /**
     * Verwerkt een weigering van de server.
     *
     * <ul>
     *   <li>{@code OTHER_COMPUTER} bij {@code /api/redeem}: de sleutel wacht op een reset als er
     *       al een andere sleutel met pas is, en wordt anders bewaard.</li>
     *   <li>{@code BLOCKED} of {@code EXPIRED} bij {@code /api/renew} wist de bewaarde pas.</li>
     *   <li>Andere bekende weigeringen bij {@code /api/renew} worden alleen onthouden.</li>
     * </ul>
     */
    private void refused(String path, String useKey, ApiException e) {
        ApiError error = e.error().orElse(null);

        if ("/api/redeem".equals(path) && error == ApiError.OTHER_COMPUTER) {
            boolean keepCurrent;
            synchronized (this) {
                // A different key with a working pass is held as pending rather than replacing the
                // current one.
                keepCurrent = key != null && !useKey.equals(key) && pass != null;
                if (keepCurrent) {
                    pendingKey = useKey;
                }
            }
            if (keepCurrent) {
                // De huidige sleutel en pas blijven staan.
                status();
                return;
            }
            try {
                storeKey(useKey);
            } catch (IOException io) {
                LOG.log(Level.WARNING, "licence key not saved", io);
            }
            synchronized (this) {
                // The pass is dropped only when the key changes; the same key keeps its pass.
                if (!useKey.equals(key)) {
                    pass = null;
                    passEnvelope = null;
                }
                key = useKey;
                pendingKey = null;
                refusal = error;
            }
            status();
            return;
        }

        if ("/api/renew".equals(path) && error != null) {
            switch (error) {
                // BLOCKED and EXPIRED remove the pass from memory and disk. The key stays.
                case BLOCKED, EXPIRED -> {
                    synchronized (this) {
                        refusal = error;
                        pass = null;
                        passEnvelope = null;
                    }
                    try {
                        Files.deleteIfExists(install.passFile());
                    } catch (IOException io) {
                        LOG.log(Level.WARNING, "pass.json not removed", io);
                    }
                }
                // These refusals are only remembered; the pass keeps working until its own end
                // times.
                case OTHER_COMPUTER, NOT_BOUND, UNKNOWN_KEY, STALE_TOKEN -> {
                    synchronized (this) {
                        refusal = error;
                    }
                }
                // Other refusals leave the state unchanged.
                default -> {
                }
            }
            status();
            return;
        }

        status();
    }

    // -------------------------------------------------------------- de stand

    /** Controleert de handtekening en dat de pas voor deze computer is. */
    private Pass checkPass(SignedEnvelope envelope) throws VerifyException {
        Pass checked = Pass.verify(envelope, config.passKeys());
        // A correctly signed pass issued for another computer is still rejected.
        if (!pc.pcId().equals(checked.pc())) {
            throw new VerifyException("the pass is for another computer");
        }
        return checked;
    }

    /** Berekent de stand opnieuw en meldt een wijziging aan de luisteraars. */
    public LicenceStatus status() {
        LicenceStatus now;
        boolean changed;
        synchronized (this) {
            now = compute(clock.now());
            // Listeners are called only when LicenceStatus.equals reports a change, and outside
            // the lock.
            changed = !now.equals(last);
            last = now;
        }
        if (changed) {
            for (Consumer<LicenceStatus> listener : listeners) {
                try {
                    listener.accept(now);
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "licence listener failed", e);
                }
            }
        }
        return now;
    }

    /** De pas, als die nu geldig is. */
    public synchronized Optional<Pass> usablePass() {
        OptionalLong now = clock.now();
        // A pass is usable only when the time is known, the pass is valid at that time and the
        // licence has not ended.
        if (pass != null && !now.isEmpty() && pass.validAt(now.getAsLong())
                && now.getAsLong() < pass.licenceEnds()) {
            return Optional.of(pass);
        }
        return Optional.empty();
    }

    /** De geldige pas in de vorm waarin hij is ontvangen. */
    public synchronized Optional<SignedEnvelope> usablePassEnvelope() {
        // The envelope is always set together with the pass, so it matches the pass returned.
        return usablePass().map(p -> passEnvelope);
    }

    /** De laatst aangenomen pas, ook als die niet meer geldig is. */
    public synchronized Optional<Pass> lastPass() {
        return Optional.ofNullable(pass);
    }

    public synchronized boolean hasKey() {
        return key != null;
    }

    public void addListener(Consumer<LicenceStatus> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<LicenceStatus> listener) {
        listeners.remove(listener);
    }

    /** Horen wanneer een nieuwere versie van de manager nodig is. */
    public void addUpdateNeededListener(Runnable listener) {
        updateNeededListeners.add(listener);
    }

    /** Horen dat er een nieuwe pas is aangenomen. */
    public void addPassListener(Runnable listener) {
        passListeners.add(listener);
    }

    // -------------------------------------------------------------- automatisch verlengen

    /**
     * Start het automatisch verlengen.
     *
     * @param firstIn wanneer de eerste keer plaatsvindt
     */
    public synchronized void startAutoRenew(ScheduledExecutorService on, Duration firstIn) {
        scheduler = on;
        schedule(firstIn);
    }

    /** Stopt het automatisch verlengen. */
    public synchronized void stopAutoRenew() {
        if (nextRenewal != null) {
            // A renewal that is already running completes. Its own schedule() call then finds no
            // scheduler and plans nothing further.
            nextRenewal.cancel(false);
        }
        scheduler = null;
    }

    private synchronized void schedule(Duration in) {
        // After stopAutoRenew or shutdown of the executor, no further rounds are planned.
        if (scheduler == null || scheduler.isShutdown()) {
            return;
        }
        if (nextRenewal != null) {
            // At most one renewal is ever pending.
            nextRenewal.cancel(false);
        }
        nextRenewal = scheduler.schedule(this::autoRenew,
                in.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** Eén verlenging, en dan de volgende ronde plannen. */
    private void autoRenew() {
        Duration next = timing.renewEvery();
        boolean failed = false;

        if (hasKey()) {
            try {
                renew();
            } catch (LicenceException e) {
                // Retry sooner only for offline, unexplained, rate-limited or server errors. A
                // refusal such as BLOCKED keeps the normal interval.
                boolean retrySoon = e.offline()
                || e.error() == null
                || e.error() == ApiError.RATE_LIMITED
                || e.error() == ApiError.SERVER_ERROR;

                if (retrySoon) {
                    int count;
                    synchronized (this) {
                        count = ++failures;
                    }
                    next = backoff(count);
                    failed = true;
                }
                LOG.log(Level.INFO, "Licence renewal failed: " + e.getMessage());
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Licence renewal failed", e);
                // An unexpected exception waits retryMax and does not raise the failure count.
                next = timing.retryMax();
            }
        } else {
            // Zonder sleutel alleen de stand bijwerken.
            status();
        }
        // A backoff is used as it is. Every other outcome may be shortened to land just before the
        // licence ends.
        schedule(failed ? next : nextRenewalIn(next));
    }

    /** Wanneer de volgende verlenging moet: vlak voor het einde van de licentie als dat eerder is. */
    Duration nextRenewalIn(Duration normal) {
        OptionalLong clockNow = clock.now();
        long ends;
        synchronized (this) {
            ends = pass != null ? pass.licenceEnds() : lastLicenceEnds;
        }
        if (ends <= 0 || clockNow.isEmpty()) {
            return normal;
        }
        long now = clockNow.getAsLong();
        long seconds;
        // Example: with the end 3,600 s away, the next run is at 3,540 s, 59 minutes, which is
        // used only if shorter than the normal interval.
        if (now < ends - 120) {
            seconds = ends - 60 - now;     // vlak voor het einde
        } else if (now < ends + 900) {
            seconds = 60;          // rond het einde: elke minuut
        } else {
            return normal;         // ruim voorbij het einde
        }
        // This can only shorten the normal interval, never lengthen it.
        return seconds * 1000 < normal.toMillis() ? Duration.ofSeconds(seconds) : normal;
    }

    /** Hoelang te wachten na x mislukkingen: begint bij retryFirst en verdubbelt tot retryMax. */
    Duration backoff(int failuresSoFar) {
        // The shift is capped at 20, and failure counts below 1 count as 1. With 1 and 15 minutes:
        // 1, 2, 4, 8, then 16 capped to 15 minutes.
        long millis = timing.retryFirst().toMillis()
                << Math.min(Math.max(failuresSoFar - 1, 0), 20);
        return Duration.ofMillis(Math.min(millis, timing.retryMax().toMillis()));
    }

    /** Berekent de stand uit de pas, de laatste weigering en de tijd. */
    private LicenceStatus compute(OptionalLong clockNow) {
        // Called only with the monitor held. Without a pass, a remembered refusal takes precedence
        // over key and version messages.
        if (pass == null) {
            if (refusal != null) {
                return switch (refusal) {
                    case BLOCKED -> plain(LicenceState.BLOCKED,
                            ApiError.BLOCKED.message());
                    case EXPIRED -> plain(LicenceState.EXPIRED,
                            ApiError.EXPIRED.message());
                    case UNKNOWN_KEY -> plain(LicenceState.NONE, ApiError.UNKNOWN_KEY.message());
                    // Covers OTHER_COMPUTER, NOT_BOUND, STALE_TOKEN and any other refusal.
                    default -> plain(LicenceState.OTHER_COMPUTER, refusal.message());
                };
            }
            if (key == null) {
                return plain(LicenceState.NONE, keyUnreadable
                        ? "The licence key stored on this computer could not be read. Enter your key again on the Licence page."
                        : "There is no licence on this computer yet. Enter your licence key.");
            }
            if (newerVersionNeeded) {
                return plain(LicenceState.PASS_ENDED_OFFLINE, NEWER_VERSION);
            }
            return plain(LicenceState.PASS_ENDED_OFFLINE,
                    "The licence could not be checked yet. Connect to the internet so the manager can check it.");
        }

        if (clockNow.isEmpty()) {
            return of(LicenceState.TIME_UNKNOWN, false, false,
                    "The correct time could not be found, so the licence can't be checked. "
                            + "Connect to the internet and try again.");
        }
        long now = clockNow.getAsLong();

        // A licence that has ended wins over every later check, including clock skew.
        if (now >= pass.licenceEnds()) {
            return of(LicenceState.EXPIRED, false, false, ApiError.EXPIRED.message());
        }
        // Allows 300 s of drift. A clock further behind the pass's issue time cannot be trusted.
        if (now < pass.issued() - 300) {
            // De klok loopt achter op het moment waarop de pas werd uitgegeven.
            return of(LicenceState.TIME_UNKNOWN, false, false,
                    "The time on this computer doesn't match the licence. "
                            + "Connect to the internet and try again.");
        }

        boolean moved = refusal == ApiError.OTHER_COMPUTER || refusal == ApiError.NOT_BOUND
                || refusal == ApiError.STALE_TOKEN;
        boolean unknown = refusal == ApiError.UNKNOWN_KEY;

        // Past until, no new runs may start even though the licence itself has not ended.
        if (now >= pass.until()) {
            if (unknown) {
                return of(LicenceState.NONE, false, false, ApiError.UNKNOWN_KEY.message());
            }
            if (moved) {
                return of(LicenceState.OTHER_COMPUTER, false, false, refusal.message());
            }
            if (newerVersionNeeded) {
                return of(LicenceState.PASS_ENDED_OFFLINE, false, true, NEWER_VERSION);
            }
            if (key == null && keyUnreadable) {
                return of(LicenceState.PASS_ENDED_OFFLINE, false, false,
                        "The licence key stored on this computer could not be read. Enter your key again on the Licence page.");
            }
            if (key == null) {
                return of(LicenceState.PASS_ENDED_OFFLINE, false, false,
                        "No licence key is stored on this computer, so the licence can't be renewed. "
                                + "Enter your key on the Licence page.");
            }
            return of(LicenceState.PASS_ENDED_OFFLINE, false, false,
                    "The licence server could not be reached for a day. "
                            + "No new runs can start until it is reached again.");
        }

        // De pas vraagt een nieuwere core dan deze.
        boolean updateNeeded = pass.minCore() != null
                && Versions.compare(config.coreVersion(), pass.minCore()) < 0;
        String updateText = NEWER_VERSION;

        if (moved) {
            return of(LicenceState.OTHER_COMPUTER, !updateNeeded, updateNeeded,
                    updateNeeded ? updateText
                            : refusal.message() + " This computer can keep running until "
                            + time(pass.until()) + ".");
        }
        if (unknown) {
            LicenceState state = pass.licenceEnds() - now <= EXPIRING_SOON
                    ? LicenceState.EXPIRING_SOON : LicenceState.VALID;
            return of(state, !updateNeeded, updateNeeded,
                    updateNeeded ? updateText
                            : "The licence server doesn't know this licence key right now. "
                            + "This computer can keep running until " + time(pass.until())
                            + ". If this stays, please contact us.");
        }
        if (pass.licenceEnds() - now <= EXPIRING_SOON) {
            return of(LicenceState.EXPIRING_SOON, !updateNeeded, updateNeeded,
                    updateNeeded ? updateText
                            : "Your licence ends on " + time(pass.licenceEnds()) + ".");
        }
        return of(LicenceState.VALID, !updateNeeded, updateNeeded, updateNeeded ? updateText
                : "Licence valid until "
                        + DATE.format(Instant.ofEpochSecond(pass.licenceEnds()).atZone(zone)) + ".");
    }

    /** Een stand zonder pas. */
    private LicenceStatus plain(LicenceState state, String message) {
        // Without a pass, licence fields are zeros and empty, and runs is always false.
        return new LicenceStatus(state, false, null, 0, 0, 0, Set.of(), null, resetsLeft, false, message);
    }

    private LicenceStatus of(LicenceState state, boolean runs, boolean updateNeeded, String message) {
        // Dereferences pass, so this is only called after the null check in compute.
        return new LicenceStatus(state, runs, pass.licence(), pass.licenceEnds(), pass.until(),
                pass.bots(), Set.copyOf(pass.modules()), pass.channel(), resetsLeft, updateNeeded, message);
    }

    private String time(long seconds) {
        return DATE_TIME.format(Instant.ofEpochSecond(seconds).atZone(zone));
    }
}
