package com.jalneren.platform.common;

import java.util.List;
import java.util.Map;

/**
 * The operator-facing contract: the routes and shapes of the admin API, behind the admin token.
 * The release-publishing subset ({@code FILES}, {@code MODULE_KEYS}, {@code RELEASES},
 * {@code CHANNELS}, {@code PROMOTE}) is what puts builds on an update channel.
 */
public final class AdminApi {

    /**
     * Admin routes. Some later constants start with this one, such as FORGET_TOKENS.
     */
    public static final String LICENCES = "/admin/api/licences";
    /** {@code /admin/api/files/<sha256>}. */
    public static final String FILES = "/admin/api/files/";
    public static final String MODULE_KEYS = "/admin/api/module-keys";
    public static final String RELEASES = "/admin/api/releases";
    public static final String CHANNELS = "/admin/api/channels";
    /**
     * Resolves to /admin/api/channels/promote, so it sits under the channels route.
     */
    public static final String PROMOTE = CHANNELS + "/promote";
    /**
     * The trailing blank is part of the prefix: the value is "Bearer " followed by the token.
     */
    public static final String BEARER = "Bearer ";
    public static final String TOKEN_HEADER = "X-Admin-Token";

    /**
     * Licence status values as they travel on the wire. They are compared as strings, so the
     * spelling is part of the contract.
     */
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_EXPIRED = "expired";
    public static final String STATUS_BLOCKED = "blocked";

    /**
     * Starts with LICENCES, so anything matching routes by prefix also sees LICENCES in this path.
     */
    public static final String FORGET_TOKENS = "/admin/api/licences/forget-tokens";
    /** Values of {@link Licence#flag()}. */
    public static final String FLAG_STALE_TOKEN = "stale_token";
    public static final String FLAG_ADDRESSES = "addresses";
    public static final String FLAG_BOTS = "bots";

    /**
     * The default reset allowance: 3 resets of the bound computer within a 30-day window.
     */
    public static final int DEFAULT_RESET_LIMIT = 3;
    public static final int DEFAULT_RESET_WINDOW_DAYS = 30;

    private AdminApi() {}

    /** One licence, as the admin sees it. */
    public record Licence(String id, String keyHint, String status, long created, Long ends,
                          Integer durationDays, List<String> modules, int bots, String channel,
                          boolean blocked, String pc, Long boundAt,
                          int resetLimit, int resetWindowDays, int resetsUsed,
                          Long lastSeen, String lastAddress, String note,
                          String flag, Long flagTime, Integer lastBots) {
        public Licence {
            // A null list reads as empty. The copy keeps the record's list unchangeable from
            // outside.
            modules = modules == null ? List.of() : List.copyOf(modules);
        }
    }

    /** The fields of a new licence; the key comes back in {@link LicenceWithKey}. */
    public record CreateLicence(Integer days, Long until, Boolean startsOnRedeem, List<String> modules,
                                Integer bots, String channel,
                                Integer resetLimit, Integer resetWindowDays, String note) {}
    public record LicenceWithKey(Licence licence, String key) {}
    /**
     * total is a separate field from licences.size(); nothing here ties the two together.
     */
    public record LicenceList(List<Licence> licences, int total) {
        public LicenceList {
            // A null list reads as empty, as in Licence.
            licences = licences == null ? List.of() : List.copyOf(licences);
        }
    }

    /** A change to an existing licence. */
    public record ChangeLicence(Integer extendDays, Long until,
                                List<String> modules, List<String> addModules,
                                List<String> removeModules, Integer bots, String channel,
                                Integer resetLimit, Integer resetWindowDays, String note) {}

    /** One row of a licence's activity. */
    public record Event(long time, String action, String pc, String address,
                        String core, String result) {}
    public record EventList(List<Event> events) {
        public EventList { events = events == null ? List.of() : List.copyOf(events); }
    }

    /** A file went in, or was already in. */
    public record FileStored(String sha256, long size, boolean stored) {}
    public record KeysStored(int stored) {}
    public record ReleaseCreated(String id, String version) {}
    public record ReleaseInfo(String id, String version, long published, long uploaded,
                              List<String> channels, boolean withdrawn) {
        public ReleaseInfo {
            channels = channels == null ? List.of() : List.copyOf(channels);
        }
    }
    public record ReleaseListing(List<ReleaseInfo> releases) {
        public ReleaseListing { releases = releases == null ? List.of() : List.copyOf(releases); }
    }
    /**
     * Map.copyOf throws on a null key or value, so every channel named here must map to a non-null
     * value.
     */
    public record Channels(Map<String, String> channels) {
        public Channels { channels = channels == null ? Map.of() : Map.copyOf(channels); }
    }
    public record SetChannel(String release) {}
    public record TokensForgotten(int licences) {}
    /** The release on channel {@code from} is also put on channel {@code to}. */
    public record Promote(String from, String to) {}
}
