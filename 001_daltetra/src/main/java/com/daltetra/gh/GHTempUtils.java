/*
 * Builds temporary files and folders under the "tmp" area of the application folder. Each method
 * first creates the requested subdirectory and turns an mkdirs failure into a RuntimeException.
 * The NoCreate and SpecificName file methods only compute a path and never create the file itself.
 * getTempFile and getTempFolder create the entry on disk through JDK temp APIs and wrap it in
 * AutoDelete.
 */
package com.daltetra.gh;

import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class GHTempUtils {
    
    public static File getTempFileNoCreate(String path, String prefix, String extension) {
        File subpath = ApplicationConfigurator.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
        // A 12-character generated key keeps names apart. For example, prefix "export" with
        // extension "csv" gives "export-" plus 12 characters plus ".csv". The file is not created.
        File ret = new File(subpath, prefix + "-" + SecretKeyGenerator.generate(12) + "." + extension);
        return ret;
    }

    public static File getTempFileNoCreate(String path, String fileName) {
        File subpath = ApplicationConfigurator.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
        // The fixed name may point at an existing file, which is returned as is.
        File ret = new File(subpath, fileName);
        return ret;
    }

    public static AutoDelete getTempFile(String path, String prefix, String extension) throws IOException {
        File subpath = ApplicationConfigurator.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }

        // File.createTempFile requires a prefix of at least 3 chars
        while (prefix.length() < 3) {
            // For example, "ab" is padded to "ab_", while a prefix of three or more characters is
            // left unchanged.
            prefix += "_";
        }
        // createTempFile inserts random characters between the prefix and the suffix and creates
        // the empty file atomically in subpath.
        return new AutoDelete(File.createTempFile(prefix, "." + extension, subpath));
    }


    public static AutoDelete getTempFolder(String path, String prefix) throws IOException {
        return getTempFolder(path, prefix, false);
    }

    public static AutoDelete getTempFolder(String path, String prefix, boolean slugifyPrefix) throws IOException {
        File subpath = ApplicationConfigurator.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
        if (slugifyPrefix) {
            // Characters that are invalid in file names on common filesystems are replaced, so
            // "a/b:c" becomes "a_b_c".
            prefix = prefix.replaceAll("[/$?*:\\\\<>\"|]", "_");
        }
        return new AutoDelete(Files.createTempDirectory(subpath.toPath(), prefix).toFile());
    }

    public static AutoDelete getTempFolder(String path) throws IOException {
        // The current time in milliseconds is used as the prefix. createTempDirectory still
        // appends random characters, so two calls in the same millisecond do not clash.
        return getTempFolder(path, Long.toString(System.currentTimeMillis()));
    }

    public static File getTempFolderWithSpecificName(String path, String name) throws IOException {
        // The name is part of the path passed to mkdirs, so the folder itself is created and is
        // not deleted automatically.
        File target = ApplicationConfigurator.getFile("tmp", path, name);
        try {
            DKUFileUtils.mkdirs(target);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
        return target;
    }

    public static File getTempFileWithSpecificName(String path, String baseName, String extension) throws IOException {
        File subpath = ApplicationConfigurator.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
        // The path is deterministic, so the same baseName and extension always give the same file.
        // It is not created here.
        return new File(subpath, baseName + "." + extension);
    }

}
