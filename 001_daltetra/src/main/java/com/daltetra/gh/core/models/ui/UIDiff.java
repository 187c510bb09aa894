/*
 * Records one changed value for the UI as a dotted path string plus its old and new values. The
 * nested DiffPath enum holds full paths and path fragments, and withPrefix or withSuffix joins a
 * fragment with an item-specific part into a ComputedPathWithSuffixOrPrefix. Either kind of path
 * feeds a UIDiff constructor, which keeps only the resulting string, so equality and hashing
 * compare path text and both values.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public class UIDiff {

    /**
     * Wraps a path built by plain string concatenation; no separator is added, so fragments must
     * carry their own dots.
     */
    public static class ComputedPathWithSuffixOrPrefix {
        public final String path;

        public ComputedPathWithSuffixOrPrefix(String path) {
            this.path = path;
        }
    }

    @UIModel
    public enum DiffPath {
        ATTACHMENT_FILES("artifact.attachments.files"),
        ATTACHMENT_REFERENCES("artifact.attachments.references"),
        ARTIFACT_FIELD_PREFIX("artifact.field."),
        ARTIFACT_NAME("artifact.name"),
        ARTIFACT_WORKFLOW_PREFIX("artifact.status."),
        ARTIFACT_WORKFLOW_STEP("artifact.status.stepId"),
        ARTIFACT_WORKFLOW_ARCHIVED("artifact.status.archived"),
        ARTIFACT_BLUEPRINTVERSION_VERSION("artifact.blueprintVersionId.versionId"),
        BLUEPRINTVERSION_FIELD_DEFINITIONS("blueprintVersion.fieldDefinitions"),
        BLUEPRINTVERSION_STEP_DEFINITIONS("blueprintVersion.workflowDefinition.stepDefinitions"),
        /**
         * Entries ending in a dot act as prefixes and entries starting with a dot act as suffixes,
         * e.g. SIGNOFF_STATUS_SUFFIX.withPrefix("artifactSignoffs.signoffs.s1") yields
         * "artifactSignoffs.signoffs.s1.status".
         */
        SIGNOFF_PREFIX("artifactSignoffs.signoffs."),
        SIGNOFF_STATUS_SUFFIX(".status"),
        SIGNOFF_CONFIGURATION_APPROVERS_SUFFIX(".configuration.approvers"),
        SIGNOFF_CONFIGURATION_FEEDBACK_USERSGROUPS_SUFFIX(".configuration.feedbackUsersGroups"),
        SIGNOFF_APPROVER_RESPONSE_SUFFIX(".approverResponse"),
        SIGNOFF_FEEDBACK_RESPONSE_SUFFIX(".feedbackResponses"),
        SIGNOFF_RECURRENCE_CONFIGURATION_SUFFIX(".configuration.recurrenceConfiguration");

        protected final String path;

        DiffPath(String path) {
            this.path = path;
        }

        public ComputedPathWithSuffixOrPrefix withPrefix(String prefix) {
            return new ComputedPathWithSuffixOrPrefix(prefix + this.path);
        }

        public ComputedPathWithSuffixOrPrefix withSuffix(String suffix) {
            return new ComputedPathWithSuffixOrPrefix(this.path + suffix);
        }

        @Override
        public String toString() {
            return this.path;
        }
    }

    public final String path;
    public final Object oldValue;
    public final Object newValue;

    /**
     * Keeps only the enum's string, so this diff equals one built from a computed path with the
     * same text and values.
     */
    public UIDiff(DiffPath diffPath, Object oldValue, Object newValue) {
        this.path = diffPath.path;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public UIDiff(ComputedPathWithSuffixOrPrefix diffPath, Object oldValue, Object newValue) {
        this.path = diffPath.path;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * Uses getClass, so an instance of a subclass never equals a plain UIDiff.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UIDiff uiDiff = (UIDiff) o;
        return Objects.equals(path, uiDiff.path) && Objects.equals(oldValue, uiDiff.oldValue) && Objects.equals(newValue, uiDiff.newValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, oldValue, newValue);
    }
}
