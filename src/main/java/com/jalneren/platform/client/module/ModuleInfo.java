package com.jalneren.platform.client.module;

import com.jalneren.platform.common.ModuleDescriptor;

import java.util.List;
import java.util.Set;

/**
 * What a toolbar page needs to know about its module.
 *
 * <p>{@code DAMAGED} needs the actual file, so it can turn up late.
 *
 * @param state what you can do with this module
 * @param entitlements the module release's entitlement list
 * @param covered of it, the ids your licence runs
 * @param pages toolbar pages your licence takes along
 * @param message anything to communicate (error message in the header, for example)
 */
public record ModuleInfo(
        String id,
        String name,
        String version,
        State state,
        List<String> entitlements,
        Set<String> covered,
        List<ModuleDescriptor.Page> pages,
        String message) {

    /**
     * In ModuleLoader only LOADED infos carry pages; every other state is built with an empty page
     * list.
     */
    public enum State {
        /** Open — pages at the toolbar. The others say why not. */
        LOADED,
        /** Your licence doesn't carry this module (anymore). */
        NOT_IN_LICENCE,
        /** No valid pass, or the pass lacks this module's key. */
        NO_PASS,
        /** Still not on your computer. */
        NOT_DOWNLOADED,
        /** Doesn't run on the installed manager version. */
        WRONG_CORE,
        /** File or key damaged — press "Refresh licence". */
        DAMAGED
    }

    /**
     * Copies make the record immutable; null lists or null elements throw. A message of "" means
     * nothing to show.
     */
    public ModuleInfo {
        entitlements = List.copyOf(entitlements);
        covered = Set.copyOf(covered);
        pages = List.copyOf(pages);
    }
}
