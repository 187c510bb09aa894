// Stand-in for the platform's TypeScript generation entry point base: finds the install dir.
package com.daltetra.dip.utils.j3ts;

import java.io.File;

import org.apache.log4j.BasicConfigurator;

public class DkuFrontendCoreJ3TSMain {
    /** Sets up console logging and returns the install dir named by env DKUINSTALLDIR. */
    protected static File initAndGetInstallDir() {
        BasicConfigurator.configure();
        String dir = System.getenv("DKUINSTALLDIR");
        if (dir == null || dir.isBlank()) {
            throw new IllegalStateException("Please set env DKUINSTALLDIR to the install dir");
        }
        File installDir = new File(dir).getAbsoluteFile();
        if (!installDir.isDirectory()) {
            throw new IllegalStateException("Install dir does not exist: " + installDir);
        }
        return installDir;
    }
}
