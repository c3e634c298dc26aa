package com.jalneren.platform.client.licence;

import java.util.EnumSet;
import java.util.Set;

/**
 * Decides when an own run is stopped since the allowance ran out.
 *
 * <p>From the moment the allowance is gone the app counts 15 minutes of
 * active runtime; after that the run is stopped. Gaps between two steps
 * that are far too long (screen lock, pauses, machine sleep) are capped
 * to {@link #MAX_STEP_MILLIS}, so standing time is not counted.
 *
 * <p>The timer is based on its own counter ({@code usedMillis}), built from
 * the spans between steps, not on the wall clock itself.
 */
public final class RunStop {

    /** 15 minutes grace before the stop. */
    public static final long GRACE_MILLIS = 15 * 60_000L;

    /**
     * The maximum counted time between two steps. Anything longer is
     * counted as this much only.
     */
    static final long MAX_STEP_MILLIS = 5_000L;

    /** Licence states in which the grace counts down. */
    public static final Set<LicenceState> OVER = EnumSet.of(
            LicenceState.EXPIRED,
            LicenceState.BLOCKED,
            LicenceState.NONE,
            LicenceState.OTHER_COMPUTER,
            LicenceState.PASS_ENDED_OFFLINE,
            LicenceState.TIME_UNKNOWN);

    /** The stop is triggered, so the app must count. */
    public static boolean over(LicenceStatus status) {
        // A null status never counts as over. A state listed in OVER still doesn't start the grace
        // while runsAllowed is true.
        return status != null && !status.runsAllowed() && OVER.contains(status.state());
    }

    private boolean counting;
    private long usedMillis;
    private long lastMillis;

    /**
     * Feed with every licence check result and the then-current real time.
     * Starts counting when the grace begins and keeps it running while the
     * licence stays over; a status that is no longer over resets the count.
     *
     * <p>The counted time is the span <em>between</em> two steps. Overly
     * long spans are capped to {@link #MAX_STEP_MILLIS}; negative spans
     * count as zero.
     */
    public synchronized void update(LicenceStatus status, long nowMillis) {
        // Any status that isn't over resets the count, so a later lapse starts a full 15 minutes
        // again.
        if (!over(status)) {
            counting = false;
            usedMillis = 0;
            return;
        }
        // The first over step only marks the start. Nothing is counted for it, because there is no
        // earlier step to measure from.
        if (!counting) {
            counting = true;
            usedMillis = 0;
        } else {
            // Example: steps at 0, 2 000 and 60 000 ms add 2 000 and then 5 000 (capped), 7 000 in
            // all. A clock going back adds 0. So using up the grace takes at least 180 steps (900
            // 000 / 5 000).
            usedMillis += Math.min(Math.max(nowMillis - lastMillis, 0), MAX_STEP_MILLIS);
        }
        lastMillis = nowMillis;
    }

    /** The grace is counting down. */
    public synchronized boolean counting() {
        return counting;
    }

    /** Milliseconds of grace left, only while counting runs. */
    public synchronized long remainingMillis() {
        // Outside counting this is 0, and due() is false.
        return counting ? Math.max(0, GRACE_MILLIS - usedMillis) : 0;
    }

    /** The grace is used up; the app must close the own run. */
    public synchronized boolean due() {
        // Without counting this is never due, whatever usedMillis held before.
        return counting && usedMillis >= GRACE_MILLIS;
    }
}
