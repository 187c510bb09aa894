/*
 * Reads log files under two fixed folders: the run folder below the DIP_HOME environment variable,
 * and its python-scripts subfolder. It serves them as descriptor lists, tail views, or raw and
 * compressed streams. Each public method picks one of the two folders and delegates to a private
 * variant that takes the root directory. Listing walks the tree with LogFilesVisitor and turns
 * each path into a LogDesc named relative to the root. Tailing resolves a name within the root and
 * wraps its last lines in a SmartLogTail. Streaming copies one file as-is or gzipped, or packs all
 * listed files into a zip archive.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import org.apache.commons.io.IOUtils;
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
     * Describes one log file: its path relative to a root folder, its size and its modification
     * time. The tail and linesShown fields are filled in only by tail().
     */
    @UIModel
    public static class LogDesc {
        public String name;
        long totalSize;
        long lastModified;
        SmartLogTail tail;
        long linesShown;
        long tailSize;
        /**
         * The name is relative to the general logs folder. For example, folder /h/run and file
         * /h/run/sub/a.log give "sub/a.log". For a file outside the folder, URI.relativize returns
         * the file URI unchanged, so name becomes the absolute path.
         */
        public LogDesc(File file) {
            name = logsFolder.toURI().relativize(file.toURI()).getPath();
            totalSize = file.length();
            lastModified = file.lastModified();
        }

        /**
         * Listing, tailing and zipping all use this constructor, so the names the UI shows match
         * the archive entry names.
         */
        public LogDesc(File file, File folder) {
            name = folder.toURI().relativize(file.toURI()).getPath();
            totalSize = file.length();
            lastModified = file.lastModified();
        }

        /**
         * Starts as true and is never changed by this code.
         */
        boolean truncated = true;
        @Override
        public String toString() {
            return name + "(size:"+totalSize+", lastModified:"+lastModified+")";
        }
    }

    /**
     * Simple visitor collecting regular files whose name contains .log, skipping .lck lock files.
     */
    public static class LogFilesVisitor extends SimpleFileVisitor<Path> {
        /**
         * The caller supplies this list and reads it after the walk, because the visitor only
         * appends to it.
         */
        List<Path> logFiles;

        public LogFilesVisitor(List<Path> logFiles) {
            this.logFiles = logFiles;
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attr) {
            String fileName = path.toFile().getName();
            // The contains test also matches rotated names such as "backend.log.1". The .lck
            // exclusion is needed because names like "backend.log.lck" contain ".log" too.
            if (attr.isRegularFile() && fileName.contains(".log") && !fileName.endsWith(".lck")) {
                logFiles.add(path);
            }
            // The walk continues whether or not the file matched, so sibling files and subfolders
            // are still visited.
            return FileVisitResult.CONTINUE;
        }
    }
    
    /**
     * Stream logs onto the passed OutputStream
     * 
     * @param logName : when non blank contains the relative path to the log file to download,
     *                  when blank all log files of the logs folder are zipped together
     * @param zipped : whether to compress the single log file or not (when all log files are streamed,
     *                 they are always zipped up)
     * @param out : the outputstream to write the output to
     */
    public void streamLogs(String logName, boolean zipped, OutputStream out) throws IOException {
        streamLogs(logsFolder, logName, zipped, out);
    }
    
    public void streamPythonScriptLogs(String logName, boolean zipped, OutputStream out) throws IOException {
        streamLogs(pythonScriptsLogFolder, logName, zipped, out);
    }
    
    private void streamLogs(File rootDir, String logName, boolean zipped, OutputStream out) throws IOException {
        // isNotBlank treats null, empty and whitespace-only names as blank, so all of them fall
        // through to the whole-folder zip.
        if (StringUtils.isNotBlank(logName)) {
            File logFile = DKUFileUtils.getWithin(rootDir, logName);
            // With zipped false the bytes are copied unchanged. With zipped true the single file
            // becomes a gzip stream, not a zip archive.
            if (!zipped){
                try(FileInputStream in = new FileInputStream(logFile)) {
                    IOUtils.copy(in, out);
                }
            } else {
                zip(logFile, out);
            }
        } else {
            zip(rootDir, listLogFiles(rootDir), out);
        }
    }


    public LogDesc getPythonScriptLogContent(String logName) throws IOException {
        // Both content endpoints request the last 1000 lines.
        int defaultNumberOfLines = 1000;
        return getLogContent(pythonScriptsLogFolder, logName, defaultNumberOfLines);
    }

    public LogDesc getLogContent(String logName) throws IOException {
        int defaultNumberOfLines = 1000;
        return getLogContent(logsFolder, logName, defaultNumberOfLines);
    }

    private LogDesc getLogContent(File rootDir, String logName , int lines) throws IOException {
        File logFile = DKUFileUtils.getWithin(rootDir, logName);
        // Comparing canonical paths resolves ".." segments and symbolic links, so a name whose
        // real location lies outside rootDir is rejected before anything is read.
        String canonicalFile = logFile.getCanonicalPath();
        String canonicalLogDir = rootDir.getCanonicalPath();
        if (!canonicalFile.startsWith(canonicalLogDir)) {
            throw new SecurityException("Trying to read outside of logs dir");
        }
        return tail(rootDir, logFile, lines);
    }

    /**
     * Safety wrapper around {@link Files#walkFileTree(Path, java.util.Set, int, java.nio.file.FileVisitor)}
     * to find all the log files, following links, up to a depth of 5.
     * A failing walk is logged and the files found so far are returned.
     * 
     * @return list with the path to every log file in the inputted startingDir
     */
    private List<Path> listLogFiles(File startingDir) {
        List<Path> logFiles = new ArrayList<>();

        try {
            // With FOLLOW_LINKS and a maximum depth of 5, files up to five levels below the
            // starting folder are visited, including files reached through linked folders.
            EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
            Files.walkFileTree(
                    startingDir.toPath(), 
                    opts, 
                    5,
                    new LogFilesVisitor(logFiles));
        } catch (IOException e) {
            logger.warn("Listing log files failed", e);
        }

        return logFiles;
    }
    
    public List<LogDesc> listPythonScriptsLogs() {
        return listLogs(pythonScriptsLogFolder);
    }

    /**
     * @return Create a {@link LogDesc} list from all log files found in {@link #logsFolder} 
     */
    public List<LogDesc> listLogs() {
        return listLogs(logsFolder);
    }

    private List<LogDesc> listLogs(File startingDir) {
        Iterable<Path> logPaths = listLogFiles(startingDir);
        List<LogDesc> logDescs = Lists.newArrayList();

        for (Path logPath : logPaths) {
            // A file that fails to describe is logged and skipped, so the remaining files are
            // still listed.
            try {
                LogDesc log = new LogDesc(logPath.toFile(), startingDir);
                logDescs.add(log);
            } catch (Exception e) {
                logger.warn("Listing log files failed", e);
            }
        }
        return logDescs;
    }

    LogDesc tail(File rootDir, File file, int lines) throws IOException {
        LogDesc log = new LogDesc(file, rootDir);
        // This records the requested line count, not the number of lines actually found in the
        // file.
        log.linesShown = lines;
        // Passing a null activityId means no prefixes are stripped from the lines.
        log.tail = getSmartLogTail(DKUtils.tailFile(file, lines), null);
        return log;
    }

    /**
     * Each entry is named relative to rootDir, so /h/run/sub/a.log under root /h/run becomes the
     * entry "sub/a.log". Each entry must be closed before the next one is put. Closing the archive
     * at the end writes its central directory and also closes out.
     */
    void zip(File rootDir, Iterable<Path> paths, OutputStream out) throws IOException {
        logger.info("Start compressed stream");
        try(ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out)) {
            for (Path path: paths) {
                logger.info("Adding " + path.toString());

                File file = path.toFile();
                LogDesc desc = new LogDesc(file, rootDir);
                // createArchiveEntry takes the entry's size and modification time from the file
                // itself.
                ZipArchiveEntry ae = zos.createArchiveEntry(file, desc.name);
                zos.putArchiveEntry(ae);
                try (FileInputStream is = new FileInputStream(file)) {
                    IOUtils.copy(is, zos);
                }
                zos.closeArchiveEntry();
            }
        }
    }

    void zip(File file, OutputStream out) throws IOException {
        logger.info("Start compressed stream");

        // Closing the gzip stream writes the gzip trailer and also closes out.
        try(GZIPOutputStream zos = new GZIPOutputStream(out);
            FileInputStream is = new FileInputStream(file)) {
            IOUtils.copy(is, zos);
        }
    }
    
    /**
     * This is evaluated once, when the class loads. If DIP_HOME is unset, getenv returns null and
     * the File constructor treats the folder as the relative path "run".
     */
    static File logsFolder = new File(System.getenv("DIP_HOME"), "run");
    static File pythonScriptsLogFolder = new File(logsFolder, "python-scripts");
    private static DKULogger logger = DKULogger.getLogger("dku.logs");

    /**
     * String.split drops trailing empty strings, so "a\nb\n" yields the two lines "a" and "b". Any
     * carriage return stays at the end of its line. When activityId is set, the "starting <id> "
     * and "act.<id> " prefixes are removed from each line.
     */
    private static SmartLogTail getSmartLogTail(String tail, String activityId) {
        SmartLogTail ret = new SmartLogTail();
        String[] lines = tail.split("\n");
        for (String line : lines) {
            if (activityId != null) {
                line = line.replace("starting " + activityId + " ", "");
                line = line.replace("act." + activityId + " ", "");
            }
            ret.appendLine(line);
        }
        return ret;
    }
}
