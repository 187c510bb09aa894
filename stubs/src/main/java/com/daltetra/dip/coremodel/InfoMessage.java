// Stand-in for the platform's information message model: message codes, severities and message lists.
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.Collection;

public class InfoMessage {
    public enum Severity {
        INFO, SUCCESS, WARNING, ERROR
    }

    /** Who may fix the problem a message reports. */
    public enum FixabilityCategory {
        USER_CONFIG,
        ADMIN_SETTINGS_USER_PROFILE,
        ADMIN_SETTINGS_PLUGINS,
        ADMIN_SETTINGS_SECURITY,
        ADMIN_TROUBLESHOOTING,
        LICENSING,
        IRRELEVANT,
        UNKNOWN
    }

    /** A code identifying a kind of message, with a title and who can fix it. */
    public interface MessageCode {
        String getCode();

        String getCodeTitle();

        FixabilityCategory getFixability();
    }

    public Severity severity;
    public String code;
    public String title;
    public String message;
    public FixabilityCategory fixability;

    public InfoMessage() {
    }

    public InfoMessage(Severity severity, MessageCode code, String message) {
        this.severity = severity;
        if (code != null) {
            this.code = code.getCode();
            this.title = code.getCodeTitle();
            this.fixability = code.getFixability();
        }
        this.message = message;
    }

    /** A message without code: a title (what happened) and a message (e.g. a hint). */
    public InfoMessage(Severity severity, String title, String message) {
        this.severity = severity;
        this.title = title;
        this.message = message;
    }

    /** A list of messages with a summary of their worst severity. */
    public static class InfoMessages {
        /** A list by default; callers may swap in another collection (e.g. a sorted set). */
        public Collection<InfoMessage> messages = new ArrayList<>();
        public boolean anyMessage;
        public boolean success;
        public boolean warning;
        public boolean error;
        public Severity maxSeverity;

        public InfoMessages add(InfoMessage m) {
            messages.add(m);
            return this;
        }

        public InfoMessages addMessage(InfoMessage m) {
            return add(m);
        }

        /** Adds all messages of other, then recomputes the summary. */
        public InfoMessages mergeFrom(InfoMessages other) {
            return addAll(other);
        }

        public InfoMessages withMessage(Severity severity, MessageCode code, String message) {
            return add(new InfoMessage(severity, code, message));
        }

        public InfoMessages withInfo(MessageCode code, String message) {
            return withMessage(Severity.INFO, code, message);
        }

        public InfoMessages withSuccess(MessageCode code, String message) {
            return withMessage(Severity.SUCCESS, code, message);
        }

        public InfoMessages withWarning(MessageCode code, String message) {
            return withMessage(Severity.WARNING, code, message);
        }

        public InfoMessages withError(MessageCode code, String message) {
            return withMessage(Severity.ERROR, code, message);
        }

        public InfoMessages addAll(InfoMessages other) {
            if (other != null) messages.addAll(other.messages);
            return summarize();
        }

        /** Recomputes the summary flags from the messages. */
        public InfoMessages summarize() {
            anyMessage = !messages.isEmpty();
            maxSeverity = null;
            for (InfoMessage m : messages) {
                if (m.severity != null && (maxSeverity == null || m.severity.ordinal() > maxSeverity.ordinal())) {
                    maxSeverity = m.severity;
                }
            }
            success = messages.stream().anyMatch(m -> m.severity == Severity.SUCCESS);
            warning = messages.stream().anyMatch(m -> m.severity == Severity.WARNING);
            error = messages.stream().anyMatch(m -> m.severity == Severity.ERROR);
            return this;
        }
    }
}
