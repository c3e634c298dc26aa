package com.jalneren.platform.client.module;

import com.jalneren.platform.TestServer;
import com.jalneren.platform.client.Install;
import com.jalneren.platform.client.PlatformEvent;
import com.jalneren.platform.common.Nmod;
import com.jalneren.platform.common.Pass;
import com.jalneren.platform.common.PcIdentity;
import com.jalneren.platform.common.ReleaseList;
import com.jalneren.platform.common.SigningKey;
import com.jalneren.platform.common.VerifyException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModulesTest {

    @TempDir
    Path dir;
    Install install;
    final PcIdentity pc = PcIdentity.generate();
    final SigningKey passKey = SigningKey.generate("test-pass");
    final AtomicLong nanos = new AtomicLong();
    final List<PlatformEvent> events = new ArrayList<>();
    ModuleLoader loader;

    @BeforeEach
    void setUp() {
        install = new Install(dir);
        loader = new ModuleLoader(new ModuleStore(install, pc, "1.0.0"), ClassLoader.getPlatformClassLoader(),
                events::add, nanos::get);
    }

    static TestServer.Sealed tools(String version, String minCore) throws IOException {
        String name = ToolsMain.class.getName().replace('.', '/') + ".class";
        try (InputStream code = ToolsMain.class.getClassLoader().getResourceAsStream(name)) {
            return TestServer.seal("tools", version, minCore, ToolsMain.class.getName(), List.of("tools"), Map.of(
                    name, code.readAllBytes(),
                    "data.txt", ("data " + version).getBytes(StandardCharsets.UTF_8),
                    "docs/read me.txt", "read me".getBytes(StandardCharsets.UTF_8),
                    "files/icons/a.png", "png".getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** The module file stored where the release names it. */
    ReleaseList.Entry stored(TestServer.Sealed module) throws IOException {
        Files.createDirectories(install.modules());
        Files.write(install.moduleFile(module.id(), module.version()), module.file());
        return listed(module);
    }

    static ReleaseList.Entry listed(TestServer.Sealed module) {
        return ReleaseList.Entry.module("modules/" + Nmod.fileName(module.id(), module.version()),
                module.file().length, module.sha256(), module.id(), module.version(), List.of("tools"));
    }

    static ReleaseList release(ReleaseList.Entry... modules) {
        return new ReleaseList(1, "1.0.0", 1, null, null, null, null, List.of(modules));
    }

    /** A pass this test signed, verified as the platform verifies it. */
    Pass pass(List<String> modules, Pass.WrappedKey... keys) throws VerifyException {
        Pass pass = Pass.of("lic-1", pc.pcId(), 1000, 2000, 5000, 1, modules, List.of(keys), null, null);
        return Pass.verify(pass.sign(passKey), List.of(passKey.verifyKey()));
    }

    ModuleInfo.State state(ReleaseList release, Pass pass) {
        return loader.refresh(release, pass).get(0).state();
    }

    @Test
    void aSealedModuleOpensWithItsKeyAndLoadsItsClassesAndResources() throws Exception {
        TestServer.Sealed tools = tools("1.0.0", null);

        List<ModuleInfo> infos = loader.refresh(release(stored(tools)), pass(List.of("tools"), tools.keyFor(pc.publicRaw())));

        assertEquals(ModuleInfo.State.LOADED, infos.get(0).state());
        assertEquals(List.of("Page"), infos.get(0).pages().stream().map(p -> p.title()).toList());
        LoadedModule module = loader.get("tools").orElseThrow();
        Supplier<?> main = module.newMain(Supplier.class);
        assertEquals("data 1.0.0", main.get());
        assertTrue(main.getClass().getClassLoader() instanceof ModuleClassLoader);
        try (InputStream in = URI.create("nmod://tools-1.0.0/data.txt").toURL().openStream()) {
            assertEquals("data 1.0.0", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        URL readMe = module.loader().getResource("docs/read me.txt");
        assertEquals("nmod://tools-1.0.0/docs/read%20me.txt", readMe.toString());
        try (InputStream in = readMe.openStream()) {
            assertEquals("read me", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (InputStream in = module.loader().getResource("icons/a.png").openStream()) {
            assertEquals("png", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(Files.isRegularFile(module.diskFiles().resolve("icons/a.png")));
        assertTrue(events.get(0) instanceof PlatformEvent.ModuleAdded);
        assertEquals(ModuleInfo.State.LOADED, state(release(), null));
    }

    @Test
    void eachModuleIsPlannedAgainstThePass() throws Exception {
        TestServer.Sealed tools = tools("1.0.0", null);
        TestServer.Sealed other = tools("1.0.0", null);
        assertEquals(ModuleInfo.State.NOT_DOWNLOADED, state(release(listed(tools)), pass(List.of("tools"))));
        ReleaseList present = release(stored(tools));
        assertEquals(ModuleInfo.State.NO_PASS, state(present, null));
        assertEquals(ModuleInfo.State.NOT_IN_LICENCE, state(present, pass(List.of("stats"), tools.keyFor(pc.publicRaw()))));
        assertEquals(ModuleInfo.State.NO_PASS, state(present, pass(List.of("tools"), other.keyFor(pc.publicRaw()))));
        assertTrue(loader.loaded().isEmpty());
    }

    @Test
    void aChangedFileAKeyForAnotherPcAndAnotherCoreAreRefused() throws Exception {
        TestServer.Sealed tools = tools("1.0.0", null);
        ReleaseList release = release(stored(tools));
        assertEquals(ModuleInfo.State.DAMAGED,
                state(release, pass(List.of("tools"), tools.keyFor(PcIdentity.generate().publicRaw()))));

        byte[] changed = tools.file().clone();
        changed[changed.length - 1] ^= 1;
        Files.write(install.moduleFile("tools", "1.0.0"), changed);
        assertEquals(ModuleInfo.State.DAMAGED, state(release, pass(List.of("tools"), tools.keyFor(pc.publicRaw()))));

        TestServer.Sealed newer = tools("1.1.0", "2.0");
        ModuleInfo info = loader.refresh(release(stored(newer)), pass(List.of("tools"), newer.keyFor(pc.publicRaw()))).get(0);
        assertEquals(ModuleInfo.State.WRONG_CORE, info.state());
        assertTrue(info.message().contains("2.0"));
    }

    @Test
    void aChangeToAModuleInUseWaitsAndAppliesWhenIdle() throws Exception {
        TestServer.Sealed v1 = tools("1.0.0", null);
        TestServer.Sealed v2 = tools("1.1.0", null);
        loader.refresh(release(stored(v1)), pass(List.of("tools"), v1.keyFor(pc.publicRaw())));
        AtomicBoolean idle = new AtomicBoolean(false);
        loader.setIdleCheck(id -> idle.get());

        loader.refresh(release(stored(v2)), pass(List.of("tools"), v2.keyFor(pc.publicRaw())));
        loader.applyIdle();
        assertEquals("1.0.0", loader.get("tools").orElseThrow().version());
        assertEquals(java.util.Set.of("tools"), loader.pendingIds());
        assertTrue(events.get(events.size() - 1) instanceof PlatformEvent.ModuleChangeWaiting);

        idle.set(true);
        loader.applyIdle();
        assertEquals("1.1.0", loader.get("tools").orElseThrow().version());
        assertTrue(events.get(events.size() - 1) instanceof PlatformEvent.ModuleUpdated);
    }

    @Test
    void aModuleDroppedFromTheLicenceIsForcedOutAfterTheGrace() throws Exception {
        TestServer.Sealed tools = tools("1.0.0", null);
        ReleaseList release = release(stored(tools));
        loader.refresh(release, pass(List.of("tools"), tools.keyFor(pc.publicRaw())));
        loader.setIdleCheck(id -> false);

        loader.refresh(release, pass(List.of("stats")));
        nanos.addAndGet(ModuleLoader.DROP_GRACE.toNanos() - 1);
        loader.applyIdle();
        assertTrue(loader.get("tools").isPresent());

        nanos.incrementAndGet();
        loader.applyIdle();
        assertTrue(loader.get("tools").isEmpty());
        assertEquals(new PlatformEvent.ModuleRemoved(events.get(0) instanceof PlatformEvent.ModuleAdded added
                ? added.module() : null, true), events.get(events.size() - 1));
    }
}
