/*
 * Lists, tails and streams log files kept under the run folder of DIP_HOME. listLogFiles walks
 * that folder up to five levels deep, following links, collecting regular files whose name
 * contains .log and does not end in .lck; listLogs wraps each in a LogDesc and streamLogs can zip
 * them all into one archive. A single named log is streamed raw or gzipped, or read as its last
 * lines through tail, which wraps the text in a SmartLogTail.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class LogsService {

    /**
     * If DIP_HOME is unset, File treats the null parent as absent and this becomes a relative
     * "run" folder.
     */
    static File logsFolder = new File(System.getenv("DIP_HOME"), "run");
    private static DKULogger logger = DKULogger.getLogger("dku.logs");

    @UIModel
    public static class LogDesc {

        public LogDesc(File file) {
            // The name is the path relative to the logs folder, e.g. run/backend/x.log gives
            // backend/x.log; a file outside it keeps its full path because relativize then returns
            // the URI unchanged.
            this.name = LogsService.logsFolder.toURI().relativize(file.toURI()).getPath();
            this.totalSize = file.length();
            this.lastModified = file.lastModified();
        }

        public LogDesc(File file, File folder) {
            this.name = folder.toURI().relativize(file.toURI()).getPath();
            this.totalSize = file.length();
            this.lastModified = file.lastModified();
        }

        public String name;
        long totalSize;
        long lastModified;
        SmartLogTail tail;
        long linesShown;
        long tailSize;
        boolean truncated = true;

        @Override
        public String toString() {
            return name + "(size:" + totalSize + ", lastModified:" + lastModified + ")";
        }
    }

    /**
     * Recursively walks the log folder, searching for log files.
     */
    public static class LogFilesVisitor extends SimpleFileVisitor<Path> {

        List<Path> logFiles;

        public LogFilesVisitor(List<Path> logFiles) {
            this.logFiles = logFiles;
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attr) {
            String fileName = path.toFile().getName();
            // Uses contains rather than endsWith, so rotated files like backend.log.1 are kept
            // while lock files like backend.log.lck are dropped.
            if (attr.isRegularFile() && fileName.contains(".log")
                && !fileName.endsWith(".lck")) {
                logFiles.add(path);
            }
            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * A blank name streams every log as one zip archive; otherwise the single file is copied as-is
     * or gzipped.
     */
    public void streamLogs(String logName, boolean zipped, OutputStream out) throws IOException {

        if (StringUtils.isNotBlank(logName)) {
            File logFile = DKUFileUtils.getWithin(logsFolder, logName);

            if (!zipped) {
                try (FileInputStream in = new FileInputStream(logFile)) {
                    IOUtils.copy(in, out);
                }
            } else {
                zip(logFile, out);
            }

        } else {
            // All logs
            zip(listLogFiles(), out);
        }
    }

    public LogDesc getLogContent(String logName) throws IOException {
        // Shows the last 1000 lines when no count is given.
        int defaultNumberOfLines = 1000;
        return getLogContent(logName, defaultNumberOfLines);
    }

    public LogDesc getLogContent(String logName, int lines) throws IOException {
        File logFile = DKUFileUtils.getWithin(logsFolder, logName);
        // Canonical paths resolve symlinks and .. segments, so this compares where the file really
        // lives with the real logs folder.
        String canonicalFile = logFile.getCanonicalPath();
        String canonicalLogDir = logsFolder.getCanonicalPath();
        if (!canonicalFile.startsWith(canonicalLogDir)) {
            throw new SecurityException("Trying to read outside of logs dir");
        }

        return tail(logFile, lines);
    }

    private List<Path> listLogFiles() {
        List<Path> logFiles = new ArrayList<>();
        try {
            // An I/O failure stops the walk, and the paths found so far are still returned.
            EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
            Files.walkFileTree(logsFolder.toPath(), opts, 5, new LogFilesVisitor(logFiles));
        } catch (IOException e) {
            logger.warn("Listing log files failed", e);
        }
        return logFiles;
    }

    public List<LogDesc> listLogs() {
        Iterable<Path> logPaths = listLogFiles();
        List<LogDesc> logDescs = Lists.newArrayList();
        for (Path logPath : logPaths) {
            // A file that fails here is logged and skipped, so one bad entry does not drop the
            // rest.
            try {
                LogDesc log = new LogDesc(logPath.toFile());
                logDescs.add(log);
            } catch (Exception e) {
                logger.warn("Listing log files failed", e);
            }
        }
        return logDescs;
    }

    LogDesc tail(File file, int lines) throws IOException {
        LogDesc log = new LogDesc(file);
        // Records the requested line count; no activity id is passed, so lines are kept as read.
        log.linesShown = lines;
        log.tail = getSmartLogTail(DKUtils.tailFile(file, lines), null);
        return log;
    }

    void zip(Iterable<Path> paths, OutputStream out) throws IOException {
        logger.info("Start compressed stream");
        try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out)) {
            for (Path path : paths) {
                logger.info("Adding " + path.toString());
                File file = path.toFile();
                LogDesc desc = new LogDesc(file);
                // Entries are named by their path relative to the logs folder, keeping the
                // sub-folder layout inside the archive, and closing the archive also closes out.
                ZipArchiveEntry ae = zos.createArchiveEntry(file, desc.name);
                zos.putArchiveEntry(ae);
                try (FileInputStream is = new FileInputStream(file)) {
                    IOUtils.copy(is, zos);
                }
                zos.closeArchiveEntry();
            }
        }
    }


    /**
     * Gzips one file with no archive entry, unlike the overload used for all logs.
     */
    void zip(File file, OutputStream out) throws IOException {
        logger.info("Start compressed stream");
        try (GZIPOutputStream zos = new GZIPOutputStream(out);
             FileInputStream is = new FileInputStream(file)) {
            IOUtils.copy(is, zos);
        }
    }

    private static SmartLogTail getSmartLogTail(String tail, String activityId) {
        SmartLogTail ret = new SmartLogTail();
        // Splits on \n only; with an activity id, "starting <id> " and "act.<id> " are removed
        // wherever they appear, e.g. id 42 turns "act.42 done" into "done".
        String[] lines = tail.split("\n");
        for (String line : lines) {
            // Do some cleaning !
            if (activityId != null) {
                line = line.replace("starting " + activityId + " ", "");
                line = line.replace("act." + activityId + " ", "");
            }
            ret.appendLine(line);
        }
        return ret;
    }
}
