// Stand-in for the platform's file helpers (over commons-io and java.nio).
package com.daltetra.dip.utils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DKUFileUtils {
    /** root/part1/part2/... */
    public static File build(File root, String... parts) {
        File f = root;
        for (String p : parts) f = new File(f, p);
        return f;
    }

    public static void mkdirs(File dir) throws IOException {
        Files.createDirectories(dir.toPath());
    }

    public static void mkdirsParent(File f) throws IOException {
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null) mkdirs(parent);
    }

    /** Deletes a directory recursively; nothing happens if it does not exist. */
    public static void deleteDirectory(File dir) throws IOException {
        FileUtils.deleteDirectory(dir);
    }

    /** Deletes a file or directory; nothing happens if it does not exist. */
    public static void forceDelete(File f) throws IOException {
        if (f.exists()) FileUtils.forceDelete(f);
    }

    public static String readFileToStringUTF8(File f) throws IOException {
        return Files.readString(f.toPath(), StandardCharsets.UTF_8);
    }

    public static void writeFileUTF8(File f, String content) throws IOException {
        mkdirsParent(f);
        Files.writeString(f.toPath(), content, StandardCharsets.UTF_8);
    }

    /** The file named by a relative path inside root; refuses paths that leave root. */
    public static File getWithin(File root, String relativePath) throws IOException {
        File f = new File(root, relativePath);
        String rootPath = root.getCanonicalPath();
        String path = f.getCanonicalPath();
        if (!path.equals(rootPath) && !path.startsWith(rootPath + File.separator)) {
            throw new SecurityException("Path is outside of " + root + ": " + relativePath);
        }
        return f;
    }
}
