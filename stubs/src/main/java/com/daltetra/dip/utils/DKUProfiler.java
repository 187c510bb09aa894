// Stand-in for the platform's backend profiler: JDK Flight Recorder recordings saved as profile files under DIP_HOME.
package com.daltetra.dip.utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;

/**
 * While profiling is on, a flight recording of the JVM runs; when it is turned off, the recording
 * is written to $DIP_HOME/run/profiles/profile-&lt;time&gt;.jfr and listed as a profile.
 */
public class DKUProfiler {
    /** A saved profile; id is its file name */
    public static class PerformanceProfile {
        public String id;
        public long size;
        public long lastModified;
    }

    private static final Pattern VALID_ID = Pattern.compile("[A-Za-z0-9._-]+");
    private static Recording recording;

    public static File getProfilesDir() {
        String home = System.getProperty("DIP_HOME", System.getenv("DIP_HOME"));
        if (home == null) {
            throw new IllegalStateException("DIP_HOME is not set");
        }
        return new File(new File(home, "run"), "profiles");
    }

    public static synchronized boolean isRunning() {
        return recording != null;
    }

    public static synchronized void start() throws IOException {
        if (recording != null) {
            return;
        }
        try {
            Recording r = new Recording(Configuration.getConfiguration("profile"));
            r.setName("dku-profiler");
            r.start();
            recording = r;
            logger.info("Profiling started");
        } catch (ParseException e) {
            throw new IOException("Cannot load the profiling configuration", e);
        }
    }

    /** Stops the running recording, if any, and saves it; returns the new profile or null */
    public static synchronized PerformanceProfile stop() throws IOException {
        if (recording == null) {
            return null;
        }
        Recording r = recording;
        recording = null;
        try {
            File dir = getProfilesDir();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File f = new File(dir, "profile-" + System.currentTimeMillis() + ".jfr");
            r.stop();
            r.dump(f.toPath());
            logger.info("Profiling stopped, profile saved in " + f);
            return toProfile(f);
        } finally {
            r.close();
        }
    }

    public static List<PerformanceProfile> listProfiles() {
        List<PerformanceProfile> ret = new ArrayList<>();
        File[] files = getProfilesDir().listFiles(File::isFile);
        if (files != null) {
            for (File f : files) {
                ret.add(toProfile(f));
            }
        }
        ret.sort(Comparator.comparingLong((PerformanceProfile p) -> p.lastModified).reversed());
        return ret;
    }

    /** The file of a profile; ids that are not plain file names are refused */
    public static File getProfileFile(String id) {
        if (id == null || !VALID_ID.matcher(id).matches() || id.startsWith(".")) {
            throw new IllegalArgumentException("Invalid profile id: " + id);
        }
        return new File(getProfilesDir(), id);
    }

    public static boolean deleteProfile(String id) {
        return getProfileFile(id).delete();
    }

    private static PerformanceProfile toProfile(File f) {
        PerformanceProfile p = new PerformanceProfile();
        p.id = f.getName();
        p.size = f.length();
        p.lastModified = f.lastModified();
        return p;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.profiler");
}
