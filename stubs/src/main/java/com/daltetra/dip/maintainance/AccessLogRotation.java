// Stand-in for the platform's daily rotation of the front web server's (nginx) access log under DIP_HOME/run/nginx.
package com.daltetra.dip.maintainance;

import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Renames run/nginx/access.log to access.log.&lt;date&gt;, asks nginx (pid in run/nginx.pid) to
 * reopen its logs with SIGUSR1, and deletes rotated logs older than 30 days. Does nothing when
 * there is no such log.
 */
@DisallowConcurrentExecution
public class AccessLogRotation implements Job {
    static final int KEEP_DAYS = 30;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        String home = System.getProperty("DIP_HOME", System.getenv("DIP_HOME"));
        if (home == null) {
            throw new JobExecutionException("DIP_HOME is not set");
        }
        try {
            rotate(new File(home, "run"));
        } catch (IOException | InterruptedException e) {
            throw new JobExecutionException("Access log rotation failed", e);
        }
    }

    static void rotate(File runDir) throws IOException, InterruptedException {
        File dir = new File(runDir, "nginx");
        File log = new File(dir, "access.log");
        if (!log.isFile() || log.length() == 0) {
            logger.info("No access log to rotate in " + dir);
            return;
        }
        File rotated = new File(dir, "access.log." + LocalDate.now());
        for (int i = 1; rotated.exists(); i++) {
            rotated = new File(dir, "access.log." + LocalDate.now() + "." + i);
        }
        Files.move(log.toPath(), rotated.toPath());
        logger.info("Rotated " + log + " to " + rotated);

        File pidFile = new File(runDir, "nginx.pid");
        if (pidFile.isFile()) {
            String pid = Files.readString(pidFile.toPath(), StandardCharsets.UTF_8).trim();
            if (pid.matches("\\d+")) {
                Process p = new ProcessBuilder("kill", "-USR1", pid).redirectErrorStream(true).start();
                if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) {
                    logger.warn("Could not signal nginx (pid " + pid + ") to reopen its logs");
                }
            }
        }

        long limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(KEEP_DAYS);
        File[] old = dir.listFiles((d, name) -> name.startsWith("access.log."));
        if (old != null) {
            for (File f : old) {
                if (f.lastModified() < limit && !f.delete()) {
                    logger.warn("Could not delete old access log " + f);
                }
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.maint.accesslog");
}
