/*
 * Turns a date string into a FreeMarker date for templates, keeping whether it had a time part.
 */
package com.daltetra.gh.core.models.notifications;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.utils.DateUtils;
import com.daltetra.gh.core.utils.Either;

import freemarker.template.SimpleDate;
import freemarker.template.TemplateDateModel;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class NotificationContextUtils {
    public static SimpleDate parseDate(String dateAsString) {
        try {
            Either<OffsetDateTime, LocalDate> parsedDate = DateUtils.parseDate(dateAsString);
            // A date-time keeps its instant and is typed DATETIME; a date-only value becomes
            // midnight UTC of that day, typed DATE.
            return parsedDate.isLeft() ?
                    new SimpleDate(Date.from(parsedDate.getLeft().toInstant()), TemplateDateModel.DATETIME) :
                    new SimpleDate(Date.from(parsedDate.getRight().atStartOfDay().toInstant(ZoneOffset.UTC)), TemplateDateModel.DATE);
        } catch (DateTimeParseException e) {
            // A string that fails to parse is logged and yields null, so the caller gets null
            // rather than an exception.
            logger.error("Couldn't parse date.", e);
            return null;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("gh.notifications.notification-context-utils");

}
