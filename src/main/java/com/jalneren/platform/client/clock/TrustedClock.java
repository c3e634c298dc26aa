package com.jalneren.platform.client.clock;

import com.jalneren.platform.client.os.Registry;
import com.jalneren.platform.common.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Time from outside sources, carried forward by a ticker; the latest time seen is kept in a file and
 *  in the registry. */
public final class TrustedClock {
    private static final Logger LOG = Logger.getLogger(TrustedClock.class.getName());

    /** Two clean time sources may disagree by this much. */
    public static final long AGREE_WITHIN = 180;
    /** Leeway, in seconds, when comparing a time against the latest time seen. */
    public static final long BEHIND_SLACK = 120;
    /** The recorded latest-seen is freshened once the time has moved this far past it. */
    private static final long SAVE_EVERY = 60;

    private static final String REGISTRY_VALUE = "LatestSeen";

    private record ClockFile(int format, long latestSeen) {}

    /** Where the current time came from. */
    public enum Source { UNKNOWN, SERVER, PUBLIC }

    private final Path file;
    private final Registry registry;
    private final Ticker ticker;
    private final TimeSource ours;
    private final List<TimeSource> publicSites;

    private Source source = Source.UNKNOWN;
    private long anchorSeconds;
    private long anchorNanos;
    /** The latest time seen, as last recorded. */
    private long savedLatest;
    /** The latest-seen value at start; stored-pass judgements use this, not the freshened savedLatest. */
    private long latestAtStart;
    /** A start has happened; judge stored passes against the start-time latest-seen value. */
    private boolean started;
    /** A stored pass is newer than anything heard: only our server's time is used. */
    private boolean serverOnly;

    public TrustedClock(Path file, Registry registry, Ticker ticker, TimeSource ours,
                        List<TimeSource> publicSites) {
        this.file = file;
        this.registry = registry;
        this.ticker = ticker;
        this.ours = ours;
        // A copy, so later changes to the caller's list leave the sources unchanged.
        this.publicSites = List.copyOf(publicSites);
    }

    /** Start. File and registry are read with defaults — neither has to exist; the first save creates
     *  them. Then our server is asked, else two of the public sites must agree within three minutes. */
    public Source start() {
        // State is reset under the lock, but refresh runs its network calls outside it.
        synchronized (this) {
            savedLatest = latestSeen();
            latestAtStart = savedLatest;
            started = true;
            // A previous anchor is not reported if nothing answers now.
            source = Source.UNKNOWN;
        }
        if (!refresh()) {
            LOG.warning("No outside time answered at the start: the time is unknown until our server or two public sites answer");
        }
        return source();
    }

    /** Check the time again. Our server may move the anchor forward (and backward). A public answer more
     *  than BEHIND_SLACK earlier than the latest seen is refused. */
    public boolean refresh() {
        // Our server is asked outside the lock, so a slow answer does not block now() or other
        // callers.
        OptionalLong server = ours == null ? OptionalLong.empty() : ours.now();
        if (server.isPresent()) {
            synchronized (this) {
                anchor(server.getAsLong(), Source.SERVER);
            }
            return true;
        }
        synchronized (this) {
            if (serverOnly) return false;
        }
        OptionalLong agreed = publicTime();
        if (agreed.isPresent()) {
            synchronized (this) {
                // The lock was released while the sites were asked, which can take many seconds,
                // so this is checked again.
                if (serverOnly) return false; // a stored pass appeared while the sites answered
                // With savedLatest 10000, an agreed time of 9870 is refused (9870 + 120 < 10000)
                // and 9890 is accepted.
                if (agreed.getAsLong() + BEHIND_SLACK < savedLatest) {
                    LOG.warning("Public time sites state an earlier time than the latest seen ("
                            + agreed.getAsLong() + " < " + savedLatest + "); not used");
                    return false;
                }
                anchor(agreed.getAsLong(), Source.PUBLIC);
                return true;
            }
        }
        return false;
    }

    /** Our server's time, learned outside of refresh. */
    public synchronized void observeServer(long serverNow) {
        anchor(serverNow, Source.SERVER);
    }

    /**
     * A stored pass was presented. If it was issued more than BEHIND_SLACK after the latest time seen,
     * only our server's time is used from now on and a public anchor is dropped.
     */
    public synchronized void storedPassIssued(long issued) {
        // Only start and our server's answers raise latestAtStart. Time carried forward by the
        // ticker or by public sites does not, so a pass counts as newer unless the start record or
        // our server had reached its issue time.
        long stored = started ? latestAtStart : latestSeen();
        if (stored + BEHIND_SLACK < issued) {
            LOG.warning("The latest time seen (" + stored + ") is older than the stored pass (" + issued
                    + "): only our server's time is used");
            serverOnly = true;
            // now() stays empty until our server answers again.
            if (source == Source.PUBLIC) source = Source.UNKNOWN;
        }
    }

