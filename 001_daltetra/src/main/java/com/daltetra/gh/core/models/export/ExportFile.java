/*
 * Bundles an export's content stream with a generated file name, its creation time and its MIME
 * type. `build` stamps the current local time and uses that single value for both the stored time
 * and the name, so the two always agree. The header constants are shared column labels for export
 * layouts.
 */
package com.daltetra.gh.core.models.export;

import com.daltetra.dip.files.MimeTypeUtils;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;

/**
 * DTO for all the info needed to support export
 */
public class ExportFile {
    public InputStream data;
    public String fileName;
    public LocalDateTime localDateTime;
    public MimeTypeUtils.MimeType mimeType;

    public static final String HEADER_TYPE = "Type";
    public static final String HEADER_ID = "ID";
    public static final String HEADER_LABEL = "Label";
    public static final String HEADER_VALUE = "Value";

    /**
     * Produces an ISO date, an underscore, then hours-minutes-seconds joined by dashes, so the
     * timestamp holds no colons; STRICT resolving applies only when parsing with this formatter.
     */
    public static final DateTimeFormatter CUSTOM_DATE_TIME_FORMATTER = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .appendLiteral("_")
            .appendPattern("HH-mm-ss")
            .toFormatter()
            .withResolverStyle(ResolverStyle.STRICT);

    public static ExportFile build(InputStream data, String baseName, MimeTypeUtils.MimeType mimeType) {
        ExportFile exportFile = new ExportFile();
        exportFile.data = data;
        exportFile.localDateTime = LocalDateTime.now();
        exportFile.mimeType = mimeType;

        // For a base name "report" and a MIME type whose extension is "csv", this gives "report_"
        // plus the date, underscore and H-M-S time, then ".csv"; a null mimeType throws here.
        exportFile.fileName = baseName + "_" + exportFile.localDateTime.format(CUSTOM_DATE_TIME_FORMATTER) + "." + exportFile.mimeType.extension;

        return exportFile;
    }
}
