// Stand-in for the platform's date formatting helpers.
package com.daltetra.dip.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DKUDateUtils {
    private static final DateTimeFormatter ISO_LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    /** ISO 8601 in the JVM's time zone, with offset, e.g. 2024-05-01T14:03:00.000+02:00. */
    public static String isoFormatLocal(long epochMillis) {
        return ISO_LOCAL.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }
}