    /** Now, or nothing if the time is unknown. It moves forward from the anchor and about once a minute
     *  freshens the recorded latest-seen. */
    public synchronized OptionalLong now() {
        if (source == Source.UNKNOWN) return OptionalLong.empty();
        // Whole seconds since the anchor, rounded down. For example, anchor 1000 plus 2.5e9 ns
        // gives 1002.
        long now = anchorSeconds + Math.floorDiv(ticker.nanoTime() - anchorNanos, 1_000_000_000L);
        // With savedLatest 1000, nothing is written until now reaches 1060.
        if (now >= savedLatest + SAVE_EVERY) save(now);
        return OptionalLong.of(now);
    }

    public synchronized Source source() {
        return source;
    }

    public synchronized boolean known() {
        return source != Source.UNKNOWN;
    }

    /** Freshen the recorded latest-seen now (only ever writes forward). */
    public synchronized void flush() {
        OptionalLong now = now();
        if (now.isPresent() && now.getAsLong() > savedLatest) {
            save(now.getAsLong());
        }
    }

    /**
     * The latest time seen: the larger of the file's and the registry's values. Missing, unreadable or
     * otherwise unusable data is treated as "nothing seen yet" (0).
     */
    public long latestSeen() {
        long fromFile = 0;
        try {
            if (Files.isRegularFile(file)) {
                fromFile = Json.readFile(file, ClockFile.class).latestSeen();
            }
        } catch (IOException | IllegalArgumentException e) { // corrupt file behaves as nothing seen
            LOG.log(Level.FINE, "clock.json unreadable", e);
        }
        long fromRegistry = 0;
        try { // a registry value that is not a number behaves as nothing seen
            // Long.parseLong throws NumberFormatException, a RuntimeException, so it is caught
            // below.
            fromRegistry = registry.read(REGISTRY_VALUE).map(String::trim)
                    .map(Long::parseLong).orElse(0L);
        } catch (RuntimeException e) {
            LOG.log(Level.FINE, "registry LatestSeen unreadable", e);
        }
        // Taking the larger value means that rewinding or deleting only one of the two stores does
        // not lower the latest seen.
        return Math.max(fromFile, fromRegistry);
    }

    private void anchor(long seconds, Source from) {
        anchorSeconds = seconds;
        anchorNanos = ticker.nanoTime();
        source = from;
        if (from == Source.SERVER) { // our server's time is trusted, even backward
            serverOnly = false;
            latestAtStart = Math.max(latestAtStart, seconds);
            // The record may move backward here. With savedLatest 5000, a server time of 4800 is
            // saved. A server time of 4900 is within the slack, so the record stays at 5000.
            if (seconds + BEHIND_SLACK < savedLatest) {
                LOG.info("Latest time seen was ahead of our server's time; corrected");
                save(seconds);
                return;
            }
        }
        // Apart from the case above, the record only moves forward.
        if (seconds > savedLatest) save(seconds);
    }

    private void save(long latest) {
        // Set before writing, so a failed write does not make now() retry on every call.
        savedLatest = latest;
        try {
            Json.writeFile(file, new ClockFile(1, latest));
        } catch (IOException e) {
            LOG.log(Level.FINE, "clock.json not written", e);
        }
        try {
            registry.write(REGISTRY_VALUE, Long.toString(latest));
        } catch (RuntimeException e) { // a broken registry must not stop the manager
            LOG.log(Level.FINE, "registry LatestSeen not written", e);
        }
    }

    /** The agreed public time: the later of the first two sites that agree within AGREE_WITHIN,
     *  corrected by half the elapsed wait. */
    private OptionalLong publicTime() {
        // Fewer than two sites can never agree.
        if (publicSites.size() < 2) return OptionalLong.empty();
        List<CompletableFuture<OptionalLong>> asks = new ArrayList<>();
        long askedAt = ticker.nanoTime();
        for (TimeSource site : publicSites) asks.add(CompletableFuture.supplyAsync(site::now));
        List<Long> answers = new ArrayList<>();
        for (CompletableFuture<OptionalLong> ask : asks) {
            try {
                OptionalLong answer = ask.get(15, TimeUnit.SECONDS);
                if (answer.isPresent()) answers.add(answer.getAsLong());
            } catch (Exception silence) {
                // a site that times out or throws is simply not among the answers
            }
        }
        for (int i = 0; i < answers.size(); i++) {
            for (int j = i + 1; j < answers.size(); j++) {
                // The first agreeing pair in list order wins, not the closest. For answers 1000,
                // 1200 and 1100, the pair 1000 and 1200 is 200 apart, so 1000 and 1100 agree and
                // give 1100 plus the correction.
                if (Math.abs(answers.get(i) - answers.get(j)) <= AGREE_WITHIN) {
                    // Half the whole wait is added as the delay in one direction. For example, 6
                    // seconds elapsed adds 3.
                    long elapsed = Math.floorDiv(ticker.nanoTime() - askedAt, 1_000_000_000L);
                    return OptionalLong.of(Math.max(answers.get(i), answers.get(j)) + elapsed / 2);
                }
            }
        }
        return OptionalLong.empty();
    }
}
