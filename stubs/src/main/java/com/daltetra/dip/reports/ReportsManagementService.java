// Stand-in for the platform's store of built usage reports, handed out one at a time to the UI that sends them.
package com.daltetra.dip.reports;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Pending reports are kept in $DIP_HOME/caches/ready-reports.json. Storing a batch replaces the
 * pending reports of the same ids; popping removes the report returned.
 */
@Service
public class ReportsManagementService {
    public static class ReadyReport {
        public String type;
        /** Identifies the report; may contain names of items (logins, project keys) */
        public String id;
        /** Identifier with no private information, sent instead of id */
        public String publicId;
        public long builtAt = System.currentTimeMillis();
        public JsonObject data;

        public ReadyReport() {
        }

        public ReadyReport(String type, JsonObject data) {
            this(type, type, type, data);
        }

        public ReadyReport(String type, String id, String publicId, JsonObject data) {
            this.type = type;
            this.id = id;
            this.publicId = publicId;
            this.data = data;
        }

        /** A copy whose id is the public id */
        public ReadyReport cloneWithoutPrivateInfo() {
            ReadyReport ret = new ReadyReport(type, publicId, publicId, data == null ? null : data.deepCopy());
            ret.builtAt = builtAt;
            return ret;
        }
    }

    static class ReportsFile {
        List<ReadyReport> reports = new ArrayList<>();
    }

    private File getFile() {
        String home = System.getProperty("DIP_HOME", System.getenv("DIP_HOME"));
        if (home == null) {
            throw new IllegalStateException("DIP_HOME is not set");
        }
        return new File(new File(home, "caches"), "ready-reports.json");
    }

    private ReportsFile read() throws IOException {
        File f = getFile();
        ReportsFile ret = f.isFile() ? JSON.parseFile(f, ReportsFile.class) : null;
        return ret != null && ret.reports != null ? ret : new ReportsFile();
    }

    private void write(ReportsFile rf) throws IOException {
        File f = getFile();
        if (!f.getParentFile().isDirectory() && !f.getParentFile().mkdirs()) {
            throw new IOException("Cannot create " + f.getParentFile());
        }
        JSON.prettyToFile(rf, f);
    }

    public synchronized void storeReports(List<ReadyReport> reports) throws IOException {
        ReportsFile rf = read();
        for (ReadyReport r : reports) {
            rf.reports.removeIf(o -> o.id != null && o.id.equals(r.id));
            rf.reports.add(r);
        }
        write(rf);
        logger.info("Stored " + reports.size() + " reports, " + rf.reports.size() + " pending");
    }

    /** Removes and returns the oldest pending report, or null if there is none */
    public synchronized ReadyReport popNextReport() throws IOException {
        ReportsFile rf = read();
        if (rf.reports.isEmpty()) {
            return null;
        }
        ReadyReport ret = rf.reports.remove(0);
        write(rf);
        return ret;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.reports");
}
