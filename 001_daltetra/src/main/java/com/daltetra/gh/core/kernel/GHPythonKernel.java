/*
 * Starts a Python child process running the govern.javalink.server module and sends it commands
 * over a responder link. start builds the command line from the interpreter named in DKUPYTHONBIN
 * plus the link's port and secret. It launches the process from the base folder, starts output
 * tailers and a monitor thread, then blocks until the process connects back. execute forwards one
 * command over that link. The callback given at construction runs when the monitor sees the
 * process complete.
 */
package com.daltetra.gh.core.kernel;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class GHPythonKernel extends com.daltetra.dip.kernels.DSSKernelBase {

    private final ResponderKernelLink link = new ResponderKernelLink();
    private final Runnable afterProcessComplete;
    
    
    public GHPythonKernel(String id, Runnable afterProcessComplete) throws IOException {
        super(id);
        this.afterProcessComplete = afterProcessComplete;
    }

    public void start() throws Exception {
        List<String> args = Lists.newArrayList();
        
        // A missing interpreter variable is raised as an Error, not an exception, before any
        // process is started.
        String pythonBin = System.getenv("DKUPYTHONBIN");
        if (pythonBin == null) {
            throw new Error("environment variable DKUPYTHONBIN not defined");
        }
        
        args.add(new File(pythonBin).getAbsolutePath());
        args.add("-m");
        args.add("govern.javalink.server");
        // The port and secret go on the command line so the child can connect back to this link.
        args.add(String.valueOf(link.getPort()));
        args.add(link.getSecret());

        ProcessBuilder pb = new ProcessBuilder(args);

        pb.environment().put("PYTHONIOENCODING", "UTF-8");
        pb.environment().put("DKU_GOVERNSERVER_PORT", System.getenv("DKU_GOVERNSERVER_PORT")); 
        this.process = new GHIsolableProcess(pb, DKUApp.getBaseFolderF());
        this.process.start();

        startStandardTailers();
        
        this.monitorThread = new KernelMonitorThread(this){
            protected void onAfterProcessComplete() {
                GHPythonKernel.this.afterProcessComplete.run();
            }
        };
        // During the wait the monitor is handed the link's server socket to close on failure; the
        // finally clears it so later failures leave the socket alone.
        this.monitorThread.setCloseOnFailure(link.getServerSocket());
        try {
            this.monitorThread.start();
            link.waitForProcess();
        } finally {
            this.monitorThread.setCloseOnFailure(null);
        }
    }
    
    public <TReq, TResp> TResp execute(TReq command, Class<TResp> clazz) throws IOException {
        return (TResp) link.execute(command, clazz);
    }
}
