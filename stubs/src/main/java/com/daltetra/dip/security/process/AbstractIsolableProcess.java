// Stand-in for the platform's child process wrapper: starts the ProcessBuilder in the run directory (no user isolation here).
package com.daltetra.dip.security.process;

import java.io.File;
import java.io.IOException;

public abstract class AbstractIsolableProcess {
    protected final ProcessBuilder def;
    protected final File runDir;
    private Process process;

    protected AbstractIsolableProcess(ProcessBuilder def, File runDir) {
        this.def = def;
        this.runDir = runDir;
    }

    public synchronized void start() throws IOException {
        if (process != null) throw new IllegalStateException("Process already started");
        if (runDir != null && def.directory() == null) def.directory(runDir);
        process = def.start();
        preStartHook((int) process.pid());
    }

    /** Called with the child's pid right after it started. */
    protected void preStartHook(int pid) {
    }

    public synchronized Process getProcess() {
        return process;
    }
}
