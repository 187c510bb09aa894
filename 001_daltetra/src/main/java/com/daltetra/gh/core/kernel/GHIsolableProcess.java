/*
 * Isolable process that hands its builder and run directory to the parent and does nothing in its
 * pre-start hook.
 */
package com.daltetra.gh.core.kernel;

import com.daltetra.dip.security.process.AbstractIsolableProcess;

import java.io.File;

public class GHIsolableProcess extends AbstractIsolableProcess {
    public GHIsolableProcess(ProcessBuilder def, File runDir) {
        super(def, runDir);
    }

	public void preStartHook(int pid) {
		
	}
}
