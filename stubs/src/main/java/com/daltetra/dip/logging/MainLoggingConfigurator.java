// Stand-in for the platform's log4j (reload4j) set-up per process type: server to $DIP_HOME/run/backend.log, CLI to stderr.
package com.daltetra.dip.logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import java.io.File;
import java.io.IOException;

public class MainLoggingConfigurator {
    public enum ProcessType {
        /** The governance server: logs to $DIP_HOME/run/backend.log. */
        GOVERN("backend.log"),
        /** The command line: logs to stderr. */
        DKU(null);

        public final String logFileName;

        ProcessType(String logFileName) {
            this.logFileName = logFileName;
        }
    }

    private static final String PATTERN = "[%d{yyyy/MM/dd-HH:mm:ss.SSS}] [%t] [%p] [%c] %X{callId} %X{user} - %m%n";

    public static synchronized void configure(ProcessType type) {
        Logger root = Logger.getRootLogger();
        root.removeAllAppenders();
        root.setLevel(Level.INFO);
        PatternLayout layout = new PatternLayout(PATTERN);
        if (type.logFileName != null) {
            File runDir = new File(System.getenv("DIP_HOME"), "run");
            runDir.mkdirs();
            try {
                RollingFileAppender file = new RollingFileAppender(layout, new File(runDir, type.logFileName).getPath(), true);
                file.setMaxFileSize("100MB");
                file.setMaxBackupIndex(10);
                root.addAppender(file);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot open log file in " + runDir, e);
            }
        } else {
            ConsoleAppender console = new ConsoleAppender(layout, ConsoleAppender.SYSTEM_ERR);
            root.addAppender(console);
        }
    }

    /** Caps the verbosity of chatty third-party libraries. */
    public static void configureLimits() {
        Logger.getLogger("org.springframework").setLevel(Level.WARN);
        Logger.getLogger("org.eclipse.jetty").setLevel(Level.INFO);
        Logger.getLogger("com.zaxxer.hikari").setLevel(Level.INFO);
        Logger.getLogger("org.eclipse.jgit").setLevel(Level.INFO);
        Logger.getLogger("org.quartz").setLevel(Level.WARN);
        Logger.getLogger("org.apache.http").setLevel(Level.INFO);
    }
}
