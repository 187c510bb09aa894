/*
 * Validation error raised when a migration fails, with a message naming the migration ID; both
 * constructors share buildMessage, and one also chains a cause.
 */
package com.daltetra.gh.core.services.python_execution.migration_paths;

import com.daltetra.gh.core.services.validation.errors.ValidationException;

import org.apache.commons.lang3.StringUtils;

public class MigrationPathException extends ValidationException {
    private static final long serialVersionUID = -894276907880138902L;

    public MigrationPathException(String message, String migrationId) {
        super(buildMessage(message, migrationId));
    }

    public MigrationPathException(String message, String migrationId, Throwable e) {
        super(buildMessage(message, migrationId), e);
    }

    private static String buildMessage(String message, String migrationId) {
        StringBuilder sb = new StringBuilder();
        sb.append("Error executing migration ").append(migrationId);

        // A blank message leaves only "Error executing migration <id>"; otherwise ": " and the
        // message follow, as in "Error executing migration m1: bad field".
        if (StringUtils.isNotBlank(message)) {
            sb.append(": ").append(message);
        }

        return sb.toString();
    }
}
