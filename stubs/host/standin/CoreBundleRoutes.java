/*
 * Stand-in for the ad platform's delivery of core bundles (part of StandInServer): it serves each
 * bundle file of stubs/host/standin/core/bundles/ at /core/bundles/<file name>, where the
 * runtime_delivery manifests of the mediation config (standin/core/mediation.json) name them.
 */
package standin;

import java.io.File;
import java.nio.file.Files;

final class CoreBundleRoutes {
    static final String DIRECTORY = "stubs/host/standin/core/bundles";

    private CoreBundleRoutes() {
    }

    static void register(StandInServer server) {
        File[] bundles = new File(DIRECTORY).listFiles();
        for (File bundle : bundles == null ? new File[0] : bundles) {
            server.route("GET", "/core/bundles/" + bundle.getName(), false, request -> Files.readAllBytes(bundle.toPath()));
        }
    }
}
