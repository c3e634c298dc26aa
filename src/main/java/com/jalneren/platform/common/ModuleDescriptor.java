package com.jalneren.platform.common;

import java.util.Collection;
import java.util.List;

/**
 * A module's identity card, {@code module.json}: who it is, which core versions it runs on,
 * which entitlements it has and which pages it brings.
 */
public record ModuleDescriptor(
        int format,
        String id,
        String name,
        String version,
        String minCore,
        String coreBelow,
        String mainClass,
        List<String> entitlements,
        List<ModuleDescriptor.Page> pages
) {

    /** The descriptor's file name inside a module. */
    public static final String ENTRY = "module.json";

    public ModuleDescriptor {
        // List.copyOf throws NullPointerException on a null element, so a list with null entries
        // fails here, before validate.
        entitlements = entitlements == null ? List.of() : List.copyOf(entitlements);
        pages = pages == null ? List.of() : List.copyOf(pages);
    }

    /** The page one module brings. {@code entitlement} must be one of the module's own. */
    public record Page(String entitlement, String title) {}

    /**
     * Core compatibility: at least {@code minCore} and below {@code coreBelow}. Absent bounds do
     * not bind.
     */
    public boolean runsOn(final String coreVersion) {
        // minCore is inclusive and coreBelow exclusive. With 1.2 and 2.0, core 1.2 runs and core
        // 2.0 does not.
        if (minCore != null && Versions.compare(coreVersion, minCore) < 0) return false;
        return coreBelow == null || Versions.compare(coreVersion, coreBelow) < 0;
    }

    /** The pages whose entitlement is covered. */
    public List<Page> pagesFor(final Collection<String> covered) {
        return pages.stream().filter(p -> covered.contains(p.entitlement())).toList();
    }

    /** Returns when valid, throws the reason otherwise. */
    public void validate() {
        // Format 1 is the only one accepted.
        if (format != 1) throw new IllegalArgumentException("module.json format " + format);
        if (!Names.isId(id) || !Versions.isValid(version)) {
            throw new IllegalArgumentException("module.json: bad id or version: " + id + " " + version);
        }
        if ((minCore != null && !Versions.isValid(minCore))
                || (coreBelow != null && !Versions.isValid(coreBelow))) {
            throw new IllegalArgumentException("module.json: bad minCore or coreBelow");
        }
        if (mainClass == null || mainClass.isBlank()) {
            throw new IllegalArgumentException("module.json: no mainClass");
        }
        // At least one entitlement is needed, and each must be an id.
        if (entitlements.isEmpty() || !entitlements.stream().allMatch(Names::isId)) {
            throw new IllegalArgumentException("module.json: needs entitlements");
        }
        for (Page p : pages) {
            // A page may only use an entitlement the module itself declares.
            if (p == null || !entitlements.contains(p.entitlement()) || p.title() == null) {
                throw new IllegalArgumentException(
                        "module.json: a page needs one of the module's entitlements and a title");
            }
        }
    }

    /** Pretty, with a trailing newline. */
    public String toJson() {
        return Json.pretty(this) + "\n";
    }

    public static ModuleDescriptor fromJson(final String json) {
        final ModuleDescriptor d = Json.read(json, ModuleDescriptor.class);
        // Validated before return, so fromJson never hands back a descriptor that fails validate.
        d.validate();
        return d;
    }

    /** A descriptor in format 1. */
    public static ModuleDescriptor of(final String id, final String name, final String version,
                                      final String minCore, final String coreBelow,
                                      final String mainClass, final List<String> entitlements,
                                      final List<Page> pages) {
        // This does not validate; call validate() before relying on the result.
        return new ModuleDescriptor(1, id, name, version, minCore, coreBelow, mainClass, entitlements, pages);
    }
}
