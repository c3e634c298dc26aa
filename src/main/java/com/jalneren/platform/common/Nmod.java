package com.jalneren.platform.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The sealed package of a module.
 *
 * <pre>
 *   4  bytes  "NMOD"
 *   1  byte   format
 *   2  bytes  header length, big endian
 *   H  bytes  module JSON header            plaintext   (id, version)
 *  12  bytes  nonce
 *   K  bytes  AES-256-GCM(module key, zip)  the module zip
 * </pre>
 *
 * <p>
 * Everything before the ciphertext is the AAD of the GCM open, so altering it turns the open into a
 * failed authentication. The id and version can be read before there is a key.
 * </p>
 *
 * <p>
 * The module zip carries {@code module.json} and a {@code files/} tree.
 * </p>
 */
public final class Nmod {

    /**
     * The first four bytes of every module file; headerLength refuses a file that doesn't start
     * with them.
     */
    private static final byte[] MAGIC = "NMOD".getBytes(StandardCharsets.US_ASCII);
    private static final int FORMAT = 1;
    /**
     * Cap on the JSON header in bytes. Only reading enforces it; the two-byte length field could
     * hold up to 65535.
     */
    private static final int MAX_HEADER = 4 * 1024;
    /**
     * Cap on the summed size of all unzipped entries (1 GiB), so a small zip can't expand without
     * bound in memory.
     */
    private static final long MAX_UNPACKED = 1024L * 1024 * 1024;
    public static final String FILES_FOLDER = "files/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Nmod() {
    }

    /** The plaintext header. Its two fields are the file's identity. */
    public record Header(String module, String version) {
    }

    /** A module file laid open: its header, its manifest, and all its entries. */
    public record Contents(Header header, ModuleDescriptor descriptor, Map<String, byte[]> entries) {

        /**
         * The entries under {@code files/} with that prefix dropped. A module without files returns an
         * empty map.
         */
        public Map<String, byte[]> diskFiles() {
            // Keeps the entries' order. The length test drops an entry named exactly "files/", so
            // no key is ever empty.
            Map<String, byte[]> out = new LinkedHashMap<>();
            entries.forEach((name, bytes) -> {
                if (name.startsWith(FILES_FOLDER) && name.length() > FILES_FOLDER.length()) {
                    out.put(name.substring(FILES_FOLDER.length()), bytes);
                }
            });
            return out;
        }
    }

    /** The name a module file is published under. */
    public static String fileName(String module, String version) {
        // For example "abc" and "1.2.0" give "abc-1.2.0.nmod". ReleaseList.validate requires
        // module paths in exactly this form.
        return module + "-" + version + ".nmod";
    }

    /** Packages a module: its entries become the zip, sealed under the given key. */
    public static byte[] pack(Map<String, byte[]> entries, byte[] key) {
        byte[] json = entries.get(ModuleDescriptor.ENTRY);
        if (json == null) {
            throw new IllegalArgumentException("a module needs module.json");
        }
        // The header's id and version come from module.json, so unpack's check that the two agree
        // holds for anything packed here.
        ModuleDescriptor d = ModuleDescriptor.fromJson(new String(json, StandardCharsets.UTF_8));
        return seal(zip(entries), d.id(), d.version(), key);
    }

    /** Seals an existing module zip. */
    public static byte[] seal(byte[] zip, String module, String version, byte[] key) {
        if (!Names.isId(module) || !Versions.isValid(version)) {
            throw new IllegalArgumentException("bad module id or version: " + module + " " + version);
        }
        // AES-256 needs exactly 32 key bytes. A wrong length is a caller error here, while open
        // reports it as a VerifyException.
        if (key == null || key.length != 32) {
            throw new IllegalArgumentException("a module key has 32 bytes");
        }
        byte[] header = Json.bytes(new Header(module, version));
        byte[] nonce = new byte[12];
        // A fresh nonce per call, so sealing the same zip twice gives different files; GCM must
        // never reuse a nonce under one key.
        RANDOM.nextBytes(nonce);

        // Magic, format, two length bytes, then the header. For a 300-byte header, aad[5] is 0x01
        // and aad[6] is 0x2C.
        byte[] aad = new byte[7 + header.length];
        System.arraycopy(MAGIC, 0, aad, 0, 4);
        aad[4] = FORMAT;
        aad[5] = (byte) (header.length >>> 8);
        aad[6] = (byte) header.length;
        System.arraycopy(header, 0, aad, 7, header.length);

        // The whole prefix, nonce included, is the AAD.
        byte[] prefix = new byte[aad.length + nonce.length];
        System.arraycopy(aad, 0, prefix, 0, aad.length);
        System.arraycopy(nonce, 0, prefix, aad.length, nonce.length);

        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(prefix);
            // The JCA's GCM appends the 16-byte tag to the ciphertext, so the file ends with the
            // tag.
            byte[] sealed = cipher.doFinal(zip);
            byte[] out = Arrays.copyOf(prefix, prefix.length + sealed.length);
            System.arraycopy(sealed, 0, out, prefix.length, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plaintext header of a module file, without needing its key. */
    public static Header readHeader(byte[] file) throws VerifyException {
        int hLen = headerLength(file);
        try {
            Header h = Json.read(new String(file, 7, hLen, StandardCharsets.UTF_8), Header.class);
            if (!Names.isId(h.module()) || !Versions.isValid(h.version())) {
                throw new VerifyException("bad module file header");
            }
            return h;
        } catch (IllegalArgumentException e) {
            throw new VerifyException("bad module file header", e);
        }
    }

    /** Opens the module zip. Fails if the key is wrong or anything was altered. */
    public static byte[] open(byte[] file, byte[] key) throws VerifyException {
        int hLen = headerLength(file);
        // Bytes before the ciphertext: 7 fixed, the header, 12 of nonce. A 40-byte header gives
        // 59, and the file then needs at least 75 bytes, the tag being 16.
        int prefix = 7 + hLen + 12;
        if (file.length < prefix + 16) {
            throw new VerifyException("module file too short");
        }
        if (key == null || key.length != 32) {
            throw new VerifyException("a module key has 32 bytes");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is read in place from the file, right after the header.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, file, 7 + hLen, 12));
            // The same bytes seal fed as AAD, so any change to magic, format, header or nonce
            // fails the tag check.
            cipher.updateAAD(file, 0, prefix);
            return cipher.doFinal(file, prefix, file.length - prefix);
        } catch (GeneralSecurityException e) {
            // A wrong key, altered bytes and a truncated ciphertext all fail the same way here.
            throw new VerifyException("module file doesn't open with this key, or was changed", e);
        }
    }

    /** Opens and lays open a module file: header, manifest and entries, all from one trip through the cipher. */
    public static Contents unpack(byte[] file, byte[] key) throws VerifyException {
        // A malformed header is rejected before any decryption. Because the header is in the AAD,
        // a successful open confirms it is the one that was sealed.
        Header header = readHeader(file);
        byte[] inner = open(file, key);

        Map<String, byte[]> entries;
        try {
            entries = unzip(inner);
        } catch (IllegalArgumentException e) {
            throw new VerifyException("bad module zip: " + e.getMessage(), e);
        }
        byte[] json = entries.get(ModuleDescriptor.ENTRY);
        if (json == null) {
            throw new VerifyException("module has no module.json");
        }
        ModuleDescriptor d;
        try {
            d = ModuleDescriptor.fromJson(new String(json, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new VerifyException("bad module.json: " + e.getMessage(), e);
        }
        // Versions go through Versions.compare, not string equality.
        if (!d.id().equals(header.module()) || Versions.compare(d.version(), header.version()) != 0) {
            throw new VerifyException("module.json names " + d.id() + " " + d.version()
                    + " but the file header " + header.module() + " " + header.version());
        }
        return new Contents(header, d, Collections.unmodifiableMap(entries));
    }

    /** Zips the entries, module.json first, each with the same fixed time. */
    public static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Other entries keep the map's iteration order, so an ordered map gives a reproducible
            // zip.
            List<String> names = new ArrayList<>(entries.keySet());
            // module.json leads the zip.
            if (names.remove(ModuleDescriptor.ENTRY)) {
                names.add(0, ModuleDescriptor.ENTRY);
            }
            for (String name : names) {
                if (!Names.isSafePath(name)) {
                    throw new IllegalArgumentException("bad entry name: " + name);
                }
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(315_619_200_000L); // a fixed time, so equal entries give equal bytes
                zip.putNextEntry(entry);
                zip.write(entries.get(name));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * Reads a module zip into name-to-bytes in zip order. Directory entries are skipped. An unsafe
     * name, a name seen twice, more than MAX_UNPACKED bytes in total, or a stream that isn't a zip
     * each throw IllegalArgumentException.
     */
    public static Map<String, byte[]> unzip(byte[] zip) {
        Map<String, byte[]> found = new LinkedHashMap<>();
        long total = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            byte[] buf = new byte[64 * 1024];
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                if (!Names.isSafePath(name)) {
                    throw new IllegalArgumentException("bad entry name: " + name);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while ((n = in.read(buf)) >= 0) {
                    // The total runs across all entries, so many small entries can't add up past
                    // the cap.
                    total += n;
                    if (total > MAX_UNPACKED) {
                        throw new IllegalArgumentException("module too large");
                    }
                    out.write(buf, 0, n);
                }
                if (found.put(name, out.toByteArray()) != null) {
                    throw new IllegalArgumentException("entry twice: " + name);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("not a zip: " + e.getMessage(), e);
        }
        return found;
    }

    /** Reads a module's folder into the entries that {@link #pack} wants. */
    public static Map<String, byte[]> readFolder(Path folder) throws IOException {
        Map<String, byte[]> out = new LinkedHashMap<>();
        try (Stream<Path> walk = Files.walk(folder)) {
            // Sorted, so the same folder gives the same entry order and, through zip, the same
            // bytes.
            for (Path p : walk.filter(Files::isRegularFile).sorted().toList()) {
                // Backslashes become slashes, so names have zip form on Windows too.
                String rel = folder.relativize(p).toString().replace('\\', '/');
                out.put(rel, Files.readAllBytes(p));
            }
        }
        return out;
    }

    private static int headerLength(byte[] file) throws VerifyException {
        // Seven bytes: magic (4), format (1), header length (2).
        if (file == null || file.length < 7 || !Arrays.equals(file, 0, 4, MAGIC, 0, 4)) {
            throw new VerifyException("not a module file");
        }
        if (file[4] != FORMAT) {
            throw new VerifyException("unknown module file format " + file[4]);
        }
        // Unsigned big-endian 16-bit length: bytes 0x01 0x2C give 300.
        int hLen = ((file[5] & 0xff) << 8) | (file[6] & 0xff);
        // The file must also hold the header, a 12-byte nonce and a 16-byte tag. An empty header
        // is refused.
        if (hLen < 1 || hLen > MAX_HEADER || file.length < 7 + hLen + 12 + 16) {
            throw new VerifyException("bad module file header");
        }
        return hLen;
    }
}
