// Stand-in for the platform's grab-bag helpers: class init, sleeping, running a process, tails, hashes.
package com.daltetra.dip.utils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

public class DKUtils {
    /** Loads and initializes a class, so that its static blocks (e.g. JSON adapters) run. */
    public static void forceInit(Class<?> clazz) {
        try {
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sleeps; an interruption ends the sleep early and keeps the thread's interrupted flag. */
    public static void unsafeSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the process and returns its standard output; fails if the exit code is not 0. */
    public static byte[] execAndGetOutput(ProcessBuilder pb) throws IOException, InterruptedException {
        return execAndGetOutput(pb, "Process failed: " + pb.command());
    }

    public static byte[] execAndGetOutput(ProcessBuilder pb, String errorMessage) throws IOException, InterruptedException {
        pb.redirectError(ProcessBuilder.Redirect.PIPE);
        Process p = pb.start();
        byte[][] err = new byte[1][];
        Thread errReader = new Thread(() -> {
            try (InputStream es = p.getErrorStream()) {
                err[0] = IOUtils.toByteArray(es);
            } catch (IOException ignored) {
                err[0] = new byte[0];
            }
        });
        errReader.start();
        byte[] out;
        try (InputStream is = p.getInputStream()) {
            out = IOUtils.toByteArray(is);
        }
        int code = p.waitFor();
        errReader.join();
        if (code != 0) {
            String stderr = err[0] == null ? "" : new String(err[0], StandardCharsets.UTF_8);
            throw new IOException(errorMessage + " (exit code " + code + "): " + stderr.trim());
        }
        return out;
    }

    /** The last `lines` lines of a text file, joined with "\n". */
    public static String tailFile(File f, int lines) throws IOException {
        if (!f.isFile()) throw new java.io.FileNotFoundException(f.getPath());
        List<String> ret = new ArrayList<>();
        try (ReversedLinesFileReader r = ReversedLinesFileReader.builder().setFile(f).setCharset(StandardCharsets.UTF_8).get()) {
            String line;
            while (ret.size() < lines && (line = r.readLine()) != null) ret.add(line);
        }
        Collections.reverse(ret);
        return String.join("\n", ret);
    }

    /** Download name of a log: a single log is gzipped, the whole folder zipped. */
    public static String getCompressedLogFileName(String logName) {
        if (logName == null || logName.isBlank()) return "logs.zip";
        return new File(logName).getName() + ".gz";
    }

    public static String md5Base64(String s) {
        return Base64.getEncoder().encodeToString(DigestUtils.md5(s.getBytes(StandardCharsets.UTF_8)));
    }

    public static String md5Hex(String s) {
        return DigestUtils.md5Hex(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps the last lines appended to it (e.g. a child process output) and builds a SmartLogTail of them. */
    public static class SmartLogTailBuilder {
        private final int maxLines;
        private final Deque<String> lines = new ArrayDeque<>();
        private int totalLines;

        public SmartLogTailBuilder() {
            this(1000);
        }

        public SmartLogTailBuilder(int maxLines) {
            this.maxLines = maxLines;
        }

        public synchronized void appendLine(String line) {
            lines.addLast(line);
            totalLines++;
            while (lines.size() > maxLines) lines.removeFirst();
        }

        public synchronized SmartLogTail get() {
            SmartLogTail ret = new SmartLogTail();
            for (String l : lines) ret.appendLine(l);
            ret.totalLines = totalLines;
            return ret;
        }
    }
}
