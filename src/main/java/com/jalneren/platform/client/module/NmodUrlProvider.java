/*
 * Resolves nmod URLs to bytes held by module class loaders. Loaders are registered under an id,
 * and the URL's host picks that id. The handler made for the nmod protocol looks up the loader
 * each time a connection is opened. connection() then takes the URI path, asks the loader for
 * those bytes and wraps them in an in-memory connection.
 */
package com.jalneren.platform.client.module;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles {@link URL}s on the "nmod" protocol: the URL's host names a
 * registered module, whose class loader serves the bytes of the URL's path.
 */
public final class NmodUrlProvider extends URLStreamHandlerProvider {
    /**
     * Weak references mean a collected loader leaves its entry in place, but get() then returns
     * null, which openConnection reports as not loaded.
     */
    private static final Map<String, WeakReference<ModuleClassLoader>> LOADERS = new ConcurrentHashMap<>();

    static void register(String id, ModuleClassLoader loader) {
        LOADERS.put(id, new WeakReference<>(loader));
    }

    static void unregister(String id) {
        LOADERS.remove(id);
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Returning null for other protocols lets the runtime look for a different handler.
        if (!"nmod".equals(protocol)) return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                var ref = LOADERS.get(url.getHost());
                var loader = ref == null ? null : ref.get();
                if (loader == null) throw new FileNotFoundException("module of " + url + " is not loaded");
                return connection(url, loader);
            }
        };
    }

    /** Serves the URL's path from the loader's in-memory bytes. */
    static URLConnection connection(URL url, ModuleClassLoader loader) throws IOException {
        String path;
        try {
            path = new URI(url.toString()).getPath();
        } catch (URISyntaxException e) {
            throw new IOException("bad module URL: " + url, e);
        }
        var bytes = loader.bytes(path);
        if (bytes == null) throw new FileNotFoundException(url.toString());
        return new ModuleClassLoader.MemoryConnection(url, bytes);
    }
}
