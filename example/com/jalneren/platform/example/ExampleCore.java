/*
 * Starts a core against the platform and reports each step on standard output. The JVM guard is
 * checked first and ends the process if it refuses. Then the platform opens on the root folder
 * named by the ntm.root property. In turn it is marked started, reports the licence, redeems an
 * optional key, checks for updates and lists its modules. The try block closes the platform before
 * the last line is printed.
 */
package com.jalneren.platform.example;

import com.jalneren.platform.client.JvmGuard;
import com.jalneren.platform.client.Platform;
import com.jalneren.platform.client.licence.LicenceException;
import com.jalneren.platform.client.licence.LicenceStatus;
import com.jalneren.platform.client.module.ModuleInfo;
import com.jalneren.platform.client.update.UpdateException;

import java.nio.file.Path;

/**
 * The platform library's one short example: the part of the manager's own core that meets the
 * platform. Boot starts it from a release; it prints what it does, and Boot writes that to
 * state/core-&lt;version&gt;.log.
 */
public final class ExampleCore {

    private ExampleCore() {
    }

    public static void main(String[] args) throws Exception {
        try {
            JvmGuard.checkCore();
        } catch (JvmGuard.RefusedException e) {
            System.out.println(e.getMessage());
            // Exit code 4 tells the caller the guard refused this JVM, and the platform is never
            // started.
            System.exit(4);
        }
        try (Platform platform = Platform.start(Path.of(System.getProperty("ntm.root")),
                ExampleCore.class.getClassLoader())) {
            // The listener is added before the calls that follow, so the events they raise are
            // printed.
            platform.addListener(event -> System.out.println("Event: " + event));
            platform.markStarted();
            System.out.println("Core " + platform.coreVersion() + " started on PC " + platform.pcId());
            print(platform.licence().status());

            // A key is redeemed only when NTM_KEY holds non-blank text; a refused key is reported
            // and the run goes on.
            String key = System.getenv("NTM_KEY");
            if (key != null && !key.isBlank()) {
                try {
                    print(platform.licence().redeem(key));
                } catch (LicenceException e) {
                    System.out.println("The key was refused: " + e.getMessage());
                }
            }

            // A one-element array, because the lambda may not reassign a local; it holds the last
            // progress text printed.
            String[] phase = {""};
            try {
                platform.checkForUpdates((text, done, total) -> {
                    // Prints when the phase text changes or a phase completes: "download" at 1/5
                    // prints, 2/5 is skipped, and 5/5 prints again.
                    if (!text.equals(phase[0]) || done == total) {
                        System.out.println("Update: " + text + " " + done + "/" + total);
                        phase[0] = text;
                    }
                });
            } catch (UpdateException e) {
                System.out.println("Update check failed: " + e.getMessage());
            }

            for (ModuleInfo module : platform.modules().infos()) {
                System.out.println("Module " + module.id() + " " + module.version() + ": " + module.state()
                        + (module.message().isEmpty() ? "" : " (" + module.message() + ")"));
            }
        }
        System.out.println("Core closed");
    }

    private static void print(LicenceStatus status) {
        System.out.println("Licence: " + status.state() + ": " + status.message());
    }
}
