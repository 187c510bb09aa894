package com.daltetra.gh.core.utils;

import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Validation utility class
 */
public class ValidatorUtils {

    /**
     * Asserts whether the condition is true or not
     *
     * @param condition the condition to be tested
     * @param errorMsg  the error msg if the condition is not valid
     * @param errorMsgParams the parameters to inject while formatting the error message
     * @throws ValidationException if the condition is not valid
     *
     */
    public static void validateThat(boolean condition, String errorMsg, Object... errorMsgParams) {
        if (!condition) {
            // The message is a String.format pattern, so a literal '%' in it must be written as
            // "%%".
            throw new ValidationException(String.format(errorMsg, errorMsgParams));
        }
    }

    /**
     * Asserts whether the given string is a valid ISO offset date time, or not.
     *
     * @throws ValidationException if the date string is not valid
     *
     */
    public static void validateIsIsoOffsetDateTime(String maybeDate, String errorMsg, Object... errorMsgParams) {
        try {
            OffsetDateTime.parse(maybeDate, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (DateTimeParseException | NullPointerException ignored) {
            // Unlike DateUtils.parseDate, only strings with an explicit offset are accepted; dates
            // without one fail.
            throw new ValidationException(String.format(errorMsg, errorMsgParams));
        }
    }
}
