/*
 * Generates TypeScript sources for the frontend from compiled Java classes: it resolves the
 * install directory, targets the frontend's generated-sources folder, registers the core
 * frontend's existing generated output as a foreign mapping, adds three class roots chosen by the
 * J3TS_MODE environment variable, and then runs the translation.
 */
package com.daltetra.dip.utils.j3ts;

import java.io.File;

public class GovernJ3TSMain extends DkuFrontendCoreJ3TSMain {
    public static void main(String[] args) throws Exception {
        File installDir = initAndGetInstallDir();
        File outDir = new File(installDir, "gh/server/frontend/projects/gh-frontend/src/generated-sources");
        TSTranslator translator = new TSTranslator();
        
        translator.addForeignMapping(new File(installDir, "dku-frontend-core/projects/dku-frontend-core/src/generated-sources/j2ts"),
                "dku-frontend-core/src/generated-sources/j2ts");
        
        // INTELLIJ reads IDE class output folders and JARS reads the built jars under dist. Both
        // map onto the same source roots. Any other value, including an unset variable, aborts
        // before any translation happens.
        if ("INTELLIJ".equals(System.getenv("J3TS_MODE"))) {
            translator.addRootMapping(new File(installDir, "out/production/app-platform/"), "app-platform/src/main/java");
            translator.addRootMapping(new File(installDir, "out/production/dku-core/"), "dku-core/src/main/java");
            translator.addRootMapping(new File(installDir, "out/production/govern-server/"), "main/java");
        } else if ("JARS".equals(System.getenv("J3TS_MODE"))) {
            translator.addRootMapping(new File(installDir, "dist/daltetra-app-platform.jar"), "app-platform/src/main/java");
            translator.addRootMapping(new File(installDir, "dist/daltetra-core.jar"), "dku-core/src/main/java");
            translator.addRootMapping(new File(installDir, "dist/daltetra-govern-server.jar"), "main/java");
        } else {
            throw new RuntimeException("Please set env J3TS_MODE to INTELLIJ or JARS");
        }
        translator.translateInto(outDir, false);
    }
}
