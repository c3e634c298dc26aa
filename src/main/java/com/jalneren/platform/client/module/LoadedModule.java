package com.jalneren.platform.client.module;

import com.jalneren.platform.common.ModuleDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * An open module: unlocked, class loader set up, ready for the toolbar.
 *
 * <p>The assets ({@code files/}, extracted to the disk) are on its
 * {@link #diskFiles() disk path}.
 *
 * @param descriptor the signed module description
 * @param covered the module's entitlements your licence runs
 * @param loader the module's own class loader
 * @param diskFiles its assets on the disk, if any
 * @param sha256 the SHA-256 of the module file
 */
public record LoadedModule(
        ModuleDescriptor descriptor,
        Set<String> covered,
        ModuleClassLoader loader,
        Path diskFiles,
        String sha256) {

    /**
     * Copies covered into an immutable set; a null set or element throws.
     */
    public LoadedModule {
        covered = Set.copyOf(covered);
    }

    public String id() {
        return descriptor.id();
    }

    public String version() {
        return descriptor.version();
    }

    /** Toolbar pages the licence takes along. */
    public List<ModuleDescriptor.Page> pages() {
        // Only pages of the entitlements in covered, not all of the descriptor's pages.
        return descriptor.pagesFor(covered);
    }

    /** The module's entry class, from its own class loader. */
    public Class<?> mainClass() throws ClassNotFoundException {
        // initialize=true runs the entry class's static initializers here, inside the module's own
        // loader.
        return Class.forName(descriptor.mainClass(), true, loader);
    }

    /**
     * Build the module's entry class and check the type.
     *
     * @param contract the type the entry class must implement
     */
    public <T> T newMain(Class<T> contract) throws ReflectiveOperationException {
        Class<?> main = mainClass();
        // The type is checked before instantiation, so a wrong entry class fails without running
        // its constructor.
        if (!contract.isAssignableFrom(main)) {
            throw new ClassCastException(descriptor.mainClass() + " is not a " + contract.getName()
                    + " (is the module built against this core?)");
        }
        try {
            // Needs a public no-argument constructor; otherwise getConstructor throws
            // NoSuchMethodException.
            return contract.cast(main.getConstructor().newInstance());
        } catch (InvocationTargetException e) {
            // Report the constructor's own failure, not the reflection wrapper.
            throw new ReflectiveOperationException(
                    descriptor.mainClass() + " failed to start: " + e.getCause(), e.getCause());
        }
    }
}
