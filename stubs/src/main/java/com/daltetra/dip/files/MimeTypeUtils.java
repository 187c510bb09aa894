// Stand-in for the platform's MIME type lookup by file extension.
package com.daltetra.dip.files;

import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;

public class MimeTypeUtils {
    private static final Map<String, String> KNOWN = Map.ofEntries(
            Map.entry("csv", "text/csv"),
            Map.entry("tsv", "text/tab-separated-values"),
            Map.entry("txt", "text/plain"),
            Map.entry("json", "application/json"),
            Map.entry("pdf", "application/pdf"),
            Map.entry("zip", "application/zip"),
            Map.entry("gz", "application/gzip"),
            Map.entry("html", "text/html"),
            Map.entry("png", "image/png"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"),
            Map.entry("svg", "image/svg+xml"),
            Map.entry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
            Map.entry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
            Map.entry("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"));

    /** A file extension (without dot) and its MIME type. */
    public static class MimeType {
        public final String extension;
        public final String mimeType;

        public MimeType(String extension, String mimeType) {
            this.extension = extension;
            this.mimeType = mimeType;
        }
    }

    /** The MIME type for an extension (without dot), null if unknown. */
    public static MimeType fromExtention(String ext) {
        if (ext == null) return null;
        String e = ext.toLowerCase(Locale.ROOT).replaceFirst("^\\.", "");
        String type = KNOWN.get(e);
        if (type == null) type = URLConnection.guessContentTypeFromName("x." + e);
        return type != null ? new MimeType(e, type) : null;
    }
}
