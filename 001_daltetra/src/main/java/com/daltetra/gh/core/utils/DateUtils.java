package com.daltetra.gh.core.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Utility class for dates.
 *
 */
public class DateUtils {

    /**
     * @return a date string containing the current time.
     *
     */
    public static String now() {
        // Uses the system default offset, so the string carries the local offset instead of always
        // Z.
        return OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * Checks if a given string is a valid date string.
     *
     * @param dateAsString
     * @return {@literal true} if the str is a valid string
     *
     */
    public static boolean isValidDateString(String dateAsString) {
        // parseDate throws on null or bad input instead of returning null, so the catch is what
        // makes invalid input come back false.
        try {
            return parseDate(dateAsString) != null;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * Parses a date.
     * The date string can be an ISO date time, an ISO zoned date time or an ISO date.
     * The parsing is done as follows
     * <ul>
     *     <li>
     *         If the string is 10 characters long, then it is an ISO date and {@code LocalDate.parse(dateAsString)}
     *         is returned
     *     </li>
     *     <li>
     *         If the string contains the character '[', then it is a ISO zoned date and
     *         {@code ZonedDateTime.parse(dateAsString).toOffsetDateTime()} is returned
     *     </li>
     *     <li>
     *         If the string ends with any combination of +xx or +xxyy or +xx:yy, where
     *         x and y are digits, or with a literal 'Z', then it is an ISO date time with time zone and
     *         {@code OffsetDateTime.parse(dateAsString)} is returned
     *     </li>
     *     <li>
     *         In all other cases, it is an ISO date time without time zone data and the returned value is
     *         {@code LocalDateTime.parse(dateAsString).atOffset(ZoneOffset.UTC)}
     *     </li>
     * </ul>
     *
     * @param dateAsString
     * @return Either object containing the parsing result
     *
     */
    public static Either<OffsetDateTime, LocalDate> parseDate(String dateAsString) {
        if (dateAsString == null) {
            // Throwing DateTimeParseException here lets callers handle null input with the same
            // catch as malformed input.
            throw new DateTimeParseException("Cannot parse null date", "null", 0);
        } else if (dateAsString.length() == 10) {
            // Only the length is tested, so a 10 character string that is not a date, such as
            // "2020/01/01", fails in LocalDate.parse rather than falling through to the other
            // formats.
            return Either.right(LocalDate.parse(dateAsString));
        } else if (dateAsString.contains("[")) {
            // Must be tested before the offset pattern, since a zoned string such as
            // "2020-01-01T10:00+01:00[Europe/Paris]" ends with "]" and would never match it.
            return Either.left(ZonedDateTime.parse(dateAsString).toOffsetDateTime());
        } else if (dateAsString.matches(".*([+-]\\d{2}(:?\\d{2})?|Z)")) {
            return Either.left(OffsetDateTime.parse(dateAsString));
        }
        return Either.left(LocalDateTime.parse(dateAsString).atOffset(ZoneOffset.UTC));
    }
}
