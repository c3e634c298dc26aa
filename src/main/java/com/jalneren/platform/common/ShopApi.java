package com.jalneren.platform.common;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The shop's wire format: endpoint paths, shared tokens and the request and response records.
 */
public final class ShopApi {

    /* ---- the public shop ---- */

    public static final String CATALOGUE = "/api/catalogue";

    /**
     * ORDER_VIEW and ORDER_PAY below start with this path, so a match on prefix alone would take
     * them for ORDER.
     */
    public static final String QUOTE = "/api/quote";

    public static final String ORDER = "/api/order";

    public static final String ORDER_VIEW = "/api/order/view";

    public static final String ORDER_PAY = "/api/order/pay";

    /* ---- the admin console ---- */

    public static final String ADMIN_CATALOGUE = "/admin/api/catalogue";

    /**
     * These three paths start with ADMIN_CATALOGUE's path, so a match on prefix alone would take
     * them for it.
     */
    public static final String ADMIN_MODULES = "/admin/api/catalogue/modules";

    public static final String ADMIN_BUNDLE = "/admin/api/catalogue/bundle";

    public static final String ADMIN_MODULE_ORDER = "/admin/api/catalogue/order";

    public static final String ADMIN_DISCOUNTS = "/admin/api/discounts";

    public static final String ADMIN_ORDERS = "/admin/api/orders";

    /* ---- shared vocabulary ---- */

    public static final String CURRENCY = "EUR";

    public static final String BUNDLE = "bundle";

    /** Order states. */
    public static final String ORDER_NEW = "new";
    /**
     * These strings are the values sent on the wire, so renaming one changes what clients receive.
     */
    public static final String ORDER_PAID = "paid";
    public static final String ORDER_CANCELLED = "cancelled";

    /** Tokens for why a coupon code was not applied. */
    public static final String CODE_UNKNOWN = "unknown";
    public static final String CODE_EXPIRED = "expired";
    public static final String CODE_USED_UP = "used_up";
    public static final String CODE_NOT_FOR_ITEMS = "not_for_items";
    public static final String CODE_BELOW_MINIMUM = "below_minimum";
    public static final String CODE_NO_PRICE = "no_price";

    public static final String CODE_TRY_LATER = "try_later";

    public static final String CODE_NOT_NEEDED = "not_needed";

    /** The shape of a coupon code after normalizing. */
    private static final Pattern CODE = Pattern.compile("[A-Z0-9][A-Z0-9_-]{2,31}");

    /**
     * Holds only constants, static helpers and nested records, so it is never instantiated.
     */
    private ShopApi() {}

    /**
     * Trim and upper-case a coupon code as typed.
     *
     * @param raw the typed code; null means "no coupon"
     * @return the normalized code, or null if there is none or it doesn't have a code's shape
     */
    public static String normalizeCode(String raw) {
        // No coupon typed stays no coupon; null in gives null out.
        if (raw == null) return null;
        // Locale.ROOT keeps upper-casing the same under any default locale; under a Turkish locale
        // "i" would become a dotted capital that [A-Z] rejects.
        String code = raw.trim().toUpperCase(Locale.ROOT);
        // The shape is 3 to 32 characters, starting with a letter or digit. For example, "
        // summer-10 " becomes "SUMMER-10" and is kept, while "ab" (too short) and "-SALE" (leading
        // dash) give null.
        return CODE.matcher(code).matches() ? code : null;
    }

    /**
     * Whether the text is an order reference such as {@code ORD-9F3K-NZ7Q}.
     */
    public static boolean isReference(String text) {
        // Matching is exact and case-sensitive with no trimming, so "ord-9f3k-nz7q" and "
        // ORD-9F3K-NZ7Q" are both rejected. REFERENCE is declared further down, but the class is
        // initialized before any outside call can reach this.
        return text != null && REFERENCE.matcher(text).matches();
    }

    /** {@code ORD-9F3K-NZ7Q}. */
    private static final Pattern REFERENCE = Pattern.compile("ORD-[0-9A-Z]{4}-[0-9A-Z]{4}");

    /* ---- the public shop ---- */

    /**
     * One duration with a price.
     *
     * @param cents null when there is no price for this duration
     */
    public record Price(int days, Long cents) {}

    public record Module(String id, String name, String description, List<Price> prices) {
        public Module {
            // Each list is copied into an unmodifiable list and null becomes empty; List.copyOf
            // throws NullPointerException on a null element.
            prices = prices == null ? List.of() : List.copyOf(prices);
        }
    }

    public record Catalogue(
        String currency, List<Integer> durations, List<Module> modules, List<Price> bundle, PaymentSettings payment) {
        public Catalogue {
            // Same rule as in Module: null lists become empty and the copies are unmodifiable.
            durations = durations == null ? List.of() : List.copyOf(durations);
            modules = modules == null ? List.of() : List.copyOf(modules);
            bundle = bundle == null ? List.of() : List.copyOf(bundle);
        }
    }

