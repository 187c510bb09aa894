/*
 * Recognises migration SQL files by name and pulls out the numeric prefix that orders them.
 */
package com.daltetra.gh.core.models.admin;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MigrationFile {

    /**
     * The whole name must match: 012_add_index.sql gives order 12. A name without leading digits
     * and an underscore, or not ending in .sql, yields null.
     */
    private static final Pattern FILE_PATTERN = Pattern.compile("(\\d+)_.*\\.sql");

    public File file;
    public long order;

    public static MigrationFile parseOrNull(File file) {
        MigrationFile migrationFile = null;
        Matcher fileMatch = FILE_PATTERN.matcher(file.getName());
        if (fileMatch.matches()) {
            migrationFile = new MigrationFile();
            migrationFile.file = file;
            // A digit run too long for a long makes parseLong throw NumberFormatException.
            migrationFile.order = Long.parseLong(fileMatch.group(1));
        }
        return migrationFile;
    }

    @Override
    public String toString() {
        return "MigrationFile{" +
                "file=" + file +
                ", order=" + order +
                '}';
    }
}
