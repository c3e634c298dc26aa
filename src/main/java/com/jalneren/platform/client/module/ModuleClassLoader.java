package com.jalneren.platform.client.module;

import com.jalneren.platform.common.Names;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * A module's own class loader: classes and resources from the module's entries held in memory
 * (served as {@code nmod://<loader name>/<entry>} URLs), then its {@code files/} on the disk.
 */
public final class ModuleClassLoader extends ClassLoader {

    private final Map<String, byte[]> entries;
    private final Path diskFolder;

    /**
     * @param name       {@code <id>-<version>}, also the host of the module's URLs
     * @param entries    the module's entries other than {@code files/}
     * @param diskFolder the extracted {@code files/}, or null
     */
    public ModuleClassLoader(String name, Map<String, byte[]> entries, Path diskFolder, ClassLoader parent) {
        super(name, parent);
        this.entries = Map.copyOf(entries);
        this.diskFolder = diskFolder;
        NmodUrlProvider.register(name, this);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] code = entries.get(name.replace('.', '/') + ".class");
        if (code == null) throw new ClassNotFoundException(name);
        return defineClass(name, code, 0, code.length);
    }

    @Override
    protected URL findResource(String name) {
        try {
            if (entries.containsKey(name)) {
                // Quoted, as NmodUrlProvider percent-decodes the path; the name stands as the authority.
                return new URI("nmod", getName(), "/" + name, null, null).toURL();
            }
            if (diskFolder != null && Names.isSafePath(name) && Files.isRegularFile(diskFolder.resolve(name))) {
                return diskFolder.resolve(name).toUri().toURL();
            }
        } catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    /** The bytes of an in-memory entry, its path as the URL gives it (with the leading slash); null when absent. */
    byte[] bytes(String path) {
        return entries.get(path.startsWith("/") ? path.substring(1) : path);
    }

    /** The connection that hands out one entry's bytes. */
    static final class MemoryConnection extends URLConnection {

        private final byte[] bytes;

        MemoryConnection(URL url, byte[] bytes) {
            super(url);
            this.bytes = bytes;
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(bytes);
        }
    }
}
