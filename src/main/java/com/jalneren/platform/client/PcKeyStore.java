package com.jalneren.platform.client;

import com.google.gson.annotations.SerializedName;
import com.jalneren.platform.client.os.Protector;
import com.jalneren.platform.common.Codec;
import com.jalneren.platform.common.Json;
import com.jalneren.platform.common.PcIdentity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PC identity on disk: state/pc.json holds the public key next to the private key sealed by the
 * protection backend.
 */
public final class PcKeyStore {

    private static final Logger LOG = Logger.getLogger(PcKeyStore.class.getName());

    /**
     * The file's fields: {@code format}, {@code public}, {@code private}, {@code protection}.
     * A record component can't be named after a Java keyword, so {@code publicKey}/{@code privateKey}
     * are renamed on the wire via {@link SerializedName}.
     */
    private record PcFileJson(int format,
                              @SerializedName("public") String publicKey,
                              @SerializedName("private") String privateKey,
                              String protection) {
    }

    private PcKeyStore() {
    }

    /** The stored identity, created on the first start. A broken or foreign file is replaced. */
    public static PcIdentity loadOrCreate(Install install, Protector protector) throws IOException {
        Path file = install.pcFile();
        if (Files.isRegularFile(file)) {
            try {
                PcFileJson stored = Json.readFile(file, PcFileJson.class);
                if (stored.format() != 1 || !protector.name().equals(stored.protection())) {
                    throw new GeneralSecurityException("pc.json is protected with " + stored.protection()
                            + ", this PC uses " + protector.name());
                }
                byte[] privateRaw = protector.unprotect(Codec.unb64(stored.privateKey()));
                return PcIdentity.fromRaw(privateRaw, Codec.unb64(stored.publicKey()));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // The file can't be opened here: keep it aside and make a fresh one at the same place.
                LOG.log(Level.WARNING, "This PC's key can't be opened here; making a new one", e);
                Files.move(file, file.resolveSibling("pc.json.unreadable"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        PcIdentity pc = PcIdentity.generate();
        Json.writeFile(file, new PcFileJson(1, pc.publicB64(),
                Codec.b64(protector.protect(pc.privateRaw())), protector.name()));
        return pc;
    }
}
