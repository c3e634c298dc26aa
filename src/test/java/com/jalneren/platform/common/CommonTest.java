package com.jalneren.platform.common;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommonTest {

    @TempDir
    Path dir;
    final SigningKey key = SigningKey.generate("pass-1");
    final String pc = PcIdentity.generate().pcId();

    static final String SHA = "a".repeat(64);

    // ---- licence keys ----

    @Test
    void aKeyIsFoundInAnyTypedSpelling() {
        String key = LicenceKeys.generate();
        assertTrue(key.matches("NTM(-[0-9A-HJKMNP-TV-Z]{4}){5}"), key);
        String loose = " " + key.substring(4).toLowerCase().replace("-", " ") + " ";
        assertEquals(key, LicenceKeys.normalize(loose));
        assertEquals(LicenceKeys.hash(key), LicenceKeys.hash(loose));
        assertEquals("NTM-\u2026-" + key.substring(key.length() - 4), LicenceKeys.hint(loose));
        assertEquals("NTM-0111-2222-3333-4444-5555", LicenceKeys.normalize("oilL2222333344445555"));
    }

    @Test
    void textThatIsNoKeyIsRefused() {
        assertFalse(LicenceKeys.isKey(null));
        assertFalse(LicenceKeys.isKey("NTM-1111-2222-3333-4444"));
        assertFalse(LicenceKeys.isKey("NTM-1111-2222-3333-4444-555U"));
        assertThrows(IllegalArgumentException.class, () -> LicenceKeys.hash("not a key"));
    }

    // ---- signing ----

    Pass pass(long issued, long until, long ends) {
        return Pass.of("lic-1", pc, issued, until, ends, 1, List.of("tools"), List.of(), "1.0", "stable");
    }

    @Test
    void aPassIsSignedAndVerifiedAndRefusedWhenAlteredOrSignedByAnUntrustedKey() throws Exception {
        Pass pass = pass(1000, 2000, 3000).withNonce(Codec.b64(new byte[16]));
        SignedEnvelope signed = pass.sign(key);
        List<VerifyKey> trusted = List.of(key.verifyKey());

        assertEquals(pass, Pass.verify(SignedEnvelope.parseCompact(signed.compact()), trusted));
        assertEquals(pass, Pass.verify(SignedEnvelope.fromJson(signed.toJson()), trusted));

        String altered = Codec.b64(new String(signed.unverifiedPayload(), StandardCharsets.UTF_8)
                .replace("tools", "stats").getBytes(StandardCharsets.UTF_8));
        assertThrows(VerifyException.class, () -> Pass.verify(new SignedEnvelope(signed.kid(), altered, signed.sig()), trusted));
        SigningKey impostor = SigningKey.generate("pass-1");
        VerifyException unknown = assertThrows(VerifyException.class,
                () -> Pass.verify(pass.sign(impostor), List.of(SigningKey.generate("pass-2").verifyKey())));
        assertTrue(unknown.getMessage().startsWith("signed with an unknown key"));
        assertThrows(VerifyException.class, () -> Pass.verify(pass.sign(impostor), trusted));
        SignedEnvelope asRelease = SignedEnvelope.sign(SignedEnvelope.RELEASE, signed.unverifiedPayload(), key);
        assertThrows(VerifyException.class, () -> Pass.verify(asRelease, trusted));
    }

    @Test
    void aPassBreakingItsRulesIsNotSigned() {
        assertThrows(IllegalArgumentException.class, () -> pass(1000, 1000, 3000).sign(key));
        assertThrows(IllegalArgumentException.class, () -> pass(1000, 1000 + Pass.MAX_LIFETIME + 1, 1_000_000).sign(key));
        assertThrows(IllegalArgumentException.class, () -> pass(1000, 2000, 1500).sign(key));
        assertThrows(IllegalArgumentException.class, () -> pass(1000, 2000, 3000).withNonce("no.nonce").sign(key));
        Pass p = pass(1000, 2000, 3000);
        assertTrue(p.validAt(1000 - Pass.CLOCK_SLACK) && p.validAt(1999));
        assertFalse(p.validAt(2000) || p.validAt(999 - Pass.CLOCK_SLACK));
    }

    @Test
    void keyFilesKeepBothHalvesAndAPublicFileReadsFromEither() throws Exception {
        key.write(dir.resolve("private.json"));
        key.verifyKey().write(dir.resolve("public.json"));
        SigningKey read = SigningKey.read(dir.resolve("private.json"));
        byte[] message = "m".getBytes(StandardCharsets.UTF_8);
        assertTrue(key.verifyKey().verify(message, read.sign(message)));
        assertEquals(key.verifyKey(), VerifyKey.read(dir.resolve("private.json")));
        assertEquals(key.verifyKey(), VerifyKey.read(dir.resolve("public.json")));
        assertThrows(IllegalArgumentException.class, () -> SigningKey.read(dir.resolve("public.json")));
        String mixed = key.toJson().replace(key.verifyKey().publicB64(), SigningKey.generate("x").verifyKey().publicB64());
        assertThrows(IllegalArgumentException.class, () -> SigningKey.fromJson(mixed));
    }

    static ReleaseList list(String version, ReleaseList.Entry... files) {
        return new ReleaseList(1, version, 100, null, null, null, null, List.of(files));
    }

    @Test
    void aReleaseListIsValidatedSignedAndVerified() throws Exception {
        ReleaseList good = list("1.2.0", ReleaseList.Entry.core("core/1.2.0/lib/a.jar", 3, SHA),
                ReleaseList.Entry.boot("app/boot.jar", 0, SHA),
                ReleaseList.Entry.module("modules/tools-1.0.nmod", 9, SHA, "tools", "1.0", List.of("tools")));
        assertEquals(good, ReleaseList.verify(good.sign(key), List.of(key.verifyKey())));
        assertEquals(1, good.moduleFiles().size());

        for (ReleaseList bad : List.of(
                list("1.2.0", ReleaseList.Entry.core("core/1.1.0/a.jar", 3, SHA)),
                list("1.2.0", ReleaseList.Entry.core("core/1.2.0/../a.jar", 3, SHA)),
                list("1.2.0", ReleaseList.Entry.boot("/app/a.jar", 3, SHA)),
                list("1.2.0", ReleaseList.Entry.core("core/1.2.0/A.jar", 3, SHA), ReleaseList.Entry.core("core/1.2.0/a.jar", 3, SHA)),
                list("1.2.0", ReleaseList.Entry.module("modules/tools-1.1.nmod", 9, SHA, "tools", "1.0", List.of("tools"))),
                list("1.2.0", ReleaseList.Entry.module("modules/tools-1.0.nmod", 9, SHA, "tools", "1.0", List.of())),
                list("1.2.0", new ReleaseList.Entry("core/1.2.0/a.jar", 3, SHA, "other", null, null, null)),
                list("1.2.0.0.1"))) {
            assertThrows(IllegalArgumentException.class, () -> bad.sign(key));
        }
    }

    @Test
    void aSignedTimeAnswersOnlyItsOwnRequest() throws Exception {
        String nonce = Codec.b64(new byte[16]);
        SignedEnvelope signed = SignedEnvelope.sign(SignedEnvelope.TIME, Json.bytes(new Api.SignedTime(500, nonce)), key);
        assertEquals(500, Api.SignedTime.verify(signed, List.of(key.verifyKey()), nonce).now());
        assertThrows(VerifyException.class, () -> Api.SignedTime.verify(signed, List.of(key.verifyKey()), "other"));
        assertThrows(VerifyException.class, () -> Api.SignedTime.verify(null, List.of(key.verifyKey()), nonce));
    }

    // ---- sealed modules ----

    static Map<String, byte[]> entries(String id, String version) {
        ModuleDescriptor d = ModuleDescriptor.of(id, "Tools", version, "1.2", "2.0", "x.Main", List.of("tools", "pro"),
                List.of(new ModuleDescriptor.Page("tools", "Tools"), new ModuleDescriptor.Page("pro", "Pro")));
        return Map.of("module.json", d.toJson().getBytes(StandardCharsets.UTF_8),
                "x/Main.class", new byte[]{1, 2}, "files/a.png", new byte[]{3});
    }

    @Test
    void aModuleIsPackedItsKeyWrappedForOnePcAndOpenedThereOnly() throws Exception {
        byte[] moduleKey = ModuleKeys.newKey();
        byte[] file = Nmod.pack(entries("tools", "1.0"), moduleKey);
        assertEquals(new Nmod.Header("tools", "1.0"), Nmod.readHeader(file));
        PcIdentity here = PcIdentity.generate();
        String wrapped = ModuleKeys.wrap(moduleKey, here.publicRaw(), "tools", "1.0");

        Nmod.Contents contents = Nmod.unpack(file, ModuleKeys.unwrap(wrapped, here, "tools", "1.0"));
        assertEquals(Map.of("a.png", 3), Map.of("a.png", (int) contents.diskFiles().get("a.png")[0]));
        assertEquals("x.Main", contents.descriptor().mainClass());

        assertThrows(VerifyException.class, () -> ModuleKeys.unwrap(wrapped, PcIdentity.generate(), "tools", "1.0"));
        assertThrows(VerifyException.class, () -> ModuleKeys.unwrap(wrapped, here, "tools", "1.1"));
        assertThrows(VerifyException.class, () -> Nmod.unpack(file, ModuleKeys.newKey()));
        byte[] renamed = file.clone();
        renamed[9] ^= 1;
        assertThrows(VerifyException.class, () -> Nmod.open(renamed, moduleKey));
    }

    @Test
    void aModuleFolderIsReadAndItsDescriptorRulesHold() throws Exception {
        Files.createDirectories(dir.resolve("m/files/img"));
        Files.write(dir.resolve("m/module.json"), entries("tools", "1.0").get("module.json"));
        Files.write(dir.resolve("m/files/img/b.png"), new byte[]{7});
        Map<String, byte[]> read = Nmod.readFolder(dir.resolve("m"));
        assertEquals(List.of("files/img/b.png", "module.json"), List.copyOf(read.keySet()));

        ModuleDescriptor d = ModuleDescriptor.fromJson(new String(read.get("module.json"), StandardCharsets.UTF_8));
        assertTrue(d.runsOn("1.2.0") && d.runsOn("1.9"));
        assertFalse(d.runsOn("1.1.9") || d.runsOn("2.0.0"));
        assertEquals(List.of("pro"), d.pagesFor(List.of("pro")).stream().map(ModuleDescriptor.Page::entitlement).toList());
        assertThrows(IllegalArgumentException.class, () -> ModuleDescriptor.of("Tools", "T", "1", null, null, "x.Main",
                List.of("tools"), List.of()).validate());
        assertThrows(IllegalArgumentException.class, () -> ModuleDescriptor.of("tools", "T", "1", null, null, "x.Main",
                List.of("tools"), List.of(new ModuleDescriptor.Page("pro", "Pro"))).validate());
        assertThrows(IllegalArgumentException.class, () -> Nmod.zip(Map.of("../evil", new byte[0])));
    }

    @Test
    void aPassKeyMatchesAModuleVersionByNumberNotBySpelling() {
        Pass p = Pass.of("lic-1", pc, 1, 2, 3, 1, List.of(), List.of(new Pass.WrappedKey("tools", "1.2", SHA, "k")), null, null);
        assertTrue(p.keyFor("tools", "1.2.0").isPresent());
        assertTrue(p.keyFor("tools", "1.2.1").isEmpty());
        assertTrue(p.keyFor("tools", "1.2.x").isEmpty());
    }

    // ---- shop and money ----

    @Test
    void moneyIsParsedAndFormattedInCents() {
        assertEquals(1250, Money.parse(" 12,5 € "));
        assertEquals(1205, Money.parse("12.05 EUR"));
        assertEquals(Money.MAX_CENTS, Money.parse("100000"));
        for (String bad : new String[]{"100000.01", "1.234", "-1", "", "12a"}) {
            assertThrows(IllegalArgumentException.class, () -> Money.parse(bad), bad);
        }
        assertEquals("-0.05", Money.format(-5));
        assertEquals("12.05", Money.format(1205));
    }

    @Test
    void shopCodesReferencesAndErrorsHaveTheirShapes() {
        assertEquals("SUMMER-10", ShopApi.normalizeCode(" summer-10 "));
        assertNull(ShopApi.normalizeCode("ab"));
        assertNull(ShopApi.normalizeCode("-SALE"));
        assertTrue(ShopApi.isReference("ORD-9F3K-NZ7Q"));
        assertFalse(ShopApi.isReference("ord-9f3k-nz7q"));
        assertEquals(ApiError.OTHER_COMPUTER, ApiError.of("other_computer").orElseThrow());
        assertTrue(ApiError.of("newer_code").isEmpty());
        Api.ErrorBody body = Json.read(Json.write(ApiError.RESET_LIMIT.body("x", 5L, List.of("m"))), Api.ErrorBody.class);
        assertEquals(429, ApiError.RESET_LIMIT.status());
        assertEquals(ApiError.RESET_LIMIT, body.known().orElseThrow());
        assertEquals(5L, body.retryAt());
    }

    // ---- PC identity ----

    @Test
    void aPcIdentityIsRebuiltFromItsRawKeysOnly() {
        PcIdentity pcId = PcIdentity.generate();
        PcIdentity again = PcIdentity.fromRaw(pcId.privateRaw(), pcId.publicRaw());
        assertEquals(pcId.pcId(), again.pcId());
        assertEquals(Sha256.hex(pcId.publicRaw()), pcId.pcId());
        assertArrayEquals(pcId.publicRaw(), PcIdentity.parsePublic(pcId.publicB64()));
        assertThrows(IllegalArgumentException.class,
                () -> PcIdentity.fromRaw(pcId.privateRaw(), PcIdentity.generate().publicRaw()));
        assertThrows(IllegalArgumentException.class, () -> PcIdentity.parsePublic(Codec.b64(new byte[31])));
        assertThrows(IllegalArgumentException.class, () -> PcIdentity.parsePublic(null));
    }
}