    /**
     * @param code a coupon to apply, if one was typed
     */
    public record QuoteRequest(List<String> modules, Boolean bundle, Integer days, String code) {
        public QuoteRequest {
            // Only modules is defaulted here; bundle, days and code stay null when they are
            // absent.
            modules = modules == null ? List.of() : List.copyOf(modules);
        }
    }

    /**
     * One priced line.
     *
     * @param cents null when the line has no price
     */
    public record Line(String id, String name, Long cents) {}

    /**
     * A coupon, applied in a quote.
     */
    public record Applied(String code, Integer percent, Long amountCents, long cents) {}

    /**
     * A priced selection.
     */
    public record Quote(
        String currency,
        int days,
        boolean bundle,
        List<Line> lines,
        Long subtotalCents,
        Applied discount,
        String codeProblem,
        Long totalCents,
        Long bundleCents) {
        public Quote {
            // Only lines is defaulted; the nullable amounts and discount stay null as given.
            lines = lines == null ? List.of() : List.copyOf(lines);
        }
    }

    /**
     * The answer to taking an order.
     */
    public record OrderResponse(String reference, Quote quote, String secret) {

        /** The same response without a secret. */
        public OrderResponse(String reference, Quote quote) {
            // The secret is left null.
            this(reference, quote, null);
        }
    }

    public record Coin(String id, String name, String symbol, String chain) {}

    public record PaymentSettings(String mode, String network, Integer windowMinutes, List<Coin> coins) {
        public PaymentSettings {
            coins = coins == null ? List.of() : List.copyOf(coins);
        }
    }

    public record SecretRequest(String secret) {}

    public record PayRequest(String secret, String coin) {}

    public record OrderPayment(
        String coin,
        String name,
        String symbol,
        String chain,
        String network,
        String address,
        String amount,
        String rate,
        long expires,
        String state,
        long receivedCents,
        String missing,
        List<String> txids,
        boolean late) {
        public OrderPayment {
            // Null txids become an empty list, so a payment with no transactions reads as [].
            txids = txids == null ? List.of() : List.copyOf(txids);
        }
    }

    public record OrderLicence(String id, String key, int days, boolean startsOnRedeem) {}

    public record OrderView(
        String reference,
        long created,
        String status,
        String network,
        Quote quote,
        OrderPayment payment,
        OrderLicence licence,
        List<Coin> coins) {
        public OrderView {
            coins = coins == null ? List.of() : List.copyOf(coins);
        }
    }

    /* ---- the admin console ---- */

    public record AdminPayment(OrderPayment payment, String flag, int windows) {}

    public record AdminModule(String id, String name, String description, int sort, boolean visible, List<Price> prices) {
        public AdminModule {
            prices = prices == null ? List.of() : List.copyOf(prices);
        }
    }

    public record AdminCatalogue(String currency, List<Integer> durations, List<AdminModule> modules, List<Price> bundle) {
        public AdminCatalogue {
            durations = durations == null ? List.of() : List.copyOf(durations);
            modules = modules == null ? List.of() : List.copyOf(modules);
            bundle = bundle == null ? List.of() : List.copyOf(bundle);
        }
    }

    /**
     * Unlike the response records, these request bodies keep their lists exactly as given, null
     * included.
     */
    public record ChangeModule(String name, String description, Boolean visible, List<Price> prices) {}

    public record ChangeBundle(List<Price> prices) {}

    public record ModuleOrder(List<String> modules) {}

    public record Discount(
        String code,
        Integer percent,
        Long amountCents,
        Long validFrom,
        Long validUntil,
        Integer maxUses,
        int uses,
        List<String> items,
        Long minOrderCents,
        boolean active,
        String note,
        long created) {
        public Discount {
            items = items == null ? List.of() : List.copyOf(items);
        }
    }

    public record CreateDiscount(
        String code,
        Integer percent,
        Long amountCents,
        Long validFrom,
        Long validUntil,
        Integer maxUses,
        List<String> items,
        Long minOrderCents,
        Boolean active,
        String note) {}

    /**
     * A change to a coupon; {@code clear} names fields to set to null.
     */
    public record ChangeDiscount(
        Integer percent,
        Long amountCents,
        Long validFrom,
        Long validUntil,
        Integer maxUses,
        List<String> items,
        Long minOrderCents,
        Boolean active,
        String note,
        List<String> clear) {}

    public record DiscountList(List<Discount> discounts) {
        public DiscountList {
            discounts = discounts == null ? List.of() : List.copyOf(discounts);
        }
    }

    /**
     * An order, as the admin lists it.
     */
    public record Order(String reference, long created, String status, Quote quote, AdminPayment payment, String licence) {

        /** An order without payment or licence details. */
        public Order(String reference, long created, String status, Quote quote) {
            // Payment and licence are left null.
            this(reference, created, status, quote, null, null);
        }
    }

    public record OrderList(List<Order> orders, int total) {
        public OrderList {
            orders = orders == null ? List.of() : List.copyOf(orders);
        }
    }

    public record ChangeOrder(String status) {}
}
