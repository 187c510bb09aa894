// Stand-in for the platform's kernel base: a child process with output tailers, a monitor thread and a forced kill.
package com.daltetra.dip.kernels;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.process.AbstractIsolableProcess;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class DSSKernelBase implements Closeable {
    protected final String id;
    /** The child process; set by the subclass before it calls {@code process.start()}. */
    protected AbstractIsolableProcess process;
    protected KernelMonitorThread monitorThread;
    /** Last lines written by the child on stdout and stderr. */
    protected final DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
    protected volatile boolean killed;

    protected DSSKernelBase(String id) {
        this.id = id;
    }

    public abstract void start() throws CodedException, IOException, InterruptedException;

    public abstract boolean isAlive();

    /** True once the child process has been started and has exited. */
    protected boolean isFinished() {
        Process p = javaProcess();
        return p != null && !p.isAlive();
    }

    /** Forwards the child's stdout and stderr, line by line, to the loggers and to the log tail. */
    protected void startStandardTailers(DKULogger stdoutLogger, DKULogger stderrLogger) {
        Process p = javaProcess();
        startTailer(p.getInputStream(), stdoutLogger, "stdout");
        startTailer(p.getErrorStream(), stderrLogger, "stderr");
    }

    private void startTailer(InputStream stream, DKULogger target, String name) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    target.info(line);
                    smartLogTailBuilder.appendLine(line);
                }
            } catch (IOException e) {
                logger.debug("Tailer of kernel " + id + " " + name + " ended", e);
            }
        }, "kernel-" + id + "-" + name);
        t.setDaemon(true);
        t.start();
    }

    /** Kills the child process and its descendants; with wait, returns once it has exited. */
    protected void killWithoutMercy(boolean wait) throws InterruptedException {
        killed = true;
        Process p = javaProcess();
        if (p == null) {
            return;
        }
        logger.info("Killing kernel " + id + " (pid " + p.pid() + ")");
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
        if (wait) {
            p.waitFor(30, TimeUnit.SECONDS);
        }
    }

    private Process javaProcess() {
        return process == null ? null : process.getProcess();
    }

    /** Waits for the child to exit, then closes what was registered and runs the completion hook. */
    public static class KernelMonitorThread extends Thread {
        private final DSSKernelBase kernel;
        private volatile Closeable closeOnFailure;

        public KernelMonitorThread(DSSKernelBase kernel) {
            this.kernel = kernel;
            setName("kernel-monitor-" + kernel.id);
            setDaemon(true);
        }

        /** Something to close if the child exits meanwhile (e.g. a socket the JVM is waiting on); null to clear. */
        public void setCloseOnFailure(Closeable closeable) {
            this.closeOnFailure = closeable;
        }

        /** Called once the child process has exited. */
        protected void onAfterProcessComplete() {
        }

        @Override
        public void run() {
            Process p = kernel.javaProcess();
            if (p == null) {
                return;
            }
            try {
                int code = p.waitFor();
                if (kernel.killed) {
                    logger.info("Kernel " + kernel.id + " exited after kill, code " + code);
                } else {
                    logger.warn("Kernel " + kernel.id + " exited with code " + code);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            Closeable c = closeOnFailure;
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    logger.warn("Could not close after kernel exit", e);
                }
            }
            onAfterProcessComplete();
        }
    }

    private static final Logger logger = Logger.getLogger("dku.kernels");
}
