package com.jalneren.platform.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;

/** JSON through Gson: records in and out, and files written whole or not at all. */
public final class Json {

    private static final Gson COMPACT = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private Json() {}

    /** IllegalArgumentException on malformed JSON, on a document that doesn't fit the type and on an empty or {@code null} document. */
    public static <T> T read(String text, Class<T> type) {
        T value;
        try {
            value = COMPACT.fromJson(text, type);
        } catch (JsonParseException | IllegalStateException e) {
            throw new IllegalArgumentException("malformed JSON: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            // Gson wraps what a record's own constructor throws; its IllegalArgumentException keeps its message.
            throw new IllegalArgumentException(e.getCause() instanceof IllegalArgumentException own
                    ? own.getMessage() : "unreadable JSON: " + e.getMessage(), e);
        }
        if (value == null) throw new IllegalArgumentException("empty JSON document");
        return value;
    }

    public static <T> T read(byte[] utf8, Class<T> type) {
        return read(new String(utf8, StandardCharsets.UTF_8), type);
    }

    public static String write(Object value) {
        return COMPACT.toJson(value);
    }

    /** Compact UTF-8: the bytes that get signed. */
    public static byte[] bytes(Object value) {
        return write(value).getBytes(StandardCharsets.UTF_8);
    }

    public static String pretty(Object value) {
        return PRETTY.toJson(value);
    }

    public static <T> T readFile(Path file, Class<T> type) throws IOException {
        return read(Files.readString(file, StandardCharsets.UTF_8), type);
    }

    public static void writeFile(Path file, Object value) throws IOException {
        writeText(file, pretty(value) + "\n");
    }

    /** Written to a sibling and moved over the target, so a crash leaves the old file whole. */
    public static void writeText(Path file, String text) throws IOException {
        replace(file, text, false);
    }

    /** As {@link #writeText}, readable by the owner only where the file system has POSIX permissions. */
    public static void writeSecret(Path file, String text) throws IOException {
        replace(file, text, true);
    }

    private static void replace(Path file, String text, boolean secret) throws IOException {
        Path target = file.toAbsolutePath();
        Files.createDirectories(target.getParent());
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.deleteIfExists(temp);
        if (secret && target.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            Files.createFile(temp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        }
        Files.writeString(temp, text, StandardCharsets.UTF_8);
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException | AccessDeniedException e) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
