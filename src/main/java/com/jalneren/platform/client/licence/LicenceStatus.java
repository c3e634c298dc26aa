package com.jalneren.platform.client.licence;

import java.util.Set;

/**
 * What you need to know about your licence, nothing more.
 *
 * <p>All the answers a screen may want: {@code covers("tools")} for
 * buttons that disable themselves, {@link #passUntil()} for a
 * "becomes valid until" line,
 * {@link #message()} for the reason when something is missing. The
 * licence file itself stays the service's business.
 *
 * @param state what we know from now
 * @param runsAllowed whether protected functions can start
 * @param licenceId your licence number
 * @param licenceEnds when it runs out
 * @param passUntil when the allowance runs out
 * @param bots your allowed number of your own runs
 * @param entitlements what is covered
 * @param channel update channel
 * @param resetsLeft password resets left
 * @param updateNeeded manager too old
 * @param message explanation if something is missing
 */
public record LicenceStatus(
        LicenceState state,
        boolean runsAllowed,
        String licenceId,
        long licenceEnds,
        long passUntil,
        int bots,
        Set<String> entitlements,
        String channel,
        int resetsLeft,
        boolean updateNeeded,
        String message) {

    /**
     * Copies entitlements into an immutable set, so later changes to the caller's set don't show
     * here. Set.copyOf throws on a null set or a null element.
     */
    public LicenceStatus {
        entitlements = Set.copyOf(entitlements);
    }

    /**
     * True only for this entitlement while your own runs are allowed at all.
     */
    public boolean covers(String entitlement) {
        // runsAllowed gates every entitlement: while it is false, this answers false even for ids
        // in the set.
        return runsAllowed && entitlements.contains(entitlement);
    }
}
