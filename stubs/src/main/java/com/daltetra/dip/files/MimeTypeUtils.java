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

    /** The MIME type for an extension (without dot), "application/octet-stream" if unknown. */
    public static String fromExtention(String ext) {
        if (ext == null) return "application/octet-stream";
        String e = ext.toLowerCase(Locale.ROOT).replaceFirst("^\\.", "");
        String known = KNOWN.get(e);
        if (known != null) return known;
        String guessed = URLConnection.guessContentTypeFromName("x." + e);
        return guessed != null ? guessed : "application/octet-stream";
    }
}
